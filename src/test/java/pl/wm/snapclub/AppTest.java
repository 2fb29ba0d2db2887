package pl.wm.snapclub;

import org.junit.After;
import org.junit.runner.RunWith;

import pl.wm.snapclub.helpers.AlertDialogManager;
import pl.wm.snapclub.view.ProgressDialogManager;

/**
 * A job test: the app under Robolectric against the stand-in backend. The app's dialog holders
 * outlive one test's Android environment, so each test closes what it left showing.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    /** The main screen a test opened, closed after it. */
    protected MainScreen screen;

    @After
    public void closeScreenAndDialogs() throws Exception {
        if (screen != null) screen.close();
        AlertDialogManager.get().dismiss();
        ProgressDialogManager.get().dismiss();
    }
}
