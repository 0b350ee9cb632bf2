// Stand-in for the Google Mobile Ads SDK, not the real SDK.
package com.google.android.gms.ads.initialization;

/** The status handed to the initialization listener of the ads stand-in; it has no adapters. */
public final class InitializationStatus {
}
