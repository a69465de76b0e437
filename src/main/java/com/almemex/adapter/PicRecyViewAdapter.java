/*
 * Shows one full-width page picture for each entry of picpaths and lets the user toggle pages in
 * and out of a selection. Selection is tracked by page id in unselectItemlist, which starts empty,
 * so every page begins selected, with the foreground overlay and the picture_select badge. Tapping
 * the badge flips that state and reports the page id to the select or unselect listener. Tapping
 * the picture opens BigPicActivity on that picture's path.
 */
package com.almemex.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.almemex.R;
import com.almemex.activity.BigPicActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PicRecyViewAdapter extends RecyclerView.Adapter<PicRecyViewAdapter.PicViewHolder> {
    private final int screenWidth;
    private itemSelectListener itemSelectListener;
    private itemUnSelectListener itemUnSelectListener;
    private Activity context;
    private List<String> picpaths;
    private final Drawable drawable;
    /**
     * Page ids the user has deselected; a page absent from this list counts as selected. The state
     * is kept here rather than in the holders, so it survives rebinding.
     */
    private List<Integer> unselectItemlist = new ArrayList<>();
    private String PROPNAME_SCREENLOCATION_LEFT = "left";
    public PicRecyViewAdapter(Activity context, List<String> picpaths) {
        this.context = context;
        this.picpaths = picpaths;
        // Context.getDrawable needs API 21; each selected image gets its own copy as foreground.
        drawable = context.getDrawable(R.drawable.img_forground);
        Display display = context.getWindowManager().getDefaultDisplay();
        // Measured once at construction; each bound item is set to this width so one page fills
        // the screen.
        screenWidth = display.getWidth();
        Log.e("lpfg", "picpaths>>>>" + picpaths.size());
    }
    @Override
    public PicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PicViewHolder(LayoutInflater.from(context).inflate(R.layout.item_pic_recyview, parent, false));
    }
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onBindViewHolder(PicViewHolder holder, int position) {
        //根据位置得到对应的数据，格式为 页号~图片路径
        String[] pageAndPath = picpaths.get(position).split("~");
        File picfile = new File(pageAndPath[1]);
        // A missing file leaves the image view without a bitmap, but the holder is still sized and
        // given its selection state.
        if (picfile.exists()) {
            holder.image.setImageBitmap(BitmapFactory.decodeFile(pageAndPath[1]));
        }
        // Marks the holder non-recyclable, so RecyclerView does not hand this view to another
        // position while the click listeners below still refer to this page.
        holder.setIsRecyclable(false);
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.view.getLayoutParams();
        layoutParams.width = screenWidth;
        holder.view.setLayoutParams(layoutParams);
        // For example, the entry "3~/a/p3.jpg" gives page 3; if 3 is not in unselectItemlist, the
        // overlay and the select badge are shown.
        if (!unselectItemlist.contains(Integer.parseInt(pageAndPath[0]))) {
            holder.image.setForeground(drawable.getConstantState().newDrawable());
            holder.pic_unselect.setBackgroundResource(R.mipmap.picture_select);
        } else {
            holder.image.setForeground(null);
            holder.pic_unselect.setBackgroundResource(R.mipmap.picture_unselect);
        }

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), BigPicActivity.class);
                intent.putExtra("picpath", pageAndPath[1]);
                // overridePendingTransition(0, 0) turns off the animation between activities; the
                // cast assumes the view's context is an Activity.
                v.getContext().startActivity(intent);
                ((Activity) v.getContext()).overridePendingTransition(0, 0);
            }
        });

        holder.pic_unselect.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                //不在未选中列表里则取消选中，否则重新选中
                if (!unselectItemlist.contains(Integer.parseInt((pageAndPath[0])))) {
                    holder.image.setForeground(null);
                    holder.pic_unselect.setBackgroundResource(R.mipmap.picture_unselect);
                    // The list is updated before the listener call. Both listeners are called
                    // without a null check, so they must be set before the user taps a badge.
                    unselectItemlist.add(Integer.parseInt((pageAndPath[0])));
                    itemUnSelectListener.itemUnSelect(Integer.parseInt(pageAndPath[0]));
                } else {
                    holder.image.setForeground(drawable.getConstantState().newDrawable());
                    holder.pic_unselect.setBackgroundResource(R.mipmap.picture_select);
                    // The Object cast makes List call remove(Object), which deletes the value; for
                    // page 3, remove(3) as an int would instead drop the element at index 3.
                    unselectItemlist.remove((Object) Integer.parseInt(pageAndPath[0]));
                    itemSelectListener.itemSelect(Integer.parseInt(pageAndPath[0]));
                }
            }
        });
    }
    @Override
    public int getItemCount() {
        return picpaths.size();
    }

    public class PicViewHolder extends RecyclerView.ViewHolder {
        public ImageView image, pic_unselect;
        public TextView rl_mask;
        public View view;

        public PicViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            image = (ImageView) itemView.findViewById(R.id.picture);
            pic_unselect = (ImageView) itemView.findViewById(R.id.pic_unselect);
        }
    }

    public void setItemSelectListener(PicRecyViewAdapter.itemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }

    public void setItemUnSelectListener(PicRecyViewAdapter.itemUnSelectListener itemUnSelectListener) {
        this.itemUnSelectListener = itemUnSelectListener;
    }

    public interface itemSelectListener {

        void itemSelect(int pageId);
    }

    public interface itemUnSelectListener {

        void itemUnSelect(int pageId);
    }
}
