/*
 * Hosts the Cordova web app and passes native events into it by loading javascript: URLs that call
 * page functions. onCreate stores a weak static reference to the activity, opens the greenDAO
 * table of dot files, registers receivers for connectivity changes and finished downloads, sets up
 * push notifications, requests runtime permissions and loads a launch route chosen from the intent
 * extras. EventBus messages drive two paths: an upload success refreshes the web list, and a
 * network-connected message starts UploadService for each dot file not yet uploaded. A finished
 * app download is installed through DownloadReceiver, which on API 26 and above may first send the
 * user to the install-unknown-apps setting. onDestroy undoes the registrations.
 */
package com.almemex.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.almemex.R;
import com.almemex.broadCastReceiver.NetStateReceiver;
import com.almemex.global.ApplicationResources;
import com.almemex.global.Constants;
import com.almemex.greendaodb.DotFileListMoudleDao;
import com.almemex.module.DotFileListMoudle;
import com.almemex.module.MessageEvent;
import com.almemex.service.BluetoothLEService;
import com.almemex.service.UploadService;
import com.almemex.tools.LogCrashesUtil;
import com.almemex.tools.PermissionUtils;
import com.almemex.tools.PublicUtile;
import com.almemex.tools.StatusBarTools;
import com.tqltech.tqlpencomm.Dot;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {

    private static final String TAG = "MainActivity";
    private SharedPreferences sp;
    /**
     * Static weak reference so other code can reach the live activity through getInstance without
     * keeping it alive; it is only set in onCreate, so get() may return null after the activity is
     * collected.
     */
    private static WeakReference<MainActivity> instance;
    private NetStateReceiver mNetStateReceiver;

    /**-----------------自己刷新状态的方法-----------**/

    public void unbindBack() {
        // Asks the web page to run its removeEventListenFn function.
        loadUrl("javascript:removeEventListenFn()");
    }
    public static WeakReference<MainActivity> getInstance() {
        return instance;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("main","create>>>>>>>>>"  );

        instance = new WeakReference<MainActivity>(this);

        // The DAO comes from the application's DaoSession and is what uploadDatas queries;
        // uploadDatas does nothing while it is null.
        dotFileListMoudleDao = ((ApplicationResources) getApplication()).getDaoSession().getDotFileListMoudleDao();


        LogCrashesUtil.getInstance().checkForCrashes(MainActivity.this,
                Constants.HOCKEY_APP_HASH);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetStateReceiver = new NetStateReceiver();
        // Registered here and unregistered in onDestroy, so every onCreate is paired with one
        // removal.
        registerReceiver(mNetStateReceiver, filter);

        sp = getSharedPreferences("almemex", Context.MODE_PRIVATE);

        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(this);
        builder.statusBarDrawable = R.drawable.jpush_notification_icon;
        // The three defaults are combined with bitwise OR so a push notification plays sound,
        // vibrates and flashes lights; the builder is stored under id 1.
        builder.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                | Notification.DEFAULT_LIGHTS;
        JPushInterface.setPushNotificationBuilder(1, builder);

        // 版本号6.0以上 需要动态获取权限--------首次进入程序请求权限
        if (checkSDK()){
            // Asks for camera, location, storage and audio on API 23 and above with request code
            // 100; both callbacks are empty, so the outcome does not change what happens next.
            PermissionUtils.requestPermissions(MainActivity.this,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO
                    }, 100, "5.0之后使用蓝牙需要位置权限", new PermissionUtils.OnPermissionResult() {
                        @Override
                        public void granted(int requestCode) {
                            // 已允许权限的回调，requestCode为申请权限的请求码
                        }

                        @Override
                        public void denied(int requestCode) {
                            // 拒绝权限的回调
                        }
                    });
        }

        Bundle extras = getIntent().getExtras();
        // With cdvStartInBackground the task moves behind other apps, but the page below is still
        // loaded.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // The connectpen and readOver extras open their routes; otherwise the plain launch URL is
        // loaded.
        if (extras != null) {

            /**--------通知栏点通知事件----**/

            String isfromconnect = extras.getString("isfromconnect");
            String commit = extras.getString("commit");
            String backcommit = extras.getString("backcommit");
            String connectpen = extras.getString("connectpen");
            String readOver = extras.getString("readOver");

            if (connectpen != null && !connectpen.isEmpty()) {
                loadUrl(launchUrl + "#/ConnectPen");
            }
            // With both extras set, two loads happen, ConnectPen and then MyMessage; with only
            // connectpen the else-if is skipped, so the plain launch URL does not replace the
            // ConnectPen route.
            if (readOver != null && !readOver.isEmpty()) {
                loadUrl(launchUrl + "#/MyMessage");
            } else if (connectpen == null || connectpen.isEmpty()) {
                loadUrl(launchUrl);
            }

        } else {
            loadUrl(launchUrl);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 参数一为当前活动的Activity，参数二为自定义的颜色
            StatusBarTools.setStatusBarColor(this, Color.parseColor("#FF2FACFA"));
        }

        // Receives every finished DownloadManager download; onReceive then ignores any id other
        // than the one stored under "downloadId".
        downloadReceiver = new DownloadReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, intentFilter);

        // Registers the @Subscribe method Event; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }
    private DotFileListMoudleDao dotFileListMoudleDao;
    /**
     * False until the first uploadDatas call: that first query also takes rows already flagged for
     * background upload, while later queries skip them.
     */
    private boolean firstOpen;

    /**
     * ThreadMode.MAIN delivers on the main thread, which loadUrl needs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MessageEvent messageEvent) {
        Log.e(TAG, "Event: " + messageEvent.getMessage());
        if ("upload_success".equals(messageEvent.getMessage())) {
            loadUrl("javascript:refreshList(3)");
        } else if ("net_connect".equals(messageEvent.getMessage())) {
            uploadDatas();
        }
    }

    /**
     * Finds dot files not yet uploaded and starts one UploadService per file, passing its article
     * uuid and submit value.
     */
    private void uploadDatas() {
        if (dotFileListMoudleDao != null) {
            try {
                List<DotFileListMoudle> list;
                if (!firstOpen) {
                    list = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.IsUpload.eq(false)).build().list();
                    firstOpen = true;
                } else {
                    list = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.IsUpload.eq(false), DotFileListMoudleDao.Properties.IsBackgroundUpload.eq(false)).build().list();
                }
                Log.e(TAG, "uploadDatas: " + list.size());
                if (list.size() > 0) {
                    for (DotFileListMoudle dotFileListMoudle : list) {
                        if (!dotFileListMoudle.getIsUpload()) {
                            // The row is flagged and saved before the service starts, so the next
                            // net_connect query (after the first) no longer returns it.
                            dotFileListMoudle.setIsBackgroundUpload(true);
                            dotFileListMoudleDao.update(dotFileListMoudle);
                            Intent intent = new Intent(this, UploadService.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("articaluuid", dotFileListMoudle.getArticalUuid());
                            bundle.putInt("submit", dotFileListMoudle.getSubmit());
                            intent.putExtras(bundle);
                            startService(intent);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the stored pen address and name, both "" when absent, and calls
     * refreshStatus(obj,true); with nothing stored the page receives {"address":"","name":""}.
     */
    public void RefreshConnectStatus() {

        String penaddress = sp.getString("penaddress", "");
        String penname = sp.getString("penname", "");
        JSONObject js = new JSONObject();
        try {
            js.put("address", penaddress);
            js.put("name", penname);
            String jsstr = js.toString();
            Log.e("lpf", jsstr);
            loadUrl("javascript:refreshStatus(" + jsstr + ",true)");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends an empty object {} with false, so the page gets no pen details on disconnect.
     */
    public void RefreshDisconnectStatus() {
        JSONObject jsonObject = new JSONObject();
        String jsstr = jsonObject.toString();
        Log.e("lpf", "断开连接》》》"+jsstr);
        loadUrl("javascript:refreshStatus(" + jsstr + ",false)");
    }

    /**
     * Request code for screens whose result carries refresh flags, read in onActivityResult.
     */
    private final int TOEDIT = 1;
    /**
     * Request code for the install-unknown-apps settings screen opened by DownloadReceiver.
     */
    private final int INSTALL = 2;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Each non-empty extra triggers its own refresh, so several can fire from one result:
        // backcommit calls refreshList(3), commit refreshList(1), refreshOffline refreshList(2),
        // and isConect resends the pen status.
        if (requestCode == TOEDIT && intent != null) {
            String backcommit = intent.getStringExtra("backcommit");
            String commit = intent.getStringExtra("commit");
            String isConect = intent.getStringExtra("isConect");
            String refreshOffline = intent.getStringExtra("refreshOffline");

            if (backcommit != null && !backcommit.isEmpty()) {
                loadUrl("javascript:refreshList(3)");
            }
            if (commit != null && !commit.isEmpty()) {
                loadUrl("javascript:refreshList(1)");
            }
            if (refreshOffline != null && !TextUtils.isEmpty(refreshOffline)) {
                loadUrl("javascript:refreshList(2)");
            }
            if (isConect != null && !isConect.isEmpty()) {
                RefreshConnectStatus();
            }
        }
        // Back from the "install unknown apps" setting that DownloadReceiver opened: the pending
        // APK is installed once the user allowed it there.
        if (requestCode == INSTALL && getPackageManager().canRequestPackageInstalls()) {
            downloadReceiver.installApk(this, PublicUtile.getApkDownPath(this) + PublicUtile.TestApkName);
        }

        // super runs last so Cordova still passes the result to its plugins after the handling
        // above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        if (extras != null) {

            /**--------通知栏点通知事件----**/

            String isfromconnect = extras.getString("isfromconnect");
            String commit = extras.getString("commit");
            String backcommit = extras.getString("backcommit");
            String connectpen = extras.getString("connectpen");
            String readOver = extras.getString("readOver");

            // Any non-null isfromconnect, even an empty one, sends the page back to its home list.
            if (isfromconnect != null) {
                loadUrl("javascript:backHomeList()");
            }
            if (commit != null && !commit.isEmpty()) {
                loadUrl("javascript:refreshList(1)");
            }
            if (backcommit != null && !backcommit.isEmpty()) {
                loadUrl("javascript:refreshList(3)");
            }
            if (connectpen != null && !connectpen.isEmpty()) {
                loadUrl("javascript:gotoConnectPenPage()");

            }
            if (readOver != null && !readOver.isEmpty()) {
                loadUrl("javascript:gotoMessagePage()");

            }

        } else {
            loadUrl(launchUrl);
        }
    }

    /**
     * Counts resumes; only the first one, which follows onCreate, triggers the delayed refresh
     * below.
     */
    private int upgradecount=0;
    int registeCount=0;
    private int countount=0;
    @Override
    protected void onResume() {
        super.onResume();
        countount=0;
        upgradecount++;
        if(upgradecount==1){
            // Waits 500 ms on a background thread, then on the UI thread asks the page to refresh
            // list 2 and run localRemoveItem.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadUrl("javascript:refreshList(2)");
                            loadUrl("javascript:localRemoveItem()");
                            boolean isConnect = sp.getBoolean("isconnect", false);

                        }
                    });

                }
            }).start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("main","stop>>>>>>>>>"  );
    }
    @Override
    public void onDestroy() {
        // Undoes every registration made in onCreate: EventBus and both receivers.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mNetStateReceiver);
        unregisterReceiver(downloadReceiver);
        // the connection is only registered once the service has been bound
        if (mService != null) {
            unbindService(mServiceConnection);
        }
        Log.e("main","destory>>>>>>>>>"  );
    }

    /**
     * True on API 23 and above, where dangerous permissions must be requested at runtime.
     */
    private static boolean checkSDK() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super is called first so Cordova can forward the result to its plugins.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 1 was the install-permission request, which Android never grants at
            // runtime; DownloadReceiver now opens its setting and onActivityResult installs.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadReceiver.installApk(this, PublicUtile.getApkDownPath(this) + PublicUtile.TestApkName);
                }
                break;
            default:
                break;
        }
    }

    private DownloadReceiver downloadReceiver;

    /**
     * Inner, non-static class, so it can use the activity's getPackageManager and
     * startActivityForResult.
     */
    class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                SharedPreferences sp = context.getSharedPreferences("almemex", MODE_PRIVATE);
                // 0 means no download is pending; broadcasts for other downloads are ignored. For
                // example, with 42 stored and a broadcast for 17 it returns at once.
                long downloadId = sp.getLong("downloadId", 0);
                long longExtra = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId <= 0 || longExtra != downloadId) {
                    return;
                }
                // The stored id is reset with a synchronous commit, so a repeated broadcast for
                // the same download fails the check above.
                boolean commit = sp.edit().putLong("downloadId", 0).commit();

                // From API 26, installing from this app needs the per-app "install unknown apps"
                // permission. It is not granted at runtime: the user is sent to its setting, and
                // onActivityResult continues the install.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean installAllowed = getPackageManager().canRequestPackageInstalls();
                    if (installAllowed) {
                        installApk(context, PublicUtile.getApkDownPath(context) + PublicUtile.TestApkName);
                    } else {
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())), INSTALL);
                    }
                } else {
                    installApk(context, PublicUtile.getApkDownPath(context) + PublicUtile.TestApkName);
                }

            }
        }

        /**
         * Opens the APK at path with the package-archive MIME type; FLAG_ACTIVITY_NEW_TASK is
         * added because context may not be an activity.
         */
        private void installApk(Context context, String path) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
    /**
     * Set only once the service connects through mServiceConnection; onDestroy uses a non-null
     * value as the sign that it was bound.
     */
    private BluetoothLEService mService;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mService = ((BluetoothLEService.LocalBinder) iBinder).getService();

            // initialize returning false means the device cannot provide Bluetooth, and the user
            // is told so in a toast.
            if (!mService.initialize()) {
                Toast.makeText(MainActivity.this, "设备不支持蓝牙", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    List<Dot> dots = new ArrayList<>();
}
