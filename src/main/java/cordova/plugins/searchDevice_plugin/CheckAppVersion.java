/*
 * Cordova plugin that answers "getAppVersion" with a JSON string holding the installed package's
 * version code and name. Any other action returns false, which Cordova reports to the page as an
 * invalid action.
 */
package cordova.plugins.searchDevice_plugin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckAppVersion extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(action.equals("getAppVersion")) {
            Log.e("lpf","获取版本信息");

            PackageManager manager = cordova.getContext().getPackageManager();
            // These defaults are sent if the package lookup fails: versionCode "0" and an empty
            // versionName.
            int code = 0;
            String versionname = "";
            PackageInfo info;
            try {
                info = manager.getPackageInfo(cordova.getContext().getPackageName(), 0);
                code = info.versionCode;
                versionname = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            JSONObject js = new JSONObject();
            // The code is sent as a string, not a JSON number.
            js.put("versionCode", String.valueOf(code));
            js.put("versionName", versionname);
            // Undoes the escapes that JSONObject.toString adds, e.g. a name "1.0/b" serialized as
            // "1.0\/b" is sent as "1.0/b".
            String result = StringEscapeUtils.unescapeJava(js.toString());
            Log.e("lpf","callbackContext: " +result);

            // The reply is a string, so the page must parse it itself.
            callbackContext.success(result);

            return true;
        }
        return false;
    }

}
