/*
 * Describes a subscription offer: id, texts, currency, expiry date, a bought flag and its tariffs.
 * It is read from JSON or restored from a Parcel. In JSON only "title" and "description" are
 * required and the other keys fall back to defaults. The Parcel constructor reads in the same
 * order writeToParcel writes, with the flag stored as an int and the tariff list last.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription implements Parcelable {

    public final int id;
    public final String title;
    public final String description;
    public final String descriptionFull;
    public final String promoPhrase;
    public final String currency;
    public final String currencyId;
    public final String expirationDate;
    /**
     * The reference is final but the list is filled in place by parseList or readTypedList in the
     * constructors.
     */
    public final ArrayList<Tariff> tariffs = new ArrayList<Tariff>();
    public final boolean isBought;

    public static final ModelUtils.JsonCreator<Subscription> CREATOR = new ModelUtils.JsonCreator<Subscription>() {
        public Subscription createFromParcel(Parcel in) {
            return new Subscription(in);
        }

        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }

        @Override
        public Subscription createFromJSON(JSONObject json) throws JSONException {
            return new Subscription(json);
        }
    };

    private Subscription(Parcel in) {
        id = in.readInt();
        title = in.readString();
        description = in.readString();
        descriptionFull = in.readString();
        promoPhrase = in.readString();
        currency = in.readString();
        currencyId = in.readString();
        expirationDate = in.readString();
        // Any positive int counts as bought; writeToParcel only ever writes 1 or 0.
        isBought = in.readInt() > 0;
        in.readTypedList(tariffs, Tariff.CREATOR);
    }

    private Subscription(JSONObject json) throws JSONException {
        // The id comes from "subscription_id" and is 0 when that key is missing.
        id = json.optInt("subscription_id");
        // getString throws JSONException when "title" or "description" is absent.
        title = json.getString("title");
        description = json.getString("description");
        descriptionFull = json.optString("description_full", "");
        promoPhrase = json.optString("promo_phrase", "");
        currency = json.optString("currency");
        currencyId = json.optString("currency_id");
        expirationDate = json.optString("expiration_date");
        isBought = json.optBoolean("is_bought");
        // Fills tariffs from the "tariffs" array, building each element through Tariff.CREATOR.
        ModelUtils.parseList(json.optJSONArray("tariffs"), tariffs, Tariff.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(title);
        out.writeString(description);
        out.writeString(descriptionFull);
        out.writeString(promoPhrase);
        out.writeString(currency);
        out.writeString(currencyId);
        out.writeString(expirationDate);
        out.writeInt(isBought ? 1 : 0);
        out.writeTypedList(tariffs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Leaves out descriptionFull and promoPhrase. The tariffs are printed through the list's
        // toString, which calls each Tariff's toString.
        return "Subscription{" + "id=" + id + ", title='" + title + '\'' + ", description='" + description + '\'' + ", currency='" + currency + '\'' + ", currencyId='" + currencyId + '\'' + ", expirationDate='" + expirationDate + '\'' + ", tariffs=" + tariffs + ", isBought=" + isBought + '}';
    }
}
