/*
 * Wraps a response whose "result" string reports the outcome and whose "data" array holds the
 * subscriptions. It can also be restored from a Parcel in the same field order it is written.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionList implements Parcelable {
	
	private final String result;
	private final ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();
	
	public SubscriptionList(Parcel in) {
		result = in.readString();
		in.readTypedList(subscriptions, Subscription.CREATOR);
	}
	
	public SubscriptionList(JSONObject json) throws JSONException {
		// "result" is required; getString throws JSONException when it is missing.
		result = json.getString("result");
		ModelUtils.parseList(json.optJSONArray("data"), subscriptions, Subscription.CREATOR);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(result);
		out.writeTypedList(subscriptions);
	}
	
	public static final ModelUtils.JsonCreator<SubscriptionList> CREATOR = new ModelUtils.JsonCreator<SubscriptionList>() {
		public SubscriptionList createFromParcel(Parcel in) {
			return new SubscriptionList(in);
		}

		public SubscriptionList[] newArray(int size) {
			return new SubscriptionList[size];
		}

		@Override
		public SubscriptionList createFromJSON(JSONObject json) throws JSONException {
			return new SubscriptionList(json);
		}
	};
	
	public List<Subscription> getSubscriptions() {
		// Returns a read-only view of the internal list. Later changes to the list show through
		// it, and calling add or remove on the view throws UnsupportedOperationException.
		return Collections.unmodifiableList(subscriptions);
	}
	
	public boolean isSuccess() {
		// True when result is "ok" in any letter case; a null result gives false.
		return "ok".equalsIgnoreCase(result);
	}
}
