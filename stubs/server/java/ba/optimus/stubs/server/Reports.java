// Stand-in for the app's backend (test and start-command use only, not part of the app): the online
// reports the stand-in server works out itself when the data file gives no answer for them, from the
// orders, clients, products and GPS points it holds (data file plus what the app uploaded).
package ba.optimus.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static ba.optimus.stubs.server.Backend.M;

final class Reports {

    static JsonNode answer(Backend b, String path, JsonNode q, JsonNode user) {
        switch (path) {
            case "reports/get_invoice_totals": return invoiceTotals(b, q, user);
            case "products/get_product_details": return productDetails(b, q);
            case "reports/get_client_order_history": return orderHistory(b, q);
            case "reports/get_reports_sales": return sales(b, q, false);
            case "products/get_client_assortments": return sales(b, q, true);
            case "gps/get_user_location": return userLocations(b);
            default: return null;
        }
    }

    /** Today's orders of the user: {total, grand_total, count, item_count}. */
    private static JsonNode invoiceTotals(Backend b, JsonNode q, JsonNode user) {
        double total = 0, grand = 0;
        long count = 0, items = 0;
        for (JsonNode o : orders(b, q.path("invoice_start_date").asLong(), q.path("invoice_end_date").asLong())) {
            if (o.has("c9") && !o.path("c9").asText().equals(user.path("user_id").asText())) continue;
            total += o.path("c17").asDouble();
            grand += o.path("c22").asDouble();
            count++;
            items += o.path("l0").size();
        }
        ObjectNode obj = M.createObjectNode();
        obj.put("total", total);
        obj.put("grand_total", grand);
        obj.put("count", count);
        obj.put("item_count", items);
        return Backend.status(200, "", obj);
    }

    /** The quantity of the product on the latest order of the delivery place. */
    private static JsonNode productDetails(Backend b, JsonNode q) {
        long product = q.path("product_id").asLong(), place = q.path("delivery_place_id").asLong(), latest = Long.MIN_VALUE;
        double quantity = 0;
        for (JsonNode o : orders(b, 0, 0)) {
            if (place > 0 && !(o.path("c8").asInt() == 18 && o.path("c10").asLong() == place)) continue;
            for (JsonNode it : o.path("l0"))
                if (it.path("c11").asLong() == product && o.path("c12").asLong() >= latest) {
                    latest = o.path("c12").asLong();
                    quantity = it.path("c13").asDouble();
                }
        }
        ObjectNode obj = M.createObjectNode();
        obj.put("last_quantity_ordered", quantity);
        obj.put("last_quantity_refunded", 0d);
        obj.put("last_date_of_refund", "");
        return Backend.status(200, "", obj);
    }

    /** The client's orders in the period with their items (Details) and per-product sums (Totals), as JSON strings. */
    private static JsonNode orderHistory(Backend b, JsonNode q) {
        Set<Long> allowed = null;
        for (String[] f : new String[][]{{"Product_Category", "CategoryID", "category_id"}, {"Product_Brand", "BrandID", "brand_id"}}) {
            long id = q.path(f[2]).asLong();
            if (id <= 0) continue;
            Set<Long> set = new HashSet<>();
            for (JsonNode c : b.rows("products/GET_Products", f[0]))
                for (JsonNode a : c.path("l0")) if (a.path(f[1]).asLong() == id) set.add(a.path("ProductID").asLong());
            if (allowed == null) allowed = set; else allowed.retainAll(set);
        }
        ArrayNode details = M.createArrayNode();
        Map<Long, ObjectNode> totals = new LinkedHashMap<>();
        for (JsonNode o : orders(b, q.path("start_date").asLong(), q.path("end_date").asLong())) {
            if (clientOf(b, o) != q.path("client_id").asLong()) continue;
            ObjectNode d = M.createObjectNode();
            d.put("OrderDate", o.path("c12").asLong());
            d.put("OrderID", o.path("c5").asLong());
            d.put("GrandTotal", o.path("c22").asDouble());
            d.put("Total", o.path("c17").asDouble());
            d.put("DiscountPercentage", o.path("c20").asDouble());
            ArrayNode items = d.putArray("Items");
            for (JsonNode it : o.path("l0")) {
                long product = it.path("c11").asLong();
                if (allowed != null && !allowed.contains(product)) continue;
                ObjectNode i = items.addObject();
                i.put("ProductName", it.path("c12").asText());
                i.put("ProductID", product);
                i.put("Quantity", it.path("c13").asDouble());
                i.put("GrandTotal", it.path("c7").asDouble());
                i.put("Total", it.path("c16").asDouble());
                i.put("DiscountPercentage", it.path("c0").asDouble());
                ObjectNode t = totals.computeIfAbsent(product, k -> i.deepCopy().put("Quantity", 0d).put("GrandTotal", 0d).put("Total", 0d));
                for (String k : new String[]{"Quantity", "GrandTotal", "Total"}) t.put(k, t.path(k).asDouble() + i.path(k).asDouble());
            }
            if (allowed == null || items.size() > 0) details.add(d);
        }
        ObjectNode obj = M.createObjectNode();
        obj.put("Details", details.toString());
        obj.put("Totals", M.createArrayNode().addAll(totals.values()).toString());
        return Backend.status(200, "", obj);
    }

    /**
     * Products sold in the period (0 = open) to the client / delivery place (0 = all): for the sales report
     * result[0] quantities and result[1] values as rows {Name, ProductID, Quantity}; for the client's
     * assortment obj rows {c0: product_id, c1: name, c2: quantity, c3: value}.
     */
    private static JsonNode sales(Backend b, JsonNode q, boolean assortment) {
        long client = q.path("ClientID").asLong(), place = q.path("DeliveryPlaceID").asLong();
        Map<Long, double[]> sums = new LinkedHashMap<>();
        Map<Long, String> names = new LinkedHashMap<>();
        for (JsonNode o : orders(b, q.path("startDate").asLong(), q.path("endDate").asLong())) {
            if (client > 0 && clientOf(b, o) != client) continue;
            if (place > 0 && !(o.path("c8").asInt() == 18 && o.path("c10").asLong() == place)) continue;
            for (JsonNode it : o.path("l0")) {
                double[] s = sums.computeIfAbsent(it.path("c11").asLong(), k -> new double[2]);
                s[0] += it.path("c13").asDouble();
                s[1] += it.path("c7").asDouble();
                names.put(it.path("c11").asLong(), it.path("c12").asText());
            }
        }
        if (assortment) {
            ArrayNode obj = M.createArrayNode();
            for (Map.Entry<Long, double[]> e : sums.entrySet())
                obj.addObject().put("c0", e.getKey()).put("c1", names.get(e.getKey())).put("c2", e.getValue()[0]).put("c3", e.getValue()[1]);
            return Backend.status(200, "", obj);
        }
        ObjectNode env = Backend.status(200, "", null);
        env.remove("obj");
        ArrayNode result = env.putArray("result");
        String[] setNames = {"Quantity", "Value"};
        for (int n = 0; n < 2; n++) {
            ObjectNode set = result.addObject();
            set.put("count", sums.size());
            set.put("name", setNames[n]);
            ArrayNode data = set.putArray("data");
            for (Map.Entry<Long, double[]> e : sums.entrySet())
                data.addObject().put("Name", names.get(e.getKey())).put("ProductID", e.getKey()).put("Quantity", e.getValue()[n]);
        }
        return env;
    }

    /** The last GPS point each user uploaded. */
    private static JsonNode userLocations(Backend b) {
        Map<String, JsonNode> last = new LinkedHashMap<>();
        for (JsonNode body : b.received("gps/POST_User_Location")) last.put(body.path("item").path("user_id").asText(), body.path("item"));
        ArrayNode obj = M.createArrayNode();
        for (JsonNode p : last.values()) {
            String name = "";
            for (JsonNode u : b.users())
                if (u.path("user_id").asText().equals(p.path("user_id").asText())) name = u.path("firstname").asText() + " " + u.path("lastname").asText();
            obj.addObject().put("user_id", p.path("user_id").asLong()).put("user_name", name).put("description", "")
                    .put("latitude", p.path("latitude").asLong()).put("longitude", p.path("longitude").asLong());
        }
        return Backend.status(200, "", obj);
    }

    /** Live orders (data file plus uploads) with order_date in [from, to]; to <= 0 means no end. */
    private static List<JsonNode> orders(Backend b, long from, long to) {
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode o : b.rows("orders/GET_Orders", "Orders")) {
            long t = o.path("c12").asLong();
            if (o.path("c1").asInt() != 1 && t >= from && (to <= 0 || t <= to)) list.add(o);
        }
        return list;
    }

    /** The client an order is for: item_id itself (option 38) or the client owning the delivery place (option 18). */
    private static long clientOf(Backend b, JsonNode o) {
        long item = o.path("c10").asLong();
        if (o.path("c8").asInt() == 38) return item;
        for (JsonNode c : b.rows("clients/GET_Clients", "Clients"))
            for (JsonNode dp : c.path("l0")) if (dp.path("c10").asLong() == item) return c.path("c8").asLong();
        return 0;
    }

    private Reports() { }
}
