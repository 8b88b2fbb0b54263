/*
 * Start screen that gets a photo and hands its file path to MuttifyActivity under
 * Constants.Extra.PHOTO_PATH. One button opens the gallery picker and the other the camera, and
 * both results arrive in onActivityResult, which routes by request code to continueToMuttify.
 * Taking a photo needs the external-storage write permission: takePhoto asks for it,
 * onRequestPermissionsResult retries or shows an explanation or settings dialog, and returning
 * from settings retries takePhoto. The camera writes to a file created beforehand, whose path is
 * kept in photoFilePath until the result arrives.
 */
package com.alvevex.rvapp;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity {
    // Tag for log messages
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request codes tell which started activity or permission request a callback belongs to.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_PERMISSION_STORAGE = 2;
    private static final int REQUEST_GOTO_SETTINGS = 3;
    private static final int REQUEST_SELECT_FROM_GALLERY = 4;

    private MainActivity mContext;
    /**
     * Set just before the camera is launched and read when its result comes back; the path is
     * taken from this field, not from the returned intent.
     */
    private String photoFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar and lays content out behind it; the stable layout flag keeps
        // content insets from changing when bars show or hide.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        // The same object as this, used in the compat permission calls and intents.
        mContext = this;
        initUI();
    }

    private void initUI() {
        Button button = findViewById(R.id.btn_choose_picture);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFromGallery();
            }
        });

        button = findViewById(R.id.btn_take_photo);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_STORAGE: {
                // An empty array means the request was interrupted, and nothing further happens.
                // Only one permission was requested, so index 0 holds its result.
                if (grantResults.length > 0) {
                    // Permission granted
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        takePhoto();
                    } else {
                        // Permission denied
                        boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                                mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        // Show rationale dialog
                        if (shouldShowRationale) {
                            showPermissionRationale();
                            return;
                        }

                        // Show info dialog
                        showPermissionDeniedInfo();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Take photo
            case REQUEST_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    // A null path means no file was recorded before the camera launched, so there
                    // is nothing to pass on.
                    if (photoFilePath != null) {
                        continueToMuttify(photoFilePath);
                    } else {
                        Log.e(TAG, "Error getting selected image! filePath is null!");
                        Utils.showToast(this, getString(R.string.select_picture_failed));
                    }
                }
                break;
            // Select photo from gallery
            case REQUEST_SELECT_FROM_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    // Get the Image from data
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);

                    if (cursor != null) {
                        // If the cursor is null or has no row, no activity is started.
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            String filePath = cursor.getString(columnIndex);
                            continueToMuttify(filePath);
                        }
                        cursor.close();
                    }
                }
            
                break;
            case REQUEST_GOTO_SETTINGS:
                // Runs whatever the result code, so takePhoto re-checks the permission and asks
                // again if it is still missing.
                takePhoto();
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus change so fullscreen holds after dialogs or other activities
        // return focus.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Starts photo taking with default camera app
     */
    private void takePhoto() {
        boolean storagePermissionGranted = (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        // Without the permission this only requests it; the photo is then started from
        // onRequestPermissionsResult once it is granted.
        if (!storagePermissionGranted) {
            askStoragePermission();
        } else {
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Ensure that there's a camera activity to handle the intent
            if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    // If creating the file fails, the error is logged and the camera is not
                    // started.
                    photoFile = createEmptyImageFile();
                } catch (IOException ioe) {
                    Log.e(TAG, "Failed to create file for new photo!", ioe);
                    return;
                }

                // The file URI tells the camera app where to write the full-size image, and the
                // path is stored before launch for onActivityResult.
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                photoFilePath = photoFile.getAbsolutePath();
                startActivityForResult(takePhotoIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Opens gallery and lets the user to choose a picture
     */
    private void selectFromGallery() {
        Intent selectPhotoIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // The result comes back to onActivityResult with the picked image's URI in the intent
        // data.
        startActivityForResult(selectPhotoIntent, REQUEST_SELECT_FROM_GALLERY);
    }

    /**
     * Starts new activity with selected or taken photo
     */
    private void continueToMuttify(String photoFilePath) {
        Intent intent = new Intent(mContext, MuttifyActivity.class);
        // The path travels as a string extra under the shared Constants key.
        intent.putExtra(Constants.Extra.PHOTO_PATH, photoFilePath);
        startActivity(intent);
    }

    /**
     * Creates empty temp file for new photo
     */
    public static File createEmptyImageFile() throws IOException {
        // createTempFile inserts generated characters between prefix and suffix, so names stay
        // unique even within one second: IMG_, the timestamp, an underscore, those characters,
        // then .jpg. Files go to the shared public pictures directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    private void askStoragePermission() {
        // The answer arrives in onRequestPermissionsResult under REQUEST_PERMISSION_STORAGE.
        ActivityCompat.requestPermissions(MainActivity.this, new String[]
                {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
    }

    private void showPermissionRationale() {
        // The positive button calls takePhoto, which asks for the permission again; the negative
        // button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.permission_denied)
                .setMessage(R.string.storage_permission_info)
                .setPositiveButton(R.string.dlg_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        takePhoto();
                    }
                })
                .setNegativeButton(R.string.loobun, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showPermissionDeniedInfo() {
        // Used once the system no longer shows the request dialog; the positive button opens this
        // app's settings screen, and onActivityResult retries takePhoto on return.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.permission_denied)
                .setMessage(R.string.storage_permission_info)
                .setPositiveButton(R.string.dlg_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Show app info screen allow permission
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        i.setData(uri);
                        startActivityForResult(i, REQUEST_GOTO_SETTINGS);
                    }
                })
                .setNegativeButton(R.string.loobun, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
