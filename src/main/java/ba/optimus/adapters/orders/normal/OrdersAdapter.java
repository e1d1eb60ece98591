/*
 * Shows stored orders from a database cursor as list rows and attaches each row's actions.
 * bindView fills a row and puts an Info snapshot of that row on the avatar view's tag. The
 * listeners added in newView read that tag back. A tap opens an order view, a tap on the avatar
 * toggles multi-selection in selectedPositions, and a long press starts an action mode that edits,
 * copies, cancels, deletes, resets, deactivates, mails, turns into a proposal or prints the order
 * as a shared PDF. Writes go through DL_Orders and are followed by restartLoader on the host
 * fragment, so the cursor reloads.
 */
package ba.optimus.adapters.orders.normal;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Orders;
import ba.optimus.data.DL_Products;
import ba.optimus.fragments.mail.MailSendFragment;
import ba.optimus.fragments.orders.DialogOrderViewFragment;
import ba.optimus.fragments.orders.OrderViewFragment;
import ba.optimus.fragments.proposals.ProposalEditFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Form;
import ba.optimus.models.Order;
import ba.optimus.models.OrderItem;
import ba.optimus.models.Product;
import ba.optimus.models.Proposal;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

/**
 * CursorAdapter for order rows. newView inflates a row and wires every listener once, and bindView
 * refreshes that row's data each time a recycled view is reused for another cursor row.
 */
public class OrdersAdapter extends CursorAdapter {

	/**
	 * Built from the constructor's context and reused for every row inflation in newView.
	 */
	LayoutInflater mInflater;
	Context mContext;
	/**
	 * Host fragment, used after a delete, copy, cancel, reset or deactivate to call restartLoader
	 * when it is one of the two OrdersFragment types.
	 */
	Fragment mFragment;
	/**
	 * Holds the database _id values of rows picked through the avatar, not list positions.
	 * bindView checks it so that highlighting survives view recycling and scrolling.
	 */
	public ArrayList<Long> selectedPositions = new ArrayList<>();

	/**
	 * Cursor column indices. newView fills them and bindView reads them. A value of -1 would mean
	 * the column is missing from the cursor.
	 */
	int m_id = 0, mClientName, mDeliveryPlaceName, mColSync, mColTotal, mColOrderDate, mColGrandTotal, mColServerAttempts, mOrderID, mOrderStatusID;
	/**
	 * Row whose background was tinted on a long press. onDestroyActionMode restores it and clears
	 * this reference.
	 */
	View selected_view;

	/**
	 * Shared by all instances. Formats the date header and the printed dates with the default
	 * locale, for example "March 05, 2024".
	 */
	static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("MMMM dd, yyyy");
	/**
	 * 24-hour time of day, for example "14:05". Used in the row's top-right text and on the
	 * printout.
	 */
	static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

	/**
	 * Per-row snapshot made in bindView and stored on the avatar's tag. The long-press action mode
	 * reads it, so every action uses the ids, status, sync flag and server attempts of the row as
	 * it was last bound.
	 */
	static class Info {
		Long _id;
		Long OrderID;
		int OrderStatusID;
		int Sync;
		int ServerAttempts;
	}

	/**
	 * Keeps the context, which the listeners later cast to AppCompatActivity, and the host
	 * fragment for reloads. auto_requery is not passed on, and the two-argument super constructor
	 * is used.
	 */
	public OrdersAdapter(final Context context, Cursor c, Fragment pFragment, Boolean auto_requery) {

		super(context, c);

		mContext = context;
		mFragment = pFragment;

		mInflater = LayoutInflater.from(context);

	}

	/**
	 * Inflates a row, fills a ViewHolder and attaches the click, long-click and avatar-click
	 * listeners. The listeners look up row data through view tags when they fire, not when they
	 * are created, so they stay correct after the view is rebound to another row.
	 */
	@Override
	public View newView(final Context context, Cursor cursor, ViewGroup parent) {

		View v = mInflater.inflate(R.layout.list_item, parent, false);

		try {

			// Looks columns up by name only while m_id is 0 and then reuses the indices for later
			// rows and cursors. If "_id" is itself column 0, m_id stays 0 and the lookup simply
			// runs again for each new view.
			if (m_id == 0) {
				m_id = cursor.getColumnIndex("_id");
				mOrderID = cursor.getColumnIndex("order_id");
				mClientName = cursor.getColumnIndex("ClientName");
				mDeliveryPlaceName = cursor.getColumnIndex("DeliveryPlace");
				mColSync = cursor.getColumnIndex("sync");
				mOrderStatusID = cursor.getColumnIndex("order_status_id");
				mColOrderDate = cursor.getColumnIndex("order_date");
				mColGrandTotal = cursor.getColumnIndex("grand_total");
				mColTotal = cursor.getColumnIndex("total");
				mColServerAttempts = cursor.getColumnIndex("server_attempts");
			}

			// The holder caches the TextViews so bindView does not search the view tree on every
			// bind. It is stored as the row tag at the end of newView.
			ViewHolder holder = new ViewHolder();

			holder.lit_header = (TextView) v.findViewById(R.id.lit_header);
			holder.lit_avatar = (TextView) v.findViewById(R.id.lit_avatar);
			holder.lit_sub_text = (TextView) v.findViewById(R.id.lit_sub_text);
			holder.lit_sub_total = (TextView) v.findViewById(R.id.lit_sub_total);
			holder.lit_sup_text = (TextView) v.findViewById(R.id.lit_sup_text);
			holder.lit_sup_total = (TextView) v.findViewById(R.id.lit_sup_total);
			holder.lit_text = (TextView) v.findViewById(R.id.lit_text);
			holder.lit_total = (TextView) v.findViewById(R.id.lit_total);

			// A tap opens the order detail fragment on top of content_main and adds it to the back
			// stack. The fragment receives the row's database _id through the BaseColumns._ID
			// argument.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {

						// The holder is read at click time, so _id is whatever bindView last set
						// for this recycled view.
						ViewHolder holder = (ViewHolder) v.getTag();

						Fragment orderViewF = new OrderViewFragment();
						Fragment orderViewFA = new ba.optimus.fragments.orders.approvement.OrderViewFragment();

						Bundle bundle = new Bundle();
						bundle.putLong(BaseColumns._ID, holder._id);
						orderViewF.setArguments(bundle);
						orderViewFA.setArguments(bundle);

						// Users with access level 6 get the approvement variant of the view
						// fragment, and everyone else gets the default one. Both fragments are
						// built with the same bundle, but only one is committed.
						if (optimus.getUser_2().access_level_id == 6) {
							// Approvement
							((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.content_main, orderViewFA, "orderViewFragment").addToBackStack(null).commit();
						} else {
							// Default
							((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.content_main, orderViewF, "orderViewFragment").addToBackStack(null).commit();
						}

					} catch (Exception ex) {

						optimus.AddError("OrdersAdapter newView", ex.getMessage(), ex);
					}
				}
			});

			// A long press starts a contextual action mode for this row and tints the row until
			// the mode ends. It returns true so that the press does not also count as a tap.
			v.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {

					try {

						ViewHolder holder = (ViewHolder) v.getTag();

						// The Info that bindView placed on the avatar tag. Every menu action below
						// reads the row state from this object.
						final Info info = (Info) holder.lit_avatar.getTag();

						((AppCompatActivity) (mContext)).startActionMode(new ActionMode.Callback() {

							// Inflates context_menu_order. Returning true lets the action mode
							// start.
							@Override
							public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
								MenuInflater inflater = actionMode.getMenuInflater();
								inflater.inflate(R.menu.context_menu_order, menu);
								return true;
							}

							// Hides items that do not apply to this order's state. View is always
							// hidden. Deactivate stays hidden unless ServerAttempts is 3 or more.
							@Override
							public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

								try {

									actionMode.setTitle(mContext.getString(R.string.actions));

									menu.findItem(R.id.action_order_view).setVisible(false);
									menu.findItem(R.id.action_order_deactivate).setVisible(false);

									// A synced order (Sync 1) cannot be deleted or edited here,
									// and reset is also hidden once it has a positive server
									// OrderID. An unsynced order cannot be cancelled or turned
									// into a proposal.
									if (info.Sync == 1) {

										menu.findItem(R.id.action_order_delete).setVisible(false);
										menu.findItem(R.id.action_order_edit).setVisible(false);

										if (info.OrderID > 0) {
											menu.findItem(R.id.action_order_reset).setVisible(false);
										}

									} else {

										menu.findItem(R.id.action_order_cancel).setVisible(false);
										menu.findItem(R.id.action_create_proposal).setVisible(false);
									}

									// Shown for rows with ServerAttempts of 3 or more. bindView
									// marks these rows with the orange avatar.
									if (info.ServerAttempts >= 3) menu.findItem(R.id.action_order_deactivate).setVisible(true);

								} catch (Exception ex) {

									optimus.AddError("OrdersAdapter onPrepareActionMode", ex.getMessage(), ex);
								}

								return false;
							}

							// Runs the chosen action. Each branch logs its own failures and
							// finishes the action mode. Dialog-based actions finish the mode right
							// after showing the dialog, and the work itself happens in the
							// dialog's button handler.
							@Override
							public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

								try {

									switch (menuItem.getItemId()) {

										case R.id.action_order_send:

											try {

												// Check
												if (info._id == 0) return false;

												// Opens the mail dialog for this order. It passes
												// the local _id and OptionID 6 as the arguments that
												// MailSendFragment reads.
												Bundle bundle = new Bundle();
												bundle.putLong(BaseColumns._ID, info._id);
												bundle.putInt("OptionID", 6);

												// Show
												MailSendFragment mailSendFragment = MailSendFragment.newInstance();
												mailSendFragment.setArguments(bundle);
												mailSendFragment.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "mailSendFragment");

											} catch (Exception ex) {

												optimus.AddError("OrderAdapter action_order_send", ex.getMessage(), ex);
											}

											// Runs even when the mail dialog failed to open, so
											// the tinted row and the action bar are cleared in
											// both cases.
											actionMode.finish();

											return false;

										case R.id.action_order_view:

											actionMode.finish();

											return false;

										case R.id.action_order_info:

											try {

												// Check
												if (info._id == 0) return false;

												// Without a server OrderID there is nothing to fetch
												// remotely, so the user is told the info cannot be
												// accessed.
												if (info.OrderID == 0) {

													Notifications.showNotification(mContext, "", mContext.getString(R.string.info_cannot_be_accessed), 2);

													return false;
												}

												// The detail dialog needs the network, so the user
												// is warned and it is not opened when the device is
												// offline.
												if (!Common.isNetworkAvailable()) {

													Notifications.showNotification(mContext, "", mContext.getString(R.string.error_no_internet_access), 2);

													return false;
												}

												// Check
												if (mContext != null && mContext instanceof HomeActivity) {

													// Opens the server-side detail dialog only when the
													// adapter's context is a HomeActivity. It is keyed
													// by the server OrderID, not by the local _id.
													DialogOrderViewFragment dialogOrderViewFragment = DialogOrderViewFragment.newInstance();
													dialogOrderViewFragment.OrderID = info.OrderID;
													dialogOrderViewFragment.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "dialogOrderViewFragment");
												}

											} catch (Exception ex) {

												optimus.AddError("OrderAdapter action_order_info", ex.getMessage(), ex);
											}

											actionMode.finish();

											return false;

										// Loads the order into the global current-order slot and
										// opens the order editing activity. Orders with status 9
										// (the status the cancel action gives to reversal orders)
										// and rows without an _id are skipped.
										case R.id.action_order_edit:

											try {

												// Check
												if (info._id == 0 || info.OrderStatusID == 9) return false;

												// Another order is already held in optimus. A dialog
												// lets the user keep it or load this one before the
												// editor opens.
												if (optimus.getOrder() != null) {

													final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
													dialog.setContentView(R.layout.confirm_layout);
													dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
													dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

													((TextView) dialog.findViewById(R.id.title)).setText(R.string.active_order);
													((TextView) dialog.findViewById(R.id.text)).setText(R.string.question_about_active_order);
													((TextView) dialog.findViewById(R.id.btn_yes)).setText(R.string.discard);
													((TextView) dialog.findViewById(R.id.btn_no)).setText(R.string.continue_);

													// The button labelled with the discard string opens
													// the editor without touching optimus' current
													// order, so the previously held order is the one
													// shown. ORDER_MODEL 3 selects the
													// quantity-and-distributors activity.
													dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View view) {

															if (optimus.getUser_2().ORDER_MODEL != 3) {
																mContext.startActivity(new Intent(mContext, OrderActivity.class));
																dialog.dismiss();
															} else {
																mContext.startActivity(new Intent(mContext, ba.optimus.activities.orders.quantity_and_distributors.OrderActivity.class));
																dialog.dismiss();
															}
														}
													});

													// The button labelled continue replaces the held
													// order with this row's order and then opens the
													// same editor as above.
													dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View v) {

															try {

																// Set order
																optimus.setOrder(null);
																// The held order is cleared first and then replaced
																// with a fresh copy read from the database by local
																// _id.
																optimus.setOrder(DL_Orders.GET(info._id));

																if (optimus.getUser_2().ORDER_MODEL != 3) {
																	mContext.startActivity(new Intent(mContext, OrderActivity.class));
																	dialog.dismiss();
																} else {
																	mContext.startActivity(new Intent(mContext, ba.optimus.activities.orders.quantity_and_distributors.OrderActivity.class));
																	dialog.dismiss();
																}

															} catch (Exception ex) {

																optimus.AddError("OrderAdapter", ex.getMessage(), ex);
															}
														}
													});

													dialog.show();

												} else {

													// Set order
													optimus.setOrder(DL_Orders.GET(info._id));

													// ORDER_MODEL 3 chooses the
													// quantity-and-distributors editor, and every other
													// value chooses the default OrderActivity. The same
													// rule applies in both dialog handlers.
													if (optimus.getUser_2().ORDER_MODEL != 3) {
														mContext.startActivity(new Intent(mContext, OrderActivity.class));
													} else {
														mContext.startActivity(new Intent(mContext, ba.optimus.activities.orders.quantity_and_distributors.OrderActivity.class));
													}
												}

											} catch (Exception ex) {

												optimus.AddError("OrderAdapter action_order_edit", ex.getMessage(), ex);
											}

											actionMode.finish();

											return false;

										// Asks for confirmation, then marks the order as
										// deactivated through DL_Orders. The item is offered only
										// after 3 or more failed server attempts.
										case R.id.action_order_deactivate: {

											final Dialog dialog_deactivate = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
											dialog_deactivate.setContentView(R.layout.confirm_layout);
											dialog_deactivate.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
											dialog_deactivate.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

											((TextView) dialog_deactivate.findViewById(R.id.title)).setText(R.string.confirm);
											((TextView) dialog_deactivate.findViewById(R.id.text)).setText(R.string.question_about_deactivate_order);

											dialog_deactivate.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View view) {

													try {

														// The list is reloaded after the database write, so
														// the row's new state shows once the loader delivers
														// a fresh cursor.
														DL_Orders.Deactivate(info._id);

														// The adapter serves two host fragment types with
														// the same restartLoader call, so each type is
														// checked separately. Any other host is not
														// reloaded.
														if (mFragment instanceof ba.optimus.fragments.orders.normal.OrdersFragment) {

															// Reload
															((ba.optimus.fragments.orders.normal.OrdersFragment) mFragment).restartLoader();
														}

														if (mFragment instanceof ba.optimus.fragments.orders.quantity_and_distributor.OrdersFragment) {

															// Reload
															((ba.optimus.fragments.orders.quantity_and_distributor.OrdersFragment) mFragment).restartLoader();
														}

														Notifications.showNotification(mContext, mContext.getString(R.string.information), mContext.getString(R.string.deactivated), 0);

													} catch (Exception ex) {

														optimus.AddError("OrderAdapter Deactivate", ex.getMessage(), ex);
													}

													dialog_deactivate.dismiss();
												}
											});

											dialog_deactivate.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													dialog_deactivate.dismiss();
												}
											});

											dialog_deactivate.show();

											// The action mode closes right away while the dialog
											// stays on screen. The dialog's handlers still reach
											// info and mFragment through the enclosing final
											// references.
											actionMode.finish();

											return false;
										}

										// Deletes a local order after confirmation. The Sync check
										// is repeated inside the handler, so a synced row shows an
										// error instead of being deleted.
										case R.id.action_order_delete: {

											final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
											dialog.setContentView(R.layout.confirm_layout);
											dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
											dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

											((TextView) dialog.findViewById(R.id.title)).setText(R.string.confirm);
											((TextView) dialog.findViewById(R.id.text)).setText(R.string.question_about_deleted_order);

											dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View view) {

													try {

														// Only unsynced rows (Sync 0) are removed. This
														// matches onPrepareActionMode, which hides delete
														// for synced rows.
														if (info.Sync == 0) {

															DL_Orders.Delete(info._id);

															if (mFragment instanceof ba.optimus.fragments.orders.normal.OrdersFragment) {

																// Reload
																((ba.optimus.fragments.orders.normal.OrdersFragment) mFragment).restartLoader();
															}

															if (mFragment instanceof ba.optimus.fragments.orders.quantity_and_distributor.OrdersFragment) {

																// Reload
																((ba.optimus.fragments.orders.quantity_and_distributor.OrdersFragment) mFragment).restartLoader();
															}

															Notifications.showNotification(mContext, mContext.getString(R.string.information), mContext.getString(R.string.deleted), 0);

														} else {

															Notifications.showNotification(mContext, mContext.getString(R.string.error), mContext.getString(R.string.error), 1);
														}

													} catch (Exception ex) {

														optimus.AddError("OrderAdapter", ex.getMessage(), ex);
													}

													dialog.dismiss();
												}
											});

											dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													dialog.dismiss();
												}
											});

											dialog.show();

											actionMode.finish();

											return false;
										}

										// Resets a synced order that carries a negative server
										// OrderID, after confirmation. bindView draws such rows
										// with a red "!" avatar.
										case R.id.action_order_reset: {

											final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
											dialog.setContentView(R.layout.confirm_layout);
											dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
											dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

											((TextView) dialog.findViewById(R.id.title)).setText(R.string.confirm);
											((TextView) dialog.findViewById(R.id.text)).setText(R.string.question_about_reset_order);

											dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View view) {

													try {

														// The state is checked again at confirmation time.
														// Any other combination shows an error notification
														// and writes nothing.
														if (info.Sync == 1 && info.OrderID < 0) {

															DL_Orders.Reset(info._id);

															if (mFragment instanceof ba.optimus.fragments.orders.normal.OrdersFragment) {

																// Reload
																((ba.optimus.fragments.orders.normal.OrdersFragment) mFragment).restartLoader();
															}

															if (mFragment instanceof ba.optimus.fragments.orders.quantity_and_distributor.OrdersFragment) {

																// Reload
																((ba.optimus.fragments.orders.quantity_and_distributor.OrdersFragment) mFragment).restartLoader();
															}

															Notifications.showNotification(mContext, mContext.getString(R.string.information), mContext.getString(R.string.deleted), 0);

														} else {

															Notifications.showNotification(mContext, mContext.getString(R.string.error), mContext.getString(R.string.error), 1);
														}

													} catch (Exception ex) {

														optimus.AddError("OrderAdapter", ex.getMessage(), ex);
													}

													dialog.dismiss();
												}
											});

											dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													dialog.dismiss();
												}
											});

											dialog.show();

											actionMode.finish();

											return false;
										}

										// Saves a duplicate of the order as a new unsynced local
										// row dated now. The original row is left unchanged.
										case R.id.action_order_copy:

											try {

												final Dialog dialog_copy = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
												dialog_copy.setContentView(R.layout.confirm_layout);
												dialog_copy.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
												dialog_copy.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

												((TextView) dialog_copy.findViewById(R.id.title)).setText(R.string.confirm);
												((TextView) dialog_copy.findViewById(R.id.text)).setText(R.string.question_about_copy_order);

												dialog_copy.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View view) {

														try {

															// Check
															if (info._id == 0) {

																return;
															}

															// Get order
															Order order = DL_Orders.GET(info._id);

															// A missing or unsaved order (null or _id of 0) is
															// silently skipped, and the dialog is still
															// dismissed below.
															if (order != null && order._id > 0) { // Present

																// Copy Data
																long refOrderID = order.OrderID; // read before OrderID is zeroed
																// Zeroing _id and OrderID makes AddOrUpdate insert a
																// new row. A fresh uid and Sync 0 mark it as a
																// separate order that still has to be sent.
																order._id = 0L;
																order.OrderID = 0L;
																order.OrderStatusID = 1;
																order.uid = UUID.randomUUID().toString();
																order.Sync = 0; // Not Synced

																// Keeps the original gaps to delivery and payment.
																// For example, an order placed at T with delivery at
																// T + 2 days gets a delivery of now + 2 days.
																// OrderDate has to be overwritten last because both
																// lines subtract the old value.
																order.DeliveryDate = System.currentTimeMillis() + (order.DeliveryDate - order.OrderDate);
																order.PaymentDate = System.currentTimeMillis() + (order.PaymentDate - order.OrderDate);
																order.OrderDate = System.currentTimeMillis();

																// Tags the copy in its Relations JSON with Action
																// "Copy", the source server id, status 1 and zero
																// attempts. If the JSON cannot be parsed, the error
																// is logged and the copy is saved with the Relations
																// text unchanged.
																try {

																	// Format relations
																	JSONObject relations = new JSONObject(order.Relations);

																	relations.put("Action", "Copy");
																	relations.put("RefOrderID", Long.toString(refOrderID));
																	relations.put("OrderStatusID", 1);
																	relations.put("attempts", 0);

																	// set Relations
																	order.Relations = relations.toString();

																} catch (Exception ex) {

																	optimus.AddError("OrderAdapter", ex.getMessage(), ex);
																}

																// Stores the current position as fixed-point degrees
																// times 10^7. For example, latitude 43.8563 becomes
																// 438563000. The cast truncates any further digits.
																order.Latitude = (long) (optimus.get_current_location().getLatitude() * 1e7);
																order.Longitude = (long) (optimus.get_current_location().getLongitude() * 1e7);

																// A positive return from AddOrUpdate counts as
																// success, which triggers a list reload and a
																// success notice. Zero or less shows a generic
																// error.
																if (DL_Orders.AddOrUpdate(order, false) > 0) {

																	if (mFragment instanceof ba.optimus.fragments.orders.normal.OrdersFragment) {

																		// Reload
																		((ba.optimus.fragments.orders.normal.OrdersFragment) mFragment).restartLoader();
																	}

																	if (mFragment instanceof ba.optimus.fragments.orders.quantity_and_distributor.OrdersFragment) {

																		// Reload
																		((ba.optimus.fragments.orders.quantity_and_distributor.OrdersFragment) mFragment).restartLoader();
																	}

																	Notifications.showNotification(mContext, mContext.getString(R.string.information), mContext.getString(R.string.order_is_copied_successfully), 0);

																} else {

																	Notifications.showNotification(mContext, mContext.getString(R.string.error), mContext.getString(R.string.error), 1);
																}
															}

														} catch (Exception ex) {

															optimus.AddError("OrderAdapter action_order_copy", ex.getMessage(), ex);
														}

														dialog_copy.dismiss();
													}
												});

												dialog_copy.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														dialog_copy.dismiss();
													}
												});

												dialog_copy.show();

											} catch (Exception ex) {

												optimus.AddError("OrderAdapter action_order_copy", ex.getMessage(), ex);
											}

											actionMode.finish();

											return false;

										// Voids a synced order by saving a new unsynced reversal
										// order with status 9, negated amounts and a reference to
										// the original server id.
										case R.id.action_order_cancel:

											try {

												// Check
												if (info._id == 0) return false;

												// Get order
												Order order = DL_Orders.GET(info._id);

												// Nothing is written when the order cannot be loaded
												// or has no local _id.
												if (order != null && order._id > 0) { // Present

													// Runs before OrderID is zeroed below, so RefOrderID
													// records the original server id. A JSON failure is
													// logged, and the reversal is still saved without
													// the tag.
													try {

														// Format relations
														JSONObject relations = new JSONObject(order.Relations);

														relations.put("Action", "Void");
														relations.put("RefOrderID", Long.toString(order.OrderID));

														// set Relations
														order.Relations = relations.toString();

													} catch (Exception ex) {

														optimus.AddError("OrderAdapter", ex.getMessage(), ex);
													}

													// Copy Data
													order._id = 0L;
													// The reversal is inserted as a new local row with
													// status 9. All of its dates are set to now, because
													// it takes effect at the moment of cancellation.
													order.OrderID = 0L;
													order.OrderStatusID = 9;
													order.DOE = System.currentTimeMillis();
													order.OrderDate = System.currentTimeMillis();
													order.DeliveryDate = System.currentTimeMillis();
													order.PaymentDate = System.currentTimeMillis();
													order.Sync = 0; // Not Synced
													order.uid = UUID.randomUUID().toString();

													// Each line is negated so that the reversal cancels
													// the original. For example, quantity 5 and total
													// 100.00 become -5 and -100.00. Prices and discount
													// percentages keep their sign.
													for (OrderItem orderItem : order.items) {

														orderItem.Quantity = orderItem.Quantity * -1;
														orderItem.DiscountTotal = orderItem.DiscountTotal * -1;
														orderItem.Total = orderItem.Total * -1;
														orderItem.TaxTotal = orderItem.TaxTotal * -1;
														orderItem.GrandTotal = orderItem.GrandTotal * -1;
													}

													// Calculate
													order.DiscountTotal = order.DiscountTotal * -1;
													order.Total = order.Total * -1;
													order.TaxTotal = order.TaxTotal * -1;
													order.GrandTotal = order.GrandTotal * -1;

													// Records where the reversal was made, in the same
													// degrees-times-10^7 form as the copy action.
													order.Latitude = (long) (optimus.get_current_location().getLatitude() * 1e7);
													order.Longitude = (long) (optimus.get_current_location().getLongitude() * 1e7);

													// On success the list reloads, so the new reversal
													// row appears next to the original.
													if (DL_Orders.AddOrUpdate(order, false) > 0) {

														if (mFragment instanceof ba.optimus.fragments.orders.normal.OrdersFragment) {

															// Reload
															((ba.optimus.fragments.orders.normal.OrdersFragment) mFragment).restartLoader();
														}

														if (mFragment instanceof ba.optimus.fragments.orders.quantity_and_distributor.OrdersFragment) {

															// Reload
															((ba.optimus.fragments.orders.quantity_and_distributor.OrdersFragment) mFragment).restartLoader();
														}

														Notifications.showNotification(mContext, mContext.getString(R.string.information), mContext.getString(R.string.order_is_canceled_successfully), 0);

													} else {

														Notifications.showNotification(mContext, mContext.getString(R.string.error), mContext.getString(R.string.error), 1);
													}
												}

											} catch (Exception ex) {

												optimus.AddError("OrderAdapter action_order_cancel", ex.getMessage(), ex);
											}

											actionMode.finish();

											return false;

										// Builds a proposal form (option 34) from this order,
										// stores it as optimus' current form and opens
										// ProposalEditFragment to edit it. Nothing is written to
										// the database here.
										case R.id.action_create_proposal:

											try {

												// Check
												if (info._id == 0) return false;

												// Get order
												Order order = DL_Orders.GET(info._id);

												// Relations is parsed as JSON only to read
												// delivery_address. An order that fails to load or
												// has unparsable Relations ends in the catch below,
												// and no fragment is opened.
												JsonNode relations = optimus.mapperTemp.readTree(order.Relations);

												// New Form
												ObjectNode data = JsonNodeFactory.instance.objectNode();

												// Properties
												data.put("id", 0);
												data.put("parent_option_id", order.OptionID);
												data.put("parent_id", order.ItemID);
												// The parent name is the delivery place name, or the
												// client name when there is no delivery place, or an
												// empty string when there is neither.
												data.put("parent_name", order.delivery_place != null ? order.delivery_place.Name : order.client != null ? order.client.Name : "");
												data.put("description", order.Note);

												data.put("option_id", 34);

												data.put("proposal_date", order.OrderDate);
												// The proposal is valid for one day: 24 * 60 * 60 *
												// 1000 = 86,400,000 ms after the order date. The int
												// product fits easily before it is added to the
												// long.
												data.put("proposal_end", order.OrderDate + 24 * 60 * 60 * 1000);

												data.put("show_discount", false);
												data.put("locked", false);

												data.put("status", "new");
												data.put("ref_order", order.OrderID);
												// Falls back to an empty string when Relations has
												// no delivery_address key.
												data.put("delivery_address", relations.has("delivery_address") ? relations.get("delivery_address").asText() : "");

												Proposal proposal_data = new Proposal();

												// Copies each order line into the proposal with no
												// user discount and recomputes its totals from price
												// and quantity.
												for (OrderItem orderItem : order.items) {

													ObjectNode orderItem_data = JsonNodeFactory.instance.objectNode();
													orderItem_data.put("product_name", orderItem.ProductName);
													orderItem_data.put("product_id", orderItem.ProductID);
													orderItem_data.put("user_discount_percentage", 0);
													orderItem_data.put("quantity", orderItem.Quantity);
													orderItem_data.put("price_ws", orderItem.Price_WS);
													orderItem_data.put("price_rt", orderItem.Price_RT);
													orderItem_data.put("note", orderItem.Note);
													// Totals are price times quantity, ignoring the
													// order's discounts. For example, 2.50 × 4 gives
													// 10.00.
													orderItem_data.put("total_ws", orderItem.Price_WS * orderItem.Quantity);
													orderItem_data.put("total_rt", orderItem.Price_RT * orderItem.Quantity);

													proposal_data.items.add(orderItem_data);
												}

												// Proposal is serialized to a string and parsed
												// back, so the "data" field holds a JSON tree with
												// the items list and not the Java object.
												data.put("data", optimus.mapperTemp.readTree(optimus.mapperTemp.writeValueAsString(proposal_data)));

												// Set form
												Form form = new Form();
												// The form is marked active with the current time
												// and option 34. It is stored in optimus before the
												// fragment is added, so the fragment can read it
												// when it starts.
												form.active = true;
												form.data = data;
												form.doe = System.currentTimeMillis();
												form.option_id = 34;

												optimus.setForm(form);

												//----------------------------------------------------------------------------------------------------------
												// Set data
												Fragment proposalEditFragment = new ProposalEditFragment();

												((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.content_main, proposalEditFragment, "proposalEditFragment").addToBackStack(null).commit();

											} catch (Exception ex) {

												optimus.AddError("OrderAdapter action_order_send", ex.getMessage(), ex);
											}

											actionMode.finish();

											return false;

										// Renders the order onto A4 PDF pages, writes the file to
										// the app's external Downloads folder and offers to share
										// it through an e-mail chooser. The whole branch is
										// skipped below API 19.
										case R.id.btn_print:

											// PrintedPdfDocument and PrintAttributes need API 19
											// (KITKAT). On older devices the action only closes
											// the mode.
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

												PrintedPdfDocument document = null;

												try {

													// Create a PrintAttributes object
													PrintAttributes pa = new PrintAttributes.Builder()
															.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
															.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
															.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
															.build();

													// Create a new PrintedPdfDocument with the PrintAttributes
													document = new PrintedPdfDocument(mContext, pa);

													// Converts mils to PDF points with integer division
													// before scaling. ISO A4 is 8270 × 11690 mils, which
													// gives 8 × 72 = 576 by 11 × 72 = 792 points.
													int pageHeight = pa.getMediaSize().getHeightMils() / 1000 * 72; //points 1 Inch -> 72
													int pageWidth = pa.getMediaSize().getWidthMils() / 1000 * 72; //points 1 Inch -> 72

													// Page number given to each PageInfo. It is
													// increased only after each continuation page.
													int pageNumbers = 1;

													// Get order
													Order order = DL_Orders.GET(info._id);

													// Chooses which price is printed. 1 prints retail
													// (Price_RT), and any other value prints wholesale
													// (Price_WS). The default of 0 is kept when the
													// payment method or its price_type cannot be read.
													int OrderPriceType = 0;
													try {

														ObjectNode paymentMethodPrice = DL_Additional.GET_PaymentMethod(order.PaymentMethodID);

														// The payment method's "data" field holds JSON as
														// text, so it is parsed a second time to reach
														// price_type.
														if (paymentMethodPrice != null && paymentMethodPrice.get("data") != null && !TextUtils.isEmpty(paymentMethodPrice.get("data").asText())) {

															ObjectNode data = (ObjectNode) optimus.mapperTemp.readTree(paymentMethodPrice.get("data").asText());

															if (data.get("price_type") != null) {

																OrderPriceType = data.get("price_type").asInt();
															}
														}

													} catch (Exception ignored) {

													}

													// First page layout. var_rectangle is made visible
													// here only, so continuation pages built from the
													// same layout do not show it.
													View view = View.inflate(mContext, R.layout.activity_orders_printable_order, null);

													view.findViewById(R.id.var_rectangle).setVisibility(View.VISIBLE);

													((TextView) view.findViewById(R.id.lit_account_name)).setText(optimus.currentUser.account_name);

													((TextView) view.findViewById(R.id.lit_client_and_deliveryPlace)).setText((order.client != null ? order.client.Name : "") + (order.delivery_place != null ? " - " + order.delivery_place.Name : ""));
													((TextView) view.findViewById(R.id.lit_order_date)).setText(gDateFormatDataItem.format(new Date(order.OrderDate)) + " " + gDateFormatDateItemTime.format(new Date(order.OrderDate)));
													((TextView) view.findViewById(R.id.lit_order_id)).setText(Long.toString(order.OrderID));
													((TextView) view.findViewById(R.id.lit_info)).setText(optimus.currentUser.first_name + " " + optimus.currentUser.last_name);

													((TextView) view.findViewById(R.id.lit_delivery_date)).setText(gDateFormatDataItem.format(new Date(order.DeliveryDate)));
													((TextView) view.findViewById(R.id.lit_payment_date)).setText(gDateFormatDataItem.format(new Date(order.PaymentDate)));

													// Up to 20 items fit on one page together with the
													// totals block. Each item row shows the product code
													// and barcode looked up by ProductID.
													if (order.items.size() <= 20) {
														LinearLayout var_order_items = (LinearLayout) view.findViewById(R.id.var_order_items);
														LinearLayout var_order_items_header_printable = (LinearLayout) View.inflate(mContext, R.layout.activity_orders_printable_order_header_item, null);
														var_order_items.addView(var_order_items_header_printable);
														for (int j = 0; j < order.items.size(); j++) {
															Product orderItem_product = DL_Products.Get(order.items.get(j).ProductID);
															LinearLayout var_orders_printable_order_item = (LinearLayout) View.inflate(mContext, R.layout.activity_orders_printable_order_item, null);
															((TextView) var_orders_printable_order_item.findViewById(R.id.select_item)).setText(orderItem_product.Code + "   " + orderItem_product.Barcode);
															((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_name)).setText(order.items.get(j).ProductName);
															((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_quantity)).setText(String.format("%.2f", order.items.get(j).Quantity));
															((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_price)).setText(String.format("%.2f", OrderPriceType == 1 ? order.items.get(j).Price_RT : order.items.get(j).Price_WS));
															((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_discount_percentage)).setText(String.format("%.2f", order.items.get(j).DiscountPercentage));
															((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_total)).setText(String.format("%.2f", order.items.get(j).Total));
															((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_grand_total)).setText(String.format("%.2f", order.items.get(j).GrandTotal));

															var_order_items.addView(var_orders_printable_order_item);

														}

														view.findViewById(R.id.var_total_info).setVisibility(View.VISIBLE);
														((TextView) view.findViewById(R.id.lit_total_info_property)).setText(String.format("%.2f", order.Total));
														((TextView) view.findViewById(R.id.lit_total_info_discount)).setText(String.format("%.2f", DL_Orders.GET_Order_Discount(order)));
														((TextView) view.findViewById(R.id.lit_total_info_tax)).setText(String.format("%.2f", order.TaxTotal));
														((TextView) view.findViewById(R.id.lit_total_info_grand_total)).setText(String.format("%.2f", order.GrandTotal));

														// The view was never attached to a window, so it is
														// measured and laid out by hand to the page size
														// before it is drawn onto the page canvas.
														PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumbers).create();
														PdfDocument.Page mPage = document.startPage(pageInfo);
														view.measure(pageWidth, pageHeight);
														view.layout(0, 0, pageWidth, pageHeight);
														view.draw(mPage.getCanvas());
														document.finishPage(mPage);

													}
													// With more than 20 items, the first page holds rows
													// 0 to 19 and no totals. The remaining rows go on
													// continuation pages, and only the last of those
													// carries the totals.
													if (order.items.size() > 20) {
														// Same header and row building as the one-page case,
														// limited to the first 20 items, with var_total_info
														// left at its layout default.
														LinearLayout var_order_items = (LinearLayout) view.findViewById(R.id.var_order_items);
														LinearLayout var_order_items_header_printable = (LinearLayout) View.inflate(mContext, R.layout.activity_orders_printable_order_header_item, null);
														var_order_items.addView(var_order_items_header_printable);
														// Indices 0 to 19 always exist here, because this
														// branch runs only when there are more than 20
														// items.
														for (int j = 0; j < 20; j++) {
															Product orderItem_product = DL_Products.Get(order.items.get(j).ProductID);
															LinearLayout var_orders_printable_order_item = (LinearLayout) View.inflate(mContext, R.layout.activity_orders_printable_order_item, null);
															((TextView) var_orders_printable_order_item.findViewById(R.id.select_item)).setText(orderItem_product.Code + "   " + orderItem_product.Barcode);
															((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_name)).setText(order.items.get(j).ProductName);
															((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_quantity)).setText(String.format("%.2f", order.items.get(j).Quantity));
															((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_price)).setText(String.format("%.2f", OrderPriceType == 1 ? order.items.get(j).Price_RT : order.items.get(j).Price_WS));
															((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_discount_percentage)).setText(String.format("%.2f", order.items.get(j).DiscountPercentage));
															((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_total)).setText(String.format("%.2f", order.items.get(j).Total));
															((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_grand_total)).setText(String.format("%.2f", order.items.get(j).GrandTotal));

															var_order_items.addView(var_orders_printable_order_item);
														}

														// First page

														PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumbers).create();
														PdfDocument.Page mPage = document.startPage(pageInfo);
														view.measure(pageWidth, pageHeight);
														view.layout(0, 0, pageWidth, pageHeight);
														view.draw(mPage.getCanvas());
														document.finishPage(mPage);

														// Example with 60 items: (60 - 16) / 32 = 1, so k
														// runs 0 and 1. At k = 0, 40 items remain (more than
														// 27), so indices 20 to 51 are drawn. At k = 1, 8
														// remain, so indices 52 to 59 are drawn along with
														// the totals.
														for (int k = 0; k <= (order.items.size() - 16) / 32; k++) {
															// Each continuation page inflates a fresh copy of
															// the order layout. Only its item list and, on the
															// final page, its totals block are filled in.
															View child = View.inflate(mContext, R.layout.activity_orders_printable_order, null);
															LinearLayout var_order_items_printable = (LinearLayout) child.findViewById(R.id.var_order_items);
															LinearLayout var_order_items_header_printable_page = (LinearLayout) View.inflate(mContext, R.layout.activity_orders_printable_order_header_item, null);
															var_order_items_printable.addView(var_order_items_header_printable_page);
															// If the items left from index 20 + k·32 number 27
															// or fewer, they all go on this page together with
															// the totals. Otherwise at most 32 rows are drawn
															// and no totals.
															if ((order.items.size() - 20 - k * 32) <= 27) {

																for (int i = 20 + k * 32; i < order.items.size(); i++) {
																	Product orderItem_product = DL_Products.Get(order.items.get(i).ProductID);
																	LinearLayout var_orders_printable_order_item = (LinearLayout) View.inflate(mContext, R.layout.activity_orders_printable_order_item, null);
																	((TextView) var_orders_printable_order_item.findViewById(R.id.select_item)).setText(orderItem_product.Code + "   " + orderItem_product.Barcode);
																	((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_name)).setText(order.items.get(i).ProductName);
																	((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_quantity)).setText(String.format("%.2f", order.items.get(i).Quantity));
																	((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_price)).setText(String.format("%.2f", OrderPriceType == 1 ? order.items.get(i).Price_RT : order.items.get(i).Price_WS));
																	((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_discount_percentage)).setText(String.format("%.2f", order.items.get(i).DiscountPercentage));
																	((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_total)).setText(String.format("%.2f", order.items.get(i).Total));
																	((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_grand_total)).setText(String.format("%.2f", order.items.get(i).GrandTotal));
																	var_order_items_printable.addView(var_orders_printable_order_item);

																}

																child.findViewById(R.id.var_total_info).setVisibility(View.VISIBLE);
																((TextView) child.findViewById(R.id.lit_total_info_property)).setText(String.format("%.2f", order.Total));
																((TextView) child.findViewById(R.id.lit_total_info_discount)).setText(String.format("%.2f", DL_Orders.GET_Order_Discount(order)));
																((TextView) child.findViewById(R.id.lit_total_info_tax)).setText(String.format("%.2f", order.TaxTotal));
																((TextView) child.findViewById(R.id.lit_total_info_grand_total)).setText(String.format("%.2f", order.GrandTotal));
															} else {

																// The upper bound is capped at the list size, so a
																// page that would hold 32 rows never reads past the
																// last item.
																for (int i = 20 + k * 32; i < Math.min(20 + k * 32 + 32, order.items.size()); i++) {
																	Product orderItem_product = DL_Products.Get(order.items.get(i).ProductID);
																	// Same price rule as elsewhere: retail when
																	// OrderPriceType is 1, and wholesale otherwise.
																	double cijena;
																	if (OrderPriceType == 1) {
																		cijena = order.items.get(i).Price_RT;
																	} else {
																		cijena = order.items.get(i).Price_WS;

																	}

																	LinearLayout var_orders_printable_order_item = (LinearLayout) View.inflate(mContext, R.layout.activity_orders_printable_order_item, null);
																	((TextView) var_orders_printable_order_item.findViewById(R.id.select_item)).setText(orderItem_product.Code + "   " + orderItem_product.Barcode);
																	((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_name)).setText(order.items.get(i).ProductName);
																	((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_quantity)).setText(String.format("%.2f", order.items.get(i).Quantity));
																	((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_price)).setText(String.format("%.2f", cijena));
																	((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_discount_percentage)).setText(String.format("%.2f", order.items.get(i).DiscountPercentage));
																	((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_total)).setText(String.format("%.2f", order.items.get(i).Total));
																	((TextView) var_orders_printable_order_item.findViewById(R.id.lit_order_item_grand_total)).setText(String.format("%.2f", order.items.get(i).GrandTotal));
																	var_order_items_printable.addView(var_orders_printable_order_item);

																}

															}

															// Each continuation page is measured, laid out and
															// drawn the same way as the first page before
															// finishPage is called. A page has to be finished
															// before the next one is started.
															PdfDocument.PageInfo pageInfo2 = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumbers).create();
															PdfDocument.Page mPage2 = document.startPage(pageInfo2);
															child.measure(pageWidth, pageHeight);
															child.layout(0, 0, pageWidth, pageHeight);
															child.draw(mPage2.getCanvas());
															document.finishPage(mPage2);

															pageNumbers++;
														}
													}

													// Write the document content to the Outputsteam
													String fileName = "Order" + order.OrderID + ".pdf";
													// The file is named after the server OrderID, so
													// printing the same order again overwrites the
													// earlier PDF. FileOutputStream truncates the file
													// even when createNewFile finds it already there.
													File myDir = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
													// A write failure is logged below and nothing is
													// shared.
													try {
														// The stream is closed in finally whether or not
														// writeTo succeeds. An IOException reaches the outer
														// catch, which logs it and skips the share step.
														myDir.createNewFile();
														OutputStream os = new FileOutputStream(myDir);
														try {
															document.writeTo(os);
														} finally {
															os.close();
														}
													} catch (IOException e) {
														throw e;
													}
													Uri contentUri = null;
													if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
														contentUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".FileProvider", myDir);
													} else {
														contentUri = Uri.fromFile(myDir);
													}
													// Share the PDF by e-mail
													Intent intent = new Intent(Intent.ACTION_SEND);
													intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@vendor.example"});
													intent.putExtra(Intent.EXTRA_SUBJECT, "Vendor - PDF");
													intent.putExtra(Intent.EXTRA_TEXT,
															"");


													// The generic binary type lets the chooser list any
													// app that accepts a SEND stream, not just PDF
													// viewers.
													intent.setType("application/octet-stream");

													intent.putExtra(Intent.EXTRA_STREAM, contentUri);
													// The chooser starts after the document has been
													// written and closed, and close happens only in
													// finally, so the PDF is complete before another app
													// reads it.
													mContext.startActivity(Intent.createChooser(intent, "Send Email"));

												} catch (Exception ex) {

													optimus.AddError("OrderAdapter btn_print", ex.getMessage(), ex);
												} finally {

													// Closing the document releases its resources on
													// both success and failure, even when pages were
													// started but writing failed.
													if (document != null) document.close();
												}
											}

											actionMode.finish();

											return false;

										// Unknown items are not handled, and the action mode stays
										// open.
										default:
											return false;
									}

								} catch (Exception ex) {

									optimus.AddError("OrdersAdapter onActionItemClicked", ex.getMessage(), ex);
								}

								return false;
							}

							// Called when the mode ends by finish(), the back key or the done
							// button. It restores the tinted row to the normal background.
							@Override
							public void onDestroyActionMode(ActionMode actionMode) {

								if (selected_view != null) {

									selected_view.setBackgroundColor(mContext.getResources().getColor(R.color.background));
									selected_view = null;
								}
							}
						});

					} catch (Exception ex) {

						optimus.AddError("OrdersAdapter setOnLongClickListener", ex.getMessage(), ex);
					}

					// The row is tinted even when starting the action mode threw, because this
					// runs after the catch.
					selected_view = view;

					selected_view.setBackgroundColor(mContext.getResources().getColor(R.color.background_item_selected));

					return true;
				}
			});

			// A tap on the avatar toggles the row's membership in selectedPositions by database
			// _id and changes its background. A broadcast then tells listeners that the selection
			// changed.
			v.findViewById(R.id.lit_avatar).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					try {

						ViewHolder holder = (ViewHolder) v.getTag();

						// holder.selected mirrors whether _id is in selectedPositions. bindView
						// rebuilds both on every rebind, so a recycled view does not carry over
						// the previous row's selection.
						if (holder.selected) { // Selected

							for (int i=0; i<selectedPositions.size(); i++) {

								// Removes just the first matching _id and stops. Equals compares
								// Long values, not references.
								if (selectedPositions.get(i).equals(holder._id)) {

									selectedPositions.remove(i);

									break;
								}
							}

							holder.selected = false;
							v.setBackgroundColor(Color.parseColor("#FFFFFF"));

						} else {

							selectedPositions.add(holder._id);
							holder.selected = true;
							v.setBackgroundColor(Color.parseColor("#D3E3F5"));
						}

						// Sent after both select and deselect, so receivers can read
						// selectedPositions again to update counts or actions.
						Common.send_broadcast("LIST_ITEM_SELECTED", null, null);

					} catch (Exception ex) {

						optimus.AddError("OrdersAdapter newView", ex.getMessage(), ex);
					}
				}
			});

			// Stored last, so the holder exists before any listener can read it back through
			// getTag().
			v.setTag(holder);

		} catch (Exception ex) {

			optimus.AddError("OrdersAdapter newView", ex.getMessage(), ex);
		}

		return v;
	}

	/**
	 * Copies the cursor row into the holder's views and builds the Info snapshot for the
	 * long-press menu. It also restores the selection highlight and sets the avatar colour from
	 * status, attempts and server id.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		try {

			ViewHolder holder = (ViewHolder) view.getTag();

			// The client name feeds the main text and the two-letter avatar. A null name throws at
			// the length check below, and the exception is logged.
			String name = cursor.getString(mClientName);

			holder._id = (cursor.getLong(m_id));
			holder.ID = (cursor.getLong(mOrderID));
			holder.Name = name;

			holder.lit_text.setText(name);
			// Shows the server order id as text. A negative id also changes the avatar further
			// down.
			holder.lit_sup_text.setText(cursor.getString(mOrderID));
			holder.lit_sub_text.setText(cursor.getString(mDeliveryPlaceName));
			holder.lit_total.setText(Common.GenerateFormat(cursor.getDouble(mColGrandTotal)));
			holder.lit_sub_total.setText(Common.GenerateFormat(cursor.getDouble(mColTotal)));

			String date_temp2 = gDateFormatDataItem.format(new Date(cursor.getLong(mColOrderDate)));
			String PrevDate = null;

			// Shows a date header only on the first row of each calendar day. The cursor is moved
			// back to read the previous row's date and then forward again, so it is left on the
			// row being bound.
			if (cursor.getPosition() > 0) {

				if (cursor.moveToPrevious()) {
					PrevDate = gDateFormatDataItem.format(new Date(cursor.getLong(mColOrderDate)));
					cursor.moveToNext();
				}
			}

			// Dates are compared as formatted strings, so 09:00 and 17:30 on the same day share
			// one header. The first row, with PrevDate null, always shows its header.
			if (PrevDate != null && PrevDate.equals(date_temp2)) {

				holder.lit_header.setVisibility(View.GONE);

			} else {

				holder.lit_header.setVisibility(View.VISIBLE);
				holder.lit_header.setText(date_temp2);
			}

			String temp;

			// The avatar shows the first two characters of the name. For example, "Ana" gives
			// "An", while a one-character or empty name is shown whole.
			if (name.length() > 1) {

				temp = name.substring(0, 2);

			} else {

				temp = name;
			}

			holder.lit_avatar.setText(temp);

			// The avatar colour comes from order_status_id: 8 or 9 gives red, 4 green, 1 blue, 5
			// gold, and any other value gray. The checks below can override it.
			if (cursor.getInt(mOrderStatusID) == 8 || cursor.getInt(mOrderStatusID) == 9) {

				holder.lit_avatar.setBackgroundResource(R.drawable.circle_red);

			} else if (cursor.getInt(mOrderStatusID) == 4) {

				holder.lit_avatar.setBackgroundResource(R.drawable.circle_green);

			} else if (cursor.getInt(mOrderStatusID) == 1) {

				holder.lit_avatar.setBackgroundResource(R.drawable.circle_blue_rapture);

			} else if (cursor.getInt(mOrderStatusID) == 5) {

				holder.lit_avatar.setBackgroundResource(R.drawable.circle_gold);

			} else {

				holder.lit_avatar.setBackgroundResource(R.drawable.circle_gray);
			}

			// Three or more server attempts override the status colour with orange, the same
			// threshold that shows deactivate in the action mode.
			if (cursor.getInt(mColServerAttempts)>=3) {

				holder.lit_avatar.setBackgroundResource(R.drawable.circle_orange_url);
			}

			// Snapshot read later by the long-press menu. It is replaced on every bind, so the
			// menu always reflects the row as it was last bound.
			Info info = new Info();
			info._id = holder._id;
			info.OrderID = holder.ID;
			info.OrderStatusID = cursor.getInt(mOrderStatusID);
			info.Sync = cursor.getInt(mColSync);
			info.ServerAttempts = cursor.getInt(mColServerAttempts);

			holder.lit_avatar.setTag(info);

			view.setBackgroundColor(Color.parseColor("#FFFFFF"));
			holder.selected = false;

			// Every row is first reset to white and unselected, then re-highlighted if its _id is
			// in selectedPositions. This keeps recycled views from showing a stale highlight.
			for (int i = 0; i < selectedPositions.size(); i++) {

				if (selectedPositions.get(i).longValue() == holder._id.longValue()) {

					holder.selected = true;

					view.setBackgroundColor(Color.parseColor("#D3E3F5"));
					break;
				}
			}

			// A negative server order id takes precedence over every colour rule above, showing a
			// red avatar with "!" in place of the name letters.
			if (cursor.getLong(mOrderID) < 0) {

				holder.lit_avatar.setBackgroundResource(R.drawable.circle_red);
				holder.lit_avatar.setText("!");
			}

			// Source name and order time
			JsonNode sourceR = optimus.mapperTemp.readTree(cursor.getString(cursor.getColumnIndex("source")));
			// The "source" column holds JSON. When it has a name, that name is shown upper-cased
			// before the order time, for example "WEB  14:05". Otherwise only the time is shown.
			String mytext;
			mytext = sourceR.has("name") ? sourceR.get("name").asText().toUpperCase() + "  " : "";
			mytext += gDateFormatDateItemTime.format(new Date(cursor.getLong(mColOrderDate)));
			holder.lit_sup_total.setText(mytext);

		} catch (Exception ex) {

			optimus.AddError("OrdersAdapter bindView", ex.getMessage(), ex);
		}
	}
}
