/*
 * Holds one stored record: an id that tempCursor.put overwrites with the one the store assigns,
 * two long keys and a raw byte payload.
 */
package ba.optimus.models.objectbox;

import io.objectbox.annotation.Entity;

@Entity
public class temp {
    long id;
    long account_id;
    long user_id;
    byte[] data;

    public temp(){}

    public temp(long _id, long _account_id, long _user_id, byte[] _data)
    {
        id = _id;
        account_id = _account_id;
        user_id = _user_id;
        data = _data;
    }

    public byte[] getData()
    {
        return data;
    }
}
