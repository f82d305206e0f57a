package net.obretro.application.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.obretro.application.fragment.RestrictionCheckFragment;

/**
 * The launcher screen: runs the geo-restriction check, which opens the main screen when the
 * country is available.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // No layout is set, so the fragment goes into the window's content view. It is added
            // only on first creation, so a restored one isn't duplicated.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new RestrictionCheckFragment())
                    .commit();
        }
    }
}
