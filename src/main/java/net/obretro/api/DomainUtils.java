/*
 * Static helpers that answer subscription and purchase questions about videos, TV channels and
 * packages, all built on findById's linear search by id. A subscription counts as owned when it is
 * flagged bought or has an expiration date, and the lookups for a video or channel follow its
 * purchase info to the first related subscription id.
 */
package net.obretro.api;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import net.obretro.api.model.PurchaseInfo;
import net.obretro.api.model.Subscription;
import net.obretro.api.model.SubscriptionList;
import net.obretro.api.model.SvodObject;
import net.obretro.api.model.TvChannel;
import net.obretro.api.model.TvPackage;
import net.obretro.api.model.Video;
import net.obretro.utils.LangUtils;

public final class DomainUtils {

    private DomainUtils() {}

    /**
     * findObretroPlus looks up this id.
     */
    private static final int SUBSCRIPTION_OBRETRO_PLUS_ID = 131;

    /**
     * Returns the first subscription with a matching id, or null for a null list or no match.
     */
    public static Subscription findById(final int id, final List<Subscription> where) {
        if (where != null) {
            for (Subscription subscription : where) {
                if (id == subscription.id) {
                    return subscription;
                }
            }
        }
        return null;
    }

    /**
     * A null SubscriptionList becomes a null list, so the result is null rather than an exception.
     */
    public static Subscription findById(final int id, final SubscriptionList where) {
        return findById(id, where == null ? null : where.getSubscriptions());
    }

    public static Subscription findObretroPlus(final SubscriptionList list) {
        return findById(SUBSCRIPTION_OBRETRO_PLUS_ID, list);
    }

    /**
     * Free means no purchase info at all; a null package or channel counts as not free.
     */
    public static boolean isFree(TvPackage tvPackage) {
        return tvPackage != null && tvPackage.getPurchaseInfo() == null;
    }

    public static boolean isFree(TvChannel channel) {
        return channel != null && channel.getPurchaseInfo() == null;
    }

    /**
     * A non-empty expiration date alone counts as purchased, even when isBought is false.
     */
    public static boolean isPurchased(Subscription subscription) {
        return subscription != null && (subscription.isBought || LangUtils.isNotEmpty(subscription.expirationDate));
    }

    /**
     * Only the channel's svod subscription ids are checked, returning true on the first one found
     * in the list and purchased; channel must be non-null whenever subscriptions is.
     */
    public static boolean isPurchased(final TvChannel channel, final SubscriptionList subscriptions) {
        if (subscriptions != null) {
            PurchaseInfo purchaseInfo = channel.getPurchaseInfo();
            SvodObject svod = purchaseInfo == null ? null : purchaseInfo.svod;
            if (svod != null) {
                for (int relatedSubscriptionId : svod.subscriptions) {
                    Subscription subscription = findById(relatedSubscriptionId, subscriptions);
                    if (isPurchased(subscription)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Null without a subscription or date; otherwise the parsed date in the default locale's
     * MEDIUM style.
     */
    public static String getExpiration(final Subscription subscription) {
        String expirationDate = subscription == null ? null : subscription.expirationDate;
        if (LangUtils.isNotEmpty(expirationDate)) {
            DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
            return df.format(ModelUtils.parseDate(expirationDate));
        }
        return null;
    }

    /**
     * Takes the first non-null of svod, advod and fvod, even if its id array is empty, and looks
     * up the id LangUtils.first picks from it; null purchase info gives null.
     */
    public static Subscription getSubscriptionForVideo(final Video video, final List<Subscription> subscriptions) {
        PurchaseInfo purchaseInfo = video.getPurchaseInfo();
        return purchaseInfo == null ? null : findById(LangUtils.first(
                purchaseInfo.svod != null ? purchaseInfo.svod.subscriptions :
                        purchaseInfo.advod != null ? purchaseInfo.advod.subscriptions :
                                purchaseInfo.fvod != null ? purchaseInfo.fvod.subscriptions : new int[]{}
        ), subscriptions);
    }

    /**
     * Copies the video's id, purchase info, availability and image so channel helpers such as
     * isFree apply to a video.
     */
    public static TvChannel asTvChannel(final Video video) {
        return new TvChannel(video.getId(), video.getPurchaseInfo(), video.isAvailable(), video.getImage());
    }

    /**
     * Same svod, advod, fvod selection order as getSubscriptionForVideo, applied to a channel.
     */
    public static Subscription getSubscriptionForTv(final TvChannel tvChannel, final List<Subscription> subscriptions) {
        PurchaseInfo purchaseInfo = tvChannel.getPurchaseInfo();
        return purchaseInfo == null ? null : findById(LangUtils.first(
                purchaseInfo.svod != null ? purchaseInfo.svod.subscriptions :
                        purchaseInfo.advod != null ? purchaseInfo.advod.subscriptions :
                                purchaseInfo.fvod != null ? purchaseInfo.fvod.subscriptions : new int[]{}
        ), subscriptions);
    }

    private static final int OBRETRO_TV_MINI = 861;

}
