/*
 * Stand-in for the app store's in-app billing (Google Play). There is no store here: a purchase is
 * answered "unpaid" unless a test has set a paid answer with setPaidAnswer, which then comes back
 * with the purchase data and signature the test gave.
 */
package store;

import android.app.Activity;

public class Store {

    public interface OnPurchaseListener {
        void onPaid(String sku, String data, String signature);
        void onUnpaid(String sku);
    }

    private static String paidData;
    private static String paidSignature;

    /**
     * For tests: the following purchases are answered as paid with this data and signature.
     */
    public static void setPaidAnswer(String data, String signature) {
        paidData = data;
        paidSignature = signature;
    }

    /**
     * For tests: back to the default "unpaid" answer.
     */
    public static void clearPaidAnswer() {
        paidData = null;
        paidSignature = null;
    }

    /**
     * Asks the store to buy the product sku; the answer comes on the activity's main thread.
     */
    public static void buy(Activity activity, final String sku, final OnPurchaseListener listener) {
        final String data = paidData;
        final String signature = paidSignature;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data != null) {
                    listener.onPaid(sku, data, signature);
                } else {
                    listener.onUnpaid(sku);
                }
            }
        });
    }
}
