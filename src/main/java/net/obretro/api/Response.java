/*
 * An Intent subclass that carries one API result, or one error, back to a callback. updateMetadata
 * copies the request's response type, its non-request bundle, and the error code and message into
 * extras. The base class reports no error, code 0 and an empty message; ErrorResponse, a subtype,
 * is used for failures.
 */
package net.obretro.api;

import android.content.Intent;

public class Response extends Intent {

	static final String EXTRA_DATA_TYPE = "net.obretro.extra.DATA_TYPE";

	static final String EXTRA_STATUS_CODE = "net.obretro.extra.STATUS_CODE";
	static final String EXTRA_ERROR_CODE = "net.obretro.extra.ERROR_CODE";
	static final String EXTRA_ERROR_MESSAGE = "net.obretro.extra.ERROR_MESSAGE";

	static final String EXTRA_RESULT = "net.obretro.extra.RESULT";

	public Response() {
		super();
	}

	public boolean isError() {
		return false;
	}

	void updateMetadata(Request req) {
		setAction(req.getResponseType());
		putExtra(EXTRA_DATA_TYPE, req.getResponseType());
		putExtra("net.obretro.extra.NON_REQUEST", req.getBundleExtra("net.obretro.extra.NON_REQUEST"));
		// The code and message are read through the overridable getters, so a subtype's error
		// values end up in the extras.
		putExtra(EXTRA_ERROR_CODE, getErrorCode());
		putExtra(EXTRA_ERROR_MESSAGE, getErrorMessage());
	}

	public CharSequence getErrorMessage() {
		return "";
	}

	public int getErrorCode() {
		return 0;
	}
}
