/*
 * Lets the user title and label a photo, then publish it in two network steps, share it to WeChat,
 * or leave without sending. onCreate takes the image path from the intent and shows the picture.
 * Tapping the title opens LabelActivity, and its result fills articaltitle and labels. Sending
 * needs a title: commitImage uploads the file, and its success callback stores the returned imgurl
 * and calls sendData, which builds the article JSON, signs a key-value string built from it and
 * posts it. The progress popup and the dimmed window stay up from commitImage until either step
 * reports success or failure.
 */
package com.almemex.activity;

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

import com.almemex.R;
import com.almemex.global.Constants;
import com.almemex.popuwindow.CommitPictureBackPopuwindow;
import com.almemex.popuwindow.CommitPictureMenuPopuwindow;
import com.almemex.popuwindow.SaveProgressBar;
import com.almemex.tools.ShareWXUtils;
import com.almemex.tools.SignTools;
import com.almemex.tools.UploadFileTools;
import com.almemex.tools.upload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送界面
 */
public class CommitPictureActivity extends Activity implements View.OnClickListener, CommitPictureMenuPopuwindow.ShareListener, CommitPictureMenuPopuwindow.deleteListener, CommitPictureBackPopuwindow.BackListener{
    private ImageView commitpicture_img_back;//返回按钮
    private TextView commitpicture_tv_title;//标题
    private LinearLayout ll_commitpicture_menu;//三个点
    private String articaltitle = "";
    private Bitmap bm;//从本地拍照或者选择的图片
    /**
     * Request code passed to startActivityForResult for LabelActivity and matched again in
     * onActivityResult.
     */
    private int REQUEST_TITLE_LABEL = 2;//标签界面
    private SharedPreferences sp;
    /**
     * Replaced as a whole by the array LabelActivity returns; sendData reads each element as an
     * object with an id.
     */
    private JSONArray labels = new JSONArray();//发送的标签
    /**
     * Built in sendData by joining label ids with commas, e.g. ids 3 and 7 give "3,7"; it is empty
     * when there are no labels.
     */
    private String sendlabel;//id1,id2,id3
    /**
     * The default "1" is overwritten in onCreate by the articaltype intent extra.
     */
    private String articaltype = "1";
    private CommitPictureMenuPopuwindow commitPictureMenuPopuwindow;
    private CommitPictureBackPopuwindow commitPictureBackPopuwindow;
    /**
     * Set from the upload response's imgurl just before sendData runs; sendData puts it into the
     * article JSON.
     */
    private String imageUrl;
    private SaveProgressBar saveProgressBar;//显示上传图片，发送数据的进度
    /**
     * After onCreate this is a plain file path with the extra's first six characters and any query
     * after ? removed; it is used for both the upload and sharing.
     */
    private String picturepath;//上传拍摄的图片的路径
    /**
     * Signature computed in sendData over contentstr and the request time in milliseconds.
     */
    private String sign;
    private String contentstr;
    /**
     * Values handed to post_file with the request: sign, starttime in milliseconds and the saved
     * token.
     */
    private Map<String,String> properties;
    /**
     * Holds one entry, data, which is the article JSON as text.
     */
    private Map<String,String> datamap;
    private JSONObject datas;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must run before setContentView, because window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commitpicture);

        ll_commitpicture_menu = findViewById(R.id.ll_commitpicture_menu);
        ll_commitpicture_menu.setOnClickListener(this);

        ImageView img_commit = findViewById(R.id.img_commit);

        commitpicture_img_back = findViewById(R.id.commitpicture_img_back);
        commitpicture_img_back.setOnClickListener(this);
        commitpicture_tv_title = findViewById(R.id.commitpicture_tv_title);
        commitpicture_tv_title.setOnClickListener(this);

        ImageView commitpicture_commit_data = findViewById(R.id.commitpicture_commit_data);
        commitpicture_commit_data.setOnClickListener(this);

        // The activity listens to both popups: share and delete from the menu, and back from the
        // leave confirmation.
        commitPictureMenuPopuwindow = new CommitPictureMenuPopuwindow(CommitPictureActivity.this);
        commitPictureMenuPopuwindow.SetShareListener(this);
        commitPictureMenuPopuwindow.setdeleteListener(this);

        saveProgressBar = new SaveProgressBar(CommitPictureActivity.this);

        commitPictureBackPopuwindow = new CommitPictureBackPopuwindow(CommitPictureActivity.this);
        commitPictureBackPopuwindow.SetBackListener(this);

        // sendData reads the request token from this store.
        sp = getSharedPreferences("almemex",MODE_PRIVATE);
        picturepath = getIntent().getStringExtra("picturepath");
        articaltype = getIntent().getStringExtra("articaltype");
        if(picturepath != null){
            // The extra must be at least six characters long. For example, "abcdef/x/a.jpg?t=1"
            // first becomes "/x/a.jpg?t=1", then "/x/a.jpg".
            picturepath = picturepath.substring(6);
            if(picturepath.contains("?")){
                picturepath = picturepath.split("\\?")[0];
            }

            // decodeFile returns null when the file can't be decoded, which leaves the image view
            // empty.
            bm = BitmapFactory.decodeFile(picturepath);
            Log.e("lpf","picturepath>>>>>"+picturepath);
            // The view is stretched to fill its parent before the bitmap is set.
            ViewGroup.LayoutParams params = img_commit.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            img_commit.setLayoutParams(params);
            img_commit.setImageBitmap(bm);
        }

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.commitpicture_img_back://返回
                // Shows the leave confirmation and dims the window to 70%; the dismiss listener
                // restores full opacity however the popup closes.
                commitPictureBackPopuwindow.show(commitpicture_img_back);
                WindowManager.LayoutParams param = getWindow().getAttributes();
                param.alpha = 0.7f;
                getWindow().setAttributes(param);
                commitPictureBackPopuwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.alpha = 1.0f;
                        getWindow().setAttributes(params);
                    }
                });
                break;
            case R.id.commitpicture_tv_title://标题

                Intent intent = new Intent(CommitPictureActivity.this,LabelActivity.class);
                // The previous title and labels go to LabelActivity only once a title exists, so
                // the first visit starts empty.
                if(articaltitle != null && !articaltitle.isEmpty()){
                    intent.putExtra("title",articaltitle);
                    intent.putExtra("lablename",labels.toString());
                }
                startActivityForResult(intent,REQUEST_TITLE_LABEL);

                break;
            case R.id.commitpicture_commit_data://发送
                // A title is the only check before sending; labels may be empty.
                if(articaltitle.isEmpty()){
                    Toast.makeText(this,"请先添加标题",Toast.LENGTH_SHORT).show();
                }else {
                    commitImage(picturepath);
                }
                break;
            case R.id.ll_commitpicture_menu://分享与删除

                commitPictureMenuPopuwindow.show(ll_commitpicture_menu);

                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware back opens the same confirmation as the on-screen arrow instead of closing at
        // once, and returning true consumes the key.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            commitPictureBackPopuwindow.show(commitpicture_img_back);
            WindowManager.LayoutParams param = getWindow().getAttributes();
            param.alpha = 0.7f;
            getWindow().setAttributes(param);
            commitPictureBackPopuwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.alpha = 1.0f;
                    getWindow().setAttributes(params);
                }
            });
            return true;
        }
        // Other keys, such as volume, keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode isn't checked, so any return from LabelActivity is parsed. If data is null,
        // getStringExtra throws and the outer catch leaves the title and labels unchanged;
        // malformed JSON is handled by the inner catch.
        if(requestCode == REQUEST_TITLE_LABEL){
            try {
                String titleandlabel = data.getStringExtra("titleandlabel");
                Log.e("lpf",titleandlabel);
                try {
                    // Expects text of the form {"title": ..., "labels": [...]}.
                    JSONObject json = new JSONObject(titleandlabel);
                    articaltitle = json.getString("title");
                    labels = json.getJSONArray("labels");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            commitpicture_tv_title.setText(articaltitle);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Called by the leave confirmation when the user agrees; the activity closes without sending.
     */
    @Override
    public void back() {
        finish();
    }

    @Override
    public void shareFriend(){
        // shareFriend passes scene 0 and shareFriendCircle passes scene 1; both send the local
        // file at picturepath with an empty title.
        share(0,"","wechat");
    }

    @Override
    public void shareFriendCircle() {
        share(1,"","wechat");
    }
    private void share(int scene,String title,String mType){
        ShareWXUtils shareManager = new ShareWXUtils(CommitPictureActivity.this);
        List<String> imgfilelist = new ArrayList<>();
        imgfilelist.add(picturepath);
        shareManager.setShareImage(scene, imgfilelist, title, mType);
    }
    @Override
    public void delete() {
        finish();
    }
    /**
     * First of the two network steps. It shows the progress popup anchored on the title and dims
     * the window, and the dismiss listener restores opacity, so every later outcome must dismiss
     * saveProgressBar. On success, upload hands back the HTTP response and the code continues into
     * sendData; on failure it shows a toast.
     */
    private void commitImage(final String imagePath) {
        //发送时显示进度
        saveProgressBar.show(commitpicture_tv_title);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.7f;
        getWindow().setAttributes(params);
        saveProgressBar.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1.0f;
                getWindow().setAttributes(params);
            }
        });

        upload upload1 = new upload();
        upload1.SetSendImageListener(new upload.SendImageListener() {
            @Override
            public void onSuccess(Response response) {
                try {
                    // "data" may be a nested object or a JSON string, because getString returns
                    // either one as text. If parsing fails, the upload is reported as failed.
                    String data = new JSONObject(response.body().string()).getString("data");
                    JSONObject jsonObject = new JSONObject(data);
                    imageUrl = jsonObject.getString("imgurl");
                }catch (Exception e){
                    e.printStackTrace();
                    // Parsing errors go through the same failure path so that the progress popup
                    // is still dismissed.
                    onFailure(e.toString());
                    return;
                }
                Log.e("lpf","返回的文件路径》》》"+ imageUrl);
                // sendData runs on the callback's thread and touches the UI only through
                // runOnUiThread.
                sendData();
            }

            @Override
            public void onFailure(String e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CommitPictureActivity.this,"图片上传失败",Toast.LENGTH_SHORT).show();
                        saveProgressBar.dismiss();
                    }
                });
                Log.e("lpf","发送数据失败");
            }

        });
        upload1.upImage(imagePath);
    }
    /**
     * Second step: builds the article JSON and a sign string from its fields, then posts both. Any
     * exception, including a label without an id, ends in sendFailed, which dismisses the progress
     * popup.
     */
    private void sendData() {
        StringBuffer sendContent = new StringBuffer();
        try {

            //获取标签
            StringBuffer idsbuffer = new StringBuffer();
            sendlabel = "";
            for(int i = 0;i <labels.length();i++){
                // A label may be stored as an object or as its JSON text; getString returns text
                // in both cases, and that text is parsed again here.
                JSONObject js = new JSONObject(labels.getString(i));
                idsbuffer.append(js.get("id") + ",");
            }

            if(idsbuffer.length() >0){
                sendlabel = idsbuffer.substring(0,idsbuffer.length() - 1);//去掉最后一个逗号
            }
            datas = new JSONObject();

            try {
                // addtime is in seconds, while starttime below is in milliseconds.
                int addtimeint = (int)(System.currentTimeMillis()/1000);

                // A new UUID is made on every send, so each retry posts a different articaluuid.
                datas.put("articaluuid",UUID.randomUUID().toString());
                datas.put("compositionid", "0");
                datas.put("type",articaltype);
                datas.put("title",articaltitle);
                // content is always empty, so its key never enters the sign string.
                datas.put("content","");
                // imageUrl and articaltype must be non-null. JSONObject.put with null removes the
                // key, then getString below throws, and the catch reports the failure.
                datas.put("imgurl",imageUrl);
                datas.put("isphoto","1");
                datas.put("label",sendlabel);

                datas.put("submit","1");

                datas.put("addtime",""+addtimeint);

                // The sign string joins key and value for each non-empty field in this fixed
                // order, with no separators. For example, title "Hi", no labels, type "1" and url
                // "u" give
                // "articaluuid<uuid>compositionid0type1titleHiimgurluisphoto1submit1addtime<seconds>",
                // with content and label skipped. Changing the order or the fields changes the
                // signed text.
                String articaluuid = datas.getString("articaluuid");
                if(articaluuid!=null && !TextUtils.isEmpty(articaluuid)){
                    sendContent.append("articaluuid");
                    sendContent.append(articaluuid);
                }

                String compositionid = datas.getString("compositionid");
                if(compositionid!=null && !TextUtils.isEmpty(compositionid)){
                    sendContent.append("compositionid");
                    sendContent.append(compositionid);
                }

                String type = datas.getString("type");
                if(type!=null && !TextUtils.isEmpty(type)){
                    sendContent.append("type");
                    sendContent.append(type);
                }
                String title = datas.getString("title");
                if(title!=null && !TextUtils.isEmpty(title)){
                    sendContent.append("title");
                    sendContent.append(title);
                }
                String content = datas.getString("content");
                if(content!=null && !TextUtils.isEmpty(content)){
                    sendContent.append("content");
                    sendContent.append(content);
                }
                String imgurl = datas.getString("imgurl");
                if(imgurl!=null && !TextUtils.isEmpty(imgurl)){
                    sendContent.append("imgurl");
                    sendContent.append(imgurl);
                }
                String isphoto = datas.getString("isphoto");
                if(isphoto!=null && !TextUtils.isEmpty(isphoto)){
                    sendContent.append("isphoto");
                    sendContent.append(isphoto);
                }
                String label = datas.getString("label");
                if(label!=null && !TextUtils.isEmpty(label)){
                    sendContent.append("label");
                    sendContent.append(label);
                }
                String submit = datas.getString("submit");
                if(submit!=null && !TextUtils.isEmpty(submit)){
                    sendContent.append("submit");
                    sendContent.append(submit);
                }
                String addtime = datas.getString("addtime");
                if(addtime!=null && !TextUtils.isEmpty(addtime)){
                    sendContent.append("addtime");
                    sendContent.append(addtime);
                }

                contentstr = sendContent.toString();
                SignTools signTools = new SignTools(CommitPictureActivity.this);
                long time = System.currentTimeMillis();
                String token = sp.getString("token", "");

                // generateSign gets the same millisecond value that is sent as starttime, so both
                // come from one variable.
                sign = signTools.generateSign(time, contentstr);

                properties = new HashMap<String,String>();
                properties.put("sign", sign);
                properties.put("starttime", ""+time);
                properties.put("token", token);

                datamap = new HashMap<String,String>();
                // The whole article is sent as one JSON string under the data key.
                datamap.put("data",datas.toString());
                UploadFileTools uploadFileTools = new UploadFileTools();
                // No file is attached; the third argument is null.
                uploadFileTools.post_file(Constants.sendDataUrl,  datamap, null, properties,
                        new UploadFileTools.postListener() {
                            @Override
                            public void onsuccess(String res) {
                                // On success the progress popup is dismissed, and result code 2
                                // with the extra commit is returned to the caller before the
                                // activity finishes.
                                runOnUiThread(()->{
                                    saveProgressBar.dismiss();
                                    Toast.makeText(CommitPictureActivity.this,"上传成功",Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent();
                                    intent.putExtra("commit","commit");
                                    setResult(2,intent);
                                    finish();
                                });
                            }

                            @Override
                            public void onfail() {
                                // A failed post also closes the screen, and the title and labels
                                // entered are dropped.
                                runOnUiThread(()->{
                                    finish();
                                    Toast.makeText(CommitPictureActivity.this,"上传失败",Toast.LENGTH_SHORT).show();
                                    saveProgressBar.dismiss();
                                });
                            }
                        });


            } catch (JSONException e) {
                e.printStackTrace();
                sendFailed();
            }


        } catch (Exception e) {
            e.printStackTrace();
            sendFailed();
        }
    }

    /**
     * Used when building the request fails; unlike onfail, it keeps the screen open so the user
     * can send again.
     */
    private void sendFailed() {
        runOnUiThread(()->{
            saveProgressBar.dismiss();
            Toast.makeText(CommitPictureActivity.this,"上传失败",Toast.LENGTH_SHORT).show();
        });
    }


}
