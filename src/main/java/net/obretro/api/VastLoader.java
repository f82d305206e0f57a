/*
 * Follows a chain of ad descriptions until it reaches one that is not a wrapper, then posts it to
 * a Handler as MSG_VAST. requestVast starts the chain from a descriptor. Each response is tied to
 * its origin through the non-request extras set by RequestManager.getVast, and a wrapper triggers
 * another getVast with this same callback. An error, or a response with no Vast, posts MSG_VAST
 * with a null object instead.
 */
package net.obretro.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import net.obretro.api.player.Vast;
import net.obretro.utils.DeviceInfo;

public class VastLoader extends ApiCallback {
	
	public static final int MSG_VAST = 8001;
	
	private final Context mContext;
	private final Handler mHandler;
	private final DeviceInfo mDeviceInfo;

	private VastLoader(Context context, Handler handler, DeviceInfo deviceInfo) {
		super(handler, true);
		mContext = context;
		mHandler = handler;
		mDeviceInfo = deviceInfo;
	}

	/**
	 * Passing attached=true lets results go straight to onReceive or onError without being
	 * buffered.
	 */
	public static VastLoader requestVast(Context context, Vast.Descriptor vastDescriptor, Handler handler, DeviceInfo deviceInfo) {
		VastLoader callback = new VastLoader(context, handler, deviceInfo);
		RequestManager.getVast(vastDescriptor, deviceInfo).send(context, callback);
		return callback;
	}

	@Override
	public void onReceive(DataType type, Parcelable result, Bundle nonRequest) {
		Vast vast = (Vast) DataType.PLAYER_VAST.getData(result);
		if(vast == null) {
			sendResult(null);
		} else {
			// reconstruct VAST origin
			Vast.Descriptor descriptor = nonRequest.getParcelable("extra_source_descriptor");
			if (descriptor != null) {
				// VAST pulled from source, no need to wrap
				vast.setDescriptor(descriptor);
			} else {
				// VAST was loaded through a wrapper
				Vast source = nonRequest.getParcelable("extra_source_vast");
				if (source == null) {
					// Thrown when neither extra is present, meaning the request came from neither
					// getVast overload.
					throw new IllegalStateException("Can't reconstruct VAST origin: missing source URL or source wrapper.");
				}
				vast.wrap(source);
				// Each hop takes its source's descriptor, so the final Vast keeps the descriptor
				// of the first request.
				vast.setDescriptor(source.getDescriptor());
			}
			// pull next VAST (if this was not final)
			if (vast.isWrapper()) {
				// Reuses this callback, so the next response comes back into onReceive with
				// extra_source_vast set.
				RequestManager.getVast(vast, mDeviceInfo).send(mContext, this);
			} else {
				// send final VAST
				sendResult(vast);
			}
		}
	}

	@Override
	public void onError(DataType type, int errorCode, CharSequence errorMessage, Bundle nonRequest) {
		sendResult(null);
	}

	private void sendResult(Vast vast) {
		// The receiving Handler finds the final Vast, or null on any failure, in msg.obj.
		Message msg = Message.obtain(mHandler, MSG_VAST, vast);
		mHandler.sendMessage(msg);
	}
}
