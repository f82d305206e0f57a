/*
 * Enumerates each API call kind, binding a relative path under the base URL, a purgeable flag and
 * the Parcelable creator that builds its result. Each constant's action string can stand in for
 * the enum and maps back through fromAction, and getData casts a parsed result to whatever type
 * the caller assigns it to. Two constructors exist so most constants can omit the flag and default
 * to purgeable.
 */
package net.obretro.api;

import android.os.Parcelable;
import android.text.TextUtils;

import net.obretro.api.model.CollectionsList;
import net.obretro.api.model.Comment;
import net.obretro.api.model.CommentsList;
import net.obretro.api.model.Configuration;
import net.obretro.api.model.Digest;
import net.obretro.api.model.Empty;
import net.obretro.api.model.EpisodeList;
import net.obretro.api.model.GeoRestrictionConfiguration;
import net.obretro.api.model.Member;
import net.obretro.api.model.PaymentResult;
import net.obretro.api.model.Promo;
import net.obretro.api.model.SubscriptionList;
import net.obretro.api.model.TvChannelsList;
import net.obretro.api.model.TvPackageList;
import net.obretro.api.model.User;
import net.obretro.api.model.Video;
import net.obretro.api.model.VideoList;
import net.obretro.api.model.VideoStream;
import net.obretro.api.model.Vote;
import net.obretro.api.model.WatchStatInfo;
import net.obretro.api.model.epg.EpgChannelsList;
import net.obretro.api.player.Adlist;
import net.obretro.api.player.Vast;

public enum DataType {

    /**
     * DUMMY and TRACKING_EVENT are the only constants that pass false for purgeable; every other
     * constant uses the two-argument constructor, which sets true.
     */
    DUMMY              (null, false,                                   Empty.STRING_CREATOR),
    ADD_COMMENT        ("comment/add",                                 Comment.CREATOR),
    /**
     * A null path means the constant has no relative path of its own, so getPath returns null, as
     * for DUMMY, KIBANA, TRACKING_EVENT and three of the player types.
     */
    ADVERT_EVENT       (null,                                          Empty.STRING_CREATOR),
    COLLECTIONS        ("collections",                                 CollectionsList.CREATOR),
    COLLECTION_DETAILS ("video/collection",                            VideoList.CREATOR),
    COMMENTS           ("comment/list",                                CommentsList.CREATOR),
    CONFIGURATION      ("configuration",                               Configuration.CREATOR),
    GEO_RESTRICTIONS   ("configuration/restrictions",                  GeoRestrictionConfiguration.CREATOR),
    DIGEST             ("digest",                                      Digest.CREATOR),
    EPISODES           ("video/episodes",                              EpisodeList.CREATOR),
    FAVORITE_ADD       ("user/favorite/add",                           Empty.CREATOR),
    FAVORITE_REMOVE    ("user/favorite/delete",                        Empty.CREATOR),
    /**
     * FAVORITES_VIDEO and WATCH_LATER share the path user/favorites and the VideoList creator, so
     * they differ only by constant and action.
     */
    FAVORITES_VIDEO    ("user/favorites",                              VideoList.CREATOR),
    FAVORITES_TV       ("user/favorites/tv",                           TvChannelsList.CREATOR),
    /**
     * The request sets the log sink's absolute URL (KibanaEvent.getUrl()); createHttpRequest sends
     * it as is, without the base URL.
     */
    KIBANA             (null,                                          Empty.STRING_CREATOR),
    MEMBER_INFO        ("people",                                      Member.CREATOR),
    PAYMENT_VIDEO      ("partner/payments/video",                      PaymentResult.CREATOR),
    PAYMENT_SUBSCRIPTION ("partner/payments/subscription",             PaymentResult.CREATOR),
    PAYMENT_CODE       ("payments/code",                               PaymentResult.CREATOR),
    PAYMENT_SAMSUNG    ("payments/samsung/video",                      PaymentResult.CREATOR),
    PREMIERES          ("premieres",                                   VideoList.CREATOR),
    PROMO              ("promo/code/get",                              Promo.CREATOR),
    PURCHASED          ("user/tvod",                                   VideoList.CREATOR),
    SEARCH             ("search",                                      VideoList.CREATOR),
    SUBSCRIPTIONS      ("subscription",                                VideoList.CREATOR),
    SUBSCRIPTIONS_INFO ("subscription/info",                           SubscriptionList.CREATOR),
    USER               ("user",                                        User.CREATOR),
    VIDEO              ("video/info",                                  Video.CREATOR),
    VIDEOS             ("video",                                       VideoList.CREATOR),
    STREAM             ("stream",                                      VideoStream.CREATOR),
    VOTE               ("vote/add",                                    Vote.CREATOR),
    WATCH_LATER        ("user/favorites",                              VideoList.CREATOR),

    LOGIN              ("auth/login",                                  User.CREATOR),
    LOGIN_TOKEN        ("auth/login/token",                            User.CREATOR),
    LOGOUT             ("auth/logout",                                 Empty.STRING_CREATOR),
    REGISTER           ("auth/register",                               User.CREATOR),
    RESTORE_PASSWORD   ("auth/restore",                                Empty.CREATOR),

    TV_PACKAGES        ("tv",                                          TvPackageList.CREATOR),
    TV_DIGEST          ("tv/digest",                                   VideoList.CREATOR),
    TV_CHANNELS        ("tv/channels",                                 TvChannelsList.CREATOR),
    TV_SCHEDULE        ("epg",                                         EpgChannelsList.CREATOR),

    TV_FAVORITE_ADD    ("user/favorite/tv/add",                        Empty.CREATOR),
    TV_FAVORITE_REMOVE ("user/favorite/tv/delete",                     Empty.CREATOR),

    /* ----player----*/
    TRACKING_EVENT      (null,                                          false,  Empty.STRING_CREATOR),
    /**
     * PLAYER_ADLIST, PLAYER_VAST and PLAYER_WATCH_STAT have no path, while PLAYER_START_SCREEN has
     * one and reuses the Adlist creator.
     */
    PLAYER_ADLIST       (null,                                          Adlist.CREATOR),
    PLAYER_VAST         (null,                                          Vast.CREATOR),
    PLAYER_WATCH_STAT   (null,                                          WatchStatInfo.CREATOR),
    PLAYER_START_SCREEN ("appadvert",                                   Adlist.CREATOR),

    PARTNER_USER		("partner/user",								User.CREATOR);

    /**
     * Derived from the constant name, so it is unique per constant and fromAction can map it back.
     */
    private final String action;
    private final boolean purgeable;
    private final String path;
    /**
     * Package-visible creator for the result; its wildcard type means callers get a Parcelable and
     * narrow it with getData.
     */
    final Parcelable.Creator<? extends Parcelable> creator;

    private DataType(String path, boolean purgeable, Parcelable.Creator<? extends Parcelable> creator) {
        // The action is "net.obretro." plus the constant name, so renaming a constant changes its
        // action string and fromAction lookups.
        this.action = "net.obretro." + name();
        this.purgeable = purgeable;
        this.path = path;
        this.creator = creator;
    }

    /**
     * Defaults purgeable to true; constants that must not be purged use the three-argument form.
     */
    private DataType(String path, Parcelable.Creator<? extends Parcelable> creator) {
        this(path, true, creator);
    }

    /**
     * Linear scan over values(); null, empty or unmatched input gives null, so "net.obretro.VIDEO"
     * gives VIDEO and "VIDEO" gives null.
     */
    static DataType fromAction(String action) {
        if (!TextUtils.isEmpty(action)) {
            for (DataType provider : values()) {
                if (provider.action.equals(action)) {
                    return provider;
                }
            }
        }
        return null;
    }

    String getPath() {
        return path;
    }

    String getAction() {
        return action;
    }

    public boolean isPurgeable() {
        return purgeable;
    }

    /**
     * Used for implicit conversion to the expected type.
     *
     * @param data Parcelable
     * @return Parcelable
     */
    public <T extends Parcelable> T getData(Parcelable data) {
        // The cast is unchecked because T is erased, so a wrong target type fails with
        // ClassCastException at the caller's assignment, not here.
        return (T) data;
    }

}
