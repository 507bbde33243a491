// Stand-in for Google Mobile Ads (not the real library): nothing is fetched; a load shows a placeholder.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
