/*
 * Shows alert dialogs through one shared instance that keeps at most one dialog open at a time.
 * Every show method first dismisses the dialog it holds, then returns without showing anything if
 * the context is null. Otherwise it builds a themed, non-cancelable dialog whose buttons are the
 * only way to close it. The variants differ only in title, button labels and what the positive or
 * negative button runs.
 */
package pl.wm.snapclub.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import pl.wm.snapclub.R;

public class AlertDialogManager {

    /**
     * Eagerly created, so get never returns null and all callers share the dialog field below.
     */
    private static final AlertDialogManager INSTANCE = new AlertDialogManager();
    /**
     * Only the most recently shown dialog; an earlier one is closed before this is replaced.
     */
    private AlertDialog dialog;

    public static AlertDialogManager get() {
        return INSTANCE;
    }

    /**
     * The OK handler is empty because an AlertDialog button closes the dialog by itself after its
     * listener runs.
     */
    public void show(Context context, String message) {
        // Dismiss comes before the null check, so a call with a null context still closes the
        // current dialog.
        dismiss();
        if (context == null) return;

        dialog = new AlertDialog.Builder(context, R.style.AlertsDialogTheme)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The runnable is posted to the activity's UI thread when OK is pressed; a null runnable makes
     * OK just close the dialog.
     */
    public void show(final Activity activity, String message, final Runnable runnable) {
        dismiss();
        if (activity == null) return;

        dialog = new AlertDialog.Builder(activity, R.style.AlertsDialogTheme)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(runnable != null) activity.runOnUiThread(runnable);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Same as the runnable variant of show, plus a cancel button that only closes the dialog and
     * leaves the runnable unrun.
     */
    public void showActionNegative(final Activity activity, String message, final Runnable runnable) {
        dismiss();
        if (activity == null) return;

        dialog = new AlertDialog.Builder(activity, R.style.AlertsDialogTheme)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(runnable != null) activity.runOnUiThread(runnable);
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The given EditText becomes the dialog body; its text is not handed to the runnable, so the
     * caller must keep the reference to read it on OK.
     */
    public void showActionNegativeWithInput(final Activity activity, String message, final Runnable runnable, EditText editText) {
        dismiss();
        if (activity == null) return;

        dialog = new AlertDialog.Builder(activity, R.style.AlertsDialogTheme)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(runnable != null) activity.runOnUiThread(runnable);
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setView(editText)
                .setCancelable(false)
                .show();
    }

    public void show(Context context, String title, String message) {
        dismiss();
        if (context == null) return;

        dialog = new AlertDialog.Builder(context, R.style.AlertsDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The caller's listener handles OK; cancel only closes the dialog.
     */
    public void show(Context context, String message, DialogInterface.OnClickListener onClickListener) {
        dismiss();
        if (context == null) return;

        dialog = new AlertDialog.Builder(context, R.style.AlertsDialogTheme)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), onClickListener)
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The caller supplies the positive label and its listener; the negative button is always
     * labelled from the cancel string resource.
     */
    public void show(Context context, String title, String message, String positive, DialogInterface.OnClickListener onClickListener) {
        dismiss();
        if (context == null) return;

        dialog = new AlertDialog.Builder(context, R.style.AlertsDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, onClickListener)
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Like the previous variant, but with a caller-chosen negative label whose button still only
     * closes the dialog.
     */
    public void show(Context context, String title, String message, String positive, DialogInterface.OnClickListener onClickListener, String negative) {
        dismiss();
        if (context == null) return;

        dialog = new AlertDialog.Builder(context, R.style.AlertsDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, onClickListener)
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Both buttons take caller listeners; a null listener leaves that button only closing the
     * dialog.
     */
    public void show(Context context, String title, String message, String positive, DialogInterface.OnClickListener onClickListener, String negative, DialogInterface.OnClickListener negativeClickListener) {
        dismiss();
        if (context == null) return;

        dialog = new AlertDialog.Builder(context, R.style.AlertsDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, onClickListener)
                .setNegativeButton(negative, negativeClickListener)
                .setCancelable(false)
                .show();
    }

    /**
     * Title, message and button labels are literal Polish strings rather than resources; the first
     * button runs nothing beyond the default close, and the second calls dismiss explicitly, which
     * the button would do anyway.
     */
    public void showRegister(Context context) {
        dismiss();
        if (context == null) return;
        dialog = new AlertDialog.Builder(context, R.style.AlertsDialogTheme)
                .setTitle("Wymeldowano z klubu")
                .setMessage("W wyniku braku aktywności w aplikacji nastąpiło wymeldowanie.")
                .setPositiveButton("Zamelduj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The reference is cleared even when the dialog was already hidden, so a later call never acts
     * on a stale dialog.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

}
