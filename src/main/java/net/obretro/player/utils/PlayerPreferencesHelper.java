/*
 * Stores two player settings in separate SharedPreferences. The package of the default player goes
 * in a private file named "player". The external-players switch goes in the app's default
 * preferences, under a key read from a string resource. Writes use apply, so they return before
 * the data reaches disk.
 */
package net.obretro.player.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import net.obretro.player.core.R;

public class PlayerPreferencesHelper {
    private final static String PLAYER_PREFS = "player";
    private final static String PLAYER_PREFS_PACKAGE = "package";

    private final Context context;
    private final String isExternalPlayersAllowedKey;

    public PlayerPreferencesHelper(Context context) {
        // Keeping the application context means the helper does not hold on to an Activity passed
        // in.
        this.context = context.getApplicationContext();
        this.isExternalPlayersAllowedKey = context.getString(R.string.player_components__pref_key_allow_external_players);
    }

    public boolean isDefaultSelectionAvailable() {
        // Returns false both when nothing is stored (null) and when an empty string was stored.
        return !TextUtils.isEmpty(getDefaultSelection());
    }

    public String getDefaultSelection() {
        SharedPreferences prefs = getPlayerPreferences(context);
        return prefs.getString(PLAYER_PREFS_PACKAGE, null);
    }

    public void setDefaultSelection(String playerPackage) {
        SharedPreferences prefs = getPlayerPreferences(context);
        prefs.edit().putString(PLAYER_PREFS_PACKAGE, playerPackage).apply();
    }

    public void clearDefaultSelection() {
        SharedPreferences prefs = getPlayerPreferences(context);
        prefs.edit().remove(PLAYER_PREFS_PACKAGE).apply();
    }

    private static SharedPreferences getPlayerPreferences(Context context) {
        return context.getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE);
    }

    public boolean isExternalPlayersEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false until setExternalPlayersEnabled has stored a value.
        return prefs.getBoolean(isExternalPlayersAllowedKey, false);
    }

    public void setExternalPlayersEnabled(boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(isExternalPlayersAllowedKey, enabled).apply();
    }
}
