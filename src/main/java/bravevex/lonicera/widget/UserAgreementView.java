/*
 * Shows a tick box beside a line of agreement text whose bracketed titles are tappable links, and
 * gates an action behind acceptance. The constructor inflates the layout and wires the views;
 * setActivity then supplies the Activity that the links and the dialog need and fills in the text.
 * requireAgreement runs a callback at once when the box is ticked, and otherwise opens a confirm
 * dialog whose agree button ticks the box and then runs it. The vip flag picks which text, which
 * links and which dialog title are used.
 */
package bravevex.lonicera.widget;


import bravevex.lonicera.R;
import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.util.SpanUtils;
import bravevex.lonicera.widget.ConfirmDialog;

public class UserAgreementView extends LinearLayout {

    public ImageView checkImage;
    public TextView agreementText;

    /**
     * Toggled by tapping the tick box and set to true by the dialog's agree button;
     * requireAgreement reads it.
     */
    public boolean agreed = false;
    public boolean vip = false;

    public Activity activity;

    public UserAgreementView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserAgreementView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public UserAgreementView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        LayoutInflater.from(context).inflate(R.layout.view_user_agreement, this, true);
        initViews();

    }

    /**
     * Both the inline text and the dialog message are built from here, so each call makes fresh
     * spans.
     */
    private SpannableStringBuilder getContent() {
        if (!vip) {
            return getPrivateContent();
        } else {
            return getVipContent();
        }
    }

    /**
     * Colours and links two ranges, each running from an opening 《 through its closing 》. The
     * first pair opens the usage terms and the last pair opens the privacy page. For example, in
     * "read 《A》 and 《B》" the first range starts at 5 with length 7 - 5 + 1 = 3.
     */
    private SpannableStringBuilder getPrivateContent() {
        String text = getContext().getString(R.string.agreement_private_content);
        SpannableStringBuilder content = new SpannableStringBuilder(text);
        int index1 = text.indexOf("《");
        int index2 = text.indexOf("》");
        int index1Last = text.lastIndexOf("《");
        int index2Last = text.lastIndexOf("》");

        SpanUtils.setForegroundColor(content, index1, index2 - index1 + 1, getResources().getColor(R.color.accent));
        SpanUtils.setClickSpan(content, index1, index2 - index1 + 1, new UnderlineClickableSpan() {
            @Override
            public void onClick(View widget) {
                ActivityNavigator.openUseTerms(activity);
            }
        });

        SpanUtils.setForegroundColor(content, index1Last, index2Last - index1Last + 1, getResources().getColor(R.color.accent));
        SpanUtils.setClickSpan(content, index1Last, index2Last - index1Last + 1, new UnderlineClickableSpan() {
            @Override
            public void onClick(View widget) {
                ActivityNavigator.openPrivacy(activity);
            }
        });

        return content;
    }

    /**
     * Uses only the first 《…》 pair, which links to the VIP terms.
     */
    private SpannableStringBuilder getVipContent() {
        String text = getContext().getString(R.string.agreement_vip_content);
        SpannableStringBuilder content = new SpannableStringBuilder(text);
        int index1 = text.indexOf("《");
        int index2 = text.indexOf("》");

        SpanUtils.setForegroundColor(content, index1, index2 - index1 + 1, getResources().getColor(R.color.accent));
        SpanUtils.setClickSpan(content, index1, index2 - index1 + 1, new UnderlineClickableSpan() {
            @Override
            public void onClick(View widget) {
                ActivityNavigator.openVipTerms(activity);
            }
        });

        return content;

    }

    /**
     * When not yet agreed, the callback is not run here; it runs only if the user taps agree in
     * the dialog, and cancelling drops it.
     */
    public void requireAgreement(final Runnable onAgreementCompleted) {
        if (agreed) {
            if (onAgreementCompleted != null) {
                onAgreementCompleted.run();
            }
            return;
        }

        showAgreementDialog(onAgreementCompleted);
    }

    /**
     * Runs from the constructor after inflation, because it looks up views that the inflated
     * layout provides.
     */
    public final void initViews() {
        checkImage = (ImageView) findViewById(R.id.agreement_check);
        agreementText = (TextView) findViewById(R.id.agreement_text);
        checkImage.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                agreed = !agreed;
                updateCheckImage();
            }
        });

        // LinkMovementMethod is what passes taps to the clickable spans; without it the links
        // would not respond.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public final void updateCheckImage() {
        if (agreed) {
            checkImage.setImageResource(R.drawable.check_on);
        } else {
            checkImage.setImageResource(R.drawable.check_off);
        }
    }

    public ConfirmDialog dialog;

    /**
     * Any dialog still held is dismissed first, so repeated calls leave only one on screen.
     */
    public final void showAgreementDialog(final Runnable onAgreementCompleted) {
        BaseDialog d = dialog;
        if (d != null) {
            d.dismiss();
        }
        dialog = new ConfirmDialog(activity);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        if (vip) {
            dialog.setTitle(R.string.agreement_vip_title);
        } else {
            dialog.setTitle(R.string.agreement_title);
        }

        // Set on the message view so that the links in the dialog text respond to taps.
        dialog.getMessageView().setMovementMethod(LinkMovementMethod.getInstance());
        dialog.setMessage(getContent());

        // Cancel only dismisses the dialog and leaves agreed unchanged.
        dialog.setCancelButton(R.string.agreement_cancel, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setDoneButton(R.string.agreement_agree, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                dialog.dismiss();
                agreed = true;
                updateCheckImage();
                if (onAgreementCompleted != null) {
                    onAgreementCompleted.run();
                }
            }
        });

        dialog.setDoneTextColor(getResources().getColor(R.color.accent));

        dialog.show();
    }

    /**
     * The text is built here, so setVIP must be called before this for the text to match the vip
     * flag.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        agreementText.setText(getContent());
    }

    public void setVIP(boolean vip) {
        this.vip = vip;
    }

}
