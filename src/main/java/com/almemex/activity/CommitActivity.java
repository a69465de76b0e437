/*
 * Lets the user choose which written pages to submit, then hands the submission to a background
 * upload service. onCreate takes the paper's ArticalInfo from the intent and the per-page data
 * from DataHolder. It starts with every page selected and shows the page images in a horizontal
 * list, whose select and unselect callbacks keep two disjoint lists of page ids. Pressing commit
 * saves the chosen and unchosen image paths on the record found by articaluuid, starts
 * UploadService and closes this screen and WriteActivity3. A separate chain, commitImage, upLoad
 * and doUpload, posts an image and a signed JSON payload and reports back through the handler.
 */
package com.almemex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.almemex.R;
import com.almemex.adapter.PicRecyViewAdapter;
import com.almemex.customView.GifView;
import com.almemex.global.ApplicationResources;
import com.almemex.global.Constants;
import com.almemex.greendaodb.DotFileListMoudleDao;
import com.almemex.module.ArticalInfo;
import com.almemex.module.DotFileListMoudle;
import com.almemex.module.PageData;
import com.almemex.popuwindow.DeleteWritePopuwindow;
import com.almemex.service.UploadService;
import com.almemex.tools.DataHolder;
import com.almemex.tools.HttpUtil;
import com.almemex.tools.SignTools;
import com.almemex.tools.StatusBarTools;
import com.almemex.tools.UploadFileTools;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommitActivity extends Activity implements PicRecyViewAdapter.itemUnSelectListener, PicRecyViewAdapter.itemSelectListener, View.OnClickListener, DeleteWritePopuwindow.DeleteListener {
    /**
     * Overwritten in onCreate with the paper's local id, which upLoad's callers send as
     * compositionid.
     */
    private String localid = "hello";//文件夹的名字
    private String sendlabel = "";    //上传服务器的label
    private int articaltype = 1; //作文类型
    private String articaltitle = "";//作文标题
    private String recordPath = "";//音频路径
    private String addtime;//卷子的日期
    private String articaluuid;//卷子的id
    /**
     * Page ids the user has chosen. onCreate fills it with every page, and it never holds an id
     * that is also in unSelectItemList.
     */
    private ArrayList<Integer> selectItemList;
    /**
     * Page ids the user deselected, in the order they were deselected. Only its first entry's
     * image path is saved on commit.
     */
    private ArrayList<Integer> unSelectItemList;
    private ArticalInfo articalInfo;
    private Button commit;
    private String firstImgUrl;
    private String contentstr;
    private String sign;
    private DotFileListMoudleDao dotFileListMoudleDao;
    /**
     * Read from DataHolder under "pagedatas". Its iteration order sets the order of the picture
     * list and the initial order of selectItemList.
     */
    private LinkedHashMap<Integer, PageData> pageDataMap;//每页的数据
    private int width;//宽度
    private int height;//高度
    private String recordtime;//时间
    private LinkedHashMap<Integer, String> writerecgMap;//识别的笔迹
    private RelativeLayout rl_commit_progress;//提交动画
    /**
     * Filled in onCreate with each page's recognition data, in page order.
     */
    List<String> strokes_datas = new ArrayList<>();//识别笔迹数据
    private JSONObject datas;//上传的数据
    private DeleteWritePopuwindow deleteWritePopuwindow;//退出时的提示
    private SharedPreferences sp;
    private Map<String, String> datamap;
    private Map<String, String> properties;
    private List<String> pendatas = new ArrayList<>();
    /**
     * The handler is built with the activity on the main thread, so messages are handled there. A
     * what of 0 shows the failure toast and hides the progress view. A what of 4 follows a
     * successful data post: it starts the background service, closes WriteActivity3 and then this
     * screen.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Toast.makeText(CommitActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
                rl_commit_progress.setVisibility(View.GONE);
            }
            if (msg.what == 4) {//数据上传成功
                startUploadService();//开启后台上传
                WriteActivity3.getInstance().get().finishActivity();//结束WriteActivity
                rl_commit_progress.setVisibility(View.GONE);
                Toast.makeText(CommitActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                CommitActivity.this.finish();
            }
        }
    };
    /**
     * Maps page id to picture path, so that selected and unselected ids can be turned back into
     * paths on commit.
     */
    private Map<Integer, String> pathlist = new HashMap<>();
    private String recordUrl = "";
    private String unselcetimageUrl = "";
    /**
     * Raw response body of the last successful data post.
     */
    private String uploadCode;
    /**
     * Per-page handwriting recognition data keyed by the page id as a string, sent as handpat.
     */
    private JSONObject dotRecg = new JSONObject();
    /**
     * Per-page eraser data with the same keys, sent as eraser.
     */
    private JSONObject eraserRecg = new JSONObject();
    private String writeRecResult = "";
    /**
     * Set by upLoad: 2 when the result is null, 1 when it is empty, 0 otherwise.
     */
    private String writeRcgFlag = "0";


    /**
     * Looks up the record by articaluuid with unique(), which expects at most one match. If a
     * record is found, it is flagged for background upload and as not yet uploaded. Its status is
     * raised to 3 when any page was left unselected, replacing the 2 written by the commit click.
     * UploadService is started with the uuid and submit 1 whether or not a record was found.
     */
    private void startUploadService() {
        /**
         * 标记为后台上传，并打开后台上传服务
         */
        DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
        if (dotFileListMoudle != null) {
            dotFileListMoudle.setIsBackgroundUpload(true);
            dotFileListMoudle.setIsUpload(false);
            if (unSelectItemList != null && unSelectItemList.size() > 0) {
                dotFileListMoudle.setStatus(3);
            }
            dotFileListMoudleDao.update(dotFileListMoudle);
        }

        Intent intent = new Intent(this, UploadService.class);
        Bundle bundle = new Bundle();
        bundle.putString("articaluuid", articaluuid);
        bundle.putInt("submit", 1);//1,提交；2、不提交；
        intent.putExtras(bundle);
        startService(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must run before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commit);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StatusBarTools.setStatusBarColor(this, Color.parseColor("#1B1930"));
        }
        selectItemList = new ArrayList<>();
        unSelectItemList = new ArrayList<>();
        // This file also supplies penaddress and token for the upload.
        sp = getSharedPreferences("almemex", MODE_PRIVATE);
        dotFileListMoudleDao = ((ApplicationResources) getApplication()).getDaoSession().getDotFileListMoudleDao();

        commit = (Button) findViewById(R.id.commit);
        commit.setOnClickListener(this);
        rl_commit_progress = (RelativeLayout) findViewById(R.id.rl_commit_progress);
        // Animated progress, visible from the commit press until the screen closes or reports
        // failure.
        GifView docGif = (GifView) findViewById(R.id.commit_gifImageView);
        docGif.setMovieResource(R.drawable.progress);
        RecyclerView pic_recycleview = (RecyclerView) findViewById(R.id.pic_recycleview);
        ImageView img_commit_finish = (ImageView) findViewById(R.id.img_commit_finish);
        img_commit_finish.setOnClickListener(this);
        deleteWritePopuwindow = new DeleteWritePopuwindow(this);
        deleteWritePopuwindow.SetDeleteListener(this);
        deleteWritePopuwindow.setContent("是否退出此次提交？");//删除的文字显示

        Intent intent = getIntent();

        articalInfo = (ArticalInfo) intent.getSerializableExtra("articalinfo");//卷子
        // Precondition: the previous screen must have put "pagedatas" in DataHolder, because the
        // loop below reads this map without a null check.
        pageDataMap = (LinkedHashMap<Integer, PageData>) DataHolder.getInstance().get("pagedatas");
        // getInt gives 0 for a missing width or height. A missing recordtime stays null, and
        // upLoad sends it as "00:00".
        Bundle bundle = intent.getExtras();
        width = bundle.getInt("width");
        height = bundle.getInt("height");
        recordtime = bundle.getString("recordtime");

        writerecgMap = (LinkedHashMap<Integer, String>) DataHolder.getInstance().get("pendatas");
        localid = articalInfo.getLocalid();
        sendlabel = articalInfo.getSendLables();
        articaltype = articalInfo.getArticaltype();
        articaltitle = articalInfo.getArticaltitle();
        recordPath = articalInfo.getRecordPath();
        recordUrl = articalInfo.getRecordUrl();
        articaluuid = articalInfo.getArticaluuid();
        addtime = articalInfo.getAddtime();

        List<String> paths = new ArrayList<>();
        // Every page starts selected. Adapter items are "pageid~path" strings, so page 3 with path
        // p becomes "3~p". The int the select callbacks receive is treated as a page id.
        for (Integer pageid : pageDataMap.keySet()) {
            selectItemList.add(pageid);
            paths.add(pageid + "~" + pageDataMap.get(pageid).getPicPath());
            pathlist.put(pageid, pageDataMap.get(pageid).getPicPath());
            strokes_datas.add(pageDataMap.get(pageid).getWriteRecgize());
            try {
                // The keys are page ids as strings, and these objects are serialized whole into
                // handpat and eraser in upLoad.
                dotRecg.put("" + pageid, pageDataMap.get(pageid).getWriteRecgize());
                eraserRecg.put(pageid + "", pageDataMap.get(pageid).getEraserRecgize());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        PicRecyViewAdapter picRecyViewAdapter = new PicRecyViewAdapter(this, paths);
        picRecyViewAdapter.setItemSelectListener(this);
        picRecyViewAdapter.setItemUnSelectListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        pic_recycleview.setLayoutManager(linearLayoutManager);
        pic_recycleview.setAdapter(picRecyViewAdapter);


    }

    /**
     * Moves the page id from the selected list to the unselected list. Repeated calls change
     * nothing, so both lists stay disjoint and free of duplicates.
     */
    @Override
    public void itemUnSelect(int pageid) {
        //取消选择
        if (selectItemList.contains(pageid)) {
            Log.e("lpfg", "取消选择》》》" + pageid);
            // Boxing matters here: remove(int) would remove by position, not by value.
            selectItemList.remove(Integer.valueOf(pageid));
        }
        if (!unSelectItemList.contains(pageid)) {
            unSelectItemList.add(pageid);
        }
    }

    /**
     * Reverse of itemUnSelect. The id leaves unSelectItemList and is appended to selectItemList,
     * so a reselected page moves to the end of the submitted order.
     */
    @Override
    public void itemSelect(int pageid) {
        if (!selectItemList.contains(pageid)) {
            Log.e("lpfg", "选中》》》" + pageid);
            selectItemList.add(pageid);
        }
        if (unSelectItemList.contains(pageid)) {
            // Boxed for the same reason as in itemUnSelect: removal by value, not by index.
            unSelectItemList.remove(Integer.valueOf(pageid));
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //提交
            case R.id.commit:
                //先判断是否选择了作文
                if (selectItemList == null || selectItemList.size() <= 0) {
                    Toast.makeText(this, "请选择要上传的作文", Toast.LENGTH_SHORT).show();
                    return;
                }
                // onClick already runs on the main thread, so this call and the later
                // runOnUiThread block run immediately instead of being queued.
                runOnUiThread(() -> rl_commit_progress.setVisibility(View.VISIBLE));  //开始动画
                /**
                 * 选择的作文集合：selectItemList     page集合
                 * 没选择的作文集合：unSelectItemList    page集合
                 */
                DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
                // When no record matches, the selection is not saved, but the service is still
                // started below.
                if (dotFileListMoudle != null) {
                    // Paths follow selectItemList order: the initial page order, with any
                    // reselected pages at the end.
                    ArrayList<String> selectList = new ArrayList<>();
                    for (Integer index : selectItemList) {
                        String path = pathlist.get(index);
                        selectList.add(path);
                    }

                    ArrayList<String> unselectList = new ArrayList<>();
                    //只记录第一张未选中的图片路径
                    if (unSelectItemList.size() > 0) {
                        // For example, with pages 1, 2 and 3 where page 3 and then page 1 were
                        // deselected, only page 3's path is kept.
                        unselectList.add(pathlist.get(unSelectItemList.get(0)));
                    }

                    ArrayList<String> unselectPageIds = new ArrayList<>();
                    for (Integer index : unSelectItemList) {
                        unselectPageIds.add(String.valueOf(index));
                    }

                    // Page ids are overwritten only when some page is unselected. With none
                    // unselected, the record keeps the ids it already held.
                    if (unselectPageIds.size() != 0) {
                        dotFileListMoudle.setPageIds(unselectPageIds);
                    }
                    dotFileListMoudle.setUnselectImgPaths(unselectList);
                    dotFileListMoudle.setSelectImgPaths(selectList);
                    // Status 2 and submit 1 are written first. startUploadService then re-reads
                    // the record and may raise the status to 3.
                    dotFileListMoudle.setStatus(2);
                    dotFileListMoudle.setSubmit(1);
                    dotFileListMoudleDao.update(dotFileListMoudle);
                }

                //开启后台上传
                startUploadService();
                // Closes the writing screen through WriteActivity3's static instance, then closes
                // this one. Success here means the upload was handed to the service, not that it
                // finished.
                runOnUiThread(() -> {
                    rl_commit_progress.setVisibility(View.GONE);
                    WriteActivity3.getInstance().get().finishActivity();//结束WriteActivity
                    Toast.makeText(this, "提交成功", Toast.LENGTH_SHORT).show();
                    finish();
                });
                break;

            case R.id.img_commit_finish:
                //退出
                deleteWritePopuwindow.show(commit);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed and sent to the same exit confirmation as the close icon. The
            // screen finishes only through delete().
            deleteWritePopuwindow.show(commit);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posts one image file, under the form field uploadFile, to Constants.sendImgUrl on a new
     * thread. A null or empty path does nothing. On success the returned imgurl is stored and
     * upLoad is called with an empty result and submit status 2. On failure the handler shows the
     * error.
     */
    private void commitImage(String filepath) {
        if (!TextUtils.isEmpty(filepath)) {
            final HttpUtil httpUtil = new HttpUtil();
            Map<String, String> params = new HashMap<>();
            params.put("allpathnode", "1,2,3");
            params.put("filetype", "6");

            Map<String, File> fileMap = new HashMap<>();
            final File file = new File(filepath);
            fileMap.put("uploadFile", file);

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
                    synchronized (this) {
                        try {
                            JSONObject res = new JSONObject(response);
                            // The data member is itself a JSON string, hence the second parse. For
                            // example, {"data":"{\"imgurl\":\"u\"}"} sets firstImgUrl to u.
                            JSONObject data = new JSONObject(res.getString("data"));
                            firstImgUrl = data.getString("imgurl");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs even when parsing failed, in which case firstImgUrl keeps its
                        // previous value.
                        upLoad("", 2, localid, articaluuid, true);
                    }
                }

                @Override
                public void onFailure(String s) {
                    // Hides the progress view directly and again through handler message 0, which
                    // also shows the failure toast.
                    CommitActivity.this.runOnUiThread(() -> {
                        /**
                         * 图片提交失败
                         */
                        Message msg = Message.obtain();
                        msg.what = 0;
                        handler.sendMessage(msg);
                        Log.e("lpf", "图片上传失败");
                        rl_commit_progress.setVisibility(View.GONE);
                    });
                }
            });
        }
    }

    /**
     * Builds the JSON payload, a signing string derived from it and a properties map, then hands
     * them to doUpload. result is the recognized text: null gives writercgflag 2, empty gives 1,
     * and anything else gives 0. A non-null result is URL-encoded into content.
     */
    private void upLoad(String result, int submitStatus, String articalid, String articalUuid, boolean iselect) {
        StringBuilder sendContent = new StringBuilder();
        String encoded = "";
        if (result != null) {
            // The one-argument encode uses the platform default charset, so "a b" becomes "a+b".
            encoded = URLEncoder.encode(result);
            if (TextUtils.isEmpty(result)) {
                writeRcgFlag = "1";
            } else {
                writeRcgFlag = "0";
            }
        } else {
            writeRcgFlag = "2";
        }

        long timel = System.currentTimeMillis();
        // A missing title is replaced with the current time from getFormatedDateTime. The
        // replacement stays in the field for later calls.
        if (articaltitle == null || TextUtils.isEmpty(articaltitle)) {
            articaltitle = getFormatedDateTime(timel);
        }

        String penaddress = sp.getString("penaddress", "");//笔的地址

        datas = new JSONObject();
        try {
            datas.put("compositionid", articalid); //文件夹名
            datas.put("type", articaltype); //作文类型
            datas.put("title", articaltitle);//标题
            datas.put("content", encoded);
            // iselect chooses which image URL is sent: the one commitImage got back, or
            // unselcetimageUrl.
            if (iselect) {
                datas.put("imgurl", firstImgUrl);
            } else {
                datas.put("imgurl", unselcetimageUrl);
            }
            datas.put("label", sendlabel);   //标签
            datas.put("videourl", recordUrl);  //录音路径
            datas.put("submit", submitStatus); //1：提交 2：保存不提交
            datas.put("eraser", eraserRecg.toString()); //橡皮擦坐标
            datas.put("handpat", dotRecg.toString()); //笔迹的json数据
            datas.put("macaddress", penaddress);
            datas.put("writercgflag", writeRcgFlag); //0：识别成功 1：识别失败 2：未转文字
            datas.put("articaluuid", articalUuid);
            datas.put("addtime", addtime);
            // The "00:00" fallback means totaltimestring is never empty and always joins the
            // signing string.
            if (recordtime != null && !TextUtils.isEmpty(recordtime)) {
                datas.put("totaltimestring", recordtime);
            } else {
                datas.put("totaltimestring", "00:00");
            }

            /**
             * 签名内容：按以下顺序拼接非空字段的 名字+值
             * compositionid:文件夹名字
             * type:  作文类型
             * title:    标题，为空时用日期
             * content   识别结果
             * imgurl:   URL
             * label    标签
             * videourl   路径
             * submit     1：提交 2：保存不提交
             * eraser   橡皮坐标
             * handpat   笔迹数据
             * macaddress     笔的地址
             * writercgflag   笔迹信息
             * articaluuid     本地id
             */
            String compositionid = datas.getString("compositionid");
            // Each non-empty field adds its name and then its value, with no separator, in this
            // fixed order. getString turns numbers into text, so compositionid "hello" and type 1
            // start the string as "compositionidhellotype1". After articaluuid the chain also
            // appends addtime and totaltimestring.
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

            // Read from recordUrl rather than from datas. Putting a null value leaves no videourl
            // key, and with this form the check below simply skips the field.
            String videourl = recordUrl;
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

            String macaddress = datas.getString("macaddress");
            if (macaddress != null && !TextUtils.isEmpty(macaddress)) {
                sendContent.append("macaddress");
                sendContent.append(macaddress);
            }

            // These locals shadow the fields writeRcgFlag, articaluuid and addtime. They hold the
            // values read back from datas.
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
            // The signature is computed over the sign time and contentstr. starttime sends that
            // same time value alongside it.
            SignTools signTools = new SignTools(CommitActivity.this);
            long time = System.currentTimeMillis();
            String token = sp.getString("token", "");
            sign = signTools.generateSign(time, contentstr);

            properties = new HashMap<>();
            properties.put("sign", sign);
            properties.put("starttime", time + "");
            properties.put("token", token);

            datamap = new HashMap<>();  //上传的json数据
            // The whole payload travels as a single form value named data.
            datamap.put("data", datas.toString());
            doUpload();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts datamap, with no file and with the sign, starttime and token properties, to
     * Constants.sendDataUrl. Both callbacks move to the main thread and then message the handler.
     * Success stores the response in uploadCode and sends 4; failure sends 0.
     */
    private void doUpload() {
        UploadFileTools uploadFileTools = new UploadFileTools();
        File zipfile = null;
        uploadFileTools.post_file(Constants.sendDataUrl, datamap, zipfile, properties, new UploadFileTools.postListener() {
            @Override
            public void onsuccess(String res) {
                runOnUiThread(() -> {
                    uploadCode = res;
                    Message msg = Message.obtain();
                    msg.what = 4;
                    handler.sendMessage(msg);
                });
            }

            @Override
            public void onfail() {
                runOnUiThread(() -> {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    handler.sendMessage(msg);
                });
            }
        });
    }

    /**
     * Formats as a two-digit month and day with the literal month and day characters, then hour
     * (24-hour clock) and minute, using the default locale and time zone.
     */
    public String getFormatedDateTime(long dateTime) {
        String pattern = "MM月dd日 HH:mm";
        SimpleDateFormat sDateFormat = new SimpleDateFormat(pattern);
        return sDateFormat.format(new Date(dateTime + 0));
    }

    /**
     * Called when the exit popup is confirmed. It finishes only this screen, without saving the
     * selection or closing WriteActivity3.
     */
    @Override
    public void delete() {
        this.finish();
    }
}
