/*
 * Returns canned video streams for ids that FakeObretroObjectHelper marks as fake and forwards
 * every other id to a DefaultStreamLoader. Fake streams are delivered synchronously, inside load.
 * A delegated load keeps its loader in mStreamLoader so clean can release it. Both load overloads
 * do nothing when the listener is null.
 */
package net.obretro.player.fake;

import net.obretro.api.model.VideoStream;
import net.obretro.player.DefaultStreamLoader;
import net.obretro.player.PlayerConfig;
import net.obretro.player.StreamLoader;
import net.obretro.player.tv.fake.FakeObretroObjectHelper;

public class FakeStreamLoader implements StreamLoader {

    private StreamLoader mStreamLoader;

    @Override
    public void load(int obretroId, StreamLoaderEventListener eventListener) {
        if (eventListener != null) {
            if (FakeObretroObjectHelper.isFakeVideoObjectStreamRequest(obretroId)) {
                //load fake stream and return it
                VideoStream fakeStream = FakeObretroObjectHelper.getFakeVideoObjectStream(obretroId);
                eventListener.onStreamLoaded(fakeStream);
            } else {
                //load stream from service
                mStreamLoader = new DefaultStreamLoader();
                mStreamLoader.load(obretroId, eventListener);
            }
        }
    }

    @Override
    public void load(PlayerConfig config, StreamLoaderEventListener eventListener) {
        if (eventListener != null) {
            // Only the config's id decides between fake and real; the whole config goes to the
            // delegate.
            int obretroId = config.getId();
            if (FakeObretroObjectHelper.isFakeVideoObjectStreamRequest(obretroId)) {
                //load fake stream and return it
                VideoStream fakeStream = FakeObretroObjectHelper.getFakeVideoObjectStream(obretroId);
                eventListener.onStreamLoaded(fakeStream);
            } else {
                //load stream from service
                mStreamLoader = new DefaultStreamLoader();
                mStreamLoader.load(config, eventListener);
            }
        }
    }

    @Override
    public void clean() {
        // After a fake load there is no delegate, so nothing is released.
        if (mStreamLoader != null) {
            mStreamLoader.clean();
            mStreamLoader = null;
        }
    }


    /**
     * Factory that gives each caller its own instance.
     */
    public static class Factory implements StreamLoaderFactory {

        @Override
        public StreamLoader create() {
            return new FakeStreamLoader();
        }

    }
}
