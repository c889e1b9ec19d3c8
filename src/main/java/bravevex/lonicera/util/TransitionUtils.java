/*
 * Supports shared-element activity transitions. It starts a postponed enter transition once the
 * window is about to draw. It also installs enter and exit callbacks that can swap the shared
 * element for another view. Each callback listens on the EventBus under eventName, and the last
 * event it gets supplies a "transitionName". When that name differs from the default and some view
 * carries it as a tag, that view becomes the only shared element. The event has to arrive before
 * the framework maps shared elements.
 */
package bravevex.lonicera.util;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.android.sdk.eventbus.EventListener;

/**
 * Activity转场动画工具
 */
public class TransitionUtils {

    /**
     * 开始转场动画，当界面draw完之后
     */
    public static void startTransitionOnDraw(final Activity activity) {
        final ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself on the first pre-draw so the transition starts only
                // once, and returning true lets that frame draw. The activity must have postponed
                // its enter transition for this to take effect.
                observer.removeOnPreDrawListener(this);
                androidx.core.app.ActivityCompat.startPostponedEnterTransition(activity);
                return true;
            }
        };
        observer.addOnPreDrawListener(onPreDrawListener);
    }

    /**
     * 设置页面进入回调
     */
    public static void setEnterCallback(final Activity activity, final String sharedElementName, final String eventName) {
        androidx.core.app.ActivityCompat.setEnterSharedElementCallback(activity, new TransitionCallback(sharedElementName, eventName) {
            @Override
            public void onMapSharedElements(List<String> sharedElementNames, Map<String, View> sharedElements) {
                if (transitionData == null) {
                    return;
                }
                // No event, an empty name or the default name leave the framework's mapping
                // untouched.
                String elementName = (String) transitionData.get("transitionName");
                if (TextUtils.isEmpty(elementName)) {
                    return;
                }
                if (elementName.equals(sharedElementName)) {
                    return;
                }
                // The replacement view is found by tag, so it has to carry the transition name as
                // its tag.
                View targetView = activity.getWindow().getDecorView().findViewWithTag(elementName);
                if (targetView == null) {
                    return;
                }

                // Both the name list and the map are replaced, so only this one view takes part.
                sharedElementNames.clear();
                sharedElementNames.add(elementName);

                sharedElements.clear();
                sharedElements.put(elementName, targetView);
                // Only the enter side removes all listeners for eventName after remapping. The
                // exit side keeps listening.
                EventBus.getInstance().unregisterAll(eventName);
                // Clearing the event makes the next mapping fall back to the default unless a new
                // event arrives.
                transitionData = null;
            }
        });
    }

    /**
     * 设置页面退出回调
     */
    public static void setExitCallback(final Activity activity, final String sharedElementName, final String eventName) {
        androidx.core.app.ActivityCompat.setExitSharedElementCallback(activity, new TransitionCallback(sharedElementName, eventName) {

            @Override
            public void onMapSharedElements(List<String> sharedElementNames, Map<String, View> sharedElements) {
                if (transitionData == null) {
                    return;
                }
                String elementName = (String) transitionData.get("transitionName");
                if (TextUtils.isEmpty(elementName)) {
                    return;
                }
                if (elementName.equals(sharedElementName)) {
                    return;
                }
                View targetView = activity.getWindow().getDecorView().findViewWithTag(elementName);
                if (targetView == null) {
                    return;
                }

                sharedElementNames.clear();
                sharedElementNames.add(elementName);

                sharedElements.clear();
                sharedElements.put(elementName, targetView);
                transitionData = null;
            }
        });
    }

    /**
     * Common base for both callbacks: it registers an EventBus listener at construction and keeps
     * the latest event in transitionData for onMapSharedElements.
     */
    private static class TransitionCallback extends androidx.core.app.SharedElementCallback {
        protected final String sharedElementName;
        protected Event transitionData;

        private TransitionCallback(String elementName, String eventName) {
            this.sharedElementName = elementName;

            EventBus.getInstance().register(eventName, newListener(new WeakReference<>(this)));
        }

        /**
         * Built in a static method, the listener reaches the callback only through the
         * WeakReference. Once the callback is collected, events are ignored.
         */
        private static EventListener newListener(final WeakReference<TransitionCallback> callbackRef) {
            return new EventListener() {
                @Override
                public void onEvent(Event event) {
                    TransitionCallback callback = callbackRef.get();
                    if (callback != null) {
                        callback.transitionData = event;
                    }
                }
            };
        }
    }
}
