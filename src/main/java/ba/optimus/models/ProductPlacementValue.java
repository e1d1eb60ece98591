/*
 * Model class with no fields and only an empty no-argument constructor.
 */
package ba.optimus.models;

public class ProductPlacementValue {

    public ProductPlacementValue(){

    }

}
