// Stand-in for the app store's billing client (not the real library): see Billing.
package tiny.lib.billing.v3;

public interface Cache {
}
