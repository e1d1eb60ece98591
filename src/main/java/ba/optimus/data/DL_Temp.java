package ba.optimus.data;

import ba.optimus.helpers.optimus;
import ba.optimus.models.Form;
import ba.optimus.models.Order;
import ba.optimus.models.Process;
import ba.optimus.models.Record;
import ba.optimus.models.Temp;
import ba.optimus.models.User;
import ba.optimus.models.Visit;
import ba.optimus.models.objectbox.temp;
import ba.optimus.models.objectbox.temp_;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.Query;

/**
 * Keeps the unfinished work of the logged-in user (the Temp with its order, form, visit, process
 * and record) in the ObjectBox store, one temp row per account and user, serialised with
 * optimus' mapperTemp. When the store cannot be opened, nothing is kept: Get returns null and
 * AddOrUpdate and Delete do nothing.
 */
public class DL_Temp {
    private static String className = "Temp";
    private static String methodName = "Temp";

    /**
     * Set once the store failed for want of its native library, so it is not tried again.
     */
    private static boolean store_unavailable = false;

    /**
     * The temp box, or null when there is no application or the store cannot be built (for
     * example where ObjectBox has no native library).
     */
    private static Box<temp> getBox() {
        try {
            if (store_unavailable || optimus.getInstance() == null)
                return null;
            BoxStore boxStore = optimus.getInstance().getBoxStore();
            return boxStore != null ? boxStore.boxFor(temp.class) : null;
        } catch (LinkageError e) {
            store_unavailable = true;
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The temp rows of the given account and user. The caller closes the query.
     */
    private static Query<temp> query(Box<temp> box, User user) {
        return box.query().equal(temp_.account_id, user.account_id).equal(temp_.user_id, user.id).build();
    }

    /**
     * The stored Temp of the logged-in user, or null when there is none, no user, or no store.
     */
    public static Temp Get() {
        methodName = "Get";
        Temp item = null;
        try {
            Box<temp> box = getBox();
            User user = optimus.getUser_2();
            if (box != null && user != null) {
                Query<temp> query = query(box, user);
                temp row = query.findFirst();
                query.close();
                if (row != null && row.getData() != null && row.getData().length > 0) {
                    item = optimus.readerTemp.readValue(row.getData());
                }
            }
        } catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
        }
        return item;
    }

    /**
     * Replaces the logged-in user's row with the given Temp.
     */
    public static void AddOrUpdate(Temp item) {
        methodName = "AddOrUpdate";
        try {
            Box<temp> box = getBox();
            User user = optimus.getUser_2();
            if (box != null && user != null && item != null) {
                byte[] data = optimus.writterTemp.writeValueAsBytes(item);
                Query<temp> query = query(box, user);
                query.remove();
                query.close();
                box.put(new temp(0, user.account_id, user.id, data));
            }
        } catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
        }
    }

    /**
     * Removes the logged-in user's row.
     */
    public static void Delete() {
        methodName = "Delete";
        try {
            Box<temp> box = getBox();
            User user = optimus.getUser_2();
            if (box != null && user != null) {
                Query<temp> query = query(box, user);
                query.remove();
                query.close();
            }
        } catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
        }
    }

    public static Order GET_Order() {
        Temp item = Get();
        return item != null ? item.order : null;
    }

    public static Form GET_Form() {
        Temp item = Get();
        return item != null ? item.form : null;
    }

    public static Visit GET_Visit() {
        Temp item = Get();
        return item != null ? item.visit : null;
    }

    public static Process GET_Process() {
        Temp item = Get();
        return item != null ? item.process : null;
    }

    public static Record GET_Record() {
        Temp item = Get();
        return item != null ? item.record : null;
    }
}
