package pl.wm.snapclub;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.HashMap;

import pl.wm.snapclub.api.Connection;
import pl.wm.snapclub.base.ClubPreferences;
import pl.wm.snapclub.modules.map.MarkerIconCreator;
import pl.wm.snapclub.user.UserPreferences;

/**
 * Starts the app-wide singletons and keeps what outlives one screen: the crypt helper of the last
 * key exchange and the snaps downloaded in this run.
 */
public class SnapApplication extends Application {
    private CryptHelper cryptHelper;
    private final HashMap<String, byte[]> downloadedSnap = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        UserPreferences.initInstance(this);
        ClubPreferences.initInstance(this);
        Connection.init(this);
        MarkerIconCreator.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public CryptHelper getCryptHelper() {
        return cryptHelper;
    }

    public void setCryptHelper(CryptHelper cryptHelper) {
        this.cryptHelper = cryptHelper;
    }

    public HashMap<String, byte[]> getDownloadedSnap() {
        return downloadedSnap;
    }

    public void addDownladSnap(String name, byte[] data) {
        downloadedSnap.put(name, data);
    }

    /**
     * Drops the decrypted copies that the gallery writes; the encrypted snaps kept for My snaps
     * stay.
     */
    public void deleteFile() {
        new File(getFilesDir(), "temp.jpg").delete();
        new File(getFilesDir(), "temp.mp4").delete();
    }
}
