/*
 * Builds the settings screen from a preference XML resource and wires each entry: picking a
 * default video player, allowing external players, clearing search history, sending feedback email
 * with diagnostics and showing the app version. The player choice goes out through a
 * SelectPlayerDialog targeted at this fragment and comes back in onActivityResult, which stores
 * the chosen package name through the preferences helper and refreshes the selector's summary. The
 * selector preference is held in a field shared by the checkbox listener and the summary logic, so
 * setupPlayerPreferences must run before any summary update.
 */
package net.obretro.application.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toast;

import java.util.List;

import kz.mobikino.app.R;

import net.obretro.application.utils.DebugInfoExposer;
import net.obretro.application.utils.Utils;
import net.obretro.player.dialogs.SelectPlayerDialog;
import net.obretro.player.utils.PlayerPreferencesHelper;
import net.obretro.player.utils.PlayerUtils;
import net.obretro.utils.AppPlayerDescriptor;
import net.obretro.utils.ExternalPlayerDescriptor;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Key of the version entry, used directly instead of through a string resource like the other
     * entries.
     */
    private static final String VERSION_KEY = "pref_key_version";

    /**
     * Receives every click on the version entry; created in onCreatePreferences before the
     * listener that uses it is attached.
     */
    private DebugInfoExposer mExposer;

    private PlayerPreferencesHelper playerPreferencesHelper;
    /**
     * Assigned in setupPlayerPreferences and read afterwards by the checkbox listener and
     * onPlayerSelectionChanged.
     */
    private Preference selectPlayerPreference;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // Both helpers must exist before setup() runs, and the XML must be loaded before
        // findPreference can return any entry.
        playerPreferencesHelper = new PlayerPreferencesHelper(getActivity());
        mExposer = new DebugInfoExposer(getActivity());
        addPreferencesFromResource(R.xml.settings);

        setup();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title is set here rather than in onCreatePreferences, once the host activity has
        // been created.
        getActivity().setTitle(R.string.title_settings);
    }

    private void setup() {
        setupPlayerPreferences();
        setupSearchHistoryPreference();
        setupEmailPreference();
        setupVersionPreference();
    }

    private void setupPlayerPreferences() {
        String selectPlayersKey =
                getString(R.string.player_components__pref_key_select_player);
        // Wires the selector and the external-player checkbox, then checks the stored selection
        // before showing it.
        selectPlayerPreference = findPreference(selectPlayersKey);
        selectPlayerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                selectPlayer();
                return true;
            }
        });


        String allowPlayersKey =
                getString(R.string.player_components__pref_key_allow_external_players);
        CheckBoxPreference preference = (CheckBoxPreference) findPreference(allowPlayersKey);
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The listener always returns true, so the new checkbox value is always saved; the
                // selector's enabled state just follows it.
                if (newValue instanceof Boolean) {
                    boolean is3rdPartyPlayersAllowed = (Boolean) newValue;
                    selectPlayerPreference.setEnabled(is3rdPartyPlayersAllowed);
                }
                return true;
            }
        });

        // The change listener only fires on user changes, so the initial enabled state is read
        // from the stored flag.
        boolean is3rdPartyPlayersAllowed = playerPreferencesHelper.isExternalPlayersEnabled();
        selectPlayerPreference.setEnabled(is3rdPartyPlayersAllowed);

        String selection = playerPreferencesHelper.getDefaultSelection();
        if (TextUtils.isEmpty(selection)) {
            onPlayerSelectionChanged(null);
        } else {
            // Three cases: an empty selection shows the generic summary, this app's own package
            // name means the built-in player, and any other value is an external package that is
            // probed first.
            boolean isAppPlayerSelected = getActivity().getPackageName().equals(selection);
            if (isAppPlayerSelected) {
                onPlayerSelectionChanged(selection);
            } else {
                // Checks whether the stored external package can still handle a launch for a test
                // HLS stream; if no activity matches, for example because the app was uninstalled,
                // the stored choice is cleared so the summary never names a player that cannot
                // open.
                Intent intent = PlayerUtils.createExternalPlayerLaunchIntent(
                        selection, PlayerUtils.HLS_TEST_URI);
                List<ResolveInfo> infos = getActivity().getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (infos.isEmpty()) {
                    playerPreferencesHelper.clearDefaultSelection();
                    onPlayerSelectionChanged(null);
                } else {
                    onPlayerSelectionChanged(selection);
                }
            }
        }
    }

    private void setupSearchHistoryPreference() {
        final Preference searchPrefs = findPreference(getString(R.string.pref_clear_search_history));
        searchPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // After clearing, the entry is disabled and made unselectable so it cannot be
                // tapped again until the screen is rebuilt with history present.
                Utils.clearSearchHistory(getActivity());
                searchPrefs.setEnabled(false);
                searchPrefs.setSelectable(false);
                Toast.makeText(getActivity(), R.string.clear_search_history_toast, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // Initial state: the entry is only usable while some search history exists.
        boolean isSearchHistoryAvailable = Utils.hasSearchHistory(getActivity());
        searchPrefs.setEnabled(isSearchHistoryAvailable);
        searchPrefs.setSelectable(isSearchHistoryAvailable);
    }

    private void setupEmailPreference() {
        final Preference emailPrefs = findPreference(getString(R.string.pref_send_email));
        emailPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // EXTRA_EMAIL takes a String array of recipients; the body carries the diagnosis
                // text, and the chooser lets the user pick a mail app.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/html");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_email)});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
                intent.putExtra(Intent.EXTRA_TEXT, Utils.createDiagnosis(getActivity()));
                startActivity(Intent.createChooser(intent, getString(R.string.send_email_feedback_title)));
                return true;
            }
        });
    }

    private void setupVersionPreference() {
        Preference versionPrefs = findPreference(VERSION_KEY);
        // Summary is the resource label, one space, then the user-facing version string.
        String version = getString(R.string.pref_summary_version) + " " + Utils.getApplicationUserFriendlyVersion(getActivity());
        versionPrefs.setSummary(version);
        versionPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A click only forwards to the exposer; returning true marks the click as handled.
                mExposer.registerClick();
                return true;
            }
        });
    }

    private void selectPlayer() {
        Context context = getContext();

        List<AppPlayerDescriptor> appPlayers = PlayerUtils.listAppPlayers(context);
        // An entry built from the clear-label resource with a null third argument is inserted at
        // index 0, so it heads the list of built-in players.
        AppPlayerDescriptor clearDescriptor = new AppPlayerDescriptor(
                R.string.player_components__obretro_player_settings_clear,
                R.drawable.btn_play_normal,
                null);
        appPlayers.add(0, clearDescriptor);

        List<ExternalPlayerDescriptor> externalPlayers = PlayerUtils.listExternalPlayers(context);

        String selectedAppPackageName = playerPreferencesHelper.getDefaultSelection();

        SelectPlayerDialog dialog = SelectPlayerDialog.createSettingsSelectPlayerDialog(
                appPlayers, externalPlayers, selectedAppPackageName);
        // The target fragment and request code route the dialog's result into onActivityResult
        // here; the code must match the check made there.
        dialog.setTargetFragment(this, PlayerUtils.REQUEST_CODE_SELECT_PLAYER);
        dialog.show(getFragmentManager(), "SelectPlayerDialog");
    }

    /**
     * Picks the selector summary: empty gives the generic text; this app's package fills the
     * template with the built-in player's name; any other package fills it with that app's label,
     * falling back to the generic text when the label is empty or missing.
     */
    private void onPlayerSelectionChanged(String selectedAppPackageName) {
        if (TextUtils.isEmpty(selectedAppPackageName)) {
            selectPlayerPreference.setSummary(R.string.prefs_summary_select_player_app);
        } else {
            boolean isAppPlayerSelected = getContext().getPackageName().equals(selectedAppPackageName);
            if (isAppPlayerSelected) {
                String appName = getString(R.string.player_components__obretro_player_settings_name);
                String summary = String.format(getString(R.string.prefs_summary_select_player_app_template), appName);
                selectPlayerPreference.setSummary(summary);
            } else {
                CharSequence label = getAppLabel(getContext(), selectedAppPackageName);
                if (TextUtils.isEmpty(label)) {
                    selectPlayerPreference.setSummary(R.string.prefs_summary_select_player_app);
                } else {
                    String summary = String.format(getString(R.string.prefs_summary_select_player_app_template), label);
                    selectPlayerPreference.setSummary(summary);
                }
            }
        }
    }

    /**
     * Returns null when no application is installed under the package name, which callers treat
     * like an empty label.
     */
    private static CharSequence getAppLabel(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        CharSequence result = null;

        try {
            ApplicationInfo info = manager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            result = manager.getApplicationLabel(info);
        } catch (PackageManager.NameNotFoundException ignored) {
            // no application
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every menu item, including those added by the host activity, so the settings
        // screen shows no options.
        menu.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results for the player request are handled; anything else is ignored.
        if (requestCode == PlayerUtils.REQUEST_CODE_SELECT_PLAYER && resultCode == Activity.RESULT_OK) {
            Intent intent = data.getParcelableExtra("extra_intent");
            if (intent != null) {
                // The chosen launch intent carries the player's package, which becomes the stored
                // default.
                String packageName = intent.getPackage();

                playerPreferencesHelper.setDefaultSelection(packageName);
                onPlayerSelectionChanged(packageName);
            } else {
                // Without an intent the stored default is removed and the summary reverts to the
                // generic text.
                playerPreferencesHelper.clearDefaultSelection();
                onPlayerSelectionChanged(null);
            }
        }
    }
}
