/*
 * Shows a web page in a WebView with a progress bar, as a ControllerFragment that reports to its
 * host: onContentReady once the view is built and on every resume, onFragmentResumed when
 * destroyed, and onRetry from the reload button of an error dialog. LoadingWebViewClient shows the
 * progress bar when a page starts and swaps it for the WebView when the page finishes or the
 * four-argument error callback fires.
 */
package com.quaveren.sounds.babysleep.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quaveren.sounds.babysleep.R;

public class WebFragment extends ControllerFragment {

    private WebView webView=null;
    private ProgressBar progressBar=null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The host stored at attach is still set here, since onDestroy runs before onDetach.
        getViewController().onFragmentResumed();
    }

    @Override
    public void onResume() {
        super.onResume();
        getViewController().onContentReady();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.wv);
        // The client is set before loadUrl so the first page's start, finish and error callbacks
        // reach it.
        webView.setWebViewClient(new LoadingWebViewClient());
        webView.loadUrl("https://nanalabs.example/");
        webView.getSettings().setJavaScriptEnabled(true);
        progressBar = view.findViewById(R.id.pb);
        // Reported without waiting for the page to load; onResume reports it too, so the host may get it
        // more than once.
        getViewController().onContentReady();
    }

    private class LoadingWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only defers to WebViewClient; the visibility changes and dialog live in the
            // four-argument overload below.
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // The reload button does not reload this WebView itself; it hands the retry to the
            // host through onRetry.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.fragment_web_error_text)
                    .setPositiveButton(R.string.reload, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getViewController().onRetry();
                        }
                    });
            builder.create().show();
        }
    }
}
