package U0;

/**
 * Stand-in for the SQLite driver library's database type.
 */
public interface a_2 {
}
