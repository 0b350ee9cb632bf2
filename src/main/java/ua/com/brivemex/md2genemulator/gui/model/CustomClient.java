/*
 * A WebViewClient that forwards page-finished, resource-error, HTTP-error and SSL-error callbacks
 * to a single replaceable Callback, and keeps navigation for http-prefixed URLs inside the same
 * view. Static helpers turn SslError codes and WebViewClient error codes into localized strings.
 * Callback.EMPTY has every method as a no-op default, so removeCallback can detach the listener
 * and later WebView events are simply dropped without null checks.
 */
package ua.com.brivemex.md2genemulator.gui.model;

import android.content.Context;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import ua.com.brivemex.md2genemulator.R;

public class CustomClient extends WebViewClient {
    private Callback mCallback;

    public CustomClient(Callback callback) {
        mCallback = callback;
    }

    /**
     * Maps each SslError constant to its own string resource; any other code, including one added
     * by a later platform, yields an empty string rather than an error.
     */
    public static String getSSLDesc(int pErr, Context pContext) {
        String err;
        switch (pErr) {
            case SslError.SSL_NOTYETVALID:
                err = pContext.getString(R.string.ssl_0);
                break;
            case SslError.SSL_EXPIRED:
                err = pContext.getString(R.string.ssl_1);
                break;
            case SslError.SSL_IDMISMATCH:
                err = pContext.getString(R.string.ssl_2);
                break;
            case SslError.SSL_UNTRUSTED:
                err = pContext.getString(R.string.ssl_3);
                break;
            case SslError.SSL_DATE_INVALID:
                err = pContext.getString(R.string.ssl_4);
                break;
            case SslError.SSL_INVALID:
                err = pContext.getString(R.string.ssl_5);
                break;
            default:
                err = "";
        }

        return err;
    }

    /**
     * Starts from the generic def_error text and only overrides it for ERROR_HOST_LOOKUP, so every
     * other code, for example a timeout, returns the default message.
     */
    public static String getWebResDescription(int pErr, Context pContext) {
        String str = getDefaultError(pContext);

        switch (pErr) {
            case WebViewClient.ERROR_HOST_LOOKUP:                  //-2
                str = pContext.getString(R.string.no_internet_error);
                break;
        }

        return str;
    }

    public static String getDefaultError(Context pContext) {
        return pContext.getString(R.string.def_error);
    }

    /**
     * Replaces any earlier callback; only one receiver is kept at a time.
     */
    public void addCallback(Callback callback) {
        mCallback = callback;
    }

    public void removeCallback() {
        // Uses EMPTY instead of null so the overrides below can call mCallback unconditionally.
        mCallback = Callback.EMPTY;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mCallback.onPageFinished();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        mCallback.onWebResourceError(error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        mCallback.onHTTPError(errorResponse);
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
        // Only the SslError is passed on; the view and handler are not given to the callback.
        mCallback.onSSLError(error);
    }

    /**
     * Loads the URL in this same view and returns true for any URL that begins with "http". Other
     * schemes are not loaded: it stops loading and steps back one history entry.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
        final String url = request.getUrl().toString();
        if (url.startsWith("http") || url.startsWith("https")) {
            view.loadUrl(url);
            return true;
        } else {
            view.stopLoading();
            view.goBack();
            return true;
        }
    }

    public interface Callback {
        Callback EMPTY = new Callback() {
        };

        default void onSSLError(@Nullable SslError error) {
        }

        default void onWebResourceError(@Nullable WebResourceError error) {
        }

        default void onHTTPError(@Nullable WebResourceResponse errorResponse) {
        }

        default void onPageFinished() {
        }
    }
}
