/*
 * Model class with no fields and a single no-argument constructor.
 */
package ba.optimus.models;

import java.util.Date;

public class Route {
    public Route() {
        long time = new Date().getTime();
    }
}
