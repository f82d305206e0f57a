/*
 * Builds a parcelable purchase description from an API model object so purchase screens can pass
 * it between components. from() picks the Type by runtime checks in a fixed order. Anything
 * PurchaseUtils.isSubscription accepts becomes SUBSCRIPTION. Otherwise a Video becomes VIDEO, with
 * TVOD and DTO tiers built from its purchase info, and a TvPackage becomes TV_PACKAGE. Any other
 * input keeps Type.NULL and default fields. The Parcel constructor and writeToParcel must handle
 * the same fields in the same order.
 */
package net.obretro.application.purchase.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import net.obretro.api.model.PurchaseInfo;
import net.obretro.api.model.Subscription;
import net.obretro.api.model.Tariff;
import net.obretro.api.model.TvPackage;
import net.obretro.api.model.Video;
import net.obretro.application.purchase.utils.PurchaseUtils;

public final class Product implements Parcelable {

    public enum Type {
        VIDEO,
        SUBSCRIPTION,
        TV_PACKAGE,
        NULL
    }

    /**
     * Defaults to NULL, so a no-arg instance or an input from() does not recognise reports NULL
     * rather than a null reference.
     */
    private Type type = Type.NULL;

    // common
    private String tariffId;
    private String price;
    private int period;

    private boolean promoCode;

    // Tvod/Dto
    private int videoId;
    private Tier tvod;
    private Tier dto;

    // subscription
    private int subscriptionId;
    private String title;
    private String description;

    /**
     * -1 is the sentinel hasTrailer tests for; it is replaced only when the source is a Video.
     */
    private int trailerId = -1;

    // TV package
    private int channels;

    public Product() {
    }

    public Product(Parcel in) {
        // valueOf throws IllegalArgumentException for any string that is not a constant name.
        // Every read here must match writeToParcel's order, or later fields get shifted values.
        type = Type.valueOf(in.readString());
        tariffId = in.readString();
        price = in.readString();
        period = in.readInt();
        videoId = in.readInt();
        // The flag travels as an int, 1 or 0, and any positive value reads back as true.
        promoCode = in.readInt() > 0;
        subscriptionId = in.readInt();
        title = in.readString();
        description = in.readString();
        trailerId = in.readInt();
        channels = in.readInt();
    }

    public static Product from(Parcelable target) {
        Product product = new Product();
        // This check runs before the Video branch, so a Video sold by subscription becomes
        // SUBSCRIPTION and gets no TVOD or DTO tiers.
        if (PurchaseUtils.isSubscription(target)) {
            product.type = Type.SUBSCRIPTION;
            // Only a Subscription supplies a title here; a Video routed into this branch gets an
            // empty title.
            product.title = target instanceof Subscription ? ((Subscription) target).title : "";
            product.subscriptionId = PurchaseUtils.getSubscriptionId(target);
            if (target instanceof Video) {
                product.trailerId = (((Video) target).getTrailerId());
            }
            product.promoCode = true;

        } else if (target instanceof Video) {
            final Video video = (Video) target;
            product.type = Type.VIDEO;
            product.videoId = video.getId();
            product.promoCode = video.isAvailableByCode();
            product.title = String.valueOf(video.getTitle());
            product.trailerId = (video.getTrailerId());

            PurchaseInfo info = video.getPurchaseInfo();
            if (info != null) {
                // Each tier stays null when its purchase option is missing or has no
                // subscriptions, because getTariffsFor then returns null and createTier returns
                // null for it.
                product.tvod = createTier(video, info.tvod, PurchaseUtils.getTariffsFor(info.tvod), Tier.Type.TVOD);
                product.dto = createTier(video, info.dto, PurchaseUtils.getTariffsFor(info.dto), Tier.Type.DTO);
            }
        } else if (target instanceof TvPackage) {
            final TvPackage tvPackage = (TvPackage) target;
            product.type = Type.TV_PACKAGE;
            product.title = tvPackage.getTitle();
            product.subscriptionId = PurchaseUtils.getSubscriptionId(tvPackage);
            // The description is filled with the same text as the title.
            product.description = tvPackage.getTitle();
            product.promoCode = true;
            product.channels = (tvPackage.size());
        }
        return product;
    }

    /**
     * Creates one Option per tariff, in list order, and gives every option the currency of
     * vodObject's first subscription. Integer.parseInt throws NumberFormatException for a
     * non-numeric tariff id. Because addOption resets the selection on each call, the first tariff
     * ends up as the current option.
     */
    private static Tier createTier(Video video, Parcelable vodObject, List<Tariff> tariffs, Tier.Type type) {
        if (tariffs == null) {
            return null;
        }

        final Tier tier = new Tier();
        tier.setType(type);
        tier.setVideoId(video.getId());
        for (Tariff t : tariffs) {
            final Option o = new Option();
            o.setPrice(t.price);
            o.setCurrency(PurchaseUtils.getCurrencyFor(vodObject));
            o.setTariffId(Integer.parseInt(t.id));
            o.setQuality(t.quality.group);
            if (type == Tier.Type.DTO) {
                // DTO options ignore the tariff's own period. For example, a TVOD tariff with
                // period 2 keeps 2, while a DTO tariff with period 2 gets Integer.MAX_VALUE.
                o.setPeriod(Integer.MAX_VALUE);
            } else {
                o.setPeriod(t.period);
            }
            tier.addOption(o);
        }

        return tier;
    }

    public Tier tvod() {
        return tvod;
    }

    public Tier dto() {
        return dto;
    }

    /**
     * True once the trailer id holds anything other than the -1 sentinel.
     */
    public boolean hasTrailer() {
        return trailerId != -1;
    }

    public int getTrailerId() {
        return trailerId;
    }

    public Type getType() {
        return type;
    }

    public int getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must write the fields in the same order the Parcel constructor reads them.
        out.writeString(type.name());
        out.writeString(tariffId);
        out.writeString(price);
        out.writeInt(period);
        out.writeInt(videoId);
        out.writeInt(promoCode ? 1 : 0);
        out.writeInt(subscriptionId);
        out.writeString(title);
        out.writeString(description);
        out.writeInt(trailerId);
        out.writeInt(channels);
    }

    /**
     * Android uses this factory to rebuild a Product from a Parcel, through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
