/*
 * Shows one web page, whose URL comes from the "fragment_action" argument, inside a WebView, with
 * back, reload and forward buttons in a bar below it. The swipe layout is used only as a loading
 * spinner: a counter kept by the WebViewClient turns it on when a page starts and off when the
 * last pending page finishes. Links load inside the same WebView, except mailto links, which
 * become a send-mail intent. A gesture detector on the WebView hides the button bar when the page
 * is scrolled down and shows it again when scrolled up.
 */
package com.selvirex.fun_call.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvirex.fun_call.R;

public class CleanWebFragment extends Fragment
{

    private TextView headlineText;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Bar holding the three navigation buttons; only the scroll listener changes its visibility.
     */
    private RelativeLayout buttonsHolder;
    private WebView webView;
    private ImageButton backButton;
    private ImageButton reloadButton;
    private ImageButton forwardButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Not attached to the container here; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_web_clean, container, false);
        // Must run first, since loading the page and wiring the buttons both use the fields it
        // sets.
        bindViews(view);
        loadFragmentAction();
        setupNavigationButtons();
        return view;
    }

    private void setupNavigationButtons()
    {
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // With no history entry, the click does nothing.
                if (webView.canGoBack())
                {
                    webView.goBack();
                }
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Switches to LOAD_NO_CACHE before reloading, so the reload fetches from the
                // network.
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.reload();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (webView.canGoForward())
                {
                    webView.goForward();
                }
            }
        });
    }

    private void bindViews(View view)
    {
        webView = (WebView) view.findViewById(R.id.wv_web);
        headlineText = (TextView) view.findViewById(R.id.tv_headline);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);

        buttonsHolder = (RelativeLayout) view.findViewById(R.id.rl_webview_buttons_holder);

        backButton = (ImageButton) view.findViewById(R.id.ib_webview_back);
        reloadButton = (ImageButton) view.findViewById(R.id.ib_webview_reload);
        forwardButton = (ImageButton) view.findViewById(R.id.ib_webview_forward);
    }

    private void loadFragmentAction()
    {
        // Requires arguments holding a "fragment_action" string; with no arguments bundle,
        // getArguments() is null and this line throws.
        String url = getArguments().getString("fragment_action");
        loadPage(url);
    }

    private void loadPage(String url)
    {
        // Stops the pull-to-refresh gesture; the layout stays in use only for its spinner.
        refreshLayout.setEnabled(false);
        webView.loadUrl(url);

        // JavaScript and DOM storage for the page, pinch zoom with no on-screen zoom buttons, and
        // wide-viewport overview mode so the page opens fitted to the screen width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.requestFocusFromTouch();
        // Passing true also clears the cache files on disk, not only those in memory.
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient()
        {
            // Number of page loads still in flight. Example: a link tap raises it to 1 here,
            // onPageStarted keeps it at 1, and onPageFinished drops it to 0 and stops the spinner;
            // a second override before the first finish makes it 2, so the spinner stays until
            // both finishes arrive.
            private int loadCount = 0;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links are not loaded; their address, body, subject and cc are passed to a
                // mail app.
                if (url.startsWith("mailto:"))
                {
                    MailTo mt = MailTo.parse(url);

                    // Generate the email intent
                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ mt.getTo() });
                    i.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
                    i.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
                    // EXTRA_CC is added only when the link carries a cc, so no null array entry is
                    // sent.
                    if (mt.getCc() != null) i.putExtra(android.content.Intent.EXTRA_CC, new String[]{ mt.getCc() });

                    // set the type of message
                    i.setType("message/rfc822");

                    // hand the message to a mail app, if there is one
                    try
                    {
                        startActivity(i);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // With no app able to take the intent, the failure is only logged and the
                        // tap has no visible effect.
                        e.printStackTrace();
                    }
                }
                else
                {
                    loadCount++;
                    // Other URLs are loaded here in the same WebView instead of opening an outside
                    // browser.
                    view.loadUrl(url);
                }
                // True on both paths: the WebView never loads the URL on its own, as it was either
                // handed to a mail app or loaded above.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The initial loadUrl call never passes through shouldOverrideUrlLoading, so the
                // count is raised to at least 1 here.
                loadCount = Math.max(loadCount, 1);
                // Posted to the layout's queue, so the spinner is set on the UI thread after this
                // callback returns.
                refreshLayout.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshLayout.setRefreshing(true);
                    }
                });
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // Pre-decrement: the spinner stops only when this finish brings the count to
                // exactly 0.
                if (--loadCount == 0)
                {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new ScrollGestureListener());
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch goes through the detector, and its result is returned to say whether
                // the touch was consumed.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private void showButtons()
    {
        buttonsHolder.setVisibility(View.VISIBLE);
    }

    private void hideButtons()
    {
        buttonsHolder.setVisibility(View.GONE);
    }

    private final class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener
    {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Scroll steps under 10 pixels are ignored, so small jitters do not toggle the bar;
            // for example a distanceY of 5 changes nothing.
            if (Math.abs(distanceY) < 10)
            {
                return false;
            }

            // distanceY is the previous position minus the current one, so it is positive when the
            // finger moves up and the page scrolls down. For example 12 hides the bar and -15
            // shows it.
            if (distanceY > 0)
            {
                hideButtons();
            }
            else
            {
                showButtons();
            }
            // Always false, so the WebView still receives the touch and scrolls itself.
            return false;
        }
    }
}
