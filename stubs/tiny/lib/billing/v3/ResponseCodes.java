// Stand-in for the app store's billing client (not the real library): see Billing.
package tiny.lib.billing.v3;

public class ResponseCodes {
    public static final int BILLING_UNAVAILABLE = 3;

    public static String getResponseText(int code) {
        return code == BILLING_UNAVAILABLE ? "Billing unavailable" : "Billing error " + code;
    }
}
