/*
 * Plain stand-in for the notification side of the payment-recognition engine, which this build
 * does not have. It is the notification listener that the manifest declares, so that the access
 * that AutoSettingActivity asks for (NotificationAccess) can be granted to the app; it reads no
 * payment from the notifications that it is shown.
 */
package bravevex.lonicera.autoaccounting;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class PaymentNotificationListener extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
    }
}
