/*
 * Shows one retail action form, looked up by _id, as a full-screen dialog with general details, a
 * list of objects, products, attached photos and a comments button with an unread count.
 * onViewCreated loads the form through DL_Forms.GET, fills the text fields from the form.data
 * JSON, then runs getComments, bindPhotos, bindObjects and bindProducts, and wires three tab
 * buttons to a ViewPager whose pages are its own layout children. Photos taken with the camera or
 * picked from the gallery come back through onActivityResult. Each one becomes a Document that is
 * appended to the shared documents list and to the form, the form is saved and the current visit
 * is locked. fileUri survives instance-state saving so a camera result can still find its output
 * file, and RxBus message events refresh the unread count.
 */
package ba.optimus.fragments.retail_actions;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.adapters.RetailActionObjectAdapter;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;
import ba.optimus.models.Form;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jayway.jsonpath.JsonPath;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RetailActionViewFragment extends DialogFragment {
    /**
     * Must be set by the caller before the view is created, because onViewCreated passes it to
     * DL_Forms.GET. With the default 0L the lookup result decides whether anything beyond the tab
     * buttons is set up.
     */
    public Long _id =0L;
    Form form;
    ViewPager viewPager;
    TextView btn_general;
    TextView btn_objects;
    TextView btn_products;
    LinearLayout ll_products;
    TextView lit_comments_count;
    RelativeLayout btn_comments;
    GridView grid_images;
    Uri fileUri;
    /**
     * Used as the option id in the unread-comments query, and plus 100 (giving 207) as an argument
     * when new photo documents are created.
     */
    int OptionID = 107;
    /**
     * Shared by ImageAdapter, which renders it, and by onViewCreated and onActivityResult, which
     * append to it. bindPhotos must run after each change so the grid re-reads it.
     */
    ArrayList<Document> documents = new ArrayList<>();
    /**
     * Formats start_date and end_date, which are read as epoch-millisecond longs;
     * DateFormat.format accepts a Number as milliseconds.
     */
    SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NORMAL, theme = R.style.Theme_Optimus_DialogFragment_FullScreen;
        setStyle(style, theme);
        // Restores the camera output Uri, because the request-100 branch of onActivityResult reads
        // fileUri rather than the returned Intent.
        if (savedInstanceState != null)
            fileUri = savedInstanceState.getParcelable("fileUri");

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_retail_action, container, false);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        try {
            // The adapter reads viewPager inside its methods, so the field is assigned before
            // setAdapter triggers getCount.
            PagerAdapter adapter = new viewPagerAdapter();
            viewPager = getView().findViewById(R.id.viewPager);
            // A limit above the page count keeps every child page in place, so the adapter, which
            // defines no destroyItem, is never asked to remove one.
            viewPager.setOffscreenPageLimit(12);
            viewPager.setAdapter(adapter);
            btn_general = v.findViewById(R.id.btn_general);
            btn_objects = v.findViewById(R.id.btn_objects);
            btn_products = v.findViewById(R.id.btn_products);
            ll_products = v.findViewById(R.id.ll_products);
            lit_comments_count = getView().findViewById(R.id.lit_comments_count);
            btn_comments = getView().findViewById(R.id.btn_comments);
            grid_images = getView().findViewById(R.id.grid_images);
            // When no form is found, only the tab buttons, page listener and RxBus subscription
            // below are set up. Any missing key read with get() inside this block throws into the
            // outer catch and skips the rest of the setup.
            form = DL_Forms.GET(_id);
            if (form != null) {
                // The name is written only when non-empty, so an empty name leaves the layout's
                // own text.
                if (!TextUtils.isEmpty(form.data.get("name").asText()))
                    ((TextView) getView().findViewById(R.id.lit_name)).setText(form.data.get("name").asText());

                ((TextView) getView().findViewById(R.id.lit_product)).setText(form.data.get("product_name").asText());
                ((TextView) getView().findViewById(R.id.lit_description)).setText(form.data.get("description").asText());

                // type_id 1 shows the price and hides the quantity, 2 shows the quantity and hides
                // the price, and any other value leaves both views visible with no text set. A
                // form with no type_id is treated like 1, and an empty sales_price or quantity
                // string is shown as 0 instead of going through asDouble.
                if (form.data.has("type_id")) {
                    switch (form.data.get("type_id").asInt()) {
                        case 1: {
                            ((TextView) getView().findViewById(R.id.lit_price)).setText(Common.GenerateFormatWithDigits(TextUtils.isEmpty(form.data.get("sales_price").asText()) ? 0 : form.data.get("sales_price").asDouble()));
                            getView().findViewById(R.id.lit_quantity).setVisibility(View.GONE);
                            getView().findViewById(R.id.quantity_indicator).setVisibility(View.GONE);
                            break;
                        }
                        case 2: {
                            ((TextView) getView().findViewById(R.id.lit_quantity)).setText(Common.GenerateFormatWithDigits(TextUtils.isEmpty(form.data.get("quantity").asText()) ? 0 : form.data.get("quantity").asDouble()));
                            getView().findViewById(R.id.lit_price).setVisibility(View.GONE);
                            getView().findViewById(R.id.lit_price_indicator).setVisibility(View.GONE);
                            break;
                        }
                    }
                } else {
                    ((TextView) getView().findViewById(R.id.lit_price)).setText(Common.GenerateFormatWithDigits(TextUtils.isEmpty(form.data.get("sales_price").asText()) ? 0 : form.data.get("sales_price").asDouble()));
                    getView().findViewById(R.id.lit_quantity).setVisibility(View.GONE);
                    getView().findViewById(R.id.quantity_indicator).setVisibility(View.GONE);
                }
                ((TextView) getView().findViewById(R.id.lit_start_date)).setText(dtf.format(form.data.get("start_date").asLong()));
                ((TextView) getView().findViewById(R.id.lit_end_date)).setText(dtf.format(form.data.get("end_date").asLong()));

                // "$..name" collects every name field at any depth. For example
                // [{"id":1,"name":"A"},{"id":2,"name":"B"}] gives ["A","B"], shown as "A, B".
                List<String> action_types = JsonPath.parse(form.data.get("action_type").toString()).read("$..name");
                ((TextView) getView().findViewById(R.id.lit_action_type)).setText(TextUtils.join(", ", action_types));

                List<String> action_placements = JsonPath.parse(form.data.get("placement_type").toString()).read("$..name");
                ((TextView) getView().findViewById(R.id.lit_action_placement)).setText(TextUtils.join(", ", action_placements));

                if (form.data.has("remark")) {
                    ((TextView) getView().findViewById(R.id.lit_remark)).setText(form.data.get("remark").asText());
                }

                // Each uid is resolved against locally stored documents, and uids with no local
                // match are skipped, so the grid can show fewer photos than the JSON array lists.
                if (form.data.has("documents")) {
                    for (JsonNode doc : form.data.get("documents")) {
                        Document document = DL_Documents.GET_BY_uid(doc.get("uid").asText());
                        if (document != null)
                            documents.add(document);
                    }
                }

                // The add-photo tab is shown only while a visit is active. Both onActivityResult
                // branches dereference getVisit() to lock it.
                if (optimus.getVisit() != null)
                    getView().findViewById(R.id.tab3).setVisibility(View.VISIBLE);
                else
                    getView().findViewById(R.id.tab3).setVisibility(View.GONE);
                getView().findViewById(R.id.tab3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Builds a picker dialog with two choices: pick from the gallery
                            // (request 200) or capture with the camera (request 100).
                            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            dialog.setContentView(R.layout.fragment_file_picker);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            dialog.setCancelable(true);

                            // Users with GALLERY_PHOTO_FORBIDDEN only see the camera button.
                            if (optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN)
                                dialog.findViewById(R.id.btn_pick_photo).setVisibility(View.GONE);

                            dialog.findViewById(R.id.btn_pick_photo).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    // Request code 200 marks a gallery pick; onActivityResult
                                    // takes the image Uri from the returned Intent.
                                    startActivityForResult(intent, 200);
                                    dialog.dismiss();
                                }
                            });

                            dialog.findViewById(R.id.btn_capture_photo).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The camera writes to this Uri instead of returning the image
                                    // data. The field keeps it for onActivityResult and
                                    // onSaveInstanceState.
                                    fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                    startActivityForResult(intent, 100);
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        } catch (Exception ignored) {
                        }

                    }
                });

                //Comments
                btn_comments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Opens the comment thread keyed by this form's form_id with type 3
                            // and option 107, the same option used by getComments for the unread
                            // count.
                            ThreadFragment messageFragment = ThreadFragment.newInstance();
                            messageFragment.sender_id = optimus.getUser_2().id;
                            messageFragment.receiver_id = form.form_id;
                            messageFragment.type_id = 3;
                            messageFragment.option_id = 107;
                            messageFragment.show(getFragmentManager(), "threadFragment");
                        } catch (Exception ex) {
                            optimus.AddError("RetailActionViewFragment", ex.getMessage(), ex);
                        }
                    }
                });

                // Both stay hidden until getComments confirms a form_id above zero, so a form
                // without a positive id offers no comments.
                btn_comments.setVisibility(View.GONE);
                lit_comments_count.setVisibility(View.GONE);
                getComments();

                bindPhotos();

                bindObjects();

                bindProducts();

                // Keeps the soft keyboard from opening when the dialog appears.
                if (getDialog() != null)
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

            // Each tab button clears the other two backgrounds, moves the pager and borders
            // itself. Moving the pager also fires onPageSelected, which repeats the same styling.
            btn_general.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        btn_objects.setBackgroundResource(0);
                        btn_products.setBackgroundResource(0);
                        viewPager.setCurrentItem(0);
                        set_border(v);
                    } catch (Exception e) {
                        optimus.AddError("RetailActionViewFragment btn_general", e.getMessage(), e);
                    }
                }
            });

            btn_objects.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        btn_general.setBackgroundResource(0);
                        btn_products.setBackgroundResource(0);
                        viewPager.setCurrentItem(1);
                        set_border(v);
                    } catch (Exception e) {
                        optimus.AddError("RetailActionViewFragment btn_objects", e.getMessage(), e);
                    }
                }
            });

            btn_products.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        btn_general.setBackgroundResource(0);
                        btn_objects.setBackgroundResource(0);
                        viewPager.setCurrentItem(2);
                        set_border(v);
                    } catch (Exception e) {
                        optimus.AddError("RetailActionViewFragment btn_objects", e.getMessage(), e);
                    }
                }
            });

            // Add OnPageChangeListener to listen for tab selection
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onPageSelected(int position) {
                    try {
                        // Hides scrollView on every page change, whichever page is selected.
                        getView().findViewById(R.id.scrollView).setVisibility(View.GONE);
                        // Mirrors the tab-button styling for swipes, so the highlighted button
                        // always matches the page. Positions follow the child order: 0 general, 1
                        // objects, 2 products.
                        switch (position) {
                            case 0:
                                btn_objects.setBackgroundResource(0);
                                btn_products.setBackgroundResource(0);
                                set_border(btn_general);
                                break;
                            case 1:
                                btn_general.setBackgroundResource(0);
                                btn_products.setBackgroundResource(0);
                                set_border(btn_objects);
                                break;
                            case 2:
                                btn_general.setBackgroundResource(0);
                                btn_objects.setBackgroundResource(0);
                                set_border(btn_products);
                                break;
                        }
                    } catch (Exception e) {
                        optimus.AddError("RetailActionViewFragment onPageSelected", e.getMessage(), e);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // Subscribes on channel 0 tied to this fragment. The isAdded check drops events that
            // arrive while the fragment is detached, since getComments touches its views.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {
                        if (!isAdded()) return;
                        EventData eventData = (EventData) (o);
                        if ("MESSAGE_RECEIVED".equals(eventData.message) || "MESSAGE_READ".equals(eventData.message)) {
                            getComments();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("RetailActionViewFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            optimus.AddError("RetailActionViewFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    /**
     * The first call creates the adapter, and later calls tell the existing one to re-read the
     * documents list after photos are added.
     */
    public void bindPhotos() {
        try {
            if (grid_images.getAdapter() == null)
                grid_images.setAdapter(new ImageAdapter(getActivity()));
            else
                ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();
        } catch (Exception ex) {
            optimus.AddError("RetailActionViewFragment bindPhotos", ex.getMessage(), ex);
        }
    }

    /**
     * Runs only for a form_id above zero. The badge shows the number of rows returned by the
     * unread-comments query and stays hidden when that is zero. The cursor is closed once the row
     * count is read.
     */
    public void getComments() {
        try {
            if (form.form_id > 0) {
                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);
                Cursor last_message = DL_Messages.GET_UnreadCommentsCount((long) OptionID, form.form_id);
                if (last_message.getCount() > 0) {
                    lit_comments_count.setText(String.valueOf(last_message.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                last_message.close();
            }
        } catch (Exception ex) {
            optimus.AddError("RetailActionViewFragment getComments", ex.getMessage(), ex);
        }
    }

    /**
     * Presents the ViewPager's own layout children as its pages. instantiateItem returns the
     * existing child without adding anything, and identity comparison matches each page to its
     * view.
     */
    private class viewPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            return viewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, @NonNull Object o) {
            return view == o;
        }
    }

    /**
     * setBackgroundResource can replace the view's padding with the drawable's padding, so the
     * four values are saved first and written back after the selection background is set.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void set_border(View v) {
        try {
            int paddingTop = v.getPaddingTop();
            int paddingLeft = v.getPaddingLeft();
            int paddingRight = v.getPaddingRight();
            int paddingBottom = v.getPaddingBottom();

            v.setBackgroundResource(R.drawable.selection_positive);
            v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        } catch (Exception e) {
            optimus.AddError("RetailActionViewFragment set_border", e.getMessage(), e);
        }
    }

    /**
     * Renders the documents list as thumbnails in grid_images. Each cell opens an ImageFragment
     * for its document.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;

        public ImageAdapter(Context ctx) {
            context = ctx;
            mInflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return documents.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself rather than the Document; callers needing the document
            // index into documents.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A new cell is inflated on every call and the recycled view is ignored, so each cell
            // gets a fresh click listener.
            view = mInflater.inflate(R.layout.image, viewGroup, false);
            try {
                // Local image bytes are loaded with Glide and fitted into 240x240. Without them
                // the thumbnail is fetched from the image URL using the document's DocumentID and
                // ItemID, with height 128 and width 0.
                if (documents.get(position).image != null && documents.get(position).image.length > 0) {
                    Glide.with(context)
                            .load(documents.get(position).image)
                            .apply(new RequestOptions().override(240, 240).fitCenter())
                            .into((ImageView) view.findViewById(R.id.image));
                } else
                    data_fetcher.load_from_response(context, view.findViewById(R.id.image), optimus.URL_Image + "GET?param={\"id\":" + documents.get(position).DocumentID + ",\"item_id\":" + documents.get(position).ItemID + ",\"option_id\":" + 0 + ",\"h\":" + 128 + ",\"w\":" + 0 + ",\"transparent\":" + (true) + "}");
                // The position is stored in the content description so the shared-style click
                // handler can recover which document was tapped.
                view.findViewById(R.id.image).setContentDescription(Integer.toString(position));
                view.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = Integer.parseInt(view.getContentDescription().toString());
                        Bundle bundle = new Bundle();
                        bundle.putLong("_id", documents.get(position)._id);
                        // ImageFragment always gets the document _id, plus the local bytes or an
                        // empty array when there are none.
                        bundle.putByteArray("image", documents.get(position).image != null && documents.get(position).image.length > 0 ? documents.get(position).image : new byte[0]);
                        ImageFragment imageFragment = new ImageFragment();
                        imageFragment.setArguments(bundle);
                        imageFragment.show(getActivity().getSupportFragmentManager(), "imageFragment");
                    }
                });
            } catch (Exception ex) {
                optimus.AddError("RetailActionViewFragment getView", ex.getMessage(), ex);
            }
            return view;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Request 100 is the camera capture started from the picker dialog, whose output file
            // is fileUri. Cancelled or failed results change nothing.
            if (requestCode == 100) {
                if (resultCode == getActivity().RESULT_OK) {

                    // A new photo is recorded in three places: the grid list, form.documents, and
                    // a {file_name, uid} entry in form.data's "documents" array. The form is then
                    // saved with sync cleared. The "documents" array is created in form.data when
                    // missing.
                    Document document = DL_Documents.create_document_from_media(fileUri, 107, form.form_id, 1, 1, OptionID + 100, "");
                    documents.add(document);

                    ObjectNode a = optimus.mapperTemp.createObjectNode();
                    a.put("file_name", document.Name);
                    a.put("uid", document.uid);

                    // Clearing sync on the form before DL_Forms.AddOrUpdate stores it as changed.
                    form.sync = false;
                    form.documents.add(document);
                    ((ArrayNode) form.data.withArray("documents")).add(a);
                    DL_Forms.AddOrUpdate(form);

                    // Marks the current visit as Locked and writes it back through setVisit.
                    optimus.getVisit().Locked = true;
                    optimus.setVisit(optimus.getVisit());

                    bindPhotos();

                } else if (resultCode == getActivity().RESULT_CANCELED) {
                    // user cancelled Image capture
                } else {
                    // failed to capture image
                }
            }

            // Request 200 is the gallery pick. It records the photo the same way as the camera
            // branch, except that the Uri comes from the result Intent and the fourth argument is
            // 2 instead of 1.
            if (requestCode == 200) {
                if (resultCode == getActivity().RESULT_OK) {

                    Document document = DL_Documents.create_document_from_media(data.getData(), 107, form.form_id, 2, 1, OptionID + 100, "");
                    documents.add(document);

                    ObjectNode a = optimus.mapperTemp.createObjectNode();
                    form.documents.add(document);
                    a.put("file_name", document.Name);
                    a.put("uid", document.uid);

                    form.sync = false;
                    ((ArrayNode) form.data.withArray("documents")).add(a);
                    DL_Forms.AddOrUpdate(form);

                    optimus.getVisit().Locked = true;
                    optimus.setVisit(optimus.getVisit());

                    bindPhotos();

                } else if (resultCode == getActivity().RESULT_CANCELED) {
                    // user cancelled Image capture
                } else {
                    // failed to capture image
                }
            }
        } catch (Exception ex) {
            optimus.AddError("RetailActionViewFragment onActivityResult", ex.getMessage(), ex);
        }
    }

    /**
     * The cursor is handed to RetailActionObjectAdapter, which reads rows from it, so it stays
     * open here.
     */
    private void bindObjects() {
        try {
            Cursor c = DL_Forms.GET_RetailAction_Objects(form.form_id);
            RetailActionObjectAdapter retailActionObjectAdapter = new RetailActionObjectAdapter(getActivity(), c);
            ListView lv_objects = getView().findViewById(R.id.lv_objects);
            lv_objects.setAdapter(retailActionObjectAdapter);
        } catch (Exception e) {
            optimus.AddError("RetailActionViewFragment bind_objects", e.getMessage(), e);
        }
    }

    /**
     * Rows are removed first so calling this again does not duplicate products.
     */
    private void bindProducts() {
        try {

            ll_products.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ArrayNode product = JsonNodeFactory.instance.arrayNode();
            // A "product" array is used as is. Otherwise a single entry is built from product_id
            // and product_name with quantity 0, and with neither key no rows are added.
            if (form.data.has("product")) {
                product = ((ArrayNode) form.data.get("product"));
            } else if (form.data.has("product_name")) {
                ObjectNode p = JsonNodeFactory.instance.objectNode();
                p.put("id", form.data.get("product_id").asLong());
                p.put("name", form.data.get("product_name").asText());
                p.put("quantity", 0);
                product.add(p);
            }

            for (JsonNode ap : product) {
                View vproduct = inflater.inflate(R.layout.li_product, ll_products, false);
                if (ap.has("name"))
                    ((TextView) vproduct.findViewById(R.id.lit_product_abbr)).setText(ap.get("name").asText());
                // The abbreviation is the first two characters of the name: "Milk" gives "Mi",
                // while a one-letter name such as "A" stays "A" thanks to Math.min.
                if (ap.has("name")) {
                    String name = ap.get("name").asText();
                    ((TextView) vproduct.findViewById(R.id.lit_object_abbr)).setText(name.substring(0, Math.min(2, name.length())));
                }
                if (ap.has("quantity"))
                    ((TextView) vproduct.findViewById(R.id.lit_product_quantity)).setText(ap.get("quantity").asText());
                ll_products.addView(vproduct);
                // A divider follows every product row, including the last.
                ll_products.addView(inflater.inflate(R.layout.divider, ll_products, false));
            }
        } catch (Exception e) {
            optimus.AddError("RetailActionViewFragment bindProducts", e.getMessage(), e);
        }
    }
}
