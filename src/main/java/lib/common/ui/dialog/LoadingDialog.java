package lib.common.ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

/** A modal loading spinner with a message; one is shown at a time. */
public class LoadingDialog {

    private static ProgressDialog dialog;

    public static void show(Activity activity, String message) {
        dismiss();
        dialog = new ProgressDialog(activity);
        dialog.setOwnerActivity(activity);
        dialog.setMessage(message);
        dialog.show();
    }

    public static void dismiss() {
        // A dialog whose screen is gone has been removed with it, and dismissing it again would throw.
        if (dialog != null && !dialog.getOwnerActivity().isDestroyed()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
