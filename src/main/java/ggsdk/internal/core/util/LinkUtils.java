/*
 * Opens a link through an ACTION_VIEW intent in whichever app handles it.
 */
package ggsdk.internal.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class LinkUtils {
    private LinkUtils() {
    }

    /**
     * Opens the link in the app that handles it.
     */
    public static void openLink(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Android requires NEW_TASK to start an activity from a context that is not an Activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // If no app handles the link, ActivityNotFoundException reaches the caller.
        context.startActivity(intent);
    }
}
