/*
 * No-op Positioner that stores nothing and gives every config the fixed position -1 in place of a
 * saved one. The parcel carries no fields, so an unparceled instance is simply a fresh
 * DummyPositioner.
 */
package net.obretro.player.utils;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.player.PlayerConfig;

public class DummyPositioner implements Positioner {
    @Override
    public void load(Context context) {
        // do nothing
    }

    @Override
    public void save(Context context) {
        // do nothing
    }

    @Override
    public void clear() {
        // do nothing
    }

    @Override
    public void fill(PlayerConfig config) {
        // Always writes -1L, whatever was remembered or saved.
        config.setPosition(-1L);
    }

    @Override
    public void remember(PlayerConfig config) {
        // do nothing
    }

    @Override
    public void forget(PlayerConfig config) {
        // do nothing
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written, and CREATOR reads nothing back, so writing and reading stay in step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<DummyPositioner> CREATOR
            = new Parcelable.Creator<DummyPositioner>() {
        public DummyPositioner createFromParcel(Parcel in) {
            return new DummyPositioner();
        }

        public DummyPositioner[] newArray(int size) {
            return new DummyPositioner[size];
        }
    };
}
