package ba.optimus.helpers;

import androidx.fragment.app.DialogFragment;

/**
 * Base class for a dialog fragment.
 */
public class BaseDialogFragment extends DialogFragment
{
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        RxBus.unregister(this);
    }
}
