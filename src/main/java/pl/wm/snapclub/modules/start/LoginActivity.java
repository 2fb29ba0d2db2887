/*
 * Hosts the sign-in screens in one fragment container and starts with the login form. Back on the
 * login form asks whether to close the app. Back on any other fragment in the container uses the
 * default handling. Fragments call startMainActivity once a user is available, which replaces this
 * screen with the main one.
 */
package pl.wm.snapclub.modules.start;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import pl.wm.snapclub.R;
import pl.wm.snapclub.SnapActivity;
import pl.wm.snapclub.base.BaseActivity;
import pl.wm.snapclub.helpers.AlertDialogManager;

public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Shows the login form first, so onBackPressed finds a LoginFragment in the container
        // until another fragment replaces it.
        attach(LoginFragment.newInstance(), LoginFragment.TAG, true);
    }

    public void startMainActivity() {
        Intent myIntent = new Intent(getApplicationContext(), SnapActivity.class);
        // finish only schedules the close, so the following startActivity still runs, and back
        // from the main screen does not return to login.
        finish();
        startActivity(myIntent);
    }

    @Override
    public int getIdFragmentContainer() {
        return R.id.frafgment_container;
    }

    @Override
    public void onBackPressed() {
        // Looks only at the fragment currently in the container, not at the back stack.
        Fragment fragmentLogin = getSupportFragmentManager().findFragmentById(R.id.frafgment_container);
        if (fragmentLogin instanceof LoginFragment) {
            AlertDialogManager.get().show(this, getString(R.string.close_app), getCloseAppClickListener());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The listener ignores which, so any dialog button that reports a click through it closes the
     * activity.
     */
    @Override
    public DialogInterface.OnClickListener getCloseAppClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
    }


    /**
     * These toolbar setters are empty, so calls to set elevation, toolbar mode, title or subtitle
     * change nothing on this screen.
     */
    @Override
    public void setElevation(float elevation) {

    }

    @Override
    public void setBelowToolbarMode(boolean belowToolbarMode) {

    }


    @Override
    public void setTitle(String title) {

    }

    @Override
    public void setSubtitle(String subtitle) {

    }
}
