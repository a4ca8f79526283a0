/*
 * Shows the "name" extra in profileName; other extras, such as the "id" the chat sends, are not
 * read.
 */
package com.velrero;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Profile extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        TextView profileName = findViewById(R.id.profileName);
        profileName.setText(getIntent().getStringExtra("name"));
    }
}
