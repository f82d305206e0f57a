/*
 * Counts rapid clicks and, after five in a row, shows a long toast with the current user's id, the
 * configured geo and a fixed version label. Every click goes through registerClick. The click
 * count and the last-click time are kept per instance.
 */
package net.obretro.application.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import net.obretro.api.Api;
import net.obretro.api.model.User;

public class DebugInfoExposer {

    private static final int CLICKS_THRESHOLD = 5;
    private static final long MAX_ADJACENT_CLICKS_DELTA = 400; // 0.4sec

    private int mRegisteredClicksCount;
    /**
     * Zero marks the start of a new series, so the first click of a series is always counted.
     */
    private long mLastRegisteredClickInMillis;
    private final Context mContext;

    public DebugInfoExposer(Context context) {
        mContext = context;
    }

    /**
     * A click that comes 400 ms or more after the previous one only clears the state and is not
     * counted, so the next click starts over. Clicks at 0, 300, 600, 900 and 1200 ms relative
     * reach the fifth count, which exposes the info and resets.
     */
    public void registerClick() {
        final long now = System.currentTimeMillis();
        if (mLastRegisteredClickInMillis != 0
                && now - mLastRegisteredClickInMillis >= MAX_ADJACENT_CLICKS_DELTA) {
            reset();
        } else {
            mRegisteredClicksCount++;
            if (mRegisteredClicksCount < CLICKS_THRESHOLD) {
                mLastRegisteredClickInMillis = now;
            } else {
                expose();
                reset();
            }
        }
    }

    /**
     * Each part gets a " | " prefix, so user id 42 and geo "X" give " | 42 | X | 1.0.0 (1)". A
     * null user or an empty geo leaves its part out.
     */
    private void expose() {
        Api api = Api.getInstance();
        String info = "";

        final User user = api.getUser();
        if (user != null) {
            info += " | " + user.getId();
        }

        final String geo = api.getConfiguration().getGeo();
        if (!TextUtils.isEmpty(geo)) {
            info += " | " + geo;
        }
        info += " | 1.0.0 (1)";

        Toast.makeText(mContext, info, Toast.LENGTH_LONG).show();
    }

    private void reset() {
        mLastRegisteredClickInMillis = 0;
        mRegisteredClicksCount = 0;
    }

}
