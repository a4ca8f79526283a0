/*
 * Lets the user crop the image file named by the "path" extra and hands the crop back to the
 * caller as a result. The picture is decoded once in onCreate. The done button writes the crop as
 * a PNG into the app's cache folder. Only after that stream has closed does it send RESULT_OK with
 * the file's URI and finish.
 */
package com.velrero;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropActivityUpload extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_upload);
        final CropImageView cropImageView = findViewById(R.id.cropImageView);
        cropImageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("path")));

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The millisecond timestamp gives each save its own name, so an earlier crop left
                // in the cache is not overwritten.
                File cropped = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".png");
                try (FileOutputStream out = new FileOutputStream(cropped)) {
                    cropImageView.getCroppedImage().compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    // On a write failure the screen stays open, no result is set, and the user can
                    // press done again.
                    Toast.makeText(CropActivityUpload.this, "Something went wrong. Please try again!.", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent result = new Intent();
                result.putExtra("completion", "done");
                result.putExtra("localURI", Uri.fromFile(cropped).toString());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
