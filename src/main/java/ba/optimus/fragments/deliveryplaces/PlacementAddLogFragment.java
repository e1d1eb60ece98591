/*
 * Adds one status log entry, with photos and a start and end device location, to the JSON form
 * held by a PlacementAddFragment, then saves that form. onViewCreated reads the host's jsonNode
 * "data" array to decide which statuses are offered and which contract is preselected, then
 * records the start location. Photos come back through onActivityResult into the shared documents
 * list. bindPhotos mirrors that list into the grid, and a long press in the grid can remove from
 * it. Saving checks the inputs, appends the entry, writes a Form through DL_Forms and removes the
 * appended entry again if that write fails; dismissal asks the host to rebind.
 */
package ba.optimus.fragments.deliveryplaces;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.visits.VisitInProgressFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
import ba.optimus.models.Document;
import ba.optimus.models.Form;

import ba.optimus.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;

/**
 * fragment must hold a PlacementAddFragment before the view is created. onViewCreated casts it
 * without a type check, so a null or another type throws there, and the outer catch logs it. The
 * spinners' adapters, the photo and save handlers and the start location are then never set up.
 */
public class PlacementAddLogFragment extends BaseDialogFragment {

     /**
      * Accuracy of the start location, captured with latitude, longitude, dt and provider at the
      * end of onViewCreated and copied into start_location on save.
      */
     float accuracy;
     EditText txb_note, txb_number_of_positions;
     /**
      * Start position and its timestamp. Latitude and longitude are degrees times 10,000,000,
      * truncated to long, so 43.8563 becomes 438563000.
      */
     Long latitude, longitude, dt;
     /**
      * fragment is the host form screen. It supplies jsonNode, _id and form_id, gets the saved _id
      * written back, and has bindData called on dismiss.
      */
     String provider;SearchableSpinner sp_status, sp_contract;public Fragment fragment = null;
     /**
      * status_items is rebuilt in onViewCreated from the host's data. contract_items always holds
      * ids -1 to 5, where -1 is the "-" placeholder that save rejects.
      */
     private SearchableSpinnerAdapter adapter_status, adapter_contract;ArrayList<SpinnerItem> status_items = new ArrayList<>();ArrayList<SpinnerItem> contract_items = new ArrayList<>();
     /**
      * documents holds the photos for the entry and backs the grid. fileUri is the camera output
      * target, and the camera result handler reads it instead of the returned intent.
      */
     GridView grid_images;public ArrayList<Document> documents = new ArrayList<>(); Uri fileUri;public static PlacementAddLogFragment newInstance() {return new PlacementAddLogFragment();}
     /**
      * fileUri is saved and restored with the instance state, so a photo taken while the activity
      * was recreated can still be found in onActivityResult.
      */
     @Override
     public void onCreate(Bundle savedInstanceState) {super.onCreate(savedInstanceState);  setStyle(DialogFragment.STYLE_NORMAL, R.style.MillenniumDialog); if (savedInstanceState != null) fileUri = savedInstanceState.getParcelable("fileUri");}@Override
     public void onSaveInstanceState(Bundle outState) {super.onSaveInstanceState(outState); outState.putParcelable("fileUri", fileUri);}@Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {return inflater.inflate(R.layout.placement_add_log_dialog, container, false);}
     /**
      * Runs after every dismissal, saved or not, and asks a PlacementAddFragment host to refresh
      * through bindData; hosts of other types are ignored.
      */
     @Override
     public void onDismiss(DialogInterface dialog) {super.onDismiss(dialog);try{if (fragment != null) {if (fragment instanceof PlacementAddFragment) {((PlacementAddFragment) fragment).bindData();}} } catch (Exception e) {optimus.AddError("PlacementAddLogFragment", e.getMessage(), e);}}

     /**
      * Embeds the visit banner, fills both spinners from the host's last log entry, and attaches
      * the photo and save handlers. The start location is taken last.
      */
     @Override
     public void onViewCreated(View view, Bundle savedInstanceState) {
          super.onViewCreated(view, savedInstanceState);
          try {
              // Looking the child up by tag reuses an existing VisitInProgressFragment after
              // recreation instead of adding a second one. executePendingTransactions makes the
              // add take effect at once.
              FragmentManager fragmentManager = getChildFragmentManager();VisitInProgressFragment visitInProgressFragment = (VisitInProgressFragment) fragmentManager.findFragmentByTag("visitInProgressFragment");
               if (visitInProgressFragment == null) {visitInProgressFragment = new VisitInProgressFragment();FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();fragmentTransaction.add(R.id.visit_in_progress_holder, visitInProgressFragment, "visitInProgressFragment");fragmentTransaction.commit();fragmentManager.executePendingTransactions();}
              ((TextView) getView().findViewById(R.id.title)).setText(R.string.A_105_02);getView().findViewById(R.id.lyt_delivery_place).setVisibility(View.GONE);txb_note = (EditText) getView().findViewById(R.id.txb_note);txb_number_of_positions = (EditText) getView().findViewById(R.id.txb_number_of_positions);TextView txb_close = (TextView) getView().findViewById(R.id.lyt_close);sp_status = (SearchableSpinner) getView().findViewById(R.id.sp_status);sp_status.setTitle(getString(R.string.A_39_01));sp_contract = (SearchableSpinner) getView().findViewById(R.id.sp_contract);sp_contract.setTitle(getString(R.string.A_41_01));grid_images = (GridView) getView().findViewById(R.id.grid_images);if (((PlacementAddFragment) fragment).jsonNode.get("data").size() != 0 && ((PlacementAddFragment) fragment).jsonNode.get("data").get(((PlacementAddFragment) fragment).jsonNode.get("data").size() - 1).get("status_id").asLong() != 2) {status_items = new ArrayList<>();status_items.add(new SpinnerItem(1L, getString(R.string.A_39_02).toUpperCase(), "-"));status_items.add(new SpinnerItem(2L, getString(R.string.A_39_03).toUpperCase(), "-"));sp_contract.setEnabled(false);} else {status_items = new ArrayList<>();status_items.add(new SpinnerItem(0L, getString(R.string.A_39_05).toUpperCase(), "-"));}
              // status_items was chosen just above. When the host's data has entries and the last
              // one's status_id is not 2, statuses 1 and 2 are offered and the contract spinner is
              // disabled; so a last status of 1 gives [1, 2]. With no entries, or a last status of
              // 2, only status 0 is offered.
              adapter_status = new SearchableSpinnerAdapter(getActivity(), status_items);sp_status.setAdapter(adapter_status);
               // Contract ids run from -1 to 5. The "-" placeholder (-1) comes first, and save
               // refuses it.
               contract_items = new ArrayList<>();contract_items.add(new SpinnerItem(-1L, "-", "-"));contract_items.add(new SpinnerItem(0L, getString(R.string.A_41_02).toUpperCase(), "-"));contract_items.add(new SpinnerItem(1L, getString(R.string.A_41_03).toUpperCase(), "-"));contract_items.add(new SpinnerItem(2L, getString(R.string.A_41_04).toUpperCase(), "-"));contract_items.add(new SpinnerItem(3L, getString(R.string.A_41_05).toUpperCase(), "-"));contract_items.add(new SpinnerItem(4L, getString(R.string.A_41_06).toUpperCase(), "-"));contract_items.add(new SpinnerItem(5L, getString(R.string.A_41_07).toUpperCase(), "-"));adapter_contract = new SearchableSpinnerAdapter(getActivity(), contract_items);sp_contract.setAdapter(adapter_contract);
               // When entries exist, the last entry's contract is preselected, so a disabled
               // contract spinner shows the contract already recorded.
               if (((PlacementAddFragment) fragment).jsonNode.get("data").size() > 0) {
                   for (int i = 0; i < sp_contract.getCount(); i++) {
                        // Matches by SpinnerItem id, not by position. If no id matches, the
                        // selection is left unchanged.
                        if (((SpinnerItem) sp_contract.getItemAtPosition(i)).getId() == ((PlacementAddFragment) fragment).jsonNode.get("data").get(((PlacementAddFragment) fragment).jsonNode.get("data").size() - 1).get("contract_id").asLong()) {
                             sp_contract.setSelection(i);
                             break;
                        }
                   }
               }
               // Shows a full-screen chooser between gallery and camera. The gallery button is
               // hidden when the user's GALLERY_PHOTO_FORBIDDEN flag is set.
               getView().findViewById(R.id.cmd_select_photo).setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     try {
                         final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                         dialog.setContentView(R.layout.custom_dialog_select_photo_source);
                         dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                         dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                         dialog.setCancelable(true);if (optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN) {dialog.findViewById(R.id.cmd_gallery).setVisibility(View.GONE);}
                         // Request code 200 marks a gallery pick; onActivityResult reads the
                         // picked image from the result intent's data.
                         dialog.findViewById(R.id.cmd_gallery).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);startActivityForResult(i, 200);dialog.dismiss();}});
                         // Request code 100 marks a camera capture. fileUri is set before launch
                         // because onActivityResult reads the photo from it.
                         dialog.findViewById(R.id.cmd_camera).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);startActivityForResult(i, 100);dialog.dismiss();}});dialog.show();} catch (Exception ex) {optimus.AddError("PlacementAddLogFragment", ex.getMessage(), ex);}
                 }
             });
              // Save checks, in order: at least one photo, a non-empty note when status 2 is
              // chosen, and a contract other than "-" (id -1). The first failure shows a
              // notification and returns with nothing changed. Nothing is saved unless fragment is
              // a PlacementAddFragment.
              getView().findViewById(R.id.cmd_save).setVisibility(View.VISIBLE);getView().findViewById(R.id.cmd_save).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {try {if (documents.size() == 0) {Notifications.showNotification(getActivity(), "", getString(R.string.A_72_02), 2);return;}if (((SpinnerItem) sp_status.getSelectedItem()).getId() == 2 && TextUtils.isEmpty(txb_note.getText())) {Notifications.showNotification(getActivity(), "", getString(R.string.A_72_03), 2);return;}if (((SpinnerItem) sp_contract.getSelectedItem()).getId() < 0) {Notifications.showNotification(getActivity(), "", getString(R.string.A_72_04), 2);return;}if (fragment != null) {if (fragment instanceof PlacementAddFragment) {
                              ObjectNode entity = JsonNodeFactory.instance.objectNode();
                               // This dt is the entry's timestamp, and its text is also written
                               // into every document's Name below.
                               entity.put("dt", System.currentTimeMillis());
                               entity.put("status_id", ((SpinnerItem) sp_status.getSelectedItem()).getId());
                               entity.put("status_name", ((SpinnerItem) sp_status.getSelectedItem()).getName());
                               entity.put("contract_id", ((SpinnerItem) sp_contract.getSelectedItem()).getId());
                               entity.put("contract_name", ((SpinnerItem) sp_contract.getSelectedItem()).getName());
                               entity.put("note", txb_note.getText().toString());
                               // Text that Common.isNumeric rejects, including an empty field,
                               // stores 0; "12" stores 12.
                               entity.put("number_of_positions", Common.isNumeric(txb_number_of_positions.getText()) ? Integer.valueOf(txb_number_of_positions.getText().toString()) : 0);
                               entity.put("user_id", optimus.getUser_2().id);
                              ObjectNode objectNode2 = JsonNodeFactory.instance.objectNode();
                               // start_location uses the snapshot taken when the dialog was set
                               // up.
                               objectNode2.put("dt", dt);
                               objectNode2.put("latitude", latitude);
                               objectNode2.put("longitude", longitude);
                               objectNode2.put("accuracy", accuracy);
                               objectNode2.put("provider", provider);
                               entity.put("start_location", objectNode2);
                              // end_location is read at save time, with the same 10,000,000
                              // scaling as the start.
                              ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
                               objectNode.put("dt", System.currentTimeMillis());
                               objectNode.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
                               objectNode.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
                               objectNode.put("accuracy", optimus.get_current_location().getAccuracy());
                               objectNode.put("provider", optimus.get_current_location().getProvider());
                               // Each attached document gets the entry's dt as its Name.
                               entity.put("end_location", objectNode);for (int i=0;i < documents.size(); i++){ documents.get(i).Name = entity.get("dt").asText();}
                                ((ArrayNode) ((PlacementAddFragment) fragment).jsonNode.get("data")).add(entity);
                               // The entry has just been appended to the host's data array so the
                               // saved form includes it; the catch below undoes that append if
                               // saving fails.
                               try {
                               Form form = new Form();
                               form._id = ((PlacementAddFragment) fragment)._id;
                               form.form_id = ((PlacementAddFragment) fragment).form_id;
                               form.account_id = optimus.getUser_2().account_id;
                               form.user_id = optimus.getUser_2().id;
                               form.data = ((PlacementAddFragment) fragment).jsonNode;
                               form.documents = documents;
                               // Needs an open visit with a delivery place; a null visit throws
                               // here and takes the failure path.
                               form.for_item_id = optimus.getVisit().delivery_place.DeliveryPlaceID;
                               form.for_option_id = 18;
                               form.option_id = 48;
                               form.doe = System.currentTimeMillis();
                               // A returned id of zero or less counts as failure. On success the
                               // id is stored on the host, so the next save sends this _id.
                               long _id = DL_Forms.AddOrUpdate(form);
                               if (_id <= 0) {throw new Exception("form not saved");}
                               ((PlacementAddFragment) fragment)._id = _id;
                               } catch (Exception ex) {
                                    ArrayNode data = (ArrayNode) ((PlacementAddFragment) fragment).jsonNode.get("data");
                                    // The entry is removed only if it is still the last element,
                                    // compared by reference, which leaves the host's data as it
                                    // was before this attempt.
                                    if (data.size() > 0 && data.get(data.size() - 1) == entity) {data.remove(data.size() - 1);}
                                    Notifications.showNotification(getActivity(), "", getString(R.string.message_confirmation_inserted_failed), 1);
                                    // Rethrown so the outer catch logs it; the dialog is not
                                    // popped.
                                    throw ex;
                               }
                               // A successful save locks the current visit and stores it back
                               // through setVisit.
                               optimus.getVisit().Locked = true;optimus.setVisit(optimus.getVisit());
                               Notifications.showNotification(getActivity(), "", getString(R.string.A_49_02), 0);getActivity().getSupportFragmentManager().popBackStackImmediate();
                          }
                     }
                    } catch (Exception e) {
                         optimus.AddError("PlacementAddLogFragment", e.getMessage(), e);
                    }
                }
            });
              // The start snapshot is taken here, once setup is done, and is the moment recorded
              // as the entry's start.
              dt = System.currentTimeMillis();
              latitude = (long) (optimus.get_current_location().getLatitude() * 10000000);
              longitude = (long) (optimus.get_current_location().getLongitude() * 10000000);
              accuracy = optimus.get_current_location().getAccuracy();
              provider = optimus.get_current_location().getProvider();
        } catch (Exception e) {
              optimus.AddError("PlacementAddLogFragment", e.getMessage(), e);
        }
     }

      /**
       * Shows documents in the grid. The adapter gets a fresh copy of the list: it is created on
       * the first call, and later calls replace its items and notify. The photo holder is hidden
       * while the list is empty.
       */
      public void bindPhotos()
      {
          try {
              ArrayList<Document> items = new ArrayList<>();
              for (Document p : documents) { items.add(p);}
              if (grid_images.getAdapter() == null){grid_images.setAdapter(new PlacementAddLogFragment.ImageAdapter(getActivity(), items));}else{((PlacementAddLogFragment.ImageAdapter) grid_images.getAdapter()).items = items;((PlacementAddLogFragment.ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();}
              if (documents.size() > 0) { getView().findViewById(R.id.holder_photoes_grid).setVisibility(View.VISIBLE); } else {getView().findViewById(R.id.holder_photoes_grid).setVisibility(View.GONE); }
          } catch (Exception ex) {            optimus.AddError("PlacementAddLogFragment bindPhotos", ex.getMessage(), ex);}
      }

      /**
       * Turns a returned photo into a Document and redraws the grid. The fourth argument is 1 for
       * camera and 2 for gallery, and the visit arguments fall back to -1 and 0 when no visit is
       * open.
       */
      @Override
     public void onActivityResult(int requestCode, int resultCode, Intent data) {
          try {

               if (requestCode == 100) {
                    if (resultCode == Activity.RESULT_OK) {
                         Document document = DL_Documents.create_document_from_media(fileUri, optimus.getVisit() == null ? -1 : 9, optimus.getVisit() == null ? 0 : optimus.getVisit().VisitID, 1, 1, 101, "");
                         // A camera document is kept only if it has image bytes; gallery documents
                         // below are added without this check.
                         if ((document.image != null && document.image.length > 0)) {
                              documents.add(document);
                         }
                         // The grid is rebound even when no document was added.
                         bindPhotos();
                    }
               }

               if (requestCode == 200) {
                    if (resultCode == Activity.RESULT_OK) {
                         Document document = DL_Documents.create_document_from_media(data.getData(), optimus.getVisit() == null ? -1 : 9, optimus.getVisit() == null ? 0 : optimus.getVisit().VisitID, 2, 1, 101, "");documents.add(document);
                         bindPhotos();
                    }
               }
          } catch (Exception e) {
               optimus.AddError("PlacementAddLogFragment", e.getMessage(), e);
          }
     }

     /**
      * Grid adapter over a snapshot of documents. getItem returns the position, not the Document.
      */
     private class ImageAdapter extends BaseAdapter {
          private Context context;
          private ArrayList<Document> items;
          private LayoutInflater mInflater;

          public ImageAdapter(Context context, ArrayList<Document> items) {this.context = context;this.items = items;mInflater = LayoutInflater.from(context);}

          public int getCount() {return items.size();}

          public Object getItem(int position) {return position;}

          public long getItemId(int position) {return position;}

          @Override
          public View getView(final int position, View convertView, ViewGroup parent) {
               // A new view is inflated for each position, and convertView is not reused.
               View v = mInflater.inflate(R.layout.image_grid_item, parent, false);
               try {
                    if (items.get(position) != null && items.get(position).image != null && items.get(position).image.length > 0) {
                         // The check reads the snapshot items while the image is loaded from
                         // documents at the same index; the two line up because bindPhotos
                         // refreshes the snapshot after every change. Images are scaled to fit
                         // 240x240.
                         Glide.with(context).load(documents.get(position).image).apply(new RequestOptions().override(240, 240).fitCenter()).into((ImageView) v.findViewById(R.id.image_item));
                    }
                    // The position is stored as the tag so the long-press handler knows which
                    // document to remove.
                    v.findViewById(R.id.image_item).setTag(position);
                    v.findViewById(R.id.image_item).setOnLongClickListener(new View.OnLongClickListener() {
                         @Override
                         public boolean onLongClick(View v) {
                              try {

                                   // index is read when the dialog opens and is later used as the
                                   // position in documents.
                                   int index = (int) v.getTag();
                                   final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                   dialog.setContentView(R.layout.custom_dialog_remove);
                                   dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                   dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                   // Not cancelable, so it closes only through OK or Cancel.
                                   dialog.setCancelable(false);
                                   ((TextView) dialog.findViewById(R.id.title)).setText(R.string.text_4_05);
                                   dialog.findViewById(R.id.cmd_ok).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                             // Removing shifts later photos down one position, and
                                             // bindPhotos rebuilds the grid so each tag matches
                                             // its new position.
                                             documents.remove(index);bindPhotos();
                                             dialog.dismiss();
                                        }
                                   });
                                   dialog.findViewById(R.id.cmd_cancel).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                             dialog.dismiss();
                                        }
                                   });dialog.show();} catch (Exception ex) {optimus.AddError("PlacementAddLogFragment getView setOnLongClickListener", ex.getMessage(), ex);
                              }
                              // Returning false leaves the long press unconsumed.
                              return false;
                         }
                    });
               } catch (Exception e) {
                    optimus.AddError("PlacementAddLogFragment getView", e.getMessage(), e);
               }
               return v;
          }
     }

}
