package lib.common.ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

/** A modal loading spinner with a message; one is shown at a time. */
public class LoadingDialog {

    private static ProgressDialog dialog;

    public static void show(Activity activity, String message) {
        // Closes any dialog still open first, so only one shows at a time and none is left open.
        dismiss();
        dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
