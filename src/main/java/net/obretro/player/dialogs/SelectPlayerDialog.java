/*
 * Lets the user pick one player from internal and external player descriptors. The dialog runs in
 * one of two modes. Settings mode has a single OK button. VOD-details mode has "just once" and
 * "always" buttons. The factories store the mode, an optional preselected package name and both
 * lists in the arguments. onCreate merges the lists into items and picks the starting selection.
 * The single-choice list then updates selection, and either button calls selectPlayer.
 * selectPlayer sends the chosen intent, an external flag and a remember flag to the target
 * fragment's onActivityResult with RESULT_OK. Without a target fragment the choice is dropped.
 */
package net.obretro.player.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.obretro.player.core.R;
import net.obretro.utils.AppPlayerDescriptor;
import net.obretro.utils.ExternalPlayerDescriptor;
import net.obretro.utils.PlayerSelectionAdapter;

public class SelectPlayerDialog extends DialogFragment {  
    /**
     * These three keys are public because the receiving fragment reads them from the result Intent
     * built in selectPlayer.
     */
    public static final String EXTRA_INTENT = "extra_intent";
    public static final String EXTRA_IS_EXTERNAL = "extra_is_external";
    public static final String EXTRA_REMEMBER = "extra_remember";
    
    public static final String TAG = "SelectPlayerDialog";
    
    private static final String EXTRA_OBRETRO_PLAYERS = "extra_obretro_players";
    private static final String EXTRA_EXTERNAL_PLAYERS = "extra_external_players";
    private static final String EXTRA_MODE = "extra_mode";
    private static final String EXTRA_PACKAGE_NAME = "extra_package_name";
    private static final String EXTRA_SELECTION = "extra_selection";

    /**
     * Mode sets the button set and the positive button label in onCreateDialog.
     */
    private static final int MODE_SETTINGS = 1;
    private static final int MODE_VOD_DETAILS = 2;

    private List<PlayerSelectionAdapter.AdapterItem> items;
    
    private int mode;

    /**
     * Index into items of the checked row. It is saved in onSaveInstanceState, so a recreated
     * dialog keeps the user's pick instead of the preselected one.
     */
    private int selection;

    public static SelectPlayerDialog createSettingsSelectPlayerDialog(
            List<AppPlayerDescriptor> internalPlayers, 
            List<ExternalPlayerDescriptor> externalPlayers,
            String selectedAppPackageName) {
        return newInstance(MODE_SETTINGS, internalPlayers, externalPlayers, selectedAppPackageName);
    }

    public static SelectPlayerDialog createVodDetailsSelectPlayerDialog(
            List<AppPlayerDescriptor> internalPlayers, 
            List<ExternalPlayerDescriptor> externalPlayers) {
        // No package name is passed, so the starting selection is whatever
        // PlayerSelectionAdapter.findPosition gives for null.
        return newInstance(MODE_VOD_DETAILS, internalPlayers, externalPlayers, null);
    }

    private static SelectPlayerDialog newInstance(
            int mode,
            List<AppPlayerDescriptor> internalPlayers,
            List<ExternalPlayerDescriptor> externalPlayers,
            String selectedAppPackageName) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_MODE, mode);
        args.putString(EXTRA_PACKAGE_NAME, selectedAppPackageName);
        args.putParcelableArrayList(EXTRA_OBRETRO_PLAYERS, new ArrayList<>(internalPlayers));
        args.putParcelableArrayList(EXTRA_EXTERNAL_PLAYERS, new ArrayList<>(externalPlayers));
        SelectPlayerDialog fragment = new SelectPlayerDialog();
        fragment.setArguments(args);
        return fragment;
    }   

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle args = getArguments();
        
        // If no mode was stored, the dialog falls back to settings mode.
        mode = args.getInt(EXTRA_MODE, MODE_SETTINGS);
        
        ArrayList<AppPlayerDescriptor> internalPlayers = args.getParcelableArrayList(EXTRA_OBRETRO_PLAYERS);
        ArrayList<ExternalPlayerDescriptor> externalPlayers = args.getParcelableArrayList(EXTRA_EXTERNAL_PLAYERS);
        this.items = PlayerSelectionAdapter.createItems(getContext(), internalPlayers, externalPlayers, true);
        
        // Saved state wins over the argument package name, so the user's last choice outlives a
        // configuration change.
        if (savedInstanceState != null) {
            selection = savedInstanceState.getInt(EXTRA_SELECTION);
        } else {
            String packageName = args.getString(EXTRA_PACKAGE_NAME);
            selection = PlayerSelectionAdapter.findPosition(items, packageName);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_SELECTION, selection);
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialog);

        LayoutInflater inflater = LayoutInflater.from(context);
        TextView title = (TextView) inflater.inflate(R.layout.layout_dialog_title, null, false);
        title.setText(R.string.player_components__external_player_list_title);
        builder.setCustomTitle(title);

        ListAdapter adapter = new PlayerSelectionAdapter(context, R.layout.player_core__dialog_select_player_item, items);
        // Tapping a row only records the index. AlertDialog keeps single-choice lists open, so
        // nothing is delivered until a button is pressed.
        builder.setSingleChoiceItems(adapter, selection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selection = which;
            }
        });
        
        // Only VOD-details mode offers a one-time choice, which sends remember = false.
        if (mode == MODE_VOD_DETAILS) {
            builder.setNegativeButton(R.string.just_once, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectPlayer(false);
                }
            });
        }
        
        // The positive button always sends remember = true. Only its label changes: "always" in
        // VOD-details mode, "ok" in settings mode.
        builder.setPositiveButton(mode == MODE_VOD_DETAILS ? R.string.always : R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectPlayer(true);
            }
        });
        
        AlertDialog dialog = builder.show();
        ListView view = dialog.getListView();
        if (view != null) {
            view.setSelector(R.color.transparent);
        }

        return dialog;
    }

    private void selectPlayer(boolean remember) {
        // selection must be a valid index into items when a button is pressed.
        PlayerSelectionAdapter.AdapterItem item = items.get(selection);

        Intent intent = new Intent();
        intent.putExtra(EXTRA_INTENT, item.intent);
        intent.putExtra(EXTRA_IS_EXTERNAL, item.external);
        intent.putExtra(EXTRA_REMEMBER, remember);

        // The result goes straight into the target fragment's onActivityResult, using the request
        // code given with setTargetFragment.
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }
}
