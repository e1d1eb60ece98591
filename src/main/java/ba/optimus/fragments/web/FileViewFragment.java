/*
 * Shows a remote document inside a WebView by loading the Google Drive embedded viewer, passing
 * the URL-encoded file_path as the viewer's url parameter. The caller creates the fragment with
 * newInstance and must set file_path before the view is created, because onViewCreated reads it
 * once and nothing reloads it later. Pull-to-refresh is turned off.
 */
package ba.optimus.fragments.web;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.helpers.BaseDialogFragment;

/**
 * Fragment za pregled dokumenata
 */
public class FileViewFragment extends BaseDialogFragment
{
    WebView ww_content;
    SwipeRefreshLayout swipeLayout;

    //putanja do fajla koji se prikazuje
    public String file_path="";

    public static FileViewFragment newInstance() 
    {
        return new FileViewFragment();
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
        	ww_content= getView().findViewById(R.id.ww_content);

            swipeLayout = getView().findViewById(R.id.swipeLayout);
            swipeLayout.setEnabled(false);

        	// An all-zero ARGB colour is fully transparent, so the dialog's own background shows
        	// through while the viewer loads.
        	ww_content.setBackgroundColor(0x00000000);

            ww_content.clearHistory();
            ww_content.clearCache(true);

            ww_content.getSettings().setJavaScriptEnabled(true);
            // Uri.encode escapes reserved characters such as ? and &, so the whole path stays
            // inside the viewer's url parameter instead of splitting the query.
            ww_content.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url="+Uri.encode(file_path));
        }
        catch (Exception ex)
        {

        }
    }
}
