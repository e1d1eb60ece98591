package ba.optimus.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import ba.optimus.R;

/**
 * Typeface text changing for AutocompleteTextView.
 * Reads the font name from the TypefacedTextView styleable attributes and applies the font from the assets "fonts/" folder.
 */
public class TypefacedAutocomplete extends AutoCompleteTextView {
    public TypefacedAutocomplete(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In layout preview the custom font is not loaded and the default typeface remains.
        if (isInEditMode()) {
            return;
        }

        // Get reference to the style that we're using
        TypedArray styleAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.TypefacedTextView);

        // Get the name of the font asset we're supposed to use
        String fontAssetName = styleAttrs.getString(0);
        styleAttrs.recycle();

        // Instantiate the typeface
        if (fontAssetName != null) {
            // A missing or unreadable asset gives null from Typefaces, which leaves the default
            // font.
            Typeface typeface = Typefaces.get(context, "fonts/" + fontAssetName);
            setTypeface(typeface);
        }
    }
}
