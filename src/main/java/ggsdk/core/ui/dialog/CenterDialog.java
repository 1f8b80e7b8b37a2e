/*
 * The Builder collects the activity, a gravity (centered unless set) and a layout resource; create
 * makes the dialog, sets the layout and places the window. The title feature is removed in the
 * constructor, which runs before create calls setContentView.
 */
package ggsdk.core.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;

/**
 * A dialog with no title that shows one layout, its window at the given gravity.
 */
public class CenterDialog extends Dialog {
    public CenterDialog(Activity activity) {
        super(activity);
        // Android requires window features to be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        public Activity mActivity;
        public int mGravity = Gravity.CENTER;
        /**
         * Stays 0 unless setLayout is called; create passes it to setContentView as it is.
         */
        public int mLayoutId;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setGravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        public Builder setLayout(int layoutId) {
            mLayoutId = layoutId;
            return this;
        }

        public CenterDialog create() {
            CenterDialog dialog = new CenterDialog(mActivity);
            dialog.setContentView(mLayoutId);
            dialog.getWindow().setGravity(mGravity);
            return dialog;
        }
    }
}
