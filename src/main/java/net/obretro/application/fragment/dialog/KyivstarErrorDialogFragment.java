/*
 * Shows a fixed error dialog in which digit groups of the message become tappable "tel:" links,
 * with one positive button that dismisses it.
 */
package net.obretro.application.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Pattern;

import kz.mobikino.app.R;

public class KyivstarErrorDialogFragment extends DialogFragment {
    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with no parent because the AlertDialog, not this fragment, places the view.
        final View view = inflater.inflate(R.layout.dialog_custom_error, null);
        // The id comes from the API module's R class, so the custom error layout must contain a
        // view with that id.
        TextView viewMessage = (TextView) view.findViewById(net.obretro.api.R.id.message);
        viewMessage.setText(R.string.kyivstar_error_message);
        // The first alternative matches any run of three digits. The second matches a digit
        // followed by three groups of three digits, each group preceded by a dash, dot or
        // whitespace. For example, "1-234-567-890" matches as one link. Linkify then prefixes each
        // match with "tel:".
        Pattern pattern = Pattern.compile("(\\d{3})|\\d[-\\.\\s]\\d{3}[-\\.\\s]\\d{3}[-\\.\\s]\\d{3}");
        Linkify.addLinks(viewMessage, pattern, "tel:");

        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.kyivstar_error_title)
            .setView(view)
            .setPositiveButton(R.string.kyivstar_error_positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    KyivstarErrorDialogFragment.this.dismiss();
                }
            })
            .create()
        ;
    }
}
