/*
 * Handles WeChat SDK callbacks in an activity. onCreate builds the static IWXAPI and passes it the
 * launching intent, and onNewIntent passes later intents, so the SDK calls back onReq or onResp on
 * this handler. onResp closes the activity and, for a login, denial or cancel, sends a broadcast
 * inside the app's own package carrying the result under the extra "wxcode". The three WXCODE
 * strings serve as the broadcast action names that receivers filter on.
 */
package com.almemex.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.almemex.global.Constants;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements
		IWXAPIEventHandler {

	public static IWXAPI iwxapi; 

	public static String WXCODE_OK = "WXCODE_OK";
	public static String WXCODE_DENIED = "WXCODE_DENIED";
	public static String WXCODE_CANCEL = "WXCODE_CANCEL";

	/**
	 * 发送微信登录广播
	 *
	 * @param action
	 */
	private void broadcastUpdate(final String action,String wxcode) {
		final Intent intent = new Intent(action);
		// Limits delivery to receivers in this app's package, so the login code is not broadcast
		// to other installed apps.
		intent.setPackage(getPackageName());
		intent.putExtra("wxcode",wxcode);
		sendBroadcast(intent);
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one rather than the intent
        // that first started the activity.
        setIntent(intent);
        
        iwxapi.handleIntent(intent, this);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e("lpf","oncreate>>>>>>>>>>>>>");

		iwxapi = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false);
		iwxapi.handleIntent(getIntent(),this);

		iwxapi.registerApp(Constants.APP_ID);
	}

	@Override
	public void onReq(BaseReq baseReq) {
	}

	@Override
	public void onResp(BaseResp baseResp) {

		Log.e("lpf","errCode>>>>>>" + baseResp.errCode);

		// finish only asks for the activity to close, so the switch below still runs; the later
		// finish calls repeat the same request.
		finish();
		
		switch (baseResp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// Only a login answer carries a code; a successful share answers with SendMessageToWX.Resp.
			if (baseResp instanceof SendAuth.Resp) {
				String code = ((SendAuth.Resp) baseResp).code;

				broadcastUpdate(WXCODE_OK, code);
			}
			finish();
			break;

		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			// Denial and cancel have no code, so "0" is sent in its place.
			broadcastUpdate(WXCODE_DENIED,"0");
			finish();
			break;

		case BaseResp.ErrCode.ERR_USER_CANCEL:
			broadcastUpdate(WXCODE_CANCEL,"0");
			finish();
			break;
			
		// Any other error code closes without a broadcast, so listeners get no reply for it.
		default:
			finish();
			break;
		}

	}

}
