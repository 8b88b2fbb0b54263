package com.alvevex.rvapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Editor screen: shows the photo from Constants.Extra.PHOTO_PATH under the strip of faces, and
 * saves the picture with its faces as a new .jpg.
 */
public class MuttifyActivity extends AppCompatActivity {
    // Tag for log messages
    private static final String TAG = MuttifyActivity.class.getSimpleName();

    private FaceSelectorView faceSelectorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_muttify);
        initUI();
    }

    private void initUI() {
        faceSelectorView = findViewById(R.id.face_selector_view);
        String photoPath = getIntent().getStringExtra(Constants.Extra.PHOTO_PATH);
        faceSelectorView.setMainPicture(BitmapFactory.decodeFile(photoPath));

        Button button = findViewById(R.id.btn_save);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePicture();
            }
        });
    }

    /**
     * Writes the exported picture as a JPEG into a new file and tells the user where.
     */
    private void savePicture() {
        Bitmap bitmap = faceSelectorView.exportBitmap();
        try {
            File pictureFile = MainActivity.createEmptyImageFile();
            FileOutputStream out = new FileOutputStream(pictureFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            Utils.showToast(this, getString(R.string.picture_saved, pictureFile.getAbsolutePath()));
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to save picture!", ioe);
            Utils.showToast(this, getString(R.string.save_picture_failed));
        }
    }
}
