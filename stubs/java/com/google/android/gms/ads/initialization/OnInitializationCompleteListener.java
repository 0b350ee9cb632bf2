// Stand-in for the Google Mobile Ads SDK, not the real SDK.
package com.google.android.gms.ads.initialization;

/** Told when the ads stand-in has initialized. */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
