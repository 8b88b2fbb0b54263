/*
 * Robolectric tests cover the two ways MainActivity gets a picture into MuttifyActivity: picking
 * from the gallery, and taking a photo with a camera app. Tests click the buttons or feed results
 * through the ShadowActivity, then check the next started intent, the latest toast or the latest
 * dialog. Before each test, MediaStoreProvider is registered so that media store queries and scans
 * get answers. One test follows the storage permission flow from refusal, through the rationale
 * dialog, to the app's settings page and back.
 */
package com.alvevex.rvapp;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import mediastore.MediaStoreProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * MainActivity asks for this permission before taking a photo, and the settings test checks
     * that it is the only permission requested.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private MainActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // setup() runs the activity through create, start and resume, so its buttons exist and can
        // be clicked.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    @Test
    public void launcherOpensMainActivityWithBothButtons() throws Exception {
        // The test takes the launch intent for the package rather than naming MainActivity, so it
        // fails if the manifest's launcher entry points elsewhere.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.alvevex.rvapp");
        Class<? extends Activity> launched = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launched, launch).setup().get();

        Button choose = main.findViewById(R.id.btn_choose_picture);
        Button take = main.findViewById(R.id.btn_take_photo);
        // isShown is true only if the button and all its ancestors are visible, so this checks the
        // laid-out screen and not just that the views exist.
        assertTrue(choose.isShown() && take.isShown());
        assertEquals(main.getString(R.string.take_photo), take.getText().toString());
    }

    @Test
    public void galleryPickOpensEditorWithPathOfPickedPicture() {
        activity.findViewById(R.id.btn_choose_picture).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        // Id 99 was never scanned, so the provider returns an empty cursor and the activity can
        // find no path to hand on.
        Uri unknown = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(unknown));
        assertNull(shadow.getNextStartedActivity());

        // The first scan in a fresh provider is recorded as id 1, and a query for that id returns
        // this same path.
        Uri picked = MediaStore.scanFile(activity.getContentResolver(), new File("/sdcard/cat.jpg"));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(MuttifyActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("/sdcard/cat.jpg", editor.getStringExtra(Constants.Extra.PHOTO_PATH));
    }

    @Test
    public void takePhotoHandsCameraNewFileAndOpensEditorWithIt() {
        // With the permission granted, the click goes straight to the camera check instead of
        // asking for permission.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.findViewById(R.id.btn_take_photo).performClick();
        // No activity yet handles ACTION_IMAGE_CAPTURE, so the click must start nothing.
        assertNull("no camera app", shadow.getNextStartedActivityForResult());

        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit intents only resolve to filters that include CATEGORY_DEFAULT, so without it
        // the camera stays invisible to the activity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);

        activity.findViewById(R.id.btn_take_photo).performClick();
        IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertTrue(capture.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
        File[] photos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().matches("IMG_.*\\.jpg"));
        // The file is created empty before the camera runs; EXTRA_OUTPUT is where the camera is
        // asked to write.
        assertEquals(0, photos[0].length());

        // The result carries no data, so the editor path must come from the file the activity
        // created, not from the result.
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(MuttifyActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(photos[0].getAbsolutePath(), editor.getStringExtra(Constants.Extra.PHOTO_PATH));
    }

    @Test
    public void cameraResultWithoutStartedPhotoShowsFailure() {
        // No photo was started, so there is no file to open; the activity must report failure and
        // open no editor.
        activity.onActivityResult(1 /* REQUEST_TAKE_PHOTO */, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.select_picture_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void refusedStoragePermissionLeadsToRationaleThenToSettings() {
        // Permission was never granted here, so the click asks for it instead of looking for a
        // camera.
        activity.findViewById(R.id.btn_take_photo).performClick();
        PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // When the rationale should be shown, confirming the dialog leads to a second, different
        // permission request.
        refuseAndAllow(request);
        assertNotSame("rationale asks again", request, shadow.getLastRequestedPermission());
        request = shadow.getLastRequestedPermission();

        // Once the rationale is off, refusal counts as final, and confirming the dialog opens the
        // app's details settings instead.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        refuseAndAllow(request);
        IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.alvevex.rvapp"), settings.intent.getData());

        // Even a cancelled return from settings makes the activity request the permission again.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNotSame("coming back retries", request, shadow.getLastRequestedPermission());
    }

    /**
     * Replies to the request with a denial, confirms the dialog that follows, and then idles the
     * main looper so any work posted by the click runs before the test checks.
     */
    private void refuseAndAllow(PermissionsRequest request) {
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
