/*
 * Hosts Fragment1 in the container, passing it the launching intent's "key", and lets other code
 * trigger an interstitial through this activity.
 */
package com.velrero;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velrero.fragment.Fragment1;

import ads.AdStandIn;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding another would stack two copies.
        if (savedInstanceState == null) {
            // "key" is the feed's entity id
            Bundle args = new Bundle();
            args.putString("key", getIntent().getStringExtra("key"));
            Fragment1 fragment = new Fragment1();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    public void showAds() {
        AdStandIn.showInterstitial(this);
    }
}
