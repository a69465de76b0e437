/*
 * Shows a picture passed in by path, lets the user give it a title and labels, share it or discard
 * it, and uploads it with that title. A title tap opens LabelActivity, and the title and labels
 * come back through onActivityResult into fields. Commit uploads the image file first. The
 * returned image URL, the title and the label ids then go into a JSON payload that is signed and
 * posted. The menu, back and progress popups dim the window to 0.7 while shown and restore it on
 * dismiss, and they call back into this activity through listener interfaces to share, discard or
 * leave.
 */
package com.almemex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.almemex.global.Constants;
import com.almemex.tools.ShareWXUtils;
import com.almemex.tools.SignTools;
import com.almemex.tools.UploadFileTools;
import com.almemex.tools.upload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the menu popup's share and delete listener and the back popup's confirm listener;
 * onCreate registers it with each popup.
 */
public class CommitPictureActivity extends Activity implements View.OnClickListener, CommitPictureMenuPopuwindow.ShareListener,CommitPictureMenuPopuwindow.deleteListener, CommitPictureBackPopuwindow.BackListener {
    private LinearLayout ll_commitpicture_menu;
    private CommitPictureMenuPopuwindow commitPictureMenuPopuwindow;
    private SaveProgressBar saveProgressBar;
    private CommitPictureBackPopuwindow commitPictureBackPopuwindow;
    private TextView commitpicture_tv_title;
    /**
     * Starts empty, so commit is refused until a title comes back from LabelActivity.
     */
    private String articaltitle = "";
    /**
     * Request code sent with the LabelActivity intent and matched in onActivityResult.
     */
    private int REQUEST_TITLE_LABEL = 2;
    /**
     * Label entries from the LabelActivity result. Each entry must parse as a JSON object with an
     * id, and sendData joins the ids with '~'. While it is empty, no label is sent.
     */
    private JSONArray labels = new JSONArray();
    private ImageView commitpicture_img_back;
    /**
     * Local file path after onCreate trims the intent value, used both for the upload and for
     * sharing; it stays null when no extra was given.
     */
    private String picturepath;
    private Bitmap bm;
    /**
     * Rewritten on each commit; imageUrl is set only from a parsed upload response.
     */
    private String imageUrl, sendlabel, contentstr, sign;
    private JSONObject datas;
    private SharedPreferences sp;
    private Map<String, String> datamap, properties;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must come before setContentView, as requestWindowFeature requires; it removes the title
        // bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commitpicture);
        ll_commitpicture_menu=findViewById(R.id.ll_commitpicture_menu);
        ll_commitpicture_menu.setOnClickListener(this);
        ImageView img_commit=findViewById(R.id.img_commit);
        commitpicture_img_back=findViewById(R.id.commitpicture_img_back);
        commitpicture_img_back.setOnClickListener(this);
        commitpicture_tv_title=findViewById(R.id.commitpicture_tv_title);
        commitpicture_tv_title.setOnClickListener(this);
       ImageView commitpicture_commit_data=findViewById(R.id.commitpicture_commit_data);
       commitpicture_commit_data.setOnClickListener(this);

        //创建菜单对象
        commitPictureMenuPopuwindow = new CommitPictureMenuPopuwindow(this);
        commitPictureMenuPopuwindow.SetShareListener(this);
        commitPictureMenuPopuwindow.setdeleteListener(this);
        //创建上传开启的框
        saveProgressBar = new SaveProgressBar(this);
        //创建返回的对象
        commitPictureBackPopuwindow = new CommitPictureBackPopuwindow(this);
        commitPictureBackPopuwindow.SetBackListener(this);
        // 获取本地存储的sp用于token的获取
        sp = getSharedPreferences("almemex", Activity.MODE_PRIVATE);
        picturepath = getIntent().getStringExtra("picturepath");
        if (picturepath != null) {
            // The extra must be at least six characters long or substring throws. Example:
            // "abcdef/sdcard/p.jpg?v=2" loses its first six characters and then everything from
            // the first '?', leaving "/sdcard/p.jpg"; the '?' is escaped because split takes a
            // regular expression.
            picturepath = picturepath.substring(6);
            if (picturepath.contains("?")) {
                picturepath = picturepath.split("\\?")[0];
            }
            // decodeFile returns null for a missing or non-image file, so the view then shows
            // nothing while picturepath is still kept for upload and sharing.
            bm= BitmapFactory.decodeFile(picturepath);
            Log.e("lpf","picturepath>>>>>"+picturepath);
            ViewGroup.LayoutParams params = img_commit.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            img_commit.setLayoutParams(params);
            img_commit.setImageBitmap(bm);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_commitpicture_menu:
                commitPictureMenuPopuwindow.show(ll_commitpicture_menu);
                break;
            case R.id.commitpicture_img_back:
                // Dims the window while the leave-confirm popup is up; a new dismiss listener is
                // set on each show, and it restores full opacity.
                commitPictureBackPopuwindow.show(commitpicture_img_back);
                WindowManager.LayoutParams param = getWindow().getAttributes();
                param.alpha = 0.7f;
                getWindow().setAttributes(param);
                commitPictureBackPopuwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.alpha = 1f;
                        getWindow().setAttributes(params);
                    }
                });
                break;
            case R.id.commitpicture_tv_title:
                Intent intent = new Intent(this, LabelActivity.class);
                // Passes the current title so LabelActivity can prefill it; the labels are not
                // passed back in.
                if (articaltitle != null && !articaltitle.isEmpty()) {
                    intent.putExtra("title", articaltitle);
                }
                startActivityForResult(intent, REQUEST_TITLE_LABEL);
                break;
            case R.id.commitpicture_commit_data:
                // articaltitle is never null here: it starts as "" and onActivityResult only
                // assigns it from getString, which returns a string or throws.
                if (articaltitle.isEmpty()){
                    Toast.makeText(this,"请先添加标题",Toast.LENGTH_SHORT).show();
                }else {
                    // Starts the two-step send: upload the file, then post the data in sendData.
                    commitImage(picturepath);
                }
                break;
        }
    }
    //点击返回键的返回事件
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //点击的是返回键，并且是按下
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key opens the same confirm popup instead of finishing; returning true
            // consumes the event, so the screen closes only through back() after confirm.
            commitPictureBackPopuwindow.show(commitpicture_img_back);
            WindowManager.LayoutParams param = getWindow().getAttributes();
            param.alpha = 0.7f;
            getWindow().setAttributes(param);
            commitPictureBackPopuwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.alpha = 1f;
                    getWindow().setAttributes(params);
                }
            });
            return true;
        }
        // Other keys, such as volume, keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

    //回调的设置
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; if LabelActivity returns no intent, data is null and the
        // outer catch takes the NullPointerException, leaving title and labels unchanged.
        if (requestCode == REQUEST_TITLE_LABEL) {
            // 标题和标签的获取
            try {
                String titleandlabel = data.getStringExtra("titleandlabel");
                Log.e("lpf", titleandlabel);
                try {
                    // 转为json之后进行切割，切割成标题和标签
                    JSONObject json = new JSONObject(titleandlabel);
                    articaltitle = json.getString("title");
                    labels = json.getJSONArray("labels");
                    // onActivityResult runs on the UI thread, so runOnUiThread runs this action at
                    // once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            commitpicture_tv_title.setText(articaltitle);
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

    //点击分享到好友
    @Override
    public void shareFriend() {
        // 0表示好友
        share(0,"","wechat");
    }

    //点击分享到圈子
    @Override
    public void shareFriendCircle() {
        // 1表示朋友圈
        share(1,"","wechat");
    }

    /**
     * Shares the one local picture file; shareFriend passes scene 0 and shareFriendCircle passes
     * 1, and both pass empty text.
     */
    private void share(int scene, String text, String mType){
        ShareWXUtils shareManager = new ShareWXUtils(this);
        List<String> imgfilelist = new ArrayList<>();

        imgfilelist.add(picturepath);

        shareManager.setShareImage(scene, imgfilelist,text,mType);
    }

    //点击删除图片
    @Override
    public void delete() {
        //点击删除图片，则直接关闭当前界面
        finish();
    }

    /**
     * Leaves the screen without uploading; the back popup calls this only from its confirm button.
     */
    public void back() {finish();
    }

    private void commitImage(String imagePath) {
        // The progress popup and the 70% dim stay until the progress popup is dismissed, which
        // only the upload and post callbacks and a failed send do.
        saveProgressBar.show(commitpicture_tv_title);
        final WindowManager.LayoutParams params = getWindow().getAttributes();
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
        // The callbacks move UI work onto the UI thread with runOnUiThread, so they may run off
        // it.
        upload upload = new upload();
        upload.SetSendImageListener(new upload.SendImageListener() {
            @Override
            public void onSuccess(Response response) {
                try {
                    // The body can be read only once. If parsing fails, the upload is reported as
                    // failed.
                    JSONObject res = new JSONObject(response.body().string());
                    // The upload response must be a JSON object whose "data" string is the stored
                    // image URL that sendData puts in the payload.
                    imageUrl = res.getString("data");
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(e.toString());
                    return;
                }
                Log.e("lpf", "返回的文件路径》》》" + imageUrl);
                // Chained here so the post starts only once the image URL is known.
                sendData();
            }

            @Override
            public void onFailure(String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CommitPictureActivity.this,"图片上传失败",Toast.LENGTH_SHORT).show();
                        saveProgressBar.dismiss();

                    }
                });
                Log.e("lpf", "发送数据失败");
            }
        });
        upload.upImage(imagePath);

    }
    private void sendData() {
        StringBuffer sendContent = new StringBuffer();
        try {
            StringBuffer idsbuffer = new StringBuffer();
            // Reset so labels from an earlier commit do not carry over.
            sendlabel = "";
            for (int i = 0; i < labels.length(); i++) {
                JSONObject js = new JSONObject(labels.getString(i));
                idsbuffer.append(js.get("id") + "~");
            }
            if (idsbuffer.length() > 0) {
                // Trims the trailing '~': labels with ids 3 and 7 give "3~7~" and then "3~7". No
                // labels leave sendlabel empty.
                sendlabel = idsbuffer.substring(0, idsbuffer.length() - 1);
            }
            datas = new JSONObject();
            try {
                // compositionid and content are always empty here, so the checks below leave them
                // out of the signed string; type is fixed at "1".
                datas.put("compositionid", "");
                datas.put("type", "1");
                datas.put("title", articaltitle);
                datas.put("content", "");
                // org.json removes the key when the value is null. With no imageUrl, the getString
                // below throws, nothing is sent and the failure is shown.
                datas.put("imgurl", imageUrl);
                datas.put("label", sendlabel);
                // The signed string joins each non-empty field's key and value in this fixed
                // order. Example: title "Sea", imgurl "u" and label "3~7" give
                // "type1titleSeaimgurlulabel3~7". Reordering these blocks changes the string
                // passed to generateSign.
                String compositionid = datas.getString("compositionid");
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
                //开始发送数据
                SignTools signTools = new SignTools(this);
                // One clock reading feeds both generateSign and the starttime property, so the two
                // always match.
                long time = System.currentTimeMillis();
                // An empty token is sent when none has been stored under "token".
                String token = sp.getString("token", "");
                sign = signTools.generateSign(time, contentstr);
                properties = new HashMap<>();
                properties.put("sign", sign);
                properties.put("starttime", time + "");
                properties.put("token", token);
                datamap = new HashMap<>();
                // The whole payload, empty fields included, goes as one JSON string under "data",
                // while the signed string covers only the non-empty fields.
                datamap.put("data", datas.toString());
                UploadFileTools uploadFileTools = new UploadFileTools();
                uploadFileTools.post_file(Constants.sendDataUrl, datamap, null, properties, new UploadFileTools.postListener() {
                    @Override
                    public void onsuccess() {
                        // Both outcomes close the screen. finish only schedules the close, so the
                        // toast and the dismiss that follow still use a live activity.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                Toast.makeText(CommitPictureActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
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
                                Toast.makeText(CommitPictureActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                                saveProgressBar.dismiss();
                            }
                        });
                    }
                });
            } catch (JSONException e1) {
                e1.printStackTrace();
                sendFailed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Label entries that do not parse as JSON objects end here, along with any other error
            // before the post.
            sendFailed();
        }
    }

    /**
     * Shared failure path for sendData. It posts to the UI thread because sendData runs from the
     * upload callback, and the dismiss restores the window alpha through the listener set in
     * commitImage.
     */
    private void sendFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CommitPictureActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                saveProgressBar.dismiss();
            }
        });
    }
}
