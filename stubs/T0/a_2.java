package T0;

/**
 * Stand-in for the SQLite driver library's connection type, which Migration.migrate takes.
 */
public interface a_2 {
}
