package channel;

import android.content.Intent;

/**
 * Stand-in for the plug-in host's activity result listener: returns true when it handled the
 * result.
 */
public interface ActivityResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent intent);
}
