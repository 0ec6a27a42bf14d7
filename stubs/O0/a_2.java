package O0;

/**
 * Stand-in for the SQLite driver library's connection that wraps a database, held in T.
 */
public class a_2 implements T0.a_2 {
    public final U0.a_2 T;

    public a_2(U0.a_2 db) {
        this.T = db;
    }
}
