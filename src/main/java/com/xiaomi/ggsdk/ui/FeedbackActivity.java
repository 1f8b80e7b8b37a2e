/*
 * Collects a feedback text and an optional email, posts them to a feedback service and returns
 * them to the calling activity. A caller opens it for a result through startActivity. Typing
 * updates a character counter and enables the submit button, and a submit turns clicks off and
 * runs SubmitTask on the thread pool. The task posts off the main thread; on success it sets
 * RESULT_OK with the values and finishes, and on failure it turns clicks back on and shows a
 * network error toast.
 */
package com.xiaomi.ggsdk.ui;

import ggsdk.internal.core.util.HttpClient;
import ggsdk.internal.core.util.Logger;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.ggsdk.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@Keep
public class FeedbackActivity extends Activity implements TextWatcher {
    public TextView mTextCountTv;
    public EditText mSuggestionEt;
    public EditText mEmailEt;
    public TextView mSubmitBtn;
    public int mFeedbackMaxLength = 0;

    /**
     * Holds the activity only weakly, so a running post does not keep a closed activity in memory.
     * onPostExecute drops the result if the activity is gone, finishing or destroyed.
     */
    private static class SubmitTask extends AsyncTask<Void, Object, Boolean> {
        public String packageName;
        public String content;
        public String email;
        public WeakReference<FeedbackActivity> activityRef;

        public SubmitTask(FeedbackActivity activity, String packageName, String content, String email) {
            this.activityRef = new WeakReference<>(activity);
            this.packageName = packageName;
            this.content = content;
            this.email = email;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            return postFeedback(packageName, content, email);
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            final FeedbackActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            if (result) {
                // "content" is always returned and "email" only when it was filled in, matching
                // the fields sent in the request.
                final Intent data = new Intent();
                data.putExtra("content", content);
                if (!TextUtils.isEmpty(email)) {
                    data.putExtra("email", email);
                }
                activity.setResult(RESULT_OK, data);
                activity.finish();
            } else {
                // submit button can be clicked to perform resubmit when post failed.
                activity.mSubmitBtn.setClickable(true);
                Toast.makeText(activity, R.string.mi_gg_network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mi_gg_activity_feedback);

        initViews();
    }

    public static void startActivity(Activity context, int requestCode) {
        // Returns silently when the caller is null, finishing or destroyed, so nothing is launched
        // and no result will arrive.
        if(null == context || context.isFinishing() || context.isDestroyed()) {
            return;
        }
        context.startActivityForResult(new Intent(context, FeedbackActivity.class), requestCode);
    }

    private void initViews() {
        mTextCountTv = findViewById(R.id.textCountTv);
        mSuggestionEt = findViewById(R.id.suggestionEt);
        mEmailEt = findViewById(R.id.emailEt);
        mSubmitBtn = findViewById(R.id.submitBtn);
        View backBtn = findViewById(R.id.backBtn);

        // Read before the first counter update so the counter shows the real limit; here the limit
        // is only displayed, not enforced.
        mFeedbackMaxLength = getResources().getInteger(R.integer.mi_gg_feedback_max_length);

        updateTextCountTv(0);
        backBtn.setOnClickListener(this::onBackClick);
        mSuggestionEt.addTextChangedListener(this);
        mSubmitBtn.setOnClickListener(this::onSubmitClick);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onSubmitClick(View view) {
        submit();
    }

    private void submit() {
        String packageName = getPackageName();
        String content = mSuggestionEt.getText().toString();
        String email = mEmailEt.getText().toString();

        // prevent duplicate clicks
        mSubmitBtn.setClickable(false);

        // Clicks stay off until onPostExecute turns them back on after a failure. On success the
        // activity finishes instead, and if the activity is already gone, nothing turns them back
        // on.
        new SubmitTask(this, packageName, content, email).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateTextCountTv(int textCount) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(getString(R.string.mi_gg_feedback_intro))
                .append(String.format(Locale.getDefault(), "(%d/%d)", textCount, mFeedbackMaxLength));
        mTextCountTv.setText(strBuilder);
    }

    public static boolean postFeedback(String packageName, String content, String email) {
        // Checked before any request is made; an empty email is allowed.
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(content)) {
            Logger.log("ggsdk-logger", Logger.format("package or feedback is missing!"));
            return false;
        }

        // Success is whatever isSuccess reports for the POST response, and every failure reaches
        // the user as the same network error toast.
        return HttpClient
                .post("https://feedback-service.example/games/feedback",
                        createRequestParams(packageName, content, email))
                .isSuccess();
    }

    public static Map<String, String> createRequestParams(String packageName, String content, String email) {
        Map<String, String> params = new HashMap<>();

        params.put("packageName", packageName);
        params.put("content", content);
        // An empty email is left out of the request rather than sent as an empty value.
        if (!TextUtils.isEmpty(email)) {
            params.put("email", email);
        }

        return params;
    }

    /**
     * Only afterTextChanged is used; the other two TextWatcher callbacks are left empty.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        if(null == editable) {
            return;
        }

        int textLength = editable.length();
        // This runs after every edit, including deletions down to zero, so the counter and the
        // enabled state follow the current length. setEnabled here and setClickable in submit are
        // separate switches: typing during a pending post re-enables the button, but clicks stay
        // off until a failure restores them.
        updateTextCountTv(textLength);
        // once there is text in mSuggestionEt, can submit
        mSubmitBtn.setEnabled(textLength > 0);
    }

}
