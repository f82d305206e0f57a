/*
 * Holds the purchase options for one tier type of a video, plus the option currently selected.
 * Options keep their insertion order. hasQuality, getOptionsByQuality and selectOption each
 * compare the quality group with LangUtils.equals and act on the first match. addOption resets the
 * selection to the first option, so selectOption only takes effect if it is called after all
 * options are added. The Parcel constructor reads the current option, the options and the type in
 * the order writeToParcel writes them.
 */
package net.obretro.application.purchase.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.obretro.utils.LangUtils;

public final class Tier implements Parcelable {

    public enum Type {
        TVOD,
        DTO
    }

    /**
     * Null on a fresh Tier until addOption runs for the first time.
     */
    private Option currentOption;
    private List<Option> options;

    private Type type;
    private int videoId;

    public Tier() {
        options = new ArrayList<Option>();
    }

    public Tier(Parcel in) {
        currentOption = in.readParcelable(Option.class.getClassLoader());
        options = new ArrayList<Option>();
        in.readTypedList(options, Option.CREATOR);
        type = Type.valueOf(in.readString());
    }

    public boolean hasQuality(String group) {
        for (Option o : options) {
            if (LangUtils.equals(group, o.getQuality())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first option whose quality matches, or null when none does.
     */
    public Option getOptionsByQuality(String group) {
        for (Option o : options) {
            if (LangUtils.equals(group, o.getQuality())) {
                return o;
            }
        }
        return null;
    }

    public void selectOption(String group) {
        for (Option o : options) {
            if (LangUtils.equals(group, o.getQuality())) {
                currentOption = o;
                return;
            }
        }
        // An unknown group throws instead of keeping the previous selection.
        throw new IllegalArgumentException("Could not find options with quality: "+group);
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    @NonNull
    public Option getCurrentOption() {
        return currentOption;
    }

    public void addOption(Option o) {
        options.add(o);
        // Adding an HD option and then an SD option leaves HD selected, whatever was selected
        // before.
        currentOption = LangUtils.first(options);
    }

    public void setType(Type type) {
        this.type = type;
    }

    public List<Option> getOptions() {
        return options;
    }

    public int getVideoId() {
        return videoId;
    }

    public Type getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(currentOption, flags);
        out.writeTypedList(options);
        // name() throws NullPointerException if setType was never called, so the type must be set
        // before parcelling.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<Tier> CREATOR = new Creator<Tier>() {
        @Override
        public Tier createFromParcel(Parcel in) {
            return new Tier(in);
        }

        @Override
        public Tier[] newArray(int size) {
            return new Tier[size];
        }
    };
}
