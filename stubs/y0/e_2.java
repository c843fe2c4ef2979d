package y0;

/**
 * Stand-in for the query interface of a decompiled SQLite support-library fragment.
 */
public interface e_2 {
    /** Returns the query's SQL. */
    String l();

    /** Binds the query's arguments to the compiled program. */
    void B(d_2 program);
}
