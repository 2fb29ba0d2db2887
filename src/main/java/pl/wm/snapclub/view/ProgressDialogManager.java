package pl.wm.snapclub.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows one waiting dialog at a time, like AlertDialogManager does for alerts.
 */
public class ProgressDialogManager {

    private static final ProgressDialogManager INSTANCE = new ProgressDialogManager();
    private ProgressDialog dialog;

    public static ProgressDialogManager get() {
        return INSTANCE;
    }

    public void show(Context context) {
        dismiss();
        if (context == null) return;
        dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Safe when nothing shows or the dialog's window is already gone.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) {
                // the activity of the dialog has already been destroyed
            }
        }
        dialog = null;
    }
}
