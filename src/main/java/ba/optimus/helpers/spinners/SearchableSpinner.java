package ba.optimus.helpers.spinners;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Spinner whose tap opens a dialog, titled by setTitle, that lists the adapter's items with a
 * search box above them. Typing narrows the list to the items whose text has a word starting with
 * what was typed (ArrayAdapter's filter over toString(), i.e. the SpinnerItem name). Picking a row
 * selects that item in the spinner by its position in the full adapter, so positions stay those
 * of the adapter whatever the filter showed.
 */
public class SearchableSpinner extends Spinner {

    private String title;

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Title of the search dialog. Without one the dialog has no title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Opens the search dialog instead of the spinner's own drop-down. With no adapter there is
     * nothing to show, and the tap is left to the Spinner.
     */
    @Override
    public boolean performClick() {
        if (getAdapter() == null) {
            return super.performClick();
        }

        final ArrayList<Object> items = new ArrayList<>();
        for (int i = 0; i < getAdapter().getCount(); i++) {
            items.add(getAdapter().getItem(i));
        }

        Context context = getContext();
        final ArrayAdapter<Object> list_adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>(items));

        EditText txb_search = new EditText(context);
        txb_search.setSingleLine(true);
        ListView list = new ListView(context);
        list.setAdapter(list_adapter);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(txb_search, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        txb_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                list_adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same object sits in the full list, so its index there is the spinner position.
                int index = items.indexOf(list_adapter.getItem(position));
                if (index >= 0) {
                    setSelection(index);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
        return true;
    }
}
