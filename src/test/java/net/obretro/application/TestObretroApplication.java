package net.obretro.application;

import android.Manifest;
import android.provider.Settings;

import org.robolectric.Shadows;

/**
 * The application as Robolectric creates it for the tests (it picks a class named Test + the
 * manifest's application): a device always has an Android id, which Robolectric leaves unset, so
 * one is set before the application reads it, and grants the manifest's install-time permissions
 * (analytics checks them), which Robolectric leaves ungranted.
 */
public class TestObretroApplication extends ObretroApplication {

    @Override
    public void onCreate() {
        // Must come before super.onCreate(), which reads the id. A fixed value makes every run
        // alike.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Also before super.onCreate(), where analytics checks these permissions.
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
