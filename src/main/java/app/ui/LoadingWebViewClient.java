/*
 * Drives a WebView's page lifecycle. While a page loads, the WebView is hidden and the progress
 * bar is shown. When the page finishes, the bar is hidden, the WebView is shown again and a
 * stylesheet read from the app's assets is injected as a style element. Link navigation is handed
 * to an ACTION_VIEW intent instead of loading in the WebView, and requests whose path names one of
 * three bundled fonts are answered from asset files. readAssetText and openAssetResponse are the
 * shared helpers the callbacks use to read assets.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class LoadingWebViewClient extends WebViewClient {
    /**
     * HTML loaded into the WebView on a load error; while it is null, onReceivedError only defers
     * to the superclass.
     */
    private String errorHtml;
    private ProgressBar progressBar;

    public LoadingWebViewClient(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Matches newlines, tabs and spaces so every one of them can be stripped from the CSS, letting
     * it sit inside a single-line JavaScript string literal; for example "a { color: red; }"
     * becomes "a{color:red;}".
     */
    private final Regex whitespaceRegex = new Regex("[\\n\\t ]");

    /**
     * Reads the whole asset as UTF-8 text through an 8 KB buffered reader and closes the reader on
     * both success and failure. Any exception, including the IOException for a missing asset, is
     * rethrown through sneakyThrow, so callers see no checked exception to catch.
     */
    private final String readAssetText(Context context, String assetPath) {
        try {
            InputStream inputStream = context.getAssets().open(assetPath);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charsets.UTF_8);
            BufferedReader buffered = new BufferedReader(inputStreamReader, 8192);
            String text;
            try {
                text = TextStreamsKt.readText(buffered);
            } catch (Throwable ex) {
                // Close the reader, keeping a failure on close as suppressed
                CloseableKt.closeFinally(buffered, ex);
                throw ex;
            }
            CloseableKt.closeFinally(buffered, null);
            return text;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        progressBar.setVisibility(View.GONE);
        progressBar.clearAnimation();
        if (view != null) {
            Context context = view.getContext();
            // The asset is read and stripped again on every finished page, and a missing
            // css/lightMode.css throws out of this callback.
            String css = whitespaceRegex.replace(readAssetText(context, "css/lightMode.css"), "");
            // Appends the stylesheet to the page head as a new style element; the null callback
            // means the script's result is ignored.
            view.evaluateJavascript("var style = document.createElement('style'); style.innerHTML = \"" + css + "\"; document.head.appendChild(style);", null);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (view != null) {
            // Stays hidden until onPageFinished shows it again, so a half-rendered page is not
            // visible while the progress bar runs.
            view.setVisibility(View.GONE);
        }

        progressBar.setVisibility(View.VISIBLE);
        progressBar.animate();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        String str = this.errorHtml;
        if (str != null) {
            view.loadData(str, "text/html", StandardCharsets.UTF_8.name());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Every navigation becomes an ACTION_VIEW intent for its URL, and returning true stops the
        // WebView from loading it itself; the request is consumed even when no context is
        // available to start the intent.
        Intent intent = new Intent("android.intent.action.VIEW", request != null ? request.getUrl() : null);
        if (view != null) {
            Context context = view.getContext();
            if (context != null) {
                context.startActivity(intent);
            }
        }
        return true;
    }

    /**
     * Wraps the asset stream in a response with the given MIME type and charset. Returns null if
     * the asset cannot be opened, which the WebView treats as not intercepted and loads normally.
     */
    private final WebResourceResponse openAssetResponse(String assetPath, String mimeType, String charset, Context context) {
        AssetManager assetManager = context.getAssets();
        try {
            InputStream inputStream = assetManager.open(assetPath);
            return new WebResourceResponse(mimeType, charset, inputStream);
        } catch (IOException unused) {
            return null;
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        Context context = null;
        if (webView != null) {
            context = webView.getContext();
        }
        if (context == null) {
            return super.shouldInterceptRequest(webView, webResourceRequest);
        }
        if (webResourceRequest != null) {
            Uri url = webResourceRequest.getUrl();
            if (url != null) {
                String path = url.getPath();
                WebResourceResponse webResourceResponse;
                if (path != null) {
                    if (StringsKt.contains(path, "FranklinGothic-Cd", false)) {
                        webResourceResponse = openAssetResponse("fonts/FranklinGothic-Cd.otf", "font/otf", StandardCharsets.UTF_8.name(), context);
                    } else if (StringsKt.contains(path, "FranklinGothic-MedCd", false)) {
                        webResourceResponse = openAssetResponse("fonts/FranklinGothic-MedCd.otf", "font/otf", StandardCharsets.UTF_8.name(), context);
                    } else if (StringsKt.contains(path, "FranklinGothic-DemiCd", false)) {
                        webResourceResponse = openAssetResponse("fonts/FranklinGothic-DemiCd.otf", "font/otf", StandardCharsets.UTF_8.name(), context);
                    } else {
                        webResourceResponse = super.shouldInterceptRequest(webView, webResourceRequest);
                    }
                    return webResourceResponse;
                }
            }
            return super.shouldInterceptRequest(webView, webResourceRequest);
        }
        return super.shouldInterceptRequest(webView, webResourceRequest);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
