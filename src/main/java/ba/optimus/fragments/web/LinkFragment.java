/*
 * Opens a web link in a WebView inside a dialog and sends an Authorization header built from the
 * current user's id and password. onViewCreated builds the header map, sets up the swipe layout
 * and a WebViewClient, schedules a delayed first load and sends a broadcast. load_data is reached
 * in three ways: the delayed start when should_load_on_start is true, the first time
 * setUserVisibleHint reports the fragment visible, and a pull to refresh. Navigation inside the
 * page keeps the header only for URLs with the same scheme, host and port as url. Shortly after
 * each page finishes, the network state is checked, and one notification is shown for each outage.
 */
package ba.optimus.fragments.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Fragment za Pregled Linkova
 */
public class LinkFragment extends BaseDialogFragment
{
    WebView ww_content;
    SwipeRefreshLayout swipeLayout;

    //ako je true, sadrzaj se ucitava nakon kreiranja view-a
    public Boolean should_load_on_start=false;

    /**
     * Set after the first visibility-triggered load, so later visibility changes do not load
     * again.
     */
    Boolean _hasLoaded=false;

    /**
     * True while a no-internet notification has been shown and the network is still down. It
     * resets when the network returns, so each outage notifies once.
     */
    Boolean _hasNotified=false;

    //link koji se prikazuje
    public String url="";

    /**
     * Extra request headers, built in onViewCreated and reused for every load that carries
     * credentials.
     */
    HashMap<String, String> map;
    
    public static LinkFragment newInstance() 
    {
        return new LinkFragment();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        return inflater.inflate(R.layout.webview_bottomsheet_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) 
    {
        super.onViewCreated(view, savedInstanceState);

        try
        {
        	String auth_header="";

            if(optimus.getUser_2()!=null)
            {
                // For example, id 7 and password pw give 7:pw before encoding. With no user,
                // auth_header stays empty and the header is still added.
                auth_header=optimus.getUser_2().id+":"+optimus.getUser_2().password;
            }

            // NO_WRAP keeps the Base64 text on a single line, because a line break inside a header
            // value would corrupt the request.
            String s = Base64.encodeToString(auth_header.getBytes(), Base64.NO_WRAP);

            map = new HashMap<>();
            map.put("Authorization",s);
            
        	ww_content= getView().findViewById(R.id.ww_content);
        	swipeLayout = getView().findViewById(R.id.swipeLayout);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
            {
                @Override
                public void onRefresh() 
                {
                    // A pull reloads url with the same headers, and onPageFinished later clears
                    // the spinner.
                    load_data();
                }
            });

        	ww_content.setBackgroundColor(0x00000000);

            ww_content.clearHistory();
            ww_content.clearCache(true);

            ww_content.getSettings().setJavaScriptEnabled(true);

            ww_content.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                    try
                    {
                        if(isAdded())
                        {
                            // The failed page is replaced with a black page whose centred div is
                            // empty, and the layout's rl_reload view is made visible.
                            view.loadDataWithBaseURL(null, "<html><head><style>body { background: #000000;color:#EEE;font-size:24px;} div { position:absolute;top:50%;margin-top:-10px;text-align:center;width:100%;padding:0;text-transform:uppercase; }</style></head><body><div></div></body></html>", "text/html", "utf-8", null);
                            View rl_reload=getView().findViewById(R.id.rl_reload);
                            rl_reload.setVisibility(View.VISIBLE);
                        }
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("LinkFragment onReceivedError", ex.getMessage(), ex);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) 
                {
                    try
                    {
                        if(isAdded())
                        {
                            // Same-origin targets get the Authorization header. Any other host is
                            // loaded without it, so the credentials reach only the host of url.
                            if(isSameOrigin(url))
                            {
                                view.loadUrl(url, map);
                            }
                            else
                            {
                                view.loadUrl(url);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("LinkFragment shouldOverrideUrlLoading", ex.getMessage(), ex);
                    }

                    // Returning true after loading manually stops the WebView from loading the URL
                    // a second time on its own, which would repeat the request without the
                    // headers.
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) 
                {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) 
                {
                    super.onPageFinished(view, url);

                    try
                    {
                        if(isAdded())
                        {
                            if(swipeLayout.isRefreshing())
                            {
                                swipeLayout.setRefreshing(false);
                            }
                        }

                        // provjera internet konekcije nakon ucitavanja
                        Handler h = new Handler();
                        // The check runs 500 ms after the page finishes. The Handler is bound to
                        // the calling thread's looper, which for WebViewClient callbacks is the
                        // main thread.
                        h.postDelayed(new Runnable()
                        {
                            @Override
                            public void run() 
                            {
                                try
                                {
                                    if(isAdded())
                                    {
                                        // The cases run as follows. Network down and not yet
                                        // notified: show the notification and set the flag.
                                        // Network up: clear the flag. Network down and already
                                        // notified: do nothing.
                                        if(Common.isNetworkAvailable()==false&&_hasNotified==false)
                                        {
                                            Notifications.showNotification(getActivity(),getString(R.string.frag_rollcall_no_inet), getString(R.string.frag_rollcall_no_inet_msg), 2);

                                            _hasNotified=true;
                                        }
                                        else if(Common.isNetworkAvailable())
                                        {
                                            _hasNotified=false;
                                        }
                                    }
                                }
                                catch (Exception ex)
                                {
                                    optimus.AddError("LinkFragment Handler", ex.getMessage(), ex);
                                }
                            }
                        }, 500);
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("LinkFragment onPageFinished", ex.getMessage(), ex);
                    }
                }
            });

            // The same 500 ms also sets the delay before the optional first load.
            final int interval_open_mails = 500;

            // The observable emits a single value after a delayed subscription. Only the
            // completion handler acts, running on the main thread, where the WebView may be
            // touched. should_load_on_start is therefore read 500 ms after view creation, so a
            // value set just after the fragment is shown still counts.
            Observable.fromCallable(() -> 1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .delaySubscription(interval_open_mails, TimeUnit.MILLISECONDS)
                    .subscribe(result -> 
                    { },
                        onError ->
                        {
                        },
                        () ->
                        {
                            if(should_load_on_start==true)
                            {
                                load_data();
                            }
                        });

            // LINK_REPORT_CHECKED is broadcast with no extra data each time the view is created.
            Common.send_broadcast("LINK_REPORT_CHECKED",null, null);
        }
        catch (Exception ex)
        {
            optimus.AddError("LinkFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    public void load_data()
    {
        try
        {
            // An empty url skips loading, so a fragment shown before url is set stays blank.
            if(url.equals("")==false)
            {
                ww_content.loadUrl(url, map);
            }
        }
        catch (Exception ex)
        {
            optimus.AddError("LinkFragment load_data", ex.getMessage(), ex);
        }
    }

    private boolean isSameOrigin(String target)
    {
        try
        {
            Uri base = Uri.parse(url);
            Uri dest = Uri.parse(target);

            return base.getHost() != null
                    && base.getScheme() != null
                    && base.getHost().equalsIgnoreCase(dest.getHost())
                    && base.getScheme().equalsIgnoreCase(dest.getScheme())
                    && base.getPort() == dest.getPort();
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // This loads the page the first time the fragment becomes visible.
        if (isVisibleToUser&&_hasLoaded==false)
        {
            load_data();

            _hasLoaded=true;
        }
    }
}
