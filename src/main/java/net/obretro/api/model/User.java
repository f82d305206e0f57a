/*
 * Holds a user's identity, a partner id, a nickname, an email and an avatar, as strings built from
 * a JSON object or restored from a Parcel. It derives three account states from whether the
 * partner id and the user id are empty. At most one of the states is true at a time. The fields
 * never change after construction, so equality is fixed for the life of the object.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import net.obretro.api.ModelUtils;
import net.obretro.utils.LangUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {

    /**
     * createFromJSON unwraps one "data" level when present, so a wrapped response and a bare user
     * object both parse.
     */
    public static final ModelUtils.JsonCreator<User> CREATOR = new ModelUtils.JsonCreator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }

        @Override
        public User createFromJSON(JSONObject in) throws JSONException {
            return new User(in.has("data") ? in.getJSONObject("data") : in);
        }
    };

    private final String id;
    private final String partnerId;
    private final String nickname;
    private final String email;
    private final String avatar;

    /**
     * optString yields an empty string for absent keys, so a JSON-built user has no null fields. A
     * Parcel-built user keeps whatever was written, including null.
     */
    public User(JSONObject in) throws JSONException {
        id = in.optString("user_id");
        partnerId = in.optString("partner_user_id");
        nickname = in.optString("nickname");
        email = in.optString("email");
        avatar = in.optString("avatar");
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(partnerId);
        dest.writeString(nickname);
        dest.writeString(email);
        dest.writeString(avatar);
    }

    public User(Parcel in) {
        id = in.readString();
        partnerId = in.readString();
        nickname = in.readString();
        email = in.readString();
        avatar = in.readString();
    }

    public String getId() {
        return id;
    }

    /**
     * @return true if user is authorized partner
     */
    public boolean isAuthorized() {
        // Partner "p1" with id "" gives true here. Setting id to "u1" makes isLoggedIn true
        // instead. A set id with an empty partner id makes all three checks false.
        return LangUtils.isNotEmpty(getPartnerId()) && LangUtils.isEmpty(getId());
    }

    /**
     * @return true if user is authorized partner and logged in to a user account
     */
    public boolean isLoggedIn() {
        return LangUtils.isNotEmpty(getPartnerId()) && LangUtils.isNotEmpty(getId());
    }

    /**
     * @return true if user is unauthorized partner
     */
    public boolean isUnauthorized() {
        // True only when both ids are empty, the opposite corner from isLoggedIn.
        return LangUtils.isEmpty(getPartnerId()) && LangUtils.isEmpty(getId());
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getNickName() {
        // Falls back to the email when the nickname is null or empty. For example, nickname "" and
        // email "a@b" return the HTML-processed "a@b".
        return ModelUtils.safeToHtml(TextUtils.isEmpty(nickname) ? email : nickname).toString();
    }

    public String getEmail() {
        return email;
    }

    public String getAvatar() {
        return avatar;
    }

    @Override
    public String toString() {
        // String.valueOf returns "null" for a null id instead of throwing.
        return String.valueOf(id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof User)) {
            return false;
        }
        User user = (User) o;
        // Each field is compared null-aware, so two users whose fields are all null are equal.
        return (id != null ? id.equals(user.id) : user.id == null)
                && (partnerId != null ? partnerId.equals(user.partnerId) : user.partnerId == null)
                && (nickname != null ? nickname.equals(user.nickname) : user.nickname == null)
                && (email != null ? email.equals(user.email) : user.email == null)
                && (avatar != null ? avatar.equals(user.avatar) : user.avatar == null);
    }

    @Override
    public int hashCode() {
        // partnerId is left out of the hash. This stays consistent with equals, because equal
        // users share the four hashed fields, but users differing only by partner id share a hash.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (nickname != null ? nickname.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (avatar != null ? avatar.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
