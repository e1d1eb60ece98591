/*
 * Shows a stored promotion's HTML in a full-screen dialog and reports when it was opened and
 * closed. onViewCreated looks up the promotion by the "_id" argument, pulls the "content" field
 * out of its JSON "data" text, and records the promotion id and a start location snapshot in the
 * shared node. It then wires a WebView client and renders the HTML through load_data. On destroy
 * the same node gets an end location and is broadcast as PROMOTION_CLOSED, so both snapshots
 * travel together. Link taps are intercepted: PDF links go to an external viewer intent, and all
 * others load in the same WebView.
 */
package ba.optimus.fragments.promotions;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.data.DL_Promotions;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class PromotionFragment extends BaseDialogFragment {
    WebView ww_content;
    SwipeRefreshLayout swipeLayout;
    /**
     * Event payload created in onViewCreated and completed in onDestroy; it holds id,
     * start_location and end_location.
     */
    ObjectNode node;

    /**
     * HTML body of the promotion; it stays empty when no matching promotion is found, so load_data
     * then renders a blank page.
     */
    String html = "";

    public static PromotionFragment newInstance() {
        return new PromotionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_promotion, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any failure while building the end snapshot or broadcasting is logged rather than
        // propagated out of the lifecycle callback.
        try {
            ObjectNode location = JsonNodeFactory.instance.objectNode();
            location.put("dt", System.currentTimeMillis());
            // Coordinates are stored as fixed-point integers at 1e7 scale; e.g. latitude 43.8563
            // becomes 438563000, and the cast truncates any further digits.
            location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1e7));
            location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1e7));
            location.put("accuracy", optimus.get_current_location().getAccuracy());
            location.put("provider", optimus.get_current_location().getProvider());
            // end_location sits beside the id and start_location written in onViewCreated, so one
            // broadcast carries the whole open-to-close record.
            node.put("end_location", location);
            Common.send_broadcast("PROMOTION_CLOSED", node, null);
        } catch (Exception ex) {
            optimus.AddError("PromotionFragment onDestroy", ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            node = JsonNodeFactory.instance.objectNode();
            // The key is checked with get() first because getLong() returns 0 for a missing key
            // instead of signalling that it is absent.
            if (getArguments() != null && getArguments().get("_id") != null) {
                JsonNode notification = DL_Promotions.GET(getArguments().getLong("_id"));
                if (notification != null) {
                    // The stored "data" field is itself JSON text, so it is parsed a second time
                    // to reach its "content" field.
                    html = optimus.mapperTemp.readTree(notification.get("data").asText()).get("content").asText();
                    node.put("id", notification.get("id").asLong());

                    ObjectNode location = JsonNodeFactory.instance.objectNode();
                    location.put("dt", System.currentTimeMillis());
                    location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1e7));
                    location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1e7));
                    location.put("accuracy", optimus.get_current_location().getAccuracy());
                    location.put("provider", optimus.get_current_location().getProvider());
                    node.put("start_location", location);
                }
            }
            swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
            ww_content = (WebView) getView().findViewById(R.id.ww_content);

            // Pull-to-refresh does nothing here; the spinner on this layout is driven only by the
            // page load callbacks below.
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                }
            });

            // Cache and history are cleared so each opening renders the content fresh; JavaScript
            // is then enabled for the promotion HTML.
            ww_content.clearHistory();
            ww_content.clearCache(true);
            ww_content.getSettings().setJavaScriptEnabled(true);

            ww_content.setWebViewClient(new WebViewClient() {
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                    } catch (Exception ex) {
                        optimus.AddError("PromotionFragment onReceivedError", ex.getMessage(), ex);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                    try {
                        String ext = getExtention(url);
                        if (ext.equals("pdf")) {
                            Intent viewIntent = new Intent("android.intent.action.VIEW");
                            // The PDF is not loaded into this WebView; its URL is passed as a
                            // query parameter to an online viewer and opened by an external
                            // activity.
                            viewIntent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=" + url), "text/html");
                            startActivity(viewIntent);
                        } else {
                            ww_content.loadUrl(url);
                        }
                    } catch (Exception ex) {
                        optimus.AddError("PromotionFragment shouldOverrideUrlLoading", ex.getMessage(), ex);
                    }
                    // Returning true tells the WebView this client handled the navigation in both
                    // branches, including the one that calls loadUrl itself.
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    try {
                        if (isAdded()) {
                            // The isAdded guard keeps callbacks that arrive after the fragment is
                            // detached from touching the layout.
                            swipeLayout.setRefreshing(true);
                        }
                    } catch (Exception ex) {
                        optimus.AddError("PromotionFragment onPageStarted", ex.getMessage(), ex);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    try {
                        if (isAdded()) {
                            if (swipeLayout.isRefreshing()) {
                                swipeLayout.setRefreshing(false);
                            }
                        }
                    } catch (Exception ex) {
                        optimus.AddError("PromotionFragment onPageFinished", ex.getMessage(), ex);
                    }
                }
            });

            load_data();
        } catch (Exception ex) {
            optimus.AddError("PromotionFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    public void load_data() {
        try {
            if (isAdded()) {
                // A null base URL and utf-8 encoding render the stored HTML string directly;
                // nothing loads while the fragment is detached.
                ww_content.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        } catch (Exception ex) {
            optimus.AddError("PromotionFragment load_data", ex.getMessage(), ex);
        }
    }

    public String getExtention(String url) {
        // The dot is escaped because split takes a regex. The text after the last dot is returned,
        // and a URL without dots comes back whole.
        String[] urlSegments = url.split("\\.");
        return urlSegments[urlSegments.length - 1];
    }
}
