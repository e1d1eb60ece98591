/*
 * Locale-aware base activity that unregisters itself from RxBus when destroyed.
 */
package ba.optimus.helpers;

import com.zeugmasolutions.localehelper.LocaleAwareCompatActivity;

public class BaseActivity extends LocaleAwareCompatActivity
{
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        RxBus.unregister(this);
    }
}
