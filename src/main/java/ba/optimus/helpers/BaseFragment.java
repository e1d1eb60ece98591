package ba.optimus.helpers;

import androidx.fragment.app.Fragment;

/**
 * Base class for a fragment.
 */
public abstract class BaseFragment extends Fragment
{
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        RxBus.unregister(this);
    }
}
