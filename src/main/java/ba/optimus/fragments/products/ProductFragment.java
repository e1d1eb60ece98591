/*
 * Shows one product's detail screen. The ID comes from the fragment arguments, and a background
 * task fetches the product through DL_Products.GET. Back on the UI thread it fills in the title,
 * code, prices, order statistics, stock, image and an HTML description. Only after the product and
 * its price list have arrived does it start a second task, which loads related products and
 * inflates one clickable row for each into a linear layout. Both tasks read the ProductID field
 * and the inflater set in onViewCreated, so those must be assigned before the first task is
 * started. Exceptions in either task are logged through optimus.AddError instead of being
 * rethrown.
 */
package ba.optimus.fragments.products;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.activities.products.ProductActivity;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Product;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.databind.JsonNode;

import java.text.SimpleDateFormat;

public class ProductFragment extends BaseFragment {
    /**
     * Stays 0 when no "ID" argument is given, and 0 is then the ID passed to DL_Products.GET and
     * DL_Products.GET_Related.
     */
    Long ProductID = 0L;

    LayoutInflater mInflater;
    /**
     * Used only for the last order date. SimpleDateFormat.format accepts a Number and treats it as
     * epoch milliseconds, so OrderLastDate is shown as day.month.year.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_catalog_item, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Checking get("ID") first keeps the default when the key is absent instead of relying on
        // getLong's fallback.
        if (getArguments() != null && getArguments().get("ID") != null) {
            ProductID = getArguments().getLong("ID");
        }

        // Kept in a field because LongTaskRelated.onPostExecute inflates its rows with it after
        // this method has returned.
        mInflater = LayoutInflater.from(getActivity());
        // Running on the thread-pool executor lets this task run alongside other AsyncTasks
        // instead of queueing behind them on the default serial executor.
        new DetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the product off the UI thread and binds it to the views in onPostExecute.
     */
    private class DetailsTask extends AsyncTask<Void, Void, Product> {
        Product product;
        public DetailsTask() {
        }

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Product doInBackground(Void... params) {
            try {
                product = DL_Products.GET(ProductID);

            } catch (Exception e) {
                // On failure the product field stays null, so onPostExecute skips all binding and
                // the related-products task never starts.
                optimus.AddError("ProductFragment", e.getMessage(), e);
            }

            return product;
        }

        @Override
        protected void onPostExecute(Product Product) {
            try {
                // A product without a PriceList is treated like a missing product: nothing is
                // shown and no related products are loaded.
                if (Product != null && Product.PriceList != null) {

                    // Started before the views are filled, so the related list loads while this
                    // method is still binding the fields below.
                    new LongTaskRelated().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    ((TextView) getView().findViewById(R.id.title)).setText(Product.Name);
                    ((TextView) getView().findViewById(R.id.code)).setText(Product.Code);

                    TextView discount = ((TextView) getView().findViewById(R.id.discount));

                    TextView price = ((TextView) getView().findViewById(R.id.price));
                    TextView price_ws = ((TextView) getView().findViewById(R.id.price_ws));

                    TextView ordCnt = ((TextView) getView().findViewById(R.id.order_count));
                    TextView ordTot = ((TextView) getView().findViewById(R.id.order_total));
                    TextView ordDate = ((TextView) getView().findViewById(R.id.order_date));

                    TextView ordStock = ((TextView) getView().findViewById(R.id.stock));

                    ImageView img = ((ImageView) getView().findViewById(R.id.image));
                    WebView desc = ((WebView) getView().findViewById(R.id.desc));

                    //GET DATA
                    data_fetcher.load_from_response(getActivity(), img, optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + Product.ProductID + ",\"option_id\":4,\"h\":0,\"w\":0,\"transparent\":true}");

                    //DISCOUNT
                    price.setText(Common.GenerateFormat(Product.PriceList.Price_WS_BASE));

                    // The discount label is set only for a positive percentage. For example, 10
                    // percent with a wholesale price of 90 gives "-", formatted 10, "%", then
                    // formatted 90 in parentheses. Otherwise the label keeps its layout text.
                    if (Product.PriceList.DiscountPerecentage > 0) {
                        discount.setText("-" + Common.GenerateFormat(Product.PriceList.DiscountPerecentage) + "%" + " (" + Common.GenerateFormat(Product.PriceList.Price_WS) + ")");
                    }
                    price_ws.setText(Common.GenerateFormat(Product.PriceList.Price_WS));

                    //ORDER
                    ordTot.setText(Html.fromHtml(getString(R.string.label_total) + ": <b>" + Common.GenerateFormat(Product.OrderTotal) + "</b>"));
                    // Html.fromHtml renders the value in bold after the localized label. The count
                    // is printed as a plain integer, not through Common.GenerateFormat.
                    ordCnt.setText(Html.fromHtml(getString(R.string.label_order_count) + ": <b>" + Integer.toString(Product.OrderCount) + "</b>"));

                    //STOCK
                    ordStock.setText(Html.fromHtml(getActivity().getString(R.string.label_stock) + ": <b>" + Double.toString(Product.UnitsInStock) + "</b>"));

                    // A date of 0 or less means no previous order, and the date field then keeps
                    // its layout text.
                    if (Product.OrderLastDate > 0)
                        ordDate.setText(Html.fromHtml(getActivity().getString(R.string.label_last) + ": <b>" + df.format(Product.OrderLastDate) + "</b>"));

                    // A null base URL with the "text/html" type and utf-8 encoding renders
                    // Product.Content as a standalone HTML page.
                    desc.loadDataWithBaseURL(null, Product.Content, "text/html", "utf-8", null);

                }
            } catch (Exception ex) {
                // Any exception while binding is logged here, and the fields after the failing
                // line stay unfilled.
                optimus.AddError("Product", ex.getMessage(), ex);
            }
        }
    }

    /**
     * Loads the related products into a MatrixCursor in the background, then inflates one catalog
     * row per cursor row into ll_related_products.
     */
    private class LongTaskRelated extends AsyncTask<String, Void, Cursor> {

        LinearLayout ll_related_products;
        @Override
        protected void onPreExecute() {
            // The container is looked up on the UI thread before doInBackground runs, so the
            // background step never touches the view tree.
            ll_related_products = getView().findViewById(R.id.ll_related_products);
        }
        @Override
        protected Cursor doInBackground(String... params) {
            // The product's related products (DL_Products.GET_Related) as the rows read below.
            MatrixCursor related = new MatrixCursor(new String[]{"url", "file_name", "product_id", "name"});
            // The url and file_name values keep a JSON null as a Java null, so onPostExecute can
            // test them with isNull. The product_id and name values are always stored as text.
            for (JsonNode product : DL_Products.GET_Related(ProductID))
                related.addRow(new Object[]{product.get("url").isNull() ? null : product.get("url").asText(), product.get("file_name").isNull() ? null : product.get("file_name").asText(), product.get("product_id").asText(), product.get("name").asText()});
            return related;
        }
        @Override
        protected void onPostExecute(Cursor result) {
            try {
                // An empty cursor adds no rows, and the container keeps whatever it already held.
                if(result!=null && result.getCount()>0){

                    while (result.moveToNext()) {
                        View product_catalog_item = mInflater.inflate(R.layout.li_product_catalog, ll_related_products, false);

                        // The url column is tried first and the file_name column second. When both
                        // are present, the second Glide load targets the same ImageView, and Glide
                        // replaces the first request with it.
                        if(!result.isNull(result.getColumnIndex("url"))) {
                            if (!result.getString(result.getColumnIndex("url")).equals("")) {
                                Glide.with(ProductFragment.this.getActivity().getBaseContext())
                                        .load(result.getString(result.getColumnIndex("url")))
                                        .into((ImageView) product_catalog_item.findViewById(R.id.picture));
                            }
                        }
                        if(!result.isNull(result.getColumnIndex("file_name"))) {
                            if (!result.getString(result.getColumnIndex("file_name")).equals("")) {
                                // The image address is built from URL_Image, the user's
                                // account_id, "/Products/", the row's product_id, "/Documents/"
                                // and the file name.
                                Glide.with(ProductFragment.this.getActivity().getBaseContext())
                                        .load(optimus.URL_Image + optimus.getUser_2().account_id+"/Products/"+result.getString(result.getColumnIndex("product_id"))+"/Documents/" +
                                                result.getString(result.getColumnIndex("file_name")))
                                        .into((ImageView) product_catalog_item.findViewById(R.id.picture));
                            }

                        }
                        ((TextView)product_catalog_item.findViewById(R.id.lit_title)).setText(result.getString(result.getColumnIndex("name")));
                        // The content description carries the product ID so the click handler can
                        // read it back with Long.parseLong.
                        product_catalog_item.setContentDescription(result.getString(result.getColumnIndex("product_id")));
                        product_catalog_item.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                Intent intent = new Intent(ProductFragment.this.getActivity(), ProductActivity.class);
                                intent.putExtra("ID", Long.parseLong(view.getContentDescription().toString()));
                                getActivity().startActivity(intent);
                                // Finishing the current activity replaces this product screen with
                                // the related product's screen instead of stacking them.
                                getActivity().finish();
                            }
                        });
                        ll_related_products.addView(product_catalog_item);
                    }
                    // The cursor is closed only after every row has been inflated and added.
                    result.close();
                }
            } catch (Exception ex) {
                optimus.AddError("Product Catalog Item", ex.getMessage(), ex);
            }
        }
    }

}
