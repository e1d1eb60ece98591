/*
 * Shows a full-screen dialog with a grid of stored image documents, filtered by the "ID" and
 * "SecondID" arguments and by the search text, loaded through a CursorLoader whose background
 * query is DL_Documents.GET_IMAGES. The add button offers camera or gallery capture through
 * startActivityForResult, and onActivityResult turns the returned image into a Document, shows a
 * preview with tag selection and saves it with DL_Documents.AddOrUpdate. An "IMAGES_SAVED" event
 * from RxBus marks the fragment as updated, keeps the event's node and reloads the grid. On
 * destroy, that updated state triggers a process-step check and, for some parent fragments, an
 * "IMAGES_COMPLETED" broadcast. When scrolling stops, or 300 ms after a load, each visible cell
 * gets its visit or activity details and its image filled in from a background thread.
 */
package ba.optimus.fragments.documents;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.ImagesAdapter;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Documents;
import ba.optimus.fragments.start.HomeFragment;
import ba.optimus.fragments.tasks.TasksViewFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.MultiSelectionSpinner;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Acts as both the owner and the callback target of its loader; loader id 0 is the only one used,
 * so initLoader and every restartLoader call address the same query.
 */
public class ImagesFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Read only in onDestroy: the completion broadcast is sent only when this is a
     * TasksViewFragment or a HomeFragment; this class never assigns it, so a null value simply
     * skips the broadcast.
     */
    public Fragment fragment;

    // Restarts the loader when the delayed search message arrives
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            // Message code 1 is the only one posted, by the search listener; the isAdded check
            // stops a delayed message from reloading after the fragment has been detached.
            if (msg.what == 1 && isAdded()) {
                restartLoader();
            }
        }
    };

    // SwipeRefreshLayout
    SwipeRefreshLayout swipeRefreshLayout;
    // This is the Adapter being used to display the list's data.
    ImagesAdapter mAdapter;
    // The SearchView for filtering results.
    SearchView mSearchView;
    // If non-null, this is the current filter the user has provided.
    String mCurFilter;

    /**
     * Both stay 0L when the matching argument is absent, and both are passed unchanged to
     * GET_IMAGES on every load.
     */
    Long ClientID = 0L;
    Long DeliveryPlaceID = 0L;

    // Camera activity request codes
    private static final int CAPTURE_MEDIA = 100;
    /**
     * The two request codes let onActivityResult tell a camera result from a gallery result.
     */
    private static final int GALERY_MEDIA = 200;

    /**
     * Set only by the "IMAGES_SAVED" event; node keeps that event's payload and is later changed
     * in onDestroy by adding option_id 8, which requires it to be an ObjectNode.
     */
    Boolean is_updated = false;
    JsonNode node = null;


    public static ImagesFragment newInstance() {
        return new ImagesFragment();
    }

    public ImagesFragment() {
        Calendar.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen dialog styling; the saved fileUri is restored because the fragment can be
        // recreated while the camera app is open, and without it onActivityResult would have no
        // file to read.
        int style = DialogFragment.STYLE_NORMAL;
        int theme = R.style.FullScreenDialogStyle;
        setStyle(style, theme);
        if (savedInstanceState != null)
            fileUri = savedInstanceState.getParcelable("fileUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera target Uri across recreation so the capture result can still be found.
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.images_dialog_view, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The process-step check runs before the broadcast; any exception, such as a payload
            // that is not an ObjectNode, is logged so it is not thrown out of onDestroy.
            if (is_updated) {
                Common.check_to_continue_process_step(getActivity(), "IMAGES_COMPLETED", this);
            }
            if (is_updated) {
                if ( fragment instanceof TasksViewFragment
                  || fragment instanceof HomeFragment ) {
                    ((ObjectNode)node).put("option_id", 8);
                    Common.send_broadcast("IMAGES_COMPLETED", node, null);
                }
            }
        } catch (Exception ex) {
            optimus.AddError("ImagesFragment onDestroy", ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            // Checking get() for null first keeps the 0L default when a key is missing instead of
            // relying on getLong's default.
            if (getArguments() != null) {
                if (getArguments().get("ID") != null) {
                    ClientID = getArguments().getLong("ID");
                }
            }
            if (getArguments() != null) {
                if (getArguments().get("SecondID") != null) {
                    DeliveryPlaceID = getArguments().getLong("SecondID");
                }
            }

            // Each tap builds a new chooser dialog offering gallery and camera; the choice
            // dismisses the chooser after launching the activity.
            getView().findViewById(R.id.fab_add).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.fab_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    try {

                        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.add_media_menu_options_dialog_view);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.setCancelable(true);

                        // Hides the gallery choice when the user's GALLERY_PHOTO_FORBIDDEN flag is
                        // set; its listener is still attached but cannot be tapped while the view
                        // is gone.
                        if ( optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN ){
                            dialog.findViewById(R.id.picture_from_gallery).setVisibility(View.GONE);
                        }

                        dialog.findViewById(R.id.picture_from_gallery).setOnClickListener(new View.OnClickListener () {
                            @Override
                            public void onClick(View view) {

                                // ACTION_PICK on external images returns the chosen picture's
                                // content Uri in the result Intent, which onActivityResult reads
                                // with data.getData().
                                Intent requestPhotosIntent = new Intent (Intent.ACTION_PICK,
                                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                // Set intent code and start activity for result
                                startActivityForResult(requestPhotosIntent, GALERY_MEDIA);
                                dialog.dismiss();
                            }
                        });

                        dialog.findViewById(R.id.picture_from_camera).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Create intent to photo image capture
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The target file must exist before launch: with EXTRA_OUTPUT the
                                // camera writes the full image there and returns no Uri, so
                                // onActivityResult reads fileUri instead of the Intent.
                                fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE); // create a file to save the image
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name

                                // Set intent code and start activity for result
                                startActivityForResult(cameraIntent, CAPTURE_MEDIA);
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }catch (Exception ex){
                        optimus.AddError("ImagesFragment", ex.getMessage(), ex);
                    }

                }


            });

            // Setup SearchView @androidx.appcompat.widget.SearchView
            mSearchView = getView().findViewById(R.id.search);
            mSearchView.setVisibility(View.VISIBLE);
            // Shows the search field expanded; the clearFocus call after the listener is set
            // leaves it unfocused when the dialog opens.
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String query) {
                    // Don't care about this.
                    mSearchView.clearFocus();
                    return true;
                }

                public boolean onQueryTextChange(String newText) {
                    // Called when the action bar search text has changed.  Update
                    // the search filter, and restart the loader to do a new query
                    // with this filter.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    // Prevents restarting the loader when restoring state.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;

                    // Debounces typing: each change drops the pending message and posts a new one
                    // after 500 ms, so typing "abc" quickly gives a single reload 500 ms after the
                    // last key.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);

                    return true;
                }
            });
            mSearchView.clearFocus();

            swipeRefreshLayout = getView().findViewById(R.id.swipeRefreshLayout);

            // Configure the swipeRefreshLayout
            swipeRefreshLayout.setColorSchemeResources(
                    R.color.refresh_progress_1,
                    R.color.refresh_progress_2,
                    R.color.refresh_progress_3,
                    R.color.refresh_progress_4);

            // The grid field is declared after this method together with the scroll-tracking
            // fields.
            grid = getView().findViewById(R.id.grid);

            // The adapter starts with no cursor and shows nothing until onLoadFinished swaps one
            // in.
            mAdapter = new ImagesAdapter(getActivity(), null, this);
            grid.setAdapter(mAdapter);
            // Records the scroll state and visible range; a change of state calls
            // isScrollCompleted, which does work only once the grid is idle, so details are not
            // fetched for rows flying past.
            grid.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    currentScrollState = scrollState;
                    isScrollCompleted();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    scrolling = true;
                    currentFirstVisibleItem = firstVisibleItem;
                    currentVisibleItemCount = visibleItemCount;
                }
            });

            // initLoader with id 0 reuses an existing loader if there is one; later refreshes go
            // through restartLoader, which discards the old result.
            loaderManager = getLoaderManager();
            // Initialize the loader
            loaderManager.initLoader(0, null, this);

            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            restartLoader();
                        }
                    });

            // Posted so the spinner is switched on after the layout is attached; it stays on until
            // onLoadFinished posts setRefreshing(false).
            swipeRefreshLayout.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(true);
                        }
                    }
            );


            // Only "IMAGES_SAVED" events are acted on; a non-EventData object makes the cast
            // throw, and that exception is logged. The second isAdded check guards restartLoader,
            // which needs the views set up by this method.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object object) {
                    try {
                        if ( !isAdded() ){
                            return;
                        }
                        EventData eventData = (EventData) object;
                        if (Objects.equals(eventData.message, "IMAGES_SAVED") ) {
                            is_updated = true;
                            node =  eventData.node;
                            // Reloader Data
                            if (isAdded()) {
                                restartLoader();
                            }
                        }

                    } catch (Exception ex) {
                        optimus.AddError("OrdersFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });

        }catch (Exception ex){
            optimus.AddError("ImagesFragment", ex.getMessage(), ex);
        }


    }
    GridView grid;
    /**
     * These start at 0, and 0 is SCROLL_STATE_IDLE, so before any scroll the grid counts as idle;
     * a visible count of 0 still makes isScrollCompleted do nothing until onScroll has run.
     */
    int currentFirstVisibleItem, currentVisibleItemCount, currentScrollState;
    boolean scrolling;

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        try {
            // Camera path: the document is built from fileUri; with an active visit the first two
            // numbers are 9 and the visit's VisitID, without one both are -1, and this path passes
            // 1 where the gallery path passes 2.
            if (requestCode == CAPTURE_MEDIA) {
                if (resultCode == getActivity().RESULT_OK) {

                    Document document =  DL_Documents.create_document_from_media(fileUri, optimus.getVisit() != null ? 9 : -1,
                                                            optimus.getVisit() != null ? optimus.getVisit().VisitID :-1, 1, 1, 0, "");

                    Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    dialog.setContentView(R.layout.view_image_menu_options_dialog_view);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    dialog.setCancelable(true);

                    // Previews the image bytes held in the new document.
                    Glide.with(getActivity().getBaseContext()).load(document.image).into(((ImageView)dialog.findViewById(R.id.img)));

                    MultiSelectionSpinner tags = dialog.findViewById(R.id.tags);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_layout);
                    tags.setAdapter(adapter, true, getString(R.string.select_some_option));

                    // Fills the tag picker from the rows for tag group 8L, each row giving tag_id
                    // and name; a null cursor leaves the picker empty.
                    Cursor cur = DL_Additional.GET_Tags(8L);
                    if (cur != null) {
                        ArrayNode arrayNode = Common.cur2ArrayNode(cur);

                        SpinnerItem[] list = new SpinnerItem[arrayNode.size()];
                        for (int i = 0; i < arrayNode.size(); i++) {
                            list[i] = new SpinnerItem(arrayNode.get(i).get("tag_id").asLong(), arrayNode.get(i).get("name").asText());
                        }

                        tags.setItems(list);
                    }



                    dialog.findViewById(R.id.dialogButtonCancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.dialogButtonAdd).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {

                                // Builds one {tag_id, tag_name} object per selected tag; only when
                                // at least one is selected is document.data parsed as JSON, its
                                // "tags" set and reserialised. For example, two selected tags add
                                // an array of two objects, and none leaves data untouched.
                                ArrayNode tagsArray = optimus.mapperTemp.createArrayNode();
                                if (!tags.getSelectedItems().isEmpty()) {
                                    for (int i = 0; i < tags.getSelectedItems().size(); i++) {
                                        ObjectNode objectNode = optimus.mapperTemp.createObjectNode();
                                        objectNode.put("tag_id", tags.getSelectedItems().get(i).getId());
                                        objectNode.put("tag_name", tags.getSelectedItems().get(i).getName());
                                        tagsArray.add(objectNode);
                                    }
                                }
                                if (tagsArray.size() > 0) {
                                    JsonNode node = optimus.mapperTemp.readTree(document.data);
                                    ((ObjectNode) node).put("tags", tagsArray);
                                    document.data = node.toString();
                                }

                                // A negative result from AddOrUpdate is treated as failure and
                                // shows a notification; the dialog closes either way, and the grid
                                // is not reloaded here but on refresh, search or an IMAGES_SAVED
                                // event.
                                if ( DL_Documents.AddOrUpdate(document) < 0 ){
                                    Notifications.showNotification(ImagesFragment.this.getActivity(), "", getString(R.string.error_with_system), 1);
                                }

                                dialog.dismiss();

                            } catch (Exception ex) {
                                optimus.AddError("ImagesFragment CAPTURE dialogButtonAdd", ex.getMessage(), ex);
                            }

                        }
                    });

                    dialog.show();

                } else if (resultCode == getActivity().RESULT_CANCELED) {

                } else {

                }
            }

            // Gallery path, same as the camera path except that the image Uri comes from the
            // result Intent and the capture argument is 2 instead of 1.
            if (requestCode == GALERY_MEDIA) {
                if (resultCode == getActivity().RESULT_OK) {

                    Document document =  DL_Documents.create_document_from_media(data.getData(), optimus.getVisit() == null ? -1 : 9,
                            optimus.getVisit() != null ? optimus.getVisit().VisitID :-1, 2, 1, 0, "");

                    Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    dialog.setContentView(R.layout.view_image_menu_options_dialog_view);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    dialog.setCancelable(true);

                    Glide.with(getActivity().getBaseContext()).load(document.image).into(((ImageView)dialog.findViewById(R.id.img)));

                    MultiSelectionSpinner tags = dialog.findViewById(R.id.tags);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_layout);
                    tags.setAdapter(adapter, true, getString(R.string.select_some_option));

                    Cursor cur = DL_Additional.GET_Tags(8L);
                    if (cur != null) {
                        ArrayNode arrayNode = Common.cur2ArrayNode(cur);

                        SpinnerItem[] list = new SpinnerItem[arrayNode.size()];
                        for (int i = 0; i < arrayNode.size(); i++) {
                            list[i] = new SpinnerItem(arrayNode.get(i).get("tag_id").asLong(), arrayNode.get(i).get("name").asText());
                        }

                        tags.setItems(list);
                    }



                    dialog.findViewById(R.id.dialogButtonCancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.dialogButtonAdd).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {

                                ArrayNode tagsArray = optimus.mapperTemp.createArrayNode();
                                if (!tags.getSelectedItems().isEmpty()) {
                                    for (int i = 0; i < tags.getSelectedItems().size(); i++) {
                                        ObjectNode objectNode = optimus.mapperTemp.createObjectNode();
                                        objectNode.put("tag_id", tags.getSelectedItems().get(i).getId());
                                        objectNode.put("tag_name", tags.getSelectedItems().get(i).getName());
                                        tagsArray.add(objectNode);
                                    }
                                }
                                if (tagsArray.size() > 0) {
                                    JsonNode node = optimus.mapperTemp.readTree(document.data);
                                    ((ObjectNode) node).put("tags", tagsArray);
                                    document.data = node.toString();
                                }

                                if ( DL_Documents.AddOrUpdate(document) < 0 ) {
                                    Notifications.showNotification(ImagesFragment.this.getActivity(), "", getString(R.string.error_with_system), 1);
                                }

                                dialog.dismiss();

                            } catch (Exception ex) {
                                optimus.AddError("ImagesFragment GALLERY dialogButtonAdd", ex.getMessage(), ex);
                            }

                        }
                    });

                    dialog.show();

                } else if (resultCode == getActivity().RESULT_CANCELED) {

                } else {
                }
            }



        }catch (Exception ex){
            optimus.AddError("ImagesFragment", ex.getMessage(), ex);
        }

    }

    // File Uri to store the captured image
    Uri fileUri;


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    /*
     * CALLBACKS METHODS -------------------------------------------------------------------------------
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Create a CursorLoader that will take care of creating a Cursor for the data being displayed.
        CursorLoader cursorLoader = new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                return DL_Documents.GET_IMAGES(  mCurFilter == null ? "" :  mCurFilter
                                                    ,ClientID 
                                                    ,DeliveryPlaceID
                );
            }
        };
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Swap the new cursor in. (The framework will take care of closing the old cursor.)
        mAdapter.swapCursor(data);
        // Posted to the view's queue so it runs after the pending setRefreshing(true) posted in
        // onViewCreated.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The 300 ms delay gives the grid time to create child views for the new cursor before
        // isScrollCompleted walks them; the getActivity check skips the work once the fragment has
        // been detached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                isScrollCompleted();
                            } catch (Exception ex) {
                                optimus.AddError("ImagesFragment onLoadFinished new Handler().postDelayed", ex.getMessage(), ex);
                            }
                        }
                    });
                }
            }
        }, 300);


        // The empty message appears only for a cursor with zero rows; a null cursor hides it.
        if ( data != null
                && data.getCount() == 0 ){
            getView().findViewById(R.id.msg_no_data).setVisibility(View.VISIBLE);
        }else{
            getView().findViewById(R.id.msg_no_data).setVisibility(View.GONE);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished() above is about to be closed.
        // We need to make sure we are no longer using it.
        mAdapter.swapCursor(null);
    }


    LoaderManager loaderManager;

    /**
     * Turns the spinner on before restarting loader 0; onLoadFinished turns it off. Called from
     * the search debounce, pull-to-refresh and the IMAGES_SAVED event.
     */
    public void restartLoader(){
        swipeRefreshLayout.setRefreshing(true);
        // Reload Data
        loaderManager.restartLoader(0, null, ImagesFragment.this);
    }


    /**
     * Runs only when items are visible and the grid is idle, then loads details for each child
     * view, which are the on-screen cells only, each of whose tag must be a ViewHolder.
     */
    public void isScrollCompleted() {
        try {
            if (currentVisibleItemCount > 0 && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if ( isAdded() ) {
                    int childCount = grid.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        load_item_details((ViewHolder) grid.getChildAt(i).getTag());
                    }
                }
            }
        } catch (Exception ex) {
            optimus.AddError("ImagesFragment isScrollCompleted", ex.getMessage(), ex);
        }
    }

    /**
     * On an io thread it takes the document's visits, falling back to its user activity logs; if
     * both are empty or the lookup fails, the shared empty array is returned and the text fields
     * are left as they are. Results are handled on the main thread.
     */
    private void load_item_details(ViewHolder viewHolder){

        try{
            final JsonNode jsonNode = JsonNodeFactory.instance.arrayNode();
            Observable.fromCallable(new Callable<JsonNode>() {
                @Override
                public JsonNode call() {

                    try {

                        JsonNode DocumentVisits = DL_Documents.GET_Document_Visits(viewHolder.ID);
                        if ( DocumentVisits != null && DocumentVisits.size() > 0 ){
                            return  DocumentVisits;
                        }else {
                            JsonNode DocumentUserActivityLogs =  DL_Documents.GET_Document_User_Activity_Logs(viewHolder.ID);
                            if ( DocumentUserActivityLogs != null && DocumentUserActivityLogs.size() > 0 ){
                                return  DocumentUserActivityLogs;
                            }
                        }
                    }catch (Exception ex){
                        optimus.AddError("ImagesFragment call", ex.getMessage(), ex);
                    }

                    return jsonNode;
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonNode>() {
                        @Override
                        public void accept(JsonNode node) {
                            try {
                                if ( !isAdded() ){
                                    return;
                                }

                                // An ID of 0 takes the image from the stored document looked up by
                                // _id, drawn only when it has bytes; any other ID loads from the
                                // "url" kept in the lit_avatar tag.
                                if ( viewHolder.ID == 0) {
                                    Document document = DL_Documents.GET(viewHolder._id);
                                    if (document != null && document.image != null && document.image.length > 0) {
                                        Glide.with(getActivity().getBaseContext()).asBitmap().load(document.image).into(viewHolder.img);
                                    }
                                }else {
                                    if ( viewHolder.lit_avatar.getTag() != null
                                            && viewHolder.lit_avatar.getTag() instanceof ObjectNode
                                            && ((ObjectNode)viewHolder.lit_avatar.getTag()).get("url") != null) {
                                        String url = ((ObjectNode)viewHolder.lit_avatar.getTag()).get("url").asText();
                                        data_fetcher.load_from_response(getActivity(), viewHolder.img, url);
                                    }
                                }

                                // Only the first entry is shown: client_name and
                                // delivery_place_name go to the two text lines, and "name" fills
                                // lit_total only when present.
                                if ( node.size() > 0 ){
                                    viewHolder.lit_text.setText(node.get(0).get("client_name").asText());
                                    viewHolder.lit_sub_text.setText(node.get(0).get("delivery_place_name").asText());
                                    if ( node.get(0).get("name") != null ) {
                                        viewHolder.lit_total.setText(node.get(0).get("name").asText());
                                    }
                                }
                            }catch (Exception ex){
                                optimus.AddError("ImagesFragment onNext", ex.getMessage(), ex);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        // Errors from the stream are wrapped and logged, so a failed lookup leaves
                        // the cell unchanged.
                        public void accept(Throwable throwable) throws Exception {
                            Exception exception = new Exception(throwable.getMessage()); optimus.AddError("ImagesFragment Throwable", exception.getMessage(), exception);
                        }
                    });
        }
        catch (Exception ex){
            optimus.AddError("ImagesFragment load_item_details", ex.getMessage(), ex);
        }

    }


}
