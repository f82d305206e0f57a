/*
 * Holds API results back while the callback is detached and replays them when it is attached. Each
 * result's data type comes from EXTRA_DATA_TYPE. RESULT_OK goes to onReceive with the EXTRA_RESULT
 * parcelable; any other code goes to onError with the error code and message. Both calls also
 * receive the request's nonRequest bundle.
 */
package net.obretro.api;

import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public abstract class RetainableCallback extends ApiCallback {

	private List<Result> mPendingResults = new ArrayList<Result>();

	public RetainableCallback(Handler handler, boolean attached) {
		super(handler, attached);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		DataType type = DataType.fromAction(resultData.getString(Response.EXTRA_DATA_TYPE));
		// While detached, results are queued in arrival order with their raw bundles, to be
		// unpacked later by deliver.
		if(mAttached)
			deliver(type, resultCode, resultData);
		else {
			Result pendingResult = new Result(type, resultCode, resultData);
			mPendingResults.add(pendingResult);
		}
	}

	private void deliver(DataType type, int resultCode, Bundle resultData) {
		Bundle nonRequest = resultData.getBundle("net.obretro.extra.NON_REQUEST");
		if(resultCode == RESULT_OK) {
			onReceive(type, resultData.getParcelable(Response.EXTRA_RESULT), nonRequest);
		} else {
			onError(type, resultData.getInt(Response.EXTRA_ERROR_CODE), resultData.getString(Response.EXTRA_ERROR_MESSAGE), nonRequest);
		}
	}

	@Override
	public void attach() {
		// Replays pending results in the order they arrived, after the superclass attach, and then
		// empties the list so none is delivered twice.
		super.attach();
		for (Result result : mPendingResults) {
			deliver(result.type, result.code, result.data);
		}
		mPendingResults.clear();
	}

	/**
	 * Redeclared abstract, so every subclass must handle errors.
	 */
	@Override
	public abstract void onError(DataType type, int errorCode, CharSequence errorMessage, Bundle nonRequest);

	private static class Result {
		public final DataType type;
		public final int code;
		public final Bundle data;

		public Result(DataType type, int code, Bundle data) {
			this.type = type;
			this.code = code;
			this.data = data;
		}
	}
}
