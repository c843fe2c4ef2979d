package y0;

/**
 * Stand-in for the plain-SQL query of a decompiled SQLite support-library fragment: the SQL as
 * given, with no arguments to bind.
 */
public final class a_2 implements e_2 {
    public final String a;

    public a_2(String query) {
        this.a = query;
    }

    @Override
    public String l() {
        return a;
    }

    @Override
    public void B(d_2 program) {
    }
}
