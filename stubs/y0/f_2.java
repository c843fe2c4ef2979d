package y0;

/**
 * Stand-in for the statement interface of a decompiled SQLite support-library fragment.
 */
public interface f_2 extends d_2 {
    /** Executes an UPDATE or DELETE; returns the rows changed. */
    int y();

    /** Executes an INSERT; returns the new row id, or -1. */
    long m0();
}
