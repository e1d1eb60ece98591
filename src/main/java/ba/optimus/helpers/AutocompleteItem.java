/*
 * Holds one autocomplete entry: an id, a display name and an optional code.
 */
package ba.optimus.helpers;

public class AutocompleteItem
{
	private Long _id;
    private String _name;
    private String _code;

    public AutocompleteItem(Long id, String name, String... code)
    {
        _id=id;
        _name=name;
        // The code argument is optional. Only its first value is kept, and with no value _code
        // stays null.
        if(code.length>0)
        {
            _code = code[0];
        }
    }

    public Long getId()
    {
        return _id;
    }

    public void setId(Long value)
    {
        _id=value;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String value)
    {
        _name=value;
    }

    public String getCode()
    {
        return _code;
    }
}
