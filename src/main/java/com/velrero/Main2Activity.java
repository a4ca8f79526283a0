/*
 * Shows one image full screen, loaded by Glide from the "key" extra; the chat list starts it with
 * a tapped picture's URL.
 */
package com.velrero;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.velrero.app.GlideApp;

public class Main2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        ImageView fullImage = findViewById(R.id.fullImage);
        GlideApp.with(this).load(getIntent().getStringExtra("key")).into(fullImage);
    }
}
