/*
 * Uploads locally stored handwritten articles to a server, one queued article at a time.
 * onHandleIntent appends each article uuid to mUUIDList, and only the first one starts initData.
 * initData loads the article's record and pen data, then sends its images through commitImage.
 * Once a part's images have answered, commitData zips that part's page dots; for the selected part
 * it also runs handwriting recognition and, when there is audio, an audio upload on separate
 * threads. Whichever of those finishes second calls upLoad, which builds and signs the payload and
 * hands it to doUpload. The doUpload callbacks, and uploadFailed, move mIndex on and either start
 * the next queued article or empty the queue; per-article state lives in fields that clear resets,
 * and most methods lock on the service itself.
 */
package com.almemex.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.almemex.global.ApplicationResources;
import com.almemex.global.Constants;
import com.almemex.greendaodb.DotFileListMoudleDao;
import com.almemex.greendaodb.DotPendatasDao;
import com.almemex.module.DotFileListMoudle;
import com.almemex.module.DotPendatas;
import com.almemex.module.LocalDot;
import com.almemex.module.MessageEvent;
import com.almemex.tools.HttpUtil;
import com.almemex.tools.SignTools;
import com.almemex.tools.UploadFileTools;
import com.almemex.tools.WriteRecgnizeTools2;
import com.almemex.tools.Ziptools;
import com.almemex.tools.upload;
import com.tqltech.tqlpencomm.util.BLEFileUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends IntentService {

    private static final String TAG = "UploadService";
    private SharedPreferences sp;
    /**
     * Counts selected-image uploads that have answered with success; commitImage compares it with
     * mImgPaths.size() to know when the selected part can be committed.
     */
    private int mUploadedCount = 0;
    /**
     * Holds the server "data" objects for selected images in arrival order; imgSort later orders
     * them by page before joining their urls.
     */
    private JSONArray mImagePath = new JSONArray();
    private String mImgUrl = "";
    private String recordPath = "";//录音文件路径
    private String languages = "zh_CN";//笔迹识别支持语种
    private String scriptType = "Text";//笔迹识别是否有文本框(默认为"Text")
    /**
     * One pen-data string per DotPendatas row, in page-index order; this is the input handed to
     * handwriting recognition.
     */
    private List<String> pendatas = new ArrayList<>();
    private String sendlabel = "";
    private String articaltitle = "";
    private int articaltype = 1;
    private String writeRecResult = "";
    private String addtime;
    /**
     * Maps each page id, as a string, to that page's write-recognition value; it is sent as
     * "handpat", and eraserRecg is sent as "eraser".
     */
    private JSONObject dotRecg = new JSONObject();
    private JSONObject eraserRecg = new JSONObject();
    /**
     * Set by upLoad from the recognition result: "0" for non-empty text, "1" for an empty string,
     * "2" for null (connect timeout).
     */
    private String writeRcgFlag = "0";
    private JSONObject datas;
    private String recordtime;
    /**
     * Page ids of every pen-data row of the current article; image paths are kept only when their
     * page id appears here.
     */
    private List<Integer> mPageIdLists = new ArrayList<>();
    private DotFileListMoudleDao dotFileListMoudleDao;
    private DotFileListMoudle mDotFileListMoudle;
    private Map<String, String> datamap;
    private Map<String, String> properties;
    /**
     * Queue of article uuids, with mIndex pointing at the article being processed.
     */
    private List<String> mUUIDList = new ArrayList<>();
    private int mIndex = 0;
    private List<DotPendatas> mPendatasList = new ArrayList<>();
    private DotPendatasDao mDotPendatasDao;
    private JSONArray mUnSelectImagePath = new JSONArray();
    private List<String> mImgPaths;
    private List<String> mUnSelectImgPaths;
    private List<Integer> mSelectPageIdLists = new ArrayList<>();
    private List<Integer> mUnSelectPageIdLists = new ArrayList<>();
    /**
     * True while the current article has unselected images, which means two doUpload calls will be
     * made for it. The first callback to return sees true and does not advance the queue, then
     * resets it, so the second callback advances it.
     */
    private boolean mHaveUnSelectImg;
    private String mUnSelectImgUrl = "";
    /**
     * Read from preferences as floats and truncated to int, then passed to recognition. They are
     * read only while still 0.
     */
    private int width, height;

    public UploadService() {
        super("upload_service");
    }

    @Override
    protected synchronized void onHandleIntent(@Nullable Intent intent) {
        // The same preference file is read later for "penaddress" and "token".
        if (sp == null) {
            sp = getSharedPreferences("almemex", MODE_PRIVATE);
        }
        if (width == 0) {
            width = (int) sp.getFloat("mWidth", 0);
        }
        if (height == 0) {
            height = (int) sp.getFloat("mHeight", 0);
        }

        if (mDotFileListMoudle == null) {
            // The DAO handles come from the application's DaoSession, which means the Application
            // object must be ApplicationResources.
            dotFileListMoudleDao = ((ApplicationResources) getApplication()).getDaoSession().getDotFileListMoudleDao();
        }

        if (mDotPendatasDao == null) {
            mDotPendatasDao = ((ApplicationResources) getApplication()).getDaoSession().getDotPendatasDao();
        }

        if (intent != null) {
            if (intent.getExtras() != null) {
                String articaluuid = intent.getExtras().getString("articaluuid");
                mUUIDList.add(articaluuid);
                Log.e("====", "onHandleIntent: mUUIDList: " + mUUIDList);
                // Only the first queued uuid starts the chain. Later intents just append, and the
                // callbacks in doUpload and uploadFailed pick them up by mIndex. Clearing
                // mUUIDList after the last article lets the next intent start a new chain, from
                // index 0 and with the previous article's state cleared.
                if (mUUIDList.size() == 1) {
                    mIndex = 0;
                    clear();
                    initData(articaluuid);
                }
            }
        }
    }

    /**
     * Does nothing once mIndex has gone past the queue. Otherwise it copies the record's fields
     * and the pen data into service fields, then starts the uploads: at most one unselected image
     * (the first path only) and every non-empty selected path.
     */
    private synchronized void initData(String articaluuid) {
        if (mIndex < mUUIDList.size()) {
            // greenDAO's unique() returns null when no row has this uuid; in that case no upload
            // is started.
            mDotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
            if (mDotFileListMoudle != null) {
                articaltitle = mDotFileListMoudle.getTitle();
                recordPath = mDotFileListMoudle.getRecordpath();
                addtime = mDotFileListMoudle.getAddtime();
                String localid = mDotFileListMoudle.getArticalId();
                Log.e(TAG, "initData: localid: " + localid);
                try {
                    // The label field is a JSON array of strings, each holding an object with
                    // "id"; the ids are joined with commas, e.g. ["{\"id\":3}","{\"id\":7}"] gives
                    // "3,7".
                    StringBuilder labelSb = new StringBuilder();
                    JSONArray jsonArray = new JSONArray(mDotFileListMoudle.getLablename());
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject label = new JSONObject(jsonArray.getString(i));
                            labelSb.append(label.getInt("id"));
                            if (i != jsonArray.length() - 1) {
                                labelSb.append(",");
                            }
                        }
                    }
                    sendlabel = labelSb.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                articaltype = mDotFileListMoudle.getArticaltype();
                // "1" is the value sent as videourl when there is no record path; commitRecord can
                // replace it with the uploaded audio's url.
                recordUrl = mDotFileListMoudle.getRecordpath() == null ? "1" : mDotFileListMoudle.getRecordpath();
                recordtime = mDotFileListMoudle.getVoiceTime();
                int submit = mDotFileListMoudle.getSubmit();
                mImgPaths = mDotFileListMoudle.getSelectImgPaths();
                mUnSelectImgPaths = mDotFileListMoudle.getUnselectImgPaths();
                // Sorted ascending by page index, so pendatas and mPageIdLists follow page order.
                mPendatasList = mDotPendatasDao.queryBuilder().where(DotPendatasDao.Properties.ArticalUuid.eq(articaluuid)).orderAsc(DotPendatasDao.Properties.Pageindex).build().list();

                for (DotPendatas dotPendatas : mPendatasList) {
                    try {
                        // JSONObject.put replaces an existing key, so when two rows share a page
                        // id the later row's recognition values win, while pendatas and
                        // mPageIdLists keep both rows.
                        dotRecg.put(String.valueOf(dotPendatas.getPageid()), dotPendatas.getWriteRecgize());
                        eraserRecg.put(String.valueOf(dotPendatas.getPageid()), dotPendatas.getEraserRecgize());
                        pendatas.add(dotPendatas.getPendatas());
                        mPageIdLists.add(dotPendatas.getPageid());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                mHaveUnSelectImg = mUnSelectImgPaths != null && mUnSelectImgPaths.size() > 0;

                boolean haveUnSelectImg = mHaveUnSelectImg;
                // A failed upload moves mIndex on, and this article's remaining images are not sent.
                int index = mIndex;
                if (mHaveUnSelectImg) {
                    for (String s : mUnSelectImgPaths) {
                        if (!TextUtils.isEmpty(s)) {
                            // The page id is the second dot-separated segment of the path:
                            // "page.12.jpg" splits into ["page","12","jpg"] and gives page 12.
                            String[] split = s.split("\\.");
                            if (split.length > 1) {
                                int pageid = Integer.valueOf(split[1]);
                                if (mPageIdLists.contains(pageid)) {
                                    mUnSelectPageIdLists.add(pageid);
                                }
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(mUnSelectImgPaths.get(0))) {
                        // The unselected part is sent with submit 0 and the record's own article
                        // id.
                        commitImage(mUnSelectImgPaths.get(0), false, 0, localid, articaluuid);
                    }
                }

                // Empty entries have no image to answer, so they are dropped before counting starts.
                mImgPaths.removeAll(Arrays.asList("", null));
                for (int i = 0; index == mIndex && i < mImgPaths.size(); i++) {
                    String path = mImgPaths.get(i);
                    Log.e(TAG, "initData: " + path);
                    if (!TextUtils.isEmpty(path)) {
                        String[] split = path.split("\\.");
                        if (split.length > 1) {
                            int pageid = Integer.valueOf(split[1]);
                            if (mPageIdLists.contains(pageid)) {
                                mSelectPageIdLists.add(pageid);
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(path)) {
                        // When the article also has unselected images, the selected part is sent
                        // with submit 1 and local id "0", and commitData gives it a new uuid;
                        // otherwise submit and local id come from the record.
                        commitImage(path, true, haveUnSelectImg ? 1 : submit, haveUnSelectImg ? "0" : localid, articaluuid);
                    } else {
                        mImagePath.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Resets the per-article accumulators before the next article is loaded. Title, labels, record
     * path and similar fields are not reset here; initData overwrites them from the next record.
     */
    private synchronized void clear() {
        mUploadedCount = 0;
        // Both flags must start false so the next article's upLoad waits for its own recognition
        // and audio results.
        recgFinish = false;
        recordFinish = false;
        eraserRecg = new JSONObject();
        dotRecg = new JSONObject();
        mImagePath = new JSONArray();
        mUnSelectImagePath = new JSONArray();
        if (pendatas != null) {
            pendatas.clear();
        }
        if (mPageIdLists != null) {
            mPageIdLists.clear();
        }

        if (mSelectPageIdLists != null) {
            mSelectPageIdLists.clear();
        }

        if (mUnSelectPageIdLists != null) {
            mUnSelectPageIdLists.clear();
        }

        if (mImgPaths != null) {
            // Set to null rather than cleared; initData assigns a new list from the next record
            // before using it.
            mImgPaths = null;
        }

        if (mUnSelectImgPaths != null) {
            mUnSelectImgPaths.clear();
        }
    }

    /**
     * Leaves the failed article for the next try, then moves on to the next queued article. After
     * the last one, the queue is emptied so a new intent restarts the chain.
     */
    private synchronized void uploadFailed() {
        // Clearing both flags and saving the record leaves the article marked as not uploaded.
        mDotFileListMoudle.setIsUpload(false);
        mDotFileListMoudle.setIsBackgroundUpload(false);
        dotFileListMoudleDao.update(mDotFileListMoudle);
        mIndex++;
        if (mIndex < mUUIDList.size()) {
            clear();
            initData(mUUIDList.get(mIndex));
        } else if (mIndex == mUUIDList.size()) {
            mUUIDList.clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("======", "onDestroy: ");
    }

    /**
     * Posts one image file as the multipart field "uploadFile", with fixed "allpathnode" and
     * "filetype" values, to Constants.sendImgUrl. The listener parses the response's "data" string
     * as a JSON object. Any parse error or transport failure calls uploadFailed, which moves to
     * the next article.
     */
    private synchronized void commitImage(String filepath, final boolean isSelect, final int submit, final String localid, final String articaluuid) {
        Log.e("==================", "commitImage: " + filepath + ",," + isSelect + ",," + localid);
        HttpUtil httpUtil = new HttpUtil();
        Map<String, String> params = new HashMap<>();
        params.put("allpathnode", "1,2,3");
        params.put("filetype", "6");
        Map<String, File> fileMap = new HashMap<>();
        File file = new File(filepath);
        fileMap.put("uploadFile", file);
        httpUtil.SetSendImageListener(new HttpUtil.SendImageListener() {
            @Override
            public void onSuccess(String response) {
                if (isSelect) {
                    // Counted before parsing, so the count includes a success whose body fails to
                    // parse; that path then goes to uploadFailed.
                    mUploadedCount++;
                    try {
                        JSONObject res = new JSONObject(response);
                        JSONObject data = new JSONObject(res.getString("data"));
                        mImagePath.put(data);
                        Log.e("======", "上传图片成功》》》" + res + mUploadedCount + ",," + mImgPaths.size());
                    } catch (Exception e) {
                        e.printStackTrace();
                        uploadFailed();
                        return;
                    }
                    // Data is committed once all selected images have answered.
                    if (mUploadedCount == mImgPaths.size()) {
                        Log.e("======", "已选择的图片上传完成" + mUploadedCount + ",," + mImgPaths.size());
                        imgSort(mImagePath, isSelect);
                        // Example: with three selected paths, the third successful answer sorts
                        // the urls and commits the page ids collected in mSelectPageIdLists.
                        commitData(mSelectPageIdLists, isSelect, submit, localid, articaluuid);
                    }
                } else {
                    try {
                        JSONObject res = new JSONObject(response);
                        JSONObject data = new JSONObject(res.getString("data"));
                        mUnSelectImagePath.put(data);
                        Log.e("lpf", "上传图片成功》》》" + res);
                    } catch (Exception e) {
                        e.printStackTrace();
                        uploadFailed();
                        return;
                    }
                    Log.e("lpf", "未选择的图片上传完成");
                    // Only one unselected image is ever sent per article, so its single success is
                    // enough to commit the unselected part.
                    imgSort(mUnSelectImagePath, isSelect);
                    commitData(mUnSelectPageIdLists, isSelect, submit, localid, articaluuid);
                }
            }

            @Override
            public void onFailure(String s) {
                Log.e("======", "图片上传失败" + s);
                uploadFailed();
            }
        });
        httpUtil.sendRequest(Constants.sendImgUrl, params, fileMap);
    }

    /**
     * Sorts the uploaded-image objects by the page id in their "filename" (second dot-separated
     * segment) and joins their "imgurl" values with "~" into mImgUrl or mUnSelectImgUrl. Example:
     * "a.5.jpg" with url U5 and "a.2.jpg" with url U2 gives "U2~U5". An empty array leaves the
     * target field as it was.
     */
    private synchronized void imgSort(JSONArray jsonArray, boolean isSelect) {
        StringBuffer imgPathBuffer = new StringBuffer();
        List<JSONObject> imglist = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                imglist.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.e("======", "排序前》》》" + imglist.toString());
        Collections.sort(imglist, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                int page1 = 0;
                int page2 = 0;
                try {
                    // If "filename" is missing, the JSONException is caught and that side is
                    // compared as page 0.
                    page1 = Integer.valueOf(o1.getString("filename").split("\\.")[1]);
                    page2 = Integer.valueOf(o2.getString("filename").split("\\.")[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return page1 - page2;
            }
        });
        Log.e("======", "排序后》》》" + imglist.toString());
        for (int i = 0; i < imglist.size(); i++) {
            try {
                String imagurl = imglist.get(i).getString("imgurl");
                // The target field is rewritten on each pass with the trailing "~" cut off, so
                // after the last pass it holds the full joined list.
                imgPathBuffer.append(imagurl + "~");
                String imageUrltemp = imgPathBuffer.toString();
                if (isSelect) {
                    mImgUrl = imageUrltemp.substring(0, imageUrltemp.length() - 1);
                } else {
                    mUnSelectImgUrl = imageUrltemp.substring(0, imageUrltemp.length() - 1);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                uploadFailed();
            }
        }
    }

    /**
     * Does nothing when pageids is null or empty. Otherwise it zips the dots for these pages, then
     * sends the selected part through recognition, audio and upLoad, or sends the unselected part
     * directly.
     */
    private synchronized void commitData(List<Integer> pageids, boolean isSelect, int submit, String localid, String articaluuid) {
        if (pageids != null && pageids.size() > 0) {
            boolean isNewUUID = false;
            // When both parts exist, the selected part is given a fresh random uuid, saved on the
            // record as its extra uuid, while the unselected part keeps the article's own uuid.
            // Zip file name and payload uuid follow this choice.
            if (mUnSelectImgPaths != null && mUnSelectImgPaths.size() != 0 && isSelect) {
                isNewUUID = true;
                articaluuid = UUID.randomUUID().toString();
                mDotFileListMoudle.setExtraarticalUuid(articaluuid);
                dotFileListMoudleDao.update(mDotFileListMoudle);
            }
            // Must run before the upload threads start, since doUpload reads the zip file this
            // writes. Without it the article is left for the next try.
            if (!saveToLocal(pageids, isSelect, articaluuid)) {
                uploadFailed();
                return;
            }
            if (isSelect) {
                final String finalArticaluuid = articaluuid;
                final boolean finalIsNewUUID = isNewUUID;
                // writeRecg locks the service, so its thread waits until this synchronized method
                // has returned.
                new Thread(() -> writeRecg(submit, localid, finalArticaluuid, finalIsNewUUID)).start();
                if (!TextUtils.isEmpty(recordPath)) {
                    new Thread(() -> {
                        // A path without "hjxaudio" is sent as the video url as it is, with no
                        // audio upload, once recognition is done too.
                        if (recordPath.contains("hjxaudio")) {
                            commitRecord(recordPath, submit, localid, finalArticaluuid, finalIsNewUUID);
                        } else {
                            recordFinish = true;
                            if (recgFinish && recordFinish) {
                                upLoad(writeRecResult, submit, localid, finalArticaluuid, true, finalIsNewUUID);
                            }
                        }
                    }).start();
                } else {
                    // With no audio, recordFinish is set at once, so the recognition callback
                    // alone triggers upLoad.
                    recordFinish = true;
                }
            } else {
                // The unselected part skips recognition and audio and is sent with empty content;
                // upLoad still checks recordUrl.
                upLoad("", submit, localid, articaluuid, false, isNewUUID);
            }
        }
    }

    /**
     * Builds {"<pageid>": [dot, ...]} from the LocalDots of every pen-data row with that page id,
     * e.g. two rows for page 3 give one array holding both rows' dots. Null dots are skipped, and
     * coordinates are stored as strings.
     */
    private synchronized boolean saveToLocal(List<Integer> pageids, boolean isSelect, String articaluuid) {
        JSONObject dots = new JSONObject();
        for (int pageid : pageids) {
            JSONArray jsonArray = new JSONArray();
            List<LocalDot> dotList = new ArrayList<>();
            for (DotPendatas dotPendatas : mPendatasList) {
                if (dotPendatas.getPageid() == pageid) {
                    dotList.addAll(dotPendatas.getLocalDots());
                }
            }
            for (LocalDot localDot : dotList) {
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
                    }
                    jsonArray.put(js);
                }
            }
            try {
                Log.e("========", "saveToLocal: " + pageid + ",," + isSelect);
                dots.put("" + pageid, jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        boolean savesuccess = saveDotlocal(dots, articaluuid, isSelect);
        Log.e(TAG, "saveToLocal: savesuccess: " + savesuccess);
        return savesuccess;
    }

    private File selectZip = null;
    private File unselectZip = null;

    /**
     * Writes the dots to <filename>.txt in Constants.dotsrc, then zips the file there. The selected
     * and unselected zips are kept in separate fields because both parts of one article can be in
     * flight at once.
     */
    private synchronized boolean saveDotlocal(JSONObject dots, String filename, boolean isSelect) {
        boolean issuccess = false;
        File filedir = new File(Constants.dotsrc);
        if (!filedir.exists()) {
            filedir.mkdirs();
        }
        File dotfile = new File(filedir, filename + ".txt");
        // The old text file is deleted first so the new file holds only this upload's dots.
        if (dotfile.exists()) {
            dotfile.delete();
        }
        try {
            issuccess = BLEFileUtil.writeFile(dotfile.getPath(), dots.toString(), false);
            // Success needs both steps: the zip is tried only after the write succeeds, and the
            // result is the zip's outcome.
            if (issuccess) {
                if (isSelect) {
                    selectZip = new File(Constants.dotsrc, filename + ".zip");
                    issuccess = Ziptools.compress(dotfile, selectZip);
                } else {
                    unselectZip = new File(Constants.dotsrc, filename + ".zip");
                    issuccess = Ziptools.compress(dotfile, unselectZip);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return issuccess;
    }

    /**
     * Formats a millisecond time as month, day, hour and minute in the default time zone; upLoad
     * uses it as the title when the article has none.
     */
    public synchronized String getFormatedDateTime(long dateTime) {
        String pattern = "MM月dd日 HH:mm";
        SimpleDateFormat sDateFormat = new SimpleDateFormat(pattern);
        return sDateFormat.format(new Date(dateTime + 0));
    }

    /**
     * Both are written from recognition, audio and upload threads; upLoad runs only once both are
     * true.
     */
    private boolean recgFinish = false;
    private boolean recordFinish = false;

    /**
     * Registers callbacks and runs recognition over pendatas with the stored canvas size, script
     * type and language. Success stores the text, error stores "", timeout stores null; upLoad
     * turns these into writercgflag 0, 1 and 2. Each callback marks recognition done and calls
     * upLoad if audio is done too.
     */
    private synchronized void writeRecg(final int submit, final String localid, final String articaluuid, final boolean isNewUUID) {
        try {
            WriteRecgnizeTools2 writeRecgnizeTools = new WriteRecgnizeTools2();
            writeRecgnizeTools.setarrayWriteRecListener(new WriteRecgnizeTools2.arrayWriteRecListener() {

                @Override
                public void onSuccess(String result) {
                    writeRecResult = result;
                    Log.e("======", "手写识别成功");
                    recgFinish = true;
                    if (recgFinish && recordFinish) {
                        upLoad(writeRecResult, submit, localid, articaluuid, true, isNewUUID);
                    }
                }

                @Override
                public void onError() {
                    writeRecResult = "";
                    recgFinish = true;
                    if (recgFinish && recordFinish) {
                        upLoad(writeRecResult, submit, localid, articaluuid, true, isNewUUID);
                    }
                    Log.e("======", "手写识别失败？？？？");
                }

                @Override
                public void onConnectTimeOut() {
                    writeRecResult = null;
                    recgFinish = true;
                    if (recgFinish && recordFinish) {
                        upLoad(writeRecResult, submit, localid, articaluuid, true, isNewUUID);
                    }
                }
            });
            Log.e("======", "开始手写识别");
            writeRecgnizeTools.Recgnize(width, height, scriptType, languages, pendatas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts as "1" and is set in initData from the record path; commitRecord may replace it with
     * the server's url, and null marks a failed audio upload.
     */
    private String recordUrl = "1";

    /**
     * Uploads the audio. On success it stores the returned url, or "1" when "data" is absent, on
     * the record with this uuid, then uploads if recognition is done too. On failure the url is
     * null, and once recognition is done upLoad leaves the article for the next try.
     */
    private synchronized void commitRecord(String path, final int submit, final String localid, final String articaluuid, final boolean isNewUUID) {
        upload upload1 = new upload();
        upload1.SetSendImageListener(new upload.SendImageListener() {
            @Override
            public void onSuccess(Response response) {
                try {
                    // The response body can be read only once, so it is parsed here in a single
                    // call.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    recordUrl = jsonObject.optString("data", "1");
                    DotFileListMoudle dotFileListMoudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
                    if (dotFileListMoudle != null) {
                        dotFileListMoudle.setIsRecordUpload(true);
                        dotFileListMoudle.setRecordpath(recordUrl);
                        dotFileListMoudleDao.update(dotFileListMoudle);
                    }
                    Log.e("======", recordUrl);
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                recordFinish = true;
                if (recgFinish && recordFinish) {
                    upLoad(writeRecResult, submit, localid, articaluuid, true, isNewUUID);
                }
                Log.e("======", "录音上传成功");
            }

            @Override
            public void onFailure(String s) {
                Log.e("======", "录音上传失败");
                recordUrl = null;
                recordFinish = true;
                if (recgFinish && recordFinish) {
                    upLoad(writeRecResult, submit, localid, articaluuid, true, isNewUUID);
                }
            }
        });
        upload1.upRecord(path);
    }

    /**
     * Kept as fields after each upLoad: the signed content string and its signature.
     */
    private String contentstr;
    private String sign;

    /**
     * Stops with uploadFailed when the audio upload failed. Otherwise it fills the payload, builds
     * the signing string from it, and starts doUpload with the payload as a "data" form field plus
     * sign, start time and token.
     */
    private synchronized void upLoad(String result, final int submitStatus, final String articalid, final String articalUuid, final boolean isSelect, final boolean isNewUUID) {
        Log.e(TAG, "upLoad: articalid: " + articalid);
        if (recordUrl == null) {
            uploadFailed();
            return;
        }
        StringBuffer sendContent = new StringBuffer();
        String encoded = "";
        if (result != null) {
            // Uses the one-argument URLEncoder.encode, which encodes with the platform's default
            // charset.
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
        // The generated title stays in articaltitle only until initData loads the next record.
        if (TextUtils.isEmpty(articaltitle)) {
            articaltitle = getFormatedDateTime(timel);
        }
        // Falls back to "" when no pen address has been stored.
        String penaddress = sp.getString("penaddress", "");
        datas = new JSONObject();
        try {
            datas.put("compositionid", articalid);
            datas.put("type", articaltype);
            datas.put("title", articaltitle);
            datas.put("content", encoded);
            if (isSelect) {
                datas.put("imgurl", mImgUrl);
            } else {
                datas.put("imgurl", mUnSelectImgUrl);
            }
            datas.put("isphoto", "0");
            datas.put("label", sendlabel);
            datas.put("videourl", recordUrl);
            datas.put("submit", submitStatus);
            datas.put("eraser", eraserRecg.toString());
            datas.put("handpat", dotRecg.toString());
            datas.put("macaddress", penaddress);
            datas.put("writercgflag", writeRcgFlag);
            datas.put("articaluuid", articalUuid);
            Log.e(TAG, "upLoad: articalUuid: " + articalUuid);
            datas.put("addtime", addtime);
            if (recordtime != null && !TextUtils.isEmpty(recordtime)) {
                datas.put("totaltimestring", recordtime);
            } else {
                datas.put("totaltimestring", "00:00");
            }

            // The signing string puts each key before its value, in this fixed order, and skips
            // empty values entirely; e.g. compositionid "15" and type 1 start it as
            // "compositionid15type1". Changing any key, the order, or the skipping rule changes
            // the signature.
            String compositionid = datas.optString("compositionid");
            if (compositionid != null && !TextUtils.isEmpty(compositionid)) {
                sendContent.append("compositionid");
                sendContent.append(compositionid);
            }
            String type = datas.optString("type");
            // "type" is stored as an int; optString returns its text, e.g. "1".
            if (type != null && !TextUtils.isEmpty(type)) {
                sendContent.append("type");
                sendContent.append(type);
            }
            String title = datas.optString("title");
            if (title != null && !TextUtils.isEmpty(title)) {
                sendContent.append("title");
                sendContent.append(title);
            }
            String content = datas.optString("content");
            if (content != null && !TextUtils.isEmpty(content)) {
                sendContent.append("content");
                sendContent.append(content);
            }
            String imgurl = datas.optString("imgurl");
            if (imgurl != null && !TextUtils.isEmpty(imgurl)) {
                sendContent.append("imgurl");
                sendContent.append(imgurl);
            }
            // "isphoto" is always put as "0" just above, so getString does not throw here.
            String isphoto = datas.getString("isphoto");
            if (isphoto != null && !TextUtils.isEmpty(isphoto)) {
                sendContent.append("isphoto");
                sendContent.append(isphoto);
            }
            String label = datas.optString("label");
            if (label != null && !TextUtils.isEmpty(label)) {
                sendContent.append("label");
                sendContent.append(label);
            }
            String videourl = datas.optString("videourl");
            if (videourl != null && !TextUtils.isEmpty(videourl)) {
                sendContent.append("videourl");
                sendContent.append(videourl);
            }
            String submit = datas.optString("submit");
            if (submit != null && !TextUtils.isEmpty(submit)) {
                sendContent.append("submit");
                sendContent.append(submit);
            }
            String eraser = datas.optString("eraser");
            if (eraser != null && !TextUtils.isEmpty(eraser)) {
                sendContent.append("eraser");
                sendContent.append(eraser);
            }
            String handpat = datas.optString("handpat");
            if (handpat != null && !TextUtils.isEmpty(handpat)) {
                sendContent.append("handpat");
                sendContent.append(handpat);
            }
            String macaddress = datas.optString("macaddress");
            if (macaddress != null && !TextUtils.isEmpty(macaddress)) {
                sendContent.append("macaddress");
                sendContent.append(macaddress);
            }
            String writeRcgFlag = datas.optString("writercgflag");
            if (writeRcgFlag != null && !TextUtils.isEmpty(writeRcgFlag)) {
                sendContent.append("writercgflag");
                sendContent.append(writeRcgFlag);
            }
            String articaluuid = datas.optString("articaluuid");
            if (articaluuid != null && !TextUtils.isEmpty(articaluuid)) {
                sendContent.append("articaluuid");
                sendContent.append(articaluuid);
            }
            String addtime = datas.optString("addtime");
            if (addtime != null && !TextUtils.isEmpty(addtime)) {
                sendContent.append("addtime");
                sendContent.append(addtime);
            }
            String totaltimestring = datas.optString("totaltimestring");
            if (totaltimestring != null && !TextUtils.isEmpty(totaltimestring)) {
                sendContent.append("totaltimestring");
                sendContent.append(totaltimestring);
            }

            contentstr = sendContent.toString();
            // The same time value is sent as "starttime", next to the signature computed from it.
            SignTools signTools = new SignTools(this);
            long time = System.currentTimeMillis();
            String token = sp.getString("token", "");
            sign = signTools.generateSign(time, contentstr);
            properties = new HashMap<>();
            properties.put("sign", sign);
            properties.put("starttime", time + "");
            properties.put("token", token);

            datamap = new HashMap<>();
            datamap.put("data", datas.toString());

            doUpload(submitStatus, isSelect, articalUuid, isNewUUID);
        } catch (JSONException e) {
            e.printStackTrace();
            uploadFailed();
        }
    }

    /**
     * Picks the zip written for this part by saveDotlocal and posts it with datamap and properties
     * to Constants.sendDataUrl. On both outcomes the article is no longer marked as a background
     * upload, and the queue moves on only after the article's last part has answered.
     */
    private synchronized void doUpload(final int submitStatus, boolean isSelect, final String articaluuid, final boolean isNewUUID) {
        UploadFileTools uploadFileTools = new UploadFileTools();
        File zipfile = isSelect ? selectZip : unselectZip;
        Log.e("=========", "doUpload: " + zipfile.getAbsolutePath() + ",," + isSelect);
        uploadFileTools.post_file(Constants.sendDataUrl, datamap, zipfile, properties, new UploadFileTools.postListener() {
            @Override
            public void onsuccess(String s) {
                Log.e("==+++====", "onsuccess: " + s + ",,," + articaluuid + ",,," + submitStatus);
                DotFileListMoudle moudle = dotFileListMoudleDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(articaluuid)).build().unique();
                mDotFileListMoudle.setIsUpload(true);
                // The reply is read as an integer; a value other than 1 is stored as the record's
                // article id, e.g. "482" becomes the id, except for a selected part that was given
                // a new uuid.
                if (Integer.valueOf(s) != 1 && !isNewUUID) {
                    mDotFileListMoudle.setArticalId(s);
                }
                // Emptying both image lists leaves the record with no image paths to send.
                mDotFileListMoudle.setSelectImgPaths(new ArrayList<>());
                mDotFileListMoudle.setUnselectImgPaths(new ArrayList<>());
                mDotFileListMoudle.setIsBackgroundUpload(false);
                dotFileListMoudleDao.update(mDotFileListMoudle);
                // The success event and the queue advance happen only once per article, after its
                // last part.
                // Under the lock, as onHandleIntent appends to mUUIDList from its own thread.
                synchronized (UploadService.this) {
                    if (!mHaveUnSelectImg) {
                        // Listeners receive "upload_success" once per article, after its last
                        // part.
                        EventBus.getDefault().post(new MessageEvent("upload_success"));
                        mIndex++;
                        Log.e(TAG, "onsuccess: mUUIDList: " + mUUIDList);
                        if (mIndex < mUUIDList.size()) {
                            clear();
                            initData(mUUIDList.get(mIndex));
                        } else if (mIndex == mUUIDList.size()) {
                            mUUIDList.clear();
                        }
                    }
                    mHaveUnSelectImg = false;
                }
            }

            @Override
            public void onfail() {
                // Unlike uploadFailed, this keeps the record's upload flag as it was and clears
                // only the background flag.
                mDotFileListMoudle.setIsBackgroundUpload(false);
                dotFileListMoudleDao.update(mDotFileListMoudle);
                synchronized (UploadService.this) {
                    if (!mHaveUnSelectImg) {
                        mIndex++;
                        if (mIndex < mUUIDList.size()) {
                            clear();
                            initData(mUUIDList.get(mIndex));
                        } else if (mIndex == mUUIDList.size()) {
                            mUUIDList.clear();
                        }
                    }
                    mHaveUnSelectImg = false;
                }
            }
        });
    }
}
