package ba.optimus.activities.documents;

import android.os.Bundle;

import ba.optimus.R;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.optimus;

/**
 * Full-screen host of one document image: the extra "_id" (local document _id) is handed to
 * ImageFragment, which fills the screen. Back closes it.
 */
public class DocumentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blank);

        try {
            // On recreation the fragment manager restores the image itself.
            if (savedInstanceState == null) {
                Bundle args = new Bundle();
                args.putLong("_id", getIntent().getLongExtra("_id", 0L));
                ImageFragment fragment = new ImageFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "imageFragment").commit();
            }
        } catch (Exception e) {
            optimus.AddError("DocumentActivity onCreate", e.getMessage(), e);
        }
    }
}
