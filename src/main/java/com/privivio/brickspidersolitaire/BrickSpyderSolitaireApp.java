/*
 * At application start, registers a billing configuration with ExFactory and sets the holder
 * factories, which happens before any activity is created.
 */
package com.privivio.brickspidersolitaire;

import com.privivio.brickspidersolitaire.resourcefactory.HolderUtils;

import tiny.lib.billing.IBillingConfiguration;
import tiny.lib.misc.ExApplication;
import tiny.lib.misc.ExFactory;

public class BrickSpyderSolitaireApp extends ExApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        ExFactory.putImplObject(IBillingConfiguration.class, new LicInfo());
        HolderUtils.setFactories(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Gives the billing library its salt bytes and public key string, both fixed values returned
     * as they are; getSalt returns the same array on every call.
     */
    private static class LicInfo implements IBillingConfiguration {

        private static final byte[] SALT = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		@Override
		public byte[] getSalt() {
            return SALT;
		}

		@Override
		public String getPublicKey() {
			return "YOUR_BASE64_PUBLIC_KEY";
		}

    }

}
