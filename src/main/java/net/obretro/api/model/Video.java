/*
 * Represents one catalog video with metadata, ratings, vote counters, people, screenshots, seasons
 * and nested recommended videos. It is built from JSON or a Parcel, or minimally from an id and
 * title. Both the JSON and Parcel paths finish by resolving genre names from the shared Api
 * configuration. The genre names are not stored in the Parcel; they are rebuilt on each restore.
 * The vote counters, comment count and favorite flag stay mutable after construction, while
 * everything else is fixed. Delivery-rule strings decide the purchase and subscription
 * availability checks.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.Api;
import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Video implements Parcelable {

    /**
     * createFromJSON unwraps either a "data" or a "video" object, checking "data" first and
     * unwrapping only one level.
     */
    public static final ModelUtils.JsonCreator<Video> CREATOR = new ModelUtils.JsonCreator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }

        @Override
        public Video createFromJSON(JSONObject in) throws JSONException {
            if (in.has("data")) {
                in = in.getJSONObject("data");
            } else if (in.has("video")) {
                in = in.getJSONObject("video");
            }
            return new Video(in);
        }
    };

    private final int id;
    private final String title;
    private final String titleOriginal;
    private final String country;
    private final String year;
    private final boolean isExclusive;
    private final String restriction;
    private final boolean wvdrm;
    private final boolean embed;
    private final int duration;
    private final double ratingImdb;
    private final double ratingKinopoisk;
    private final boolean isSeries;
    private final String description;
    /**
     * Genre ids as received. Names for them go into genres.
     */
    private final String url;
    private final String age;
    private final int trailerId;

    private final Image image;

    private final PurchaseInfo purchaseInfo;

    private final List<Member> members;
    private final List<Image> screenshots;
    private final List<Season> seasons;
    private final List<Video> recommended;

    private final int[] genreIds;
    /**
     * Filled only by updateWithConfiguration and never parceled, so it reflects the configuration
     * present when the object was built.
     */
    private final List<String> genres = new ArrayList<>();

    private final String[] deliveryRules;
    private final boolean isAvailable;

    private final boolean isSelling;

    /**
     * The stub constructor starts vote at -2, while the JSON path defaults it to 0 when the key is
     * absent.
     */
    private int vote;
    private int like;
    private int dislike;
    private int commentsNum;
    private boolean isFavorite;
    private boolean isPromocode;


    /**
     * Builds a placeholder with only id and title. It skips the genre lookup, so the genre getters
     * return empty. image is an empty Image rather than null, purchaseInfo is null, and trailerId
     * is -1.
     */
    public Video(int id, String title) {
        this.id = id;
        this.title = title;
        titleOriginal = null;
        country = null;
        year = null;
        isExclusive = false;
        restriction = null;
        wvdrm = false;
        embed = false;
        duration = 0;
        ratingImdb = 0.0;
        ratingKinopoisk = 0.0;
        isFavorite = false;
        isPromocode = false;
        isSeries = false;
        vote = -2;
        dislike = 0;
        like = 0;
        description = null;
        commentsNum = 0;
        url = null;
        image = Image.emptyImage();
        purchaseInfo = null;
        genreIds = new int[0];
        deliveryRules = new String[0];
        isAvailable = true;
        isSelling = false;
        age = null;
        trailerId = -1;

        members = new ArrayList<>();
        screenshots = new ArrayList<>();
        seasons = new ArrayList<>();
        recommended = new ArrayList<>();
    }


    /**
     * Fields are read by position, so this sequence must mirror writeToParcel exactly; trailerId
     * comes second, not at its declared place. Booleans travel as ints where any positive value
     * means true. The recommended list is read recursively with this same CREATOR.
     */
    private Video(Parcel in) {
        id = in.readInt();
        trailerId = in.readInt();
        title = in.readString();
        titleOriginal = in.readString();
        country = in.readString();
        year = in.readString();
        isExclusive = in.readInt() > 0;
        restriction = in.readString();
        wvdrm = in.readInt() > 0;
        embed = in.readInt() > 0;
        duration = in.readInt();
        ratingImdb = in.readDouble();
        ratingKinopoisk = in.readDouble();
        age = in.readString();
        isFavorite = in.readInt() > 0;
        isAvailable = in.readInt() > 0;
        isSelling = in.readInt() > 0;
        isPromocode = in.readInt() > 0;
        isSeries = in.readInt() > 0;
        vote = in.readInt();
        dislike = in.readInt();
        like = in.readInt();
        description = in.readString();
        commentsNum = in.readInt();
        url = in.readString();
        image = in.readParcelable(Image.class.getClassLoader());
        purchaseInfo = in.readParcelable(PurchaseInfo.class.getClassLoader());
        genreIds = in.createIntArray();
        deliveryRules = in.createStringArray();
        members = in.createTypedArrayList(Member.CREATOR);
        screenshots = in.createTypedArrayList(Image.CREATOR);
        seasons = in.createTypedArrayList(Season.CREATOR);
        recommended = in.createTypedArrayList(CREATOR);
        // Rebuilds genre names, since they are not in the Parcel.
        updateWithConfiguration();
    }

    public Video(JSONObject in) throws JSONException {
        // id, title and image are required: getInt, getString and getJSONObject throw
        // JSONException when the keys are missing. The other keys are optional.
        id = in.getInt("id");
        title = in.getString("title");
        titleOriginal = in.optString("title_original");
        country = in.optString("country");
        year = in.optString("year");
        isExclusive = in.optBoolean("is_exclusive");
        restriction = in.optString("restriction");
        wvdrm = in.optBoolean("is_wvdrm");
        embed = in.optBoolean("is_embed");
        // A missing duration becomes -1, unlike the stub constructor's 0.
        duration = in.optInt("duration", -1);
        ratingImdb = ModelUtils.parseDouble(in.optString("rating_imdb"));
        ratingKinopoisk = ModelUtils.parseDouble(in.optString("rating_kinopoisk"));
        isFavorite = in.optBoolean("is_favorite");
        isPromocode = in.optBoolean("is_promocode");
        isSeries = in.optBoolean("is_series");
        vote = in.optInt("vote");
        dislike = in.optInt("dislike");
        like = in.optInt("like");
        description = in.optString("description");
        commentsNum = in.optInt("comments_num");
        url = in.optString("video_url");
        // The image key is required here, unlike the stub constructor, which supplies an empty
        // image.
        image = new Image(in.getJSONObject("image"));

        JSONObject purchaseInfoJson = in.optJSONObject("purchase_info");
        // purchaseInfo stays null when the key is absent, so callers of getPurchaseInfo must
        // handle null.
        purchaseInfo = purchaseInfoJson != null ? new PurchaseInfo(purchaseInfoJson) : null;

        genreIds = ModelUtils.asIntArray(in.optJSONArray("genres"));
        deliveryRules = ModelUtils.asStringArray(in.optJSONArray("delivery_rules"));

        members = ModelUtils.parseList(in.optJSONArray("people"), Member.CREATOR);
        screenshots = ModelUtils.parseList(in.optJSONArray("screenshots"), Image.CREATOR);
        seasons = ModelUtils.parseList(in.optJSONArray("season_list"), Season.CREATOR);
        recommended = ModelUtils.parseList(in.optJSONArray("recommended_videos"), CREATOR);

        isAvailable = in.optBoolean("is_available");
        isSelling = in.optBoolean("is_selling");

        // The explicit null fallback makes a missing age_limit null instead of an empty string.
        age = in.optString("age_limit", null);
        trailerId = in.optInt("trailer_id", -1);

        // Must run after genreIds is assigned, since it maps those ids to names.
        updateWithConfiguration();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(trailerId);
        dest.writeString(title);
        dest.writeString(titleOriginal);
        dest.writeString(country);
        dest.writeString(year);
        dest.writeInt(isExclusive ? 1 : 0);
        dest.writeString(restriction);
        dest.writeInt(wvdrm ? 1 : 0);
        dest.writeInt(embed ? 1 : 0);
        dest.writeInt(duration);
        dest.writeDouble(ratingImdb);
        dest.writeDouble(ratingKinopoisk);
        dest.writeString(age);
        dest.writeInt(isFavorite ? 1 : 0);
        dest.writeInt(isAvailable ? 1 : 0);
        dest.writeInt(isSelling ? 1 : 0);
        dest.writeInt(isPromocode ? 1 : 0);
        dest.writeInt(isSeries ? 1 : 0);
        dest.writeInt(vote);
        dest.writeInt(dislike);
        dest.writeInt(like);
        dest.writeString(description);
        dest.writeInt(commentsNum);
        dest.writeString(url);
        dest.writeParcelable(image, flags);
        dest.writeParcelable(purchaseInfo, flags);
        dest.writeIntArray(genreIds);
        dest.writeStringArray(deliveryRules);
        dest.writeTypedList(members);
        dest.writeTypedList(screenshots);
        dest.writeTypedList(seasons);
        dest.writeTypedList(recommended);
    }

    public boolean isSelling() {
        return isSelling;
    }

    public String getFirstGenre() {
        // Returns an empty string rather than null when no genres were resolved, for example when
        // the configuration was missing at construction.
        if (genres.isEmpty()) {
            return "";
        }
        return genres.get(0);
    }

    public CharSequence getGenresString() {
        // Joins resolved names, so ids [3, 7] mapped to "Drama" and "Crime" give "Drama, Crime".
        return TextUtils.join(", ", genres);
    }

    private void updateWithConfiguration() {
        // When no configuration is loaded yet, the genre list simply stays empty and is not
        // retried later.
        Configuration config = Api.getInstance().getConfiguration();
        if (config != null) {
            // Appends without clearing. Each constructor calls this once on a fresh list.
            genres.addAll(config.getGenres(genreIds));
        }
    }

    public int getId() {
        return id;
    }

    public CharSequence getTitle() {
        return ModelUtils.safeToHtml(title);
    }

    public CharSequence getOriginalTitle() {
        return ModelUtils.safeToHtml(titleOriginal);
    }

    public CharSequence getCountry() {
        return ModelUtils.safeToHtml(country);
    }

    public CharSequence getYear() {
        return ModelUtils.safeToHtml(year);
    }

    public boolean isExclusive() {
        // Always reported as not exclusive, regardless of the parsed flag.
        return false;
    }

    public String getRestriction() {
        return restriction;
    }

    public boolean isWVDRM() {
        return wvdrm;
    }

    public int getDuration() {
        return duration;
    }

    public double getImdbRating() {
        return ratingImdb;
    }

    public double getKinopoiskRating() {
        return ratingKinopoisk;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        this.isFavorite = favorite;
    }

    public boolean isSeries() {
        return isSeries;
    }

    public int getVote() {
        return vote;
    }

    public int getDislike() {
        return dislike;
    }

    public int getLike() {
        return like;
    }

    public int getTrailerId() {
        return trailerId;
    }

    /**
     * Replaces all three counters together from the Vote so vote, like and dislike stay in step.
     */
    public void updateVote(Vote vote) {
        this.vote = vote.getVote();
        this.like = vote.getLike();
        this.dislike = vote.getDislike();
    }

    public CharSequence getDescription() {
        return ModelUtils.safeToHtml(description);
    }

    public int getCommentsNum() {
        return commentsNum;
    }

    public void setCommentsNum(int count) {
        commentsNum = count;
    }

    /**
     * Bumps the local count by one without contacting the server.
     */
    public void incCommentsNum() {
        ++commentsNum;
    }

    public String getUrl() {
        return url;
    }

    public Image getImage() {
        return image;
    }

    public PurchaseInfo getPurchaseInfo() {
        return purchaseInfo;
    }

    public ArrayList<Member> getMembers() {
        // Returns a copy so callers cannot change the internal list; the same holds for the other
        // list getters below.
        return new ArrayList<>(members);
    }

    public ArrayList<Member> getMembers(String type) {
        ArrayList<Member> filtered = new ArrayList<>();
        for (Member member : members) {
            // type must be non-null, or equals throws. Members whose type is null never match.
            if (type.equals(member.getType())) {
                filtered.add(member);
            }
        }
        return filtered;
    }

    public ArrayList<Image> getScreenshots() {
        return new ArrayList<>(screenshots);
    }

    public ArrayList<Season> getSeasons() {
        return new ArrayList<>(seasons);
    }

    public ArrayList<Video> getRecommended() {
        return new ArrayList<>(recommended);
    }

    public boolean isEmbed() {
        return embed;
    }

    public String getAge() {
        return age;
    }

    public boolean isAvailableForPurchase() {
        // True when the delivery rules include "tvod" or "dto". An empty rules array gives false.
        return ModelUtils.isContainValue(deliveryRules, "tvod") || ModelUtils.isContainValue(deliveryRules, "dto");
    }

    public boolean isAvailableByCode() {
        return isPromocode;
    }

    public boolean isAvailableBySubscription() {
        // Any one of "svod", "fvod" or "advod" is enough.
        return ModelUtils.isContainValue(deliveryRules, "svod")
                || ModelUtils.isContainValue(deliveryRules, "fvod")
                || ModelUtils.isContainValue(deliveryRules, "advod");
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
