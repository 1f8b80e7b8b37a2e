package com.xiaomi.ggsdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.ggsdk.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RatingDialogBuilderTest {
    public Activity activity = Robolectric.setupActivity(Activity.class);
    public List<Integer> ratings = new ArrayList<>();

    private Dialog rate(int stars) {
        Dialog dialog = new RatingDialogBuilder(activity).setRequestCode(7)
                .setRatingListener(ratings::add).show();
        int[] ids = {R.id.score1, R.id.score2, R.id.score3, R.id.score4, R.id.score5};
        // Star counts 1 to 5 map to score1 to score5 through ids[stars - 1]; a count outside that
        // range throws.
        dialog.findViewById(ids[stars - 1]).performClick();
        return dialog;
    }

    private static int imageOf(Dialog dialog, int id) {
        // Robolectric records which resource each drawable was created from, so star images are
        // compared by resource id.
        return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void fiveStarsOpenTheStorePage() {
        Dialog dialog = rate(5);
        assertEquals(List.of(5), ratings);
        // The dialog's follow-up is expected within 500 ms, so the looper's clock is advanced that
        // far before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The store URL carries the test app's package name as its id.
        assertEquals("https://play.google.com/store/apps/details?id=com.xiaomi.ggsdk", intent.getDataString());
    }

    @Test
    public void twoStarsFillTwoAndOpenFeedbackForResult() {
        Dialog dialog = rate(2);
        // Star 2 and below are expected to show the selected image, and star 3 onward the normal
        // one.
        assertEquals(R.drawable.mi_gg_star_selected, imageOf(dialog, R.id.score2));
        assertEquals(R.drawable.mi_gg_star_normal, imageOf(dialog, R.id.score3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(List.of(2), ratings);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FeedbackActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code passed to the builder is expected on the started feedback activity.
        assertEquals(7, started.requestCode);
    }

    @Test
    public void optionsAndTextsFollowTheBuilder() {
        List<View> clicked = new ArrayList<>();
        Dialog dialog = new RatingDialogBuilder(activity).hideTitle().hideSecondOption()
                .setFirstOptionTitle("Maybe later").setFirstOptionListener(clicked::add).show();
        TextView first = dialog.findViewById(R.id.firstOption);

        assertEquals(View.GONE, dialog.findViewById(R.id.titleTv).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.secondOption).getVisibility());
        assertEquals("Maybe later", first.getText().toString());
        assertEquals(activity.getString(R.string.mi_gg_rating_content),
                ((TextView) dialog.findViewById(R.id.contentTv)).getText().toString());
        first.performClick();
        // The first option's listener receives the clicked view itself.
        assertEquals(List.of(first), clicked);
        assertFalse(dialog.isShowing());
        // The first option dismisses the dialog without starting any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
