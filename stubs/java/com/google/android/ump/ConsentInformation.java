// Stand-in for the User Messaging Platform consent SDK, not the real SDK.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Consent state of the consent stand-in; an update always succeeds, on the main looper. */
public final class ConsentInformation {

    /** Told when a consent info update succeeds. */
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    /** Told when a consent info update fails. */
    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(successListener::onConsentInfoUpdateSuccess);
    }
}
