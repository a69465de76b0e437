/*
 * A RecyclerView adapter that shows one item_drawlayout row per page id, setting each row's image
 * to the drawable named "c" plus that id.
 */
package com.almemex.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.almemex.R;
import com.almemex.customView.DrawView;

import java.util.ArrayList;
import java.util.List;

public class RecycleAdapter extends RecyclerView.Adapter<RecycleAdapter.MyViewHolder> {

    private List<Integer> pageids = new ArrayList<>();
    private Context context;

    public RecycleAdapter(Context context) {
        this.context = context;
    }

    public void setDatas(List<Integer> pageids) {
        // Stores the caller's list reference without calling notifyDataSetChanged, so the caller
        // must refresh the adapter after changing the list.
        this.pageids = pageids;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflates against the parent with attachToRoot false, so the parent's layout params apply
        // and RecyclerView attaches the row itself.
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_drawlayout, viewGroup,false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int i) {
        // For page id 12 this looks up the drawable "c12"; getIdentifier returns 0 when no
        // drawable has that name.
        myViewHolder.image.setImageResource(context.getResources().getIdentifier("c" + String.valueOf(pageids.get(i)), "drawable", context.getPackageName()));
    }

    @Override
    public int getItemCount() {
        return pageids.size();
    }

    public void addItem(int pageid) {
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public DrawView drawView;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.draw_img);
            drawView = (DrawView) itemView.findViewById(R.id.draw_view);
        }
    }
}
