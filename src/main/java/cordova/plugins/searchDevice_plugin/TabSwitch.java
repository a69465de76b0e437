/*
 * Stores the first argument, read as an int, under "articaltype" through SPUtils for every action,
 * and returns true without ever calling the callback.
 */
package cordova.plugins.searchDevice_plugin;

import com.almemex.tools.SPUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TabSwitch extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // getInt throws JSONException if the argument is missing or not numeric, and the exception
        // leaves execute.
        SPUtils.setParam("articaltype",args.getInt(0));
        return true;
    }
}
