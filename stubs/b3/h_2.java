package b3;

/**
 * Stand-in for the plug-in host's device orientation enum.
 */
public enum h_2 {
    PORTRAIT_UP,
    PORTRAIT_DOWN,
    LANDSCAPE_LEFT,
    LANDSCAPE_RIGHT
}
