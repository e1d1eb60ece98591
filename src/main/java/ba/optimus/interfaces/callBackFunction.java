/*
 * Single-method callback contract whose implementers perform a reload that takes no arguments and
 * returns nothing.
 */
package ba.optimus.interfaces;

public interface callBackFunction {
    public void reload();
}
