/*
 * Shows the settings screen by placing SettingsFragment in the holder view of its layout.
 */
package net.obretro.application.activities;

import android.os.Bundle;

import kz.mobikino.app.R;

import net.obretro.application.fragment.SettingsFragment;

/**
 * Hosts SettingsFragment, which sets the screen title itself.
 */
public class SettingsActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The fragment is added only on a first start. After a recreation the fragment manager
        // restores it, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.holder, new SettingsFragment())
                    .commit();
        }
    }
}
