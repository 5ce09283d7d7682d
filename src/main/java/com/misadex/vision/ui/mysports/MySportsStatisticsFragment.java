/*
 * Shows a statistics web page from a stored URL in a WebView, and shows an error text instead when
 * loading fails on normal devices. The URL lives in mUrl and is loaded by showStatistics, which
 * runs when the view is created, on every resume, and whenever loadUrl is called while the
 * fragment is attached. Each run hides the error text, reconfigures the WebView (transparent
 * background, no long-press, JavaScript, overview mode, a fixed scale on non-normal devices) and
 * loads the URL again.
 */
package com.misadex.vision.ui.mysports;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;

public class MySportsStatisticsFragment extends Fragment {

    public static final int LEAGUE_NONE = 0;
    public static final int LEAGUE_NLA = 1;
    public static final int LEAGUE_NLB = 2;

    public static final int PAGE_LANDING = 1;
    public static final int PAGE_LEAGUE = 2;

    private String mUrl;
    private TextView mErrorMessage;

    public static MySportsStatisticsFragment createInstance() {
        return new MySportsStatisticsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_sports_statistics_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up before the first showStatistics call, because showStatistics uses this field
        // straight away.
        mErrorMessage = (TextView) getView().findViewById(R.id.statistics_error);

        showStatistics();
    }

    @Override
    public void onResume() {
        super.onResume();
        showStatistics();
    }

    /**
     * The URL is always stored, so a fragment that is not yet attached picks it up later in
     * onViewCreated or onResume. It reloads at once only when added, because showStatistics needs
     * getView().
     */
    public void loadUrl(String url) {
        mUrl = url;
        if (isAdded()) {
            showStatistics();
        }
    }

    private void showStatistics() {
        // Reset on every load so that an earlier failure does not stay on screen once a new load
        // starts.
        mErrorMessage.setVisibility(View.GONE);

        WebView webView = (WebView) getView().findViewById(R.id.statistics);
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            // Colour value 0 has alpha 0, so the WebView is fully transparent and the layout
            // behind it shows through.
            webView.setBackgroundColor(0);
            // Returning true consumes the long press, so no context menu or selection mode starts.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // consume long clicks
                    return true;
                }
            });

            webView.setLongClickable(false); // prevent selection of text

            // fixed initial scale on non-normal devices
            if (!AuthManager.getDevice().isNormal()) {
                webView.setInitialScale(100);
            }

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // hide webview in error scenarios
                    view.setVisibility(View.GONE);
                    // On non-normal devices a failed load only hides the WebView, which leaves the
                    // area empty without any message.
                    if (mErrorMessage != null && AuthManager.getDevice().isNormal() ) {
                        mErrorMessage.setVisibility(View.VISIBLE);
                    }
                }
            });

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);

            webView.loadUrl(mUrl);
        }
    }
}
