/*
 * Groups up to five optional offer objects, svod, tvod, dto, advod and fvod, each parsed from the
 * JSON key of the same name. A field is null when its key is missing, is not an object, or fails
 * ModelUtils.isNotNull. Parcelling writes each one as a nullable parcelable in one fixed order.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo implements Parcelable {

    public final SvodObject svod;
    public final TvodObject tvod;
    public final DtoObject dto;
    public final AdvodObject advod;
    public final FVodObject fvod;

    public PurchaseInfo(JSONObject jObject) throws JSONException {
        JSONObject svodJson = jObject.optJSONObject("svod");
        // optJSONObject returns null for a missing or non-object value. isNotNull then decides
        // whether the offer object is constructed.
        svod = ModelUtils.isNotNull(svodJson) ? new SvodObject(svodJson) : null;
        JSONObject tvodJson = jObject.optJSONObject("tvod");
        tvod = ModelUtils.isNotNull(tvodJson) ? new TvodObject(tvodJson) : null;
        JSONObject dtoJson = jObject.optJSONObject("dto");
        dto = ModelUtils.isNotNull(dtoJson) ? new DtoObject(dtoJson) : null;
        JSONObject advodJson = jObject.optJSONObject("advod");
        advod = ModelUtils.isNotNull(advodJson) ? new AdvodObject(advodJson) : null;
        JSONObject fvodJson = jObject.optJSONObject("fvod");
        fvod = ModelUtils.isNotNull(fvodJson) ? new FVodObject(fvodJson) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable accepts null and records it as such, so absent offers come back as null
        // after a round trip. This order must match the Parcel constructor.
        dest.writeParcelable(this.svod, flags);
        dest.writeParcelable(this.tvod, flags);
        dest.writeParcelable(this.dto, flags);
        dest.writeParcelable(this.advod, flags);
        dest.writeParcelable(this.fvod, flags);
    }

    protected PurchaseInfo(Parcel in) {
        // Each read passes the class loader of its own type so that the matching CREATOR can be
        // found.
        this.svod = in.readParcelable(SvodObject.class.getClassLoader());
        this.tvod = in.readParcelable(TvodObject.class.getClassLoader());
        this.dto = in.readParcelable(DtoObject.class.getClassLoader());
        this.advod = in.readParcelable(AdvodObject.class.getClassLoader());
        this.fvod = in.readParcelable(FVodObject.class.getClassLoader());
    }

    public static final Parcelable.Creator<PurchaseInfo> CREATOR = new Parcelable.Creator<PurchaseInfo>() {
        public PurchaseInfo createFromParcel(Parcel source) {
            return new PurchaseInfo(source);
        }

        public PurchaseInfo[] newArray(int size) {
            return new PurchaseInfo[size];
        }
    };
}
