/*
 * Drives the loading look of a WebView. A navigation fades the page out, a page start shows a
 * progress view, and a finished page fades the page back in and hides the progress view. If the
 * main page itself fails, an error layout replaces the web view. All views are passed in through
 * the constructor and held for the client's lifetime.
 */
package id.caltelin.mangatime.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class CustomWebClient extends WebViewClient {
    Context konteks;
    private View pb;
    WebView wb;
    LinearLayout errorpage;

    public CustomWebClient(Context konteks, View pb, WebView wb, LinearLayout errorpage) {
        this.konteks = konteks;
        this.pb = pb;
        this.wb = wb;
        this.errorpage = errorpage;
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        // Returning false lets the WebView load the URL itself; only the fade-out is added.
        view.animate().alpha(0);
        return false;
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        // Undoes the fade-out from shouldOverrideUrlLoading, so a navigated page becomes visible
        // again.
        view.animate().alpha(1);
        view.setVisibility(View.VISIBLE);
        pb.animate().alpha(0);
        // The fade just started runs over later frames, so getAlpha still reads the old value. The
        // indicator is removed at once only if it was already partly faded, for example alpha 0.4.
        if(pb.getAlpha() < 1.0f){
            pb.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Made visible before fading in because onPageFinished may have left it GONE.
        pb.setVisibility(View.VISIBLE);
        pb.animate().alpha(1);
    }

    private void animateIn(WebView view){
        view.animate().alpha(1);
        view.startAnimation(AnimationUtils.loadAnimation(konteks, android.R.anim.slide_in_left));
    }

    private void animateOut(View view){
        view.animate().alpha(0);
        if(view.getAlpha() == 0.0f){
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // A failed image or script leaves the page itself showing.
        if (request.isForMainFrame()) {
            view.setVisibility(View.GONE);
            errorpage.setVisibility(View.VISIBLE);
            errorpage.animate().alpha(1);
        }
    }

}
