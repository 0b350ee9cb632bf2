/*
 * Loads the retargeting URL from BusinessImpl into a JavaScript-enabled WebView. Its CustomClient
 * reports page finish and failures back through the Callback methods. The web view stays invisible
 * until a load finishes with no error recorded since the last reset. Each error kind hides it and
 * fills the error layout with a type, a code and a description. The retry button clears the state
 * and loads the URL again.
 */
package ua.com.brivemex.md2genemulator.gui.fragment;

import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.business.impl.BusinessImpl;
import ua.com.brivemex.md2genemulator.gui.model.CustomClient;

public class FragmentWebView extends Fragment implements CustomClient.Callback {
    /**
     * The client gets this fragment as its callback at construction, before any view exists. The
     * callbacks use webView and errorView, so they rely on the view having been created.
     */
    private final CustomClient customClient = new CustomClient(this);
    private WebView webView;
    private View errorView;
    /**
     * Set by showError and cleared by resetState. onPageFinished reads it so that a page finishing
     * after an error stays hidden.
     */
    private boolean isError;

    public FragmentWebView() {
        super(R.layout.fragment_webview);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.web_view);
        if (savedInstanceState != null) {
            // Restores the bundle saved under "webViewState" in onSaveInstanceState. resetState
            // below then loads the URL again.
            webView.restoreState(savedInstanceState.getBundle("webViewState"));
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(customClient);
        errorView = view.findViewById(R.id.error_layout);
        view.findViewById(R.id.btn_retry).setOnClickListener(retryButton -> {
            resetState();
        });
        resetState();
    }

    private void resetState() {
        // The flag is cleared before loading, so the new load's onPageFinished can show the page.
        // INVISIBLE hides the web view while keeping its layout space.
        isError = false;
        showWebView(false);
        hideError();
        webView.loadUrl(getUrl());
    }

    private String getUrl() {
        return BusinessImpl.getInstance().getRetargetUrl();
    }

    private void showWebView(boolean isShow) {
        webView.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    private void showError(String errorType, Integer errorCode, String errorMessage) {
        isError = true;
        TextView errorTypeTextView = errorView.findViewById(R.id.tv_error_type);
        TextView errorCodeTextView = errorView.findViewById(R.id.tv_error_code);
        if (errorCode == null) {
            // A null code is displayed as "---".
            errorCodeTextView.setText("---");
        } else {
            errorCodeTextView.setText(String.valueOf(errorCode));
        }
        errorTypeTextView.setText(errorType);

        // The description is replaced only when non-empty. Otherwise the text view keeps whatever
        // it last held.
        if (errorMessage != null && !errorMessage.isEmpty()) {
            TextView errorDescriptionTextView = errorView.findViewById(R.id.tv_error_description);
            errorDescriptionTextView.setText(errorMessage);
        }
        errorView.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorView.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle webViewState = new Bundle();
        // Nests the WebView's state under the same key that onViewCreated reads back.
        webView.saveState(webViewState);
        outState.putBundle("webViewState", webViewState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Bundle webViewState = new Bundle();
        webView.saveState(webViewState);
        if (savedInstanceState != null) {
            savedInstanceState.putBundle("webViewState", webViewState);
        }
    }

    @Override
    public void onWebResourceError(WebResourceError webResourceError) {
        showWebView(false);
        Log.e("WebView Error", webResourceError.getErrorCode() + webResourceError.getDescription().toString());
        showError(
                getString(R.string.error),
                webResourceError.getErrorCode(),
                CustomClient.getWebResDescription(webResourceError.getErrorCode(), requireContext())
        );
    }

    @Override
    public void onHTTPError(WebResourceResponse errorResponse) {
        showWebView(false);
        Log.e("WebView Error", "Error response status code:" + errorResponse.getStatusCode() + " Reason: " + errorResponse.getReasonPhrase());
        showError(
                getString(R.string.http_error),
                errorResponse.getStatusCode(),
                CustomClient.getDefaultError(requireContext()));
    }

    @Override
    public void onSSLError(SslError error) {
        showWebView(false);
        Log.e("WebView Error", "SSL error: " + error.getPrimaryError());
        showError(
                getString(R.string.ssl_error),
                error.getPrimaryError(),
                CustomClient.getDefaultError(requireContext()) + '\n' + CustomClient.getSSLDesc(error.getPrimaryError(), requireContext())
        );
    }

    @Override
    public void onPageFinished() {
        // Shows the page only if no error was reported since the last reset.
        showWebView(!isError);
    }
}
