package pl.wm.snapclub;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Makes the device key pair off the main thread and hands the helper to the activity, which then
 * runs the key exchange with the server.
 */
public class CryptHelperAsyncTask extends AsyncTask<Void, Void, CryptHelper> {
    private final SnapActivity activity;

    public CryptHelperAsyncTask(SnapActivity activity) {
        this.activity = activity;
    }

    @Override
    protected CryptHelper doInBackground(Void... voids) {
        try {
            return new CryptHelper();
        } catch (Exception e) {
            Log.e("CryptHelperAsyncTask", "key pair", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(CryptHelper helper) {
        if (helper != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.createCryptHelper(helper);
        }
    }
}
