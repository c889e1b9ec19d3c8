/*
 * Wraps a PatternLockView for the gesture screens: it inflates the gesture layout, turns each
 * completed pattern into a string with PatternLockUtils and hands it, with the dot count, to the
 * subclass's onPatternComplete. Subclasses drive the header, the sub-text and the error display
 * through the protected helpers. onCreate must run before any helper, since it creates the handler
 * and the view fields they use.
 */
package bravevex.lonicera.activity.security;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;

import java.util.List;

import bravevex.lonicera.R;

/**
 * 手势密码的基础页面
 */
public abstract class GesturePasswordBaseActivity extends PasswordBaseActivity {
    private PatternLockView patternLockView;
    private TextView headerTextView;
    private TextView subTextView;
    /**
     * Created in onCreate, so it posts to the thread that ran onCreate, which is the main thread.
     */
    private Handler handler;

    private void initViews() {
        setSwipeBackEnabled(false);

        patternLockView = (PatternLockView) findViewById(R.id.pattern_lock_view);
        patternLockView.addPatternLockListener(new PatternLockViewListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onProgress(List<PatternLockView.Dot> pattern) {

            }

            @Override
            public void onCleared() {

            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                // Only onComplete is acted on; the started, progress and cleared callbacks do
                // nothing. Subclasses compare this string form against stored values.
                String patternString = PatternLockUtils.patternToString(patternLockView, pattern);
                onPatternComplete(patternString, pattern.size());
            }
        });

        headerTextView = (TextView) findViewById(R.id.header_tv);
        subTextView = (TextView) findViewById(R.id.sub_tv);
    }

    protected void clearPattern() {
        patternLockView.clearPattern();
    }

    /**
     * 当图案绘制好后
     *
     * @param pattern   密码
     * @param dotsCount 输入的点数
     */
    protected abstract void onPatternComplete(String pattern, int dotsCount);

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

    /**
     * 显示一个错误提示，并将图案标为错误状态，500毫秒后执行恢复{@link #clearPattern()}
     */
    protected void showErrorAndReset(String errorText) {
        // The header shows the error and the dots switch to WRONG mode at once, and the posted
        // runnable clears the pattern half a second later.
        setHeaderText(errorText);

        setViewMode(PatternLockView.PatternViewMode.WRONG);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clearPattern();
            }
        }, 500);
    }

    protected void showErrorAndReset(int errorResourceId) {
        showErrorAndReset(getString(errorResourceId));
    }

    protected void setViewMode(int viewMode) {
        patternLockView.setViewMode(viewMode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.security_gesture_passcode);
        handler = new Handler();
        initViews();
    }
}
