/*
 * Base activity that hosts fragments in one container and routes each back press according to the
 * back-press type of the fragment currently in that container. Every startActivity and finish call
 * is followed by a fade transition. Fragments register themselves as the back-press handler from
 * BaseFragment.onCreate, so type 2 asks the fragment that registered last. attach and
 * clearAndAttach manage the fragment back stack. doubleBackPress goes back twice and then runs an
 * optional refresh callback.
 */
package pl.wm.snapclub.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import pl.wm.snapclub.R;
import pl.wm.snapclub.helpers.AlertDialogManager;
import pl.wm.snapclub.interfaces.ActionBarsInterface;
import pl.wm.snapclub.interfaces.OnBackPressInterface;
import pl.wm.snapclub.interfaces.RefreshInterface;

public abstract class BaseActivity extends AppCompatActivity implements ActionBarsInterface {


    /**
     * Set by the fragment that registered last in its onCreate; within this class it is read only
     * for back-press type 2.
     */
    protected OnBackPressInterface onBackPressInterface;

    /**
     * Returns the activity itself, because it implements ActionBarsInterface; fragments fetch it
     * in onCreate.
     */
    public ActionBarsInterface getActionBarInterface() {
        return this;
    }

    /**
     * dostarczamy id kontenera frame_container lub coś takiego co zawiera fragmenty ;)
     */
    public abstract int getIdFragmentContainer();

    /**
     * Adds a fade-in and fade-out transition after every activity launch that goes through this
     * method.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void finish() {
        // The transition is set right after finish so that it applies to the closing of this
        // activity.
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    public void setOnBackPressInterface(OnBackPressInterface onBackPressInterface) {
        this.onBackPressInterface = onBackPressInterface;
    }

    /**
     * Optional callback run at the end of doubleBackPress; when it is null the refresh is skipped.
     */
    private RefreshInterface refreshInterface;
    public void setRefreshInterface(RefreshInterface refreshInterface) {
        this.refreshInterface = refreshInterface;
    }

    /**
     * Each of the two presses goes through onBackPressed, so each one follows the back-press type
     * of whatever fragment is visible at that moment.
     */
    public void doubleBackPress() {
        onBackPressed();
        onBackPressed();
        if (refreshInterface != null) {
            refreshInterface.refresh();
        }
    }

    /**
     * Typ obsługi cofania bierze z {@link pl.wm.snapclub.base.BaseFragment#getBackPressType()}:
     * 0 - pytanie o zamknięcie aplikacji, 1 - zwykłe cofnięcie,
     * 2 - cofnięcie tylko gdy {@link OnBackPressInterface#backPress()} zwróci true
     */
    @Override
    public void onBackPressed() {
        int backPressType;
        // A fragment that is not a BaseFragment, or an empty container that returns null, falls
        // back to type 1.
        Fragment fragment = getSupportFragmentManager().findFragmentById(getIdFragmentContainer());
        if (fragment instanceof BaseFragment) {
            backPressType = ((BaseFragment) fragment).getBackPressType();
        } else {
            backPressType = 1;
        }
        // Any value other than 0, 1 or 2 matches no case, and the press is ignored.
        switch (backPressType) {
            case 2:
                // Requires onBackPressInterface to have been set; the activity goes back only when
                // the handler returns true.
                if (onBackPressInterface.backPress()) {
                    super.onBackPressed();
                }
                break;
            case 1:
                super.onBackPressed();
                break;
            case 0:
                // The app closes only if the dialog's listener fires, which calls finish.
                AlertDialogManager.get().show(this, getString(R.string.close_app), getCloseAppClickListener());
                break;
        }
    }

    /**
     * The listener ignores the which argument and finishes the activity for any button it is
     * attached to.
     */
    public DialogInterface.OnClickListener getCloseAppClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
    }

    /**
     * Every call pushes a back-stack entry named after tag, whichever branch is taken.
     */
    public void attach(Fragment fragment, String tag, boolean addToStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack( tag );
        if (addToStack) {
            // Adds the fragment on top of the current content and registers it under tag.
            transaction.add(getIdFragmentContainer(), fragment, tag);
        } else {
            // Replaces the container's content, and the new fragment gets no fragment tag.
            transaction.replace(getIdFragmentContainer(), fragment);
        }
        transaction.commit();
    }

    /**
     * Example: with back-stack names [A, B, C] and fragmentTag "b", B matches regardless of case,
     * so one entry is popped. With "D", two pops are queued and the new fragment is added under
     * the name "B".
     */
    public void clearAndAttach(Fragment fragment, String fragmentTag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        boolean isContains = false;

        // 1) sprawdza czy stos zawiera fragment o tym tagu, jak zawiera to tylko cofamy
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
            String currentTag = fragmentManager.getBackStackEntryAt(i).getName();
            // Every entry is checked and entries with null names are skipped; once a match is
            // found, isContains stays true.
            if (currentTag != null && currentTag.equalsIgnoreCase(fragmentTag)) isContains = true;
        }

        if (!isContains) {
            // 2) usuwa dwa wpisy ze stosu.
            fragmentManager.popBackStack();
            // popBackStack only queues the pop, so the count read by the loop below still includes
            // both entries.
            fragmentManager.popBackStack();
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
                // Only index 1 is used: the fragment is added under the second entry's name and
                // pushed as an unnamed entry. With fewer than two entries, nothing is attached.
                if (i == 1) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(i);
                    transaction.add(getIdFragmentContainer(), fragment, backStackEntry.getName());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
                }
            }
        } else {
            // When the tag is already on the stack, a single entry is popped and nothing new is
            // attached.
            fragmentManager.popBackStack();
        }
    }

}
