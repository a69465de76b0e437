/*
 * Draws live smart-pen strokes onto paper pages shown side by side in a horizontal RecyclerView,
 * one item per page. Dots reach onDataReceive from the bound BluetoothLEService and are handed to
 * ProcessDots on the UI thread. ProcessDots draws a dot at once or, when the pen moves to another
 * page, scrolls to that page and buffers the stroke until the handler replays it. calculateDot
 * maps pen coordinates into the scaled, centred background measured in onWindowFocusChanged, so
 * that setup must run before any dot is drawn. ProcessEachDot and drawSubFountainPen2 then draw
 * segments on the DrawView of the current holder, myViewHolder.
 */
package com.almemex.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.almemex.R;
import com.almemex.adapter.DrawListviewAdapter;
import com.almemex.adapter.RecycleAdapter;
import com.almemex.customView.DrawView;
import com.almemex.global.Constants;
import com.almemex.service.BluetoothLEService;
import com.almemex.tools.StatusBarTools;
import com.tqltech.tqlpencomm.Dot;
import com.tqltech.tqlpencomm.PenCommAgent;

import java.util.ArrayList;
import java.util.List;

public class WriteActivity2 extends Activity implements BluetoothLEService.OnDataReceiveListener{

    private PenCommAgent bleManager;
    private BluetoothLEService mService;
    private RecyclerView draw_layout_listview;
    private DrawListviewAdapter listviewAdapter;
    private float pointX;
    private float pointY;
    private int pointZ;
    private float mov_x, mov_y;
    private double A5_WIDTH = 182.03333059946698;
    private double A5_HEIGHT = 256.03199615478513;
    private double XDIST_PERUNIT = 1.524;
    private double YDIST_PERUNIT = 1.524;
    private float gpointX, gpointY;
    private float gScale = 1.0f;
    private float gOffsetX = 0;
    private float gOffsetY = 0;
    private int gWidth = 1;
    public float g_x0, g_x1, g_x2, g_x3;
    public float g_y0, g_y1, g_y2, g_y3;
    public float mWidth, mHeight;
    private float mRatio;
    private int BG_WIDTH;   //背景图宽度
    private int BG_HEIGHT;  //背景图高

    /**
     * On connect it keeps the service and passes this activity to it through addActivity; on
     * disconnect only the reference is dropped.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder rawBinder) {
            mService = ((BluetoothLEService.LocalBinder) rawBinder).getService();
            mService.addActivity(WriteActivity2.this);
        }

        @Override
        public void onServiceDisconnected(final ComponentName classname) {
            Log.e("lpf","onServiceDisconnected>>>>>>>>");
            mService = null;
        }
    };
    private int index;
    /**
     * Seeds the adapter with a single item, so the first page has a view to draw on before any
     * page id is known.
     */
    private List<Integer> temppage = new ArrayList<>();

    private RecycleAdapter recycleAdapter;
    private RecycleAdapter.MyViewHolder myViewHolder;
    private int A5_X_OFFSET;
    private int A5_Y_OFFSET;
    private boolean scrollStoped = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, or the window rejects the
        // feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Log.e("lpf","onCreate>>>>>>>>>>>");
        View view = LayoutInflater.from(this).inflate(R.layout.activity_write2, null);
        setContentView(view);
        // 沉浸状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StatusBarTools.setStatusBarColor(this, Color.parseColor("#FF2FACFA"));
        }

        draw_layout_listview = (RecyclerView) findViewById(R.id.draw_layout_listview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        draw_layout_listview.setLayoutManager(linearLayoutManager);
        recycleAdapter = new RecycleAdapter(this);
        draw_layout_listview.setAdapter(recycleAdapter);
        temppage.add(1);
        recycleAdapter.setDatas(temppage);
        recycleAdapter.notifyDataSetChanged();
    }

    int windowFoucsCount = 0;

    //对开始绘画位置进行初始化设置
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFoucsCount += 1;
        // Fits the background into the list while keeping its aspect ratio, using the smaller of
        // the two scale factors, then centres it. For example, a 1000x1600 list and a 500x700
        // background give ratio_x 2 and ratio_y about 2.29. With 2 chosen, BG becomes 1000x1400,
        // A5_Y_OFFSET is 100 and A5_X_OFFSET is 0.
        if (windowFoucsCount == 1&&mWidth==0&&mHeight==0) {
            mWidth = draw_layout_listview.getWidth();
            mHeight = draw_layout_listview.getHeight();
            mRatio = 1.0f;
            float ratio_y = (mRatio * mHeight) / BG_REAL_HEIGHT;
            float ratio_x = (mRatio * mWidth) / BG_REAL_WIDTH;
            if (ratio_x < ratio_y) {
                mRatio = ratio_x;
            } else {
                mRatio = ratio_y;
            }
            BG_WIDTH = (int) (BG_REAL_WIDTH * mRatio);
            BG_HEIGHT = (int) (BG_REAL_HEIGHT * mRatio);
            A5_Y_OFFSET = (draw_layout_listview.getMeasuredHeight() - BG_HEIGHT) / 2;
            A5_X_OFFSET = (draw_layout_listview.getMeasuredWidth()- BG_WIDTH) / 2;

        }
        // This runs on every focus change, so the listener set before is replaced, not added to.
        draw_layout_listview.clearOnScrollListeners();
        draw_layout_listview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if(newState==RecyclerView.SCROLL_STATE_IDLE){
                    //当停止滚动时 才绘制
                    if(changepage) {
                        // The view at the page index scrolled to becomes myViewHolder, so every
                        // later stroke lands on that page until the next page change.
                        final View view = recyclerView.getLayoutManager().findViewByPosition(index);
                        myViewHolder = (RecycleAdapter.MyViewHolder) draw_layout_listview.getChildViewHolder(view);
                        drawInit(myViewHolder.drawView);
                        myViewHolder.drawView.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        WriteActivity2.this.scrollStoped = true;
                        Message msg = Message.obtain();
                        msg.what = 0;
                        handler.sendMessage(msg);
                        changepage = false;
                    }
                }
            }
        });
        final Intent gattServiceIntent = new Intent(this, BluetoothLEService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service is bound on every focus change; one unbind releases them all.
        if (windowFoucsCount > 0) {
            unbindService(mServiceConnection);
        }
    }

    //初始化DrawView
    public void drawInit(DrawView DV) {
        // Uses mWidth and mHeight from the first focus change, so it gives a zero-sized canvas if
        // called before then.
        DV.initDraw((int) mWidth, (int) mHeight);
        DV.setVcolor(Color.parseColor("#000000"));
        DV.setVwidth(1);
        DV.paint.setStrokeCap(Paint.Cap.ROUND);
        DV.paint.setStyle(Paint.Style.FILL);
        DV.paint.setAntiAlias(true); // 设置抗锯齿效果
        DV.invalidate();
    }


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Two senders reach case 0: the scroll-idle listener, which sets scrollStoped, and a
            // buffered PEN_UP, which clears shouldsavetemp. Replay needs both, so whichever
            // arrives second triggers it. If the scroll settles first, nothing happens until the
            // pen lifts, and the reverse order works the same way.
            switch (msg.what) {
                case 0:
                    if (!shouldsavetemp && scrollStoped) {
                        for (int i = 0; i < tempdot.size(); i++) {
                            calculateDot(tempdot.get(i));
                            ProcessEachDot(tempdot.get(i));
                        }
                        // The replayed stroke is done with, and later strokes on this page are
                        // drawn at once until the next page change buffers again.
                        tempdot.clear();
                        shouldsavetemp = false;
                        scrollStoped = false;
                    }
                    break;
            }
        }
    };


    private int BG_REAL_WIDTH = Constants.BG_REAL_WIDTH;
    private int BG_REAL_HEIGHT = Constants.BG_REAL_HEIGHT;

    /**
     * When run, it checks the buffer and posts an empty task to the UI thread.
     */
    private Thread drawtempthread = new Thread(new Runnable() {
        @Override
        public void run() {
            if (tempdot.size() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    });

    private List<Integer> pages = new ArrayList<>();
    /**
     * Starts at -1, so the first PEN_DOWN with any other page id counts as a page change.
     */
    private int mCurpageid = -1;
    /**
     * Holds dots that arrive while the list scrolls to a new page; the handler drains it in
     * arrival order.
     */
    private List<Dot> tempdot = new ArrayList<>();


    private void ProcessDots(Dot dot) {
        int pageid = dot.PageID;
        // A page change is recognised only on PEN_DOWN, so a stroke is never split across pages
        // mid-line.
        if (dot.type == Dot.DotType.PEN_DOWN && mCurpageid != pageid) {
            //新纸张
            changepage = true;
            count += 1;
            if (!pages.contains(pageid)) {
                pages.add(pageid);
                // On the first page change the adapter still shows the seeded placeholder item, so
                // the list is not reset.
                if (count != 1) {
                    recycleAdapter.setDatas(pages);
                    recycleAdapter.notifyDataSetChanged();
                }
            }
            // First page with exactly one item on screen: the background comes from the drawable
            // named "c" plus the page id (page 5 gives "c5"). Its dot is drawn directly, with no
            // buffering.
            if (count == 1 && draw_layout_listview.getChildCount() == 1) {
                //设置纸张的背景
                final View view = draw_layout_listview.getChildAt(0);
                myViewHolder = (RecycleAdapter.MyViewHolder) draw_layout_listview.getChildViewHolder(view);
                myViewHolder.image.setImageResource(getResources().getIdentifier("c" + pageid,
                        "drawable", getPackageName()));
                //初始化Drawview
                drawInit(myViewHolder.drawView);
                myViewHolder.drawView.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                calculateDot(dot);
                ProcessEachDot(dot);

            } else {
                // Adapter positions follow the order of pages, so the index of the page id is the
                // item to scroll to.
                index = pages.indexOf(pageid);
                draw_layout_listview.smoothScrollToPosition(index);
                // The dot that opens the stroke on another page is buffered rather than drawn,
                // since the target item's view is fetched only once scrolling goes idle.
                shouldsavetemp = true;
                if (shouldsavetemp) {
                    if( dot.type != Dot.DotType.PEN_UP){
                        tempdot.add(dot);
                    }
                }
            }
            mCurpageid = pageid;
        } else {
            // On the first page (count 1), dots draw directly even though shouldsavetemp starts
            // out true.
            if (shouldsavetemp&&count!=1) {
                tempdot.add(dot);
                if (dot.type == Dot.DotType.PEN_UP) {
                    shouldsavetemp = false;
                    Message msg = Message.obtain();
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            } else {
                calculateDot(dot);
                ProcessEachDot(dot);
            }
        }
    }

    /**
     * Counts page changes, not distinct pages; revisiting a page increments it too.
     */
    private int count = 0;
    /**
     * Set by a page change and consumed by the scroll-idle listener, so only one settle per page
     * change fetches a holder and replays.
     */
    private boolean changepage = false;
    private boolean shouldsavetemp = true;


    private void ProcessEachDot(Dot dot) {
        pointZ = dot.force;
        // Negative force is dropped. Positive force drives down and move, and zero force is
        // expected only on PEN_UP.
        if (pointZ < 0) {
            return;
        }
        if (pointZ > 0) {
            if (dot.type == Dot.DotType.PEN_DOWN) {   //笔按下
                int PageID = dot.PageID;
                int BookID = dot.BookID;
                if (PageID < 0 || BookID < 0)
                    return;
                drawSubFountainPen2(myViewHolder.drawView, gScale, gOffsetX, gOffsetY, gWidth, pointX, pointY, pointZ, 0);
                myViewHolder.drawView.invalidate();
                mov_x = pointX;
                mov_y = pointY;
            } else if (dot.type == Dot.DotType.PEN_MOVE) {        //笔移动
                mov_x = pointX;
                mov_y = pointY;
                drawSubFountainPen2(myViewHolder.drawView, gScale, gOffsetX, gOffsetY, gWidth, pointX, pointY, pointZ, 1);
            }
        } else {
            if (dot.type == Dot.DotType.PEN_UP) {  //笔抬起
                // A lift reported at x or y zero would map to the page edge, so the last drawn
                // point is reused and the final segment has zero length.
                if (dot.x == 0 || dot.y == 0) {
                    pointX = mov_x;
                    pointY = mov_y;
                }
                drawSubFountainPen2(myViewHolder.drawView, gScale, gOffsetX, gOffsetY, gWidth, pointX, pointY, pointZ, 2);
                myViewHolder.drawView.invalidate();
                // Reset so the next stroke's coordinates come only from its own dots.
                pointX = 0;
                pointY = 0;
            }
        }
    }

    private void calculateDot(Dot dot) {
        // The integer coordinate plus the fraction fx/100 gives the position in pen units: x 10
        // and fx 50 give 10.5.
        int tmpx = dot.x;
        pointX = dot.fx;
        pointX = (float) (pointX / 100.0);
        pointX += tmpx;
        int tmpy = dot.y;
        pointY = dot.fy;
        pointY = (float) (pointY / 100.0);
        pointY += tmpy;
        gpointX = pointX;
        gpointY = pointY;
        // Scales pen units to pixels across the page extent, which is A5_WIDTH/XDIST_PERUNIT,
        // about 119.44 units wide, and about 168.0 units tall for Y. With BG_WIDTH 600, x 10.5
        // maps to about 52.7, before A5_X_OFFSET is added.
        pointX *= BG_WIDTH;
        float ax = (float) (A5_WIDTH / XDIST_PERUNIT);
        pointX /= ax;
        pointY *= BG_HEIGHT;
        float ay = (float) (A5_HEIGHT / YDIST_PERUNIT);
        pointY /= ay;
        pointX += A5_X_OFFSET;
        pointY += A5_Y_OFFSET;
    }

    /**
     * @param DV
     * @param scale
     * @param offsetX
     * @param offsetY
     * @param penWidth
     * @param x
     * @param y
     * @param force
     * @param ntype   0：笔按下  1：笔按移动 2：笔抬起
     */
    private void drawSubFountainPen2(DrawView DV, float scale, float offsetX, float offsetY, int penWidth, float x, float y, int force, int ntype) {
        // A pen-down sets start and end to the same point, so the first segment is a dot and
        // nothing joins it to the previous stroke.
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
        if (DV.paint != null) {
            DV.paint.setStrokeWidth(penWidth);
        }
        if (DV.paint != null) {
            // Each call draws from the last stored point to the new one. Copying the end into g_x0
            // and g_y0 below chains the calls into a polyline.
            DV.canvas.drawLine(g_x0, g_y0, g_x1, g_y1, DV.paint);
        }
        DV.invalidate();
        g_x0 = g_x1;
        g_y0 = g_y1;
    }

    @Override
    public void onDataReceive(final Dot dot) {
        // Posting each dot to the UI thread means ProcessDots, the handler and the view holders
        // are touched from the main thread only, in arrival order.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProcessDots(dot);
            }
        });

    }

    /**
     * Offline data, pen status and command results are accepted but not acted on; only live dots
     * from onDataReceive are drawn.
     */
    @Override
    public void onOfflineDataReceive(Dot dot) {

    }

    @Override
    public void onFinishedOfflineDown(boolean b) {

    }

    @Override
    public void onOfflineDataNum(int i) {

    }

    @Override
    public void onReceivePenType(int i) {

    }

    @Override
    public void onWriteCmdResult(int i) {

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
    public void onReceivePenPower(byte b, boolean b1) {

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
}
