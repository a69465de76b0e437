/*
 * Lets the user edit a title and pick labels from a list fetched from the server, then hands both
 * back to the caller as JSON. onCreate reads the incoming title and a JSON array of already chosen
 * labels from the extras, then builds the tag view before initData fetches every label
 * asynchronously and marks those whose id was passed in. Once loaded, the last tag is a "new
 * label" entry that opens AddLabelPopuwindow, and addLabel posts a new name to the server and
 * inserts the returned label just before that entry. Saving packs the title and chooseList into
 * the result intent.
 */
package com.almemex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almemex.R;
import com.almemex.customView.Evaluate;
import com.almemex.customView.EvaluateAdapter;
import com.almemex.customView.FlowTagView;
import com.almemex.global.Constants;
import com.almemex.popuwindow.AddLabelPopuwindow;
import com.almemex.tools.CustomCoinNameFilter;
import com.almemex.tools.HttpUtils;
import com.almemex.tools.SignTools;
import com.almemex.tools.StatusBarTools;
import com.almemex.tools.UploadFileTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelActivity extends Activity implements View.OnClickListener, AddLabelPopuwindow.addLabelListener{
    private FlowTagView mContainer;
    private EditText edit_title;
    /**
     * Labels currently selected, in the order they were picked; filled at load from the passed-in
     * ids and then toggled by taps, which only add while fewer than three are held.
     */
    private List<Evaluate> chooseList=new ArrayList<>();
    /**
     * Result code given to setResult when the user saves.
     */
    private int RESPONSE_TITLE_LABEL=1;
    /**
     * Filled on save with one {"id","lablename"} object per entry of chooseList and nested into
     * backdata under "labels".
     */
    private JSONArray labelarr = new JSONArray();
    private JSONObject backdata = new JSONObject();
    private EvaluateAdapter adapter;
    /**
     * Raw "data" array from the getLabels reply, kept as the field so the save handler can log it.
     */
    private JSONArray data = new JSONArray();
    /**
     * JSON array string from the "lablename" extra; each element is an object with an "id" that
     * initData uses to preselect labels. With the default "" parsing fails, the exception is
     * caught and nothing is preselected.
     */
    private String lablename="";
    private List<Integer>ids = new ArrayList<>();
    private SharedPreferences sp;
    private AddLabelPopuwindow addLabelPopuwindow;
    private LinearLayout root;
    /**
     * Tags shown by the adapter; after loading, its last element is the add entry, which itemClick
     * and doAddLabel locate through list.size().
     */
    private List<Evaluate> list;
    /**
     * Signature of the most recent add-label request, overwritten on each call to doAddLabel.
     */
    private String sign="";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // requestWindowFeature only takes effect when called before setContentView, so the title
        // bar is dropped first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 参数一为当前活动的Activity，参数二为自定义的颜色
            StatusBarTools.setStatusBarColor(this, Color.parseColor("#FF2FACFA"));
        }

        sp = getSharedPreferences("almemex", Context.MODE_PRIVATE);
        root=(LinearLayout)findViewById(R.id.label_root);;
        // The popup's dismiss is overridden to make the title field focusable again, undoing what
        // itemClick does before showing the popup.
        addLabelPopuwindow = new AddLabelPopuwindow(this) {
            @Override
            public void dismiss() {
                super.dismiss();
                edit_title.setFocusableInTouchMode(true);
            }
        };
        addLabelPopuwindow.setAddLabelListener(this);
        addLabelPopuwindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ImageView img_back1=(ImageView)findViewById(R.id.img_back1);
        img_back1.setOnClickListener(this);
        edit_title=(EditText)findViewById(R.id.edit_title);
        edit_title.setFilters(new InputFilter[]{new CustomCoinNameFilter(30)});
        TextView tv_save=(TextView)findViewById(R.id.tv_save);
        tv_save.setOnClickListener(this);
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            String title = extras.getString("title");
            edit_title.setText(title);
            lablename = extras.getString("lablename");
        }
        // initView must run first: the getLabels callback in initData calls adapter.setItems, and
        // the adapter is only created in initView.
        initView();
        initData();
    }

    /**
     * Signs an empty payload with the current time, then posts to getLabels with the stored token;
     * the reply is handled later in the callback.
     */
    private void initData() {
        SharedPreferences sp = getSharedPreferences("almemex",  Context.MODE_PRIVATE);
        SignTools signTools = new SignTools(this);
        long time = System.currentTimeMillis();
        String token = sp.getString("token","");
        String sign = signTools.generateSign(time, "");
        list = new ArrayList<>();
        // Local list of preselected ids; for example, a lablename of [{"id":5},{"id":9}] gives [5,
        // 9]. If parsing fails partway, the ids read so far are kept and the request is still
        // sent.
        List<Integer> ids = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(lablename);
            if(jsonArray.length()>0){
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject js = new JSONObject(jsonArray.getString(i));
                    ids.add(js.getInt("id"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            HttpUtils.doPostAsyn(Constants.getLabels, "", sign, time, token, new HttpUtils.CallBack() {
                @Override
                public void onRequestComplete(String result) {
                    Log.e("lpf","labels>>>"+result);
                    try {
                        JSONObject json = new JSONObject(result);
                        // Only a reply with code 0 fills list; any other code leaves it empty, so
                        // only the add entry appears.
                        if (json.getInt("code") == 0) {
                            data = json.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject js = (JSONObject) data.get(i);
                                int id = js.getInt("id");
                                String lablename = js.getString("lablename");
                                Evaluate e = new Evaluate(lablename, i + "");
                                e.setId(id);
                                // Labels passed in by the caller are marked chosen here without
                                // the three-label check that taps go through.
                                if(ids.contains(id)){
                                    e.is_choosed=true;
                                    chooseList.add(e);
                                }
                                list.add(e);
                                Log.e("lpf", lablename+"         "+id);
                            }

                        }
                        // The add entry is appended on the UI thread even when the code was not 0,
                        // but if the reply is not valid JSON the exception skips this block and no
                        // tags appear at all.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int index = list.size();
                                // The add entry's second argument is its own position, matching
                                // the index-as-string given to the fetched labels.
                                list.add(index,new Evaluate("新建标签",index+""));
                                adapter.setItems(list);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the tag view to the adapter and routes taps either to the add popup or to selection
     * toggling.
     */
    private void initView() {
        mContainer = (FlowTagView) findViewById(R.id.container);
        adapter = new EvaluateAdapter(this);

        mContainer.setAdapter(adapter);
        mContainer.setItemClickListener(new FlowTagView.TagItemClickListener() {
            @Override
            public void itemClick(int position) {
                // The last position is always the add entry once loading has run, so a tap there
                // opens the popup instead of toggling.
                if(position==list.size()-1){
                    Log.e("lpf","添加标签》》》》》》");
                    edit_title.clearFocus();
                    // Focus is taken from the title field while the popup is open, so the keyboard
                    // is not split between the two inputs. Its dismiss gives it back.
                    edit_title.setFocusable(false);
                    addLabelPopuwindow.show(root);
                }else{
                    Evaluate e = (Evaluate) adapter.getItem(position);
                    // The flag is flipped first; if the limit check then rejects the selection, it
                    // is flipped back.
                    e.is_choosed = e.is_choosed ? false : true;
                    if (e.is_choosed) {
                        // A size above 2 means three labels are already held, so a fourth pick is
                        // refused. For example, with 3 chosen the flag goes back to false and
                        // chooseList stays at 3.
                        if(chooseList.size()>2){
                            Toast.makeText(LabelActivity.this,"最多选择三个标签",Toast.LENGTH_SHORT).show();
                            e.is_choosed =e.is_choosed ?false :true;
                            return;
                        }
                        chooseList.add(e);
                        Log.e("lpf",e.getName()+"选中     "+ chooseList.size());
                    }  else {
                        // remove uses equals on the same Evaluate object that was added when it
                        // was selected.
                        chooseList.remove(e);
                        Log.e("lpf",e.getName()+"未选中");
                    }
                    // Redraws the tags so the changed is_choosed state shows.
                    adapter.notifyDataSetChanged();
                }


            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_back1:
                finish();
                break;
            case R.id.tv_save:
                // Builds the result as {"title":..., "labels":[{"id":..,"lablename":..},...]}; for
                // example, title "Notes" with one chosen label of id 5 yields one object in
                // labels.
                String title = edit_title.getText().toString();
                for (Evaluate e:chooseList) {
                    JSONObject js = new JSONObject();
                    try {
                        js.put("id",e.getId());
                        js.put("lablename",e.getName());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    labelarr.put(js);
                }
                try {
                    backdata.put("title",title);
                    backdata.put("labels",labelarr);
                    Log.e("lpf","label 数组"+data.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                intent.putExtra("titleandlabel",backdata.toString());
                // The caller receives RESPONSE_TITLE_LABEL, which is 1, as the result code, and
                // the JSON string under "titleandlabel".
                setResult(RESPONSE_TITLE_LABEL,intent);
                finish();
                break;
        }
    }

    @Override
    public void addLabel(String label) {
        // A null or empty name is ignored and the popup stays open.
        if (label == null||label.isEmpty()) {
            return;
        } else {
            doAddLabel(label);
        }
    }
    /**
     * Signs the "label" field and sends it as form data with the sign, start time and token as
     * separate properties; the reply is either a limit code or the new label's id.
     */
    private void doAddLabel(final String label) {
        Map<String, String> properties = new HashMap<>();
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("label", label);
        // The signed string joins the key and the value, so the label "work" is signed as
        // "labelwork".
        String signStr ="label"+label;
        SignTools signTools = new SignTools(this);
        long time = System.currentTimeMillis();
        String token = sp.getString("token", "");
        sign = signTools.generateSign(time, signStr);
        properties.put("sign", sign);
        properties.put("starttime", time+"");
        properties.put("token", token);
        UploadFileTools uploadFileTools = new UploadFileTools();
        uploadFileTools.post_file(Constants.addLabel, dataMap, null,properties, new UploadFileTools.postListener() {
            @Override
            public void onsuccess(final String res) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reply "80012" is handled as the label-count limit: only a toast is
                        // shown and the popup stays open.
                        if(res.equals("80012")){
                            Toast.makeText(LabelActivity.this,"最多添加10个标签",Toast.LENGTH_SHORT).show();
                        }else {
                            // The new label is inserted at size-1 so the add entry stays last. For
                            // example, with four labels plus the add entry (size 5), the label
                            // goes to index 4 and the add entry moves to 5.
                            int index = list.size();
                            Evaluate evaluate = new Evaluate(label, (index - 1) + "");
                            evaluate.setId(Integer.parseInt(res));
                            list.add(index-1,evaluate);
                            adapter.notifyDataSetChanged();
                            // Dismissing the popup also makes the title field focusable again
                            // through the override in onCreate.
                            addLabelPopuwindow.dismiss();
                            Toast.makeText(LabelActivity.this,"添加成功",Toast.LENGTH_SHORT).show();
                        }

                    }
                });

            }

            @Override
            public void onfail() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LabelActivity.this,"添加失败",Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });
    }
}
