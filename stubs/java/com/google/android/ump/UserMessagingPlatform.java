// Stand-in for the User Messaging Platform consent SDK, not the real SDK.
package com.google.android.ump;

import android.content.Context;

/** Entry point of the consent stand-in; it hands out one shared {@link ConsentInformation}. */
public final class UserMessagingPlatform {
    private static ConsentInformation consentInformation;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) {
            consentInformation = new ConsentInformation();
        }
        return consentInformation;
    }
}
