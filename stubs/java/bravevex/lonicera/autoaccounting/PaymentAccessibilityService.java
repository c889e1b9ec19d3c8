/*
 * Plain stand-in for the screen-reading side of the payment-recognition engine, which this build
 * does not have. It is the accessibility service that the manifest declares, so that the access
 * that AutoSettingActivity asks for (AccessibilityAccess) can be turned on for the app; it reads
 * no payment from the events that it gets.
 */
package bravevex.lonicera.autoaccounting;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public class PaymentAccessibilityService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
