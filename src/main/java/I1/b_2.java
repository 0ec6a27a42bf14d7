package I1;

/**
 * An event that the store keeps. Its caller hands it in; it is compared by identity.
 */
public final class b_2 {
}
