/*
 * Small menu popup at the top right of the activity with two entries, share and delete, each
 * opening its own second popup. On a tap the menu dismisses itself, shows the chosen popup, dims
 * the activity window to 0.7 and restores it when that popup is dismissed. It relays the share
 * popup's two callbacks to its ShareListener and the delete popup's confirm to its deleteListener.
 * Both listeners start null, so the activity must register both before the entries are tapped.
 */
package com.almemex;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.almemex.popuwindow.DeleteWritePopuwindow;
import com.almemex.tools.KeyBoardUtil;

public class CommitPictureMenuPopuwindow extends PopupWindow implements View.OnClickListener, CommitPictureSharePopuwindow.ShareListener ,DeleteWritePopuwindow.DeleteListener{
    private final LinearLayout ll_commitpicture_share;
    private final LinearLayout commitpicture_delete;
    private final CommitPictureSharePopuwindow sharePopuwindow;
    private final DeleteWritePopuwindow deleteWritePopuwindow;
    private View v;
    /**
     * Kept to find the share popup's anchor view and to change the window alpha.
     */
    private Activity activity;
    private ShareListener listener;
    private deleteListener deleteListener;

    public CommitPictureMenuPopuwindow(Activity activity) {
        this.activity = activity;
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.commitpicture_menu_popuwindow, null);
         //设置视图内容
        setContentView(view);
        //更新数据
        update();
        //设置popupwindow显示效果
        setFocusable(true);
        // Focusable and outside-touchable with a background drawable set, so a tap outside or the
        // back key closes the menu.
        setOutsideTouchable(true);
        ColorDrawable colorDrawable = new ColorDrawable(0x00000fff);
        setBackgroundDrawable(colorDrawable);
        setWidth(KeyBoardUtil.dp2px(activity, 150));
        setHeight(KeyBoardUtil.dp2px(activity, 85));

        //添加按钮功能
        ll_commitpicture_share= view.findViewById(R.id.ll_commitpicture_share);
        ll_commitpicture_share.setOnClickListener(this);
        commitpicture_delete=view.findViewById(R.id.commitpicture_delete);
        commitpicture_delete.setOnClickListener(this);
        //创建分享popuwindow
        sharePopuwindow = new CommitPictureSharePopuwindow(activity);
        sharePopuwindow.SetShareListener(this);
        //创建删除popuwindow
        deleteWritePopuwindow=new DeleteWritePopuwindow(activity);
        deleteWritePopuwindow.SetDeleteListener(this);
    }

    public void show(View parent) {
        this.v=parent;
        // The y offset from the top is the anchor's height plus 30 raw pixels, not dp; a 120 px
        // anchor puts the menu 150 px down.
        showAtLocation(parent, Gravity.TOP| Gravity.RIGHT, 0,parent.getHeight()+30);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_commitpicture_share:
                dismiss();
                // Anchored to the view with id commitpicture_activity in the host activity's
                // layout, so that id must exist there.
                sharePopuwindow.show(activity.findViewById(R.id.commitpicture_activity));
                final WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = 0.7f;
                activity.getWindow().setAttributes(params);
                sharePopuwindow.setOnDismissListener(new OnDismissListener() {


                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                        params.alpha = 1f;
                        activity.getWindow().setAttributes(params);

                    }
                });
                break;
            case R.id.commitpicture_delete:
                dismiss();
                // Center gravity ignores where the anchor sits; the anchor only supplies the
                // window to attach to.
                deleteWritePopuwindow.show(commitpicture_delete);
                WindowManager.LayoutParams param = activity.getWindow().getAttributes();
                param.alpha = 0.7f;
                activity.getWindow().setAttributes(param);
                deleteWritePopuwindow.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                        params.alpha = 1f;
                        activity.getWindow().setAttributes(params);
                    }
                });
        }
    }

    @Override
    public void shareFriend() {
        // Set by the activity in onCreate; until then a share tap would find it null.
        listener.shareFriend();

    }

    @Override
    public void shareFriendCircle() {
        listener.shareFriendCircle();

    }

    public void setdeleteListener(deleteListener listener) {
        this.deleteListener = listener;
    }
    @Override
    public void delete() {
        deleteListener.delete();
    }

    public interface deleteListener {
        void delete();
    }
    public interface ShareListener{
        void shareFriend();
        void shareFriendCircle();
    }
    public void SetShareListener(ShareListener listener) {
        this.listener = listener;
    }

}
