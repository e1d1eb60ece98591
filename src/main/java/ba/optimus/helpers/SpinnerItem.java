/*
 * Holds one spinner entry: an id, a display name and up to three optional strings (code, sup code
 * and data), each replaceable through its setter; toString returns the name, so list widgets that
 * render items with toString show it.
 */
package ba.optimus.helpers;

/**
 * Data model used for optimus spinners
 */
public class SpinnerItem {

    private Long _id;
    private String _name, _code, _sup_code, _data;

    public SpinnerItem() {
    }

    /**
     * Optional strings fill code, sup code and data in that order: one argument sets only the
     * code, arguments past the third are ignored, and missing ones stay null.
     */
    public SpinnerItem(Long ID, String Name, String... Code) {
        _id = ID;
        _name = Name;

        if (Code.length > 0) {
            _code = Code[0];
        }
        if (Code.length > 1) {
            _sup_code = Code[1];
        }
        if (Code.length > 2) {
            _data = Code[2];
        }
    }

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String mName) {
        _name = mName;
    }

    public String getCode() {
        return _code;
    }

    public void setCode(String mCode) {
        _code = mCode;
    }

    public String getSupCode() {
        return _sup_code;
    }

    public void setSupCode(String mSupCode) {
        _sup_code = mSupCode;
    }

    public String getData() {
        return _data;
    }

    public void setData(String mData) {
        _data = mData;
    }

    // to display object as a string in spinner
    public String toString() {
        return _name;
    }


}
