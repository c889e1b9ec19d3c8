/*
 * Adapts an ImageAttrView to the AttrItem2 row contract used by the transaction editor. It exposes
 * the view as the attr view and returns null for the handle and checkable views. Value text,
 * colour, images and the touch helper are forwarded to the view. refreshValue hands this item and
 * its transaction to the ImageItemListener when one is set.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Context;
import android.view.View;

import java.util.List;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.Transaction;

public class ImageItem implements AttrItem2 {

    private ImageAttrView  imageView;

    private Transaction transaction;

    /**
     * No setter exists, so this stays -1, as does groupId.
     */
    private int itemId = -1;

    private int groupId = -1;

    /**
     * Target of refreshValue; while it is null, refreshValue does nothing.
     */
    private ImageItemListener listener;

    public ImageItem(Context context, Transaction transaction) {
        this.transaction = transaction;
        this.imageView = new ImageAttrView(context);
        this.imageView.setVisibility(View.VISIBLE);
    }

    public ImageItem setDivider(boolean visible) {
        imageView.setDivider(visible);
        return this;
    }

    /**
     * 触发信息项点击事件
     */
    @Override
    public void refreshValue() {
        if (listener != null) {
            listener.onItemClick(this, transaction);
        }
    }

    public void setValueColor(int color) {
        imageView.setValueColor(color);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        // Registers on the whole ImageAttrView, not on its content row as
        // ImageAttrView.setOnAttrClickListener does.
        imageView.setOnClickListener(clickListener);
    }

    public void setValue(String value) {
        imageView.setValue(value);
    }

    public void setImages(BaseActivity baseActivity, List<String> imagePaths) {
        // The view keeps only the newest paths up to its maximum, and ignores the call entirely
        // when pictures are hidden by settings.
        imageView.setImages(baseActivity, imagePaths);
    }

    public void setTouchHelper(ImageAttrView.TouchHelper helper) {
        imageView.setImageTouchHelper(helper);
    }

    public void setListener(ImageItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemId() {
        return this.itemId;
    }

    @Override
    public AttrItem2 showDivider(boolean visibility) {
        return setDivider(visibility);
    }

    @Override
    public int getGroupId() {
        return this.groupId;
    }

    @Override
    public View getCheckableView() {
        return null;
    }

    @Override
    public View getHandleItemView() {
        return null;
    }

    @Override
    public View getAttrItemView() {
        return imageView;
    }

    public interface ImageItemListener {
        void onItemClick(ImageItem imageItem, Transaction transaction);
    }
}
