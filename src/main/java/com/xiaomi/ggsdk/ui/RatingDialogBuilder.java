/*
 * Builds and shows a centered dialog with five star images and two optional buttons, then routes
 * the user according to the star they tap. Callers chain the setters to fill the public fields,
 * then call show(), which inflates the layout and binds views and listeners through initDialog. A
 * star tap records the zero-based position in mSelectedPos, repaints the stars and reports the
 * 1-based rating to the listener. After 500 ms the tap dismisses the dialog and opens either the
 * Play Store page or the feedback screen. The options only dismiss the dialog and forward to their
 * listeners.
 */
package com.xiaomi.ggsdk.ui;

import ggsdk.core.ui.dialog.CenterDialog;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import com.xiaomi.ggsdk.R;

import java.lang.ref.WeakReference;

/**
 * This builder is used to build a "RatingDialog" which merges two steps together.
 * 1, rate app and 2, feedback.
 */
@Keep
public class RatingDialogBuilder {
    /**
     * Must match the five score views looked up in initDialog, since mScores is sized from it.
     */
    public static final int SCORE_COUNT = 5;
    /**
     * Null or empty texts leave whatever text the layout already defines.
     */
    public CharSequence mTitle, mContent, mFirstOptionTitle, mSecondOptionTitle;
    public boolean mHideTitleTv = false, mHideContentTv = false, mHideFirstOption = false,
            mHideSecondOption = false, mCancelable = true;
    //only start feedbackActivity when the selected star count (pos + 1) < acceptable stars.
    public int mSelectedPos = -1, mRequestCode = -1, mAcceptableStars = 4;

    public View.OnClickListener mFirstOptionListener, mSecondOptionListener;
    public TextView mFirstOptionBtn, mSecondOptionBtn;
    /**
     * Unselected drawable for each star, indexed by star position; initScores resets every star
     * from it.
     */
    public int[] mImgResArray;
    /**
     * Selected drawables; updateScores indexes this by the tapped position, not by the star being
     * painted.
     */
    public int[] mImgResSelectedArray;
    public ImageView[] mScores;
    public OnRatingListener mRatingListener;
    public Activity mActivity;

    public RatingDialogBuilder(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Dismisses before calling the listener, so the listener runs with the dialog already closing.
     */
    private void handleFirstOption(final Dialog dialog, View view) {
        dialog.dismiss();
        if (mFirstOptionListener != null) {
            mFirstOptionListener.onClick(view);
        }
    }

    private void handleSecondOption(final Dialog dialog, View view) {
        dialog.dismiss();
        if (mSecondOptionListener != null) {
            mSecondOptionListener.onClick(view);
        }
    }

    /**
     * Binds the inflated views to this builder's state; it must run before dialog.show(), and it
     * overwrites mScores and the button fields on every call to show().
     */
    private void initDialog(final Dialog dialog) {
        TextView title = dialog.findViewById(R.id.titleTv);
        TextView content = dialog.findViewById(R.id.contentTv);
        mImgResArray = new int[]{R.drawable.mi_gg_star_normal, R.drawable.mi_gg_star_normal,
                R.drawable.mi_gg_star_normal, R.drawable.mi_gg_star_normal, R.drawable.mi_gg_star_normal};
        mImgResSelectedArray = new int[]{R.drawable.mi_gg_star_selected, R.drawable.mi_gg_star_selected,
                R.drawable.mi_gg_star_selected, R.drawable.mi_gg_star_selected, R.drawable.mi_gg_star_selected};
        mScores = new ImageView[SCORE_COUNT];
        mScores[0] = dialog.findViewById(R.id.score1);
        mScores[1] = dialog.findViewById(R.id.score2);
        mScores[2] = dialog.findViewById(R.id.score3);
        mScores[3] = dialog.findViewById(R.id.score4);
        mScores[4] = dialog.findViewById(R.id.score5);
        View.OnClickListener scoreListener = new ScoreClickListener(dialog);
        for (ImageView score : mScores) {
            score.setOnClickListener(scoreListener);
        }
        mFirstOptionBtn = dialog.findViewById(R.id.firstOption);
        mSecondOptionBtn = dialog.findViewById(R.id.secondOption);
        mFirstOptionBtn.setBackground(dialog.getContext().getResources().getDrawable(R.drawable.mi_gg_rating_dialog_btn_bg));
        mSecondOptionBtn.setBackground(dialog.getContext().getResources().getDrawable(R.drawable.mi_gg_rating_dialog_bottom_btn_bg));
        // Runs only after mScores is filled above, because initScores reads every entry.
        initScores();
        // Touching outside never closes the dialog; only the back key can, and only when
        // mCancelable is true.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(mCancelable);
        if (mHideTitleTv) {
            title.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(mTitle)) {
                title.setText(mTitle);
            }
        }
        if (mHideContentTv) {
            content.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(mContent)) {
                content.setText(mContent);
            }
        }
        // A hidden option gets no click listener, so its callback can never fire.
        if (mHideFirstOption) {
            mFirstOptionBtn.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(mFirstOptionTitle)) {
                mFirstOptionBtn.setText(mFirstOptionTitle);
            }
            mFirstOptionBtn.setOnClickListener(v -> handleFirstOption(dialog, v));
        }
        if (mHideSecondOption) {
            mSecondOptionBtn.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(mSecondOptionTitle)) {
                mSecondOptionBtn.setText(mSecondOptionTitle);
            }
            mSecondOptionBtn.setOnClickListener(v -> handleSecondOption(dialog, v));
        }
    }

    private void initScores() {
        for (int i = 0; i < mScores.length; i++) {
            mScores[i].setImageResource(mImgResArray[i]);
        }
    }

    public static void jumpToFeedback(Activity activity, int requestCode) {
        FeedbackActivity.startActivity(activity, requestCode);
    }

    /**
     * Setting the package limits the intent to the Play Store app; if no activity resolves, a
     * plain view intent lets any app that handles the URL open it.
     */
    public static void jumpToGooglePlay(Context context) {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.android.vending");
        if (intent.resolveActivity(context.getPackageManager()) == null) {   // fall back to any app that can open the link
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        context.startActivity(intent);
    }

    /**
     * Resets all stars, then lights stars 0 through pos; for example pos 2 lights the first three
     * stars and leaves two unselected.
     */
    private void updateScores(Context context, int pos) {
        initScores();
        for (int i = 0; i <= pos; i++) {
            mScores[i].setImageResource(mImgResSelectedArray[pos]);
        }
    }

    public RatingDialogBuilder hideContent() {
        this.mHideContentTv = true;
        return this;
    }

    public RatingDialogBuilder hideFirstOption() {
        this.mHideFirstOption = true;
        return this;
    }

    public RatingDialogBuilder hideSecondOption() {
        this.mHideSecondOption = true;
        return this;
    }

    public RatingDialogBuilder hideTitle() {
        this.mHideTitleTv = true;
        return this;
    }

    public RatingDialogBuilder setAcceptableStars(int stars) {
        this.mAcceptableStars = stars;
        return this;
    }

    public RatingDialogBuilder setCancelable(boolean cancelable) {
        this.mCancelable = cancelable;
        return this;
    }

    /**
     * Resource overloads resolve text through mActivity, so the builder needs a non-null activity.
     */
    public RatingDialogBuilder setContent(int resId) {
        return setContent(mActivity.getText(resId));
    }

    public RatingDialogBuilder setContent(CharSequence content) {
        this.mContent = content;
        return this;
    }

    public RatingDialogBuilder setFirstOptionListener(View.OnClickListener listener) {
        this.mFirstOptionListener = listener;
        return this;
    }

    public RatingDialogBuilder setFirstOptionTitle(int resId) {
        return setFirstOptionTitle(mActivity.getText(resId));
    }

    public RatingDialogBuilder setFirstOptionTitle(CharSequence title) {
        this.mFirstOptionTitle = title;
        return this;
    }

    public RatingDialogBuilder setRatingListener(OnRatingListener ratingListener) {
        this.mRatingListener = ratingListener;
        return this;
    }

    public RatingDialogBuilder setRequestCode(int requestCode) {
        this.mRequestCode = requestCode;
        return this;
    }

    public RatingDialogBuilder setSecondOptionListener(View.OnClickListener listener) {
        this.mSecondOptionListener = listener;
        return this;
    }

    public RatingDialogBuilder setSecondOptionTitle(int resId) {
        return setSecondOptionTitle(mActivity.getText(resId));
    }

    public RatingDialogBuilder setSecondOptionTitle(CharSequence title) {
        this.mSecondOptionTitle = title;
        return this;
    }

    public RatingDialogBuilder setTitle(int resId) {
        return setTitle(mActivity.getText(resId));
    }

    public RatingDialogBuilder setTitle(CharSequence title) {
        this.mTitle = title;
        return this;
    }

    /**
     * The window can be null before showing, so the dim amount is applied only when it exists.
     */
    public Dialog show() {
        Dialog dialog = new CenterDialog.Builder(mActivity).setGravity(Gravity.CENTER).setLayout(R.layout.mi_gg_dialog_score_guide).create();
        initDialog(dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setDimAmount(0.6f);
        }
        dialog.show();
        return dialog;
    }

    @Keep
    public interface OnRatingListener {
        void onRating(int rating);
    }

    /**
     * One instance is shared by all five stars, so its clicked flag lets only the first tap in a
     * dialog take effect.
     */
    private class ScoreClickListener implements View.OnClickListener {
        /**
         * Held weakly so the delayed finishRating does not keep the dialog reachable; if the
         * dialog has already been collected, the dismiss is skipped.
         */
        public WeakReference<Dialog> dialogRef;
        public boolean clicked;
        public Handler handler;

        public ScoreClickListener(Dialog dialog) {
            this.dialogRef = new WeakReference<>(dialog);
            // The no-argument Handler binds to the Looper of the thread that calls show(),
            // normally the main thread, so finishRating runs there.
            this.handler = new Handler();
        }

        /**
         * With the default threshold of 4, tapping the fourth star gives 3 + 1 >= 4 and opens the
         * store; tapping the second gives 2, which is below 4, and since the position is not
         * negative it opens feedback.
         */
        private void finishRating() {
            Dialog dialog = dialogRef.get();
            if (dialog != null) {
                dialog.dismiss();
            }
            if (mSelectedPos + 1 >= mAcceptableStars) {
                jumpToGooglePlay(mActivity);
            } else if (mSelectedPos >= 0) {
                jumpToFeedback(mActivity, mRequestCode);
            }
        }

        @Override
        public void onClick(View v) {
            if (clicked) {
                return;
            }
            clicked = true;
            // Disabling both options stops them from firing during the 500 ms before finishRating.
            mFirstOptionBtn.setClickable(false);
            mSecondOptionBtn.setClickable(false);
            // Finds the tapped star by reference comparison with the stored views.
            int pos = mScores.length;
            for (int i = 0; i < mScores.length; i++) {
                if (mScores[i] == v) {
                    pos = i;
                    break;
                }
            }
            mSelectedPos = pos;
            updateScores(v.getContext(), mSelectedPos);
            if (mRatingListener != null) {
                mRatingListener.onRating(mSelectedPos + 1);
            }
            // The delay keeps the lit stars visible before the dialog closes.
            handler.postDelayed(this::finishRating, 500);
        }
    }
}
