/*
 * Parses a payment response: a top-level "result" string plus an optional "data" object with
 * status, status code, message, tariff id and order id. The predicates compare the status text
 * case-insensitively and check the code against two fixed constants. Parcel order is result,
 * status, statusCode, message, tariffId, orderId, on both the read and write sides.
 */
package net.obretro.api.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentResult implements Parcelable {

	/**
	 * The two status codes checked by isAlreadyActivated and isAlreadyActivatedOnDevice.
	 */
	private static final int STATUS_CODE_ALREADY_ACTIVATED = 4;
	private static final int STATUS_CODE_ALREADY_ACTIVATED_ON_DEVICE = 13;
	
    public final String result;
    public int tariffId;
    public String status;
    public int statusCode;
    public String message;
    public int orderId;

    public static final ModelUtils.JsonCreator<PaymentResult> CREATOR = new ModelUtils.JsonCreator<PaymentResult>() {
        public PaymentResult createFromParcel(Parcel in) { return new PaymentResult(in); }
        public PaymentResult[] newArray(int size) {
            return new PaymentResult[size];
        }

        @Override
        public PaymentResult createFromJSON(JSONObject json) throws JSONException {
            return new PaymentResult(json);
        }
    };

    private PaymentResult(JSONObject json) throws JSONException {
        result = json.getString("result");
        // When "data" is missing, status and message stay null and all ints stay 0, so orderId is
        // 0 rather than -1 in that case.
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            // optString gives "" for an absent key, so isSuccess and isPending are both false.
            status = data.optString("status");
            statusCode = data.optInt("status_code");
            message = data.optString("message");
            tariffId = data.optInt("tariff_id");
            // Defaults to -1 only when "data" exists but has no "order_id".
            orderId = data.optInt("order_id", -1);
        }
    }

    private PaymentResult(Parcel in) {
        result  = in.readString();
        status  = in.readString();
        statusCode = in.readInt();
        message = in.readString();
        tariffId = in.readInt();
        orderId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(result);
        parcel.writeString(status);
        parcel.writeInt(statusCode);
        parcel.writeString(message);
        parcel.writeInt(tariffId);
        parcel.writeInt(orderId);
    }

	@Override
	public int describeContents() {
		return 0;
	}

	public boolean isSuccess() {
		// Calling equalsIgnoreCase on the literal makes a null status return false instead of
		// throwing. "OK" and "Ok" also count as success.
		return "ok".equalsIgnoreCase(status);
	}

	public boolean isPending() {
		return "pending".equalsIgnoreCase(status);
	}

	public boolean isAlreadyActivated() {
		return statusCode == STATUS_CODE_ALREADY_ACTIVATED;
	}
	
	public boolean isAlreadyActivatedOnDevice() {
		return statusCode == STATUS_CODE_ALREADY_ACTIVATED_ON_DEVICE;
	}
	
	public String getResult() {
		return result;
	}
	
	public String getStatus() {
		return status;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public String getMessage() {
		return message;
	}
	
	public int getOrderId() {
		return orderId;
	}

	public String toString() {
		// The message is passed through Uri.encode. orderId is not included in the output.
		return "{" + "result='" + result + '\'' + ", status='" + status + '\'' + ", message='" + Uri.encode(message) + '\'' + ", status_code=" + statusCode + ", tariff_id=" + tariffId + '}';
	}
}
