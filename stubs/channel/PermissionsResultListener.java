package channel;

/**
 * Stand-in for the plug-in host's permission result listener: returns true when it handled the
 * result.
 */
public interface PermissionsResultListener {
    boolean onPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
