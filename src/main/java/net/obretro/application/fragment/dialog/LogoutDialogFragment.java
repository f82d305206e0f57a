/*
 * Logout confirmation dialog with a custom title view and a message rendered as HTML inside a
 * black font tag. OK sends a logout analytics event and starts logout through the API with a
 * loading indicator and no callback. Cancel dismisses the dialog.
 */
package net.obretro.application.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.TextView;

import net.obretro.api.Api;
import net.obretro.api.R;
import net.obretro.utils.Analytics;

public class LogoutDialogFragment extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style and title layout come from the API module's R class, while the texts use the
        // app's R, written out in full to tell them apart.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialog);

        TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_title, null, false);
        textView.setText(kz.mobikino.app.R.string.dialog_logout_title);
        dialogBuilder.setCustomTitle(textView);

        String message = getString(kz.mobikino.app.R.string.dialog_logout_message);
        // Because the string goes through Html.fromHtml, any markup in the resource is
        // interpreted, and the wrapping font tag colours it black.
        dialogBuilder.setMessage(Html.fromHtml("<font color='black'>" + message + "</font>"));

        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Analytics.getInstance().sendEvent(Analytics.Category.Login, Analytics.Action.Logout, null);
                // With no callback, nothing here reacts to the outcome. AlertDialog closes itself
                // after a button click.
                Api.getInstance().withoutCallback().showLoading().doLogout();
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        // The builder's show creates and displays the dialog before it is returned to the
        // fragment.
        return dialogBuilder.show();
    }
}
