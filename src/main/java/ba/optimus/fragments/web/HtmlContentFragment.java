/*
 * Displays a caller-supplied HTML string full screen in a WebView. The caller sets the public html
 * field before the view exists. onViewCreated wires the swipe layout and a WebViewClient, then
 * calls load_data, which hands html to the WebView. The client turns the swipe spinner on when a
 * page starts and off when it finishes, so the spinner acts only as a loading indicator. Link taps
 * are consumed without navigating, so the view stays on the supplied content.
 */
package ba.optimus.fragments.web;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

/**
 * Fragment za Pregled Html - Dokumenata
 */
public class HtmlContentFragment extends BaseDialogFragment
{
    WebView ww_content;
    SwipeRefreshLayout swipeLayout;

    //html sadrzaj koji se prikazuje
    public String html="";
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Setting the style in onCreate applies it before the dialog is built, so the dialog fills
        // the screen instead of floating as a small window.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        return inflater.inflate(R.layout.webview_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) 
    {
        super.onViewCreated(view, savedInstanceState);

        try
        {
        	swipeLayout = getView().findViewById(R.id.swipeLayout);
            ww_content= getView().findViewById(R.id.ww_content);

            // The listener is empty, so a pull shows the spinner but starts no load.
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                }

            });

            ww_content.clearHistory();
            ww_content.clearCache(true);

            ww_content.getSettings().setJavaScriptEnabled(true);

            ww_content.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) 
                {
                    super.onPageStarted(view, url, favicon);

                    try
                    {
                        // isAdded skips the spinner update when the callback arrives after the
                        // fragment has been detached from its activity.
                        if(isAdded())
                        {
                            swipeLayout.setRefreshing(true);
                        }
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("HtmlContentFragment onPageStarted", ex.getMessage(), ex);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) 
                {
                    // Returning true tells the WebView the URL was handled; since nothing loads
                    // it, tapped links leave the page unchanged.
                    return true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
                {
                    try
                    {
                        // The guarded block is empty, so a load error changes nothing on screen.
                        if(isAdded())
                        {
                        }
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("HtmlContentFragment onReceivedError", ex.getMessage(), ex);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);

                    try
                    {
                        if(isAdded())
                        {
                            // The spinner is cleared only if it is showing, which covers both the
                            // onPageStarted spinner and one started by a pull.
                            if(swipeLayout.isRefreshing())
                            {
                                swipeLayout.setRefreshing(false);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("HtmlContentFragment onPageFinished", ex.getMessage(), ex);
                    }
                }

            });

            load_data();
        }
        catch (Exception ex)
        {
            optimus.AddError("HtmlContentFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    public void load_data()
    {
        try
        {
            if(isAdded())
            {
                // With a null base URL, relative links and resources in html have nothing to
                // resolve against. The text is rendered as UTF-8 HTML, and nothing loads while the
                // fragment is not added.
                ww_content.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        }
        catch (Exception ex)
        {
            optimus.AddError("HtmlContentFragment load_data", ex.getMessage(), ex);
        }
    }
}
