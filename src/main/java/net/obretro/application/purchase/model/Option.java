/*
 * Mutable value type that is filled through its setters and passed between components as a
 * Parcelable; the Parcel constructor and writeToParcel must handle the five fields in the same
 * order.
 */
package net.obretro.application.purchase.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One purchasable tariff of a tier: its price, currency, quality group and rental period.
 */
public final class Option implements Parcelable {

    private double price;
    private String currency;
    private int tariffId;
    private String quality;
    private int period;

    /**
     * Used when an Option is built field by field through the setters.
     */
    public Option() {
    }

    /**
     * Reads price, currency, tariffId, quality and period in exactly the order writeToParcel
     * writes them.
     */
    public Option(Parcel in) {
        price = in.readDouble();
        currency = in.readString();
        tariffId = in.readInt();
        quality = in.readString();
        period = in.readInt();
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getTariffId() {
        return tariffId;
    }

    public void setTariffId(int tariffId) {
        this.tariffId = tariffId;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order must match Option(Parcel); reordering either method mixes up the values.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(price);
        out.writeString(currency);
        out.writeInt(tariffId);
        out.writeString(quality);
        out.writeInt(period);
    }

    /**
     * Android's Parcelable contract requires this static field in order to recreate an Option from
     * a Parcel.
     */
    public static final Parcelable.Creator<Option> CREATOR = new Creator<Option>() {
        @Override
        public Option createFromParcel(Parcel in) {
            return new Option(in);
        }

        @Override
        public Option[] newArray(int size) {
            return new Option[size];
        }
    };
}
