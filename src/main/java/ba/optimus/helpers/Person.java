package ba.optimus.helpers;

import java.io.Serializable;

/**
 * An e-mail recipient, the token ContactsCompletionView holds (Serializable so the view can save
 * its tokens). toString() gives the name, which ArrayAdapter rows show. Two persons are equal when
 * their e-mail addresses are, so a view that disallows duplicates keeps one token per address.
 */
public class Person implements Serializable {

    private String name;
    private String email;

    public Person(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Person && (email == null ? ((Person) o).email == null : email.equals(((Person) o).email));
    }

    @Override
    public int hashCode() {
        return email == null ? 0 : email.hashCode();
    }
}
