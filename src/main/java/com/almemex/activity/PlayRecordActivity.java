/*
 * Shows a recording next to its page images: the images sit in a horizontal scroller that snaps to
 * whole pages, and a MediaPlayer plays either a local recording file or, when no local path is
 * given, a recording URL. Playback position comes from a tick handler on a background looper,
 * which advances a counter every 100 ms and posts it to the seek bar and timer text on the UI
 * thread. A delete menu, hidden unless the article's database row allows it, removes the recording
 * either through a signed server request or by deleting the local file. The caller gets result
 * code 2 with an isdeleteRecord extra, which is true only after a successful delete.
 */
package com.almemex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.almemex.R;
import com.almemex.customView.MyHorizontalScrollView;
import com.almemex.global.ApplicationResources;
import com.almemex.global.Constants;
import com.almemex.greendaodb.DotFileListMoudleDao;
import com.almemex.module.DotFileListMoudle;
import com.almemex.popuwindow.DeleRecordPopuwindow;
import com.almemex.tools.SignTools;
import com.almemex.tools.UploadFileTools;
import com.tqltech.tqlpencomm.util.BLEFileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for the play button and the menu, and as the popup's clearRecord
 * callback, which is where deletion starts.
 */
public class PlayRecordActivity extends Activity implements View.OnClickListener, DeleRecordPopuwindow.clearRecordListener {

    private ImageView playrecord_controller;
    private MediaPlayer mediaPlayer;
    private TextView tv_recordtimer;
    private SeekBar record_progress;
    /**
     * Duration in ms from the prepared player; the tick handler stops once currentTime reaches it.
     */
    private int totalTime;
    /**
     * Position in ms as counted by the tick handler, not read from the player; seeking and
     * completion overwrite it.
     */
    private int currentTime;
    private DeleRecordPopuwindow deleRecordPopuwindow;
    private LinearLayout ll_record_menu;
    private String recordpath;
    private String recordUrl;
    private MyHorizontalScrollView playrecord_scrollview;
    /**
     * Latest horizontal offset reported by the scroller, used to pick the page to snap to.
     */
    private int scrollX = 0;
    private int index = -1;
    private String articalid;
    List<String> paths = new ArrayList<>();

    /**
     * Set when playback completes and cleared when UpdateTask starts.
     */
    private boolean recordFinish = false;

    private UpdateTask updateTask;

    /**
     * Result code used by every setResult call here, whether or not the recording was deleted.
     */
    private int RESPONSE_DELETE_RECORD = 2;
    private String articaluuid;
    private DotFileListMoudleDao dotFileListMoudleDao;
    /**
     * Counts focus changes so that mWidth is read only on the first one.
     */
    private int windowFoucsCount =0;
    private int mWidth =0;
    /**
     * True while not playing, and true at start so the first tap starts playback; the tick handler
     * stops rescheduling once it turns true.
     */
    private boolean isPause = true;
    private Handler mHandler;
    private SharedPreferences sp;
    private boolean taskRuning = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must run before setContentView, because window features can't be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playrecord);
        dotFileListMoudleDao = ((ApplicationResources) getApplication()).getDaoSession().getDotFileListMoudleDao();
        sp = getSharedPreferences("almemex",MODE_PRIVATE);
        // Ticks run on their own looper thread so the delayed loop stays off the UI thread;
        // onDestroy quits this thread.
        HandlerThread handlerThread = new HandlerThread("play_handler");
        handlerThread.start();
        mHandler = new PlayHandler(handlerThread.getLooper());
        playrecord_controller = (ImageView) findViewById(R.id.playrecord_controller);
        tv_recordtimer = (TextView) findViewById(R.id.tv_recordtimer);
        TextView tv_time_long = (TextView) findViewById(R.id.tv_time_long);
        record_progress = (SeekBar) findViewById(R.id.record_progress);
        playrecord_controller.setOnClickListener(this);
        // Stays disabled until a data source is prepared, so if neither a local file nor a URL
        // gets prepared, playback can't be started.
        playrecord_controller.setEnabled(false);
        ll_record_menu = (LinearLayout) findViewById(R.id.ll_record_menu);
        ll_record_menu.setOnClickListener(this);
        deleRecordPopuwindow = new DeleRecordPopuwindow(this);
        deleRecordPopuwindow.setClearRecordListener(this);
        playrecord_scrollview = (MyHorizontalScrollView) findViewById(R.id.playrecord_scrollview);
        ImageView img_playrecord_back = (ImageView) findViewById(R.id.img_playrecord_back);
        img_playrecord_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The back arrow always reports that nothing was deleted.
                intent.putExtra("isdeleteRecord", false);
                setResult(RESPONSE_DELETE_RECORD, intent);
                finish();
            }
        });
        TextView tv_playrecord_title = (TextView) findViewById(R.id.tv_playrecord_title);
        LinearLayout ll_record_imgs = (LinearLayout) findViewById(R.id.ll_record_imgs);
        Intent intent = getIntent();
        String articaltitle = intent.getStringExtra("articaltitle");
        tv_playrecord_title.setText(articaltitle);
        recordpath = intent.getStringExtra("recordpath");
        recordUrl = intent.getStringExtra("recordUrl");
        articalid = intent.getStringExtra("articalid");
        articaluuid = intent.getStringExtra("articaluuid");
        // Null when the extra is missing, in which case no images are added.
        paths = (List<String>) intent.getSerializableExtra("imgpaths");
        if (paths != null) {

            for (int i = 0; i < paths.size(); i++) {
                final ImageView imageView = new ImageView(this);
                // The view is added first so that getLayoutParams returns the LinearLayout params
                // the parent generated, which the cast and setMargins rely on; each image gets a
                // 10 px bottom margin.
                ll_record_imgs.addView(imageView);
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                ((LinearLayout.LayoutParams) layoutParams).setMargins(0, 0, 0, 10);
                imageView.setLayoutParams(layoutParams);
                if (paths.get(i).contains("http://")) {
                    Glide.with(this).asBitmap().load(paths.get(i)).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            imageView.setImageBitmap(resource);
                        }
                    });
                } else {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(paths.get(i)));
                }

            }

        }

        //---------------轮播效果------------------//
        playrecord_scrollview.setonScrollListener(new MyHorizontalScrollView.onScrollListener() {
            @Override
            public void scrollerListener(int l, int t, int oldl, int oldt) {
                scrollX = l;
            }
        });

        playrecord_scrollview.setOnTouchListener(new View.OnTouchListener() {
            private int lastX = 0;
            private int touchEventId = -9983761;
            // Created on the UI thread, so it handles messages there; it polls the scroll offset
            // after the finger lifts.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    View scroller = (View) msg.obj;
                    if (msg.what == touchEventId) {
                        // Polls every 50 ms, longer than a frame, and treats scrolling as settled
                        // once two successive readings match.
                        if (lastX == scroller.getScrollX()) {
                            // 滚动停止后对齐到最近的一页
                            if (mWidth != 0) {
                                // Worked example with mWidth 1080 and scrollX 1700: index is 1 and
                                // the remainder 620 is at least 540, so it scrolls to 2160, the
                                // start of page 2.
                                index = scrollX / mWidth;
                                //超过一半
                                if (scrollX % mWidth >= mWidth / 2) {
                                    playrecord_scrollview.smoothScrollTo(mWidth * (index + 1),0);
                                } else {
                                    playrecord_scrollview.smoothScrollTo(mWidth * index,0);
                                }
                            }
                        } else {
                            // Reschedules and then stores the new reading, which the next poll
                            // compares against.
                            handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller),50);
                            lastX = scroller.getScrollX();
                        }
                    }
                }

            };


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Lifting the finger starts the polling that ends in a snap.
                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId,v),50);
                }
                // Returning false lets the scroll view handle the touch itself, so dragging and
                // flinging still work.
                return false;
            }
        });


        //播放录音
        mediaPlayer = new MediaPlayer();
        try {
            if (recordpath != null && !TextUtils.isEmpty(recordpath)) {
                File recordfile = new File(recordpath);
                if (recordfile != null && recordfile.exists()) {
                    mediaPlayer.setDataSource(recordpath);
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Runs once preparation finishes; only then are the duration, the seek
                            // bar range and the enabled button known to be valid.
                            totalTime = mediaPlayer.getDuration();
                            record_progress.setMax(mediaPlayer.getDuration());
                            tv_time_long.setText(formatTime(mediaPlayer.getDuration()));
                            playrecord_controller.setEnabled(true);
                        }
                    });
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Resets the button, the counter and the display so that the next tap
                            // plays from the start.
                            isPause = true;
                            playrecord_controller.setBackgroundResource(R.mipmap.play_record);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    currentTime = 0;
                                    recordFinish = true;
                                    record_progress.setProgress(0);
                                    tv_recordtimer.setText(formatTime(0));
                                }
                            });
                        }
                    });
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        //播放录音url路径的mp3
        // Not when a local file is given: WriteActivity3 also hands over the server url of a
        // downloaded recording, which deleteRecord then deletes on the server.
        if (recordUrl != null && !TextUtils.isEmpty(recordUrl) && TextUtils.isEmpty(recordpath)) {
            try {
                mediaPlayer.setDataSource(recordUrl);
                mediaPlayer.prepareAsync();
                // Same prepared and completion handling as the local-file branch, with logging
                // added.
                mediaPlayer.setOnPreparedListener(mp -> {
                    Log.e("====","onPrepared: ");
                    totalTime = mediaPlayer.getDuration();
                    record_progress.setMax(mediaPlayer.getDuration());
                    tv_time_long.setText(formatTime(mediaPlayer.getDuration()));
                    playrecord_controller.setEnabled(true);
                });
                mediaPlayer.setOnCompletionListener(mp -> {
                    Log.e("====","onCompletion: ");
                    isPause = true;
                    playrecord_controller.setBackgroundResource(R.mipmap.play_record);
                    runOnUiThread(() -> {
                        currentTime = 0;
                        recordFinish = true;
                        record_progress.setProgress(0);
                        tv_recordtimer.setText(formatTime(0));
                    });
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        //移动滚动条
        record_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the final position is applied, not every drag step, and the counter is
                // synced so the ticks continue from the chosen spot.
                mediaPlayer.seekTo(seekBar.getProgress());
                currentTime = seekBar.getProgress();
            }
        });


        // Finds the article's row by uuid; unique() gives null when no row matches, and the menu
        // is hidden in that case too.
        DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder()
                .where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid))
                .build().unique();
        if (dotFileListMoudle != null) {
            int status = dotFileListMoudle.getStatus();
            if (status == 2) {
                //改群组作业不能删除录音
                ll_record_menu.setVisibility(View.GONE);
            }
        } else {
            ll_record_menu.setVisibility(View.GONE);
        }


    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFoucsCount += 1;
        if (windowFoucsCount ==1 && mWidth ==0){
            // The scroller has been laid out by the first focus change, so its width is real and
            // serves as the page width for snapping; until then mWidth stays 0 and snapping is
            // skipped.
            mWidth = playrecord_scrollview.getWidth();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released here and not in onPause, which only pauses it.
        mediaPlayer.release();
        if (mHandler != null){
            // Drops any pending progress tick and ends the tick thread.
            mHandler.removeMessages(1);
            // quitSafely still handles messages that are already due, then stops the thread.
            mHandler.getLooper().quitSafely();
            mHandler = null;
        }
    }

    /**
     * 活动暂停时取消更新任务并暂停播放
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a running UpdateTask, if one was stored, and forgets it.
        if (updateTask != null) {
            updateTask.cancel(true);
            updateTask = null;
        }
        // Paused, not released (onDestroy releases it), so play and seek still work on return.
        if (mediaPlayer != null && !isPause) {
            mediaPlayer.pause();
            isPause = true;
            playrecord_controller.setBackgroundResource(R.mipmap.play_record);
        }
    }

    /**
     * 将毫秒转化为分秒
     */
    private String formatTime(int length) {
        // A length, not a clock time: the time zone plays no part and minutes go past 59. For
        // example, 65,000 gives "01:05" and 3,725,000 gives "62:05".
        return String.format("%02d:%02d", length / 60000, length / 1000 % 60);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.playrecord_controller:
                if (isPause) {
                    // Starting sends tick 1 at once, and the handler then reschedules itself every
                    // 100 ms; pausing only flips isPause, which stops the next reschedule.
                    mediaPlayer.start();
                    isPause = false;
                    mHandler.sendEmptyMessage(1);
                    playrecord_controller.setBackgroundResource(R.mipmap.stop_record);
                } else {
                    mediaPlayer.pause();
                    isPause = true;
                    playrecord_controller.setBackgroundResource(R.mipmap.play_record);
                }
                break;
            case R.id.ll_record_menu:
                // Shows the confirmation popup anchored on the menu; confirming calls clearRecord.
                deleRecordPopuwindow.show(ll_record_menu);
                break;
        }
    }

    @Override
    public void clearRecord() {
        // Uses the stored recordpath of the article's row to decide whether to delete on the
        // server or delete a local file.
        DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder()
                .where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid))
                .build().unique();

        if (dotFileListMoudle != null){
            String path = dotFileListMoudle.getRecordpath();
            // Paths containing "hjxaudio" are taken as local files: recordpath is replaced and
            // deleteRecord runs at once, skipping the upload check below.
            if (path.contains("hjxaudio")){
                recordpath = path;
                deleteRecord();
                return;
            }
            if (!path.startsWith("http://")){
                recordUrl = "http://" + path;
            }

            // Deletion is refused with a try-later toast until the row is marked as uploaded.
            if (!dotFileListMoudle.getIsUpload()){
                Toast.makeText(this,"数据后台处理中，请稍后打开再试",Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // With no matching row, deletion uses the intent's recordUrl and recordpath unchanged.
        deleteRecord();


    }

    private void deleteRecord(){
        if (!TextUtils.isEmpty(recordUrl) && !"1".equals(recordUrl) && !"http://1".equals(recordUrl)) {
            //删除url上的recordUrl上的mp3
            Map<String, String> properties = new HashMap<>();

            // The server request names only the article id, so the string that gets signed is
            // "compositionid" followed by that id, together with the same timestamp that is sent
            // as starttime.
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("compositionid", articalid);
            String signStr = "compositionid" + articalid;
            SignTools signTools = new SignTools(this);
            long time = System.currentTimeMillis();
            // An empty token is sent when none is stored.
            String token  = sp.getString("token","");
            String sign = signTools.generateSign(time, signStr);
            properties.put("sign", sign);
            properties.put("starttime", time + "");
            properties.put("token", token);
            UploadFileTools uploadFileTools = new UploadFileTools();
            uploadFileTools.post_file(Constants.deleteRecord, dataMap, null, properties, new UploadFileTools.postListener() {
                @Override
                public void onsuccess(String res) {
                    // UI work in these callbacks goes through runOnUiThread, which also works if
                    // the callback already runs on the UI thread.
                    runOnUiThread(() -> {
                        Toast.makeText(PlayRecordActivity.this, "录音删除成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("isdeleteRecord", true);
                        setResult(RESPONSE_DELETE_RECORD, intent);
                        finish();
                    });
                    Log.e("rec", "删除录音》》》onsuccess" + res);

                }

                @Override
                public void onFail(String errorInfo) {
                    super.onFail(errorInfo);
                    runOnUiThread(() -> {
                        // Shows the server's error text when there is one, and a generic failure
                        // message otherwise.
                        Toast.makeText(PlayRecordActivity.this,TextUtils.isEmpty(errorInfo) ? "录音删除失败" : errorInfo,Toast.LENGTH_SHORT).show();
                    });
                    Log.e("rec", "删除录音》》》onfail: "+errorInfo);
                }

                @Override
                public void onfail() {
                    Log.e("rec", "删除录音》》》onfail");
                }
            });
        } else {
            //删除recordpath上的文件
            if (recordpath != null && !TextUtils.isEmpty(recordpath)) {
                // The local branch runs on the calling thread and finishes with a true result only
                // when the file was actually removed.
                boolean isdeletesuccess = BLEFileUtil.deleteFile(recordpath);
                if (isdeletesuccess) {
                    Toast.makeText(PlayRecordActivity.this, "录音删除成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("isdeleteRecord", true);
                    setResult(RESPONSE_DELETE_RECORD, intent);
                    finish();
                } else {
                    Toast.makeText(PlayRecordActivity.this, "录音删除失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Sets a not-deleted result for every key before the default handling runs, so when Back
        // finishes the activity, the caller gets this result.
        Intent intent = new Intent();
        intent.putExtra("isdeleteRecord", false);
        setResult(RESPONSE_DELETE_RECORD, intent);

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles messages on the looper thread created in onCreate, not on the UI thread.
     */
    private class PlayHandler extends Handler {
        public PlayHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Views are only touched through runOnUiThread, because this code runs on the
                    // background looper.
                    runOnUiThread(() -> {
                        record_progress.setProgress(currentTime);
                        tv_recordtimer.setText(formatTime(currentTime));
                    });
                    // Advances by the tick length instead of asking the player, so the value shown
                    // at tick n is (n−1)×100 ms; for example, the 26th tick shows 2,500, which
                    // formats as "00:02".
                    currentTime += 100;
                    // Stops once the count reaches the duration or playback is paused; the next
                    // play tap sends a new tick.
                    if (currentTime < totalTime && !isPause) {
                        sendEmptyMessageDelayed(1, 100);
                    }
                    break;
            }
        }
    }

    /**
     * AsyncTask whose callbacks on the UI thread move or reset the seek bar and timer text.
     */
    class UpdateTask extends AsyncTask<Void, Integer, Void> {


        @Override
        protected void onPreExecute() {
            // Clears recordFinish and sets taskRuning; the background loop keeps running while
            // both allow it.
            recordFinish = false;
            taskRuning = true;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after the background work ends; it clears the running flag and
            // resets the display to 00:00.
            taskRuning = false;
            record_progress.setProgress(0);
            tv_recordtimer.setText(formatTime(0));
            Log.e("recs","jiehsu >>>");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.e("=====", "onProgressUpdate: "+values[0]);
            record_progress.setProgress(values[0]);
            tv_recordtimer.setText(formatTime(values[0]));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            while (!recordFinish  && taskRuning) {
                mediaPlayer.setOnPreparedListener(mp -> {
                    publishProgress(mediaPlayer.getCurrentPosition());
                    Log.e("recs","yunxing >>>"+mediaPlayer.getDuration()+"》》》》》"+mediaPlayer.getCurrentPosition());
                });
            }
            return null;
        }
    }
}
