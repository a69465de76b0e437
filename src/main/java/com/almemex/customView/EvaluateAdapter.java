/*
 * Adapter that builds a new, styled TextView for each Evaluate on every getView call. setItems
 * swaps the backing list and notifies observers, and for FlowTagView that rebuilds every tag view.
 * An item's is_choosed flag picks one of two colour pairs.
 */
package com.almemex.customView;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies one TextView per label for FlowTagView. It keeps the list it is given, so labels the
 * caller adds to that list show after notifyDataSetChanged. Chosen labels are drawn in another
 * colour.
 */
public class EvaluateAdapter extends BaseAdapter {
    private Context context;
    /**
     * Starts empty, so getCount is 0 until setItems is called.
     */
    private List<Evaluate> items = new ArrayList<>();

    public EvaluateAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<Evaluate> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is also the id, so ids shift when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused; FlowTagView passes null anyway and keeps each returned view
        // as a child.
        TextView textView = new TextView(context);
        // 8 dp in pixels: on a density-2 screen that is 16 px, giving 32 px of padding left and
        // right and 16 px top and bottom.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        textView.setPadding(padding * 2, padding, padding * 2, padding);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        Evaluate evaluate = items.get(position);
        textView.setText(evaluate.getName());
        if (evaluate.is_choosed) {
            textView.setBackgroundColor(Color.parseColor("#2FACFA"));
            textView.setTextColor(Color.WHITE);
        } else {
            textView.setBackgroundColor(Color.parseColor("#E6E6E6"));
            textView.setTextColor(Color.parseColor("#333333"));
        }
        return textView;
    }
}
