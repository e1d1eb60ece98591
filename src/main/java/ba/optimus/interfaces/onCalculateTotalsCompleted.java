/*
 * Marker interface that declares no methods, so implementers take on no obligations.
 */
package ba.optimus.interfaces;

public interface onCalculateTotalsCompleted {

}
