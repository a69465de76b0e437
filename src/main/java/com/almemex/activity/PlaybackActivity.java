/*
 * Replays recorded pen strokes page by page, redrawing each dot on a per-page canvas, with a
 * play/pause button, a speed toggle and a seek bar. The dots are a multimap from page id to dot
 * list. They come from a shared holder, from JSON kept in preferences, or from a downloaded zip
 * whose address is stored there. A background runnable walks the dots in order, sleeping the
 * current speed before each one and posting it to the UI thread. There ProcessDots adds a page
 * view when a pen-down dot lands on a new page, and draws a segment from the previous point. The
 * seek bar, timer and total time all count 40 ms per dot, and the speed, seek target, break flag
 * and current page are plain fields shared by the UI thread and the playback thread.
 */
package com.almemex.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.LinkedListMultimap;
import com.almemex.R;
import com.almemex.customView.DrawView;
import com.almemex.customView.MyHorizontalScrollView;
import com.almemex.global.Constants;
import com.almemex.module.DrawViewMoudle;
import com.almemex.module.LocalDot;
import com.almemex.tools.DataHolder;
import com.almemex.tools.DownloadFileTool;
import com.almemex.tools.Ziptools;
import com.tqltech.tqlpencomm.util.BLEFileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackActivity extends Activity implements View.OnClickListener {

    private ImageView img_playback_zhanwei;
    private LinearLayout ll_contains;
    private MyHorizontalScrollView draw_contains;
    /**
     * Horizontal scroll offset of the page row in pixels, updated by the scroll listener and read
     * when snapping.
     */
    private int scrollX = 0;
    /**
     * Page index at or left of the last snap position, that is scrollX divided by the page width.
     */
    private int index = -1;
    /**
     * Page ids in the order their views were added to the row, so a page's position here is its
     * slot in the scroller; ProcessDots scrolls to indexOf times the page width.
     */
    private List<Integer> pageids = new ArrayList<>();
    /**
     * One view pair, background image and stroke canvas, per page id; looked up through mCurpageid
     * when drawing.
     */
    private LinkedHashMap<Integer, DrawViewMoudle> draws = new LinkedHashMap<>();
    /**
     * Measured size of the placeholder image, zero until the first window focus; new canvases take
     * this size.
     */
    public float mHeight;
    public float mWidth;
    /**
     * Display width in pixels; each page image is given this width, so page k starts at k *
     * screenWidth in the scroller.
     */
    private int screenWidth;
    /**
     * Current stroke color, replaced by SetColor for each pen dot and parsed again in
     * drawSubFountainPen2.
     */
    private String gPenColor = "#000000";
    private int gWidth = 1;
    private ImageView playback_controller;
    private TextView mTv_totaltime, tv_playbacktimer;
    private String totalTime;
    /**
     * Whether playback was running when the seek bar was grabbed; decides whether playback resumes
     * or stays paused after the seek.
     */
    private boolean drawStatus = false;
    /**
     * Set to make the playback thread return after its current dot; the thread clears it as it
     * exits.
     */
    private boolean isBreak = false;
    /**
     * True while a seek is fast-forwarding; the thread restores the speed once dotcount reaches
     * seekCount.
     */
    private boolean isSeekto = false;
    private boolean isSeekToMax = false;
    private boolean play;
    /**
     * Counts focus changes so the view size is measured only on the first one.
     */
    int windowFoucsCount = 0;
    // 笔记左上角的坐标 A5纸自适应大小
    private int A5_Y_OFFSET;
    private int A5_X_OFFSET;
    // A5纸自适应后的实际显示宽
    private int BG_WIDTH;
    // A5纸自适应后的实际显示高
    private int BG_HEIGHT;
    // A5纸实际显示高，真实物理高
    private int BG_REAL_HEIGHT = Constants.BG_REAL_HEIGHT;
    // A5纸实际显示宽，真实物理宽
    private int BG_REAL_WIDTH = Constants.BG_REAL_WIDTH;
    /**
     * Scale from the physical sheet size to screen pixels: the smaller of the width and height
     * ratios, so the sheet fits both ways.
     */
    private float mRatio;
    private boolean eraserMode = false;
    private int eraserSize = 0;
    /**
     * True when the next play tap must create a new playback thread: at first, after the last dot,
     * and after a seek back to zero.
     */
    private boolean reStart = true;
    /**
     * The playback runnable. It is run by the separate thread below, so interrupts go to thread,
     * not to myThread.
     */
    private MyThread myThread;
    private Thread thread;
    /**
     * Delay in milliseconds slept before each dot: 40 at 1X, 20 at 2X, 10 at 4X, and 0 while a
     * seek fast-forwards.
     */
    private int speed = 40;
    /**
     * Page and book of the first dot of the last run, used to show an empty first page after a
     * seek back to zero; -1 until a run has read a dot.
     */
    private int firstPageid = -1;
    private int firstBookid = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // requestWindowFeature must be called before setContentView adds content, which is why it
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);
        Display display = getWindowManager().getDefaultDisplay();// Activity#getWindowManager()
        screenWidth = display.getWidth();// 屏幕宽（像素，如：800px）
        ll_contains = findViewById(R.id.ll_contains);
        img_playback_zhanwei = findViewById(R.id.img_playback_zhanwei);
        ImageView img_playback_back = findViewById(R.id.img_playback_back);
        img_playback_back.setOnClickListener(this);
        // 活动滑动
        draw_contains = findViewById(R.id.draw_contains);

        // Keeps scrollX current on every scroll so the snap logic reads the latest offset.
        draw_contains.setonScrollListener((l, t, oldl, oldt) -> scrollX = l);

        draw_contains.setOnTouchListener(new View.OnTouchListener() {

            private int lastX = 0;
            // Message code that tags this listener's poll messages.
            private int touchEventId = -9983761;
            // Created while onCreate runs on the UI thread, so polls are handled there and may
            // touch views.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    View scroller = (View) msg.obj;
                    if (msg.what == touchEventId) {
                        // An offset unchanged since the last poll means the fling has stopped.
                        // Example: with screenWidth 800 and scrollX 1300, index is 1 and the
                        // remainder is 500, past the middle at 400, so the row snaps to 1600, page
                        // 2.
                        if (lastX == scroller.getScrollX()) {
                            // 滑动停止后对齐到最近的一页
                            index = scrollX / screenWidth;
                            // The page snapped to below: the next one once past its middle.
                            int page = scrollX % screenWidth >= screenWidth / 2 ? index + 1 : index;
                            // The snap target may lie past the last added page, which has no entry
                            // in pageids; the scroll still runs.
                            if (page < pageids.size()) {
                                mCurpageid = pageids.get(page);
                                setEraser();
                            }
                            if (scrollX % screenWidth >= screenWidth / 2) {
                                draw_contains.smoothScrollTo((index + 1) * screenWidth, 0);
                            } else {
                                draw_contains.smoothScrollTo(index * screenWidth, 0);
                            }
                        } else {
                            // Still moving: check again 50 ms later against the offset recorded
                            // now.
                            handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 50);
                            lastX = scroller.getScrollX();
                        }
                    }
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // After the finger lifts, the handler polls every 50 ms, longer than a frame, until
                    // getScrollX() stops changing, then snaps to a page.
                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 50);
                }
                // Returning false leaves the touch to the scroll view itself, so normal dragging
                // and flinging still work.
                return false;
            }
        });

        playback_controller = findViewById(R.id.playback_controller);
        playback_controller.setOnClickListener(this);
        mTv_totaltime = findViewById(R.id.tv_totaltime);
        tv_playbacktimer = findViewById(R.id.tv_playbacktimer);
        getIntent();
        // Dots handed over in memory take priority; preferences are read only when the holder has
        // none.
        dots = (LinkedListMultimap<Integer, LocalDot>) DataHolder.getInstance().get("playbackdots");
        if (dots == null) {
            dots = LinkedListMultimap.create();
            SharedPreferences sp = getSharedPreferences("almemex", MODE_PRIVATE);
            String dotss = sp.getString("dotss", "");//获取标记为key的字符串，默认为空字符串
            // A stored web address means the dots sit in a remote zip, loaded asynchronously; the
            // total time and seek range are then set when the download is parsed.
            if (dotss.startsWith("http://")) {
                //本地存储的是轨迹数据url 解析出来 先下载再解析
                downloadTrajectory(dotss);
            } else {
                try {
                    // Expected layout: a JSON object whose keys are page ids and whose values are
                    // arrays of dot objects; getString followed by new JSONArray accepts either a
                    // nested array or a string holding one.
                    JSONObject jsdots = new JSONObject(dotss);
                    Iterator<String> keys = jsdots.keys();
                    while (keys.hasNext()) {
                        String page = keys.next();
                        JSONArray pagedots = new JSONArray(jsdots.getString(page));
                        for (int i = 0; i < pagedots.length(); i++) {
                            JSONObject jsdot = pagedots.getJSONObject(i);
                            LocalDot dot = new LocalDot();
                            dot.setIsEraser(jsdot.getInt("isEraser"));
                            dot.setDotType(jsdot.getInt("dotType"));
                            dot.setPageID(jsdot.getInt("pageID"));
                            dot.setBookID(jsdot.getInt("bookID"));
                            dot.setEraserType(jsdot.getInt("eraserType"));
                            dot.setColorType(jsdot.getInt("colorType"));
                            // Coordinates and the fx, fy and integer fields are read as strings
                            // and then parsed as numbers.
                            dot.setX(Float.parseFloat(jsdot.getString("x")));
                            dot.setY(Float.parseFloat(jsdot.getString("y")));
                            dot.setFx(Integer.parseInt(jsdot.getString("fx")));
                            dot.setFy(Integer.parseInt(jsdot.getString("fy")));
                            dot.setIntegerX(Integer.parseInt(jsdot.getString("integerX")));
                            dot.setIntegerY(Integer.parseInt(jsdot.getString("integerY")));
                            // The linked multimap keeps insertion order per key and across keys,
                            // and playback follows that order.
                            dots.put(Integer.parseInt(page), dot);
                        }
                    }
                    // Nominal length at 1X, 40 ms per dot: 1500 dots give 60000 ms, shown as
                    // "/01:00".
                    totalTime = formatTime(dots.size() * 40);
                    mTv_totaltime.setText("/" + totalTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else {
            totalTime = formatTime(dots.size() * 40);
            mTv_totaltime.setText("/" + totalTime);
        }

        playback_progress = findViewById(R.id.playback_progress);
        // Seek units match the timer: dot n is progress n * 40, so progress / 40 gives back the
        // dot count. On the download path this is still zero here and is reset once parsing
        // finishes.
        playback_progress.setMax(dots.size() * 40);
        tv_speed = findViewById(R.id.tv_speed);
        tv_speed.setOnClickListener(this);
        playback_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (myThread != null) {
                    // The state and speed before seeking are saved so onStopTrackingTouch can
                    // restore them.
                    drawStatus = !myThread.isPause();
                    tempSpeed = speed;
                    myThread.pauseThread();
                    // Every seek starts over with a new thread or none, so the old one ends: a
                    // playing one at isBreak, a paused one, which no resume reaches, interrupted.
                    if (drawStatus)
                        isBreak = true;
                    else
                        thread.interrupt();
                } else {

                    // No playback has run yet, so only the speed is saved for the restore.
                    tempSpeed = speed;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Any position other than zero replays from the first dot with no delay up to dot
                // progress / 40. For example, progress 2000 fast-forwards through 50 dots, and
                // then the run restores tempSpeed and resumes or pauses according to drawStatus.
                if (seekBar.getProgress() != 0) {
                    isSeekto = true;
                    myThread = new MyThread();
                    thread = new Thread(myThread);
                    // replayce together with mCurpageid -1 makes the first pen-down dot clear the
                    // page row and rebuild it from scratch.
                    replayce = true;
                    mCurpageid = -1;
                    speed = 0;
                    thread.start();
                    // A new runnable starts paused, so it must be resumed to fast-forward even
                    // when playback was paused before the seek.
                    myThread.resumeThread();
                    seekCount = seekBar.getProgress() / 40;
                } else {
                    // Back to zero while playing: normal playback restarts from the first dot at
                    // the saved speed.
                    if (drawStatus) {
                        reStart = true;
                        isSeekto = false;
                        isBreak = false;
                        speed = tempSpeed;
                        seekCount = 0;
                        myThread = new MyThread();
                        thread = new Thread(myThread);
                        myThread.resumeThread();
                        replayce = true;
                        mCurpageid = -1;
                        thread.start();
                    } else {
                        // Back to zero while paused: no thread starts, and the row is reset to one
                        // empty page, the first page of the last run if known.
                        reStart = true;
                        isSeekto = false;
                        isBreak = false;
                        speed = tempSpeed;
                        seekCount = 0;
                        ll_contains.removeAllViews();
                        if (firstPageid != -1 && firstBookid != -1) {
                            ll_contains.addView(createDrawView(firstPageid, firstBookid));
                        }else{
                            // Fallback page when no run has recorded a first dot.
                            ll_contains.addView(createDrawView(3, 200));

                        }
                    }
                }


            }
        });

    }

    /**
     * Fetches the zipped trajectory from the given address into Constants.dotsrc, unpacks it and
     * parses the JSON inside in the same layout as the stored form, filling dots. Labels and the
     * seek range are updated through runOnUiThread, so this works whichever thread the callback
     * arrives on.
     */
    private void downloadTrajectory(String dotss) {
        Log.e("===", "downloadTrajectory: "+dotss );
        DownloadFileTool downloadFileTool = new DownloadFileTool();
        downloadFileTool.setDownloasCallback(new DownloadFileTool.downloadCallback() {
            @Override
            public void onSuccess(String filepath) {
                //下载成功，去解析文件
                Log.e("====downloadTrajectory", "onSuccess: " + filepath);
                // An empty path from unzipping counts as failure and ends in the toast from
                // onFail.
                String filePath = Ziptools.upZipFile(filepath);
                if (!TextUtils.isEmpty(filePath)) {
                    try {
                        JSONObject jsdots = new JSONObject(BLEFileUtil.readFile(filePath));
                        Iterator<String> keys = jsdots.keys();
                        while (keys.hasNext()) {
                            String page = keys.next();
                            JSONArray pagedots = new JSONArray(jsdots.getString(page));
                            for (int i = 0; i < pagedots.length(); i++) {
                                JSONObject jsdot = pagedots.getJSONObject(i);
                                LocalDot dot = new LocalDot();
                                dot.setIsEraser(jsdot.getInt("isEraser"));
                                dot.setDotType(jsdot.getInt("dotType"));
                                dot.setPageID(jsdot.getInt("pageID"));
                                dot.setBookID(jsdot.getInt("bookID"));
                                dot.setEraserType(jsdot.getInt("eraserType"));
                                dot.setColorType(jsdot.getInt("colorType"));
                                dot.setX(Float.parseFloat(jsdot.getString("x")));
                                dot.setY(Float.parseFloat(jsdot.getString("y")));
                                dot.setFx(Integer.parseInt(jsdot.getString("fx")));
                                dot.setFy(Integer.parseInt(jsdot.getString("fy")));
                                dot.setIntegerX(Integer.parseInt(jsdot.getString("integerX")));
                                dot.setIntegerY(Integer.parseInt(jsdot.getString("integerY")));
                                dots.put(Integer.parseInt(page), dot);
                            }
                        }
                        runOnUiThread(() -> {
                            totalTime = formatTime(dots.size() * 40);
                            mTv_totaltime.setText("/" + totalTime);
                            playback_progress.setMax(dots.size() * 40);
                        });
                    } catch (JSONException | IOException e2) {
                        e2.printStackTrace();
                        onFail();
                    }

                } else {
                    onFail();
                }
            }

            @Override
            public void onFail() {
                runOnUiThread(() -> {
                    Toast.makeText(PlaybackActivity.this,"获取数据失败",Toast.LENGTH_SHORT).show();
                    Log.e("====downloadTrajectory", "onFail: ");

                });

            }
        });

        downloadFileTool.downLoadFile(dotss, Constants.dotsrc, "_trajectory.zip");
    }


    /**
     * 自适应图片
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFoucsCount++;
        // Only the first focus change counts: by then the placeholder has been laid out, so its
        // measured size is real, and later focus changes leave the sizes alone.
        if (windowFoucsCount == 1) {
            if (mWidth == 0 && mHeight == 0) {
                mWidth = img_playback_zhanwei.getMeasuredWidth();
                mHeight = img_playback_zhanwei.getMeasuredHeight();
                //1为不扩大纸张
                mRatio = 1f;
                /***
                 * 1.计算出按比例扩大后，高占控件高的比例
                 */
                float mRatioHeight = (mHeight * mRatio) / BG_REAL_HEIGHT;
                /***
                 * 2.计算出按比例扩大后，宽占控件宽的比例
                 */
                float mRatioW = (mWidth * mRatio) / BG_REAL_WIDTH;
                /**
                 * 3.取这两个比较小的值，确保纸张在宽高两个方向上都能放进控件。
                 */
                mRatio = mRatioW < mRatioHeight ? mRatioW : mRatioHeight;
                //拿到自适应后的背景宽高
                BG_WIDTH = (int) (BG_REAL_WIDTH * mRatio);
                // Example: a 1000 x 1400 placeholder and a 500 x 800 sheet give a width ratio of 2
                // and a height ratio of 1.75; the smaller, 1.75, is kept, so the scaled sheet is
                // 875 x 1400.
                BG_HEIGHT = (int) (BG_REAL_HEIGHT * mRatio);
                // The sheet is placed at the top-left corner of the view, with no offset.
                A5_Y_OFFSET = 0;
                A5_X_OFFSET = 0;
            }
        }

    }

    /**
     * Pushes the activity's eraser mode and size and the current page id to the canvas of
     * mCurpageid, skipping pages without a view; the scroll view's intercept flag is set to the
     * opposite of eraser mode.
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
     * Inflates one page: a stroke canvas over a background image picked by book, where 200 and 100
     * select drawables by name with the page id appended and other books get none. The page is
     * appended to pageids and draws, and the image is widened to the screen width so each page
     * fills one screen of the row. The caller adds the returned view to the row.
     */
    public View createDrawView(int pageid, int bookid) {
        DrawViewMoudle drawViewMoudle = new DrawViewMoudle();
        View view = LayoutInflater.from(this).inflate(R.layout.item_drawlayout, null);
        drawViewMoudle.drawView = view.findViewById(R.id.draw_view);
        drawViewMoudle.imageView = view.findViewById(R.id.draw_img);
        if (bookid == 200) {
            drawViewMoudle.imageView.setImageResource(getResources().getIdentifier("zuowenben" + pageid, "drawable", getPackageName()));
        } else if (bookid == 100)
            drawViewMoudle.imageView.setImageResource(getResources().getIdentifier("rijiben_" + pageid, "drawable", getPackageName()));
        drawInit(drawViewMoudle.drawView);
        pageids.add(pageid);
        draws.put(pageid, drawViewMoudle);
        // Before the first focus the measured size is still zero, so the canvas keeps its layout
        // size.
        if (mWidth != 0 && mHeight != 0) {
            ViewGroup.LayoutParams layoutParams2 = draws.get(pageid).imageView.getLayoutParams();
            layoutParams2.width = screenWidth;
            draws.get(pageid).imageView.setLayoutParams(layoutParams2);
            ViewGroup.LayoutParams layoutParams = draws.get(pageid).drawView.getLayoutParams();
            layoutParams.width = (int) mWidth;
            layoutParams.height = (int) mHeight;
            draws.get(pageid).drawView.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams layoutParams2 = draws.get(pageid).imageView.getLayoutParams();
            layoutParams2.width = screenWidth;
            draws.get(pageid).imageView.setLayoutParams(layoutParams2);
        }
        return view;
    }

    /*
     * 初始化笔迹控件(Color,cap,style,aliasing,init,invalidate)
     */
    public void drawInit(DrawView drawView) {
        {
            // DrawViw参数初始化(宽、高)
            drawView.initDraw((int) mWidth, (int) mHeight);
            // Paint颜色初始化
            drawView.setVcolor(Color.parseColor(gPenColor));
            // Paint线段宽度初始化
            drawView.setVwidth(1);
            // Paint线段帽子形状初始化
            drawView.paint.setStrokeCap(Paint.Cap.ROUND);
            // Paint栅格化风格初始化
            drawView.paint.setStyle(Paint.Style.FILL);
            // Paint去除锯齿初始化
            drawView.paint.setAntiAlias(true);
            // 强制重绘(回调ondraw())
            drawView.invalidate();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_playback_back:
                this.finish();
                break;
            case R.id.playback_controller:
                // A new playback thread is made when reStart is set; otherwise the tap just
                // toggles the existing one.
                if (reStart) {
                    myThread = new MyThread();
                    thread = new Thread(myThread);
                    replayce = true;
                    mCurpageid = -1;
                    thread.start();
                }
                // A freshly made runnable reports paused, so the first tap resumes it and switches
                // the icon to stop.
                if (myThread.isPause()) {
                    playback_controller.setBackgroundResource(R.mipmap.stop_record);
                    myThread.resumeThread();
                } else {
                    playback_controller.setBackgroundResource(R.mipmap.play_record);
                    myThread.pauseThread();
                }
                break;
            case R.id.tv_speed:
                // Cycles 1X, 2X, 4X and back, halving the delay per dot at each step; the new
                // value applies at the thread's next sleep.
                if (tv_speed.getText().equals("1X")) {
                    tv_speed.setText("2X");
                    speed = 20;
                } else if (tv_speed.getText().equals("2X")) {
                    tv_speed.setText("4X");
                    speed = 10;
                } else if (tv_speed.getText().equals("4X")) {
                    tv_speed.setText("1X");
                    speed = 40;
                }
                break;
        }
    }

    private String formatTime(int length) {
        // The length is in milliseconds, not a clock time: minutes and seconds are printed, minutes
        // past 59 too; 90000 gives "01:30".
        return String.format("%02d:%02d", length / 60000, length / 1000 % 60);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myThread != null) {
            // The thread is paused and interrupted, which ends it at its next dot or wait.
            myThread.pauseThread();
            myThread = null;
            thread.interrupt();
        }
    }

    /**
     * Dots processed by the current run, counting from 1. UI runnables read it when they run, so
     * the timer and bar show the latest count, not the count at posting.
     */
    private int dotcount;
    private int pointZ;
    /**
     * Dot count at which a fast-forward seek stops and normal speed returns.
     */
    private int seekCount;
    /**
     * Speed saved when the seek bar is grabbed and restored after the seek.
     */
    private int tempSpeed;
    private SeekBar playback_progress;
    private TextView tv_speed;


    /**
     * Playback loop with a pause gate. pause starts true, the UI thread flips it with pauseThread
     * and resumeThread, and the loop waits on lock while it is set. It runs as the Runnable of a
     * separate Thread, so sleep and the interrupt status belong to that thread.
     */
    private class MyThread extends Thread {

        /**
         * Monitor used for waiting while paused and for waking on resume.
         */
        private final Object lock = new Object();

        /**
         * Volatile so the loop sees the UI thread's changes without taking the lock.
         */
        private volatile boolean pause = true;

        public boolean isPause() {
            return pause;
        }

        public void setPause(boolean pause) {
            this.pause = pause;
        }
        /**
         * 调用这个方法实现暂停线程
         */
        void pauseThread() {
            // Takes effect at the loop's next dot check; a dot already past the check is still
            // drawn.
            pause = true;
        }

        /**
         * 调用这个方法实现恢复线程的运行
         */
        void resumeThread() {
            // Cleared before notifying, so a woken waiter sees pause false and leaves its loop.
            pause = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        /**
         * 注意：这个方法只能在run方法里调用，不然会阻塞主线程，导致页面无响应
         */
        void onPause() {
            synchronized (lock) {
                try {
                    // Checked under the lock, so a resume just before the wait is not lost.
                    if (pause)
                        lock.wait();
                } catch (InterruptedException e) {
                    // Kept for run(), which ends the thread when interrupted while paused.
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void run() {
            super.run();
            // Marks playback as running so a play tap toggles this thread instead of starting
            // another.
            reStart = false;
            dotcount = 0;
            // keySet of the linked multimap gives page ids in first-insertion order, and get
            // returns each page's dots in insertion order.
            for (Integer pageid : dots.keySet()) {
                Log.e("==========", "run: " + pageid);


                List<LocalDot> dotList = dots.get(pageid);
                for (int i1 = 0; i1 < dotList.size(); i1++) {
                    LocalDot localDot = dotList.get(i1);
                    /**
                     * 通过判断pause字段，来确保线程是否需要暂停
                     */
                    while (pause) {
                        // Each dot waits here while paused, and the check repeats after every
                        // wakeup.
                        onPause();
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                    }
                    try {
                        dotcount++;
                        // The first dot of a run fixes the page and book shown after a seek back
                        // to zero.
                        if (dotcount == 1) {
                            firstPageid = localDot.pageID;
                            firstBookid = localDot.bookID;
                        }
                        runOnUiThread(() -> playback_progress.setProgress(dotcount * 40));
                        Log.e("dotindex", "dot>>>>>" + (dotcount * 40));
                        // Delay before the dot is posted; with speed 0 during a seek, dots go out
                        // as fast as the loop runs.
                        sleep(speed);
                    } catch (InterruptedException e) {
                        // After an interrupt during sleep the flag is restored and the dot is
                        // still drawn; the next wait or sleep then ends at once.
                        Thread.currentThread().interrupt();
                    }
                    // Drawing is posted to the UI thread, where views may be touched; runnables
                    // run in posting order, so strokes keep their sequence.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_playbacktimer.setText(formatTime(dotcount * 40));
                            ProcessDots(localDot);
                        }
                    });
                    // dots.size() counts every dot on every page, so this holds at the final dot:
                    // playback is marked finished and paused, and the icon goes back to play.
                    if (dotcount >= dots.size()) {
                        reStart = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myThread.pauseThread();
                                playback_controller.setBackgroundResource(R.mipmap.play_record);
                            }
                        });
                    }
                    // A break requested by the seek bar ends this run after its current dot, and
                    // the flag is cleared for the next run.
                    if (isBreak) {
                        isBreak = false;
                        return;
                    } else if (isSeekto) {
                        // The fast-forward has reached its target: the speed is restored and the
                        // run is left playing or paused as it was before the seek.
                        if (dotcount >= seekCount) {
                            speed = tempSpeed;
                            isSeekto = false;
                            if (drawStatus) {
                                myThread.resumeThread();
                            } else {
                                myThread.pauseThread();
                            }

                        }
                    }
                }


            }

        }
    }

    /**
     * All dots to replay, keyed by page id in recording order; size() is the total dot count used
     * for timing.
     */
    private LinkedListMultimap<Integer, LocalDot> dots;
    /**
     * Page id the strokes go to; -1 before a run's first pen-down dot, so that dot always counts
     * as a page change.
     */
    private int mCurpageid = -1;
    /**
     * Set when a run starts, so the run's first page change clears the views left by earlier runs.
     */
    private boolean replayce = true;

    /**
     * Handles one dot on the UI thread. A pen-down dot (type 0) on a page other than the current
     * one switches pages, adding a view for a new page or scrolling back to a known one. Pen dots
     * then set the color and draw a segment, and eraser dots are passed to the page's canvas.
     */
    private void ProcessDots(LocalDot dot) {
        int pageid = dot.getPageID();

        /**
         * 1.换页时或者 暂停后继续。
         */
        if (dot.getDotType() == 0 && mCurpageid != pageid) {
            // Only the first page change of a run clears anything: old views and lookup tables are
            // dropped and the placeholder is hidden.
            if (replayce) {
                img_playback_zhanwei.setVisibility(View.GONE);
                Log.e("lpf", "replayce>>>>>>");
                draws.clear();
                pageids.clear();
                ll_contains.removeAllViews();
                replayce = false;
            }
            if (!draws.containsKey(pageid)) {
                Log.e("lpf", "not contains>>>>>>");
                ll_contains.addView(createDrawView(pageid, dot.bookID));
                // The first page needs no scroll. For later new pages the scroll is posted, so it
                // runs after the current UI work, once the new view is in the row.
                if (draws.size() > 1) {
                    Log.e("lpf", "draws.size()>>>>>>11111" + draws.size());
                    draw_contains.post(new Runnable() {
                        @Override
                        public void run() {
                            draw_contains.smoothScrollTo(pageids.size() * screenWidth, 0);
                            Log.e("lpf0", "mwidth===" + mWidth);
                        }
                    });

                }
            } else {
                Log.e("lpf", "contains>>>>>>");

                // Returning to a page seen earlier in this run scrolls to its slot, found by its
                // position in pageids.
                draw_contains.post(new Runnable() {
                    @Override
                    public void run() {
                        draw_contains.smoothScrollTo(pageids.indexOf(pageid) * screenWidth, 0);

                    }
                });

            }

            mCurpageid = pageid;
        }

        // Pen dot: the color is set first, then a segment is drawn; it is skipped when no view
        // exists for the current page.
        if (dot.isEraser == 0) {
            SetColor(dot.colorType);
            pointX = dot.getX();
            pointY = dot.getY();
            if (draws.get(mCurpageid) == null) {
                Log.e("lpf", "nullllllllllllllllll>>>>>>");

            } else {
                Log.e("lpf", "not nulllllllllll>>>>>>");
                drawSubFountainPen2(draws.get(mCurpageid).drawView, gWidth, pointX, pointY, dot.dotType);
            }
        } else if (draws.get(mCurpageid) != null) {
            draws.get(mCurpageid).drawView.setPageId(mCurpageid);
            draws.get(mCurpageid).drawView.drawEraser(dot);
        }
    }

    private int penColorType;

    /**
     * Maps the dot's color code to gPenColor; codes outside 0 to 7 keep the previous color. This
     * is called on the UI thread, where runOnUiThread runs the switch at once, so the color is set
     * before the segment is drawn.
     */
    private void SetColor(int type) {
        penColorType = type;
        runOnUiThread(() -> {
            switch (type) {
                case 0:// Black
                    gPenColor = "#000000";
                    break;
                case 1:// Purple
                    gPenColor = "#FFC739DD";
                    break;
                case 2:// Blue
                    gPenColor = "#FF127EFC";
                    break;
                case 3:// Cyan
                    gPenColor = "#FF09D0EA";
                    break;
                case 4:// Green
                    gPenColor = "#FF53D769";
                    break;
                case 5:// Yellow
                    gPenColor = "#FFFDD02F";
                    break;
                case 6:// Orange
                    gPenColor = "#FFFF8F21";
                    break;
                case 7:// Red
                    gPenColor = "#FFFD2F43";
                    break;
                default:
                    break;
            }

        });

    }

    /**
     * g_x0 and g_y0 hold the last drawn point, and g_x1 and g_y1 the newest one.
     */
    public float g_x0;
    public float g_y0;
    public float g_x1;
    public float g_y1;
    public float g_x2;
    public float g_y2;
    public float g_x3;
    public float g_y3;
    /**
     * Coordinates of the latest pen dot, copied before drawing.
     */
    private float pointX, pointY;

    /**
     * 从上一个点到当前点画一段线
     */
    private void drawSubFountainPen2(DrawView DV, int penWidth, float x,
                                     float y, int ntype) {
        // 落笔时起点设为当前点
        if (ntype == 0) {
            // On pen-down both ends are the new point, so the stroke starts there instead of
            // joining the previous stroke. Example: a pen-down at (10,10) draws a zero-length
            // segment there, and a following move to (12,15) draws (10,10) to (12,15).
            g_x0 = x;
            g_y0 = y;

            g_x1 = x;
            g_y1 = y;
        }
        // Pen-up dots (type 2) and all others alike move the end point to the dot.
        if (ntype == 2 ) {
            g_x1 = x;
            g_y1 = y;
            Log.i("TEST", "--------draw pen up--------");
        } else {
            g_x1 = x;
            g_y1 = y;
        }
        if (DV.paint != null) {

            // Color and width are applied on every call, because SetColor may have changed
            // gPenColor since the last dot.
            DV.paint.setColor(Color.parseColor(gPenColor));
            DV.paint.setStrokeWidth(penWidth);
        }
        if (DV.paint != null) {

            // Draws onto the view's canvas field; invalidate then requests a redraw so the segment
            // shows.
            DV.canvas.drawLine(g_x0, g_y0, g_x1, g_y1, DV.paint);

        }
        DV.invalidate();
        // The current point becomes the start of the next segment.
        g_x0 = g_x1;
        g_y0 = g_y1;

    }


}
