/*
 * Shows a ProductFragment full-screen for the product ID passed in the intent, and keeps the
 * action bar title in step with the current order held by optimus. The title is refreshed on every
 * onResume, so coming back from another screen shows the order's latest total and item count.
 */
package ba.optimus.activities.products;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.products.ProductFragment;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

public class ProductActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.fragment_content);

        // The fragment is added, tagged "HOME", only on first creation; after recreation the
        // restored one stays.
        if(savedInstanceState==null) {

            Bundle extras_arguments = new Bundle();
            extras_arguments.putLong("ID", getIntent().getLongExtra("ID",0));
            Fragment fragment = new ProductFragment();
            fragment.setArguments(extras_arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment, "HOME").commit();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTitle();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    /**
     * The title becomes the order label with GrandTotal formatted by Common.GenerateFormat, and
     * the subtitle the items label with items.size(). With no current order the bar is left
     * unchanged, and any exception is ignored.
     */
    public void setTitle(){
        try {
            if(optimus.getOrder()!=null)
            {
                getSupportActionBar().setTitle(Html.fromHtml(getString(R.string.order) + ": " + Common.GenerateFormat(optimus.getOrder().GrandTotal)));
                getSupportActionBar().setSubtitle(Html.fromHtml(getString(R.string.items) + ": " + optimus.getOrder().items.size()));
            }
        }catch (Exception e){}
    }
}
