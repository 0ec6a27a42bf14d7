package M;

/**
 * A key of the shared registry I.v0_2.
 */
public final class a_2 {
}
