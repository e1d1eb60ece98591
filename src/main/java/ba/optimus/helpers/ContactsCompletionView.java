/*
 * Token input field that turns typed text into Person tokens. Each token is drawn from the
 * contact_token layout and shows the person's email.
 */
package ba.optimus.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import ba.optimus.R;

public class ContactsCompletionView extends TokenCompleteTextView<Person> {
    
    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Person person) 
    {
        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attachToRoot false applies its layout params without adding the
        // token view to it.
        LinearLayout view = (LinearLayout)l.inflate(R.layout.contact_token, (ViewGroup)getParent(), false);

        ((TextView)view.findViewById(R.id.contact_email)).setText(person.getEmail());

        return view;
    }

    @Override
    protected Person defaultObject(String completionText) 
    {
        //Stupid simple example of guessing if we have an email or not
        int index = completionText.indexOf('@');
        if (index == -1) 
        {
            return new Person(completionText, completionText.replace(" ", "") + "@example.com");
        } 
        else 
        {
            return new Person(completionText.substring(0, index), completionText);
        }
    }
}
