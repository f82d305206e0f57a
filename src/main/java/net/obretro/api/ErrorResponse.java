/*
 * Response that always reports an error, carrying a code and a message that defaults to empty.
 */
package net.obretro.api;

public class ErrorResponse extends Response {

    private final int mErrorCode;
    private final String mErrorMessage;

    public ErrorResponse(int errCode) {
        this(errCode, "");
    }

    public ErrorResponse(int errCode, String message) {
        mErrorCode = errCode;
        mErrorMessage = message;
    }

    @Override
    public boolean isError() {
        return true;
    }

    @Override
    public CharSequence getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public int getErrorCode() {
        // Zero is reported as -1, so new ErrorResponse(0).getErrorCode() returns -1; any other
        // code passes through.
        return mErrorCode == 0 ? -1 : mErrorCode;
    }
}
