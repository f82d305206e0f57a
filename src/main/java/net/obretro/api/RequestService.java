/*
 * Runs API requests one at a time on a single background HandlerThread. Each start intent with the
 * REQUEST action becomes a Request queued as a Handler message. The handler executes the request
 * through ApiClient, fills in the response metadata, may store the response in the Api cache,
 * delivers it, and then calls stopSelf with that start's id.
 */
package net.obretro.api;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import net.obretro.utils.Ln;

public class RequestService extends Service {

	private static final String TAG = RequestService.class.getSimpleName();

	private ApiClient mClient;
	private String mName;
	private boolean mRedelivery;

	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;
	
	public RequestService() {
		mName = "api";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Affects the value returned by later onStartCommand calls, which decides whether Android
	 * redelivers the intent after the process is killed.
	 */
	public void setIntentRedelivery(boolean enabled) {
		mRedelivery = enabled;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		HandlerThread thread = new HandlerThread("Service[" + mName + "]");
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		Ln.d(TAG, "onCreate");
		Api api = Api.getInstance();
		mClient = new ApiClient(this, api);
	}
	
	@Override
	public void onDestroy() {
		mServiceLooper.quit();
		Ln.d(TAG, "onDestroy");
		mClient.destroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Intents with any other action, and null intents, are ignored, though their start ids are
		// never passed to stopSelf.
		if("net.obretro.action.REQUEST".equals(intent != null ? intent.getAction() : null)) {
			Request req = new Request(intent);
			// The message code is the hash of the response type, so the removeMessages call below
			// drops a still-queued request of the same type and only the newest one runs.
			// Obtaining the message first keeps it out of that removal.
			int what = req.getResponseType().hashCode();
			
			Message msg = mServiceHandler.obtainMessage(what);
			mServiceHandler.removeMessages(what);
			msg.arg1 = startId;
			msg.obj = req;
			mServiceHandler.sendMessage(msg);
		}
	}
	
	protected void onHandleIntent(Request request) {
		Ln.d(TAG, "onHandleIntent");
		Response res = mClient.execute(request);
		// A null result from ApiClient becomes an ERR_UNKNOWN error, so the caller always gets a
		// reply.
		if(res == null)
			res = new ErrorResponse(Api.ERR_UNKNOWN);

		// Metadata is set before caching, so the cached copy also carries its action and data
		// type.
		res.updateMetadata(request);
		if(request.useCache() && !request.skipMemoryCache() && !res.isError())
			Api.getInstance().getCache().put(request, res);
		request.deliver(res);
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			onHandleIntent((Request) msg.obj);
			// stopSelf(startId) stops the service only when this is the most recent start id, so
			// later queued requests keep it alive.
			stopSelf(msg.arg1);
		}
	}
}
