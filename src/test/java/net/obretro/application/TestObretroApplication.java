package net.obretro.application;

import android.provider.Settings;

/**
 * The application as Robolectric creates it for the tests (it picks a class named Test + the
 * manifest's application): a device always has an Android id, which Robolectric leaves unset, so
 * one is set before the application reads it.
 */
public class TestObretroApplication extends ObretroApplication {

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        super.onCreate();
    }
}
