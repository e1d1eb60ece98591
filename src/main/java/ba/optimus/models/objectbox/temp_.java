/*
 * Describes the temp entity to the ObjectBox runtime. Each Property gives a field's position,
 * model id and column name. The overridden methods hand the runtime the class, the property list,
 * the id getter and the cursor factory, and tempCursor reads its property ids from these same
 * fields.
 */
package ba.optimus.models.objectbox;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "temp". Can be used for QueryBuilder and for referencing DB names.
 */
public final class temp_ implements EntityInfo<temp> {

    // Leave initializers as is: they may be used for QueryBuilder, even in Java code
    public static final Class<temp> __ENTITY_CLASS = temp.class;
    public static final CursorFactory<temp> __CURSOR_FACTORY = new tempCursor.Factory();
    static final tempIdGetter __ID_GETTER = new tempIdGetter();
    /**
     * __INSTANCE must be created before the Property fields below, which pass it as their owner;
     * static fields initialize in order, so moving it after them would give each Property a null
     * entity.
     */
    public final static temp_ __INSTANCE = new temp_();
    /**
     * The second and third arguments are the position in __ALL_PROPERTIES and the model id; data
     * sits at position 3 with id 5, matching MyObjectBox.
     */
    public final static Property<temp> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property<temp> account_id = new Property<>(__INSTANCE, 1, 2, long.class, "account_id");
    public final static Property<temp> user_id = new Property<>(__INSTANCE, 2, 3, long.class, "user_id");
    public final static Property<temp> data = new Property<>(__INSTANCE, 3, 5, byte[].class, "data");
    public final static Property<temp>[] __ALL_PROPERTIES = new Property[]{
            id,
            account_id,
            user_id,
            data
    };
    public final static Property<temp> __ID_PROPERTY = id;

    @Override
    public Class<temp> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public Property<temp>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Property<temp> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<temp> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<temp> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return "temp";
    }

    /**
     * Must agree with entity id 1 in MyObjectBox.
     */
    public int getEntityId() {
        return 1;
    }

    public String getEntityName() {
        return "temp";
    }

    static final class tempIdGetter implements IdGetter<temp> {

        @Override
        public long getId(temp object) {
            // Reads the field directly, as tempCursor does, through package access.
            return object.id;
        }
    }


}
