package com.almemex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.LinkedListMultimap;
import com.almemex.R;
import com.almemex.customView.DrawView;
import com.almemex.customView.GifView;
import com.almemex.customView.MyHorizontalScrollView;
import com.almemex.customView.RoundProgressBar;
import com.almemex.global.ApplicationResources;
import com.almemex.global.Constants;
import com.almemex.greendaodb.DotFileListMoudleDao;
import com.almemex.greendaodb.DotPendatasDao;
import com.almemex.module.ArticalInfo;
import com.almemex.module.DotData;
import com.almemex.module.DotFileListMoudle;
import com.almemex.module.DotPendatas;
import com.almemex.module.DrawViewMoudle;
import com.almemex.module.LocalDot;
import com.almemex.module.PageData;
import com.almemex.popuwindow.ChangeBookPopuwindow;
import com.almemex.popuwindow.ColorsPopuwindow;
import com.almemex.popuwindow.ContinueRecordPopuwindow;
import com.almemex.popuwindow.DeleteOfflinePopuwindow;
import com.almemex.popuwindow.EraserPopuwindow;
import com.almemex.popuwindow.MenuPopuwindow;
import com.almemex.popuwindow.SaveProgressBar;
import com.almemex.popuwindow.SharePopuwindow;
import com.almemex.service.BluetoothLEService;
import com.almemex.service.UploadService;
import com.almemex.tools.DataHolder;
import com.almemex.tools.DownloadFileTool;
import com.almemex.tools.GeneratePdfTools;
import com.almemex.tools.HttpUtil;
import com.almemex.tools.SPUtils;
import com.almemex.tools.ShareWXUtils;
import com.almemex.tools.SignTools;
import com.almemex.tools.StatusBarTools;
import com.almemex.tools.Tools;
import com.almemex.tools.UploadFileTools;
import com.almemex.tools.Ziptools;
import com.nordavik.mp3recorderlib.Mp3Recorder;
import com.tqltech.tqlpencomm.Dot;
import com.tqltech.tqlpencomm.PenCommAgent;
import com.tqltech.tqlpencomm.util.BLEFileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces of the BLE service and of each popup, so those objects call
 * straight back into this activity. Every callback reads and writes the same fields. Several paths
 * here run on worker threads (the load in onWindowFocusChanged, backCommit, saveLastPictures),
 * which is why so much UI work is posted with runOnUiThread.
 */
public class WriteActivity3 extends Activity implements BluetoothLEService.OnDataReceiveListener,  View.OnClickListener, ColorsPopuwindow.ColorSelectListener,
        EraserPopuwindow.EraserSelectListener, DrawView.EraserDotListener, SharePopuwindow.SaveAndShareListener, MenuPopuwindow.menuListener, ContinueRecordPopuwindow.continueRecordListener, ChangeBookPopuwindow.saveDataListener, DeleteOfflinePopuwindow.DeleteListener {

    private static final String TAG = "WriteActivity3";
    /**
     * Size in pixels of each page canvas, taken from the measured placeholder image on the first
     * onWindowFocusChanged. Both stay 0 until then, and createDrawView gives the DrawView this
     * size only once both are non-zero.
     */
    public float mWidth;
    public float mHeight;

    private ImageView pen;
    private LinearLayout ll_contains;
    private MyHorizontalScrollView draw_contains;
    private LinearLayout ll_title;
    private LinearLayout ll_menu;
    private LinearLayout bottom;

    private RelativeLayout img_back;
    private ImageView sync_back;
    private ImageView commit_data;
    private RelativeLayout fl_record;
    private LinearLayout ll_recording;
    private ImageView img_record;
    private Chronometer recordtimer;
    private ImageView recording;
    private TextView tv_title;
    private ImageView share;
    private ImageView color_select;
    private ImageView eraser_select;
    private ImageView image_zhanwei;


    private RelativeLayout write_activity;
    private RelativeLayout gif_progress;
    private RelativeLayout offlinedata_progress;
    private RelativeLayout offlinedata_title;
    private LinearLayout offlinedata_bottom;
    private RoundProgressBar offline_num;
    private TextView tv_progress;

    private MenuPopuwindow menuPopuwindow;
    private SharePopuwindow sharePopuwindow;
    private ColorsPopuwindow colorsPopuwindow;
    private EraserPopuwindow eraserPopuwindow;
    private DeleteOfflinePopuwindow mDeleteOfflinePopuwindow;
    private ContinueRecordPopuwindow continueRecordPopuwindow;
    private ChangeBookPopuwindow changeBookPopuwindow;

    private File appDir;//保存图片至指定文件夹
    /**
     * Index 0 to 7 into the palette in SetColor. Live dots copy it into LocalDot.colorType, and
     * replay passes the stored value back to SetColor so each stroke is redrawn in its own colour.
     */
    private int penColorType = 0;
    /**
     * Colour string read by drawSubFountainPen2 on every segment, so a change here affects the
     * next segment drawn, not the ones already on the canvas.
     */
    private String gPenColor = "#000000";// 当前笔点涂鸦颜色

    /**
     * drawSubFountainPen2 keeps the previous point of the stroke in g_x0/g_y0 and the new point in
     * g_x1/g_y1. These are shared by all pages, which is why each pen-down resets them.
     */
    public float g_x0, g_y0, g_x1, g_y1, g_x2, g_y2, g_x3, g_y3;
    /**
     * Output of calculateDot in canvas pixels. Callers read them right after the call, so nothing
     * between the call and the read may run calculateDot again.
     */
    private float pointX, pointY;
    /**
     * Force of the dot in ProcessEachDot: above 0 means down or move, 0 means up, and negative
     * values are ignored.
     */
    private int pointZ;
    /**
     * Weak so other components can reach the running activity through getInstance without keeping
     * a finished one alive. It is set in onCreate, and finishActivity and drawFirst return quietly
     * once it is cleared.
     */
    private static WeakReference<WriteActivity3> instance;

    public static WeakReference<WriteActivity3> getInstance() {
        return instance;
    }

    /**
     * Pen dots taken from DataHolder under "dots" in onCreate, and drawn there only if the canvas
     * size is already known.
     */
    private List<Dot> dots;
    /**
     * Page id to its DrawView and background ImageView, in the order pages were added. It is
     * cleared together with pageids and ll_contains on the first pen-down, so the placeholder
     * content is replaced.
     */
    private LinkedHashMap<Integer, DrawViewMoudle> draws = new LinkedHashMap<>();
    /**
     * Page ids in display order: page i sits at scroll offset i * screenWidth and is child i of
     * ll_contains. The snap handler, the page-switch scrolls and saveLastPicCode all rely on this.
     */
    private List<Integer> pageids = new ArrayList<>();
    /**
     * Request code for LabelActivity, handled in onActivityResult.
     */
    private int REQUEST_TITLE_LABEL = 1;//点击标题标签
    /**
     * Request code for PlayRecordActivity, whose result can report that the recording was deleted.
     */
    private int DELETE_RECORD = 2;//点击删除录音

    private PenCommAgent bleManager;
    private BluetoothLEService mService;
    /**
     * Result intent shared by every exit path. Extras such as backcommit, refreshOffline and
     * isConect accumulate on it before setResult(2, intent).
     */
    private Intent intent;
    private boolean isfromconnect;
    /**
     * True between starting and stopping a recording; back, commit and playback are refused while
     * it is set.
     */
    private boolean isRecording;
    private Mp3Recorder mp3Recorder;
    /**
     * Recomputed on each back key or back button tap from the dot count, the recognition map and
     * isLocalHave.
     */
    private boolean isShouldSave = false;
    /**
     * Set by eraserDots. When it is set, the scroll snap handler saves the page being left and
     * then clears it, so erased pages get a fresh snapshot.
     */
    boolean isErase;
    private int articaltype = 1;
    /**
     * 1 for a note that already exists, loaded from the database or the server in
     * onWindowFocusChanged; 0 for a new one. It is read from the "isCeate" key of the edit JSON
     * and stays 0 when that JSON is missing or fails to parse.
     */
    private int isCreate = 0;
    /**
     * Counts onResume calls so the receiver is registered only on the first one, matching the
     * single unregisterReceiver in onDestroy.
     */
    int registeCount = 0;

    /**
     * Scale from background units to canvas pixels, and the scaled background size, both set by
     * calcute. calculateDot and toIntegerX/Y use BG_WIDTH and BG_HEIGHT, so they give meaningful
     * results only after calcute has run.
     */
    private float mRatio;
    private int BG_WIDTH;
    private int BG_HEIGHT;
    private int A5_X_OFFSET;
    private int A5_Y_OFFSET;
    private int BG_REAL_WIDTH = Constants.BG_REAL_WIDTH;
    private int BG_REAL_HEIGHT = Constants.BG_REAL_HEIGHT;

    /**
     * Every processed dot, drawing and eraser alike, keyed by page id in arrival order. Access is
     * guarded by its own monitor because the UI thread adds dots while saveLastPicCode copies them
     * on a worker thread. size() counts dots over all pages and is compared with lastSize to
     * decide whether back needs a save.
     */
    private LinkedListMultimap<Integer, LocalDot> mSaveDotdata;
    /**
     * Page id to the PNG written for that page. Iteration follows first insertion, and
     * recognition, PDF, sharing and playback build their image lists from it in that order.
     */
    private Map<Integer, String> pathlist = new LinkedHashMap<>();
    /**
     * Page id to a JSON array string of strokes built by saveWriteRecg. Each stroke is {"x":
     * "...", "y": "..."} with comma-separated integer canvas pixels. It is used for recognition
     * and stored with each page's rows.
     */
    Map<Integer, String> writerecgMap = new LinkedHashMap<>();
    /**
     * writerecgMap with the strokes touched by the eraser removed; generateWriteRecgData rebuilds
     * it before each recognition.
     */
    private Map<Integer, String> newwriterecgMap;

    /**
     * Eraser state chosen in the eraser popup. setEraser pushes eraserMode and eraserSize to the
     * current page's DrawView and stops the scroll view from taking the touch while erasing.
     */
    private boolean eraserMode = false;
    private int eraserSize = 0;
    private int eraserRadius = 0;
    /**
     * Eraser DotData per page in arrival order; generateWriteRecgData groups them into eraser
     * strokes by their dot types.
     */
    ArrayListMultimap<Integer, DotData> eraserdot = ArrayListMultimap.create();
    /**
     * Page ids that have been through saveLastPicCode at least once, added without duplicates.
     */
    private List<Integer> mSavedPageids = new ArrayList<>();

    /**
     * Ends the screen with result code 2 and the commit extra, plus refreshOffline when the screen
     * was opened for offline data. It does nothing once the weak reference is empty.
     */
    public void finishActivity(){
        if (instance != null){
            if (instance.get() != null){
                Intent intent = new Intent();
                if (isgetofflinedata) {
                    intent.putExtra("refreshOffline", "refreshOffline");
                }
                intent.putExtra("commit", "commit");
                setResult(2, intent);
                instance.get().finish();
            }

        }
    }

    /**
     * Posts each dot as its own runnable, so the UI thread processes them in list order with other
     * work in between. When this is called on the UI thread, runOnUiThread runs each one at once
     * instead.
     */
    public void drawFirst(List<Dot> dots) {
        if (instance == null)
            return;
        if (instance.get() == null)
            return;
        for (int i = 0; i < dots.size(); i++) {
            int finalI = i;
            runOnUiThread(() ->ProcessDots(dots.get(finalI)));
        }
    }

    /**
     * Binds the views and popups, reads the launch extras that choose between edit mode and
     * offline sync mode, and binds the BLE service. Loading the note itself waits for
     * onWindowFocusChanged, when the canvas size is known.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must run before any content view is set, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Log.e("lpf", "onCreate>>>>>>>>>>>");
        View view = LayoutInflater.from(this).inflate(R.layout.activity_write3, null);
        setContentView(view);
        instance = new WeakReference<>(this);
        // Both DAOs come from the application's shared session and are used from the UI thread and
        // from worker threads.
        dotFileListMoudleDao = ((ApplicationResources) getApplication()).getDaoSession().getDotFileListMoudleDao();
        mDotPendatasDao = ((ApplicationResources) getApplication()).getDaoSession().getDotPendatasDao();
        Display display = getWindowManager().getDefaultDisplay();
        // Each page background is screenWidth wide, so dividing a scroll offset by this value
        // gives a page index.
        screenWidth = display.getWidth();
        sp = getSharedPreferences("almemex", MODE_PRIVATE);
        // Placeholder that fills the page area until the first pen-down; its measured size becomes
        // the canvas size.
        image_zhanwei = findViewById(R.id.image_zhanwei);
        ll_contains = findViewById(R.id.ll_contains);
        pen = findViewById(R.id.pen);
        pen.setOnClickListener(this);
        ll_title = findViewById(R.id.title);
        bottom = (LinearLayout)findViewById(R.id.bottom);
        offlinedata_title = findViewById(R.id.offlinedata_title);
        offlinedata_bottom = findViewById(R.id.offlinedata_bottom);
        commit_data = findViewById(R.id.commit_data);
        commit_data.setOnClickListener(this);
        fl_record = findViewById(R.id.fl_record);
        fl_record.setOnClickListener(this);
        ll_recording = (LinearLayout) findViewById(R.id.ll_recording);
        img_record = (ImageView) findViewById(R.id.img_record);
        recordtimer = (Chronometer) findViewById(R.id.recordtimer);
        recording = findViewById(R.id.recording);
        ll_menu = (LinearLayout)findViewById(R.id.ll_menu);
        ll_menu.setOnClickListener(this);
        img_back = (RelativeLayout)findViewById(R.id.img_back);
        img_back.setOnClickListener(this);
        sync_back = (ImageView) findViewById(R.id.sync_back);
        sync_back.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setOnClickListener(this);
        Button data_synch_new = findViewById(R.id.data_synch_new);
        data_synch_new.setOnClickListener(this);
        Button data_synch_last = findViewById(R.id.data_synch_last);
        data_synch_last.setOnClickListener(this);
        menuPopuwindow = new MenuPopuwindow(this);
        menuPopuwindow.setMenuListener(this);
        share = findViewById(R.id.share);
        share.setOnClickListener(this);
        sharePopuwindow = new SharePopuwindow(this);
        sharePopuwindow.SetSaveAndShareListener(this);
        saveProgressBar = new SaveProgressBar(this);
        bleManager = PenCommAgent.GetInstance(getApplication());
        color_select = findViewById(R.id.color_select);
        color_select.setOnClickListener(this);
        colorsPopuwindow = new ColorsPopuwindow(this);
        colorsPopuwindow.setColorSelectListener(this);
        // Opening the colour popup swaps in the coloring icon; dismissing it puts back the icon
        // for the colour in use.
        colorsPopuwindow.setOnDismissListener(() -> SetColor(penColorType));

        eraser_select = findViewById(R.id.eraser_select);
        eraser_select.setOnClickListener(this);
        eraserPopuwindow = new EraserPopuwindow(this);
        eraserPopuwindow.setEraserSelectListener(this);

        mDeleteOfflinePopuwindow = new DeleteOfflinePopuwindow(this);
        mDeleteOfflinePopuwindow.SetDeleteListener(this);
        // Keeps the selected eraser icon only if the popup left eraser mode on; otherwise the
        // unselected icon is restored.
        eraserPopuwindow.setOnDismissListener(() -> {
            if (!eraserMode){
                eraser_select.setBackgroundResource(R.mipmap.eraser_unselect);
            }
        });
        continueRecordPopuwindow = new ContinueRecordPopuwindow(this);
        continueRecordPopuwindow.setContinueRecordListener(this);
        // Any earlier popup is dropped so the one used from here on is built against this activity
        // with the save listener attached.
        if (changeBookPopuwindow != null){
            changeBookPopuwindow.dismiss();
            changeBookPopuwindow = null;
        }
        changeBookPopuwindow = new ChangeBookPopuwindow(this);
        changeBookPopuwindow.setSaveDataListener(this);
        draw_contains = findViewById(R.id.draw_contains);
        // Keeps scrollX equal to the latest horizontal scroll offset, for the snap handler below.
        draw_contains.setonScrollListener((l, t, oldl, oldt) -> scrollX = l);
        // This snaps the row of pages to the nearest whole page after the finger lifts. The
        // handler polls, re-posting itself every 50 ms (longer than a frame), until two consecutive
        // reads of getScrollX() match, and then snaps.
        draw_contains.setOnTouchListener(new View.OnTouchListener() {
            // Scroll offset seen at the previous poll; an equal current offset means scrolling has
            // stopped.
            private int lastX = 0;
            // Message code used only by this handler, to tell its own polling messages apart.
            private int touchEventId = -9983761;
            Handler handler = new Handler() {//防止滑动过程中进行判断
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    View scroller = (View) msg.obj;
                    if (msg.what == touchEventId) {
                        if (lastX == scroller.getScrollX()) {
                            //说明已停止
                            index = scrollX / screenWidth;
                            int snappedIndex = index;
                            if (scrollX % screenWidth >= screenWidth / 2) {
                                snappedIndex = index + 1;
                            }
                            //放手后的自动停靠
                            if (scrollX % screenWidth >= screenWidth / 2) {//超过半屏，停靠到下一页
                                draw_contains.smoothScrollTo((index + 1) * screenWidth, 0);
                                // mCurpageid still holds the page being left here, because it is
                                // updated only further down, so the erased page is snapshotted
                                // before the switch. Only a forward snap saves.
                                if (isErase) {
                                    saveLastPictures(mCurpageid);
                                }
                                isErase = false;
                            } else {
                                draw_contains.smoothScrollTo(index * screenWidth, 0);
                            }
                            // Guards against an index past the last page id; in that case the
                            // current page stays as it was.
                            if (snappedIndex < pageids.size()) {
                                mCurpageid = pageids.get(snappedIndex);
                            }
                            // Reapplies the eraser settings to the page that is now current, since
                            // setEraser configures only one DrawView.
                            setEraser();
                        } else {
                            // Scrolling is still moving, so the handler polls again in 50 ms with
                            // this offset as the new reference.
                            handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 50);
                            lastX = scroller.getScrollX();
                        }
                    }
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift starts polling. Returning false leaves the touch to the
                // scroll view itself, so normal scrolling and flinging still happen.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 50);
                }
                return false;
            }
        });

        pageDataMap = new LinkedHashMap<>();
        // Created here, before any dot can be processed, because ProcessDots and saveLastPicCode
        // write into both.
        mSaveDotdata = LinkedListMultimap.create();
        intent = new Intent();
        write_activity = findViewById(R.id.write_activity);
        gif_progress = (RelativeLayout) findViewById(R.id.gif_progress);
        offlinedata_progress = findViewById(R.id.offlinedata_progress);
        offline_num = findViewById(R.id.offline_num);
        tv_progress = findViewById(R.id.tv_progress);
        GifView gifImageView = (GifView) findViewById(R.id.gifImageView);
        gifImageView.setMovieResource(R.drawable.progress);
        isgetofflinedata = false;
        edit = null;
        // Launch extras: isgetofflinedata selects offline sync mode, edit carries the note JSON,
        // and fromconnect is stored.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            isgetofflinedata = data.getBoolean("isgetofflinedata");
            edit = data.getString("edit");
            isfromconnect = data.getBoolean("fromconnect");
        }

        // A stored 0 or a missing value falls back to type 1.
        articaltype = (int) SPUtils.getParam("articaltype",0);
        if (articaltype == 0){
            articaltype = 1;
        }

        // Edit mode shows the title bar, bottom bar and commit button and hides the offline sync
        // bars. The note's id and isCeate flag come from the edit JSON.
        if (edit != null && !TextUtils.isEmpty(edit)) {
            ll_title.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.VISIBLE);
            commit_data.setVisibility(View.VISIBLE);
            offlinedata_title.setVisibility(View.GONE);
            offlinedata_bottom.setVisibility(View.GONE);
            JSONObject jsonObjectedit = null;
            try {
                jsonObjectedit = new JSONObject(edit);
                isCreate = jsonObjectedit.getInt("isCeate");
                localid = jsonObjectedit.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Offline sync mode hides the editing controls and shows the sync bars. data is non-null
        // here, because isgetofflinedata can only be set from it. The offline JSON supplies the
        // server id now, and the uuid and addtime later in onWindowFocusChanged.
        if (isgetofflinedata) {
            ll_title.setVisibility(View.INVISIBLE);
            bottom.setVisibility(View.INVISIBLE);
            commit_data.setVisibility(View.INVISIBLE);
            offlinedata_title.setVisibility(View.VISIBLE);
            offlinedata_bottom.setVisibility(View.VISIBLE);
            String offlinedata = null;
            try {
                offlinedata = data.getString("offlinedata");
                offlinedatajs = new JSONObject(offlinedata);
                localid = offlinedatajs.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (dots1 != null && !TextUtils.isEmpty(dots1)) {
            dots = (List<Dot>) DataHolder.getInstance().get("dots");
        }

        if (mWidth != 0 && mHeight != 0) {
            calcute();
            if (dots != null && dots.size() > 0) {
                for (int i = 0; i < dots.size(); i++) {
                    ProcessDots(dots.get(i));
                }
            }
        }

        // The connection registers this activity with the service through addActivity; onDestroy
        // unbinds.
        Intent gattServiceIntent = new Intent(this, BluetoothLEService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        Tools.keepScreenLongLight(this, true);
        /*在Android5.0下为我们提供了Window.setStatusBarColor()，以使我们自定义状态栏成为可能，但是在Android4.4下却没有提供相关支持*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StatusBarTools.setStatusBarColor(WriteActivity3.this, Color.parseColor("#FF2FACFA"));
        }
    }

    /**
     * Holds the service while bound; mService is null before onServiceConnected and after a
     * disconnect.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((BluetoothLEService.LocalBinder) rawBinder).getService();
            mService.addActivity(WriteActivity3.this);
        }

        public void onServiceDisconnected(ComponentName classname) {
            Log.e("lpf", "onServiceDisconnected>>>>>>>>");
            mService = null;
        }
    };

    private File dotfile;
    private File dotzip;
    StringBuffer xbuffer, ybuffer;

    /**
     * The receiver below acts only on the connected and disconnected actions; the other actions
     * are registered but not handled there.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("RECEVICE_DOT");
        return intentFilter;
    }


    /**
     * Clears isUploading so the commit button works again after returning from CommitActivity. It
     * also refreshes the pen icon from the agent's current connection state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("lpf", "onResume>>>>>>>>>>>");
        isUploading = false;
        isConect = bleManager.isConnect();
        if (isConect) {
            pen.setBackgroundResource(R.mipmap.pen_connect);
        } else {
            pen.setBackgroundResource(R.mipmap.pen);
        }
        registeCount++;
        if (registeCount == 1){
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Undoes the registration from the first onResume and the binding from onCreate. It also drops
     * the dot map handed to PlaybackActivity, so DataHolder no longer holds it.
     */
    @Override
    protected void onDestroy() {
        Log.e("lpf", "onDestroy");
        super.onDestroy();
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        DataHolder.getInstance().save("playbackdots", null);
        isgetofflinedata = false;
    }

    private SharedPreferences sp;
    private boolean isConect;
    /**
     * Mirrors pen connection changes into the pen icon, isConect and the "isconnect" preference.
     * On disconnect it also asks MainActivity's instance to refresh its status.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                isConect = true;
                if (pen != null)
                    pen.setBackgroundResource(R.mipmap.pen_connect);
                sp.edit().putBoolean("isconnect", isConect).commit();
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                isConect = false;
                if (pen != null)
                    pen.setBackgroundResource(R.mipmap.pen);
                sp.edit().putBoolean("isconnect", isConect).commit();
                Log.e("lpf", "断开连接》》》》》》》》》》》");
                MainActivity.getInstance().get().RefreshDisconnectStatus();
            }
        }
    };

    /**
     * REQUEST_TITLE_LABEL: LabelActivity returns JSON with a title and labels, and any difference
     * from what is shown sets istitleOrlabelChange, which makes the next save stamp a new addtime.
     * A null data intent throws inside the outer try and is caught there. DELETE_RECORD:
     * PlayRecordActivity reports a deleted recording, and both the screen and the database row
     * drop it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TITLE_LABEL) {
            try {
                isEdit = true;
                String titleandlabel = data.getStringExtra("titleandlabel");
                JSONObject json = null;
                try {
                    json = new JSONObject(titleandlabel);
                    articaltitle = json.getString("title");
                    JSONArray newLabels = json.getJSONArray("labels");
                    // Labels are compared as JSON text, so the same labels in another order count
                    // as a change.
                    if (!articaltitle.equals(tv_title.getText().toString()) || !newLabels.toString().equals(labels.toString())) {
                        istitleOrlabelChange = true;
                    }
                    labels = newLabels;
                    // Marks the database row, if there is one, as changed, with the new title and
                    // labels.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
                            if (dotFileListMoudle != null) {
                                dotFileListMoudle.setIsChange(true);
                                dotFileListMoudle.setTitle(articaltitle);
                                dotFileListMoudle.setLablename(labels.toString());
                                dotFileListMoudleDao.update(dotFileListMoudle);
                            }
                            tv_title.setText(articaltitle);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == DELETE_RECORD) {
            if (data != null) {
                boolean isdeleteRecord = data.getBooleanExtra("isdeleteRecord", false);
                if (isdeleteRecord == true) {
                    DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
                    if (dotFileListMoudle != null) {
                        dotFileListMoudle.setIsChange(true);
                        dotFileListMoudle.setHaveRecord(false);
                        dotFileListMoudle.setRecordpath("");
                        dotFileListMoudleDao.update(dotFileListMoudle);
                    }
                    // recordUrl "1" is the value this class treats as "no remote recording", as
                    // the checks in fl_record, deleteRecord and playRecord show.
                    intent.putExtra("backcommit", "backcommit");
                    setResult(2, intent);
                    ll_recording.setVisibility(View.GONE);
                    img_record.setVisibility(View.VISIBLE);
                    haveRecord = false;
                    recordPath = "";
                    recordUrl = "1";
                }
            }

        }
    }

    /**
     * Builds one page. It inflates the item layout, picks the background by bookid (page id
     * appended to the drawable name for books 200 and 100, no background for others), initialises
     * the canvas, and registers the page in pageids and draws. The caller must add the returned
     * view to ll_contains straight away so the three stay in step.
     */
    public View createDrawView(int pageid, int bookid) {
        DrawViewMoudle drawViewMoudle = new DrawViewMoudle();
        View view = LayoutInflater.from(this).inflate(R.layout.item_drawlayout, null);
        drawViewMoudle.drawView = view.findViewById(R.id.draw_view);
        drawViewMoudle.imageView = view.findViewById(R.id.draw_img);

        if (bookid == 200){//作文本
            drawViewMoudle.imageView.setImageResource(getResources().getIdentifier("zuowenben" + pageid, "drawable", getPackageName()));
        }else if (bookid == 100){//日记本
            drawViewMoudle.imageView.setImageResource(getResources().getIdentifier("rijiben_" + pageid, "drawable", getPackageName()));
        }
        drawInit(drawViewMoudle.drawView);
        drawViewMoudle.drawView.setEraserDotListener(this);
        pageids.add(pageid);
        draws.put(pageid, drawViewMoudle);
        // The canvas gets the measured size only once that size is known. The background is
        // screenWidth wide in both branches, so page widths match the scroll arithmetic.
        if (mWidth != 0 && mHeight != 0) {//有值后
            ViewGroup.LayoutParams params = draws.get(pageid).imageView.getLayoutParams();
            params.width = screenWidth;
            draws.get(pageid).imageView.setLayoutParams(params);
            ViewGroup.LayoutParams drawparams = draws.get(pageid).drawView.getLayoutParams();
            drawparams.width = (int) mWidth;
            drawparams.height = (int) mHeight;
            draws.get(pageid).drawView.setLayoutParams(drawparams);
        } else {//没有值
            ViewGroup.LayoutParams params = draws.get(pageid).imageView.getLayoutParams();
            params.width = screenWidth;
            draws.get(pageid).imageView.setLayoutParams(params);
        }
        return view;
    }

    /**
     * Most recent snapshot. bitmapLock serialises loadBitmapFromView because saveLastPicCode can
     * run on several worker threads at once.
     */
    private Bitmap bitmap = null;
    private final Object bitmapLock = new Object();

    /**
     * Renders the page view into a white-backed drawing cache, copies it into a new Bitmap, and
     * writes it as the page's PNG, replacing the file pathlist held for that page. A null view,
     * for example from getChildAt with an index outside the children, does nothing.
     */
    private void loadBitmapFromView(final View v, final int pageid) {
        synchronized (bitmapLock) {
            if (v != null) {
                v.setDrawingCacheEnabled(true);
                v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
                v.setDrawingCacheBackgroundColor(Color.WHITE);
                // UNSPECIFIED measure specs let the view report its full content size instead of a
                // size limited by the parent.
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                v.measure(widthMeasureSpec, heightMeasureSpec);
                v.buildDrawingCache();

                try {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        Log.e("====", "loadBitmapFromView: ");
                        bitmap = null;
                    }
                    bitmap = Bitmap.createBitmap(v.getDrawingCache());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                v.setDrawingCacheEnabled(false);
                if (bitmap != null) {
                    // The old file is deleted first. If articaluuid changed in between
                    // (data_synch_new clears it), the old name differs from the new one and the
                    // old file would otherwise stay on disk.
                    if (pathlist.containsKey(pageid)) {
                        BLEFileUtil.deleteFile(pathlist.get(pageid));
                    }
                    String imagePath = saveImageToGallery(this, bitmap, pageid);
                    pathlist.put(pageid, imagePath);
                }
            }
        }
    }

    /**
     * Files go to almemex/<articaluuid>.<pageid>.png. Other methods match the page id against
     * the second dot-separated part of this name. Every written path is added to imgPaths, and
     * duplicates are removed in saveLastPicCode.
     */
    private String saveImageToGallery(Context context, Bitmap bmp, int pageid) {
        // Creates only the last directory level; the external storage root is expected to exist.
        appDir = new File(Environment.getExternalStorageDirectory(), "almemex");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = articaluuid + "." + pageid + ".png";
        File file = new File(appDir, fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            imgPaths.add(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        String path = file.getPath();
        // Only savePicture sets this flag, so ordinary page saves stay out of the system gallery;
        // saveLastPicCode clears it afterwards.
        if (isSavepicture) {
            try {
                MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // 最后通知图库更新
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
        }
        return path;
    }

    /**
     * Writes the JSON of all live dots to Constants.dotsrc/<filename>, replacing any older file.
     * Returns false when the write reports failure or throws.
     */
    private boolean saveDotlocal(JSONObject dots, String filename) {
        boolean issuccess = false;
        File filedir = new File(Constants.dotsrc);
        if (!filedir.exists()) {
            filedir.mkdirs();
        }
        dotfile = new File(filedir, filename);
        if (dotfile.exists()) {
            dotfile.delete();
        }
        try {
            issuccess = BLEFileUtil.writeFile(dotfile.getPath(), dots.toString(), false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return issuccess;
    }

    /**
     * First page id met during replay. After a load finishes with isCreate 1 it becomes
     * mCurpageid, so the first replayed page is current rather than the last.
     */
    private int mTmpCurrentId = -1;
    /**
     * Page that receives dots: -1 until the first pen-down, and saveLastPictures does nothing
     * while it is -1.
     */
    private int mCurpageid = -1;
    /**
     * Book of the first page drawn; later live pen-downs from another book open the change-book
     * popup instead of drawing.
     */
    private int mCurbookid = -1;
    /**
     * True until the first pen-down on a page. That dot hides the placeholder and clears any views
     * before the first real page is added, then this turns false so later pages are appended.
     */
    private boolean replayce = true;

    /**
     * Prepares a fresh canvas of the measured size with the current colour, width 1, round caps
     * and anti-aliasing.
     */
    public void drawInit(DrawView drawView) {
        drawView.initDraw((int) mWidth, (int) mHeight);
        drawView.setVcolor(Color.parseColor(gPenColor));
        drawView.setVwidth(1);
        drawView.paint.setStrokeCap(Paint.Cap.ROUND);
        drawView.paint.setStyle(Paint.Style.FILL);
        drawView.paint.setAntiAlias(true);
        drawView.invalidate();
    }

    /**
     * Only the first focus change does setup; later ones come from popups and other activities and
     * are ignored.
     */
    int windowFoucsCount = 0;

    private SaveProgressBar saveProgressBar;

    /**
     * The first focus change is the earliest point where image_zhanwei has a measured size. So the
     * canvas size and scale are computed here, and then the note is loaded: from the database or
     * server for isCreate 1, or from the pen for a new note in offline mode.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFoucsCount++;
        if (windowFoucsCount == 1) {
            // Before this point BG_WIDTH and BG_HEIGHT stay 0, and calculateDot would map every
            // dot to the canvas corner.
            if (mWidth == 0 && mHeight == 0) {
                mWidth = image_zhanwei.getMeasuredWidth();
                mHeight = image_zhanwei.getMeasuredHeight();
                sp.edit().putFloat("mWidth", mWidth).commit();
                sp.edit().putFloat("mHeight", mHeight).commit();
                calcute();
            }

            if (isCreate == 1) {//已存在
                tv_progress.setText("正在请求数据...");
                gif_progress.setVisibility(View.VISIBLE);
                // Database queries and request setup run off the UI thread; everything visible is
                // posted back.
                new Thread(() -> {
                    JSONObject jsonObjectedit = null;
                    try {
                        jsonObjectedit = new JSONObject(edit);
                        if (jsonObjectedit.has("articaluuid")) {
                            articaluuid = jsonObjectedit.getString("articaluuid");
                            addtime = jsonObjectedit.getString("addtime");
                            final DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
                            if (dotFileListMoudle != null) {
                                localid = dotFileListMoudle.getArticalId();
                            }
                            // A row with the same uuid and addtime means the local copy is current
                            // and is replayed. Otherwise the server copy is fetched, and
                            // isLocalHave false makes back always save.
                            if (checkArticalInfo(addtime)) {
                                isLocalHave = true;
                            } else {
                                isLocalHave = false;
                                drawFromNet();
                            }
                        } else {
                            // With no uuid yet, one is made now, and shouldToNet makes the next
                            // save stamp a new addtime.
                            articaluuid = UUID.randomUUID().toString();
                            isLocalHave = false;
                            drawFromNet();
                            shouldToNet = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }).start();
            } else if (isCreate == 0) {//未生成 new
                setArticalInfo();
                // The uuid and addtime of the offline note may arrive as the text "null", which is
                // turned into an empty string so later saves create them.
                if (isgetofflinedata) {//从设备上获取数据
                    try {
                        articaluuid = offlinedatajs.getString("articaluuid");
                        addtime = offlinedatajs.getString("addtime");
                        if (articaluuid == null || articaluuid.equals("null"))
                            articaluuid = "";
                        if (addtime == null || addtime.equals("null"))
                            addtime = "";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The pen answers through onOfflineDataNum, which starts the transfer.
                    bleManager.getPenOfflineDataList();
                } else {
                    // A new note has no server id yet.
                    localid = "0";
                }
            }
        }
    }

    /**
     * Runs on a worker thread. Returns true only when a row with this uuid has exactly this
     * addtime. In that case it restores title, type, recording and labels, replays each stored dot
     * of the row's listed pages on the UI thread, and rebuilds pathlist from the stored image
     * paths. Either way the title view is filled.
     */
    private boolean checkArticalInfo(String addtime) {
        boolean iscontain = false;
        DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
        if (dotFileListMoudle != null) {
            String time = dotFileListMoudle.getAddtime();
            if (addtime.equals(time)) {
                articaltype = dotFileListMoudle.getArticaltype();
                articaltitle = dotFileListMoudle.getTitle();
                haveRecord = dotFileListMoudle.getHaveRecord();
                if (haveRecord) {
                    runOnUiThread(() -> {
                        recordtimer.setText(dotFileListMoudle.getVoiceTime());
                        recording.setBackgroundResource(R.mipmap.record_pause);
                        ll_recording.setVisibility(View.VISIBLE);
                        img_record.setVisibility(View.GONE);
                    });
                    recordPath = dotFileListMoudle.getRecordpath();
                    if (!TextUtils.isEmpty(recordPath) && !recordPath.contains("hjxaudio") && !recordPath.startsWith("http://")) {
                        recordPath = "http://" + recordPath;
                    }
                }
                try {
                    labels = new JSONArray(dotFileListMoudle.getLablename());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Rows come back ordered by pageindex, so pages are replayed, and their views
                // created, in the order they were saved.
                List<DotPendatas> localDotList = mDotPendatasDao.queryBuilder().where(DotPendatasDao.Properties.ArticalUuid.eq(articaluuid)).orderAsc(DotPendatasDao.Properties.Pageindex).build().list();
                for (DotPendatas dotPendatas : localDotList) {
                    // A row whose page id is missing from the note's page list is skipped.
                    if (dotFileListMoudle.getPageIds() != null && dotFileListMoudle.getPageIds().size() != 0 && dotFileListMoudle.getPageIds().contains(String.valueOf(dotPendatas.getPageid()))) {
                        Log.e(TAG, "checkArticalInfo: pageId:: " + dotPendatas.getPageid());
                        List<LocalDot> localDots = dotPendatas.getLocalDots();
                        // One list per row. Each dot adds a new PageData holding that list, so
                        // pageDataMap ends up with the row's full list for the page.
                        ArrayList<LocalDot> arrayList = new ArrayList<>();
                        for (LocalDot localDot : localDots){
                            if (localDot != null) {
                                int pageID = localDot.getPageID();
                                List<String> imgPaths = dotFileListMoudle.getImgPaths();
                                for (String s:imgPaths){
                                    if (!TextUtils.isEmpty(s)){
                                        // Image files are named "<uuid>.<pageid>.png", so the
                                        // second dot-separated part is the page id. For example,
                                        // ".../almemex/uuid.12.png" splits into
                                        // [".../almemex/uuid", "12", "png"].
                                        String[] split = s.split("\\.");
                                        if (split.length < 1){
                                            continue;
                                        }else {
                                            String s1 = split[1];
                                            if (String.valueOf(pageID).equals(s1)){
                                                pathlist.put(pageID ,s);
                                            }
                                        }

                                    }
                                }
                                arrayList.add(localDot);
                                PageData pageData = new PageData();
                                pageData.setDots(arrayList);
                                pageData.setPicPath(pathlist.get(pageID));
                                pageDataMap.put(pageID, pageData);
                                // Each dot is its own runnable, queued in order on the UI thread.
                                runOnUiThread(() -> ProcessDots(localDot));
                            }
                        }
                    }
                }
                // Sets the back-key baseline to the number of rows loaded.
                lastSize = localDotList.size();
                // Posted after all the dot runnables, so it runs once the replay has finished: the
                // first replayed page becomes current, the loading overlay goes, and the colour
                // returns to black.
                runOnUiThread(() -> {
                    if (isCreate == 1) {
                        mCurpageid = mTmpCurrentId;
                    }
                    gif_progress.setVisibility(View.GONE);
                    SetColor(0);
                });
                iscontain = true;
            }
        }
        // Runs whether or not the note matched, so a note fetched from the server still shows its
        // title or the prompt.
        runOnUiThread(() -> {
            if (TextUtils.isEmpty(articaltitle))
                tv_title.setText("点击输入标题");
            else tv_title.setText(articaltitle);
        });
        return iscontain;
    }

    /**
     * Fits the background into the canvas by the smaller of the two axis scales; on a tie the
     * height ratio is taken. Example: a 1080 x 1600 canvas and a 1000 x 1600 background give
     * widthRatio 1.08 and heightRatio 1, so mRatio is 1, BG_WIDTH 1000 and BG_HEIGHT 1600.
     */
    private void calcute() {
        // 固定比例，取宽高中较小的缩放比
        mRatio = 1f;
        float heightRatio = mRatio * mHeight / BG_REAL_HEIGHT;
        float widthRatio = mRatio * mWidth / BG_REAL_WIDTH;
        if (!(widthRatio < heightRatio)) {
            widthRatio = heightRatio;
        }
        mRatio = widthRatio;
        // 计算得到实例化的尺寸
        BG_WIDTH = (int) (BG_REAL_WIDTH * mRatio);
        BG_HEIGHT = (int) (BG_REAL_HEIGHT * mRatio);

        // 偏移
        A5_Y_OFFSET = 0;
        A5_X_OFFSET = 0;
    }

    /**
     * Shows the saved title, or the tap-to-enter prompt when there is none; the title changes only
     * through LabelActivity or a load.
     */
    private void setArticalInfo() {
        // 标题处理
        if (TextUtils.isEmpty(articaltitle)) {
            tv_title.setText("点击输入标题");
            Log.e("lpf", "新生成title" + articaltitle);
        } else {
            Log.e("lpf", "已有title" + articaltitle);
            tv_title.setText(articaltitle);
        }
    }

    /**
     * JSON from the offline extra, read in onWindowFocusChanged for the note's uuid and addtime.
     */
    private JSONObject offlinedatajs;
    private String edit;
    private String dots1;
    /**
     * Image URLs joined by ~ in imgSort, sent as imgurl.
     */
    private String imageUrl = "";
    /**
     * Absolute paths of every PNG written by saveImageToGallery in this session; saveLastPicCode
     * merges them into the note's row.
     */
    private List<String> imgPaths = new ArrayList<>();
    private DotFileListMoudleDao dotFileListMoudleDao;
    private DotPendatasDao mDotPendatasDao;
    private boolean isgetofflinedata;
    /**
     * Server id of the note, sent as compositionid. "0" marks a new note, and saveLastPicCode
     * never writes "0" into the row. The value is replaced from the edit JSON, the offline JSON or
     * the database row.
     */
    private String localid = "hello";
    /**
     * Any change since opening: dots, erasing, recording or a new title. backCommit writes only
     * when it is set.
     */
    private boolean isEdit = false;
    /**
     * Local key of the note in both tables and in the PNG, dot and audio file names. It is empty
     * until a load, a recording or a save assigns one.
     */
    private String articaluuid = "";

    private String sign;
    private Map<String, String> properties;

    /**
     * Fetches the note by compositionid with a signed request. sign covers "compositionid" +
     * localid with the current time, and that time and the saved token go in as starttime and
     * token. The reply carries the trajectory, per-page handwriting and eraser strings, title,
     * labels and recording URL. UI work inside the callbacks is posted with runOnUiThread, and a
     * failed request ends the screen.
     */
    private void drawFromNet() {
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("compositionid", localid);
        String signStr = "compositionid" + localid;
        SignTools signTools = new SignTools(this);
        long time = System.currentTimeMillis();
        final String token = sp.getString("token", "");
        sign = signTools.generateSign(time, signStr);
        Map<String, String> properties = new HashMap<>();
        properties.put("sign", sign);
        properties.put("starttime", "" + time);
        properties.put("token", token);
        UploadFileTools uploadFileTools = new UploadFileTools();
        uploadFileTools.post_file(Constants.getData, dataMap, null, properties, new UploadFileTools.postListener() {
            @Override
            public void onsuccess(String res) {
                if (TextUtils.isEmpty(res)) {
                    runOnUiThread(() -> {
                        Toast.makeText(WriteActivity3.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                        gif_progress.setVisibility(View.GONE);
                    });
                }

                try {
                    JSONObject jsres = new JSONObject(res);
                    final DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
                    String dots = jsres.getString("trajectory");//轨迹
                    if (!TextUtils.isEmpty(dots)) {
                        // A trajectory given as a URL is a zip, which downloadTrajectory fetches
                        // and replays asynchronously. Otherwise the trajectory is the same
                        // page-to-dots JSON given inline.
                        if (dots.startsWith("http://")) {//先下载json文件再处理
                            downloadTrajectory(dots);
                        } else {//直接处理json字符串
                            JSONObject jsdots = new JSONObject(dots);
                            Iterator<String> keys = jsdots.keys();
                            while (keys.hasNext()) {
                                String page = keys.next();
                                ArrayList<LocalDot> arrayList = new ArrayList<>();
                                JSONArray pagedots = new JSONArray(jsdots.getString(page));//解析点数据
                                for (int i = 0; i < pagedots.length(); i++) {
                                    JSONObject jsdot = pagedots.getJSONObject(i);
                                    final LocalDot dot = new LocalDot();
                                    int pageID = jsdot.getInt("pageID");
                                    dot.setIsEraser(jsdot.getInt("isEraser"));
                                    dot.setDotType(jsdot.getInt("dotType"));
                                    dot.setPageID(pageID);
                                    dot.setBookID(jsdot.getInt("bookID"));
                                    dot.setEraserType(jsdot.getInt("eraserType"));
                                    dot.setColorType(jsdot.getInt("colorType"));
                                    // Coordinates are stored as strings, matching what
                                    // generateDotJson writes, so they are parsed from text.
                                    dot.setX(Float.parseFloat(jsdot.getString("x")));
                                    dot.setY(Float.parseFloat(jsdot.getString("y")));
                                    dot.setFx(Integer.parseInt(jsdot.getString("fx")));
                                    dot.setFy(Integer.parseInt(jsdot.getString("fy")));
                                    dot.setIntegerX(Integer.parseInt(jsdot.getString("integerX")));
                                    dot.setIntegerY(Integer.parseInt(jsdot.getString("integerY")));
                                    // Each dot is posted on its own, in order, and the image path
                                    // lookup repeats for every dot of the page.
                                    runOnUiThread(() -> {
                                        if (dotFileListMoudle != null) {
                                            List<String> imgPaths = dotFileListMoudle.getImgPaths();
                                            for (String s : imgPaths) {
                                                if (!TextUtils.isEmpty(s)) {
                                                    String[] split = s.split("\\.");
                                                    if (split.length < 1) {
                                                        continue;
                                                    } else {
                                                        String s1 = split[1];
                                                        if (String.valueOf(pageID).equals(s1)) {
                                                            pathlist.put(pageID, s);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        arrayList.add(dot);
                                        PageData pageData = new PageData();
                                        pageData.setDots(arrayList);
                                        pageData.setPicPath(pathlist.get(pageID));
                                        pageDataMap.put(pageID, pageData);
                                        ProcessDots(dot);
                                        // Keeps the back-key baseline equal to the dots loaded, so
                                        // replayed dots do not count as unsaved work.
                                        lastSize = mSaveDotdata.size();
                                    });
                                }
                            }
                            runOnUiThread(() -> {
                                if (isCreate == 1) {
                                    mCurpageid = mTmpCurrentId;
                                }
                            });
                        }
                    }

                    // "handpat" and "eraser" are URL-encoded JSON objects keyed by page id. Without
                    // a trajectory to replay (the replay builds the buffers again), they seed pages
                    // with no buffer yet, and carry the same leading ";" that ProcessEachDot uses as
                    // the stroke separator.
                    String handpatjss = URLDecoder.decode(jsres.getString("handpat"));//手写数据，一个页面一个
                    JSONObject handpatjs = new JSONObject(handpatjss);
                    Iterator<String> pageids = handpatjs.keys();
                    while (pageids.hasNext()) {
                        String pageidstr = pageids.next();
                        int pageid = Integer.parseInt(pageidstr);
                        if (buffers.get(pageid) == null && TextUtils.isEmpty(dots)) {
                            StringBuffer buffer = new StringBuffer();
                            buffers.put(pageid, buffer);
                            buffer.append(";" + handpatjs.getString(pageidstr));
                        }

                    }
                    String eraserss = URLDecoder.decode(jsres.getString("eraser"));//橡皮擦数据，一个页面一个
                    JSONObject eraserjs = new JSONObject(eraserss);
                    Iterator<String> pages = eraserjs.keys();
                    while (pages.hasNext()) {
                        String pagestr = pages.next();
                        int page = Integer.parseInt(pagestr);
                        if (dotIntegers.get(page) == null && TextUtils.isEmpty(dots)) {
                            StringBuffer buffer = new StringBuffer();
                            dotIntegers.put(page, buffer);
                            buffer.append(";" + eraserjs.getString(pagestr));
                        }

                    }
                    // SetColor posts its own UI change, so it can be called from inside this
                    // callback.
                    SetColor(0);
                    runOnUiThread(() -> {
                        try {
                            articaltitle = jsres.getString("title");
                            String label = jsres.getString("label");
                            if (label != null && !label.isEmpty()) {
                                // The server sends labels as comma-separated ids. Each id becomes
                                // {id, lablename ""} appended to labels, so the names stay empty
                                // until LabelActivity sets them.
                                String[] ids = label.split(",");
                                for (int i = 0; i < ids.length; i++) {
                                    JSONObject js = new JSONObject();
                                    js.put("id", ids[i]);
                                    js.put("lablename", "");
                                    labels.put(js);
                                }
                            }
                            // optString yields an empty string when the key is absent. In that
                            // case no download starts, and recordUrl is left empty rather than
                            // "1".
                            recordUrl = jsres.optString("videourl");
                            if (!TextUtils.isEmpty(recordUrl)) {
                                DownloadFileTool downloadFileTool = new DownloadFileTool();
                                downloadFileTool.setDownloasCallback(new DownloadFileTool.downloadCallback() {
                                    @Override
                                    public void onSuccess(String filepath) {
                                        recordPath = filepath;
                                        haveRecord = true;
                                        Log.e("lpf", "下载来录音成功");
                                        if (recordPath != null && !TextUtils.isEmpty(recordPath)) {
                                            // The MediaPlayer is prepared only to read the
                                            // duration for the timer text, and it is released once
                                            // prepared.
                                            MediaPlayer mediaPlayer = new MediaPlayer();
                                            try {
                                                mediaPlayer.setDataSource(recordPath);
                                                mediaPlayer.setOnPreparedListener(mp -> {
                                                    recordtimer.setText(formatTime(mediaPlayer.getDuration()));
                                                    recording.setBackgroundResource(R.mipmap.record_pause);
                                                    ll_recording.setVisibility(View.VISIBLE);
                                                    img_record.setVisibility(View.GONE);
                                                    mediaPlayer.release();
                                                });
                                                mediaPlayer.prepareAsync();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFail() {
                                        Log.e("lpf", "下载来录音失败");
                                    }
                                });
                                // Saved under hjxaudio as <uuid>.MP3, the same name doRecord uses
                                // for this note.
                                downloadFileTool.downLoadFile("http://" + recordUrl, Environment.getExternalStorageDirectory().getAbsolutePath() + "/hjxaudio", articaluuid + ".MP3");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        setArticalInfo();
                        gif_progress.setVisibility(View.GONE);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        Toast.makeText(WriteActivity3.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                        gif_progress.setVisibility(View.GONE);
                    });
                }
            }

            // A failed request closes the screen, since there is nothing to show.
            @Override
            public void onfail() {
                runOnUiThread(() -> {
                    Toast.makeText(WriteActivity3.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                    gif_progress.setVisibility(View.GONE);
                    finish();
                });
            }
        });
    }

    /**
     * Downloads the trajectory zip to almemex/<uuid>_trajectory.zip, unzips it, and replays its
     * page-to-dots JSON exactly as the inline case in drawFromNet does. A read or parse error
     * stops the loop; dots already posted for earlier pages remain.
     */
    private void downloadTrajectory(String dots) {
        DownloadFileTool downloadFileTool = new DownloadFileTool();
        downloadFileTool.setDownloasCallback(new DownloadFileTool.downloadCallback() {
            @Override
            public void onSuccess(String filepath) {
                final DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
                Log.e("====downloadTrajectory", "onSuccess: "+filepath );
                String filePath = Ziptools.upZipFile(filepath);
                if (!TextUtils.isEmpty(filePath)) {
                    try {
                        String fileString = BLEFileUtil.readFile(filePath);
                        JSONObject jsdots = new JSONObject(fileString);
                        Iterator<String> keys = jsdots.keys();
                        while (keys.hasNext()) {
                            String page = keys.next();
                            ArrayList<LocalDot> arrayList = new ArrayList<>();
                            JSONArray pagedots = new JSONArray(jsdots.getString(page));//解析点数据
                            for (int i = 0; i < pagedots.length(); i++) {
                                JSONObject jsdot = pagedots.getJSONObject(i);
                                final LocalDot dot = new LocalDot();
                                int pageID = jsdot.getInt("pageID");
                                dot.setIsEraser(jsdot.getInt("isEraser"));
                                dot.setDotType(jsdot.getInt("dotType"));
                                dot.setPageID(pageID);
                                dot.setBookID(jsdot.getInt("bookID"));
                                dot.setEraserType(jsdot.getInt("eraserType"));
                                dot.setColorType(jsdot.getInt("colorType"));
                                dot.setX(Float.parseFloat(jsdot.getString("x")));
                                dot.setY(Float.parseFloat(jsdot.getString("y")));
                                dot.setFx(Integer.parseInt(jsdot.getString("fx")));
                                dot.setFy(Integer.parseInt(jsdot.getString("fy")));
                                dot.setIntegerX(Integer.parseInt(jsdot.getString("integerX")));
                                dot.setIntegerY(Integer.parseInt(jsdot.getString("integerY")));
                                runOnUiThread(() -> {
                                    if (dotFileListMoudle != null) {
                                        List<String> imgPaths = dotFileListMoudle.getImgPaths();
                                        for (String s : imgPaths) {
                                            if (!TextUtils.isEmpty(s)) {
                                                String[] split = s.split("\\.");
                                                if (split.length < 1) {
                                                    continue;
                                                } else {
                                                    String s1 = split[1];
                                                    if (String.valueOf(pageID).equals(s1)) {
                                                        pathlist.put(pageID, s);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    arrayList.add(dot);
                                    PageData pageData = new PageData();
                                    pageData.setDots(arrayList);
                                    pageData.setPicPath(pathlist.get(pageID));
                                    pageDataMap.put(pageID, pageData);
                                    ProcessDots(dot);
                                    lastSize = mSaveDotdata.size();
                                });
                            }
                        }
                        runOnUiThread(() -> {
                            if (isCreate == 1) {
                                mCurpageid = mTmpCurrentId;
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail() {
                Toast.makeText(WriteActivity3.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                Log.e("====downloadTrajectory", "onFail: " );
            }
        });
        downloadFileTool.downLoadFile(dots, Environment.getExternalStorageDirectory().getAbsolutePath() + "/almemex", articaluuid + "_trajectory.zip");
    }

    /**
     * Formats a duration in milliseconds as the minute and second fields of a Date that many
     * milliseconds after the epoch, in the default time zone.
     */
    private String formatTime(int length) {
        Date date = new Date(length);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
        return simpleDateFormat.format(date);
    }

    /**
     * Deletes the note on the server with the same signed compositionid request as drawFromNet.
     * Only after the server answers are the local row and all its dot rows deleted and the screen
     * closed with backcommit; on failure everything stays.
     */
    private void deleteFromNet() {
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("compositionid", localid);
        String signStr = "compositionid" + localid;
        SignTools signTools = new SignTools(this);
        long time = System.currentTimeMillis();
        final String token = sp.getString("token", "");
        sign = signTools.generateSign(time, signStr);
        Map<String, String> properties = new HashMap<>();
        properties.put("sign", sign);
        properties.put("starttime", "" + time);
        properties.put("token", token);
        UploadFileTools uploadFileTools = new UploadFileTools();
        uploadFileTools.post_file(Constants.deleteData, dataMap, null, properties, new UploadFileTools.postListener() {
            @Override
            public void onsuccess(String res) {
                runOnUiThread(() -> {
                    DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
                    if (dotFileListMoudle != null) {
                        dotFileListMoudleDao.delete(dotFileListMoudle);
                    }
                    List<DotPendatas> list = mDotPendatasDao.queryBuilder().where(DotPendatasDao.Properties.ArticalUuid.eq(articaluuid)).build().list();
                    if (list != null) {
                        for (DotPendatas dotPendatas : list) {
                            mDotPendatasDao.delete(dotPendatas);
                        }
                    }
                    intent.putExtra("backcommit", "backcommit");
                    setResult(2, intent);
                    finish();
                });
                Log.e("lpf", "删除笔迹》》》onsuccess" + res);
            }

            @Override
            public void onfail() {
                runOnUiThread(() -> Toast.makeText(WriteActivity3.this, "笔迹删除失败", Toast.LENGTH_SHORT).show());
                Log.e("lpf", "删除笔迹》》》onfail");
            }
        });
    }

    /**
     * This maps a page id to a stroke string in the same ";"-separated format as buffers, in whole
     * pen units (x and y without fx and fy).
     */
    private Map<Integer, StringBuffer> dotIntegers = new LinkedHashMap<>();//点 的集合
    /**
     * Serialises generateDotJson, which builds on the shared dotsJsonObject.
     */
    private Object generateLock = new Object();
    /**
     * Page id string to a JSON array of every live dot with all its LocalDot fields. backCommit
     * writes it to <uuid>.txt, in the same shape drawFromNet reads back.
     */
    private JSONObject dotsJsonObject = new JSONObject();

    /**
     * Appends one dot to its page's array. getJSONArray returns the array held in the object, so
     * put adds to it in place and the later put stores the same array again; a page's first dot
     * creates the array. A failure while building the dot calls failDo, which closes the screen.
     */
    private void generateDotJson(int curpageid, LocalDot localDot) {
        synchronized (generateLock) {
            if (localDot != null) {
                JSONObject js = new JSONObject();
                try {
                    js.put("isEraser", localDot.getIsEraser());
                    js.put("eraserType", localDot.getEraserType());
                    js.put("x", "" + localDot.getX());
                    js.put("y", "" + localDot.getY());
                    js.put("fx", "" + localDot.getFx());
                    js.put("fy", "" + localDot.getFy());
                    js.put("integerX", "" + localDot.getIntegerX());
                    js.put("integerY", "" + localDot.getIntegerY());
                    js.put("colorType", localDot.getColorType());
                    js.put("pageID", localDot.getPageID());
                    js.put("bookID", localDot.getBookID());
                    js.put("dotType", localDot.getDotType());

                } catch (JSONException e) {
                    e.printStackTrace();
                    failDo(1);
                }
                try {
                    JSONArray jsonArray;
                    if (dotsJsonObject.has(String.valueOf(curpageid))) {
                        jsonArray = dotsJsonObject.getJSONArray(String.valueOf(curpageid));
                        jsonArray.put(js);
                    } else {
                        jsonArray = new JSONArray();
                        jsonArray.put(js);
                    }
                    dotsJsonObject.put(String.valueOf(curpageid), jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Replays one stored dot on the UI thread. A pen-down on another page switches to it, creating
     * its view if needed. Unlike ProcessDots(Dot), it does not scroll, does not snapshot the page
     * being left, and does not add to dotsJsonObject.
     */
    private void ProcessDots(LocalDot dot) {
        if (dot != null) {
            int pageid = dot.getPageID();
            if (mTmpCurrentId == -1) {
                mTmpCurrentId = pageid;
            }

            // Only pen-downs switch pages; moves and ups go to whichever page is current.
            if (dot.getDotType() == 0 && mCurpageid != pageid) {
                if (replayce) {
                    image_zhanwei.setVisibility(View.GONE);
                    mCurbookid = dot.bookID;
                    draws.clear();
                    pageids.clear();
                    ll_contains.removeAllViews();
                    replayce = false;
                }

                if (!draws.containsKey(pageid)) {
                    ll_contains.addView(createDrawView(pageid, dot.bookID));
                }
                Log.e("====", "ProcessDots: " + pageid);
                mCurpageid = pageid;
            }
            // Rebuilds a pen Dot from the stored integer and hundredths parts. force is 1 except
            // for pen-up, which ProcessEachDot recognises by force 0.
            Dot dot1 = new Dot();
            dot1.fx = dot.getFx();
            dot1.fy = dot.getFy();
            dot1.x = dot.getIntegerX();
            dot1.y = dot.getIntegerY();
            dot1.PageID = dot.getPageID();
            dot1.force = 1;
            if (dot.getDotType() == 0) {
                dot1.type = Dot.DotType.PEN_DOWN;
            } else if (dot.getDotType() == 1) {
                dot1.type = Dot.DotType.PEN_MOVE;
            } else if (dot.getDotType() == 2) {
                dot1.type = Dot.DotType.PEN_UP;
                dot1.force = 0;
            }

            // On the UI thread SetColor runs at once, so the stored colour is in place before
            // ProcessEachDot draws. The stored pixel position is replaced by the one computed for
            // the current canvas size.
            if (dot.isEraser == 0) {//不是橡皮擦
                calculateDot(dot1);
                SetColor(dot.colorType);
                dot.setX(pointX);
                dot.setY(pointY);
                ProcessEachDot(dot1);
                synchronized (mSaveDotdata) {
                    mSaveDotdata.put(mCurpageid, dot);//解析完 的 dot 存起来  之后本地存储
                }
            } else {//是橡皮擦
                // drawEraser hands the dot back through eraserDots, which files it; replaying is no edit.
                // As when erasing live, the eraser's path is no stroke for recognition.
                boolean edited = isEdit;
                // Assumes the current page view exists, which holds once a pen-down has switched
                // to it.
                draws.get(mCurpageid).drawView.setPageId(mCurpageid);
                draws.get(mCurpageid).drawView.drawEraser(dot);
                isEdit = edited;
                return;
            }

            // Recognition strokes use the canvas pixels truncated to integers.
            if (dot.getDotType() == 0) {
                saveWriteRecg(dot.getPageID(), (int) dot.getX(), (int) dot.getY(), 0);
            } else if (dot.getDotType() == 1) {
                saveWriteRecg(dot.getPageID(), (int) dot.getX(), (int) dot.getY(), 1);
            } else if (dot.getDotType() == 2) {
                saveWriteRecg(dot.getPageID(), (int) dot.getX(), (int) dot.getY(), 2);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        isfromconnect = intent.getBooleanExtra("fromconnect", false);
    }


    /**
     * Entry point for pen dots. Outside an offline transfer, a dot whose book differs from the
     * first page's book is not drawn, and its pen-down opens the change-book popup. Any other dot
     * is handled on the UI thread: page switch, pixel conversion, drawing, and filing into
     * dotsJsonObject, mSaveDotdata and the recognition strokes.
     */
    public void ProcessDots(Dot dot) {
        isEdit = true;
        if (!isAddOfflineData) {
            // While no page has been drawn yet, any book is accepted, and the first pen-down makes
            // it mCurbookid.
            if (dot.BookID != mCurbookid && !replayce) {
                if (dot.type == Dot.DotType.PEN_DOWN) {
                    runOnUiThread(() -> {
                        if (changeBookPopuwindow == null) {
                            Log.e("lpf", "changeBookPopuwindow == null》》》》》》》》》》》》》》");
                            changeBookPopuwindow = new ChangeBookPopuwindow(this);
                            changeBookPopuwindow.show(fl_record);
                        } else {
                            // A popup made for an earlier activity that has since been destroyed
                            // cannot be shown, so a new one is created for this activity.
                            if (!changeBookPopuwindow.getActivity().isDestroyed()) {
                                Log.e("lpf", "是》》》》》》》》》》》》》》");
                                changeBookPopuwindow.show(fl_record);
                            } else {
                                Log.e("lpf", "不是》》》》》》》》》》》》》》");
                                changeBookPopuwindow = new ChangeBookPopuwindow(this);
                                if (!changeBookPopuwindow.getActivity().isDestroyed()) {
                                    Log.e("lpf", "不是空》》》》》》》》》》》》》》");
                                    changeBookPopuwindow.show(fl_record);
                                } else {
                                    Log.e("lpf", "还是空》》》》》》》》》》》》》》");
                                }
                            }
                        }
                    });
                }
            } else {
                runOnUiThread(() -> {
                    int pageid = dot.PageID;
                    if (dot.type == Dot.DotType.PEN_DOWN && mCurpageid != pageid) {
                        if (replayce) {
                            image_zhanwei.setVisibility(View.GONE);
                            mCurbookid = dot.BookID;
                            draws.clear();
                            pageids.clear();
                            ll_contains.removeAllViews();
                            replayce = false;
                        }
                        if (!draws.containsKey(pageid)) {
                            ll_contains.addView(createDrawView(pageid, dot.BookID));
                            // post lets the new child be laid out before scrolling; with more than
                            // one page the view scrolls towards the end, where the new page was
                            // appended.
                            if (draws.size() > 1) {
                                draw_contains.post(() -> draw_contains.smoothScrollTo(pageids.size() * screenWidth, 0));
                            }
                        } else { // 下笔切换到已存在pagid的页面
                            // Returning to a page already shown scrolls to that page's index.
                            draw_contains.post(() -> draw_contains.smoothScrollTo(pageids.indexOf(pageid) * screenWidth, 0));
                        }
                        Log.e("=======换页=======", "ProcessDots: " + mCurpageid + "--" + pageid);
                        // Snapshots the page being left on a worker thread before mCurpageid moves
                        // on.
                        saveLastPictures(mCurpageid);
                        mCurpageid = pageid;
                        setEraser();
                    }
                    // pointX and pointY from this call are stored in the LocalDot below, next to
                    // the raw integer and hundredths parts, so the dot can later be redrawn at
                    // another canvas size.
                    calculateDot(dot);
                    ProcessEachDot(dot);
                    LocalDot localDot = new LocalDot();
                    localDot.setIsEraser(0);
                    localDot.setColorType(penColorType);
                    localDot.setPageID(mCurpageid);
                    localDot.setBookID(dot.BookID);
                    localDot.setX(pointX);
                    localDot.setY(pointY);
                    localDot.setFx(dot.fx);
                    localDot.setFy(dot.fy);
                    localDot.setIntegerX(dot.x);
                    localDot.setIntegerY(dot.y);
                    // Dot types are stored as 0 down, 1 move and 2 up, the numbering
                    // ProcessDots(LocalDot) and saveWriteRecg expect.
                    if (dot.type == Dot.DotType.PEN_DOWN) {
                        localDot.setDotType(0);
                    } else if (dot.type == Dot.DotType.PEN_MOVE) {
                        localDot.setDotType(1);
                    } else if (dot.type == Dot.DotType.PEN_UP) {
                        localDot.setDotType(2);
                    }
                    generateDotJson(mCurpageid, localDot);
                    synchronized (mSaveDotdata) {
                        mSaveDotdata.put(mCurpageid, localDot);//解析完 的 dot 存起来  之后本地存储
                    }
                    if (dot.type == Dot.DotType.PEN_DOWN) {
                        saveWriteRecg(dot.PageID, (int) pointX, (int) pointY, 0);
                    } else if (dot.type == Dot.DotType.PEN_MOVE) {
                        saveWriteRecg(dot.PageID, (int) pointX, (int) pointY, 1);
                    } else if (dot.type == Dot.DotType.PEN_UP) {
                        saveWriteRecg(dot.PageID, (int) pointX, (int) pointY, 2);
                    }
                });
            }
        } else {
            // Offline transfer: the same handling, but without the book check and without
            // snapshotting the page being left.
            runOnUiThread(() -> {
                int pageid = dot.PageID;
                if (dot.type == Dot.DotType.PEN_DOWN && mCurpageid != pageid) {
                    if (replayce) {
                        image_zhanwei.setVisibility(View.GONE);
                        mCurbookid = dot.BookID;
                        draws.clear();
                        pageids.clear();
                        ll_contains.removeAllViews();
                        replayce = false;
                    }
                    if (!draws.containsKey(pageid)) {
                        ll_contains.addView(createDrawView(pageid, dot.BookID));
                        if (draws.size() > 1) {
                            draw_contains.post(() -> draw_contains.smoothScrollTo(pageids.size() * screenWidth, 0));
                        }
                    } else { // 下笔切换到已存在pagid的页面
                        draw_contains.post(() -> draw_contains.smoothScrollTo(pageids.indexOf(pageid) * screenWidth, 0));
                    }
                    Log.e("=======换页222=======", "ProcessDots: " + mCurpageid + "--" + pageid);
                    mCurpageid = pageid;
                    setEraser();
                }
                calculateDot(dot);
                ProcessEachDot(dot);
                LocalDot localDot = new LocalDot();
                localDot.setIsEraser(0);
                localDot.setColorType(penColorType);
                localDot.setPageID(mCurpageid);
                localDot.setBookID(dot.BookID);
                localDot.setX(pointX);
                localDot.setY(pointY);
                localDot.setFx(dot.fx);
                localDot.setFy(dot.fy);
                localDot.setIntegerX(dot.x);
                localDot.setIntegerY(dot.y);
                if (dot.type == Dot.DotType.PEN_DOWN) {
                    localDot.setDotType(0);
                } else if (dot.type == Dot.DotType.PEN_MOVE) {
                    localDot.setDotType(1);
                } else if (dot.type == Dot.DotType.PEN_UP) {
                    localDot.setDotType(2);
                }
                generateDotJson(mCurpageid, localDot);
                synchronized (mSaveDotdata) {
                    mSaveDotdata.put(mCurpageid, localDot);//解析完 的 dot 存起来  之后本地存储
                }
                if (dot.type == Dot.DotType.PEN_DOWN) {
                    saveWriteRecg(dot.PageID, (int) pointX, (int) pointY, 0);
                } else if (dot.type == Dot.DotType.PEN_MOVE) {
                    saveWriteRecg(dot.PageID, (int) pointX, (int) pointY, 1);
                } else if (dot.type == Dot.DotType.PEN_UP) {
                    saveWriteRecg(dot.PageID, (int) pointX, (int) pointY, 2);
                }
            });
        }
    }


    /**
     * Turns a dot into drawing plus the two stroke strings. px and py combine the integer and
     * hundredths parts: x 35 with fx 42 gives 3542. Both buffers hold ";"-separated strokes: a
     * pen-down starts ";3542 7810,", moves add "3550 7822,", and the pen-up closes with "3561
     * 7830" and no comma. A pen-down is filed under its own PageID, while moves and ups are filed
     * under mCurpageid.
     */
    private void ProcessEachDot(Dot dot) {
        pointZ = dot.force;
        // Dots with negative force are ignored entirely.
        if (pointZ >= 0) {
            int px = dot.x * 100 + dot.fx;
            int py = dot.y * 100 + dot.fy;
            if (pointZ > 0) {
                if (dot.type == Dot.DotType.PEN_DOWN) {
                    int PageID = dot.PageID;
                    // Negative page ids get no buffers and no drawing.
                    if (PageID >= 0) {
                        if (buffers.get(PageID) == null) {
                            StringBuffer buffer = new StringBuffer();
                            buffers.put(PageID, buffer);
                            buffer.append(";" + px + " ");
                            buffer.append(py + ",");

                        } else {
                            buffers.get(PageID).append(";" + px + " ");
                            buffers.get(PageID).append(py + ",");
                        }
                        if (dotIntegers.get(PageID) == null) {
                            StringBuffer buffer = new StringBuffer();
                            dotIntegers.put(PageID, buffer);
                            buffer.append(";" + dot.x + " ");
                            buffer.append(dot.y + ",");

                        } else {
                            dotIntegers.get(PageID).append(";" + dot.x + " ");//整数点数据 橡皮擦使用
                            dotIntegers.get(PageID).append(dot.y + ",");
                        }

                        // Drawing needs the page view; dots that arrive before any view exists
                        // only reach the buffers.
                        if (draws.get(mCurpageid) != null) {
                            drawSubFountainPen2(draws.get(mCurpageid).drawView, gWidth, pointX, pointY, ntypePendown);
                            draws.get(mCurpageid).drawView.invalidate();
                        }
                    }
                } else if (dot.type == Dot.DotType.PEN_MOVE) {
                    // Moves and ups need a buffer started by a pen-down on the current page;
                    // without one they are left out of the strings but still drawn.
                    if (buffers.get(mCurpageid) != null) {
                        buffers.get(mCurpageid).append(px + " ");
                        buffers.get(mCurpageid).append(py + ",");
                    }


                    if (dotIntegers.get(mCurpageid) != null) {
                        dotIntegers.get(mCurpageid).append(dot.x + " ");
                        dotIntegers.get(mCurpageid).append(dot.y + ",");//整数点数据 橡皮擦使用
                    }

                    if (draws.get(mCurpageid) != null) {
                        drawSubFountainPen2(draws.get(mCurpageid).drawView, gWidth, pointX, pointY, ntypePenMove);
                    }
                }
            } else {
                if (dot.type == Dot.DotType.PEN_UP) {
                    if (buffers.get(mCurpageid) != null) {
                        buffers.get(mCurpageid).append(px + " ");
                        buffers.get(mCurpageid).append(py);
                    }

                    if (dotIntegers.get(mCurpageid) != null) {
                        dotIntegers.get(mCurpageid).append(dot.x + " ");
                        dotIntegers.get(mCurpageid).append(dot.y);//整数点数据 橡皮擦使用
                    }

                    if (draws.get(mCurpageid) != null) {
                        drawSubFountainPen2(draws.get(mCurpageid).drawView, gWidth, pointX, pointY, ntypePenUp);
                        draws.get(mCurpageid).drawView.invalidate();
                    }
                }
            }
        }
    }

    /**
     * Builds recognition strokes one at a time. A pen-down starts new x and y lists, moves extend
     * them, and the pen-up trims the trailing commas and appends {"x","y"} to the page's JSON
     * array. Example: down at 10,20, move to 11,21, up at 12,22 gives
     * {"x":"10,11,12","y":"20,21,22"}. Moves and ups before any pen-down are ignored.
     */
    public void saveWriteRecg(int pageid, int x, int y, int type) {
        if (type == 0) {
            xbuffer = new StringBuffer();
            ybuffer = new StringBuffer();
            xbuffer.append(x + ",");
            ybuffer.append(y + ",");
        } else if (type == 1) {
            if (xbuffer != null && ybuffer != null) {
                xbuffer.append(x + ",");
                ybuffer.append(y + ",");
            }
        } else if (type == 2 && xbuffer != null && ybuffer != null) {
            JSONObject js = new JSONObject();
            try {
                js.put("x", xbuffer.toString().substring(0, xbuffer.length() - 1));
                js.put("y", ybuffer.toString().substring(0, ybuffer.length() - 1));
                String pagedot = writerecgMap.get(pageid);
                if (pagedot != null) {
                    // The page's array is stored as text, so it is parsed, extended and written
                    // back for each stroke.
                    JSONArray jsonArray = new JSONArray(pagedot);
                    jsonArray.put(js);
                    writerecgMap.put(pageid, jsonArray.toString());
                } else {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(js);
                    writerecgMap.put(pageid, jsonArray.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private double A5_WIDTH = 182.03333059946698;
    private double A5_HEIGHT = 256.03199615478513;
    private double XDIST_PERUNIT = 1.524;
    private double YDIST_PERUNIT = 1.524;

    // 笔的坐标换算为画布坐标
    private void calculateDot(Dot dot) {
        // Pen position is the integer part plus hundredths, so x 35 with fx 42 gives 35.42. It is
        // scaled by BG_WIDTH over A5_WIDTH / XDIST_PERUNIT (about 119.44): with BG_WIDTH 1000 this
        // is 35.42 * 1000 / 119.44, about 296.5 px. y works the same way with BG_HEIGHT and a
        // divisor of about 168, and the zero offsets are added last.
        int tmpx = dot.x;
        pointX = dot.fx;
        pointX /= 100.0;
        pointX += tmpx;

        int tmpy = dot.y;
        pointY = dot.fy;
        pointY /= 100.0;
        pointY += tmpy;
        pointX *= (float) BG_WIDTH;
        float ax = (float) (A5_WIDTH / XDIST_PERUNIT);
        pointX /= ax;
        pointY *= (float) BG_HEIGHT;
        float ay = (float) (A5_HEIGHT / YDIST_PERUNIT);
        pointY /= ay;
        pointX = pointX + A5_X_OFFSET;
        pointY = pointY + A5_Y_OFFSET;
    }

    /**
     * Segment kinds for drawSubFountainPen2, matching the stored dot types.
     */
    private final static int ntypePendown = 0;
    private final static int ntypePenMove = 1;
    private final static int ntypePenUp = 2;

    /**
     * Draws the segment from the previous point to this one on the page's canvas. A pen-down sets
     * both ends to the new point, so it draws only a dot and begins the stroke. After each call
     * the new point becomes the previous one. Colour and width are read on every call.
     */
    private void drawSubFountainPen2(DrawView DV, int penWidth, float x, float y, int ntype) {
        if (ntype == ntypePendown) {
            g_x0 = x;
            g_y0 = y;
            g_x1 = x;
            g_y1 = y;
        }
        if (ntype == ntypePenUp) {
            g_x1 = x;
            g_y1 = y;
            Log.i("TEST", "--------draw pen up--------");
        } else {
            g_x1 = x;
            g_y1 = y;
        }
        if (DV.paint != null) {
            DV.paint.setColor(Color.parseColor(gPenColor));
            DV.paint.setStrokeWidth(penWidth);
        }
        if (DV.paint != null) {
            DV.canvas.drawLine(g_x0, g_y0, g_x1, g_y1, DV.paint);
        }
        DV.invalidate();
        g_x0 = g_x1;
        g_y0 = g_y1;
    }

    /**
     * Stroke width passed to every segment; it stays 1 here.
     */
    private int gWidth = 1;
    /**
     * Per-page stroke strings in hundredths of pen units, in the format described at
     * ProcessEachDot. They are sent as handpat and stored in each page's rows as the write string.
     */
    Map<Integer, StringBuffer> buffers = new LinkedHashMap<>();

    /**
     * False when the note was fetched from the server rather than found locally; back then always
     * saves.
     */
    private boolean isLocalHave = true;
    /**
     * Dot count at the end of the last load; back counts only the dots beyond it as new.
     */
    private int lastSize = 0;
    /**
     * Per-page dots, picture path and stroke strings, handed to CommitActivity and the upload
     * through DataHolder.
     */
    private LinkedHashMap<Integer, PageData> pageDataMap;//存储每页的数据

    /**
     * Back leaves at once only when there are no new dots with recognised strokes, no recording,
     * no title or label change and no offline data. Otherwise backCommit runs on a worker thread,
     * unless a save is already running. Returns true for every key, so no key gets default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isRecording) {
                Toast.makeText(this, "正在录音", Toast.LENGTH_SHORT).show();
            } else {
                // Example: a server load of 500 dots leaves lastSize at 500; one new 30-dot stroke
                // makes 530 and requires a save.
                if (mSaveDotdata != null && mSaveDotdata.size() > lastSize) {
                    isShouldSave = true;
                    shouldToNet = true;
                } else {
                    isShouldSave = false;
                }
                // New dots without any completed stroke, for example only eraser dots on a note
                // with no strokes, do not force a save.
                if (writerecgMap == null || writerecgMap.size() == 0) {
                    isShouldSave = false;
                }
                if (!isLocalHave) {
                    isShouldSave = true;
                }
                if (!isShouldSave && !haveRecord && !istitleOrlabelChange && !isHaveOffdata) {
                    if (isConect) {
                        intent.putExtra("isConect", "isConect");
                    }
                    setResult(2, intent);
                    finish();
                } else if (!isSaving) {
                    new Thread(() -> backCommit()).start();
                } else {
                    Toast.makeText(this, "正在保存数据", Toast.LENGTH_SHORT).show();
                }
            }
        }
        return true;
    }

    /**
     * Called by the change-book popup. It saves on the calling thread, or refuses while a save is
     * running.
     */
    @Override
    public void saveData() {
        if (!isSaving) {
            backCommit();
        } else {
            Toast.makeText(WriteActivity3.this, "正在保存数据", Toast.LENGTH_SHORT).show();
        }
    }

    //发送
    private int commitCount = 0;
    /**
     * Upload results collected by commitImage and sorted by imgSort.
     */
    private JSONArray imgpaths = new JSONArray();
    private StringBuffer imgPathBuffer = new StringBuffer();
    private String firstImgUrl;

    private String contentstr;
    private StringBuffer idsbuffer = new StringBuffer();
    private JSONObject datas;
    /**
     * True during an offline transfer, when ProcessDots skips the book check and the page
     * snapshot; it is cleared when progress reaches 100.
     */
    private boolean isAddOfflineData = false;
    /**
     * Set when the pen reports offline data, so back goes through backCommit.
     */
    private boolean isHaveOffdata = false;

    /**
     * True when the note has a recording, local or remote; saved into the row as haveRecord.
     */
    private boolean haveRecord = false;
    private String articaltitle = "";
    private JSONArray labels = new JSONArray();
    /**
     * Set when CommitActivity is opened and cleared in onResume; it blocks a second commit in
     * between.
     */
    private boolean isUploading = false;
    /**
     * Set at the start of a save and cleared only by failDo; a successful save finishes the screen
     * instead.
     */
    private boolean isSaving = false;
    /**
     * Set when new dots exist, or when the note got a fresh uuid on load; with it, the next save
     * stamps a new addtime.
     */
    private boolean shouldToNet = false;
    /**
     * Creation time of the note in whole seconds, as text; compared with the database row to
     * decide whether the local copy is current.
     */
    private String addtime = "";
    private String uploadCode;
    private String recordPath = "";
    /**
     * "1" means no remote recording; otherwise it holds a remote address or an empty string.
     */
    private String recordUrl = "1";

    /**
     * Uploads one image on a new thread and counts the replies. When the count reaches imgcount,
     * the results are sorted by page and sendData builds the note upload. A parse failure or a
     * failed upload ends in failDo.
     */
    private void commitImage(String filepath, int imgcount) {
        if (!TextUtils.isEmpty(filepath)) {
            HttpUtil httpUtil = new HttpUtil();
            Map<String, String> params = new HashMap<>();
            params.put("allpathnode", "1,2,3");
            params.put("filetype", "6");
            Map<String, File> fileMap = new HashMap<>();
            fileMap.put("uploadFile", new File(filepath));
            new Thread(() -> {
                try {
                    httpUtil.sendRequest(Constants.sendImgUrl, params, fileMap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            httpUtil.SetSendImageListener(new HttpUtil.SendImageListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject res = new JSONObject(response);
                        JSONObject data = new JSONObject(res.getString("data"));
                        firstImgUrl = data.getString("imgurl");
                        imgpaths.put(data);
                        Log.e("lpf", "上传图片成功》》》" + res);
                    } catch (Exception e) {
                        e.printStackTrace();
                        failDo(7);
                    }
                    synchronized (this) {
                        commitCount++;
                        if (commitCount == imgcount) {
                            timme = System.currentTimeMillis();
                            Log.e("lpf", "结束时间：" + timme);
                            imgSort(imgpaths);
                            sendData();
                        }
                    }
                }

                @Override
                public void onFailure(String s) {
                    runOnUiThread(() -> {
                        failDo(8);
                        Toast.makeText(WriteActivity3.this, s, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        }
    }


    @Override
    public void onDataReceive(Dot dot) {

    }

    /**
     * Marks the transfer as offline, so ProcessDots draws without the book check and without
     * snapshots, then hands the dot over; ProcessDots posts the drawing itself.
     */
    @Override
    public void onOfflineDataReceive(Dot dot) {
        isAddOfflineData = true;
        runOnUiThread(() -> ProcessDots(dot));
    }

    @Override
    public void onFinishedOfflineDown(boolean status) {
    }

    /**
     * Acts only in offline sync mode: a positive count shows progress and asks the pen to send the
     * data, while a count of zero shows a toast.
     */
    @Override
    public void onOfflineDataNum(int num) {
        if (isgetofflinedata) {
            if (num > 0) {
                runOnUiThread(() -> {
                    tv_progress.setText("正在同步数据...");
                    offlinedata_progress.setVisibility(View.VISIBLE);
                });
                isHaveOffdata = true;
                bleManager.ReqOfflineDataTransfer(true);
            } else {
                runOnUiThread(() -> Toast.makeText(WriteActivity3.this, "没有离线数据", Toast.LENGTH_SHORT).show());
            }
        }
    }

    @Override
    public void onReceiveOIDSize(int OIDSize) {

    }

    /**
     * At 100 the transfer counts as finished. Normal dot handling resumes, the overlay goes, the
     * caller is told to refresh offline data, and the pen is asked to remove the transferred data.
     */
    @Override
    public void onReceiveOfflineProgress(int i) {
        offline_num.setProgress(i);
        if (i == 100) {
            runOnUiThread(() -> {
                isAddOfflineData = false;
                offlinedata_progress.setVisibility(View.GONE);
                intent.putExtra("refreshOffline", "refreshOffline");
                bleManager.RemoveOfflineData();
            });
        }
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

    @Override
    public void onReceivePenPower(byte b, boolean b1) {

    }

    /**
     * Dispatches toolbar taps by view id; each case below has its own save, record or navigation
     * rule.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pen:
                if (!isConect) {
                    Intent intent1 = new Intent(this, MainActivity.class);
                    intent1.putExtra("connectpen", "connectpen");
                    startActivity(intent1);
                } else {
                    Toast.makeText(this, "智能笔已连接", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ll_menu:
                menuPopuwindow.show(ll_menu);
                break;
            case R.id.img_back:
                // Same save decision as the back key, except that backCommit always runs;
                // backCommit uses isEdit to decide whether anything is written.
                if (isRecording) {
                    Toast.makeText(this, "正在录音", Toast.LENGTH_SHORT).show();
                } else {
                    if (mSaveDotdata != null && mSaveDotdata.size() > lastSize) {
                        isShouldSave = true;
                        shouldToNet = true;
                    } else {
                        isShouldSave = false;
                    }
                    if (writerecgMap == null || writerecgMap.size() == 0) {
                        isShouldSave = false;
                    }
                    if (!isLocalHave) {
                        isShouldSave = true;
                    }
                    if (!isSaving) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                backCommit();
                            }
                        }).start();
                    } else {
                        Toast.makeText(WriteActivity3.this, "正在保存数据", Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            case R.id.tv_title:
                // The current title and labels are passed on only when a title exists, so
                // LabelActivity starts empty for an untitled note.
                Intent intent2 = new Intent(WriteActivity3.this, LabelActivity.class);
                if (articaltitle != null && !articaltitle.isEmpty()) {
                    intent2.putExtra("title", articaltitle);
                    intent2.putExtra("lablename", labels.toString());
                }
                startActivityForResult(intent2, REQUEST_TITLE_LABEL);
                break;
            case R.id.share://分享
                sharePopuwindow.show(share);
                // Dims the window while the share popup is open; the dismiss listener restores
                // full opacity.
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 0.7f;
                getWindow().setAttributes(params);
                sharePopuwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.alpha = 1.0f;
                        getWindow().setAttributes(params);
                    }
                });
                break;
            case R.id.sync_back:
                mDeleteOfflinePopuwindow.show(ll_menu);
                break;
            case R.id.commit_data:
                if (isRecording) {
                    Toast.makeText(this, "正在录音", Toast.LENGTH_SHORT).show();

                } else if (isUploading) {
                    Toast.makeText(this, "正在提交", Toast.LENGTH_SHORT).show();
                } else {
                    // Fills in a date title and an addtime in seconds if they are missing,
                    // snapshots the current page when edited, and hands the stroke and page maps
                    // to CommitActivity through DataHolder.
                    timme = System.currentTimeMillis();
                    if (articaltitle == null || TextUtils.isEmpty(articaltitle)) {
                        articaltitle = getFormatedDateTime(timme);
                    }
                    isUploading = true;
                    if (addtime == null || TextUtils.isEmpty(addtime)) {
                        addtime = "" + (int) (System.currentTimeMillis() / 1000);
                    }
                    if (isEdit) {
                        saveLastPicCode(mCurpageid);
                    }
                    StringBuilder idsbuffer = new StringBuilder();
                    String sendlabel = "";
                    try {
                        // Label ids are joined by commas, so ids 3 and 7 give "3,7". A parse error
                        // leaves the label string empty.
                        for (int i = 0; i < labels.length(); i++) {
                            JSONObject js = new JSONObject(labels.getString(i));
                            idsbuffer.append(js.get("id") + ",");
                        }
                        if (idsbuffer.length() > 0) {
                            sendlabel = idsbuffer.substring(0, idsbuffer.length() - 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ArticalInfo articalInfo = new ArticalInfo();
                    articalInfo.setLocalid(localid);
                    articalInfo.setArticaltitle(articaltitle);
                    articalInfo.setArticaltype(articaltype);
                    articalInfo.setArticaluuid(articaluuid);
                    articalInfo.setAddtime(addtime);
                    // A local recording path takes priority over a remote URL.
                    if (recordPath != null && !TextUtils.isEmpty(recordPath)) {
                        articalInfo.setRecordPath(recordPath);
                    } else if (recordUrl != null && !TextUtils.isEmpty(recordUrl)) {
                        articalInfo.setRecordUrl(recordUrl);
                    } else {
                        articalInfo.setRecordPath("");
                        articalInfo.setRecordUrl("");
                    }
                    articalInfo.setSendLables(sendlabel);
                    DataHolder.getInstance().save("pendatas", writerecgMap);
                    DataHolder.getInstance().save("pagedatas", pageDataMap);

                    Intent intent1 = new Intent(this, CommitActivity.class);
                    intent1.putExtra("width", (int) mWidth);
                    intent1.putExtra("height", (int) mHeight);
                    // recordUrl starts as "1", so the timer text is sent unless recordUrl has been
                    // emptied and there is no local path.
                    if ((recordPath != null && !TextUtils.isEmpty(recordPath)) || (recordUrl != null && !TextUtils.isEmpty(recordUrl))) {
                        intent1.putExtra("recordtime", recordtimer.getText().toString());
                    } else {
                        intent1.putExtra("recordtime", "00:00");
                    }
                    intent1.putExtra("languages", "zh_CN");
                    intent1.putExtra("articalinfo", articalInfo);
                    startActivity(intent1);
                }
                break;
            case R.id.fl_record:
                // Stopping keeps the file. Starting asks whether to continue when a recording
                // already exists, either locally or remotely.
                if (isRecording) {
                    recordtimer.stop();
                    if (mp3Recorder != null) {
                        mp3Recorder.stop();
                    }
                    recording.setBackgroundResource(R.mipmap.record_pause);
                    isRecording = !isRecording;
                } else {
                    if (!TextUtils.isEmpty(recordPath) || !"1".equals(recordUrl)) {
                        continueRecordPopuwindow.show(fl_record);
                    } else {
                        doRecord();
                    }
                }
                break;
            case R.id.data_synch_new://新建
                // Keeps the offline pages as a new note. Clearing id, uuid and addtime makes
                // saveLastPicCode assign a new uuid and create a new row, and then every page is
                // saved under it.
                ll_title.setVisibility(View.VISIBLE);
                bottom.setVisibility(View.VISIBLE);
                commit_data.setVisibility(View.VISIBLE);
                offlinedata_title.setVisibility(View.GONE);
                offlinedata_bottom.setVisibility(View.GONE);
                localid = "0";
                articaluuid = "";
                addtime = "";
                for (Integer pageid : pageids) {
                    saveLastPicCode(pageid);
                }
                break;
            case R.id.data_synch_last:
                if (localid.equals("-1")) {
                    Toast.makeText(this, "没有未提交的数据", Toast.LENGTH_SHORT).show();
                } else {
                    // Refused while any note is still waiting for its background upload.
                    List<DotFileListMoudle> list = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.IsUpload.eq(false)).build().list();
                    if (list != null && list.size() > 0) {
                        Toast.makeText(WriteActivity3.this, "数据后台处理中，请稍后再试", Toast.LENGTH_SHORT).show();
                    } else {
                        ll_title.setVisibility(View.VISIBLE);
                        bottom.setVisibility(View.VISIBLE);
                        commit_data.setVisibility(View.VISIBLE);
                        offlinedata_title.setVisibility(View.GONE);
                        offlinedata_bottom.setVisibility(View.GONE);
                        tv_progress.setText("正在请求数据...");
                        gif_progress.setVisibility(View.VISIBLE);
                        // The offline pages are saved to the last note now, as data_synch_new
                        // saves them to a new one; the page on screen is saved again on leaving.
                        for (Integer pageid : pageids) {
                            saveLastPicCode(pageid);
                        }
                        drawFromNet();
                    }
                }
                break;
            case R.id.eraser_select:
                eraserPopuwindow.showPopUp(eraser_select);
                eraser_select.setBackgroundResource(R.mipmap.eraser_select);
                break;
            case R.id.color_select:
                colorsPopuwindow.showPopUp(color_select);
                color_select.setBackgroundResource(R.mipmap.coloring);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a new recording into hjxaudio/<uuid>.MP3, or into a random name while the note has no
     * uuid. It resets the timer to zero and marks the note edited, and the database row, if one
     * exists, records the path at once.
     */
    private void doRecord() {
        isRecording = !isRecording;
        haveRecord = true;
        isEdit = true;
        File audiodir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/hjxaudio");
        if (!audiodir.exists()) {
            audiodir.mkdir();
        }
        File audiofile;
        if (articaluuid != null && !TextUtils.isEmpty(articaluuid)) {
            audiofile = new File(audiodir, articaluuid + ".MP3");
        } else {
            String recorduuid = UUID.randomUUID().toString();
            audiofile = new File(audiodir, recorduuid + ".MP3");
        }
        recordPath = audiofile.getAbsolutePath();
        recordtimer.setBase(SystemClock.elapsedRealtime());//计时器清零
        recordtimer.start();
        mp3Recorder = new Mp3Recorder();
        mp3Recorder.start(recordPath);//开始录音
        recording.setBackgroundResource(R.mipmap.recording);
        ll_recording.setVisibility(View.VISIBLE);
        img_record.setVisibility(View.GONE);
        DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
        if (dotFileListMoudle != null) {
            dotFileListMoudle.setIsChange(true);
            dotFileListMoudle.setHaveRecord(true);
            dotFileListMoudle.setRecordpath(recordPath);
            dotFileListMoudleDao.update(dotFileListMoudle);
        }
    }

    /**
     * Saves and leaves. With nothing edited it only reports success. Otherwise it fills in a
     * missing title, uuid and addtime, hands the page and stroke maps to DataHolder, writes the
     * dot JSON file, saves the current page through saveLastPicCode, and then starts
     * UploadService. The page save comes first so the row exists for startUploadService to flag.
     * This can run on a worker thread, and the screen finishes either way.
     */
    private void backCommit() {
        if (!isEdit) {
            runOnUiThread(() -> {
                Toast.makeText(WriteActivity3.this, "保存成功", Toast.LENGTH_SHORT).show();
            });
            intent.putExtra("backcommit", "backcommit");
            setResult(2, intent);
            finish();
        } else {
            isSaving = true;
            runOnUiThread(() -> {
                gif_progress.setVisibility(View.VISIBLE);
                tv_progress.setText("正在保存数据...");
            });
            timme = System.currentTimeMillis();
            // A title or label change, or new content, stamps a new addtime in whole seconds.
            if (istitleOrlabelChange || shouldToNet) {//修改了标题或需要同步网络时重新生成时间
                addtime = "" + (int) (timme / 1000);
            }
            if (addtime == null || TextUtils.isEmpty(addtime)) {
                addtime = "" + (int) (timme / 1000);
            }
            if (articaltitle == null || TextUtils.isEmpty(articaltitle)) {
                articaltitle = getFormatedDateTime(timme);
            }
            if (TextUtils.isEmpty(articaluuid)) {
                articaluuid = UUID.randomUUID().toString();
            }
            Log.e("lpf", "开始时间：" + timme + ",," + articaluuid);
            DataHolder.getInstance().save("pagedatas", pageDataMap);
            DataHolder.getInstance().save("pendatas", writerecgMap);
            // The dot file and the page save both use articaluuid, which was set just above if it
            // was empty.
            saveDotlocal(dotsJsonObject, articaluuid + ".txt");
            saveAllPictures();
            startUploadService();
            runOnUiThread(() -> {
                Toast.makeText(WriteActivity3.this, "保存成功", Toast.LENGTH_SHORT).show();
            });
            intent.putExtra("backcommit", "backcommit");
            setResult(2, intent);
            finish();
        }
    }

    /**
     * 写进数据库filelist
     */
    private boolean saveFileList() {
        // Writes the note row and one dot row per page from mSaveDotdata. For a note not held
        // locally, it updates the matching row or inserts a new one. For a local note it rewrites
        // only when addtime differs from the row's, and with no uuid it makes one and inserts.
        long timel = System.currentTimeMillis();
        if (articaltitle == null || TextUtils.isEmpty(articaltitle)) {
            articaltitle = getFormatedDateTime(timel);
        }
        if (istitleOrlabelChange || shouldToNet) {//修改了标题或需要同步网络时重新生成时间
            addtime = "" + (int) (timel / 1000);
        }
        if (addtime == null || TextUtils.isEmpty(addtime)) {
            addtime = "" + (int) (timel / 1000);
        }

        if (!isLocalHave) {
            DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
            if (dotFileListMoudle != null) {
                dotFileListMoudle.setArticalUuid(articaluuid);
                dotFileListMoudle.setArticalId(localid);
                dotFileListMoudle.setTitle(articaltitle);
                dotFileListMoudle.setLablename(labels.toString());
                dotFileListMoudle.setArticaltype(articaltype);
                dotFileListMoudle.setStatus(1);
                if (TextUtils.isEmpty(dotFileListMoudle.getAddtime())) {
                    dotFileListMoudle.setAddtime(addtime);
                }
                if (recordPath != null && !TextUtils.isEmpty(recordPath)) {
                    dotFileListMoudle.setRecordpath(recordPath);
                    dotFileListMoudle.setVoiceTime(recordtimer.getText().toString());
                    dotFileListMoudle.setHaveRecord(true);
                } else {
                    dotFileListMoudle.setVoiceTime("00:00");
                }
                for (int f = 0; f < pageids.size(); f++) {
                    List<LocalDot> onePageData = mSaveDotdata.get(pageids.get(f));//通过key取出多个值
                    DotPendatas dotPendatas = new DotPendatas();
                    dotPendatas.setArticalUuid(articaluuid);
                    dotPendatas.setLocalDots(onePageData);
                    mDotPendatasDao.insert(dotPendatas);
                }
                dotFileListMoudleDao.update(dotFileListMoudle);
            } else {
                DotFileListMoudle dotFileListMoudle1 = new DotFileListMoudle();
                dotFileListMoudle1.setArticalUuid(articaluuid);
                dotFileListMoudle1.setArticalId(localid);
                dotFileListMoudle1.setTitle(articaltitle);
                dotFileListMoudle1.setLablename(labels.toString());
                dotFileListMoudle1.setArticaltype(articaltype);
                dotFileListMoudle1.setStatus(1);
                if (TextUtils.isEmpty(dotFileListMoudle1.getAddtime())) {
                    dotFileListMoudle1.setAddtime(addtime);
                }
                if (recordPath != null && !TextUtils.isEmpty(recordPath)) {
                    dotFileListMoudle1.setRecordpath(recordPath);
                    dotFileListMoudle1.setVoiceTime(recordtimer.getText().toString());
                    dotFileListMoudle1.setHaveRecord(true);
                } else {
                    dotFileListMoudle1.setVoiceTime("00:00");
                }
                for (int f = 0; f < pageids.size(); f++) {
                    List<LocalDot> onePageData = mSaveDotdata.get(pageids.get(f));//通过key取出多个值
                    DotPendatas dotPendatas = new DotPendatas();
                    dotPendatas.setArticalUuid(articaluuid);
                    dotPendatas.setLocalDots(onePageData);
                    mDotPendatasDao.insert(dotPendatas);
                }
                dotFileListMoudleDao.insert(dotFileListMoudle1);
            }
        } else {
            if (articaluuid != null && !TextUtils.isEmpty(articaluuid)) {
                DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
                if (dotFileListMoudle != null) {
                    if (!addtime.equals(dotFileListMoudle.getAddtime())) {
                        dotFileListMoudle.setArticalId(localid);
                        dotFileListMoudle.setTitle(articaltitle);
                        dotFileListMoudle.setLablename(labels.toString());
                        dotFileListMoudle.setArticaltype(articaltype);
                        dotFileListMoudle.setStatus(1);
                        if (TextUtils.isEmpty(dotFileListMoudle.getAddtime())) {
                            dotFileListMoudle.setAddtime(addtime);
                        }

                        dotFileListMoudle.setHaveRecord(haveRecord);
                        if (haveRecord) {//有录音的情况下才保存
                            dotFileListMoudle.setVoiceTime(recordtimer.getText().toString());
                            dotFileListMoudle.setRecordpath(recordPath);
                        } else {
                            dotFileListMoudle.setVoiceTime("00:00");
                        }

                        for (int f = 0; f < pageids.size(); f++) {
                            List<LocalDot> onePageData = mSaveDotdata.get(pageids.get(f));//通过key取出多个值
                            DotPendatas dotPendatas = new DotPendatas();
                            dotPendatas.setArticalUuid(articaluuid);
                            dotPendatas.setLocalDots(onePageData);
                            mDotPendatasDao.insert(dotPendatas);
                        }
                        dotFileListMoudleDao.update(dotFileListMoudle);
                    }
                }
            } else {
                articaluuid = UUID.randomUUID().toString();
                DotFileListMoudle dotFileListMoudle = new DotFileListMoudle();
                dotFileListMoudle.setArticalUuid(articaluuid);
                dotFileListMoudle.setArticalId(localid);
                dotFileListMoudle.setTitle(articaltitle);
                dotFileListMoudle.setLablename(labels.toString());
                dotFileListMoudle.setArticaltype(articaltype);
                dotFileListMoudle.setStatus(1);
                if (TextUtils.isEmpty(dotFileListMoudle.getAddtime())) {
                    dotFileListMoudle.setAddtime(addtime);
                }
                dotFileListMoudle.setHaveRecord(haveRecord);
                if (haveRecord) {//有录音的情况下才保存
                    dotFileListMoudle.setVoiceTime(recordtimer.getText().toString());
                    dotFileListMoudle.setRecordpath(recordPath);
                } else {
                    dotFileListMoudle.setVoiceTime("00:00");
                }
                for (int f = 0; f < pageids.size(); f++) {
                    List<LocalDot> onePageData = mSaveDotdata.get(pageids.get(f));//通过key取出多个值
                    DotPendatas dotPendatas = new DotPendatas();
                    dotPendatas.setArticalUuid(articaluuid);
                    dotPendatas.setLocalDots(onePageData);
                    mDotPendatasDao.insert(dotPendatas);
                }
                dotFileListMoudleDao.insert(dotFileListMoudle);
            }
        }
        return true;
    }


    /**
     * Flags the row for background upload and as not yet uploaded, then starts UploadService with
     * the uuid and submit 0. Without a row, only the service start happens.
     */
    private void startUploadService() {//开启上传服务
        DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
        if (dotFileListMoudle != null) {
            dotFileListMoudle.setIsBackgroundUpload(true);
            dotFileListMoudle.setIsUpload(false);
            dotFileListMoudleDao.update(dotFileListMoudle);
        }
        Intent intent = new Intent(this, UploadService.class);
        Bundle bundle = new Bundle();
        bundle.putString("articaluuid", articaluuid);
        bundle.putInt("submit", 0);
        intent.putExtras(bundle);
        startService(intent);
    }

    private long timme;

    /**
     * Uploads the audio file. On success the reply's data field becomes recordUrl and sendData
     * builds the note upload; a failure ends in failDo.
     */
    private void commitRecord(String Path) {
        com.almemex.tools.upload upload = new com.almemex.tools.upload();
        upload.SetSendImageListener(new com.almemex.tools.upload.SendImageListener() {
            @Override
            public void onSuccess(Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    recordUrl = jsonObject.getString("data");
                    Log.e("lpf", recordUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    failDo(4);
                }
                sendData();
                Log.e("lpf", "录音上传成功");
            }

            @Override
            public void onFailure(String s) {
                failDo(5);
                Log.e("lpf", "录音上传失败");
            }
        });
        upload.upRecord(Path);
    }

    /**
     * Comma-joined label ids, sent as label.
     */
    private String sendlabel;//提交的label
    /**
     * Collects the label ids and the per-page stroke strings, dropping the leading ";" of each:
     * ";1 2,3 4;5 6" becomes "1 2,3 4;5 6" in dotRecg. It then calls upLoad with empty content.
     */
    private void sendData() {
        try {
            if (sendlabel == null)
                sendlabel = "";
            for (int i = 0; i < labels.length(); i++) {
                JSONObject js = new JSONObject(labels.getString(i));
                idsbuffer.append(js.get("id") + ",");
            }
            if (idsbuffer.length() > 0) {
                sendlabel = idsbuffer.substring(0, idsbuffer.length() - 1);
            }
            List<String> strokes_datas = new ArrayList<String>();
            for (Integer key : buffers.keySet()) {
                String strokes_data = buffers.get(key).toString();
                String strokes_data2 = strokes_data.substring(1);
                strokes_datas.add(strokes_data2);
                dotRecg.put(key + "", strokes_data2);
            }
            upLoad("");
        } catch (Exception e) {
            e.printStackTrace();
            failDo(11);
        }
    }

    /**
     * Page id to handwriting strings, for the handpat field.
     */
    private JSONObject dotRecg = new JSONObject();//点 的集合


    /**
     * Page id to whole-unit strings from dotIntegers, for the eraser field.
     */
    private JSONObject eraserRecg = new JSONObject();//点 的集合

    /**
     * Builds the note JSON and its signature. The signed text joins key and value for every
     * non-empty field in a fixed order: compositionid, type, title, content, imgurl, label,
     * videourl, submit, eraser, handpat, writercgflag, articaluuid, addtime, totaltimestring. For
     * example it starts "compositionid12type1title...". Adding, dropping or reordering a field
     * changes the sign. The data map then goes to doUpload.
     */
    private void upLoad(String result) {
        StringBuffer sendContent = new StringBuffer();
        try {
            for (Integer key : dotIntegers.keySet()) {
                String strokes_data = dotIntegers.get(key).toString();
                String strokes_data2 = strokes_data.substring(1);
                eraserRecg.put(key + "", strokes_data2);
            }
        } catch (Exception e) {
            e.printStackTrace();
            failDo(9);
        }
        // URL-encoding an empty result gives an empty string, so content is left out of the signed
        // text.
        String encoded = URLEncoder.encode(result);
        long timel = System.currentTimeMillis();
        if (articaltitle == null || TextUtils.isEmpty(articaltitle)) {
            articaltitle = getFormatedDateTime(timel);
        }
        datas = new JSONObject();
        try {
            datas.put("compositionid", localid);
            datas.put("type", articaltype);
            datas.put("title", articaltitle);
            datas.put("content", encoded);
            datas.put("imgurl", imageUrl);//所有图片用~隔开
            datas.put("label", sendlabel);
            datas.put("videourl", recordUrl);
            datas.put("submit", 0);
            datas.put("eraser", eraserRecg.toString());
            datas.put("handpat", dotRecg.toString());
            datas.put("writercgflag", "0");
            datas.put("articaluuid", this.articaluuid);
            datas.put("addtime", this.addtime);
            if ((recordPath != null && !TextUtils.isEmpty(recordPath)) || (recordUrl != null && !TextUtils.isEmpty(recordUrl))) {
                datas.put("totaltimestring", recordtimer.getText().toString());
            } else {
                datas.put("totaltimestring", "00:00");
            }

            String compositionid = datas.getString("compositionid");
            if (compositionid != null && !TextUtils.isEmpty(compositionid)) {
                sendContent.append("compositionid");
                sendContent.append(compositionid);
            }
            // getString turns the numeric type and submit values into their text form, so they are
            // signed as digits.
            String type = datas.getString("type");
            if (type != null && !TextUtils.isEmpty(type)) {
                sendContent.append("type");
                sendContent.append(type);
            }
            String title = datas.getString("title");
            if (title != null && !TextUtils.isEmpty(title)) {
                sendContent.append("title");
                sendContent.append(title);
            }
            String content = datas.getString("content");
            if (content != null && !TextUtils.isEmpty(content)) {
                sendContent.append("content");
                sendContent.append(content);
            }
            String imgurl = datas.getString("imgurl");
            if (imgurl != null && !TextUtils.isEmpty(imgurl)) {
                sendContent.append("imgurl");
                sendContent.append(imgurl);
            }
            String label = datas.getString("label");
            if (label != null && !TextUtils.isEmpty(label)) {
                sendContent.append("label");
                sendContent.append(label);
            }

            String videourl = datas.getString("videourl");
            if (videourl != null && !TextUtils.isEmpty(videourl)) {
                sendContent.append("videourl");
                sendContent.append(videourl);
            }
            String submit = datas.getString("submit");
            if (submit != null && !TextUtils.isEmpty(submit)) {
                sendContent.append("submit");
                sendContent.append(submit);
            }
            String eraser = datas.getString("eraser");
            if (eraser != null && !TextUtils.isEmpty(eraser)) {
                sendContent.append("eraser");
                sendContent.append(eraser);
            }
            String handpat = datas.getString("handpat");
            if (handpat != null && !TextUtils.isEmpty(handpat)) {
                sendContent.append("handpat");
                sendContent.append(handpat);
            }
            String writeRcgFlag = datas.getString("writercgflag");
            if (writeRcgFlag != null && !TextUtils.isEmpty(writeRcgFlag)) {
                sendContent.append("writercgflag");
                sendContent.append(writeRcgFlag);
            }
            String articaluuid = datas.getString("articaluuid");
            if (articaluuid != null && !TextUtils.isEmpty(articaluuid)) {
                sendContent.append("articaluuid");
                sendContent.append(articaluuid);
            }
            String addtime = datas.getString("addtime");
            if (addtime != null && !TextUtils.isEmpty(addtime)) {
                sendContent.append("addtime");
                sendContent.append(addtime);
            }
            String totaltimestring = datas.getString("totaltimestring");
            if (totaltimestring != null && !TextUtils.isEmpty(totaltimestring)) {
                sendContent.append("totaltimestring");
                sendContent.append(totaltimestring);
            }


            contentstr = sendContent.toString();
            Log.e("lpf", contentstr);
            Log.e("lpf", datas.toString());
            SignTools signTools = new SignTools(this);
            long time = System.currentTimeMillis();
            final String token = sp.getString("token", "");
            // The signature covers the joined text with the current time, which is also sent as
            // starttime.
            sign = signTools.generateSign(time, contentstr);
            properties = new HashMap<>();
            properties.put("sign", sign);
            properties.put("starttime", time + "");
            properties.put("token", token);
            datamap = new HashMap<>();
            datamap.put("data", datas.toString());
            doUpload();
        } catch (JSONException e) {
            e.printStackTrace();
            failDo(10);
        }
    }

    private Map<String, String> datamap;

    /**
     * Posts the data map with the signed headers to sendDataUrl. On success it starts
     * UploadService, marks the row uploaded and closes the screen; a failure goes to failDo.
     */
    private void doUpload() {
        UploadFileTools uploadFileTools = new UploadFileTools();
        uploadFileTools.post_file(Constants.sendDataUrl, datamap, dotzip, properties, new UploadFileTools.postListener() {
            @Override
            public void onsuccess(String res) {
                runOnUiThread(() -> {
                    uploadCode = res;
                    Toast.makeText(WriteActivity3.this, "数据保存成功", Toast.LENGTH_SHORT).show();
                    startUploadService();
                    DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
                    if (dotFileListMoudle != null) {
                        dotFileListMoudle.setIsUpload(true);
                        dotFileListMoudleDao.update(dotFileListMoudle);
                    }
                    intent.putExtra("backcommit", "backcommit");
                    setResult(2, intent);
                    finish();
                });
            }

            @Override
            public void onfail() {
                failDo(12);
            }
        });
    }

    /**
     * Common failure path, posted to the UI thread. It clears the save and image-upload state,
     * hides the overlay, marks the row not uploaded, closes with backcommit and shows the code.
     * The codes name the step: 1 dot JSON, 4 and 5 recording, 7 and 8 images, 9 eraser strings, 10
     * upload JSON, 11 stroke strings, 12 the post.
     */
    private void failDo(int code) {
        runOnUiThread(() -> {
            isSaving = false;
            commitCount = 0;
            imgpaths = new JSONArray();
            gif_progress.setVisibility(View.GONE);
            DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
            if (dotFileListMoudle != null) {
                dotFileListMoudle.setIsUpload(false);
                dotFileListMoudleDao.update(dotFileListMoudle);
            }
            intent.putExtra("backcommit", "backcommit");
            setResult(2, intent);
            finish();
            Toast.makeText(WriteActivity3.this, "数据保存失败>>>>" + code, Toast.LENGTH_SHORT).show();
        });
    }

    private boolean istitleOrlabelChange = false;

    /**
     * Default title built from a timestamp: month and day with hour and minute, in the default
     * time zone.
     */
    public String getFormatedDateTime(long dateTime) {
        String pattern = "MM月dd日 HH:mm";
        SimpleDateFormat sDateFormat = new SimpleDateFormat(pattern);
        return sDateFormat.format(new Date(dateTime + 0));
    }

    /**
     * Orders uploaded images by the number before the first dot of their filename, so "10.png"
     * comes after "2.png", then joins their URLs with ~ into imageUrl. A missing filename sorts as
     * 0.
     */
    private void imgSort(JSONArray jsonArray) {
        List<JSONObject> imglist = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                imglist.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.e("lpf", "排序前》》》" + imglist.toString());
        Collections.sort(imglist, (o1, o2) -> {
            int page1 = 0, page2 = 0;
            try {
                page1 = Integer.valueOf(o1.getString("filename").split("\\.")[0]);
                page2 = Integer.valueOf(o2.getString("filename").split("\\.")[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return page1 - page2;
        });
        Log.e("lpf", "排序后》》》" + imglist.toString());
        for (int i = 0; i < imglist.size(); i++) {
            try {
                imgPathBuffer.append(imglist.get(i).getString("imgurl") + "~");
                String imageUrltemp = imgPathBuffer.toString();
                imageUrl = imageUrltemp.substring(0, imageUrltemp.length() - 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Colour popup callback; values 0 to 7 go to SetColor and anything else is ignored.
     */
    @Override
    public void color(int color) {
        switch (color) {
            case 0:
                SetColor(0);
                break;
            case 1:
                SetColor(1);
                break;
            case 2:
                SetColor(2);
                break;
            case 3:
                SetColor(3);
                break;
            case 4:
                SetColor(4);
                break;
            case 5:
                SetColor(5);
                break;
            case 6:
                SetColor(6);
                break;
            case 7:
                SetColor(7);
                break;
            default:
                break;
        }
    }

    /**
     * penColorType changes at once on the calling thread, while gPenColor and the icon change on
     * the UI thread. From the UI thread both happen immediately; from another thread, segments
     * drawn before the post runs still use the old colour. An unknown type keeps the old colour
     * but still updates penColorType.
     */
    private void SetColor(int type) {
        penColorType = type;
        runOnUiThread(() -> {
            switch (type) {
                case 0:
                    gPenColor = "#000000";
                    color_select.setBackgroundResource(R.mipmap.black);
                    break;
                case 1:
                    gPenColor = "#FFC739DD";
                    color_select.setBackgroundResource(R.mipmap.purple);
                    break;
                case 2:
                    gPenColor = "#FF127EFC";
                    color_select.setBackgroundResource(R.mipmap.blue);
                    break;
                case 3:
                    gPenColor = "#FF09D0EA";
                    color_select.setBackgroundResource(R.mipmap.wathetblue);
                    break;
                case 4:
                    gPenColor = "#FF53D769";
                    color_select.setBackgroundResource(R.mipmap.green);
                    break;
                case 5:
                    gPenColor = "#FFFDD02F";
                    color_select.setBackgroundResource(R.mipmap.yellow);
                    break;
                case 6:
                    gPenColor = "#FFFF8F21";
                    color_select.setBackgroundResource(R.mipmap.brown);
                    break;
                case 7:
                    gPenColor = "#FFFD2F43";
                    color_select.setBackgroundResource(R.mipmap.red);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Inverse of calculateDot in whole pen units, rounded down: 296.5 px with BG_WIDTH 1000 gives
     * 296.5 * 119.44 / 1000, about 35.41, so 35.
     */
    public int toIntegerX(float px) {
        float f = px - A5_X_OFFSET;
        float ax = (float) (A5_WIDTH / XDIST_PERUNIT);
        return (int) Math.floor(f * ax / BG_WIDTH);
    }

    public int toIntegerY(float py) {
        float f = py - A5_Y_OFFSET;
        float ay = (float) (A5_HEIGHT / YDIST_PERUNIT);
        return (int) Math.floor(f * ay / BG_HEIGHT);
    }

    /**
     * Eraser sizes 1 to 3 map to radius 10, 20 and 30. The size itself goes to the DrawView, and
     * eraser mode stays on until eraserUselect.
     */
    @Override
    public void eraserSelect(int eraser) {
        if (eraser == 1) {
            eraserRadius = 10;
        } else if (eraser == 2) {
            eraserRadius = 20;
        } else if (eraser == 3) {
            eraserRadius = 30;
        }
        eraserMode = true;
        eraserSize = eraser;
        setEraser();
        eraser_select.setBackgroundResource(R.mipmap.eraser_select);
    }

    @Override
    public void eraserUselect() {
        eraserRadius = 0;
        eraserMode = false;
        eraserSize = 0;
        setEraser();
        eraser_select.setBackgroundResource(R.mipmap.eraser_unselect);
    }

    /**
     * Configures only the current page's DrawView, so every page switch calls this again.
     * Intercept is turned off in eraser mode so finger moves erase instead of scrolling.
     */
    private void setEraser() {
        draw_contains.setIntercept(!eraserMode);
        if (draws.get(mCurpageid) != null) {
            draws.get(mCurpageid).drawView.setPageId(mCurpageid);
            draws.get(mCurpageid).drawView.setEraserMode(eraserMode);
            draws.get(mCurpageid).drawView.setEraserSize(eraserSize);
        }
    }

    /**
     * Menu callback for recognition. It filters out erased strokes, refuses when no page has
     * strokes left, and saves the current page's picture. It then passes the strokes through
     * DataHolder, and the page images in pathlist order, to HandWriteRecgnizeActivity3.
     */
    @Override
    public void WriteRecgnize() {
        generateWriteRecgData();
        List<String> writeArrs;
        if (newwriterecgMap != null) {
            if (newwriterecgMap.size() <= 0) {
                Toast.makeText(this, "没有数据", Toast.LENGTH_SHORT).show();
                return;
            }
            writeArrs = new ArrayList<>();
            for (Integer pageid : newwriterecgMap.keySet()) {
                writeArrs.add(newwriterecgMap.get(pageid));
            }
        } else {
            writeArrs = new ArrayList<>();
            for (Integer pageid : writerecgMap.keySet()) {
                writeArrs.add(writerecgMap.get(pageid));
            }
        }
        saveAllPictures();
        List<String> paths = new ArrayList<>();
        for (Integer pageid : pathlist.keySet()) {
            paths.add(pathlist.get(pageid));
        }
        Intent intent = new Intent(this, HandWriteRecgnizeActivity3.class);
        intent.putExtra("pathlist", (Serializable) paths);
        DataHolder.getInstance().save("handrecPendatas", writeArrs);
        intent.putExtra("width", (int) mWidth);
        intent.putExtra("height", (int) mHeight);
        intent.putExtra("scriptType", "Text");
        intent.putExtra("languages", "zh_CN");
        startActivity(intent);
    }

    // 去掉被橡皮擦擦过的笔画
    public void generateWriteRecgData() {
        // For each page, walks its eraser dots in order and groups them, from a type 0 dot to a
        // type 2 dot, into one eraser stroke. When a group closes, every stroke not yet marked is
        // tested against it, and only the unmarked strokes are kept. Pages without recognition
        // strokes are left out of the new map.
        newwriterecgMap = new LinkedHashMap<>();
        List<DotData> eraserStroke = null;
        for (int i = 0; i < pageids.size(); i++) {
            List<DotData> eraserdots = this.eraserdot.get(pageids.get(i));
            List<Integer> containStrokes = new ArrayList<>();
            try {
                String pagewriterecg = writerecgMap.get(pageids.get(i));
                if (!TextUtils.isEmpty(pagewriterecg)) {
                    JSONArray pagearray = new JSONArray(pagewriterecg);
                    int strokelength = pagearray.length();
                    JSONArray jsStroke = new JSONArray();
                    // ArrayListMultimap.get returns an empty list for a page without eraser dots,
                    // so such a page keeps all its strokes.
                    for (DotData eraserdot : eraserdots) {
                        if (eraserdot.dotType == 0) {
                            eraserStroke = new ArrayList<>();
                            eraserStroke.add(eraserdot);
                        } else if (eraserdot.dotType == 2) {
                            eraserStroke.add(eraserdot);
                            for (int k = 0; k < strokelength; k++) {
                                if (!containStrokes.contains(k)) {
                                    JSONObject jsonObject = new JSONObject(pagearray.getString(k));
                                    String[] xarr = jsonObject.getString("x").split(",");
                                    String[] yarr = jsonObject.getString("y").split(",");
                                    boolean isIntersect = isIntersect(xarr, yarr, eraserStroke);
                                    if (isIntersect) {
                                        containStrokes.add(k);
                                    }
                                }
                            }
                        } else {
                            eraserStroke.add(eraserdot);
                        }
                    }
                    for (int j = 0; j < strokelength; j++) {
                        if (!containStrokes.contains(j)) {
                            jsStroke.put(pagearray.get(j));
                        }
                    }
                    newwriterecgMap.put(pageids.get(i), jsStroke.toString());
                    Log.e("lpf", "往好处呢过");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.e("lpf", "llll>>>" + newwriterecgMap.size());
    }

    /**
     * True when any stroke point lies less than 10 pixels on both axes from any eraser point, a
     * square test. Stroke point 100,200 against eraser point 108,191 gives differences 8 and 9 and
     * matches; against 100,210 the difference of 10 in y does not.
     */
    public boolean isIntersect(String[] xarr, String[] yarr, List<DotData> eraserstroke) {
        int eraserlength = eraserstroke.size();
        for (int i = 0; i < xarr.length; i++) {
            int x = Integer.parseInt(xarr[i]);
            int y = Integer.parseInt(yarr[i]);
            for (int j = 0; j < eraserlength; j++) {
                DotData eraserdot = eraserstroke.get(j);
                int ex = (int) eraserdot.getX();
                int ey = (int) eraserdot.getY();
                int sx = Math.abs(ex - x);
                int sy = Math.abs(ey - y);
                if (sx < 10 && sy < 10) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Menu delete. A new note is removed locally, and the screen closes asking the caller to
     * refresh offline data. An existing note is refused while its background upload is pending;
     * otherwise its server id is refreshed from the row and deleteFromNet removes it from the
     * server and then locally.
     */
    @Override
    public void Clear() {
        if (isCreate == 0) {
            DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
            if (dotFileListMoudle != null) {
                dotFileListMoudleDao.delete(dotFileListMoudle);
            }
            List<DotPendatas> list = mDotPendatasDao.queryBuilder().where(DotPendatasDao.Properties.ArticalUuid.eq(articaluuid)).build().list();
            if (list != null) {
                for (DotPendatas dotPendatas : list) {
                    mDotPendatasDao.delete(dotPendatas);
                }
            }
            Toast.makeText(this, "笔迹删除成功", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra("refreshOffline", "refreshOffline");
            setResult(2, intent);
            finish();
        } else if (isCreate == 1) {
            DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
            if (dotFileListMoudle != null) {
                if (!dotFileListMoudle.getIsUpload()) {
                    Toast.makeText(this, "数据后台处理中，请稍后打开再试", Toast.LENGTH_SHORT).show();
                    return;
                }
                localid = dotFileListMoudle.getArticalId();
            }
            deleteFromNet();
        }
    }

    /**
     * DrawView reports each eraser dot here. The dot is filed under the current page twice: as
     * DotData for the recognition filter, and as a LocalDot with isEraser 1, so saving and replay
     * keep the erasing.
     */
    @Override
    public void eraserDots(DotData eraserDot) {
        isEdit = true;
        isErase = true;
        eraserDot.getPageID();
        toIntegerX(eraserDot.getX());
        toIntegerY(eraserDot.getY());
        eraserdot.put(mCurpageid, eraserDot);
        LocalDot localDot = new LocalDot();
        localDot.setIsEraser(1);
        localDot.setDotType(eraserDot.getDotType());
        localDot.setEraserType(eraserDot.getEraserType());
        localDot.setX(eraserDot.getX());
        localDot.setY(eraserDot.getY());
        localDot.setPageID(eraserDot.pageID);
        synchronized (mSaveDotdata) {
            mSaveDotdata.put(mCurpageid, localDot);
        }
    }

    /**
     * Share popup action: saves the current page's picture into the system gallery as well.
     */
    @Override
    public void savePicture() {
        isSavepicture = true;
        saveAllPictures();
    }

    /**
     * Snapshots and saves one page to the database on a new thread; nothing happens before the
     * first page exists.
     */
    private void saveLastPictures(int pageid) {
        Log.e("======", "saveLastPictures: " + pageid);
        if (mCurpageid != -1) {
            new Thread(() -> saveLastPicCode(pageid)).start();
        }
    }

    /**
     * Saves one page. It snapshots the page view to a PNG, stores its dots, stroke strings and
     * picture in pageDataMap, and rewrites its database rows, creating or updating the note row.
     * It first assigns a uuid if the note has none. This can run on a worker thread and reads
     * fields that the UI thread writes.
     */
    private void saveLastPicCode(int pageid) {
        if (TextUtils.isEmpty(articaluuid)) {
            articaluuid = UUID.randomUUID().toString();
        }
        Log.e("===", "saveLastPicCode: " + pageid + ",," + articaluuid);
        if (!mSavedPageids.contains(pageid)) {
            mSavedPageids.add(pageid);
        }
        // A page missing from pageids gives -1. getChildAt then returns null and no picture is
        // taken, but the rows are still written.
        int index = pageids.indexOf(pageid);
        if (index <= ll_contains.getChildCount()) {
            loadBitmapFromView(ll_contains.getChildAt(index), pageid);
            String strokes_data2 = "";
            // The strings lose their leading ";" before storage; a page without strokes stores an
            // empty string.
            if (buffers.get(pageid) != null) {
                String strokes_data = buffers.get(pageid).toString();
                strokes_data2 = strokes_data.substring(1);
            }
            String eraserRecg = "";
            if (dotIntegers.get(pageid) != null) {
                String eraserRecgtm = dotIntegers.get(pageid).toString();
                eraserRecg = eraserRecgtm.substring(1);
            }
            // LinkedListMultimap.get returns a live view of the page's dots. It is copied here so
            // the PageData and the rows below keep a snapshot that later dots do not change; the
            // UI thread adds dots under the same lock while a page switch saves on a worker thread.
            ArrayList<LocalDot> pageDots;
            synchronized (mSaveDotdata) {
                pageDots = new ArrayList<>(mSaveDotdata.get(pageid));
            }
            PageData pageData = new PageData();
            pageData.setDots(pageDots);
            pageData.setPicPath(pathlist.get(pageid));
            pageData.setWriteRecgize(strokes_data2);
            pageData.setEraserRecgize(eraserRecg);
            pageDataMap.put(pageid, pageData);
            DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
            Log.e("=====", "start write database");
            if (dotFileListMoudle != null) {
                // A new note's "0" never replaces a server id the row may already hold.
                if (!"0".equals(localid)) {
                    dotFileListMoudle.setArticalId(localid);
                }
                dotFileListMoudle.setTitle(articaltitle);
                dotFileListMoudle.setLablename(labels.toString());
                dotFileListMoudle.setArticaltype(articaltype);
                dotFileListMoudle.setStatus(1);
                dotFileListMoudle.setSubmit(0);
                ArrayList<String> list2 = new ArrayList<>();
                for (Integer i : pageids) {
                    list2.add(String.valueOf(i));
                }
                dotFileListMoudle.setPageIds(list2);
                if (TextUtils.isEmpty(dotFileListMoudle.getAddtime())) {
                    dotFileListMoudle.setAddtime(addtime);
                }
                dotFileListMoudle.setHaveRecord(haveRecord);
                if (haveRecord) {
                    dotFileListMoudle.setVoiceTime(recordtimer.getText().toString());
                    dotFileListMoudle.setRecordpath(recordPath);
                } else {
                    dotFileListMoudle.setVoiceTime("00:00");
                }
                // The image path list merges the row's list with every PNG written this session,
                // keeping each path once; all of them are marked selected.
                List<String> pathList = dotFileListMoudle.getImgPaths();
                List<String> paths = new ArrayList<>();
                if (pathList != null) {
                    paths.addAll(pathList);
                }
                for (String imgPath : imgPaths) {
                    if (!paths.contains(imgPath)) {
                        paths.add(imgPath);
                    }
                }
                dotFileListMoudle.setImgPaths(paths);
                dotFileListMoudle.setSelectImgPaths(paths);
                dotFileListMoudle.setUnselectImgPaths(new ArrayList<>());
                List<LocalDot> onePageData = pageDots;
                Log.e("[[[[[[", "saveLastPicCode: " + onePageData.size());
                // 每2000个点分一段存储
                int chunkCount;
                // chunkCount is the dot count divided by 2000, rounded up. 4500 dots give 3 rows
                // holding dots 0-1999, 2000-3999 and 4000-4499; exactly 4000 give 2; 0 give none.
                if (onePageData.size() % 2000 == 0) {
                    chunkCount = onePageData.size() / 2000;
                } else {
                    chunkCount = onePageData.size() / 2000 + 1;
                }
                // The page's old rows are deleted first so the save replaces them; a page with no
                // dots ends up with no rows.
                List<DotPendatas> pendatasList = mDotPendatasDao.queryBuilder().where(DotPendatasDao.Properties.ArticalUuid.eq(articaluuid), DotPendatasDao.Properties.Pageid.eq(pageid)).build().list();
                if (pendatasList != null && pendatasList.size() != 0) {
                    for (DotPendatas dotPendatas1 : pendatasList) {
                        mDotPendatasDao.delete(dotPendatas1);
                        Log.e("[[[[[", "delete: ");
                    }
                }
                for (int i = 0; i < chunkCount; i++) {
                    List<LocalDot> chunk = onePageData.subList(i * 2000, Math.min((i + 1) * 2000, onePageData.size()));
                    DotPendatas dotPendatas = new DotPendatas();
                    dotPendatas.setArticalUuid(articaluuid);
                    dotPendatas.setPageid(pageid);
                    // pageindex is the page's position in pageids, the order checkArticalInfo
                    // replays in.
                    dotPendatas.setPageindex(index);
                    dotPendatas.setPendatas(writerecgMap.get(pageid));
                    dotPendatas.setEraserRecgize(eraserRecg);
                    dotPendatas.setWriteRecgize(strokes_data2);
                    dotPendatas.setLocalDots(chunk);
                    Log.e("[[[[[", "insert: ");
                    mDotPendatasDao.insert(dotPendatas);
                }
                Log.e("=====", "end write database");
                dotFileListMoudleDao.update(dotFileListMoudle);
            } else {
                Log.e("=====", "start write database222");
                DotFileListMoudle dotFileListMoudles = new DotFileListMoudle();
                dotFileListMoudles.setArticalUuid(articaluuid);
                if (!"0".equals(localid)) {
                    dotFileListMoudles.setArticalId(localid);
                }
                dotFileListMoudles.setTitle(articaltitle);
                dotFileListMoudles.setLablename(labels.toString());
                dotFileListMoudles.setArticaltype(articaltype);
                dotFileListMoudles.setStatus(1);
                dotFileListMoudles.setSubmit(0);
                ArrayList<String> list2 = new ArrayList<>();
                for (Integer i : pageids) {
                    list2.add(String.valueOf(i));
                }
                dotFileListMoudles.setPageIds(list2);
                if (TextUtils.isEmpty(dotFileListMoudles.getAddtime())) {
                    dotFileListMoudles.setAddtime(addtime);
                }
                dotFileListMoudles.setHaveRecord(haveRecord);
                List<String> pathList = dotFileListMoudles.getImgPaths();
                List<String> paths = new ArrayList<>();
                if (pathList != null) {
                    paths.addAll(pathList);
                }
                for (String imgPath : imgPaths) {
                    if (!paths.contains(imgPath)) {
                        paths.add(imgPath);
                    }
                }
                dotFileListMoudles.setImgPaths(paths);
                dotFileListMoudles.setSelectImgPaths(paths);
                dotFileListMoudles.setUnselectImgPaths(new ArrayList<>());
                if (haveRecord) {
                    dotFileListMoudles.setVoiceTime(recordtimer.getText().toString());
                    dotFileListMoudles.setRecordpath(recordPath);
                } else {
                    dotFileListMoudles.setVoiceTime("00:00");
                }
                List<LocalDot> onePageData = pageDots;
                Log.e("]]]]]]", "saveLastPicCode: " + onePageData.size());
                int chunkCount;
                if (onePageData.size() % 2000 == 0) {
                    chunkCount = onePageData.size() / 2000;
                } else {
                    chunkCount = onePageData.size() / 2000 + 1;
                }
                List<DotPendatas> pendatasList = mDotPendatasDao.queryBuilder().where(DotPendatasDao.Properties.ArticalUuid.eq(articaluuid), DotPendatasDao.Properties.Pageid.eq(pageid)).build().list();
                if (pendatasList != null && pendatasList.size() != 0) {
                    for (DotPendatas dotPendatas1 : pendatasList) {
                        mDotPendatasDao.delete(dotPendatas1);
                    }
                }
                for (int i = 0; i < chunkCount; i++) {
                    List<LocalDot> chunk = onePageData.subList(i * 2000, Math.min((i + 1) * 2000, onePageData.size()));
                    DotPendatas dotPendatas = new DotPendatas();
                    dotPendatas.setArticalUuid(articaluuid);
                    dotPendatas.setPageid(pageid);
                    dotPendatas.setPageindex(index);
                    dotPendatas.setPendatas(writerecgMap.get(pageid));
                    dotPendatas.setEraserRecgize(eraserRecg);
                    dotPendatas.setWriteRecgize(strokes_data2);
                    dotPendatas.setLocalDots(chunk);
                    mDotPendatasDao.insert(dotPendatas);
                }
                Log.e("=====", "end write database222");
                dotFileListMoudleDao.insert(dotFileListMoudles);
            }
            // The gallery flag lasts for one save only.
            isSavepicture = false;
        }
    }

    /**
     * Saves only the current page; other pages are saved when the pen or scrolling leaves them.
     */
    private void saveAllPictures() {
        saveLastPicCode(mCurpageid);
    }

    /**
     * Saves the current page, then builds <localid>.pdf under almemex from every page picture in
     * pathlist order, and shows the path when done.
     */
    @Override
    public void savePdf() {
        String filename = localid + ".pdf";
        String pdfpath = Environment.getExternalStorageDirectory().getPath() + File.separator + "almemex"
                + File.separator + filename;
        saveAllPictures();
        List<String> paths = new ArrayList<>();
        for (Integer pageid : pathlist.keySet()) {
            paths.add(pathlist.get(pageid));
        }
        GeneratePdfTools generatePdfTools = new GeneratePdfTools();
        generatePdfTools.setSavePdfFinishListener(() -> Toast.makeText(this, "PDF保存路径：" + pdfpath, Toast.LENGTH_SHORT).show());
        generatePdfTools.generatePdf(paths, pdfpath);
    }

    /**
     * Shares all page pictures with scene 0.
     */
    @Override
    public void shareFriend() {
        share(0, "", "wechat");
    }

    /**
     * Shares all page pictures with scene 1.
     */
    @Override
    public void shareFriendCircle() {
        share(1, "", "wechat");
    }

    /**
     * Saves the current page, then shares every page picture in pathlist order.
     */
    private void share(int scene, String text, String mType) {
        saveAllPictures();
        ShareWXUtils shareManager = new ShareWXUtils(this);
        List<String> imgfilelist = new ArrayList<>();
        for (Integer pageid : pathlist.keySet()) {
            imgfilelist.add(pathlist.get(pageid));
        }
        shareManager.setShareImage(scene, imgfilelist, text, mType);
    }

    @Override
    public void playRecord() {
        if (!isRecording) {
            saveAllPictures();
            List<String> paths = new ArrayList<>();
            for (Integer pageid : pathlist.keySet()) {
                paths.add(pathlist.get(pageid));
            }
            Intent intent = new Intent(this, PlayRecordActivity.class);
            if (TextUtils.isEmpty(recordPath) && TextUtils.isEmpty(recordUrl)) {
                Toast.makeText(this, "没有录音播放", Toast.LENGTH_SHORT).show();
            } else {
                intent.putExtra("articaluuid", articaluuid);
                if (!TextUtils.isEmpty(recordPath)) {
                    if (!recordPath.contains("hjxaudio")) {
                        recordUrl = recordPath;
                        if (!recordPath.startsWith("http://")) {
                            recordUrl = "http://" + recordPath;
                        }
                        intent.putExtra("recordUrl", recordUrl);
                        intent.putExtra("articaltitle", articaltitle);
                        intent.putExtra("imgpaths", (Serializable) paths);
                        intent.putExtra("articalid", localid);
                        startActivityForResult(intent, DELETE_RECORD);
                    } else {
                        intent.putExtra("recordpath", recordPath);
                        intent.putExtra("recordUrl", recordUrl);
                        intent.putExtra("articaltitle", articaltitle);
                        intent.putExtra("imgpaths", (Serializable) paths);
                        intent.putExtra("articalid", localid);
                        startActivityForResult(intent, DELETE_RECORD);
                    }
                } else if (!TextUtils.isEmpty(recordUrl)) {
                    if (!recordUrl.startsWith("http://")) {
                        recordUrl = "http://" + recordUrl;
                    }
                    if ("http://1".equals(recordUrl)) {
                        Toast.makeText(this, "没有录音播放", Toast.LENGTH_SHORT).show();
                    } else {
                        intent.putExtra("recordUrl", recordUrl);
                        intent.putExtra("articaltitle", articaltitle);
                        intent.putExtra("imgpaths", (Serializable) paths);
                        intent.putExtra("articalid", localid);
                        startActivityForResult(intent, DELETE_RECORD);
                    }
                } else {
                    Toast.makeText(this, "没有录音播放", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(this, "正在录音", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hands the live dot multimap itself to PlaybackActivity through DataHolder; onDestroy clears
     * the entry.
     */
    @Override
    public void playback() {
        Intent intent = new Intent(this, PlaybackActivity.class);
        DataHolder.getInstance().save("playbackdots", mSaveDotdata);
        startActivity(intent);
    }

    @Override
    public void continueRecord() {
        DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
        if (dotFileListMoudle != null) {
            String recordpath = dotFileListMoudle.getRecordpath();
            if (TextUtils.isEmpty(recordpath) || recordpath.contains("hjxaudio")) {
                recordPath = recordpath;
                deleteRecord();
                return;
            }
            if (!recordpath.startsWith("http://")) {
                recordUrl = "http://" + recordpath;
            }
            if (!dotFileListMoudle.getIsUpload()) {
                Toast.makeText(this, "数据后台处理中，请稍后打开再试", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        deleteRecord();
    }

    private void deleteRecord() {
        isEdit = true;
        if (!TextUtils.isEmpty(recordUrl) && !"1".equals(recordUrl) && !"http://1".equals(recordUrl)) {
            Map<String, String> properties = new HashMap<>();
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("compositionid", localid);
            String signStr = "compositionid" + localid;
            SignTools signTools = new SignTools(this);
            long time = System.currentTimeMillis();
            String token = sp.getString("token", "");
            String sign = signTools.generateSign(time, signStr);
            properties.put("sign", sign);
            properties.put("starttime", "" + time);
            properties.put("token", token);
            UploadFileTools uploadFileTools = new UploadFileTools();
            uploadFileTools.post_file(Constants.deleteRecord, dataMap, null, properties, new UploadFileTools.postListener() {
                @Override
                public void onsuccess(String res) {
                    runOnUiThread(() -> {
                        Toast.makeText(WriteActivity3.this, "录音删除成功", Toast.LENGTH_SHORT).show();
                        intent.putExtra("backcommit", "backcommit");
                        setResult(2, intent);
                        ll_recording.setVisibility(View.GONE);
                        img_record.setVisibility(View.VISIBLE);
                        haveRecord = false;
                        recordPath = "";
                        recordUrl = "1";
                        DotFileListMoudle dotFileListMoudle1 = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
                        if (dotFileListMoudle1 != null) {
                            dotFileListMoudle1.setIsChange(true);
                            dotFileListMoudle1.setHaveRecord(false);
                            dotFileListMoudle1.setRecordpath("");
                            dotFileListMoudleDao.update(dotFileListMoudle1);
                        }
                    });
                }

                @Override
                public void onfail() {
                    runOnUiThread(() -> Toast.makeText(WriteActivity3.this, "录音删除失败", Toast.LENGTH_SHORT).show());
                }
            });
        } else if (recordPath != null && !TextUtils.isEmpty(recordPath)) {
            boolean isdeletesuccess = BLEFileUtil.deleteFile(recordPath);
            if (isdeletesuccess) {
                Toast.makeText(this, "录音删除成功", Toast.LENGTH_SHORT).show();
                ll_recording.setVisibility(View.GONE);
                img_record.setVisibility(View.VISIBLE);
                haveRecord = false;
                recordPath = "";
                recordUrl = "1";
                DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
                if (dotFileListMoudle != null) {
                    dotFileListMoudle.setIsChange(true);
                    dotFileListMoudle.setHaveRecord(false);
                    dotFileListMoudle.setRecordpath("");
                    dotFileListMoudleDao.update(dotFileListMoudle);
                }
            } else {
                Toast.makeText(this, "录音删除失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Delete-offline popup callback: closes the screen, asking the caller to refresh offline data.
     */
    @Override
    public void delete() {
        Intent intent = new Intent();
        intent.putExtra("refreshOffline", "refreshOffline");
        setResult(2, intent);
        finish();
    }

    /**
     * Set only by savePicture; makes the next page save also go to the system gallery.
     */
    private boolean isSavepicture;
    /**
     * Page index last computed by the snap handler.
     */
    private int index = -1;
    /**
     * Latest scroll offset from the scroll listener.
     */
    private int scrollX = 0;

    /**
     * Display width read in onCreate; every page background has this width.
     */
    private int screenWidth;
}
