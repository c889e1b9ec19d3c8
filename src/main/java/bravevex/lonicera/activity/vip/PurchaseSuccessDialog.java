/*
 * A small dialog that confirms a VIP purchase: the constructor inflates the layout, tints the icon
 * green and makes the OK button close the dialog, and callers then set the text through
 * setMessage.
 */
package bravevex.lonicera.activity.vip;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bravevex.lonicera.R;
import bravevex.lonicera.widget.BaseDialog;

/**
 * 购买vip成功弹窗
 *
 */
public class PurchaseSuccessDialog extends BaseDialog {
    private ImageView iconView;
    private TextView messageView;
    private TextView okView;

    public PurchaseSuccessDialog(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.vip_purchase_success_dialog);
        messageView = findViewById(R.id.message_tv);
        iconView = findViewById(R.id.icon_iv);
        iconView.setColorFilter(getContext().getResources().getColor(R.color.green));
        okView = findViewById(R.id.ok_tv);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Can be called any time after construction, because the message view is looked up in the
     * constructor.
     */
    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

}
