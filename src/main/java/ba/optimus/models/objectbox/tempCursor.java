/*
 * Writes temp objects into the native store. The nested Factory lets the store build this cursor
 * for a transaction, and put packs the fields into one native collect call and writes the returned
 * id back into the object.
 */
package ba.optimus.models.objectbox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for entity "temp".
 */
public final class tempCursor extends Cursor<temp> {
    static final class Factory implements CursorFactory<temp> {
        @Override
        public Cursor<temp> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new tempCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    private static final temp_.tempIdGetter ID_GETTER = temp_.__ID_GETTER;

    /**
     * Property ids are read once from temp_, so put passes the same numbers the model declares (2,
     * 3 and 5).
     */
    private static final int __ID_account_id = temp_.account_id.id;
    private static final int __ID_user_id = temp_.user_id.id;
    private static final int __ID_data = temp_.data.id;


    public tempCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, temp_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(temp entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(temp entity) {
        byte[] data = entity.data;
        // A null array goes in with property id 0, the same way the unused slots of the call are
        // passed, so no data value is written.
        int __id4 = data != null ? __ID_data : 0;
        long __assignedId = Cursor.collect313311(cursor, entity.id, 3,
                0, null, 0, null,
                0, null, __id4, data, __ID_account_id,
                entity.account_id,__ID_user_id,
                entity.user_id, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);

        // The store's id replaces the object's own, so an object put with id 0 comes back holding
        // the id it was given.
        entity.id = __assignedId;
        return __assignedId;
    }
}
