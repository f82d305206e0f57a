/*
 * Builds Intents that open an HLS stream in a separate VR player app, and recognises that app by
 * package name. The richer Intent also carries a metadata Bundle built from the stream and, when
 * present, the video's catalogue details.
 */
package net.obretro.player.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.obretro.api.model.Video;
import net.obretro.api.model.VideoStream;
import net.obretro.utils.VrPlaybackMetadata;

public class VrUtils {

    public static boolean isExternalVrPlayer(String packageName) {
        return VR_PACKAGE_NAME.equalsIgnoreCase(packageName);
    }

    private static final String VR_PACKAGE_NAME = "net.obretro.vr";

    public static Intent createEmptyVrPlayerIntent(@NonNull Uri uri) {
        // The new-task flag lets the Intent be started from a non-Activity Context.
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.apple.mpegurl")
                .setPackage(VR_PACKAGE_NAME)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static Intent createVrPlayerIntent(@Nullable Video video, VideoStream stream) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(stream.getUri(), "application/vnd.apple.mpegurl")
                .setPackage(VR_PACKAGE_NAME)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle metadata = VrPlaybackMetadata.pack(convert(video, stream));
        intent.putExtras(metadata);
        return intent;
    }

    /**
     * With a null video only the title, 3D mode and live flag come from the stream; ratings are
     * added only when positive and are formatted to one decimal in the default locale, and the
     * poster only when an image exists.
     */
    private static VrPlaybackMetadata convert(@Nullable Video video, VideoStream stream) {
        VrPlaybackMetadata.Builder builder = new VrPlaybackMetadata.Builder();
        builder.title(stream.getTitle());
        builder.mode3d(stream.is3d());
        builder.liveStream(stream.isLive());
        if (video != null) {
            builder.originalTitle(video.getOriginalTitle().toString());
            builder.description(video.getDescription().toString());
            builder.country(video.getCountry().toString());
            builder.year(video.getYear().toString());
            if (video.getImdbRating() > 0) {
                builder.ratingImdb(String.format("%.1f", video.getImdbRating()));
            }
            if (video.getKinopoiskRating() > 0) {
                builder.ratingKinopoisk(String.format("%.1f", video.getKinopoiskRating()));
            }
            if (video.getImage() != null) {
                builder.posterLink(video.getImage().big);
            }
        }
        return builder.build();
    }
}
