package bravevex.lonicera.pay;

/**
 * Told when a payment has gone through.
 */
public interface PaymentListener {

    void onPaymentSuccess();
}
