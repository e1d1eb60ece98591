/*
 * Declares an empty public class with no fields or methods.
 */
package ba.optimus.models;

public class WorkingHour {
}
