/*
 * Advert helpers. One sends an analytics event's values, another hands links with the obretro
 * scheme to one specific app package, and a third builds the display fragment for an advert block
 * from its VAST media type.
 */
package net.obretro.player.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.util.List;

import net.obretro.api.player.Vast;
import net.obretro.player.advert.AdvertBlock;
import net.obretro.player.advert.ImageAdvertFragment;
import net.obretro.player.advert.VideoAdvertFragment;
import net.obretro.player.advert.events.GaEvent;
import net.obretro.utils.Analytics;

public class PlayerAdvertUtils {

    private static final String OBRETRO_SCHEME = "obretro";
    private static final String OBRETRO_APP_PACKAGE_NAME = "com.obretro.application";

    public static void sendGaEvent(GaEvent event) {
        // Events without values are dropped without sending anything.
        if (event.getValues() != null) {
            Analytics.getInstance().sendEvent(event.getValues());
        }
    }

    /**
     * Returns true for any link with the obretro scheme and finishes the activity even if no app
     * can open it; other schemes return false and leave the activity alone.
     */
    public static boolean handleInternalLink(Activity activity, Uri link) {
        boolean result = false;
        if (OBRETRO_SCHEME.equals(link.getScheme())) {
            result = true;
            activity.finish();

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(link);
            // Setting the package limits resolution to that one app, so no other handler of the
            // scheme is offered.
            intent.setPackage(OBRETRO_APP_PACKAGE_NAME);

            List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            // If that package cannot open the link, nothing is started, but the activity has
            // already been finished.
            if (!activities.isEmpty()) {
                activity.startActivity(intent);
            }
        }
        return result;
    }

    public static Fragment createAdvertFragment(AdvertBlock block) {
        Vast vast = block.getAdvert().getVast();
        // The trimmed media URL is registered on the block before the fragment type is chosen, so
        // registration happens even when no fragment results.
        String mediaUrl = vast.getMediaFile().trim();
        Fragment fragment = null;
        block.registerMedia(mediaUrl);
        // A video file takes precedence over an image. If the VAST has neither, the method returns
        // null, and callers must handle that.
        if (vast.hasVideoFile()) {
            fragment = VideoAdvertFragment.newInstance(block, false);
        } else if (vast.hasImageFile()) {
            fragment = ImageAdvertFragment.newInstance(block, false);
        }
        return fragment;
    }
}
