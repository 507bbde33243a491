package tiny.lib.billing;

/** The app's billing keys, registered with ExFactory.putImplObject and read by BillingHelper. */
public interface IBillingConfiguration {
    byte[] getSalt();

    String getPublicKey();
}
