/*
 * Mutable name and number pair. The number is fixed at construction and only the name can be
 * replaced, as ContactLoader does for SMS senders it finds in the address book.
 */
package model;

/**
 * A name and phone number offered by a contact picker. The name may be empty when the number is
 * not in the address book.
 */
public class Contact {

    private String name;

    private String phone;

    public Contact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }
}
