/*
 * Shows a text value plus a strip of photo thumbnails for a transaction, built from the
 * transaction_add_attr_image layout. The number of slots is the session's maximum image count or,
 * when fit mode is on, the number of paths actually set. Slot widths are split from the screen
 * width, and slots without a path show an add icon. setImages trims the list to the newest paths,
 * rebuilds the strip if the slot count changed, and binds each slot; taps reach the TouchHelper as
 * an image click or an empty click. When the picture setting is off, the photo button and strip
 * are hidden and setImages does nothing.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.settings.AppSettings;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.ImageLoader;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.RoundedImageView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 交易添加信息的图片项视图
 */
public class ImageAttrView extends LinearLayout {

    private TextView valueView;

    private LinearLayout contentLayout;

    private ImageView photoView;

    private LinearLayout imageLayout;

    private View dividerView;

    /**
     * 根节点
     */
    private LinearLayout rootLayout;

    /**
     * Paths currently shown, at most maxImageCount, kept in input order. The list object is never
     * replaced; it is only cleared and refilled.
     */
    private List<String> imagePaths = new ArrayList<>();

    /**
     * Read once from the user session in the constructor; it is also the slot count whenever fit
     * mode is off.
     */
    private final int maxImageCount;

    /**
     * 图片之间的水平间距
     */
    private int imageGapWidth;

    /**
     * 布局中的图片个数是否适配图片数
     */
    private boolean fitImageCount;

    /**
     * Null until setImageTouchHelper is called; while it is null, taps on slots and on the photo
     * button do nothing.
     */
    private TouchHelper touchHelper;

    public ImageAttrView(Context context) {
        this(context, null);
    }

    public ImageAttrView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageAttrView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.transaction_add_attr_image, this, true);

        // Both maxImageCount and imageGapWidth must be set before initViews, which builds the
        // slots from them. fitImageCount is still false at that point, so the first build uses
        // maxImageCount.
        maxImageCount = AppSettings.getInstance(context).getUserSession().getMaxImageCount();
        imageGapWidth = DensityUtils.dpToPx(context, 16);
        initViews();
    }

    /**
     * Rebuilds the strip from scratch. createImageView returns null when its slot count is zero or
     * less, so no view is added in that case.
     */
    private void addImageViews(int count) {
        imageLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            View imageView = createImageView(i);
            if (imageView != null) {
                imageLayout.addView(imageView);
            }
        }
    }

    /**
     * Walks the existing children, so the child count must already match via updateImageCount.
     * Children beyond the end of imagePaths get a null path and the add-icon style.
     */
    private void bindImages(BaseActivity activity) {
        for (int i = 0; i < imageLayout.getChildCount(); i++) {
            RoundedImageView imageView = (RoundedImageView) imageLayout.getChildAt(i);
            String imagePath = getImagePath(i);
            // The transition name and tag are the slot's path, which is null for empty slots.
            ViewCompat.setTransitionName(imageView, imagePath);
            imageView.setTag(imagePath);
            if (TextUtils.isEmpty(imagePath)) {
                imageView.setBackgroundResource(R.drawable.skin_content_press_background_round);
                imageView.setImageResource(R.drawable.ic_add_black_24dp);
                imageView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                imageView.clearColorFilter();
                imageView.setRadius(getResources().getDimension(R.dimen.card_round_radius));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The slot index is passed along with the path to the loader.
                ImageLoader.loadImageQuietly(activity, imagePath, imageView, i, false);
            }
        }
    }

    /**
     * Returns null for positions past the end instead of throwing; that is what turns surplus
     * slots into add slots.
     */
    private String getImagePath(int imagePosition) {
        if (imagePaths == null || imagePaths.isEmpty() || imagePosition >= imagePaths.size()) {
            return null;
        }
        return imagePaths.get(imagePosition);
    }

    private void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.root_ll);
        dividerView = findViewById(R.id.divider);
        contentLayout = (LinearLayout) findViewById(R.id.content_ll);
        valueView = (TextView) findViewById(R.id.value_tv);

        photoView = (ImageView) findViewById(R.id.photo_iv);
        photoView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));

        ViewCompat.setBackground(photoView, DrawableFactory.createPressedDividerBackground(getContext()));
        photoView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (touchHelper == null) {
                    return;
                }
                touchHelper.onEmptyClick();
            }
        });

        imageLayout = (LinearLayout) findViewById(R.id.image_ll);
        // Built with maxImageCount, because fitImageCount cannot have been set yet during
        // construction.
        addImageViews(maxImageCount);

        // The hidden photoView is exactly what setImages checks later to ignore calls.
        if (!AppSettings.getInstance(getContext()).isDisplayPicture()) {
            photoView.setVisibility(GONE);
            imageLayout.setVisibility(GONE);
        }
    }

    /**
     * Example: if dpToPx gives 84 for 28 dp and 48 for 16 dp on a 1080 px screen, sideRetain is
     * 168 and three slots are each (1080 - 168 - 2 * 48) / 3 = 272 px square.
     */
    private View createImageView(final int imagePosition) {
        RoundedImageView imageView = new RoundedImageView(getContext());
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int sideRetain = DensityUtils.dpToPx(getContext(), 28) * 2;
        int imageCount = maxImageCount;
        // In fit mode the size follows the real image count, so fewer images get wider slots.
        if (fitImageCount) {
            imageCount = imagePaths.size();
        }
        // Guards the division below; fit mode with no paths would otherwise divide by zero.
        if (imageCount <= 0) {
            return null;
        }
        int imageWidth = (screenWidth - sideRetain - imageGapWidth * (imageCount - 1)) / imageCount;
        int imageHeight = imageWidth;
        // With the same numbers, one image is 912 px wide and 513 high. Two images are (1080 - 168
        // - 48) / 2 = 432 wide and 302 high.
        if (fitImageCount && imagePaths.size() == 1) {
            imageHeight = (int) (imageWidth * 0.5625f);// 宽高比为16:9
        } else if (fitImageCount && imagePaths.size() == 2) {
            imageHeight = (int) (imageWidth * 0.7f);
        }
        LayoutParams params = new LayoutParams(imageWidth, imageHeight);
        // Every slot except the first gets the gap as its left margin, so n slots use n - 1 gaps,
        // matching the width formula.
        if (imagePosition != 0) {
            params.leftMargin = imageGapWidth;
        }
        imageView.setLayoutParams(params);
        imageView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (touchHelper == null) {
                    return;
                }
                // The path is looked up at tap time, so the click reflects the list as it is then,
                // not as it was when the slot was built.
                String imagePath = getImagePath(imagePosition);
                if (TextUtils.isEmpty(imagePath)) {
                    touchHelper.onEmptyClick();
                } else {
                    // Hands over the view's own list together with the tapped position and path.
                    touchHelper.onImageClick(v, imagePaths, imagePosition, imagePath);
                }
            }
        });
        return imageView;
    }

    /**
     * Rebuilds only when the slot count differs; otherwise the existing views are kept and
     * bindImages just rebinds them.
     */
    private void updateImageCount() {
        int count = maxImageCount;
        if (fitImageCount) {
            count = imagePaths.size();
        }
        if (imageLayout.getChildCount() != count) {
            addImageViews(count);
        }
    }

    /**
     * Always rebuilds, because the old slots keep widths and margins computed from the previous
     * gap.
     */
    private void refreshImages() {
        int count = maxImageCount;
        if (fitImageCount) {
            count = imagePaths.size();
        }
        addImageViews(count);
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        rootLayout.setPadding(left, top, right, bottom);
    }

    /**
     * When pictures are hidden by settings, this returns before touching imagePaths, so the old
     * list stays.
     */
    public void setImages(BaseActivity activity, List<String> imagePaths) {
        if (photoView.getVisibility() == GONE) {
            return;
        }
        this.imagePaths.clear();
        if (imagePaths != null && !imagePaths.isEmpty()) {
            // Keeps the newest paths. With a maximum of 3 and paths [a, b, c, d, e], subList(2, 5)
            // keeps [c, d, e].
            int count = Math.min(maxImageCount, imagePaths.size());
            this.imagePaths.addAll(imagePaths.subList(imagePaths.size() - count, imagePaths.size()));
        }
        // An empty or null input hides the strip but leaves its old slot views in place.
        if (this.imagePaths == null || this.imagePaths.isEmpty()) {
            imageLayout.setVisibility(GONE);
            return;
        }
        imageLayout.setVisibility(VISIBLE);
        // The count must be brought in line before binding, since bindImages only walks existing
        // children.
        updateImageCount();
        bindImages(activity);
    }

    public boolean hasImages() {
        return !(imagePaths == null || imagePaths.isEmpty());
    }

    /**
     * Returned trimmed, so a value of only spaces reads as empty.
     */
    public String getValue() {
        return valueView.getText().toString().trim();
    }

    public void setDivider(boolean shown) {
        if (shown) {
            dividerView.setVisibility(VISIBLE);
        } else {
            dividerView.setVisibility(GONE);
        }
    }

    public void setDividerHeight(int dividerHeight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dividerView.getLayoutParams();
        params.height = dividerHeight;
        dividerView.setLayoutParams(params);
    }

    /**
     * The equality check skips a needless rebuild.
     */
    public void setImageGapWidth(int imageGapWidth) {
        if (this.imageGapWidth == imageGapWidth) {
            return;
        }
        this.imageGapWidth = imageGapWidth;
        refreshImages();
    }

    public void setImageTouchHelper(TouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }

    /**
     * Only takes effect at the next setImages or setImageGapWidth; the current slots are not
     * rebuilt here.
     */
    public void setLayoutFitImageCount(boolean fitImageCount) {
        this.fitImageCount = fitImageCount;
    }

    /**
     * Covers only the content row; image slots and the photo button keep their own listeners.
     */
    public void setOnAttrClickListener(OnClickListener listener) {
        contentLayout.setOnClickListener(listener);
    }

    public void setValue(int resId) {
        valueView.setText(resId);
    }

    public void setValue(String value) {
        valueView.setText(value);
    }

    public void setValueColor(int color) {
        valueView.setTextColor(color);
    }

    /**
     * onImageClick is used for slots that hold a path. onEmptyClick is used for add slots and for
     * the photo button.
     */
    public interface TouchHelper {

        void onImageClick(View imageView, List<String> imagePaths, int position, String imagePath);

        void onEmptyClick();
    }
}
