package com.almemex.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SignTools {
	private Context ctx;
	public SignTools(Context ctx){
		this.ctx=ctx;
	}
	/**
	 * sign = MD5(SHA1(MD5(content) + MD5(key) + time) + token). The key and token come from the
	 * "almemex" preferences and default to "" when absent. Returns null when ctx is null.
	 */
	public String generateSign(long currentTimeMillistime, String content) {
		String sign = null;
		if (ctx != null) {
			SharedPreferences sp = ctx.getSharedPreferences("almemex",
					ctx.MODE_PRIVATE);
			String key = sp.getString("key", "");
			String token = sp.getString("token", "");
			Log.e("currentTimeMillistime", "currentTimeMillistime>>>>>>>>>>>"
					+ currentTimeMillistime);

			String contentMd5 = EncodeTools.stringToMD5(content);
			Log.e("lpf", "contentMd5>>>>>>>>>" + contentMd5);

			String keyMd5 = EncodeTools.stringToMD5(key);

			String sha1Str = EncodeTools.SHA1(contentMd5 + keyMd5
					+ currentTimeMillistime);
			Log.e("lpf", "sha1Str>>>>>>>>>>>" + sha1Str);
			sign = EncodeTools.stringToMD5(sha1Str + token);
			Log.e("lpf", "签名》》》》》》》" + sign);
		}
		return sign;
	}
}
