/*
 * A Spinner whose click opens a multi-choice dialog instead of a dropdown. The checked flags live
 * in mSelection, index for index with the labels in _items. The spinner's own adapter holds one
 * string: the hint or the first label after setItems, then a short summary of the checked labels
 * after each selection change. setItems must run before any setSelection, getter or dialog,
 * because they all index these arrays. Each toggle in the dialog also calls the listener and calls
 * get_data() on every QuantityCorrectionsEditFragment in the hosting activity.
 */
package ba.optimus.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.orders.quantity_corrections.QuantityCorrectionsEditFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    String[] _items = null;
    boolean[] mSelection = null;
    AdapterView.OnItemSelectedListener listener;

    Boolean hasHint = false;
    String hint = "";

    ArrayAdapter<String> simple_adapter;
    /**
     * Set only by setItems(SpinnerItem[]). getSelectedItems, getSelectedItemsAsString and
     * setSelection(JSONArray) read it with the same indices as _items.
     */
    SpinnerItem[] spinner_items;

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The adapter goes straight to super, because the overridden setAdapter(SpinnerAdapter)
        // ignores its argument.
        simple_adapter = new ArrayAdapter<>(context, R.layout.custom_spinner_item_simple_dropdown_item);
        super.setAdapter(simple_adapter);
    }

    /**
     * Called by the dialog for each checkbox toggle, where which is the item's index in _items.
     */
    public void onClick(DialogInterface dialog, int which, boolean isChecked)
    {
        try {
            if (mSelection != null && which < mSelection.length) {
                mSelection[which] = isChecked;
                simple_adapter.clear();
                simple_adapter.add(buildSelectedItemStrings());
            }
            // Fires on every toggle, unchecking included, with the toggled index as the position.
            if (listener != null)
                listener.onItemSelected(this, getSelectedView(), which, getSelectedItemId());


            // Only an AppCompatActivity context is searched, and then get_data() is called on
            // every QuantityCorrectionsEditFragment in its fragment manager.
            if(this.getContext() instanceof AppCompatActivity)
            {
                List<Fragment> fragments = ((AppCompatActivity) this.getContext()).getSupportFragmentManager().getFragments();
                for(Fragment f:fragments){
                    if(f instanceof QuantityCorrectionsEditFragment)
                        ((QuantityCorrectionsEditFragment) f).get_data();
                }
            }

        }catch (Exception ex){
            // Errors are logged through optimus.AddError and not rethrown.
            optimus.AddError("MultiSelectionSpinner","onClick",ex);
        }
    }
    @Override
    public boolean performClick()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog);
        // mSelection gives the dialog its initial checked state, so earlier choices show as
        // ticked.
        builder.setMultiChoiceItems(_items, mSelection, this);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Returning true without calling super means the normal dropdown never opens.
        return true;
    }

    /**
     * Adapters passed this way are ignored; only the three-argument overload replaces
     * simple_adapter.
     */
    @Override
    public void setAdapter(SpinnerAdapter adapter) {  }

    /**
     * Call this before setItems for the hint to become the initial text, since setItems reads
     * hasHint.
     */
    public void setAdapter(ArrayAdapter<String> adapter, Boolean has_hint, String hint)
    {
        this.simple_adapter = adapter;
        this.hasHint = has_hint;
        this.hint = hint;
        super.setAdapter(adapter);
    }

    public void setItems(String[] items) {
        _items = items;
        mSelection = new boolean[_items.length];
        simple_adapter.clear();
        // With no hint, an empty array makes _items[0] throw.
        simple_adapter.add(hasHint ? hint : _items[0]);
        Arrays.fill(mSelection, false);
    }

    public void setItems(List<String> items) {
        _items = items.toArray(new String[items.size()]);
        mSelection = new boolean[_items.length];
        simple_adapter.clear();
        simple_adapter.add(hasHint ? hint : _items[0]);
        Arrays.fill(mSelection, false);
    }

    public void setItems(SpinnerItem[] items)
    {
        spinner_items = items;
        List<String> string_items = new ArrayList<String>();
        for (SpinnerItem i : items) string_items.add(i.getName());
        _items = string_items.toArray(new String[string_items.size()]);
        mSelection = new boolean[_items.length];
        simple_adapter.clear();
        // An empty array is accepted here and just leaves the adapter empty.
        if(_items.length > 0)
            simple_adapter.add(hasHint ? hint : _items[0]);
        Arrays.fill(mSelection, false);
    }

    /**
     * Adds to the current flags without clearing them and leaves the displayed text unchanged,
     * unlike the List overload.
     */
    public void setSelection(String[] selection)
    {
        for (String cell : selection)
        {
            for (int j = 0; j < _items.length; ++j)
            {
                // Every matching position is marked, so a label that appears twice gets both
                // ticked.
                if (_items[j].equals(cell))
                    mSelection[j] = true;
            }
        }
    }

    public void setSelection(List<String> selection)
    {
        for (int i = 0; i < mSelection.length; i++) mSelection[i] = false;
        for (String cell : selection)
        {
            for (int j = 0; j < _items.length; ++j)
            {
                if (_items[j].equals(cell))
                    mSelection[j] = true;
            }
        }
        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemStrings());
    }

    public void setSelection(JSONArray selection)
    {
        try {
            for (int i = 0; i < mSelection.length; i++) mSelection[i] = false;
            for (int j = 0; j < selection.length(); ++j) {
                // Each element must be an object with a numeric "id", and it is matched against
                // the ids in spinner_items, not against labels.
                Long id = selection.getJSONObject(j).getLong("id");
                for (int i = 0; i < spinner_items.length; ++i) {
                    if (spinner_items[i].getId() == id) {
                        mSelection[i] = true;
                    }
                }
            }
            simple_adapter.clear();
            simple_adapter.add(buildSelectedItemStrings());
        }catch (Exception ex){
            // A bad element throws before the text refresh, which leaves the flags as set so far
            // and the old text shown.
            optimus.AddError("MultiSelectionSpinner","setSelection",ex);
        }
    }

    @Override
    public void setSelection(int index) {
        for (int i = 0; i < mSelection.length ; i++) mSelection[i] = false;
        // An index out of range leaves nothing selected.
        if (index >= 0 && index < mSelection.length) mSelection[index] = true;
        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemStrings());
    }

    public void setSelection(int[] selectedIndicies) {
        for (int i = 0; i < mSelection.length; ++i) mSelection[i] = false;
        for (int index : selectedIndicies) {
            if (index >= 0 && index < mSelection.length) mSelection[index] = true;
        }
        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemStrings());
    }

    /**
     * Changes only the shown text; the flags stay as they are.
     */
    public void setSpinnerHint(String new_hint)
    {
        simple_adapter.clear();
        simple_adapter.add(new_hint);
    }

    public List<String> getSelectedStrings()
    {
        List<String> selection = new LinkedList<String>();
        for (int i = 0; i < _items.length; ++i)
        {
            if (mSelection[i]) selection.add(_items[i]);
        }
        return selection;
    }

    /**
     * Needs spinner_items from setItems(SpinnerItem[]), with the same length as _items.
     */
    public List<SpinnerItem> getSelectedItems() {
        List<SpinnerItem> selection = new LinkedList<>();
        for (int i = 0; i < _items.length; ++i) {
            if (mSelection[i]) selection.add(spinner_items[i]);
        }
        return selection;
    }

    public List<Integer> getSelectedIndicies()
    {
        List<Integer> selection = new LinkedList<Integer>();
        for (int i = 0; i < _items.length; ++i)
        {
            if (mSelection[i]) selection.add(i);
        }
        return selection;
    }

    /**
     * Builds the text shown in the closed spinner: the first checked label, then a count of the
     * rest. Example: labels A, B, C with A and C checked give "A +1 " plus and_one_other_item. All
     * three checked give "A +2 " plus and_some_other_items. None checked gives an empty string.
     */
    private String buildSelectedItemStrings()
    {
        StringBuilder sb = new StringBuilder();
        boolean foundOne = false;
        int numOthers = 0;

        for (int i = 0; i < _items.length; ++i)
        {
            if (mSelection[i])
            {
                if (foundOne)
                {
                    ++numOthers;
                }
                else
                {
                    sb.append(_items[i]);
                    foundOne = true;
                }
            }
        }
        if (numOthers > 0) sb.append(" +").append(numOthers).append(" ").append(numOthers > 1 ? getResources().getString(R.string.and_some_other_items) : getResources().getString(R.string.and_one_other_item));
        return sb.toString();
    }

    /**
     * Joins every checked name with ", ", for example "A, C" when the first and third of A, B, C
     * are checked. It reads spinner_items, so it needs the SpinnerItem overload.
     */
    public String getSelectedItemsAsString()
    {
        StringBuilder sb = new StringBuilder();
        boolean foundOne = false;
        for (int i = 0; i < spinner_items.length; ++i)
        {
            if (mSelection[i])
            {
                if (foundOne) sb.append(", ");
                sb.append(spinner_items[i].getName());
                foundOne = true;
            }
        }
        return sb.toString();
    }

    /**
     * True only until setItems has run, so an empty item list still counts as not empty.
     */
    public boolean isEmpty() {
        return (_items == null);
    }

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }
}
