/*
 * Shows a dialog listing external player apps and starts the one the user taps. newInstance copies
 * the ResolveInfo and Intent lists into the fragment arguments. onCreate reads them back and turns
 * them into mItems through IntentAdapter.createIntentList. onCreateDialog shows mItems through an
 * IntentAdapter, and a tap starts the Intent stored in the tapped item. The lists live in the
 * arguments, so they survive fragment recreation and mItems is rebuilt each time.
 */
package net.obretro.player.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.obretro.player.core.R;
import net.obretro.utils.IntentAdapter;

public class SelectExternalPlayerDialog extends DialogFragment {

    public static final String TAG = "choose_external_player";

    private static final String EXTRA_PLAYER_RES_INFOS = "extra_player_res_infos";
    private static final String EXTRA_PLAYER_INTENTS = "extra_player_intents";

    /**
     * Built in onCreate, then shared by the list adapter and the click handler, so a tapped
     * position indexes the same array the list is drawn from.
     */
    private IntentAdapter.ListItem[] mItems;

    public static SelectExternalPlayerDialog newInstance(
            List<ResolveInfo> externalPlayerResInfos, 
            List<Intent> externalPlayerIntents) {
        
        Bundle args = new Bundle();
        // Bundle.putParcelableArrayList takes only an ArrayList, so any List implementation passed
        // in is copied into one.
        args.putParcelableArrayList(EXTRA_PLAYER_RES_INFOS, new ArrayList<>(externalPlayerResInfos));
        args.putParcelableArrayList(EXTRA_PLAYER_INTENTS, new ArrayList<>(externalPlayerIntents));
        
        SelectExternalPlayerDialog fragment = new SelectExternalPlayerDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<ResolveInfo> externalPlayerResInfos = getArguments().getParcelableArrayList(EXTRA_PLAYER_RES_INFOS);
        ArrayList<Intent> externalPlayerIntents = getArguments().getParcelableArrayList(EXTRA_PLAYER_INTENTS);

        // onCreate runs before onCreateDialog, so mItems is ready when the adapter and click
        // handler read it.
        mItems = IntentAdapter.createIntentList(
                getActivity(), 
                null, 
                externalPlayerResInfos, 
                externalPlayerIntents, 
                true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialog);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        TextView title = (TextView) inflater.inflate(R.layout.layout_dialog_title, null, false);
        title.setText(R.string.player_components__external_player_list_title);
        builder.setCustomTitle(title);

        ListAdapter adapter = new IntentAdapter(
                getActivity(),
                R.layout.player_core__dialog_select_external_player_item,
                android.R.id.text1, 
                mItems);
        
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The adapter was built from mItems, so which, the tapped list position, is also
                // the index into mItems.
                Intent externalPlayerIntent = mItems[which].intent;
                startActivity(externalPlayerIntent);
            }
        });

        // show() builds and displays the dialog at once, so its ListView exists and can be
        // adjusted before returning.
        AlertDialog dialog = builder.show();

        ListView view = dialog.getListView();
        if (view != null) {
            // A transparent selector removes the pressed and focused highlight from list rows.
            view.setSelector(R.color.transparent);
        }

        return dialog;
    }
}
