package db.migration;

import kotlin.NotImplementedError;

import kotlin.jvm.internal.Intrinsics;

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
     * type throws NotImplementedError, so a subclass must override one of the overloads.
     */
    public void migrate(T0.a_2 connection) {
        Intrinsics.checkNotNullParameter(connection, "connection");
        if (!(connection instanceof O0.a_2)) {
            throw new NotImplementedError(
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
        Intrinsics.checkNotNullParameter(db, "db");
        throw new NotImplementedError(
                "Migration functionality with a SupportSQLiteDatabase (without a provided"
                        + " SQLiteDriver) requires overriding the migrate(SupportSQLiteDatabase)"
                        + " function."
        );
    }
}
