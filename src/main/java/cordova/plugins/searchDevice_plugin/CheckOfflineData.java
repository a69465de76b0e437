/*
 * Cordova plugin that tells the page whether the connected pen holds offline data. The first
 * execute call binds BluetoothLEService; once bound, the plugin registers with the service, and a
 * "CheckLocalData" request asks PenCommAgent for the offline data list. The answer comes back
 * through onOfflineDataNum, which resolves the stored callback with "1" or "0". callbackContext is
 * shared between execute and the service callbacks, and each execute call overwrites it, so the
 * reply always goes to the latest call.
 */
package cordova.plugins.searchDevice_plugin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.almemex.service.BluetoothLEService;
import com.tqltech.tqlpencomm.Dot;
import com.tqltech.tqlpencomm.PenCommAgent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CheckOfflineData extends CordovaPlugin implements BluetoothLEService.OnDataReceiveListener {

    private CallbackContext callbackContext;
    /**
     * Null until onServiceConnected runs; binding is asynchronous, so it is still null for the
     * rest of the first execute call.
     */
    private BluetoothLEService mService;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mService = ((BluetoothLEService.LocalBinder) iBinder).getService();
            // Hands this plugin, an OnDataReceiveListener, to the service so the pen callbacks
            // below reach it.
            mService.addActivity(CheckOfflineData.this);
            // If initialize fails, the user only sees a toast; setup goes on and the pending query
            // below is still sent.
            if (!mService.initialize()){
                Toast.makeText(cordova.getActivity(), "设备不支持蓝牙", Toast.LENGTH_SHORT).show();
            }
            // A CheckLocalData that came before the binding completed is sent now, when its reply
            // can reach this plugin.
            if (callbackContext != null && !callbackContext.isFinished()) {
                PenCommAgent.GetInstance(cordova.getActivity().getApplication()).getPenOfflineDataList();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Counts every execute call, whatever the action; it drives both the one-time bind and the
     * unbind in onDestroy.
     */
    private int count=0;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        count++;
        // bind the Bluetooth service on the first call only
        if (count==1){
            final Intent gattServiceIntent = new Intent(cordova.getActivity(), BluetoothLEService.class);
            cordova.getActivity().bindService(gattServiceIntent, mServiceConnection, cordova.getActivity().BIND_AUTO_CREATE);
        }

        if (action.equals("CheckLocalData")) {
            PenCommAgent mPenCommAgent = PenCommAgent.GetInstance(cordova.getActivity().getApplication());
            if (mPenCommAgent.isConnect()==true){
                // This only sends the query; before the binding completes, onServiceConnected sends
                // it. The result comes back through onOfflineDataNum.
                if (mService != null) {
                    mPenCommAgent.getPenOfflineDataList();
                }
            }else {
                // With no pen connected, the page gets Cordova's invalid-action error instead of a
                // "0".
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only if a bind was made, which count > 0 shows because the bind happens on the
        // first call.
        if (count > 0) {
            cordova.getActivity().unbindService(mServiceConnection);
        }
    }

    /**
     * The remaining listener callbacks are required by the interface and do nothing here.
     */
    @Override
    public void onFinishedOfflineDown(boolean isSuccess) {

    }

    @Override
    public void onOfflineDataNum(int ncount) {
        int ishave = 0;
        // Example: ncount 3 gives "1"; 0 or a negative count gives "0".
        if (ncount > 0){
            ishave = 1;
        }else {
            ishave = 0;
        }
        callbackContext.success(""+ishave);
        Log.e("lpf","SearchDevice>>>>>>>>>>>>>>>onOfflineDataNum"+ncount+">>>ishave>>>"+ishave);
    }

    @Override
    public void onDataReceive(Dot dot) {

    }

    @Override
    public void onOfflineDataNumCmdResult(boolean isSuccess) {

    }

    @Override
    public void onDownOfflineDataCmdResult(boolean isSuccess) {

    }

    @Override
    public void onWriteCmdResult(int nResult) {

    }

    @Override
    public void onReceivePenPower(byte nPower, boolean isCharging) {

    }

    @Override
    public void onReceivePenType(int iPenType) {

    }

    @Override
    public void onReceivePenLED(byte nLED) {

    }

    @Override
    public void onOfflineDataReceive(Dot dot) {

    }

    @Override
    public void onReceiveOIDSize(int size) {

    }


    @Override
    public void onReceiveOfflineProgress(int progress) {

    }

    @Override
    public void onDownloadOfflineProgress(int progress) {

    }
}
