package com.xiaomi.ggsdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.TestService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    @Rule
    public TestService service = new TestService();
    public FeedbackActivity activity = Robolectric.setupActivity(FeedbackActivity.class);

    private void submit(String suggestion, String email) {
        assertFalse(activity.mSubmitBtn.isEnabled());
        activity.mSuggestionEt.setText(suggestion);
        activity.mEmailEt.setText(email);
        // The counter shows the intro text followed by the length out of 200; "More levels" gives
        // "(11/200)".
        assertEquals(activity.getString(R.string.mi_gg_feedback_intro) + "(" + suggestion.length() + "/200)",
                activity.mTextCountTv.getText().toString());
        assertTrue(activity.mSubmitBtn.isEnabled());
        activity.mSubmitBtn.performClick();
    }

    @Test
    public void submitFinishesWithTheFeedbackAsResult() {
        submit("More levels", "me@example.com");
        TestService.waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("More levels", data.getStringExtra("content"));
        assertEquals("me@example.com", data.getStringExtra("email"));
        service.waitForLog("feedback {content=More levels, email=me@example.com, packageName=com.xiaomi.ggsdk}");
    }

    @Test
    public void aFailedSubmitToastsAndCanBeSentAgain() {
        // With the server stopped, the submit request cannot connect.
        service.server.stop(0);
        submit("More levels", "");
        // The button stops accepting clicks while the request is pending and, per the assertions
        // below, becomes clickable again after the error toast.
        assertFalse(activity.mSubmitBtn.isClickable());
        TestService.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.mi_gg_network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.mSubmitBtn.isClickable());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyContentIsNotPosted() {
        assertFalse(FeedbackActivity.postFeedback("com.xiaomi.ggsdk", "", "me@example.com"));
        assertEquals("", service.log());
    }
}
