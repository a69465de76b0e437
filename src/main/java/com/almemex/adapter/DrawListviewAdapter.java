/*
 * A ListView adapter that counts one row per page id given to addItem; every row inflates
 * item_drawlayout and shows the drawable named "c10", so the stored ids set only the row count.
 */
package com.almemex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.almemex.R;

import java.util.ArrayList;
import java.util.List;

public class DrawListviewAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;
    private Context context;
    private List<Integer> pagids;

    public DrawListviewAdapter(Context context) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        pagids = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return pagids.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the page id stored at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item;
        // A fresh row is inflated on every call and convertView is not reused, so no state carries
        // between rows.
        item = layoutInflater.inflate(R.layout.item_drawlayout, null);
        ImageView draw_img = (ImageView) item.findViewById(R.id.draw_img);
        draw_img.setImageResource(context.getResources().getIdentifier("c10", "drawable", context.getPackageName()));
        return item;
    }

    public void addItem(int pageid) {
        pagids.add(pageid);
        notifyDataSetChanged();
    }
}
