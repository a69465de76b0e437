package com.almemex.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.almemex.global.Constants;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * WeChat login and web page sharing. WeChat answers through wxapi.WXEntryActivity.
 */
public class WxTools {

    private static final int THUMB_SIZE = 150;
    private Context mContext;
    private IWXAPI api;

    public WxTools(Context context) {
        mContext = context;
    }

    /**
     * Registers this app with WeChat under Constants.APP_ID; call before login or shareWeb.
     */
    public void init() {
        api = WXAPIFactory.createWXAPI(mContext, Constants.APP_ID, true);
        api.registerApp(Constants.APP_ID);
    }

    /**
     * Asks WeChat for an authorisation code; WXEntryActivity broadcasts the answer.
     */
    public void login() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "almemex_login";
        boolean sent = api.sendReq(req);
        Log.e("lpf", "wxlogin sent>>>" + sent);
    }

    /**
     * Shares a web page: type 0 to a chat (session), 1 to moments (timeline). picpath (a local file
     * or an image address) becomes the thumbnail, so the message is built off the UI thread.
     */
    public void shareWeb(final String url, final String title, final String desc, final String picpath, final int type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = desc;
                Bitmap bmp = loadBitmap(picpath);
                if (bmp != null) {
                    Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                    msg.thumbData = bitmapToBytes(thumb);
                }
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "webpage" + System.currentTimeMillis();
                req.message = msg;
                req.scene = type == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                boolean sent = api.sendReq(req);
                Log.e("lpf", "shareWeb sent>>>" + sent);
            }
        }).start();
    }

    private static Bitmap loadBitmap(String picpath) {
        if (TextUtils.isEmpty(picpath)) {
            return null;
        }
        if (new File(picpath).exists()) {
            return BitmapFactory.decodeFile(picpath);
        }
        // Image addresses from the server come without a scheme.
        String address = picpath.contains("://") ? picpath : "http://" + picpath;
        try (InputStream in = new URL(address).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }
}
