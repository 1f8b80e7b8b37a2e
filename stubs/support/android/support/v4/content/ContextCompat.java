/*
 * Stand-in for the support library's ContextCompat, which the registry serves only as an AAR that
 * Maven puts on no class path. It holds the one method that the library calls.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
