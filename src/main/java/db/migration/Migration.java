package db.migration;

import l3.f_2;

import z3.g_2;

public abstract class Migration {

    public final int startVersion;

    public final int endVersion;

    public Migration(
            int startVersion,
            int endVersion
    ) {
        this.startVersion = startVersion;
        this.endVersion = endVersion;
    }

    /**
     * Only O0.a_2 connections are unwrapped and passed to the db overload. Any other connection
     * type throws f_2, so a subclass must override one of the overloads.
     */
    public void migrate(T0.a_2 connection) {
        g_2.e(connection, "connection");
        if (!(connection instanceof O0.a_2)) {
            throw new f_2(
                    "Migration functionality with a provided SQLiteDriver requires overriding the"
                            + " migrate(SQLiteConnection) function."
            );
        }
        migrate(((O0.a_2) connection).T);
    }

    /**
     * Always throws, so a subclass reaching this path must override it.
     */
    public void migrate(U0.a_2 db) {
        g_2.e(db, "db");
        throw new f_2(
                "Migration functionality with a SupportSQLiteDatabase (without a provided"
                        + " SQLiteDriver) requires overriding the migrate(SupportSQLiteDatabase)"
                        + " function."
        );
    }
}
