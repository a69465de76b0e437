/*
 * Serves the JavaScript side of a Cordova app: `execute` switches on the action name to drive a
 * Bluetooth pen through `PenCommAgent`, read and list notes stored in the greenDAO database, open
 * native screens, share or log in through `WxTools`, and handle the back button. The first
 * `execute` call registers a broadcast receiver and binds `BluetoothLEService`. Once bound, the
 * service gets this plugin as its data listener, so live pen dots, offline-data counts and battery
 * levels come back through the listener methods at the bottom. Async answers are sent to
 * `CallbackContext` objects stored by earlier calls, so a reply always goes to whichever call last
 * set that field.
 */
package cordova.plugins.searchDevice_plugin;

import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.almemex.activity.CommitPictureActivity;
import com.almemex.activity.MainActivity;
import com.almemex.activity.PlayRecordActivity;
import com.almemex.activity.PlaybackActivity;
import com.almemex.activity.WriteActivity3;
import com.almemex.global.ApplicationResources;
import com.almemex.global.Constants;
import com.almemex.greendaodb.DotFileListMoudleDao;
import com.almemex.module.DotFileListMoudle;
import com.almemex.service.BluetoothLEService;
import com.almemex.tools.DownloadManagerUtil;
import com.almemex.tools.NetworkUtils;
import com.almemex.tools.WxTools;
import com.almemex.wxapi.WXEntryActivity;
import com.tqltech.tqlpencomm.BLEException;
import com.tqltech.tqlpencomm.BLEScanner;
import com.tqltech.tqlpencomm.Dot;
import com.tqltech.tqlpencomm.PenCommAgent;
import com.tqltech.tqlpencomm.util.BLEFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that handles every JS action for the pen, notes, sharing and app housekeeping,
 * and also receives pen dots from BluetoothLEService. Replies from async events go to the callback
 * of the most recent call that asked for them.
 */
public class SearchDevice extends CordovaPlugin
		implements BluetoothLEService.OnDataReceiveListener{
	private String TAG="SearchDevice";
    private PenCommAgent bleManager;
    private BluetoothLEService mService;
    private JSONArray sendarr;
	private String penMac="";
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Keeps the bound service and passes this plugin to it, so the listener methods below
			// can be called from there; if `initialize()` fails, only a toast is shown and the
			// service stays in use.
			mService = ((BluetoothLEService.LocalBinder) iBinder).getService();
			mService.addActivity(SearchDevice.this);
			if (!mService.initialize()) {
                Toast.makeText(cordova.getActivity(), "设备不支持蓝牙", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
   
   
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Routes three kinds of broadcast: a login or share result goes to the stored
        // `callbackContext`, and a pen connect or disconnect shows a toast and refreshes
        // `MainActivity`. The success branch has no null check, so it needs `wxlogin` or
        // `shareArtical` to have set `callbackContext` first.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (WXEntryActivity.WXCODE_OK.equals(action)) {
            	String wxcode = intent.getExtras().getString("wxcode");
            	Log.e("wxcode", "wxcode>>>received");
                callbackContext.success(wxcode);
            }else if (WXEntryActivity.WXCODE_DENIED.equals(action) && callbackContext != null) {
            	// Denied and cancelled are also sent for a share on another screen, maybe before any
            	// wxlogin or shareArtical.
            	Log.e("wxcode", "wxcode>>>denied");
            	  callbackContext.error("拒绝》》》");
            }else if (WXEntryActivity.WXCODE_CANCEL.equals(action) && callbackContext != null) {
            	Log.e("wxcode", "wxcode>>>cancel");
            	  callbackContext.error("取消》》》");
            }else if ("ACTION_GATT_CONNECTED".equals(action)) {
            	Log.e("lpf","连接连接》》》》》》》》》》》");
			    Toast.makeText(cordova.getActivity(),"智能笔已连接",Toast.LENGTH_SHORT).show();
          	MainActivity.getInstance().get().RefreshConnectStatus();
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)){
            	Log.e("lpf","断开连接》》》》》》》》》》》");
            
            	  Toast.makeText(cordova.getActivity(),"智能笔断开连接",Toast.LENGTH_SHORT).show();
            	MainActivity.getInstance().get().RefreshDisconnectStatus();
            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("RECEVICE_DOT");
        intentFilter.addAction("SAVE_DATA_LOCAL");
        intentFilter.addAction(WXEntryActivity.WXCODE_OK);
        intentFilter.addAction(WXEntryActivity.WXCODE_DENIED);
        intentFilter.addAction(WXEntryActivity.WXCODE_CANCEL);
        
        return intentFilter;
    }
    /**
     * Holds the five actions the receiver is registered for in `execute`: pen connect, pen
     * disconnect and the three login/share outcomes.
     */
    private static IntentFilter wxcodeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(WXEntryActivity.WXCODE_OK);
        intentFilter.addAction(WXEntryActivity.WXCODE_DENIED);
        intentFilter.addAction(WXEntryActivity.WXCODE_CANCEL);
        return intentFilter;
    }
    @Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
    	Log.e("lpf", "onResume>>>>"+registeCount);	
	}
    /**
     * Undoes the receiver registration and service binding made on the first `execute` call.
     */
    @Override
	public void onDestroy() {
		super.onDestroy();
		cordova.getActivity().unregisterReceiver(mGattUpdateReceiver);
		cordova.getActivity().unbindService(mServiceConnection);
		Log.e("lpf", "onDestroy>>>>");	
	}
    // Answered later: the last wxlogin or shareArtical call (by WeChat), CheckLocalData and GetEnergy.
    private CallbackContext callbackContext;
    /**
     * Set by `CheckLocalData` and answered from `onOfflineDataNum` each time the pen reports a
     * count.
     */
    private CallbackContext offlineCallback;
    /**
     * Set by `GetEnergy` and answered from `onReceivePenPower`.
     */
    private CallbackContext powerCallback;
	/**
	 * Counts `execute` calls; only the first call, when the count becomes 1, registers the
	 * receiver and binds the service.
	 */
	int registeCount=0;
	/**
	 * Dispatches on `action` through an if/else chain. Most branches read `args[0]` as a JSON
	 * string and answer `callbackContext` at once. Some branches answer many times using
	 * keep-callback results, and some never answer. `CheckLocalData`, `GetEnergy`, `wxlogin` and
	 * `shareArtical` store the callback so it can be answered later. A `JSONException` from
	 * parsing bad arguments is thrown out of the method.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException 
	{
		
		registeCount++;
		Log.e("lpf", "registeCount>>>>"+registeCount);	
		// Runs only once per plugin instance, so a second registration or binding never happens
		// while this instance lives.
		if(registeCount==1)
		{
			Log.e("lpf", "绑定广播和服务>>>>"+registeCount);	
			cordova.getActivity().registerReceiver(mGattUpdateReceiver,wxcodeIntentFilter());
	 Intent gattServiceIntent = new Intent(cordova.getActivity(), BluetoothLEService.class);
	 cordova.getActivity().bindService(gattServiceIntent, mServiceConnection,cordova.getActivity().BIND_AUTO_CREATE);
		}
		// Fetched and initialised on every call, before any branch, so each branch below can use
		// `bleManager` directly.
		bleManager = PenCommAgent.GetInstance(cordova.getActivity().getApplication());
		if (bleManager != null) {
			bleManager.init();
		}
		if(action.equals("search"))
		{
		      //获取SharedPreferences对象
            Context ctx = cordova.getActivity();
            SharedPreferences sp = ctx.getSharedPreferences("almemex", ctx.MODE_PRIVATE);
    
            penMac=sp.getString("penaddress", "");
            // When a pen is connected and an address is saved, it is disconnected first, so the
            // scan that follows can list it again.
            if (bleManager.isConnect()&&!TextUtils.isEmpty(penMac)) 
            {
                bleManager.getPenMac();
				 bleManager.disconnect(penMac);

			}
			// Each device found becomes its own keep-callback result, so the JS callback fires
			// once per device.
			scanLeDevice( true,callbackContext);		
			return true;
		}else if(action.equals("connect"))
		{
			// Expects `args[0]` to be a JSON string with `address` and `penname`; both are saved
			// to preferences before connecting.
			String data=args.getString(0);
			JSONObject jsondata=new JSONObject(data);
			String address=jsondata.getString("address");
			String penname=jsondata.getString("penname");
			penMac=address;
  			SharedPreferences sp = cordova.getActivity().getSharedPreferences("almemex", cordova.getActivity().MODE_PRIVATE);
  			SharedPreferences.Editor  edit=sp.edit();
  			edit.putString("penaddress", penMac);
  			edit.putString("penname", penname);
			bleManager.connect(address);
    	    Log.e(TAG,args.toString());
    	    // The state is read right after `connect()` returns. Success is sent only if the pen
    	    // already reports connected; otherwise this call sends no reply and the flag is stored
    	    // as false.
    	    if(bleManager.isConnect()){

				callbackContext.success("");
				edit.putBoolean("isconnect",true);
			}else{
					edit.putBoolean("isconnect", false);
			}
    	    edit.commit();
			return true;
		}else if(action.equals("keyAndToken"))
		{
			//实现保存功能
			String data=args.getString(0);
			// Saves `key` and `token` from `args[0]` to the same preferences file used for the pen
			// address.
			JSONObject jsondata=new JSONObject(data);
			String key=jsondata.getString("key");
			String token=jsondata.getString("token");
            Context ctx = cordova.getActivity();
  			SharedPreferences sp = ctx.getSharedPreferences("almemex", ctx.MODE_PRIVATE);
  			SharedPreferences.Editor  edit=sp.edit();
  			edit.putString("key", key);
  			edit.putString("token", token);
  			edit.commit();
    	    Log.e(TAG,"keyAndToken saved");
    	    callbackContext.success("");
			return true;
		}else if(action.equals("CheckLocalData"))
		{
			 Log.e("lpf", "获取离线信息");
			 // The reply comes later, from `onOfflineDataNum`.
			 offlineCallback=callbackContext;
			 bleManager.getPenOfflineDataList();
			return true;
		}else if(action.equals("offlinedata"))
		{
			//查找离线笔记列表
			List<DotFileListMoudle> list = ((ApplicationResources) cordova.getActivity().getApplication()).getDaoSession()
                    .getDotFileListMoudleDao().queryBuilder()
                    .where(DotFileListMoudleDao.Properties.IsUpload.eq(false))
                    .build().list();
	
            // If any record is still not uploaded, a toast is shown and the callback is never
            // answered. The offline-data screen opens only when every record has been uploaded.
            if (list != null && list.size()>0) {
              Toast.makeText(cordova.getContext(),"数据后台处理中，请稍后再试",Toast.LENGTH_SHORT).show();
              return true;
            }
			// Opens the write screen in offline mode and passes the raw `args[0]` string through
			// unparsed.
			Intent intent=new Intent(cordova.getActivity(), WriteActivity3.class);
			String data=args.getString(0);
			Log.e("lpf", data);
			intent.putExtra("isgetofflinedata", true);
			intent.putExtra("offlinedata", data);
			cordova.getActivity().startActivityForResult(intent, TOEDIT);
			return true;
		}
        else if(action.equals("GetEnergy"))
		{
		
			 Log.e("lpf", "获取电量》》》");
			 // The reply comes later, from `onReceivePenPower`.
			 powerCallback=callbackContext;
			 bleManager.getPenPowerStatus();
		      return true;
		}else if(action.equals("EnterEdit"))
		{
			String data=args.getString(0);
			// Opens the write screen with `args[0]` as the `edit` extra, using request code
			// `TOEDIT`.
			Intent intent=new Intent(cordova.getActivity(), WriteActivity3.class);
			intent.putExtra("edit", data);
			cordova.getActivity().startActivityForResult(intent, TOEDIT);
			Log.e("lpf", "进入编辑界面或新建界面"+data);
			return true;
		}else if(action.equals("GetDataList"))
		{
			
			// Builds one JSON array from two queries: records not uploaded, newest first, then
			// records flagged as changed. It sends the array as a string in one keep-callback
			// result, even when the array is empty or the DAO is null.
			JSONArray array=new JSONArray();
			DotFileListMoudleDao dotFileListMoudleDao = ((ApplicationResources) cordova.getActivity().getApplication()).getDaoSession()
	                .getDotFileListMoudleDao();
		
			if(dotFileListMoudleDao!=null)
			{
				// Any exception aborts the remaining rows, but the entries already added are still
				// sent. A bad `lablename` string, for example, makes the `JSONArray` constructor
				// throw here.
				try {
					//查找数据库
				    List<DotFileListMoudle> list = dotFileListMoudleDao.queryBuilder()
		                    .where(DotFileListMoudleDao.Properties.IsUpload.eq(false))
                            .orderDesc(DotFileListMoudleDao.Properties.Addtime)
		                    .build().list();
		            //插入到json里面
			     	if(list!=null&&list.size()>0)
			     	{
				     	for(DotFileListMoudle dotFileListMoudle : list){
				     	// A record with status 3 yields two list entries, with statuses 1 and 2.
				     	// The first uses `articalUuid` and the second uses `extraarticalUuid`. Any
				     	// other status yields a single entry that keeps its own status.
				     	if(dotFileListMoudle.getStatus()==3)
				     	{
				     		JSONObject jsonObject= new JSONObject();
				     		JSONObject jsonObject2= new JSONObject();
				     		if(!dotFileListMoudle.getIsUpload())
				     		{
				     			jsonObject.put("imgurl", "");
					     		jsonObject.put("title", dotFileListMoudle.getTitle());
					     		jsonObject.put("isphoto", "0");
					     		jsonObject.put("status", 1);
					     		// A missing recording path is sent as "1". The `videoPlayer`
					     		// branch treats "1" as "no recording".
					     		jsonObject.put("videourl",dotFileListMoudle.getRecordpath()==null?"1":dotFileListMoudle.getRecordpath());
				            	jsonObject.put("lablename", new JSONArray(dotFileListMoudle.getLablename()));
				            	jsonObject.put("addtime", dotFileListMoudle.getAddtime());
				            	jsonObject.put("id",dotFileListMoudle.getId());
				            	jsonObject.put("type", dotFileListMoudle.getArticaltype());
						    	jsonObject.put("isUpload", dotFileListMoudle.getIsUpload());//添加是否上传
						    	// The UUID is joined to itself with "_": a uuid of "abc" is sent
						    	// as "abc_abc". The second entry does the same with
						    	// `extraarticalUuid`.
						    	jsonObject.put("articaluuid",dotFileListMoudle.getArticalUuid()+"_"+dotFileListMoudle.getArticalUuid());
					     		jsonObject2.put("imgurl", "");
					     		jsonObject2.put("title", dotFileListMoudle.getTitle());
					     		jsonObject2.put("isphoto", "0");
					     		jsonObject2.put("status", 2);
					     		jsonObject2.put("videourl",dotFileListMoudle.getRecordpath()==null?"1":dotFileListMoudle.getRecordpath());
				            	jsonObject2.put("lablename", new JSONArray(dotFileListMoudle.getLablename()));
				            	jsonObject2.put("addtime", dotFileListMoudle.getAddtime());
				            	jsonObject2.put("id",dotFileListMoudle.getId());
				            	jsonObject2.put("type", dotFileListMoudle.getArticaltype());
				            	jsonObject2.put("isUpload", dotFileListMoudle.getIsUpload());//添加是否上传
				            	jsonObject2.put("articaluuid",dotFileListMoudle.getExtraarticalUuid()+"_"+dotFileListMoudle.getExtraarticalUuid());
				     		
					     	}
				     		
				     		array.put(jsonObject);
				     		array.put(jsonObject2);
				     	}else
				     	{
				     		//如果文章是一般文章
				     		 JSONObject jsonObject= new JSONObject();
				     		// Here `articaluuid` is the plain UUID, not the doubled form used for
				     		// status 3 records.
				     		if(!dotFileListMoudle.getIsUpload())
				     		{
				     			jsonObject.put("imgurl", "");
				     			jsonObject.put("title", dotFileListMoudle.getTitle());
				        		jsonObject.put("isphoto", "0");
				        		jsonObject.put("status", dotFileListMoudle.getStatus());
				        		jsonObject.put("videourl",dotFileListMoudle.getRecordpath()==null?"1":dotFileListMoudle.getRecordpath());
				            	jsonObject.put("lablename", new JSONArray(dotFileListMoudle.getLablename()));
				            	jsonObject.put("addtime", dotFileListMoudle.getAddtime());
				            	jsonObject.put("id",dotFileListMoudle.getId());
				            	jsonObject.put("type", dotFileListMoudle.getArticaltype());
						    	jsonObject.put("isUpload", dotFileListMoudle.getIsUpload());//添加是否上传
						    	jsonObject.put("articaluuid",dotFileListMoudle.getArticalUuid());
				     		}
				     		array.put(jsonObject);
				     	}

				     }
			     	}
				     
					//添加修改过的文章
				    List<DotFileListMoudle> list2= dotFileListMoudleDao.queryBuilder()
		                    .where(DotFileListMoudleDao.Properties.IsChange.eq(true))
		                    .orderDesc(DotFileListMoudleDao.Properties.Addtime)
		                    .build().list();
			     	// A record that is both not uploaded and changed shows up twice in the array,
			     	// once from each query.
			     	if(list2!=null&&list2.size()>0)
			     	{
			     		for(DotFileListMoudle dotFileListMoudle : list2)
				     	{
			     			JSONObject jsonObject= new JSONObject();
			     			if(dotFileListMoudle.getIsChange())
			     			{
				     			jsonObject.put("imgurl", "");
				     			jsonObject.put("title", dotFileListMoudle.getTitle());
				        		jsonObject.put("isphoto", "0");
				        		jsonObject.put("status", dotFileListMoudle.getStatus());
				        		// Unlike the first query, an empty recording path also maps to "1"
				        		// here, not only a null one.
				        		jsonObject.put("videourl",TextUtils.isEmpty(dotFileListMoudle.getRecordpath())?"1":dotFileListMoudle.getRecordpath());
				            	jsonObject.put("lablename", new JSONArray(dotFileListMoudle.getLablename()));
				            	jsonObject.put("addtime", dotFileListMoudle.getAddtime());
				            	jsonObject.put("id",dotFileListMoudle.getId());
				            	jsonObject.put("type", dotFileListMoudle.getArticaltype());
						    	jsonObject.put("isUpload", dotFileListMoudle.getIsUpload());//添加是否上传
						    	
						    	jsonObject.put("articaluuid",dotFileListMoudle.getArticalUuid());
						    	// The changed flag is cleared and saved, so each change is
						    	// reported by only one `GetDataList` call.
						    	dotFileListMoudle.setIsChange(false);
						    	dotFileListMoudleDao.update(dotFileListMoudle);
			     			}
					    	array.put(jsonObject);
				     	}
			     	}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			Log.e("lpf", "返回的文件列表》》》"+array.toString());
			   PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, array.toString());  
			    pluginResult.setKeepCallback(true); // Keep callback
			    callbackContext.sendPluginResult(pluginResult);  
				   
			return true;
		}else if(action.equals("isconnect"))
		{
			// Answers with the integer 1 or 0, not a boolean.
			if(bleManager.isConnect())
			{
				callbackContext.success(1);
			}else
			{
				callbackContext.success(0);
			}
			return true;
		}else if(action.equals("ChangeName"))
		{
		 //实现修改蓝牙笔名
		 String name=args.getString(0);
         // Reads `deviceName` from the JSON in `args[0]`. The reply 0 is sent right after the
         // rename request is issued, whatever its outcome.
         JSONObject json=new JSONObject(name);
         String deviceName=json.getString("deviceName");
		 bleManager.setPenName(deviceName);
		 Log.e("lpf", "name>>>>>>>>"+deviceName);
	        callbackContext.success(0);
			return true;
		}else if(action.equals("finish"))
		{
		  cordova.getActivity().finish();
		  return true;
		}else if(action.equals("toast"))
		{
            String content=args.getString(0);
            Toast.makeText(cordova.getActivity(),content, Toast.LENGTH_SHORT).show();
            return true;
		}else if(action.equals("showPicture"))
		{
		//显示笔记对应的图片
            String data=args.getString(0);
            JSONObject datajs=new JSONObject(data);
            String picturepath=datajs.getString("imageData");
            // Opens the picture screen with the `imageData` path and `type`, using request code
            // `TOEDIT`.
            String articaltype=datajs.getString("type");
            Intent intent=new Intent(cordova.getActivity(),CommitPictureActivity.class);
            intent.putExtra("picturepath", picturepath);
            intent.putExtra("articaltype", articaltype);
            cordova.getActivity().startActivityForResult(intent, TOEDIT);
		  return true;
		}else if(action.equals("backbutton"))
		{
			// While the write screen is on top and has focus, the back event is consumed here and
			// nothing else happens.
			if(isWriteActivityTop()){
				return true;
			}else{
				String backcmd=args.getString(0);
				//只有在主页面的时候才添加退出程序
				if(backcmd.equals("/GuideAlso"))
				{
					// This is a double-press exit that works only on the "/GuideAlso" route. The
					// first press records the time and sets `count` to 1. A later press exits if
					// it comes within 2000 ms, or else restarts the window. Example: presses at
					// t=0 and t=1500 exit. Presses at t=0 and t=2500 show the hint again with
					// `firsttime=2500`, so a press at t=3000 then exits.
					if(count==0){
						Toast.makeText(cordova.getActivity(), "再次点击退出程序", Toast.LENGTH_SHORT).show();
						firsttime= System.currentTimeMillis();
						count++;
					}else if(count==1){
						secondtime= System.currentTimeMillis();
						if((secondtime-firsttime)<2000){
							Toast.makeText(cordova.getActivity(), "退出程序", Toast.LENGTH_SHORT).show();
							 System.exit(0);
						}else{
							firsttime= System.currentTimeMillis();
							Toast.makeText(cordova.getActivity(), "再次点击退出程序", Toast.LENGTH_SHORT).show();
						 
						}
					}
				}
				return true;
			}
		}else if(action.equals("wxlogin"))
		{
			// Stores the callback so the receiver can send the login code or the denied/cancel
			// error once the result is broadcast.
			this.callbackContext=callbackContext;
			WxTools wxTools=new WxTools(cordova.getActivity());
			wxTools.init();
			wxTools.login();
			return true;
		}else if(action.equals("getNewApp"))
        {
        	try {                                 
                   Uri uri = Uri.parse("market://details?id="+cordova.getContext().getPackageName() );     
                   Intent intent = new Intent(Intent.ACTION_VIEW, uri);               
                   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);               
                   cordova.getActivity().startActivity(intent);     
                   
               } catch (Exception e) {                       
            	   Toast.makeText(cordova.getActivity(), "您的手机没有安装Android应用商店", Toast.LENGTH_SHORT).show(); 
                    e.printStackTrace(); 
               }     
        	return true;
        }else if(action.equals("getUniqueId"))
        {
        	// Returns the JPush registration ID; this can be empty before JPush has registered.
        	String uniqueid=JPushInterface.getRegistrationID(cordova.getContext());
        	SharedPreferences sp=cordova.getActivity().getSharedPreferences("almemex", cordova.getActivity().MODE_PRIVATE);
        	Log.e("lpf", "uniqueid>>>>>>>>>>>>>"+uniqueid);
        	callbackContext.success(uniqueid);
        	return true;
        }else if(action.equals("shareArtical"))
        {
        	String data=args.getString(0);
            JSONObject datajs=new JSONObject(data);
            String articalUrl=datajs.getString("url");
            String title=datajs.getString("title");
            String desc=datajs.getString("desc");
            String picpath=datajs.getString("picpath");
            int type=datajs.getInt("type");
            // Reads `url`, `title`, `desc`, `picpath` and `type` from the JSON in `args[0]`, then
            // stores the callback so the share result broadcast can answer it.
            this.callbackContext=callbackContext;
            WxTools wxTools=new WxTools(cordova.getContext());
            wxTools.init();
            wxTools.shareWeb(articalUrl, title, desc,picpath, type);
        	return true;
        }else if (action.equals("ReplayWrite")){
            String data=args.getString(0);
            Intent intent=new Intent(cordova.getActivity(),PlaybackActivity.class);
            SharedPreferences sp=cordova.getActivity().getSharedPreferences("almemex", cordova.getActivity().MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            // The dot data goes through preferences under the key "dotss". The intent carries only
            // that key string, not the data.
            edit.putString("dotss",data);
            edit.commit();
            intent.putExtra("dotss","dotss");
            cordova.getActivity().startActivity(intent);
        	return true;
        }else if(action.endsWith("videoPlayer"))
		{
        	// The branch matches any action that ends with "videoPlayer". It reads optional
        	// fields, so a missing string field becomes empty.
        	String data=args.getString(0);
        	JSONObject jsonObject=new JSONObject(data);
        	String recordpath    =jsonObject.optString("recordpath");
			String articaltitle    =jsonObject.optString("articaltitle");
			String articalid       =jsonObject.optString("articalid");
			String articaluuid     =jsonObject.optString("uuid");
			JSONArray imgpaths    =jsonObject.optJSONArray("imgpaths");
			List<String> paths = new ArrayList<>();
			for (int i = 0; i < imgpaths.length(); i++) {
				String path=(String) imgpaths.get(i);
				if(path.contains("data:image/png;base64,")){
					paths.add(decoderBase64File(path,"tmp"+articaltitle+articalid+i));
				}else{
					paths.add("http://"+path);
				}
			}
					
			// This check comes after the images are decoded, so their files are written even when
			// the toast says there is no recording.
			if(TextUtils.isEmpty(recordpath)||"1".equals(recordpath)){
				Toast.makeText(cordova.getActivity(),"没有录音播放",Toast.LENGTH_SHORT).show();
				return true;
			}
			Intent intent = new Intent(cordova.getActivity(), PlayRecordActivity.class);
			if(recordpath.contains("hjxaudio")){
				intent.putExtra("recordpath", recordpath);
			}else{
				recordpath=recordpath.startsWith("http")?recordpath:"http://"+recordpath;
				intent.putExtra("recordUrl", recordpath);
			}
			intent.putExtra("articaltitle",articaltitle);
			intent.putExtra("articaluuid",articaluuid);
			intent.putExtra("imgpaths",(Serializable)paths);
			intent.putExtra("articalid",articalid);
			cordova.getActivity().startActivity(intent);
			return true;
		}else if(action.equals("connectFinish")){
			//实现跳转到wri
			Intent intent = new Intent(cordova.getActivity(), WriteActivity3.class);
			// Opens the write screen with the `fromconnect` flag and sends no reply.
			intent.putExtra("fromconnect",true);
			cordova.getActivity().startActivity(intent);
			return true;
		}else if(action.equals("downloadApp"))
		{
			String data=args.getString(0);
			DownloadManagerUtil downloadManagerUtil=new DownloadManagerUtil(cordova.getActivity());
			SharedPreferences sp=cordova.getActivity().getSharedPreferences("almemex", cordova.getActivity().MODE_PRIVATE);
			// A stored ID of 0 means no earlier download. Otherwise the earlier task is cleared
			// first, so only one update download is tracked at a time.
			long downloadId=sp.getLong("downloadId",0);
			if(downloadId!=0)
			{
				downloadManagerUtil.clearCurrentTask(downloadId);
			}
			 // The ID of the new download replaces the stored one, and `args[0]` is used as the
			 // download address.
			 downloadId=downloadManagerUtil.download(data, "好迹星","下载更新");
			//保存下载id
			sp.edit().putLong("downloadId", downloadId).commit();
			return true;
		} 
		else if(action.equals("autoConnect"))
		{
			// Does nothing when a pen is already connected. Either way the callback is never
			// answered.
			if(!bleManager.isConnect())
			{
				Log.e("lpf","开启自动连接");
				//刚进入的时候，如果bleManager没有连接笔的话，文章列表会一直显示断开笔连接，所以自动连接一次笔
				//在连接笔之前扫描
				final SharedPreferences sp=cordova.getActivity().getSharedPreferences("almemex", cordova.getActivity().MODE_PRIVATE);
				final String penaddress=sp.getString("penaddress", "");
				bleManager.FindAllDevices(Integer.MAX_VALUE, new BLEScanner.OnBLEScanListener() {
					@Override
					public void onScanResult(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
						// Connects only when a scanned device's address equals the saved pen
						// address and no pen is connected yet. With no saved address, nothing
						// matches.
						if(!bleManager.isConnect()&&!TextUtils.isEmpty(penaddress)&&bluetoothDevice.getAddress().equals(penaddress))
						{
							Log.e("lpf","penaddress:"+bluetoothDevice.getAddress());
							bleManager.connect(penaddress);
						}
					}

					@Override
					public void onScanFailed(BLEException e) {

					}
				});

			}
			return true;
		}else if(action.equals("localDetail"))
		{
			String data=args.getString(0);
			// Looks up the record whose UUID equals `args[0]`. `unique()` returns null when
			// nothing matches, and in that case no reply is sent.
			DotFileListMoudle dotFileListMoudle=((ApplicationResources) cordova.getActivity().getApplication()).getDaoSession()
					.getDotFileListMoudleDao().queryBuilder()
					.where(DotFileListMoudleDao.Properties.ArticalUuid.eq(data))
					.build().unique();
			if(dotFileListMoudle!=null)
			{
				JSONObject jsonObject=new JSONObject();
				jsonObject.put("addtime",dotFileListMoudle.getAddtime());
				jsonObject.put("articaltype",dotFileListMoudle.getArticaltype());
				jsonObject.put("articaluuid",dotFileListMoudle.getArticalUuid());
				jsonObject.put("labelname",dotFileListMoudle.getLablename());
				jsonObject.put("status",dotFileListMoudle.getStatus());
				jsonObject.put("isphoto", "0");
				jsonObject.put("voicepath",dotFileListMoudle.getRecordpath());

				jsonObject.put("voicetime",dotFileListMoudle.getVoiceTime());
				jsonObject.put("title",dotFileListMoudle.getTitle());
				//通过本地图片路径转成base64返回
				if(dotFileListMoudle.getImgPaths()!=null)
				{
					JSONArray jsonArray=new JSONArray();
					for(int i=0;i<dotFileListMoudle.getImgPaths().size();i++)
					{
						try {
							String s=dotFileListMoudle.getImgPaths().get(i);
							File file=new File(s);
							// The buffer is sized from the file length plus slack, and only the
							// `length` bytes read are encoded.
							byte[] buffer=new byte[(int) file.length()+100];
							int length;
							try (FileInputStream in=new FileInputStream(file)) {
								length=in.read(buffer);
							}
							// `Base64.DEFAULT` inserts line breaks into the output; the data-URI
							// prefix matches the form that `decoderBase64File` expects.
							String base64="data:image/png;base64,"+Base64.encodeToString(buffer, 0, length, Base64.DEFAULT);

							jsonArray.put(base64);


						} catch (IOException e) {
							e.printStackTrace();
						}

					}
					jsonObject.put("imagepath",jsonArray);
				}

				String trajectory=null;
				try {
                    // The stroke file is `<dotsrc>/<uuid>.txt`, and the directory is created if it
                    // is missing. If reading fails, the `trajectory` key is left out rather than
                    // sent empty.
                    File filedir = new File(Constants.dotsrc);
                    if (!filedir.exists()) {
                        filedir.mkdirs();
                    }
                    File dotfile = new File(filedir, data+".txt");
                    Log.e(TAG, "localDetail: "+dotfile.getAbsolutePath() );
					trajectory = BLEFileUtil.readFile(dotfile.getPath());
					jsonObject.put("trajectory",trajectory);
				} catch (IOException e) {
					e.printStackTrace();
				}
				Log.e(TAG, "localDetail: "+jsonObject.toString());
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject.toString());
				pluginResult.setKeepCallback(true); // Keep callback
				callbackContext.sendPluginResult(pluginResult);
			}
			return true;
		}
		else if(action.equals("netWorkStatus"))
		{
			// Answers `{"netstatus":true|false}` as a keep-callback string result.
			boolean netstatus=NetworkUtils.isNetworkAvailable(cordova.getActivity());
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("netstatus",netstatus);
			Log.e(TAG, "netWorkStatus: "+jsonObject.toString() );
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject.toString());
			pluginResult.setKeepCallback(true); // Keep callback
			callbackContext.sendPluginResult(pluginResult);
			return true;
		}
		// Reached by unmatched actions.
		callbackContext.error(1); 
		return false;
	}
	/**
	 * The request code for every `startActivityForResult` call made by this plugin.
	 */
	private int TOEDIT=1;  
	/**
	 * `firsttime`, `secondtime` and `count` hold the back-button double-press state between
	 * `execute` calls.
	 */
	long firsttime=0;
	long secondtime=0;
	int count=0;
	/**
	 * 扫描设备方法
	 *
	 * @param enable enable参数为true就开始扫描，为false就停止扫描
	 */
	private void scanLeDevice(final boolean enable,final CallbackContext callbackContext) {
		// With `enable` true, each scan result is sent to the given callback as `{address,name}`
		// with keep-callback. A scan failure sends the error code 1.
		if (enable) {
			bleManager.FindAllDevices( new BLEScanner.OnBLEScanListener() {
				@Override
				public void onScanResult(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
					String address=bluetoothDevice.getAddress();
					String name=bluetoothDevice.getName();
					JSONObject jsonObject=new JSONObject();
					try {
						jsonObject.put("address", address);
						jsonObject.put("name", name);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String data=jsonObject.toString();
					Log.e("lpf",data);
					// Keep-callback lets this one callback receive a result for every device
					// found.
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
					 pluginResult.setKeepCallback(true); // Keep callback
					 callbackContext.sendPluginResult(pluginResult);
				}

				@Override
				public void onScanFailed(BLEException e) {
					callbackContext.error(1); 
					Log.e(TAG,e.getMessage());
				}
			});

		} else {
			bleManager.stopFindAllDevices();
		}
	}
	/**
	 * 将base64字符解码保存文件
	 * 
	 * @param base64Code
	 * @param filename
	 */
	public static String decoderBase64File(String base64Code,String filename){
		// Writes into an "almemex" directory on external storage. `mkdir` creates only the last
		// directory level.
		File filedir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/almemex");  
	      if (!filedir.exists()) {  
	          filedir.mkdir();  
	      }
	      // `getName()` drops any directory parts from the name, so a title containing "/" cannot
	      // move the file elsewhere. Example: "tmpNotes/Day70" becomes "Day70.png".
	      File dotfile = new File(filedir, new File(filename+".png").getName());  
			// Expects a data URI: the text after the first comma is decoded. Input without a comma
			// throws `ArrayIndexOutOfBoundsException`.
			byte[] buffer = Base64.decode(base64Code.split(",")[1], Base64.DEFAULT); 

			try (FileOutputStream out = new FileOutputStream(dotfile)) {
				out.write(buffer);
			} catch (IOException e) {
				e.printStackTrace();
			} 

		// The path is returned even if the write failed.
		return dotfile.getAbsolutePath();
	}
	/**
	 * True only when the top task's top activity is `WriteActivity3`, its instance is set and its
	 * window has focus. Pen dots depend on this to decide whether to buffer or draw.
	 */
	private boolean isWriteActivityTop()
	{
		ActivityManager activityManager=(ActivityManager) cordova.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		// `getRunningTasks(1)` looks at the single most recent task and takes its top activity.
		String runningActivity=activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
		String wri3name=WriteActivity3.class.getName();
		if(runningActivity.equals(wri3name))
		{
			if(WriteActivity3.getInstance()!=null)
			{
				return WriteActivity3.getInstance().get().hasWindowFocus();
			}
			
		}
		return false;
	}
	/**
	 * Decides whether a pen-down opens the write screen with a result code or without one.
	 */
	private boolean isMainActivityTop()
	{
		ActivityManager activityManager=(ActivityManager) cordova.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		String runningActivity=activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
		if(runningActivity.equals(MainActivity.class.getName()))
		{
			return true;
		}
		return false;
	}
	
	
	
	 /**
	  * Buffers live dots while the write screen is not in front. The buffer is replayed by
	  * `drawFirst` once the screen takes over.
	  */
	 List<Dot> dots=new ArrayList<Dot>();
	 /**
	  * `drawFirstCount` is 0 until the buffer has been replayed in the current write-screen
	  * session.
	  */
	 private int drawFirstCount=0;
	  /**
	   * `deleteCount` is 0 until the buffer has been cleared in the current away-from-write
	   * period.
	   */
	  private int deleteCount=0;
	/**
	 * Called with each live pen dot. While the write screen is not in front, a pen-down clears the
	 * buffer (once per away period) and launches the screen, and every dot is buffered. Once the
	 * screen is in front, the first dot triggers a replay of the buffer, then each dot is passed
	 * on for drawing.
	 */
	@Override
	public void onDataReceive(Dot dot) {
		  if(!isWriteActivityTop())
		  {
			  drawFirstCount=0;
			  if(dot.type==Dot.DotType.PEN_DOWN)
			  {
				   // Clears the buffer only on the first pen-down after leaving the write screen,
				   // so strokes made before the screen appears are kept.
				   if(deleteCount==0)
				   {
					   dots.clear();
					   deleteCount++; 
				   }
					Intent intent=new Intent(cordova.getActivity(),WriteActivity3.class);
					intent.putExtra("dots", "dots");
					// Every pen-down seen while the screen is still not in front starts the write
					// activity again.
					if(isMainActivityTop())
					{
						 cordova.getActivity(). startActivityForResult(intent, TOEDIT);
					}else{

						cordova.getActivity().startActivity(intent);

					}

			  }
			
		// Buffered whatever its type, including the pen-down that triggered the launch.
		dots.add(dot);	  
			
		  }else{
			  // Resetting `deleteCount` means the next time the write screen is left, the first
			  // pen-down starts a fresh buffer.
			  deleteCount=0;
			  if(drawFirstCount==0)
			  {
				// Replays everything buffered before the current dot, and does this only once per
				// write-screen session.
				WriteActivity3.getInstance().get().drawFirst(dots);
				drawFirstCount++;
			  } 
			  
			   WriteActivity3.getInstance().get().ProcessDots(dot);
		  }
		
	}

    @Override
    public void onOfflineDataReceive(Dot dot) {

    }

    @Override
    public void onFinishedOfflineDown(boolean b) {

    }

    @Override
    public void onOfflineDataNum(int i) {
        // Any count above 0 maps to "1"; a count of 0 or less maps to "0". For example, 5 gives
        // "1".
        int ishave=0;
        if(i>0)
        {
            ishave=1;
        }
        // Answers CheckLocalData with "1" if the pen holds offline data, else "0". Counts that other
        // screens ask for arrive here too, also before the page's first CheckLocalData.
        if (offlineCallback != null) {
            offlineCallback.success(ishave+"");
        }
        Log.e("lpf", "SearchDevice>>>>>>>>>>>>>>>onOfflineDataNum"+i+">>>ishave>>>"+ishave);
    }

    @Override
    public void onReceiveOIDSize(int i) {

    }

    @Override
    public void onReceiveOfflineProgress(int i) {

    }

    @Override
    public void onDownloadOfflineProgress(int i) {

    }

    @Override
    public void onReceivePenLED(byte b) {

    }

    @Override
    public void onOfflineDataNumCmdResult(boolean b) {

    }

    @Override
    public void onDownOfflineDataCmdResult(boolean b) {

    }

    @Override
    public void onWriteCmdResult(int i) {

    }

    @Override
    public void onReceivePenType(int i) {

    }

    /**
     * Sends the battery byte as signed decimal text: 0x50 gives "80", and a byte above 0x7F gives
     * a negative number. Nothing is sent until `GetEnergy` has stored a callback.
     */
    @Override
    public void onReceivePenPower(byte b, boolean b1) {
        //返回电量说明
        String s=b+"";
        Log.e("lpf",s);
        if (powerCallback != null) {
            powerCallback.success(s);
        }
       
    }
}
