/*
 * Builds the ObjectBox store setup for the one entity "temp": getModel writes a binary model that
 * lists the entity's property ids and uids, and builder registers temp_.__INSTANCE, the runtime
 * description of the same entity, on a builder made from that model.
 */
package ba.optimus.models.objectbox;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.model.PropertyType;

public class MyObjectBox {

    /**
     * Callers finish the configuration and call build on the returned builder.
     */
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(temp_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // These record the highest ids used so far; the zeros for index and relation say that the
        // model has none of either.
        modelBuilder.lastEntityId(1, 1506449694009999881L);
        modelBuilder.lastIndexId(0, 0L);
        modelBuilder.lastRelationId(0, 0L);
        buildEntitytemp(modelBuilder);
        return modelBuilder.build();
    }

    private static void buildEntitytemp(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("temp");
        // Property ids 1, 2, 3 and 5 are declared and 4 is absent, so lastPropertyId names 5, the
        // highest one in use.
        entityBuilder.id(1, 1506449694009999881L).lastPropertyId(5, 3510951503373406980L);
        entityBuilder.property("id", PropertyType.Long).id(1, 2096269807991110483L).flags(129);
        entityBuilder.property("account_id", PropertyType.Long).id(2, 7685567521709323451L);
        entityBuilder.property("user_id", PropertyType.Long).id(3, 878699305367382523L);
        entityBuilder.property("data", PropertyType.ByteVector).id(5, 3510951503373406980L);
        entityBuilder.entityDone();
    }

}
