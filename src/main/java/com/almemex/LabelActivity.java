/*
 * Screen for editing a title and choosing up to three tags. onCreate fills in the title and a JSON
 * string of already-chosen labels from the intent extras, then sets up a flow-tag view and its
 * adapter. initData parses the chosen ids, fetches all labels from the server, marks the matching
 * ones selected and adds them to chooseList. Taps toggle tags while keeping at most three chosen.
 * Save packs the title and tags into JSON, returns it as the "titleandlabel" extra with result
 * code 1 and finishes. initView must run before initData so the adapter exists when the network
 * callback fills it.
 */
package com.almemex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.almemex.customView.Evaluate;
import com.almemex.customView.EvaluateAdapter;
import com.almemex.customView.FlowTagView;
import com.almemex.global.Constants;
import com.almemex.tools.HttpUtils;
import com.almemex.tools.SignTools;
import com.almemex.tools.StatusBarTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelActivity extends Activity implements View.OnClickListener {
    private EditText edit_title;
    private EvaluateAdapter adapter;
    private List<Evaluate> chooseList=new ArrayList<>();
    private FlowTagView mContainer;
    /**
     * Result code passed to setResult on save; the calling activity must check for this value.
     */
    private int RESPONSE_TITLE_LABEL=1;
    private JSONArray labelarr=new JSONArray();
    private JSONObject backdata=new JSONObject();
    /**
     * Holds the raw label array from the last successful server response.
     */
    private JSONArray data=new JSONArray();
    private String lablename="";
    private List<Integer> ids=new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label);
               StatusBarTools.setStatusBarColor(LabelActivity.this, Color.parseColor("#FF2FACFA"));

        ImageView img_back1 = (ImageView) findViewById(R.id.img_back1);
        img_back1.setOnClickListener(this);
        edit_title = (EditText) findViewById(R.id.edit_title);
        TextView tv_save = (TextView) findViewById(R.id.tv_save);
        tv_save.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras!=null){
            String title = extras.getString("title");
            edit_title.setText(title);
            // If there are no extras, lablename stays empty; parsing "" in initData then throws
            // JSONException, which is caught, so no tag starts selected.
            lablename = extras.getString("lablename");
        }


        initView();
        initData();
    }

    private void initData() {
        SharedPreferences sp = getSharedPreferences("almemex", MODE_PRIVATE);
        SignTools signTools=new SignTools(LabelActivity.this);
        long time = System.currentTimeMillis();
        String token = sp.getString("token","");
        // The sign is built from the current time and an empty body, and the same time value is
        // passed to doPostAsyn with the sign and the saved token.
        String sign = signTools.generateSign(time,"");

        final List<Evaluate> list = new ArrayList<>();
        final List<Integer> ids = new ArrayList<>();

       try {
            // Each element is read as a string and parsed again as an object; for example
            // [{"id":4,"lablename":"x"}] yields ids [4].
            JSONArray jsonArray=new JSONArray(lablename);
            if (jsonArray.length()>0){
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject jsonObject=new JSONObject(jsonArray.getString(i));
                    ids.add(jsonObject.getInt("id"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            HttpUtils.doPostAsyn(Constants.getLabels, "", sign, time, token, new HttpUtils.CallBack() {
                @Override
                public void onRequestComplete(String result) {
                    Log.e("lpf", "labels>>>" +result);

                    try {
                        // Only code 0 fills the list. For any other code the adapter still
                        // receives the empty list on the UI thread.
                        JSONObject json=new JSONObject(result);
                        if (json.getInt("code")==0){
                            data = json.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject js = (JSONObject) data.get(i);
                                int id = js.getInt("id");
                                String lablename = js.getString("lablename");
                                // The second argument is the item's position as a string. The
                                // server id is stored separately through setId, and that id drives
                                // the preselection check.
                                Evaluate e = new Evaluate(lablename, i + "");
                                e.setId(id);
                                if (ids.contains(id)) {
                                    e.is_choosed =true;
                                    chooseList.add(e);
                                }
                                list.add(e);
                                Log.e("lpf", lablename+"         "+id);

                            }
                        }
                        // The adapter is updated through runOnUiThread, so the view change happens
                        // on the main thread whichever thread delivers the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.setItems(list);
                            }
                        });


                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        mContainer = (FlowTagView) findViewById(R.id.container);

        adapter = new EvaluateAdapter(LabelActivity.this);
        mContainer.setAdapter(adapter);
        mContainer.setItemClickListener(new FlowTagView.TagItemClickListener() {
            @Override
            public void itemClick(int position) {
                Evaluate e = (Evaluate) adapter.getItem(position);
                e.is_choosed = !e.is_choosed;
                if (e.is_choosed) {
                        // A size above 2 means three tags are already chosen. The toggle is
                        // reverted and the method returns early, so the view is not refreshed.
                        if (chooseList.size()>2){
                            Toast.makeText(LabelActivity.this,"最多选择三个标签",Toast.LENGTH_SHORT).show();
                            e.is_choosed = !e.is_choosed;
                            return;
                        }else{
                            chooseList.add(e);
                            Log.e("lpf", e.getName() + "选中" + "     " + chooseList.size());
                        }
                } else {
                    // Unselecting removes the same Evaluate instance that was added, which keeps
                    // the list in step with the is_choosed flags.
                    chooseList.remove(e);
                    Log.e("lpf", e.getName() + "未选中");
                }
                adapter.notifyDataSetChanged();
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
                final String title=edit_title.getText().toString();
                    // Each chosen tag becomes an object with id and lablename. Order follows the
                    // order of choice, with preselected tags first in server order.
                    for (Evaluate e : chooseList) {
                        JSONObject js=new JSONObject();
                        try {
                            js.put("id",e.getId());
                            js.put("lablename",e.getName());
                        } catch (JSONException ex) {
                            ex.printStackTrace();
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
                Intent intent=new Intent();
                intent.putExtra("titleandlabel", backdata.toString());
                // The returned extra looks like
                // {"title":"Notes","labels":[{"id":4,"lablename":"x"}]}.
                setResult(RESPONSE_TITLE_LABEL, intent);
                finish();

                break;

        }
    }
}
