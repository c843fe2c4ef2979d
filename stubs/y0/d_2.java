package y0;

/**
 * Stand-in for the program interface of a decompiled SQLite support-library fragment: binds
 * values to a compiled statement by 1-based index.
 */
public interface d_2 {
    void H(int index, double value);

    void close();

    void e0(int index, byte[] value);

    void U(int index, long value);

    void t(int index, String value);

    /** Binds null. */
    void E(int index);
}
