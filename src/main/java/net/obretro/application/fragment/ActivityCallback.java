/*
 * Contract that a host activity offers its fragments. It covers toggling loading, retry and
 * network-error UI, showing login or detail screens, starting purchases, syncing the drawer toggle
 * and menu to a fragment tag, and remembering the last purchase.
 */
package net.obretro.application.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;

import net.obretro.api.model.TvChannel;
import net.obretro.api.model.TvPackage;

public interface ActivityCallback {

    void showLoading(boolean visible);
    /**
     * task is what the retry control runs. BaseFragment passes a Runnable that calls requestData
     * again, or null when hiding retry.
     */
    void showRetry(boolean visible, Runnable task);
    void showNetworkError(boolean visible);
    void showLogin();
    void startPurchase(Parcelable purchase, Bundle params);
    void showDetails(MenuFragment fragment);
    void showDetails(Fragment fragment);
    ActionBar getActivityActionBar();
    boolean shouldUpdateState();
    void updateDrawerToggleState(String tag);
    void updateMenuState(String tag);
    void setLastPurchase(Parcelable purchase);
    Parcelable getLastPurchase();
    /**
     * The package and channel are stored together and come back as one pair from
     * getLastTvPurchase.
     */
    void setLastTvPurchase(TvPackage purchase, TvChannel channel);
    Pair<TvPackage, TvChannel> getLastTvPurchase();
}
