/*
 * Provides the shared numeric keypad screen: it inflates the numeric layout, routes every digit,
 * delete and cancel tap through onClick to a PasswordView, and passes the finished entry from
 * PasswordView's listener to the subclass's onPasswordSubmitted. Cancel is left to the subclass's
 * onCancel. Subclasses use the protected helpers to set the header and sub-text, clear the entry,
 * and shake the field with an optional callback when the animation ends.
 */
package bravevex.lonicera.activity.security;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import bravevex.lonicera.R;
import bravevex.lonicera.widget.PasswordView;

import net.simonvt.datepicker.LocaleUtils;

/**
 * 数字密码的一些基础方法
 */
public abstract class NumericPasswordBaseActivity extends PasswordBaseActivity implements View.OnClickListener {
    private PasswordView passwordView;
    private TextView headerTextView;
    private TextView subTextView;

    private void initViews() {
        setSwipeBackEnabled(false);

        passwordView = (PasswordView) findViewById(R.id.password_view);
        passwordView.setPasswordListener(new PasswordView.OnPasswordListener() {
            @Override
            public void onPasswordComplete(String password) {
                onPasswordSubmitted(password);
            }
        });

        headerTextView = (TextView) findViewById(R.id.header_tv);
        subTextView = (TextView) findViewById(R.id.sub_tv);

        ImageView deleteImageView = (ImageView) findViewById(R.id.delete);
        // The delete icon is tinted with the skin's secondary foreground colour.
        deleteImageView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

        TextView cancelTextView = (TextView) findViewById(R.id.cancel);
        // The Cancel label is lowercased using the locale from LocaleUtils, so its casing rules
        // follow that locale rather than the JVM default.
        cancelTextView.setText(getString(R.string.com_cancel).toLowerCase(LocaleUtils.getLocale(getApplicationContext())));

        bindNumberButtons();
    }

    private void bindNumberButtons() {
        // This activity is the one click listener for all twelve keys, and onClick tells them
        // apart by view id.
        findViewById(R.id.num0).setOnClickListener(this);
        findViewById(R.id.num1).setOnClickListener(this);
        findViewById(R.id.num2).setOnClickListener(this);
        findViewById(R.id.num3).setOnClickListener(this);
        findViewById(R.id.num4).setOnClickListener(this);
        findViewById(R.id.num5).setOnClickListener(this);
        findViewById(R.id.num6).setOnClickListener(this);
        findViewById(R.id.num7).setOnClickListener(this);
        findViewById(R.id.num8).setOnClickListener(this);
        findViewById(R.id.num9).setOnClickListener(this);

        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
    }

    protected void clearPassword() {
        passwordView.clear();
    }

    protected abstract void onPasswordSubmitted(String password);

    protected abstract void onCancel();

    protected void shakeThen(Animation.AnimationListener listener) {
        // The animation is loaded anew on each call. A null listener plays the shake with no
        // follow-up, which suits callers that need nothing after it.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
        passwordView.startAnimation(animation);
    }

    protected void setHeaderText(int textId) {
        headerTextView.setText(textId);
    }

    protected void setHeaderText(String text) {
        headerTextView.setText(text);
    }

    protected void setSubText(int textId) {
        // Once shown, the sub-text stays visible; this class has no call that hides it again.
        subTextView.setVisibility(View.VISIBLE);
        subTextView.setText(textId);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Each digit key appends its own digit as a one-character string, and delete removes the
        // last one. Ids not listed here are ignored.
        if (id == R.id.cancel) {
            onCancel();
        } else if (id == R.id.delete) {
            passwordView.deleteLast();
        } else if (id == R.id.num0) {
            passwordView.addChar("0");
        } else if (id == R.id.num1) {
            passwordView.addChar("1");
        } else if (id == R.id.num2) {
            passwordView.addChar("2");
        } else if (id == R.id.num3) {
            passwordView.addChar("3");
        } else if (id == R.id.num4) {
            passwordView.addChar("4");
        } else if (id == R.id.num5) {
            passwordView.addChar("5");
        } else if (id == R.id.num6) {
            passwordView.addChar("6");
        } else if (id == R.id.num7) {
            passwordView.addChar("7");
        } else if (id == R.id.num8) {
            passwordView.addChar("8");
        } else if (id == R.id.num9) {
            passwordView.addChar("9");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, which looks up every view by id.
        setContentView(R.layout.security_numeric_passcode);

        initViews();
    }
}
