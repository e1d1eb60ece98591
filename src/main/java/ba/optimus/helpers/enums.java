/*
 * Declares an empty public class with no fields or methods.
 */
package ba.optimus.helpers;

public class enums {
}
