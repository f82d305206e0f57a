/*
 * Finds a playable advert in a block by taking the block's adverts in queue order and, for each
 * one, loading a VAST response from each of its URLs in turn, with a ten-second limit per load. A
 * response whose media file was already played in the block is treated as a miss. The first usable
 * response is delivered as a success event. When the block runs out, a failure event is delivered
 * instead. Each VAST callback is checked against the current advert's id. After delivery the
 * loader releases its VAST loader, context and listener.
 */
package net.obretro.player.advert;

import android.content.Context;
import android.text.TextUtils;

import net.obretro.api.player.Advert;
import net.obretro.api.player.Vast;
import net.obretro.player.events.VastBusEvent;

public class AdvertLoader implements FriendlyVastLoader.VastLoaderListener {

    /**
     * Time limit in milliseconds for each single VAST load.
     */
    private final static long TEN_SECONDS = 10 * 1000;


    private Context mContext;
    private FriendlyVastLoader mLoader;

    private OnAdvertPreparedListener mListener;

    private AdvertBlock mBlock;
    private LwAdvert mAdvert;


    public AdvertLoader(Context context) {
        mContext = context;
    }

    public void setListener(OnAdvertPreparedListener listener) {
        mListener = listener;
    }

    /**
     * Starts the head advert of the block. startAdvert throws if the block's queue is already
     * exhausted.
     */
    public void process(AdvertBlock block) {
        mBlock = block;
        mBlock.startAdvert();

        if (mBlock.getAdvert() == null && mBlock.isEmpty()) {
            onVastFailure();
        }
        else {
            mAdvert = mBlock.getAdvert();
            tryNextUrl();
        }
    }

    /**
     * Can be repeated; the null checks make a second call release nothing further.
     */
    public void clean() {
        if (mLoader != null) {
            mLoader.clean();
            mLoader = null;
        }
        mContext = null;
        mListener = null;
    }


    /**
     * The listener is notified before clean() drops it.
     */
    private void deliverResult(VastBusEvent event) {
        if (mListener != null) {
            mListener.onAdvertPrepared(event);
        }
        clean();
    }


    /**
     * Any VAST loader still in flight is cleaned first, so only one request feeds callbacks at a
     * time.
     */
    private void loadVast(Vast.Descriptor descriptor) {
        if (mLoader != null) {
            mLoader.clean();
            mLoader = null;
        }

        mLoader = new FriendlyVastLoader();
        mLoader.setListener(this);
        mLoader.load(mContext, descriptor, TEN_SECONDS);
    }


    /**
     * Consumes the current advert's URLs one by one and skips null or blank ones by recursing.
     * When the advert has no URLs left, onVastFailure() moves on to the next advert.
     */
    private void tryNextUrl() {
        if (mAdvert.isEmpty()) {
            onVastFailure();
        }
        else {
            Advert.TaggedUrl url = mAdvert.pollUrl();
            if (url == null || TextUtils.isEmpty(url.url)) {
                tryNextUrl();
            }
            else {
                // The descriptor carries the advert id that check() later compares, and the
                // block's original type rather than its prepared type.
                Vast.Descriptor descriptor = Vast.Descriptor.create(mAdvert.getId(), url,
                        mBlock.getOriginalType());
                loadVast(descriptor);
            }
        }
    }

    @Override
    public void onVastSuccess(Vast vast) {
        check(vast.getDescriptor());
        // Media already played in this block counts as a miss, so the next URL is tried.
        if (isRepeated(vast)) {
            tryNextUrl();
        }
        else {
            // A response that asks to skip later adverts marks the block, so isEmpty() turns true
            // once this advert is done.
            if (vast.skipSubsequent()) {
                mBlock.skipSubsequentAdverts();
            }
            mAdvert.setVast(vast);
            onVastSuccess();
        }
    }

    /**
     * Matching is by file name only, through the block's sanitising lookup.
     */
    private boolean isRepeated(Vast vast) {
        String file = vast.getMediaFile();
        return (mBlock != null && mBlock.isMediaRegistered(file));
    }

    @Override
    public void onVastFailure(int errorCode, Vast.Descriptor descriptor) {
        check(descriptor);
        tryNextUrl();
    }


    /**
     * A response for any advert other than the current one throws. This includes a late reply
     * arriving after the loader has moved to the next advert.
     */
    private void check(Vast.Descriptor descriptor) {
        final int vastId = descriptor.id;
        final int advertId = mAdvert.getId();
        if (vastId != advertId) {
            throw new IllegalStateException("Ordering error: VAST(" + vastId + ") for advert(" + advertId + ") response is received.");
        }
    }


    private void onVastSuccess() {
        VastBusEvent event = VastBusEvent.success(mBlock);
        deliverResult(event);
    }

    /**
     * With the block empty or marked to skip, a failure event ends the search; otherwise the next
     * advert is started. For example, with two adverts that each have one failing URL, the first
     * failure starts the second advert and the second failure delivers the event.
     */
    private void onVastFailure() {
        if(mBlock.isEmpty()){
            VastBusEvent event = VastBusEvent.failure(mBlock);
            deliverResult(event);
        }
        else{
            mBlock.startAdvert();
            mAdvert = mBlock.getAdvert();
            tryNextUrl();
        }
    }


    public interface OnAdvertPreparedListener {

        public void onAdvertPrepared(VastBusEvent event);
    }
}
