/*
 * Keeps an id, a phone and a mutable mode. Equality and hash use phone alone, so entries with
 * different ids or modes but one number are the same key in sets and maps, and two null phones are
 * equal too.
 */
package bean;

import java.util.Objects;

/**
 * A blocked phone number. mode holds bit 1 for calls and bit 2 for SMS. Entries are equal when
 * their numbers are, since the number is what the list and the store look them up by.
 */
public class BlacklistEntry {
    public int id;
    public String phone;
    public int mode;

    public BlacklistEntry(int id, String phone, int mode) {
        this.id = id;
        this.phone = phone;
        this.mode = mode;
    }

    public int getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Changing mode leaves equality and hash unchanged, so an entry stays findable in a hash set
     * after setMode.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlacklistEntry && Objects.equals(phone, ((BlacklistEntry) other).phone);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(phone);
    }
}
