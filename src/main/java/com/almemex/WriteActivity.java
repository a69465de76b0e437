/*
 * Shows and records strokes from a digital pen on a scaled page image, then saves, shares or
 * uploads them. Dots come from the intent extras, from a JSON file under the almemex folder, or
 * live from BluetoothLEService through the listener callbacks. ProcessDots keeps each page's dots
 * in mDotlistdata and redraws a page when the pen returns to it. ProcessEachDot maps pen
 * coordinates onto the background, draws segments into the DrawView, and records DotData objects
 * and stroke text per page. Page metrics are only set on the first window focus, so no dot is
 * drawn correctly before then. Leaving writes <localid>.txt and uploads a snapshot; commit uploads
 * every page snapshot, runs recognition, signs the data and posts it.
 */
package com.almemex;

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
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almemex.activity.MainActivity;
import com.almemex.customView.DrawView;
import com.almemex.customView.GifView;
import com.almemex.global.Constants;
import com.almemex.popuwindow.ColorsPopuwindow;
import com.almemex.service.BluetoothLEService;
import com.almemex.tools.GeneratePdfTools;
import com.almemex.tools.ShareWXUtils;
import com.almemex.tools.SignTools;
import com.almemex.tools.StatusBarTools;
import com.almemex.tools.UploadFileTools;
import com.almemex.tools.upload;

import com.google.common.collect.ArrayListMultimap;
import com.tqltech.tqlpencomm.Dot;
import com.tqltech.tqlpencomm.Dot.DotType;
import com.tqltech.tqlpencomm.PenCommAgent;
import com.tqltech.tqlpencomm.util.BLEFileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书写页面
 */
public class WriteActivity extends Activity implements View.OnClickListener, ColorsPopuwindow.ColorSelectListener, EraserPopuwindow.EraserSelectListener, MenuPopuwindow.WriteRecgnizeListener, MenuPopuwindow.ClearListener, MenuPopuwindow.SaveAndShareListener, BluetoothLEService.OnDataReceiveListener {

    /**
     * Holds the page image and the DrawView on top of it; this is the view captured by
     * loadBitmapFromView for every snapshot.
     */
    private RelativeLayout draw_layout;

    private ImageView img_back;
    private TextView tv_title;
    private LinearLayout ll_menu;
    private ImageView pen;
    private ImageView commit_data;

    private FrameLayout color_select;
    private View pen_color;
    private ImageView eraser_select;

    private EraserPopuwindow eraserPopuwindow;
    private MenuPopuwindow menuPopuwindow;
    private GradientDrawable pen_color_back;

    /**
     * Dots passed in the extras under "dots"; they are replayed once, on the first focus change,
     * after page metrics exist.
     */
    private List<Dot> dots;
    private Button data_synch_last;
    private Button data_synch_new;
    private boolean bIsReply = false;
    private int penType = 1;
    private int[] bookID = new int[]{0, 1, 100, 168};
    /**
     * Position of the current point within its stroke: 0 on pen down, raised by each move and by
     * pen up, then set back to -1.
     */
    private int gPIndex = -1;
    /**
     * False after a page change until SetBackgroundImage has sized draw_img to BG_WIDTH by
     * BG_HEIGHT, so the resize is done once per page switch.
     */
    private boolean gbSetNormal = false;
    private final boolean isSaveLog=true;
    private final String LOGPATH= Environment.getExternalStorageDirectory().getAbsolutePath()+"/TQL/";
    /**
     * ProcessEachDot divides page coordinates by A5_WIDTH / XDIST_PERUNIT, about 119.44 units, so
     * a point that far across lands at the right edge of BG_WIDTH.
     */
    private double XDIST_PERUNIT=1.524;
    private double YDIST_PERUNIT=1.524;
    /**
     * With YDIST_PERUNIT the page height works out to exactly 168 units (256.032 / 1.524), which
     * is what maps to BG_HEIGHT.
     */
    private double A5_WIDTH= 182.03333059946698;
    private double A5_HEIGHT=256.03199615478513;

    /**
     * Pixel size of the scaled page, set in onWindowFocusChanged; it is 0 until then, which would
     * map every dot to the offset corner.
     */
    private int BG_WIDTH;
    /**
     * Reference page size from Constants; only its aspect ratio and size matter here, as the
     * divisor for the fit-to-layout scale.
     */
    private int BG_REAL_WIDTH = Constants.BG_REAL_WIDTH;

    private int BG_HEIGHT;
    private int BG_REAL_HEIGHT = Constants.BG_REAL_HEIGHT;

    /**
     * Page now on screen, or -1 when none is shown yet; it keys snapshots, stroke buffers and the
     * images saved for commit, PDF and share.
     */
    private int gCurPageID = -1;
    private int gCurBookID = -1;

    private float gScale = 1;
    /**
     * Set from the pen LED colour in onReceivePenLED; drawing colour itself comes from gPenColor
     * and penColorType.
     */
    private int gColor = 6;
    /**
     * Colour string that drawInit applies to the DrawView paint; SetColor updates it.
     */
    private String gPenColor = "#000000";
    /**
     * Stroke width given to every segment drawn by drawSubFountainPen2.
     */
    private int gWidth = 1;
    private int gSpeed = 30;
    private float gOffsetX = 0;
    private float gOffsetY = 0;
    /**
     * Colour index 1 to 8, matching the cases in color(); ProcessDots stamps it onto each stored
     * dot and DotData records it.
     */
    private int penColorType = 1;
    private boolean bIsOfficeLine = false;
    private Map<Integer,DrawView> drawviews=new HashMap<>();
    /**
     * Margins that centre the scaled page inside draw_layout; added to every mapped point.
     */
    private int A5_Y_OFFSET, A5_X_OFFSET;
    private String gStrHH = "";
    /**
     * Size of draw_layout read on the first focus change; both 0 means the page metrics are still
     * unset.
     */
    public float mWidth, mHeight;
    /**
     * Counts move points in the current stroke; reset to 0 on pen up.
     */
    public int mN;
    private float mRatio;
    private boolean bLogStart = false;
    private LinearLayout ll_title;
    private RelativeLayout bottom, write_activity;
    private boolean gbCover = false;
    /**
     * Set once an offline sync has dots to fetch; onReceiveOfflineProgress only shows the progress
     * view and replays data while it is true.
     */
    private boolean startOffline = false;
    private RelativeLayout offlinedata_title;
    private LinearLayout offlinedata_bottom;
    /**
     * Pen connection state, read at creation from PenCommAgent and then kept current by
     * mGattUpdateReceiver; the pen button uses it.
     */
    private boolean isConect;
    /**
     * True while the commit flow runs; it makes commitImage call sendData instead of writing a
     * local list entry, and makes the handler post the data.
     */
    private boolean isCommit = false;
    private SaveProgressBar saveProgressBar;
    private int REQUEST_TITLE_LABEL=1;
    private SharedPreferences sp;

    private String TAG = "WriteActivity";

    private String penAddress;
    /**
     * JSON passed in the extras for an existing article; when it is non-empty, ProcessDots applies
     * each dot's stored colour instead of the current one.
     */
    private String edit;
    private String address;
    private JSONObject datas;
    private boolean isSavepicture;

    /**
     * Page id to snapshot path; a page saved twice keeps only its latest path. Commit, PDF and
     * share all read it.
     */
    private Map<Integer, String> imgpathlist = new HashMap<>();
    /**
     * Number of image uploads finished in the current batch, compared with the expected count in
     * commitImage; reset before each batch.
     */
    private int commitCount;

    private String bookType;
    private String picturepath;
    /**
     * Only index 0 is created and drawn into.
     */
    private DrawView[] bDrawl = new DrawView[2];
    private boolean drawofflinedata1;

    /**
     * Binds to BluetoothLEService and hands this activity to it with addActivity; mService is
     * cleared on disconnect so onDestroy only stops a service it still holds.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            mService = ((BluetoothLEService.LocalBinder) rawBinder).getService();
            Log.d(TAG, "onServiceConnected mService= " + mService);
            mService.addActivity(WriteActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            Log.e("lpf", "onServiceDisconnected>>>>>>>>");
            mService = null;
        }
    };

    /**
     * Which sync button was pressed; onOfflineDataNum and drawFromFile branch on them, and onStop
     * clears both.
     */
    private boolean sync_new;
    private boolean sync_last;
    private RelativeLayout data_syncn_progress;//同步数据进度
    private GifView gifImageView;

    private BluetoothLEService mService;
    private PenCommAgent bleManager;

    /**
     * Only ACTION_GATT_CONNECTED and ACTION_GATT_DISCONNECTED change anything in
     * mGattUpdateReceiver; the other actions are received and ignored.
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
     * Status bar height in pixels, or 0 when the system has no such dimension.
     */
    private int result;//获取通知栏高度


    /**
     * Sets up views, listeners, popups and the pen agent, then reads the extras to choose the
     * layout (normal, offline sync, or editing) and the article id, and finally adds the DrawView
     * over the page image.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must run before setContentView, otherwise Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Log.e("lpf", "onCreate>>>>>>>>>>>");
        View view = LayoutInflater.from(this).inflate(R.layout.activity_write, null);

        setContentView(view);
        StatusBarTools.setStatusBarColor(this, Color.parseColor("#FF2FACFA"));
        sp = getSharedPreferences("almemex", MODE_PRIVATE);
        // Reset so a fresh instance neither redraws from file nor reloads title info until the
        // extras say so.
        isCreate = -1;
        isCommit = false;
        // Created here because ProcessDots, commit and back handling all read it; the extras dots
        // are only processed after this.
        mDotlistdata = ArrayListMultimap.create();

        pen = (ImageView) findViewById(R.id.pen);
        pen.setOnClickListener(this);
        write_activity = (RelativeLayout) findViewById(R.id.write_activity);
        color_select = (FrameLayout) findViewById(R.id.color_select);
        pen_color = findViewById(R.id.pen_color);
        eraser_select = (ImageView) findViewById(R.id.eraser_select);
        color_select.setOnClickListener(this);
        eraser_select.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setOnClickListener(this);
        img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(this);
        ll_menu = (LinearLayout) findViewById(R.id.ll_menu);
        ll_menu.setOnClickListener(this);
        ll_title = (LinearLayout) findViewById(R.id.title);
        bottom = (RelativeLayout) findViewById(R.id.bottom);
        offlinedata_title = (RelativeLayout) findViewById(R.id.offlinedata_title);
        offlinedata_bottom = (LinearLayout) findViewById(R.id.offlinedata_bottom);
        commit_data = (ImageView) findViewById(R.id.commit_data);
        commit_data.setOnClickListener(this);
        eraserPopuwindow = new EraserPopuwindow(this);
        eraserPopuwindow.setEraserSelectListener(this);
        menuPopuwindow = new MenuPopuwindow(this);
        menuPopuwindow.setWriteRecgnizeListener(this);
        menuPopuwindow.setClearListener(this);
        menuPopuwindow.SetSaveAndShareListener(this);
        saveProgressBar = new SaveProgressBar(this);
        draw_layout = (RelativeLayout) super.findViewById(R.id.draw_layout);
        draw_img = (ImageView) findViewById(R.id.draw_img);
        int i = draw_layout.getChildCount();
        Log.e("mxl", ">>>>>>>>" + i);
        data_syncn_progress = (RelativeLayout) findViewById(R.id.data_syncn_progress);
        gifImageView = (GifView) findViewById(R.id.gifImageView);
        gifImageView.setMovieResource(R.drawable.progress);
        data_synch_last = (Button) findViewById(R.id.data_synch_last);
        data_synch_new = (Button) findViewById(R.id.data_synch_new);
        data_synch_last.setOnClickListener(this);
        data_synch_new.setOnClickListener(this);
        ImageView sync_back = (ImageView) findViewById(R.id.sync_back);
        sync_back.setOnClickListener(this);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Shared pen agent; its connect state picks the initial pen icon.
        bleManager = PenCommAgent.GetInstance(getApplication());
        isConect = bleManager.isConnect();
        if (isConect) {
            pen.setBackgroundResource(R.mipmap.pen_connect);
        } else {
            pen.setBackgroundResource(R.mipmap.pen);
        }
        bleManager.setXYDataFormat(1);

        result = 0;
        // getIdentifier returns 0 when the dimension is absent, so result stays 0 in that case.
        int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
        }
        boolean isgetofflinedata = false;
        edit = null;
        Bundle data = getIntent().getExtras();
        if (data != null) {
            bookType = data.getString("type");
            isgetofflinedata = data.getBoolean("isgetofflinedata");
            edit = data.getString("edit");
            dots = (List<Dot>) data.getSerializable("dots");
            picturepath = data.getString("picturepath");

        }
        // Dots handed in from elsewhere get a fresh id made from the current time in milliseconds,
        // so they are saved as a new article.
        if (dots != null) {
            localid = System.currentTimeMillis() + "";
            articaltype = 1;
        }
        if (address != null) {
            penAddress = address;
            ll_title.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.VISIBLE);
            offlinedata_title.setVisibility(View.GONE);
            offlinedata_bottom.setVisibility(View.GONE);
        }

        // Offline-sync mode hides the normal title and bottom bars and shows the sync bars; the
        // article id comes from the "id" field of the offlinedata JSON.
        if (isgetofflinedata) {
            ll_title.setVisibility(View.INVISIBLE);
            bottom.setVisibility(View.INVISIBLE);
            commit_data.setVisibility(View.INVISIBLE);
            offlinedata_title.setVisibility(View.VISIBLE);
            offlinedata_bottom.setVisibility(View.VISIBLE);
            String offlinedata;
            try {
                offlinedata = data.getString("offlinedata");

                JSONObject json = new JSONObject(offlinedata);
                localid = json.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Edit mode restores the normal bars and reads isCeate, type and id; isCreate 1 makes the
        // first focus change redraw from file, 0 only loads the title.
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
                articaltype = jsonObjectedit.getInt("type");
                localid = jsonObjectedit.getString("id");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            isShouldShow = true;
        }
        // Added with MATCH_PARENT after draw_img, so strokes are drawn over the page image.
        bDrawl[0] = new DrawView(this);
        bDrawl[0].setVcolor(Color.YELLOW);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        draw_layout.addView(bDrawl[0], param);
        drawInit();
        // Kept so SetColor can recolour the swatch without looking it up again.
        pen_color_back = (GradientDrawable) pen_color.getBackground();

    }

    /**
     * Re-creates the DrawView drawing state at screen size with the current gPenColor;
     * ProcessEachDot calls it before every dot so a colour change reaches the paint.
     * postInvalidate is used when drawing is flagged as off the UI thread, because invalidate may
     * only be called on it.
     */
    public void drawInit() {
        bDrawl[0].initDraw(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        bDrawl[0].setVcolor(Color.parseColor(gPenColor));
        bDrawl[0].setVwidth(1);
        bDrawl[0].paint.setStrokeCap(Paint.Cap.ROUND);  //设置线冒样式
        bDrawl[0].paint.setStyle(Paint.Style.FILL);  //设置为填充
        bDrawl[0].paint.setAntiAlias(true);  //设置是否开启抗锯齿
        if (isDrawChildThread) {
            bDrawl[0].postInvalidate();
        } else {
            bDrawl[0].invalidate();
        }
    }

    //从本地读取数据解析 点数据 同步

    private void drawFromFile() {
        // Loads title info, then a worker thread reads almemex/<localid>.txt, turns each JSON
        // entry into a Dot and appends it to getOfflinefiledata. When sync_last is set the replay
        // waits for onReceiveOfflineProgress, which appends the pen's offline dots first.
        setArticalInfo();
        isDrawChildThread = true;
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File appDir = new File(Environment.getExternalStorageDirectory(), "almemex");
                        if (!appDir.exists()) {
                            appDir.mkdir();
                        }
                        // Same file name that saveDotLocal writes, so a saved article can be
                        // replayed.
                        String fileName = localid + ".txt";
                        File file = new File(appDir, fileName);
                        // Entries are those written by getdotJsonArray; any read or parse failure
                        // ends the loop in the empty catch, and dots parsed before it stay in the
                        // list.
                        String dots = BLEFileUtil.readFile(file.getPath());
                        JSONArray dotsjson = new JSONArray(dots);
                        for (int i = 0; i < dotsjson.length(); i++) {
                            JSONObject mydot = (JSONObject) dotsjson.get(i);
                            Dot dot = new Dot();
                            String x = mydot.getString("x");
                            String y = mydot.getString("y");
                            float integerX = Float.valueOf(x);
                            float integerY = Float.valueOf(y);
                            int dotType = mydot.getInt("dotType");
                            // Codes match ProcessEachDot: 0 pen down, 1 move, 2 up; any other code
                            // leaves the Dot's default type.
                            if (dotType == 0) {
                                dot.type = DotType.PEN_DOWN;
                            } else if (dotType == 1) {
                                dot.type = DotType.PEN_MOVE;

                            } else if (dotType == 2) {
                                dot.type = DotType.PEN_UP;
                            }

                            // getInt also accepts the string values written for integerX and
                            // integerY, since org.json converts numeric strings. The stored screen
                            // x and y are not used; the raw page coordinates are mapped again
                            // against the current layout.
                            dot.PageID = mydot.getInt("pageID");
                            dot.force = mydot.getInt("drawForce");
                            dot.BookID = mydot.getInt("bookType");
                            dot.x = mydot.getInt("integerX");
                            dot.y = mydot.getInt("integerY");
                            dot.fx = mydot.getInt("fx");
                            dot.fy = mydot.getInt("fy");
                            dot.color = mydot.getInt("colorType");
                            getOfflinefiledata.add(dot);
                        }

                    } catch (Exception e) {

                    }
                    // For a last-sync the same list is replayed later together with the offline
                    // dots, so drawing now would draw the file dots twice.
                    if (!sync_last) {
                        for (int j = 0; j < getOfflinefiledata.size(); j++) {
                            drawOnUiThread(getOfflinefiledata.get(j));
                        }
                    }
                }
            }).start();

            // Asked right after starting the thread, without waiting for the file to be read.
            if (drawofflinedata) {
                bleManager.ReqOfflineDataTransfer(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ImageView draw_img;

    /**
     * Identifies the article: it names <localid>.txt and is matched against the "id" of entries in
     * localdatalist.txt.
     */
    private boolean dotFromNet = false;
    private int articaltype = 1;
    private String localid = "hello";
    private String filepath = Environment.getExternalStorageDirectory().getAbsolutePath();
    private int isCreate = -1;
    /**
     * An empty title blocks commit, and the local save replaces it with a date and time text.
     */
    private String articaltitle = "";
    /**
     * Label objects, each with an "id"; sendData joins those ids with "~".
     */
    private JSONArray labels = new JSONArray();
    private DrawView mdDrawView = null;

    /**
     * Starts the save, then returns the result of the default handling, so the usual back
     * behaviour still follows.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backSaveData();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resets the colour to black and stops accepting dots. Unless a commit is running, it skips
     * saving when the list already has an entry with the same id, title, labels and type whose dot
     * file holds at least as many dots, or when no dots were drawn, and finishes. Otherwise it
     * replaces the local copy and uploads one snapshot.
     */
    private void backSaveData() {
        SetColor(1, "#000000");
        // Dots arriving after this point would change data that is being saved, so ProcessDots
        // drops them.
        addDot = false;

        if (!isCommit) {
            isSavepicture = false;
            File appDir = new File(dataDir);
            if (!appDir.exists()) {
                appDir.mkdir();
            }
            String fileName = "localdatalist.txt";
            String dotfile = localid + ".txt";

            try {
                List<String> datalist = BLEFileUtil.readFileToList(appDir.getPath() + fileName);
                if (datalist.size() > 0) {
                    for (String data : datalist) {
                        JSONObject json = new JSONObject(data);
                        //从硬盘取出判断如果有，就不存储
                        if (localid.equals(json.getString("id")) && json.getString("title").equals(articaltitle) && json.getJSONArray("lablename").toString().equals(labels.toString()) && json.getInt("type") == articaltype) {
                            String dotdat = BLEFileUtil.readFile(appDir.getPath() + "/" + dotfile);
                            JSONArray filedotarr = new JSONArray(dotdat);
                            JSONArray curdotarr = getdotJsonArray();
                            // Example: 120 dots on disk and 120 in memory means nothing new was
                            // written, so the file is left as it is.
                            if (filedotarr.length() >= curdotarr.length()) {
                                shouldsave = false;
                            }
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // No drawn dots means nothing to save.
            if (mDotlistdata.size() == 0) {
                shouldsave = false;
            }
            if (!shouldsave) {
                finish();
            }
            if (shouldsave) {
                // Removes the old list entry and dot file first, so the rewrite does not leave two
                // entries for this id.
                deleteLocalDta(localid);
                // Its handler message finishes the activity, because shouldsave is still true
                // here.
                saveDotLocal();
                Bitmap bm = loadBitmapFromView(draw_layout);

                if (bm != null) {
                    String imagePath = saveImageToGallery(WriteActivity.this, bm, gCurPageID);
                    // One image, so the upload batch expects a count of 1; the success callback
                    // then writes the list entry.
                    commitCount = 0;
                    imgPathBuffer.setLength(0);
                    commitImage(imagePath, 1);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("lpf", "onResume>>>>>>>>>>>");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * The first focus change does the one-time setup; later ones skip it.
     */
    int windowFoucsCount = 0;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFoucsCount++;
        if (windowFoucsCount == 1 && mWidth == 0 && mHeight == 0) {
            mWidth = draw_layout.getWidth();
            mHeight = draw_layout.getHeight();
            mRatio = 1f;
            // The smaller of the two ratios fits the whole page. Example: a 1080 by 1600 layout
            // and a 1000 by 2000 reference give r1 0.8 and r2 1.08, so BG is 800 by 1600 with
            // offsets 140 and 0.
            float r1 = 1f * mRatio * mHeight / BG_REAL_HEIGHT;
            float r2 = 1f * mRatio * mWidth / BG_REAL_WIDTH;
            if (r2 < r1) {
                r1 = r2;
            }

            mRatio = r1;

            BG_WIDTH = (int) (BG_REAL_WIDTH * mRatio);
            BG_HEIGHT = (int) (BG_REAL_HEIGHT * mRatio);
            A5_Y_OFFSET = (draw_layout.getMeasuredHeight() - BG_HEIGHT) / 2;
            A5_X_OFFSET = (draw_layout.getMeasuredWidth() - BG_WIDTH) / 2;
        }
        // Dots from the extras are drawn once, after the page metrics above exist, because
        // ProcessEachDot maps every point through BG_WIDTH, BG_HEIGHT and the offsets.
        if (windowFoucsCount == 1 && dots != null && dots.size() > 0) {
            for (int i = 0; i < dots.size(); i++) {
                ProcessDots(dots.get(i));
            }
        }
        Intent gattServiceIntent = new Intent(this, BluetoothLEService.class);
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then registers the
        // activity.
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // Focus can change many times, so the file is replayed only on the first change; isCreate
        // 0 reloads title, labels and type each time.
        if (isCreate == 1) {
            if (windowFoucsCount == 1) {
                drawFromFile();
            }
        } else if (isCreate == 0) {
            setArticalInfo();

        }
    }

    private String dataDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "almemex";

    /**
     * Gets 0 or 1 from saveDotLocal. Created on the main thread without a Looper, so it runs
     * there. With shouldsave set the activity finishes first; in the commit flow a 0 also posts
     * the data, sign properties and dot file, and success deletes the local copy.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (shouldsave) {
                finish();
            }
            if (msg.what == 0) {
                Toast.makeText(WriteActivity.this, "数据保存成功", Toast.LENGTH_SHORT).show();
                if (isCommit) {
                    UploadFileTools uploadFileTools = new UploadFileTools();
                    uploadFileTools.post_file(Constants.sendDataUrl, datamap, dotdatafile, properties, new UploadFileTools.postListener() {
                        @Override
                        public void onsuccess() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    deleteLocalDta(localid);
                                    finish();
                                    saveProgressBar.dismiss();
                                }
                            });
                        }

                        @Override
                        public void onfail() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                    saveProgressBar.dismiss();
                                }
                            });
                        }
                    });
                }
            } else if (msg.what == 1) {
                Toast.makeText(WriteActivity.this, "数据保存失败", Toast.LENGTH_SHORT).show();
            }
            // false lets Handler.handleMessage run after the callback; no override of it appears
            // here.
            return false;
        }
    });

    /**
     * Reads localdatalist.txt and copies title, labels and type from the entry whose id is
     * localid; if several match, the last one wins. With no title the placeholder prompt is shown.
     */
    private void setArticalInfo() {
        File appDir = new File(Environment.getExternalStorageDirectory(), "almemex");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName;
        try {
            fileName = "localdatalist.txt";
            List<String> datalist = BLEFileUtil.readFileToList(appDir.getPath() + fileName);
            for (String filedata : datalist) {
                JSONObject filejdon = new JSONObject(filedata);
                if (localid.equals(filejdon.getString("id"))) {
                    articaltitle = filejdon.getString("title");
                    labels = filejdon.getJSONArray("lablename");
                    articaltype = filejdon.getInt("type");
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(articaltitle)) {
            tv_title.setText("点击输入标题");
        } else {
            tv_title.setText(articaltitle);
        }
    }

    /**
     * g_x0 to g_y1 hold the last and current endpoint for drawSubFountainPen2, and g_x2 to g_y3
     * the same for drawSubFountainPen3; strokes must arrive in order because each segment starts
     * where the last ended.
     */
    public float g_x0, g_y0, g_x1, g_y1, g_x2, g_x3, g_y2, g_y3, g_p0, g_p1, g_p2, g_p3, g_vx21, g_vy21, g_n_x2, g_n_y2;
    public float g_vx01, g_vy01, g_norm, g_n_x0, g_n_y0;
    private boolean isShouldShow = false;
    /**
     * Whether leaving should write to disk; backSaveData clears it for duplicates or empty pages,
     * a title edit sets it again, and the handler finishes the activity when it is true.
     */
    private boolean shouldsave = true;

    /**
     * Clears the live-dot count so the next pen dot is treated as a stroke start, and drops any
     * pending sync choice.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.e("lpf", "onstop>>>>>>>>>>>");

        dotCount = 0;
        sync_new = false;
        sync_last = false;


    }

    /**
     * Dot file last written by saveDotLocal; the handler posts it in the commit flow.
     */
    private File dotdatafile;
    /**
     * Every dot passed through ProcessEachDot with force 0 or more, in order, except those
     * recorded while a page is redrawn; getdotJsonArray serialises this list.
     */
    List<DotData> dotDatas = new ArrayList<>();

    /**
     * Writes the dot JSON to <localid>.txt and reports through the handler: 0 when BLEFileUtil
     * says it succeeded, 1 otherwise. Both backSaveData and the recognition callback call it, and
     * the handler then decides whether to finish or post.
     */
    private void saveDotLocal() {
        JSONArray dotArray = getdotJsonArray();
        File appDir = new File(dataDir);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = localid + ".txt";
        dotdatafile = new File(appDir, fileName);
        try {
            boolean issavesuccess = BLEFileUtil.writeFile(dotdatafile.getPath(), dotArray.toString(), false);
            Message message;
            if (issavesuccess) {
                message = Message.obtain();
                message.what = 0;
                handler.sendEmptyMessage(message.what);

            } else {
                message = Message.obtain();
                message.what = 1;
                handler.sendEmptyMessage(message.what);
            }
        } catch (IOException e) {
            // runOnUiThread lets the toast show whichever thread called this method.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WriteActivity.this, "数据保存异常", Toast.LENGTH_SHORT).show();
                }
            });
            e.printStackTrace();
        }


    }

    /**
     * One JSON object per DotData, using the keys drawFromFile reads back; screen x and y and the
     * integer coordinates are stored as strings. A failing put drops only that dot.
     */
    @NonNull
    private JSONArray getdotJsonArray() {
        JSONArray dotArray = new JSONArray();
        for (DotData dot : dotDatas) {
            try {
                JSONObject dots = new JSONObject();
                int isEraser = dot.getIsEraser();
                dots.put("isEraser", isEraser);
                int eraserType = dot.getEraserType();
                dots.put("eraserType", eraserType);
                String x = dot.getX() + "";
                dots.put("x", x);
                String y = dot.getY() + "";
                dots.put("y", y);
                int fx = dot.getFx();
                dots.put("fx", fx);
                int fy = dot.getFy();
                dots.put("fy", fy);
                String integerx = dot.getIntegerX() + "";
                dots.put("integerX", integerx);
                String integery = dot.getIntegerY() + "";
                dots.put("integerY", integery);
                int colorType = dot.getColorType();
                dots.put("colorType", colorType);
                int drawForce = dot.getDrawForce();
                dots.put("drawForce", drawForce);
                int pageID = dot.getPageID();
                dots.put("pageID", pageID);
                int bookType = dot.getBookType();
                dots.put("bookType", bookType);
                int dotType = dot.getDotType();
                dots.put("dotType", dotType);
                dotArray.put(dots);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return dotArray;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        gCurPageID = -1;
        unregisterReceiver(mGattUpdateReceiver);
        mDotlistdata.clear();
        bDrawl[0].DrawDestroy();
        unbindService(mServiceConnection);
        if (mService != null) {
            mService.stopSelf();
        }
        mService = null;
        dotCount = 0;
        Log.e("lpf", "onDestroy>>>>>>>>>>>");
    }

    /**
     * Page id to that page's dots in arrival order; ProcessDots replays a page from it and back,
     * commit and clear check its size.
     */
    private ArrayListMultimap<Integer, Dot> mDotlistdata;

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.color_select:
                ColorsPopuwindow popuwindow = new ColorsPopuwindow(this);
                popuwindow.setColorSelectListener(this);
                popuwindow.show(color_select);
                break;
            case R.id.img_back:

                backSaveData();

                break;
            case R.id.pen:
                // When the pen is not connected the user is sent to MainActivity; the extra "url"
                // is passed through as it is.
                if (!isConect) {
                    Intent intent1 = new Intent(WriteActivity.this, MainActivity.class);
                    intent1.putExtra("url", "url");
                    startActivity(intent1);
                } else {
                    Toast.makeText(WriteActivity.this, "智能笔已连接", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ll_menu:
                menuPopuwindow.show(ll_menu);
                break;
            case R.id.eraser_select:
                eraserPopuwindow.show(eraser_select);
                break;
            case R.id.data_synch_last:
                sync_last = true;
                // A new press may show the "synced" toast again.
                toastCount = 0;
                bleManager.getPenOfflineDataList();
                break;
            case R.id.data_synch_new:
                sync_new = true;
                toastCount = 0;
                bleManager.getPenOfflineDataList();
                break;
            case R.id.sync_back:
                finish();
                break;
            case R.id.tv_title:
                // Prevents the next focus change from reloading the title from file and
                // overwriting the one chosen in LabelActivity.
                isCreate = -1;
                Intent intent = new Intent(this, LabelActivity.class);
                if (articaltitle != null && !articaltitle.isEmpty()) {
                    intent.putExtra("title", articaltitle);
                    intent.putExtra("lablename", labels.toString());
                }

                startActivityForResult(intent, REQUEST_TITLE_LABEL);
                break;
            case R.id.commit_data:
                if (mDotlistdata.size() == 0) {
                    Toast.makeText(WriteActivity.this, "没有要提交的数据", Toast.LENGTH_SHORT).show();
                } else {
                    // Commit needs a title because it is part of the signed data.
                    if (articaltitle.isEmpty()) {
                        Toast.makeText(WriteActivity.this, "请先添加标题", Toast.LENGTH_SHORT).show();
                    } else {
                        isSavepicture = false;
                        isCommit = true;
                        commitCount = 0;
                        imgPathBuffer.setLength(0);
                        // The current page is snapshotted now; other pages were stored when the
                        // pen left them.
                        savePictureData(gCurPageID);
                        List<Map.Entry<Integer, String>> entries = new ArrayList<>(imgpathlist.entrySet());
                        // Uploads every stored page, counting imgpathlist.size() as the batch
                        // size; the batch finishes when that many uploads succeed. Example: three
                        // pages give three uploads, and the third success builds "u1~u2~u3" in
                        // completion order.
                        ListIterator<Map.Entry<Integer, String>> iterator = entries.listIterator(entries.size());
                        while (iterator.hasPrevious()) {
                            commitImage(iterator.previous().getValue(), imgpathlist.size());
                        }
                    }
                }
                break;

        }
    }

    private String recgresult = "";

    /**
     * Works on localid: reads the list, deletes it and localid's dot file, recreates an empty list
     * and writes back every entry whose id differs.
     */
    public void deleteLocalDta(String articalid) {
        File appDir = new File(Environment.getExternalStorageDirectory(), "almemex");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName;
        try {
            fileName = "localdatalist.txt";
            String dotfilename = localid + ".txt";
            File datalistfile = new File(dataDir + fileName);
            File dotfile = new File(dataDir + "/" + dotfilename);
            List<String> datalist = BLEFileUtil.readFileToList(datalistfile.getPath());
            BLEFileUtil.deleteFile(datalistfile);
            BLEFileUtil.deleteFile(dotfile);
            if (!datalistfile.exists()) {
                datalistfile.createNewFile();
            }
            if (datalist.size() > 0) {
                for (String data : datalist) {
                    JSONObject json = new JSONObject(data);
                    if (!localid.equals(json.getString("id"))) {
                        // Each kept entry is written back one at a time to the recreated list
                        // file.
                        BLEFileUtil.writeTxtToFile(json.toString(), dataDir, fileName);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private List<DotData> sendDots;

    /**
     * Captures draw_layout as <pageid>.png; callers pass gCurPageID, which is also the key used in
     * imgpathlist.
     */
    private void savePictureData(int pageid) {
        Bitmap bm = loadBitmapFromView(draw_layout);
        if (bm != null) {
            String imagePath = saveImageToGallery(WriteActivity.this, bm, pageid);
            imgpathlist.put(gCurPageID, imagePath);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TITLE_LABEL) {
            // A new title or label set must be saved even if the dots did not change.
            shouldsave = true;
            try {
                String titleandlabel = data.getStringExtra("titleandlabel");
                Log.e("lpf", titleandlabel);

                try {
                    JSONObject json = new JSONObject(titleandlabel);
                    articaltitle = json.getString("title");
                    labels = json.getJSONArray("labels");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_title.setText(articaltitle);
                        }
                    });


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Uploads one image, dimming the window until the progress popup is dismissed. Each success
     * appends the returned "data" and "~"; when commitCount reaches imgcount the trailing "~" is
     * cut to form imageUrl. Example: one image returning u1 gives "u1~", then imageUrl "u1".
     */
    private void commitImage(final String imagePath, final int imgcount) {
        saveProgressBar.show(img_back);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.7f;
        getWindow().setAttributes(params);
        saveProgressBar.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
        upload upload = new upload();
        upload.SetSendImageListener(new upload.SendImageListener() {
            @Override
            public void onSuccess(Response response) {
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    // A bad response still counts as finished below, so the batch can complete
                    // with fewer URLs.
                    imgPathBuffer.append(object.getString("data") + "~");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                synchronized (this) {
                    commitCount++;
                    if (commitCount == imgcount) {
                        String imageUrltemp = imgPathBuffer.toString();
                        imageUrl = imageUrltemp.substring(0, imageUrltemp.length() - 1);
                    }
                    // Only the upload that completes the batch starts recognition and posting.
                    if (isCommit && commitCount == imgcount) {
                        sendData();
                        Log.e("lpf", "上传》》》》" + commitCount);

                    }


                    // Back-save path: the local snapshot and any copy of the same name in Pictures
                    // are removed, and a list entry is written with the uploaded URL.
                    if (!isCommit) {
                        File imgfile = new File(imagePath);
                        BLEFileUtil.deleteFile(imgfile);
                        String picturepath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + imgfile.getName();
                        Log.e("lpf", picturepath);
                        BLEFileUtil.deleteFile(new File(picturepath));
                        JSONObject sendsave = new JSONObject();
                        long time = System.currentTimeMillis();
                        // A local entry is never written without a title; the current month, day
                        // and time stand in.
                        if (articaltitle.isEmpty()) {
                            articaltitle = getFormatedDateTime(time);
                        }
                        try {
                            sendsave.put("id", localid);
                            sendsave.put("title", articaltitle);
                            sendsave.put("imgurl", imageUrl);
                            sendsave.put("addtime", time);
                            sendsave.put("lablename", labels);
                            sendsave.put("type", articaltype);
                            // status 1 is written for every local entry made here.
                            sendsave.put("status", 1);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        File appDir = new File(Environment.getExternalStorageDirectory(), "almemex");
                        if (!appDir.exists()) {
                            appDir.mkdir();
                        }
                        String fileName = "localdatalist.txt";
                        BLEFileUtil.writeTxtToFile(sendsave.toString(), appDir.getPath(), fileName);
                    }

                }

            }

            @Override
            public void onFailure(String s) {

                // Failure cancels the commit flow, so later handler messages do not post.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isCommit = false;
                        Toast.makeText(WriteActivity.this, "数据上传失败", Toast.LENGTH_SHORT).show();
                        saveProgressBar.dismiss();
                    }
                });

                Log.e("lpf", "发送数据失败");
            }
        });
        upload.upImage(imagePath);
    }

    /**
     * Collects uploaded image URLs, each followed by "~".
     */
    private StringBuffer imgPathBuffer = new StringBuffer();
    private String imageUrl = "";
    private String compositionid = "";
    private String titlestr = "";
    private String content = "";
    private String submit = "";
    private String sign;
    private String contentstr;
    /**
     * Holds sign, starttime and token for the post made in the handler.
     */
    private Map<String, String> properties;
    private Map<String, String> datamap;

    /**
     * Formats the time as month, day, hour and minute using the default locale and time zone.
     */
    public String getFormatedDateTime(long dateTime) {
        // 字符串显示格式定义
        String pattern = "MM月dd日 HH:mm";

        // 构造一个显示此时间格式定义的SimpleDateFormat对象
        SimpleDateFormat sDateFormat = new SimpleDateFormat(pattern);

        // 构造一个用于表示此时间的date对象
        java.util.Date sDateTime;

        // 将时间值从时间原点开始的毫秒数转换为预定义格式的日期字符串并返回
        sDateTime = new java.util.Date(dateTime);
        return sDateFormat.format(sDateTime);
    }

    private String sendlabel;

    /**
     * Joins label ids with "~", collects each page's stroke text without its leading ";", and
     * sends it to recognition. On success it builds the upload JSON, a signing string, the sign
     * properties and the data map, then calls saveDotLocal, whose handler message posts it all.
     */
    private void sendData() {
        StringBuffer sendContent = new StringBuffer();

        try {
            StringBuffer idsbuffer = new StringBuffer();
            sendlabel = "";
            for (int i = 0; i < labels.length(); i++) {
                // Each label element is parsed as a JSON object and must contain "id".
                JSONObject js = new JSONObject(labels.getString(i));
                idsbuffer.append(js.get("id") + "~");
            }
            if (idsbuffer.length() > 0) {
                sendlabel = idsbuffer.substring(0, idsbuffer.length() - 1);
            }
            List<String> strokes_datas = new ArrayList<>();
            for (Integer key : buffers.keySet()) {
                String strokes_data = buffers.get(key).toString();
                // Stroke text starts with ";" before every stroke, so dropping the first character
                // leaves "x y,x y;x y" separated by ";".
                String strokes_data2 = strokes_data.substring(1, strokes_data.length());
                strokes_datas.add(strokes_data2);
            }
            WriteRecgnizeTools writeRecgnizeTools = new WriteRecgnizeTools();
            writeRecgnizeTools.setwriteRecgnizeListener(new WriteRecgnizeTools.writeRecgnizeListener() {
                @Override
                public void recgnizeSuccess(String s) {
                    String s4Utf8;
                    // Recognised text is URL-encoded before it enters the JSON and the signature.
                    s4Utf8 = URLEncoder.encode(s);
                    datas = new JSONObject();
                    try {
                        datas.put("compositionid", "");
                        datas.put("type", articaltype);
                        datas.put("title", articaltitle);
                        datas.put("content", s4Utf8);
                        datas.put("imgurl", imageUrl);
                        datas.put("label", sendlabel);
                        String compositionid = datas.getString("compositionid");
                        // Only non-empty fields are added, each as key then value in this fixed
                        // order. Example: type 1, title T, content c, imgurl u and no label give
                        // "type1titleTcontentcimgurlu"; compositionid is empty here, so it is
                        // skipped.
                        if (compositionid != null && !TextUtils.isEmpty(compositionid)) {
                            sendContent.append("compositionid");
                            sendContent.append(compositionid);
                        }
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

                        contentstr = sendContent.toString();
                        Log.e("lpf", contentstr);
                        Log.e("lpf", datas.toString());
                        SignTools signTools = new SignTools(WriteActivity.this);
                        long time = System.currentTimeMillis();
                        String token = sp.getString("token", "");
                        // The same time goes into the signature and into starttime, so both must
                        // come from one reading.
                        sign = signTools.generateSign(time, contentstr);
                        properties = new HashMap<>();
                        properties.put("sign", sign);
                        properties.put("starttime", time + "");
                        properties.put("token", token);
                        datamap = new HashMap<>();
                        datamap.put("data", datas.toString());

                        // Must come after properties and datamap are set, because its handler
                        // message posts them.
                        saveDotLocal();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            writeRecgnizeTools.Recgnize(strokes_datas);
            Log.e("lpf", "手写识别》》》》》》》》》》" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void color(int color) {
        switch (color + 1) { // popuwindow.ColorsPopuwindow sends 0 (black) .. 7 (red)
            case 1:
                SetColor(1, "#000000");
                break;
            case 2:
                SetColor(2, "#FFC739DD");
                break;
            case 3:
                SetColor(3, "#FF127EFC");
                break;
            case 4:
                SetColor(4, "#FF09D0EA");
                break;
            case 5:
                SetColor(5, "#FF53D769");
                break;
            case 6:
                SetColor(6, "#FFFDD02F");
                break;
            case 7:
                SetColor(7, "#FFFF8F21");
                break;
            case 8:
                SetColor(8, "#FFFD2F43");
                break;
        }
    }

    /**
     * Stores the colour type and colour string; the swatch is updated on the UI thread.
     */
    private void SetColor(int type, String color) {
        // The lambda reads the parameter, so a later call cannot change the colour that this
        // update applies.
        penColorType = type;

        gPenColor = color;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pen_color_back.setColor(Color.parseColor(color));
            }
        });

    }

    @Override
    public void eraserSelect(int eraser) {
        bDrawl[0].setEraserMode(true);
        bDrawl[0].setEraserSize(eraser);
        eraser_select.setBackgroundResource(R.mipmap.eraser_select);
    }

    @Override
    public void eraserUselect() {
        bDrawl[0].setEraserMode(false);
        eraser_select.setBackgroundResource(R.mipmap.eraser_unselect);
    }

    /**
     * Hands a replayed dot to the UI thread, where live dots are drawn too, so the two never draw
     * or record at once. Runnables keep their order, so the strokes replay in sequence.
     */
    private void drawOnUiThread(final Dot dot) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProcessDots(dot);
            }
        });
    }

    /**
     * Ignores dots after back was pressed and dots with book or page 0. A pen down on another page
     * snapshots the old page, clears the canvas and redraws the new page's stored dots. The dot
     * then takes the current colour, is stored and drawn.
     */
    private void ProcessDots(Dot dot) {
        if (addDot) {
            if (dot.BookID != 0 && dot.PageID != 0) {

                // In edit mode each dot brings its own colour, so replayed strokes keep their
                // original colours.
                if (edit != null && !TextUtils.isEmpty(edit)) {
                    if (dot.color == 1) {
                        SetColor(1, "#000000");
                    } else if (dot.color == 2) {
                        SetColor(2, "#FFC739DD");
                    } else if (dot.color == 3) {
                        SetColor(3, "#FF127EFC");
                    } else if (dot.color == 4) {
                        SetColor(4, "#FF09D0EA");
                    } else if (dot.color == 5) {
                        SetColor(5, "#FF53D769");
                    } else if (dot.color == 6) {
                        SetColor(6, "#FFFDD02F");
                    } else if (dot.color == 7) {
                        SetColor(7, "#FFFF8F21");
                    } else if (dot.color == 8) {
                        SetColor(8, "#FFFD2F43");
                    }
                    drawInit();
                }

                if (dot.PageID != gCurPageID && dot.type == DotType.PEN_DOWN) {
                    if (bDrawl[0] == null) {
                        bDrawl[0] = new DrawView(this);
                        bDrawl[0].setVcolor(Color.YELLOW);
                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        draw_layout.addView(bDrawl[0], param);
                        drawInit();
                        if (gCurPageID != -1) {
                            // The old page must be captured before the clear below wipes it.
                            savePictureData(gCurPageID);
                        }
                        // CLEAR mode makes every pixel transparent, so only the page image shows
                        // before the redraw.
                        bDrawl[0].canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    } else {
                        drawInit();
                        if (gCurPageID != -1) {
                            savePictureData(gCurPageID);
                        }
                        bDrawl[0].canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    }
                    // ArrayListMultimap.get returns an empty list for an unseen page, so a new
                    // page simply starts empty. The stored dots are kept already: what
                    // ProcessEachDot records while redrawing them goes to lists then dropped.
                    if (mDotlistdata.get(dot.PageID) != null) {
                        List<DotData> kept = dotDatas;
                        Map<Integer, StringBuffer> keptBuffers = buffers;
                        dotDatas = new ArrayList<>();
                        buffers = new HashMap<>();
                        for (Dot dot1 : mDotlistdata.get(dot.PageID)) {
                            ProcessEachDot(dot1);
                        }
                        dotDatas = kept;
                        buffers = keptBuffers;
                    }
                }
                dot.color = penColorType;
                // Stored before drawing so a later return to this page can redraw it.
                mDotlistdata.put(dot.PageID, dot);
                ProcessEachDot(dot);
                Log.e("lpf", "x 边距" + A5_X_OFFSET + ",y 边距" + A5_Y_OFFSET + ",背景图宽 " + BG_WIDTH + ",背景图高" + BG_HEIGHT + ",屏幕宽" + mWidth + ",屏幕高" + mHeight+"penColorType:"+penColorType+"   pencolor:"+gPenColor);

            }
        }
    }


    /**
     * Live dots since the last stop; the first one is forced to pen down so it starts a stroke and
     * sets the page even if the pen sends a move first.
     */
    private int dotCount = 0;
    /**
     * Limits the "synced" toast to one per sync press.
     */
    private int toastCount = 0;

    @Override
    public void onDataReceive(Dot dot) {
        Log.e("lpf", "dot count>>>>" + dot.Counter);
        if (dot.BookID != 0 && dot.PageID != 0) {
            isDrawChildThread = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dotCount++;
                    if (dotCount == 1 && dot.type != DotType.PEN_DOWN) {
                        dot.type = DotType.PEN_DOWN;
                    }
                    ProcessDots(dot);
                }
            });

        }
    }

    /**
     * Offline dots collected on the UI thread during a transfer; they are appended to the file
     * dots when progress reaches 100.
     */
    private List<Dot> offlinedatalist = new ArrayList<>();

    @Override
    public void onOfflineDataReceive(final Dot dot) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                offlinedatalist.add(dot);
            }
        });
    }

    @Override
    public void onFinishedOfflineDown(boolean isFinished) {
        Log.e(TAG, "onFinishedOfflineDown>>>>>>>>>>>>");
    }

    @Override
    public void onOfflineDataNumCmdResult(boolean result) {

    }

    @Override
    public void onDownOfflineDataCmdResult(boolean result) {
    }


    public interface OfflineDataNumListener {
        void offlineDataNum(boolean isResult);
    }

    @Override
    public void onOfflineDataNum(final int num) {
        Log.e("lpf", "writeactivity>>>>>>>>>>>>>>>onOfflineDataNum" + num);

        if (num > 0) {
            if (sync_last) {
                startOffline = true;
                drawofflinedata = true;
                isDrawChildThread = true;
                File appDir = new File(Environment.getExternalStorageDirectory(), "almemex");
                if (!appDir.exists()) {
                    appDir.mkdir();
                }
                String fileName = "localdatalist.txt";
                JSONObject datajon = new JSONObject();

                try {
                    List<String> datalist = BLEFileUtil.readFileToList(appDir.getPath() + fileName);
                    // The last line of localdatalist.txt is the newest entry; an empty list throws
                    // here and is caught, so no transfer is requested.
                    localid = new JSONObject(datalist.get(datalist.size() - 1)).getString("id");
                    Log.e("lpf", "离线id>>>" + localid);
                    drawFromFile();

                } catch (Exception e2) {
                    e2.printStackTrace();
                }

            }
            if (sync_new) {
                isDrawChildThread = true;
                startOffline = true;
                bleManager.ReqOfflineDataTransfer(true);
            }

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toastCount++;
                    if (toastCount == 1) {
                        if (sync_last || sync_new) {
                            Toast.makeText(WriteActivity.this, "离线数据已同步，请返回列表查看", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onReceiveOIDSize(int count) {
        Log.i("TEST1", "-----read OIDSize=====" + count);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "onReceiveOIDSize>>>>>>>>>>>>");
            }
        });

    }

    @Override
    public void onDownloadOfflineProgress(final int progress) {

    }

    /**
     * Cleared by backSaveData; ProcessDots drops every dot while it is false.
     */
    private boolean addDot = true;

    /**
     * At 100, the normal layout returns, the offline dots are appended after the file dots and
     * handed from a worker thread to the UI thread for replay, and the pen is told to remove its
     * stored data. Progress events outside an offline sync only hide the progress view.
     */
    @Override
    public void onReceiveOfflineProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (startOffline) {
                    data_syncn_progress.setVisibility(View.VISIBLE);
                    Log.e(TAG, "onReceiveOfflineProgress>>>>>>>>>>>>startOffline");
                    Log.e(TAG, "onReceiveOfflineProgress----" + progress);
                    if (progress == 100) {
                        ll_title.setVisibility(View.VISIBLE);
                        bottom.setVisibility(View.VISIBLE);
                        commit_data.setVisibility(View.VISIBLE);
                        offlinedata_title.setVisibility(View.GONE);
                        offlinedata_bottom.setVisibility(View.GONE);
                        // File dots first, then offline dots, so the pen's newer strokes are drawn
                        // over the saved ones.
                        getOfflinefiledata.addAll(offlinedatalist);

                        // The worker posts each dot to the UI thread; they run after this
                        // runnable, so the layout change and RemoveOfflineData come first.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (int j = 0; j < getOfflinefiledata.size(); j++) {
                                    drawOnUiThread(getOfflinefiledata.get(j));
                                }
                            }
                        }).start();
                        // Clears the pen's stored data once the transfer is complete, so the same
                        // data is not fetched again.
                        bleManager.RemoveOfflineData();
                        data_syncn_progress.setVisibility(View.GONE);
                    }
                } else {
                    Log.e(TAG, "onReceiveOfflineProgress>>>>>>>>>>>>");

                    data_syncn_progress.setVisibility(View.GONE);
                }

            }
        });

    }

    /**
     * Dots to replay: those read from the article file, then any offline dots added when the
     * transfer completes.
     */
    private List<Dot> getOfflinefiledata = new ArrayList<>();

    @Override
    public void onReceivePenLED(byte color) {
        final byte finalled = color;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "onReceivePenLED>>>>>>>>>>>>");
                Log.e(TAG, "receive led is " + finalled);
                switch (finalled) {
                    case 1:
                        gColor = 5;
                        break;
                    case 2:
                        gColor = 3;
                        break;
                    case 3:
                        gColor = 8;
                        break;
                    case 4:
                        gColor = 1;
                        break;
                    case 5:
                        gColor = 7;
                        break;
                    case 6:
                        gColor = 2;
                        break;
                    case 7:
                        gColor = 6;
                        break;

                }

            }
        });

    }

    @Override
    public void onReceivePenType(int type) {
        // Only logged.
        Log.e(TAG, "onReceivePenType>>>>>>>>>>>>");
    }

    @Override
    public void onReceivePenPower(byte power, boolean isCharging) {
        return;
    }

    @Override
    public void
    onWriteCmdResult(int res) {

    }

    private float mov_x, mov_y;
    private int pointZ;
    private float pointX, pointY;
    private boolean isDrawChildThread = false;
    private float gpointX, gpointY;
    private int gcontentLeft, gcontentTop;
    Map<Integer, StringBuffer> buffers = new HashMap<>();

    /**
     * Sets the paint from the dot's colour, converts page units to screen pixels, records the dot,
     * then draws by type. Example with BG_WIDTH 800 and offset 140: x 12 and fx 34 give 12.34
     * units, 12.34 * 800 / 119.44 is about 82.65, so the point is drawn at about 222.65.
     */
    private void ProcessEachDot(Dot dot) {
        if (dot.color == 1) {
            SetColor(1, "#000000");
        } else if (dot.color == 2) {
            SetColor(2, "#FFC739DD");
        } else if (dot.color == 3) {
            SetColor(3, "#FF127EFC");
        } else if (dot.color == 4) {
            SetColor(4, "#FF09D0EA");
        } else if (dot.color == 5) {
            SetColor(5, "#FF53D769");
        } else if (dot.color == 6) {
            SetColor(6, "#FFFDD02F");
        } else if (dot.color == 7) {
            SetColor(7, "#FFFF8F21");
        } else if (dot.color == 8) {
            SetColor(8, "#FFFD2F43");
        }
        drawInit();
        // Integer form in hundredths of a unit (1234 in the example), used in the stroke text sent
        // to recognition.
        int px = dot.x * 100 + dot.fx;
        int py = dot.y * 100 + dot.fy;
        pointZ = dot.force;
        int i = dot.Counter;

        // Negative force returns before recording, so such dots are neither saved nor drawn.
        if (pointZ < 0) {
            return;
        }

        int tmpx = dot.x;
        pointX = dot.fx;
        pointX /= 100.0;
        pointX += tmpx;

        int tmpy = dot.y;
        pointY = dot.fy;
        pointY /= 100.0;
        pointY += tmpy;
        gpointX = pointX;
        gpointY = pointY;
        pointX *= BG_WIDTH;
        pointX /= (float) (A5_WIDTH / XDIST_PERUNIT);
        pointY *= BG_HEIGHT;
        // Example: y 84 and fy 0 are half of the 168-unit page height, so the point lands at
        // BG_HEIGHT / 2 plus the top offset.
        pointY /= (float) (A5_HEIGHT / YDIST_PERUNIT);

        pointX += A5_X_OFFSET;
        pointY += A5_Y_OFFSET;
        DotData dotData = new DotData();
        dotData.setIsEraser(0);
        dotData.setX(pointX);
        dotData.setY(pointY);
        dotData.setFx(dot.fx);
        dotData.setFy(dot.fy);
        dotData.setIntegerX(dot.x);
        dotData.setIntegerY(dot.y);
        dotData.setColorType(penColorType);
        dotData.setDrawForce(dot.force);
        dotData.setPageID(dot.PageID);
        dotData.setBookType(dot.BookID);

        if (dot.type == DotType.PEN_DOWN) {
            dotData.setDotType(0);
        } else if (dot.type == DotType.PEN_MOVE) {
            dotData.setDotType(1);
        } else if (dot.type == DotType.PEN_UP) {
            dotData.setDotType(2);
        }
        // Recorded before the force check, so force-0 dots of every type are saved even though
        // only pen up draws with force 0.
        dotDatas.add(dotData);
        // Down and move draw only with force above 0; an up arriving with force above 0 enters
        // this branch, matches neither case and draws nothing.
        if (pointZ > 0) {
            if (dot.type == DotType.PEN_DOWN) {
                gPIndex = 0;
                int PageID = dot.PageID;
                int BookID = dot.BookID;
                // Negative ids return after the dot is recorded but before anything is drawn.
                if (PageID < 0 || BookID < 0) {
                    return;
                }
                // A page or book change swaps the background and starts or continues that page's
                // stroke text.
                if (PageID != gCurPageID || BookID != gCurBookID) {
                    gbSetNormal = false;
                    SetBackgroundImage(BookID, PageID);
                    bIsOfficeLine = true;
                    gCurPageID = PageID;
                    gCurBookID = BookID;
                    drawInit();
                    if (buffers.get(PageID) == null) {
                        StringBuffer buffer = new StringBuffer();
                        buffers.put(PageID, buffer);
                        // Each stroke starts with ";", then "x y," per point; a stroke of three
                        // points reads ";1234 8400,1240 8410,1250 8420".
                        buffer.append(";" + px + " ");
                        buffer.append(py + ",");
                    }else {
                        buffers.get(PageID).append(";" + px + " ");
                        buffers.get(PageID).append(py + ",");
                    }

                } else {
                    buffers.get(PageID).append(";" + px + " ");
                    buffers.get(PageID).append(py + ",");
                }
                drawSubFountainPen2(bDrawl[0], gScale, gOffsetX, gOffsetY, gWidth, pointX, pointY, pointZ, 0);
                if (isDrawChildThread) {
                    ((View) bDrawl[0].getParent()).postInvalidate();
                } else {
                    ((View) bDrawl[0].getParent()).invalidate();
                }
                mov_x = pointX;
                mov_y = pointY;
            } else if (dot.type == DotType.PEN_MOVE) {
                gPIndex++;
                mN++;
                mov_x = pointX;
                mov_y = pointY;
                drawSubFountainPen2(bDrawl[0], gScale, gOffsetX, gOffsetY, gWidth, pointX, pointY, pointZ, 1);
                if (buffers.get(gCurPageID) != null) {
                    buffers.get(gCurPageID).append(px + " ");
                    buffers.get(gCurPageID).append(py + ",");
                }
            }
        } else if (dot.type == DotType.PEN_UP) {
            // A pen up at a 0 coordinate would draw a line to the page edge, so the last move
            // point is used.
            if (dot.x == 0 || dot.y == 0) {
                pointX = mov_x;
                pointY = mov_y;
            }
            gPIndex++;

            drawSubFountainPen2(bDrawl[0], gScale, gOffsetX, gOffsetY, gWidth, pointX, pointY, pointZ, 2);
            if (buffers.get(gCurPageID) != null) {
                buffers.get(gCurPageID).append(px + " ");
                // The last point of a stroke has no trailing comma.
                buffers.get(gCurPageID).append(py);
            }
            if (isDrawChildThread) {
                ((View) bDrawl[0].getParent()).postInvalidate();
            } else {
                ((View) bDrawl[0].getParent()).invalidate();
            }
            // Clears stroke state so the next pen down starts fresh.
            pointX = pointY = 0;
            mN = 0;
            gPIndex = -1;
        }
    }

    /**
     * Sizes draw_img to the scaled page once per page change, then shows the drawable named "c"
     * plus the page id. Both steps go through runOnUiThread when drawing is flagged as off the UI
     * thread.
     */
    private void SetBackgroundImage(int BookID, final int PageID) {
        if (!gbSetNormal) {
            if (isDrawChildThread) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams para = draw_img.getLayoutParams();
                        para.width = BG_WIDTH;
                        para.height = BG_HEIGHT;
                        draw_img.setLayoutParams(para);
                    }
                });

            } else {
                ViewGroup.LayoutParams para = draw_img.getLayoutParams();
                para.width = BG_WIDTH;
                para.height = BG_HEIGHT;
                draw_img.setLayoutParams(para);
            }

            gbSetNormal = true;
        }
        gbCover = true;
        if (isDrawChildThread) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // getIdentifier returns 0 when no drawable has that name.
                    draw_img.setImageResource(WriteActivity.this.getResources().getIdentifier("c" + PageID, "drawable", WriteActivity.this.getPackageName()));
                }
            });
        } else {
            draw_img.setImageResource(WriteActivity.this.getResources().getIdentifier("c" + PageID, "drawable", WriteActivity.this.getPackageName()));
        }

    }

    /**
     * Draws one segment from the previous point to this one and makes this point the next start.
     * ntype 0 resets both endpoints, so a pen down draws no connecting line from the last stroke.
     */
    private void drawSubFountainPen2(DrawView DV, float scale, float offsetX, float offsetY, int penWidth, float x, float y, int force, int ntype) {
        if (ntype == 0) {
            g_x0 = x;
            g_y0 = y;
            g_x1 = x;
            g_y1 = y;
        }
        if (ntype == 2) {

            g_x1 = x;
            g_y1 = y;
            Log.i("TEST", "--------draw pen up--------");
        } else {
            g_x1 = x;
            g_y1 = y;
        }

        // Both the width and the line are skipped when the paint has not been created.
        if (DV.paint != null) {
            DV.paint.setStrokeWidth(penWidth);
        }
        if (DV.paint != null) {
            DV.canvas.drawLine(g_x0, g_y0, g_x1, g_y1, DV.paint);
        }
        if (isDrawChildThread) {
            DV.postInvalidate();
        } else {
            DV.invalidate();
        }
        g_x0 = g_x1;
        g_y0 = g_y1;
    }

    /**
     * Same segment logic as drawSubFountainPen2 with its own endpoint fields; it always calls
     * invalidate, so it must run on the UI thread.
     */
    private void drawSubFountainPen3(DrawView DV, float scale, float offsetX, float offsetY, int penWidth, float x, float y, int force, int ntype) {
        if (ntype == 0) {
            g_x2 = x;
            g_y2 = y;
            g_x3 = x;
            g_y3 = y;
        }
        if (ntype == 2) {

            g_x3 = x;
            g_y3 = y;
            Log.i("TEST", "--------draw pen up--------");
        } else {
            g_x3 = x;
            g_y3 = y;
        }
        DV.paint.setStrokeWidth(penWidth);
        DV.canvas.drawLine(g_x2, g_y2, g_x3, g_y3, DV.paint);
        DV.invalidate();
        g_x2 = g_x3;
        g_y2 = g_y3;
    }

    @Override
    public void WriteRecgnize() {
        if (buffers.get(gCurPageID) != null && buffers.get(gCurPageID).length() > 0) {

            Bitmap bm = loadBitmapFromView(draw_layout);
            String picturepath = "";
            if (bm != null) {
                picturepath = saveImageToGallery(WriteActivity.this, bm, gCurPageID);
            }
            Log.e("lpf", "回调回调》》》》》》》");
            String strokes_data = buffers.get(gCurPageID).toString();
            String strokes_data2 = strokes_data.substring(1, strokes_data.length());
            Intent intent = new Intent(this, HandWriteRecgnizeActivity.class);
            intent.putExtra("picturepath", picturepath);
            intent.putExtra("strokes_data", strokes_data2);
            startActivity(intent);
        }

    }

    @Override
    public void Clear() {
        mDotlistdata.clear();
        dotDatas.clear();
        buffers.clear();
        bDrawl[0].clear();
        deleteLocalDta(localid);
        finish();
        Toast.makeText(this, "笔迹删除成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * Most recent snapshot; loadBitmapFromView recycles it before making the next one, so a Bitmap
     * returned earlier becomes unusable after another capture.
     */
    Bitmap bitmap = null;

    /**
     * Measures the view, builds its drawing cache on white and copies it. If the copy throws, for
     * example because the cache is null, the error is caught and null is returned, which every
     * caller checks.
     */
    private Bitmap loadBitmapFromView(View v) {

        v.setDrawingCacheEnabled(true);
        v.setDrawingCacheQuality(1024 * 1024);

        v.setDrawingCacheBackgroundColor(Color.WHITE);


        int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, heightSpec);
        v.buildDrawingCache();

        try {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            bitmap = Bitmap.createBitmap(v.getDrawingCache());

        } catch (Exception e) {
            e.printStackTrace();
        }


        v.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Writes the bitmap as PNG to <pageid>.png in the almemex folder, replacing
     * any earlier snapshot of that page. Only when isSavepicture is set is the file added to
     * MediaStore and the scanner notified; the flag is then cleared. The path is returned even if
     * writing failed.
     */
    public String saveImageToGallery(Context context, Bitmap bmp, int pageid) {
        File appDir = new File(Environment.getExternalStorageDirectory(), "almemex");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = pageid + ".png";
        File file = new File(appDir, fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {

            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

            fos.flush();
            // The toast only appears for an explicit "save picture".
            if (isSavepicture) {
                Toast.makeText(this, "图片保存路径：" + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String path = file.getPath();
        if (isSavepicture) {

            try {
                MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
            isSavepicture = false;
        }
        return path;
    }

    @Override
    public void savePicture() {
        isSavepicture = true;
        Bitmap bm = loadBitmapFromView(draw_layout);
        if (bm != null) {
            saveImageToGallery(WriteActivity.this, bm, gCurPageID);
        }
    }

    @Override
    public void savePdf() {
        Log.e("lpf", "保存pdf");
        savePictureData(gCurPageID);
        String filename = articaltitle + ".pdf";
        final String pdfpath = Environment.getExternalStorageDirectory().getPath() + File.separator + "almemex" + File.separator + filename;
        List<String> paths = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : imgpathlist.entrySet()) {
            paths.add(entry.getValue());
        }
        GeneratePdfTools generatePdfTools = new GeneratePdfTools();
        generatePdfTools.setSavePdfFinishListener(new GeneratePdfTools.savePdfFinishListener() {
            @Override
            public void onFinish() {
                Toast.makeText(WriteActivity.this, "PDF保存路径：" + pdfpath, Toast.LENGTH_SHORT).show();
            }
        });
        generatePdfTools.generatePdf(paths, pdfpath);

    }

    @Override
    public void shareFriend() {
        share(0, "", "wechat");
    }

    @Override
    public void shareFriendCircle() {
        share(1, "", "wechat");
    }

    /**
     * Snapshots the current page into imgpathlist, with an empty path if capture failed, then
     * shares every stored page image.
     */
    private void share(int scene, String text, String mType) {
        Bitmap bm = loadBitmapFromView(draw_layout);
        String imagePath = "";
        if (bm != null) {
            imagePath = saveImageToGallery(WriteActivity.this, bm, gCurPageID);
        }
        imgpathlist.put(gCurPageID, imagePath);
        ShareWXUtils shareManager = new ShareWXUtils(this);
        List<String> imgfilelist = new ArrayList<>();
        for (Integer pageid : imgpathlist.keySet()) {
            imgfilelist.add(imgpathlist.get(pageid));

        }
        shareManager.setShareImage(scene, imgfilelist, text, mType);
    }

    private boolean drawofflinedata = false;

    /**
     * Tracks pen connection from the broadcasts and swaps the pen icon; the null check covers a
     * broadcast before the view is set up.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                isConect = true;
                if (pen != null) {
                    pen.setBackgroundResource(R.mipmap.pen_connect);
                }

            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {

                isConect = false;
                if (pen != null) {
                    pen.setBackgroundResource(R.mipmap.pen);
                }
            }

        }

    };

}
