/*
 * Holds one page of channels: total, limit and offset, plus the parsed channels and EPG channels.
 * CREATOR's JSON entry unwraps a "data" envelope when there is one; the JSON constructor then
 * fills both lists through ModelUtils.parseList. The parcel form writes three ints and then two
 * typed lists, and reads them back in the same order.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.obretro.api.ModelUtils;
import net.obretro.api.model.epg.EpgChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class TvChannelsList implements Parcelable {

    public static final ModelUtils.JsonCreator<TvChannelsList> CREATOR = new ModelUtils.JsonCreator<TvChannelsList>() {

        @Override
        public TvChannelsList createFromParcel(Parcel in) {
            return new TvChannelsList(in);
        }

        public TvChannelsList[] newArray(int size) {
            return new TvChannelsList[size];
        }

        @Override
        public TvChannelsList createFromJSON(JSONObject in) throws JSONException {
            // If the object has "data", the inner object is parsed; otherwise the object itself is
            // treated as the page.
            return new TvChannelsList(in.has("data") ? in.getJSONObject("data") : in);
        }
    };

    public final int total;
    public final int limit;
    public final int offset;

    public final ArrayList<TvChannel> tvChannels = new ArrayList<TvChannel>();
    public final ArrayList<EpgChannel> epgChannels = new ArrayList<EpgChannel>();

    public TvChannelsList(Parcel in) {
        this.total = in.readInt();
        this.limit = in.readInt();
        this.offset = in.readInt();

        // readTypedList fills the lists created by the field initializers; the two lists must be
        // read in the same order they were written.
        in.readTypedList(this.tvChannels, TvChannel.CREATOR);
        in.readTypedList(this.epgChannels, EpgChannel.CREATOR);
    }

    public TvChannelsList(JSONObject json) throws JSONException {
        this.total = json.getInt("total");
        this.limit = json.getInt("limit");
        this.offset = json.getInt("offset");

        // "channels" is required, and getJSONArray throws without it; "epg_programs" goes through
        // optJSONArray and may pass null when the key is absent.
        ModelUtils.parseList(json.getJSONArray("channels"), tvChannels, TvChannel.CREATOR);
        ModelUtils.parseList(json.optJSONArray("epg_programs"), epgChannels, EpgChannel.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(total);
        dest.writeInt(limit);
        dest.writeInt(offset);

        dest.writeTypedList(tvChannels);
        dest.writeTypedList(epgChannels);
    }
}
