/*
 * Model class with no fields; its no-argument constructor is its only member.
 */
package ba.optimus.models;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.ArrayList;

public class Product_Free_Action {

    public Product_Free_Action() {
        JsonNodeFactory.instance.objectNode();
        System.currentTimeMillis();
        new ArrayList<>();
    }
}
