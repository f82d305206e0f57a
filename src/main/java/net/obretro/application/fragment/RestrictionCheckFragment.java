/*
 * Gates app start on a geographic availability check: requestData fetches the restriction
 * configuration, and the answer either launches MainActivity or shows the returned not-available
 * message. Every state except the content state first hides all four status views through
 * clearState and then shows only its own. Errors split into a no-connection state and a plain
 * retry state, and retry re-runs requestData.
 */
package net.obretro.application.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.DataType;
import net.obretro.api.model.GeoRestrictionConfiguration;
import net.obretro.application.MainActivity;
import net.obretro.application.utils.ViewUtils;

public class RestrictionCheckFragment extends BaseFragment {

    @InjectView(R.id.not_available)
    TextView notAvailableTextView;
    @InjectView(R.id.progress)
    ProgressBar progressBar;
    @InjectView(R.id.retry)
    View retryButton;
    @InjectView(R.id.network_unavailable)
    View networkUnavailableView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_restriction, container, false);
        ButterKnife.inject(this, view);

        // Tints the indeterminate spinner with the brand color, and SRC_IN keeps the drawable's
        // shape while replacing its color.
        int tintColor = getResources().getColor(net.obretro.api.R.color.brand_100);
        progressBar.getIndeterminateDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the injected view fields, so code running after this point must not touch them.
        ButterKnife.reset(this);
    }

    @Override
    public void requestData() {
        // Connectivity is checked first, so an offline device goes straight to the
        // network-unavailable state without sending a request.
        if (Api.isConnected()) {
            setProgressState();
            Api.getInstance().withCallbacks(getApiCallback()).getConfigurationRestrictions();
        } else {
            setNetworkUnavailableState();
        }
    }

    @Override
    public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
        GeoRestrictionConfiguration restriction = (GeoRestrictionConfiguration) dataType.getData(data);
        // An available country leaves this screen for MainActivity, and otherwise the restriction
        // message from the response is shown.
        if (restriction.isCountryAvailable()) {
            setContentState();
        } else {
            setNotAvailableTextView(restriction.getRestrictionMessage());
        }
    }

    @Override
    public void onError(DataType dataType, int errorCode, CharSequence errorMessage, Bundle extras) {
        super.onError(dataType, errorCode, errorMessage, extras);

        // Only the no-connection code gets the network message, and any other failure shows just
        // the retry button.
        if (errorCode == Api.ERR_NO_INTERNET_CONNECTION) {
            setNetworkUnavailableState();
        } else {
            setRetryState();
        }
    }

    @OnClick(R.id.retry)
    void onRetryClick() {
        clearState();
        requestData();
    }

    private void setRetryState() {
        clearState();
        ViewUtils.visible(retryButton);
    }

    private void setProgressState() {
        clearState();
        ViewUtils.visible(progressBar);
    }

    private void setNetworkUnavailableState() {
        clearState();
        // The offline state shows the retry button too, so the user can check again once
        // connected.
        ViewUtils.visible(networkUnavailableView, retryButton);
    }

    private void setNotAvailableTextView(CharSequence message) {
        clearState();
        notAvailableTextView.setText(message);
        ViewUtils.visible(notAvailableTextView);
    }

    private void setContentState() {
        Activity activity = getActivity();

        // Starts MainActivity with no transition animation and finishes the host activity, so
        // pressing back does not return to this check.
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.overridePendingTransition(0, 0);
        activity.finish();
    }

    private void clearState() {
        ViewUtils.gone(progressBar, notAvailableTextView, retryButton, networkUnavailableView);
    }
}
