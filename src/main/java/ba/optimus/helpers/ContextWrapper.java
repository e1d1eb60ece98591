/*
 * Context wrapper with no base context, which only subclasses or classes in the same package can
 * construct.
 */
package ba.optimus.helpers;

public class ContextWrapper extends android.content.ContextWrapper
{
    protected ContextWrapper()
    {
        super(null);
    }
}
