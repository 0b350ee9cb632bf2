// Stand-in for the User Messaging Platform consent SDK, not the real SDK.
package com.google.android.ump;

/** An error of the consent stand-in, carrying a message. */
public final class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
