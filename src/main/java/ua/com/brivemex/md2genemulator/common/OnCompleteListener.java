/*
 * Completion callback with default error logging and a no-op EMPTY instance.
 */
package ua.com.brivemex.md2genemulator.common;

public interface OnCompleteListener {

    void onComplete();

    default void onError(Throwable throwable) {
        throwable.printStackTrace();
    }

    OnCompleteListener EMPTY = () -> {};

}
