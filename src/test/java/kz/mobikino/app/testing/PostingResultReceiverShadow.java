package kz.mobikino.app.testing;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own ResultReceiver shadow answers at once on the sending thread; this one runs the
 * real send, which posts to the receiver's Handler as a device does.
 */
@Implements(ResultReceiver.class)
public class PostingResultReceiverShadow {
    /**
     * The ResultReceiver this shadow belongs to.
     */
    @RealObject private ResultReceiver realReceiver;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        // @Direct runs the real method and skips every shadow of it, this one included, so the
        // call does not recurse.
        reflector(ResultReceiverReflector.class, realReceiver).send(resultCode, resultData);
    }

    @ForType(ResultReceiver.class)
    interface ResultReceiverReflector {
        @Direct
        void send(int resultCode, Bundle resultData);
    }
}
