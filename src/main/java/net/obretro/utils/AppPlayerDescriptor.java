/*
 * Describes an external player choice as a label resource, an icon resource and a launch Intent,
 * packaged as a Parcelable so it can travel in Bundles and Intents. The parcel holds the two ints
 * and then the Intent, and the private constructor reads them back in the same order.
 */
package net.obretro.utils;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class AppPlayerDescriptor implements Parcelable {

    public final int textResId;
    public final int iconResId;
    public final Intent intent;

    public AppPlayerDescriptor(int textResId, int iconResId, Intent intent) {
        this.textResId = textResId;
        this.iconResId = iconResId;
        this.intent = intent;
    }

    private AppPlayerDescriptor(Parcel in) {
        textResId = in.readInt();
        iconResId = in.readInt();
        // Uses the class loader that loaded Intent to rebuild the Intent.
        intent = in.readParcelable(Intent.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(textResId);
        dest.writeInt(iconResId);
        dest.writeParcelable(intent, flags);
    }

    public static final Creator<AppPlayerDescriptor> CREATOR = new Creator<AppPlayerDescriptor>() {
        @Override
        public AppPlayerDescriptor createFromParcel(Parcel in) {
            return new AppPlayerDescriptor(in);
        }

        @Override
        public AppPlayerDescriptor[] newArray(int size) {
            return new AppPlayerDescriptor[size];
        }
    };
}
