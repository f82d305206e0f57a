package kz.mobikino.app.testing;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableInflater;

import java.lang.reflect.Constructor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Resources inflate framework drawables named by class (the platform's spinners) through the JVM's
 * own class loader, which under Robolectric gives the uninstrumented copy; this loads them where
 * Drawable itself comes from, as a device does.
 */
@Implements(value = DrawableInflater.class, isInAndroidSdk = false)
public class FrameworkDrawableInflaterShadow {

    @Implementation
    protected Drawable inflateFromClass(String className) throws Exception {
        // Drawable's loader is the sandbox's, so shadows apply. Passing true initialises the class
        // there.
        Constructor<? extends Drawable> constructor = Class.forName(className, true, Drawable.class.getClassLoader())
                .asSubclass(Drawable.class).getDeclaredConstructor();
        // Framework drawables may have non-public no-argument constructors.
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
