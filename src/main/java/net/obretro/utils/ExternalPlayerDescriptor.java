/*
 * Carries an activity's ResolveInfo together with the Intent that launches it, and makes the pair
 * Parcelable so it can travel in a Bundle or across processes. writeToParcel and the private
 * Parcel constructor must read and write the fields in the same order, info first and intent
 * second.
 */
package net.obretro.utils;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;

public class ExternalPlayerDescriptor implements Parcelable {
    public final ResolveInfo info;
    public final Intent intent;

    public ExternalPlayerDescriptor(ResolveInfo info, Intent intent) {
        this.info = info;
        this.intent = intent;
    }

    private ExternalPlayerDescriptor(Parcel in) {
        // The read order matches writeToParcel. Swapping either side would put the wrong type into
        // each field.
        info = in.readParcelable(ResolveInfo.class.getClassLoader());
        intent = in.readParcelable(Intent.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Returns 0 because neither field is declared to contain file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(info, flags);
        dest.writeParcelable(intent, flags);
    }

    /**
     * Android looks up this static CREATOR field by name when unparcelling, so both its name and
     * its modifiers are required.
     */
    public static final Parcelable.Creator<ExternalPlayerDescriptor> CREATOR = new Parcelable.Creator<ExternalPlayerDescriptor>() {
        @Override
        public ExternalPlayerDescriptor createFromParcel(Parcel in) {
            return new ExternalPlayerDescriptor(in);
        }

        @Override
        public ExternalPlayerDescriptor[] newArray(int size) {
            return new ExternalPlayerDescriptor[size];
        }
    };
}
