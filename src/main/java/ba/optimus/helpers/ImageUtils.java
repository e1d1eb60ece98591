/*
 * Declares a class with an empty body and only the default constructor.
 */
package ba.optimus.helpers;

public class ImageUtils
{
}
