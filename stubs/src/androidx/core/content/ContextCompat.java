// Stand-in for androidx.core's ContextCompat (no registry here serves androidx): the one call
// the app makes, handed on to the framework Context.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    /**
     * Needs API 23, unlike androidx.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
