/*
 * Shows a snap's media (a single image, a video or a swipeable set of images) full screen,
 * choosing what to show from the extras that the static start methods put into the intent.
 * onCreate reads those values from the intent or, after recreation, from the saved state. It then
 * downloads an encrypted snap, attaches a VideoFragment, or builds a GalleryPagerAdapter over the
 * image paths. For a snap, the media callback decrypts the media key into a field that
 * GalleryPhotoFragment reads through getKey before decrypting the downloaded image. The client
 * adds the crypt token to its requests until onDestroy clears that flag, and scene transitions are
 * postponed on create until a photo page resumes them.
 */
package pl.wm.snapclub.modules.media.gallery;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import me.relex.circleindicator.CircleIndicator;

import pl.wm.snapclub.CryptHelper;
import pl.wm.snapclub.R;
import pl.wm.snapclub.SnapApplication;
import pl.wm.snapclub.api.BaseCallback;
import pl.wm.snapclub.api.Client;
import pl.wm.snapclub.api.Connection;
import pl.wm.snapclub.api.responses.BaseResponse;
import pl.wm.snapclub.helpers.FragmentCreator;
import pl.wm.snapclub.model.Media;
import pl.wm.snapclub.model.Snap;
import pl.wm.snapclub.modules.media.FadeActivity;
import pl.wm.snapclub.modules.media.video.VideoFragment;
import pl.wm.snapclub.view.ProgressDialogManager;

public class GalleryActivity extends FadeActivity {

    private static final String TAG = GalleryActivity.class.getSimpleName();
    /**
     * Keys shared by the intent extras and the saved-state bundle, so onCreate reads either source
     * under the same names.
     */
    private static final String SUBTITLE = "GalleryActivity.SUBTITLE";
    private static final String IMAGE_URL = "GalleryActivity.IMAGE_URL";
    private static final String VIDEO_URL = "GalleryActivity.VIDEO_URL";
    private static final String SNAP = "GalleryActivity.SNAP";
    private static final String IMAGE_URLS = "GalleryActivity.IMAGE_URLS";
    private static final String INDEX = "GalleryActivity.INDEX";

    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private CircleIndicator mCircleIndicator;

    private String mSubtitle;
    private String mImageUrl;
    private String mVideoUrl;
    /**
     * Set only when launched through start(Activity, Snap); a non-null value makes onCreate
     * download and decrypt the media instead of using the URL fields.
     */
    private Snap snap;
    private ArrayList<String> mImageUrlsList;
    private int mIndex;
    private CryptHelper cryptHelper;
    /**
     * Media key decrypted in the download callback; GalleryPhotoFragment reads it through getKey,
     * and the callback assigns it before any photo page is created.
     */
    private byte[] key;
    private String fileName;

    public static void start(Activity activity, String subtitle, String imageUrl) {
        activity.startActivity(getSingleImageIntent(activity, subtitle, imageUrl));
    }

    /**
     * The snap travels as JSON text in the extra and is parsed back with a TypeToken in onCreate.
     */
    public static void start(Activity activity, Snap snap) {
        activity.startActivity(getSnapIntent(activity, FragmentCreator.getJsonFromObject(snap)));
    }

    public static void start(Activity activity, File file, boolean video) {
        activity.startActivity(getFileIntent(activity,file, video));
    }

    @TargetApi(21)
    public static void start(Activity activity, String subtitle, String imageUrl, View toolbar) {
        // Falls back to the plain start below Lollipop or when no view is given, so callers need
        // no API check of their own.
        if (supportsTransitions() && toolbar != null) {
            // This shared element name must match the one GalleryPhotoFragment sets on its
            // PhotoView for the image to animate from the given view.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity,
                    toolbar,
                    activity.getString(R.string.default_transition_name)
            );
            activity.startActivity(getSingleImageIntent(activity, subtitle, imageUrl), options.toBundle());
        } else {
            start(activity, subtitle, imageUrl);
        }
    }

    private static Intent getSingleImageIntent(Context context, String subtitle, String imageUrl) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra(SUBTITLE, subtitle);
        intent.putExtra(IMAGE_URL, imageUrl);
        return intent;
    }

    /**
     * Videos go in as a file URI string for VideoFragment. Images go in as a plain absolute path,
     * because GalleryPhotoFragment decodes any value not starting with "http" directly with
     * BitmapFactory.decodeFile.
     */
    private static Intent getFileIntent(Context context, File file, boolean video) {
        Intent intent = new Intent(context, GalleryActivity.class);
        if(video){
            intent.putExtra(VIDEO_URL, Uri.fromFile(file).toString());
        }else {
            intent.putExtra(IMAGE_URL, file.getAbsolutePath());
        }
        return intent;
    }

    private static Intent getSnapIntent(Context context, String snapJson) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra(SNAP, snapJson);
        return intent;
    }

    public static void start(Activity activity, String subtitle, ArrayList<String> imageUrls) {
        start(activity, subtitle, imageUrls, 0);
    }

    public static void start(Activity activity, String subtitle, ArrayList<String> imageUrls, int index) {
        activity.startActivity(getMultiImageIntent(activity, subtitle, imageUrls, index));
    }

    @TargetApi(21)
    public static void start(Activity activity, String subtitle, ArrayList<String> imageUrls, View view) {
        start(activity, subtitle, imageUrls, 0, view);
    }

    @TargetApi(21)
    public static void start(Activity activity, String subtitle, ArrayList<String> imageUrls, int index, View view) {
        if (supportsTransitions() && view != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity,
                    view,
                    activity.getString(R.string.default_transition_name)
            );
            activity.startActivity(getMultiImageIntent(activity, subtitle, imageUrls, index), options.toBundle());
            // Zero animations here leave only the shared element transition to play.
            activity.overridePendingTransition(0, 0);
        } else {
            start(activity, subtitle, imageUrls, index);
        }
    }

    private static Intent getMultiImageIntent(Context context, String subtitle, ArrayList<String> imageUrls, int index) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra(SUBTITLE, subtitle);
        intent.putStringArrayListExtra(IMAGE_URLS, imageUrls);
        intent.putExtra(INDEX, index);
        return intent;
    }

    /**
     * True from API 21, the level that scene transitions, transition names and
     * finishAfterTransition need.
     */
    public static boolean supportsTransitions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the enter transition until a photo page has its image;
        // GalleryPhotoFragment.onLoadingComplete starts it again.
        ActivityCompat.postponeEnterTransition(this);
        setContentView(R.layout.activity_gallery);

        bindViews();


        // Saved state is preferred over the intent because the download callback overwrites
        // mImageUrl or mVideoUrl, and onSaveInstanceState stores those newer values.
        if (savedInstanceState != null) {
            mSubtitle = savedInstanceState.getString(SUBTITLE, null);
            mImageUrl = savedInstanceState.getString(IMAGE_URL, null);
            mImageUrlsList = savedInstanceState.getStringArrayList(IMAGE_URLS);
            mIndex = savedInstanceState.getInt(INDEX, 0);
            snap = FragmentCreator.getObjectFromJson(savedInstanceState.getString(SNAP), new TypeToken<Snap>() {
            });
            mVideoUrl = savedInstanceState.getString(VIDEO_URL, null);
        } else {
            mSubtitle = getIntent().getStringExtra(SUBTITLE);
            mImageUrl = getIntent().getStringExtra(IMAGE_URL);
            mImageUrlsList = getIntent().getStringArrayListExtra(IMAGE_URLS);
            mIndex = getIntent().getIntExtra(INDEX, 0);
            snap = FragmentCreator.getObjectFromJson(getIntent().getStringExtra(SNAP), new TypeToken<Snap>() {
            });
            mVideoUrl = getIntent().getStringExtra(VIDEO_URL);
        }

        cryptHelper = ((SnapApplication) getApplication()).getCryptHelper();

        setupToolbar();

        // Only one branch runs: a snap wins over a video URL, and a video URL wins over images.
        if (snap != null) {
            // The client adds the crypt token to its requests while this screen lives; onDestroy
            // turns the flag off.
            Client.get().getClient().setCryptToken(cryptHelper.getToken());
            Client.get().getClient().setAddCryptToken(true);
            Connection.get().downloadMedia(snap.getId(), getMediaCallback());
        } else if (mVideoUrl != null && mVideoUrl.length() > 0) {
            // A recreated screen already has the player back from its saved state
            if (getSupportFragmentManager().findFragmentByTag("VideoFragment") == null)
                attachVideoFragment(VideoFragment.newInstance(mVideoUrl), "VideoFragment", true);
        } else {
            setupGallery();
        }
    }

    public CryptHelper getCryptHelper() {
        return cryptHelper;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void bindViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        mViewPager = (ViewPager) findViewById(R.id.pagerGallery);
        mCircleIndicator = (CircleIndicator) findViewById(R.id.circleIndicator);
    }

    protected void setupToolbar() {
        setSupportActionBar(mToolbar);

        setupToolbarColor();
        setupToolbarMenu();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setSubtitle("");
        }
    }

    /**
     * From KitKat the toolbar gets 80 pixels of top padding, and its background is made
     * transparent over the media.
     */
    public void setupToolbarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mToolbar.setPadding(0, 80,0,0);
        }
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
    }

    public String getFileName(){
        return fileName;
    }

    /**
     * Looks up the platform's own status_bar_height dimension by name; getIdentifier returns 0
     * when that resource is absent, and the result then stays 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void setupToolbarMenu() {
        mToolbar.setNavigationIcon(R.drawable.close_drawable);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * A single URL wins over the list, and with neither the screen closes. For example, a
     * downloaded snap image gives a one-item list with mIndex 0, so the pager shows one page and
     * the indicator is hidden.
     */
    private void setupGallery() {
        boolean hasUrl = mImageUrl != null;
        boolean hasListOfUrls = mImageUrlsList != null && !mImageUrlsList.isEmpty();

        if (!hasUrl && !hasListOfUrls) {
            finish();
        } else {
            GalleryPagerAdapter pagerAdapter = new GalleryPagerAdapter(
                    getSupportFragmentManager(),
                    hasUrl ? Arrays.asList(mImageUrl) : mImageUrlsList,
                    mIndex);
            mViewPager.setAdapter(pagerAdapter);
            mCircleIndicator.setViewPager(mViewPager);
            // The adapter also received mIndex, so the page opened here is the one built as the
            // transition page.
            mViewPager.setCurrentItem(mIndex);

            mCircleIndicator.setVisibility(pagerAdapter.getCount() <= 1 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The transaction goes on the back stack under the tag, so a back press pops it. With
     * addFragment true the fragment is added under the tag that onCreate looks up on recreation;
     * otherwise it replaces the container's content.
     */
    public void attachVideoFragment(Fragment fragment, String tag, boolean addFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.addToBackStack(tag);
        if (addFragment) {
            transaction.add(R.id.fragment_container, fragment, tag);
        } else {
            transaction.replace(R.id.fragment_container, fragment);
        }

        // An answer that lands after the state was saved still shows; a recreated screen
        // downloads again
        transaction.commitAllowingStateLoss();
    }

    /**
     * onMError only dismisses the progress dialog and builds nothing. onMSuccess decrypts the key
     * first, then shows either a video or a single image, depending on the snap.
     */
    public BaseCallback<BaseResponse<Media>> getMediaCallback() {
        return new BaseCallback<BaseResponse<Media>>() {

            @Override
            public void onMError(String errorMessage) {
                ProgressDialogManager.get().dismiss();
            }

            @Override
            protected void onMSuccess(BaseResponse<Media> mediaResponse) {
                // A screen closed before the answer builds nothing
                if (isDestroyed())
                    return;
                Media media = mediaResponse.getItem();
                // Must come before setupGallery, because the photo page reads this key when its
                // download of the encrypted image returns.
                key = decryptKey(media);
                fileName = snap.getToken();
                if(snap.isVideo()){
                    mVideoUrl = media.getSource().getSource();
                    attachVideoFragment(VideoFragment.newInstance(mVideoUrl), "VideoFragment", true);
                }else{
                    mImageUrl = media.getSource().getSource();
                    setupGallery();
                }

            }
        };
    }

    /**
     * The key text goes through CryptHelper.decryptBASE64 and then this screen's
     * cryptHelper.decryptByPrivateKey. If either throws, the exception is printed and the returned
     * array is all zeros, one byte per character of the key text.
     */
    private byte[] decryptKey(Media media) {
        byte[] decryptedBytes = new byte[media.getKey().length()];
        try {
            byte[] bytes = CryptHelper.decryptBASE64(media.getKey());
            decryptedBytes = cryptHelper.decryptByPrivateKey(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedBytes;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(SUBTITLE, mSubtitle);
        outState.putString(IMAGE_URL, mImageUrl);
        outState.putString(VIDEO_URL, mVideoUrl);
        outState.putString(SNAP, FragmentCreator.getJsonFromObject(snap));
        outState.putStringArrayList(IMAGE_URLS, mImageUrlsList);
        outState.putInt(INDEX, mIndex);
        super.onSaveInstanceState(outState);
    }

    public byte[] getKey(){
        return key;
    }

    @Override
    @TargetApi(21)
    public void onBackPressed() {
        // The reverse shared element transition runs only while the first page shown is still
        // current, since only that page carries the transition name; after a swipe away, the
        // screen closes plainly.
        if (supportsTransitions() && mViewPager.getCurrentItem() == mIndex) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Switches off the crypt token that onCreate enabled for snap downloads; the flag is
        // cleared even when no snap was loaded.
        Client.get().getClient().setAddCryptToken(false);
        super.onDestroy();
    }
}
