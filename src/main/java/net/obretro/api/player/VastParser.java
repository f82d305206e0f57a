/*
 * Turns a VAST XML stream read through an XmlPullParser into a Vast. create walks every start tag,
 * and parseTag dispatches on the tag name, ignoring case, writing durations, media files, tracking
 * URLs and Extension options straight into one Vast. Extension values are further split by their
 * type attribute in parseExtension. Durations and skip times are read as clock strings with GMT
 * formatters, so the parsed Date's epoch milliseconds are the length itself. The static media
 * checks choose video or image from a MIME type or else the file extension, and VastFactory's
 * Builder reuses them.
 */
package net.obretro.api.player;

import android.text.Html;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import net.obretro.api.model.TrackingEvent;
import net.obretro.utils.Ln;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastParser {

    private static final String TAG = VastParser.class.getName();

    private static final String VIDEO_AD_FORMAT_MP4 = ".mp4";
    private static final String VIDEO_AD_FORMAT_AVI = ".avi";
    private static final String VIDEO_AD_MIME_TYPE = "mp4";

    /**
     * Extensions are compared against the lowercased path, while MIME types are matched by
     * substring.
     */
    private static final Set<String> sImageFormats = new HashSet<>();
    private static final Set<String> sImageMimeTypes;

    /**
     * Created per instance. SimpleDateFormat keeps mutable state while parsing, so one VastParser
     * should not parse on several threads at once.
     */
    private final SimpleDateFormat hoursFormat;
    private final SimpleDateFormat minutesFormat;

    static {
        sImageFormats.add(".jpg");
        sImageFormats.add(".jpeg");
        sImageFormats.add(".png");

        sImageMimeTypes = new HashSet<>();
        sImageMimeTypes.add("jpeg");
        sImageMimeTypes.add("png");
    }

    public VastParser() {
        // GMT prevents a local-offset shift: with it, "00:01:30" parses to a Date of 90000 ms
        // since the epoch, which is used directly as the length.
        TimeZone tz = TimeZone.getTimeZone("GMT");
        hoursFormat = new SimpleDateFormat("HH:mm:ss");
        hoursFormat.setTimeZone(tz);

        minutesFormat = new SimpleDateFormat("mm:ss");
        minutesFormat.setTimeZone(tz);
    }

    /**
     * Starts from whatever event the parser is on now and handles tags in document order. A later
     * Duration or scalar Extension therefore overwrites an earlier one, while each tracking tag
     * calls addEvent again. Exceptions from the parser and from skip-time parsing propagate to the
     * caller.
     */
    public Vast create(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
        Vast vast = new Vast();
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                // Handlers that call nextText leave the parser on the element's END_TAG, which the
                // next() below steps past. Unhandled tags, and Tracking with an unknown event,
                // stay on the START_TAG, and the loop moves on into their content, so nested tags
                // are still visited.
                parseTag(parser, vast);
            }
            eventType = parser.next();
        }
        return vast;
    }

    private void parseTag(XmlPullParser parser, Vast vast) throws IOException, XmlPullParserException, ParseException {
        String tagName = parser.getName();
        if ("nobanner".equalsIgnoreCase(tagName)) {
            vast.empty = true;
        } else if ("Duration".equalsIgnoreCase(tagName)) {
            // A missing or unparsable value yields 0 rather than an exception.
            String durationValue = trim(parser.nextText());
            vast.duration = parseDuration(durationValue);

        } else if ("VASTAdTagURI".equalsIgnoreCase(tagName)) {
            vast.wrapperLink = trim(parser.nextText());

        } else if ("MediaFile".equalsIgnoreCase(tagName)) {
            // The type attribute may be absent; trim passes null through, and the media checks
            // then fall back to the file extension.
            String mimeType = trim(parser.getAttributeValue("", "type"));
            String file = trim(parser.nextText());
            parseMediaFile(mimeType, file, vast);

        } else if ("Extension".equalsIgnoreCase(tagName)) {
            String type = trim(parser.getAttributeValue("", "type"));
            String text = trim(parser.nextText());
            parseExtension(type, text, vast);

        } else if ("ClickThrough".equalsIgnoreCase(tagName)) {
            vast.addEvent(TrackingEvent.CLICK_THROUGH, trim(parser.nextText()));
        } else if ("ClickTracking".equalsIgnoreCase(tagName)) {
            vast.addEvent(TrackingEvent.ADD_CLICK, trim(parser.nextText()));

        } else if ("Impression".equalsIgnoreCase(tagName)) {
            vast.addEvent(TrackingEvent.IMPRESSION, trim(parser.nextText()));
        } else if ("Error".equalsIgnoreCase(tagName)) {
            vast.addEvent(TrackingEvent.ERROR, trim(parser.nextText()));
        } else if ("Tracking".equalsIgnoreCase(tagName)) {
            // Reads the first attribute whatever its name is. Unknown event names are skipped
            // without reading the text.
            TrackingEvent event = TrackingEvent.from(parser.getAttributeValue(0));
            if (event != null) {
                vast.addEvent(event, trim(parser.nextText()));
            }
        }
    }

    private void parseMediaFile(String mimeType, String file, Vast vast) {
        // Video is tried first, so a MIME type containing mp4 wins even for an image-looking path.
        // A file that matches neither check is dropped.
        if (isVideoFile(mimeType, file)) {
            vast.addVideoFile(file);
        } else if (isImageFile(mimeType, file)) {
            vast.addImageFile(file);
        }
    }

    private void parseExtension(String option, String value, Vast vast) throws ParseException {
        if ("skipAd".equalsIgnoreCase(option)) {
            vast.addEvent(TrackingEvent.SKIP_AD, value);
        } else if ("addClick".equalsIgnoreCase(option)) {
            vast.addEvent(TrackingEvent.ADD_CLICK, value);

        } else if ("controls".equalsIgnoreCase(option)) {
            // Only the exact string "1" enables the flag; "true", "01" or null all give false.
            vast.controls = "1".equals(value);
        } else if ("linkTxt".equalsIgnoreCase(option)) {
            vast.linkText = decodeLinkText(value);
        } else if ("isClickable".equalsIgnoreCase(option)) {
            vast.isClickable = "1".equals(value);
        } else if ("skipTime".equalsIgnoreCase(option)) {
            // Parsed as mm:ss in GMT, so "00:05" becomes 5000 ms. Unlike Duration, a bad value
            // throws ParseException out of create.
            vast.skipTime = minutesFormat.parse(value).getTime();
        } else if ("skipTime2".equalsIgnoreCase(option)) {
            vast.skipTime2 = minutesFormat.parse(value).getTime();
        } else if ("skipButton".equalsIgnoreCase(option)) {
            vast.skipButton = "1".equals(value);
        } else if ("adTitle".equalsIgnoreCase(option)) {
            vast.title = value;

        } else if ("skipCustomText".equalsIgnoreCase(option)) {
            vast.customSkipTitle = value;
        } else if ("skipInCustomText".equalsIgnoreCase(option)) {
            vast.customTimedSkipTitleTemplate = value;

        } else if ("Allowblock".equalsIgnoreCase(option)) {
            // Other values leave skipSubsequent untouched
            if ("0".equals(value)) {
                vast.skipSubsequent = Vast.SKIP_SUBSEQUENT_ENABLED;
            } else if ("1".equals(value)) {
                vast.skipSubsequent = Vast.SKIP_SUBSEQUENT_DISABLED;
            }
        }
    }

    /**
     * URL decoding is tried first and kept only if it changed the text beyond letter case; when it
     * changes nothing or throws on a bad escape, the text is HTML-decoded instead. The first
     * character is then upper-cased, e.g. "buy%20now" gives "Buy now" and "shop &amp; go" gives
     * "Shop & go". Null or empty input returns an empty string.
     */
    private static String decodeLinkText(String encoded) {
        String decoded;
        if (TextUtils.isEmpty(encoded)) {
            decoded = "";
        } else {
            decoded = null;
            try {
                String urlDecoded = URLDecoder.decode(encoded, "UTF-8");
                if (!urlDecoded.equalsIgnoreCase(encoded)) {
                    decoded = urlDecoded;
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
            }
            if (decoded == null) {
                decoded = Html.fromHtml(encoded).toString();
            }
            if (decoded.length() > 0) {
                decoded = decoded.substring(0, 1).toUpperCase() + decoded.substring(1);
            }
        }
        return decoded;
    }


    /**
     * Tries HH:mm:ss first and then mm:ss, so "01:30" fails the first pattern and becomes 90000
     * ms, and text matching neither gives 0. SimpleDateFormat.parse reads from the start of the
     * text, so trailing characters such as ".000" are ignored.
     */
    private long parseDuration(String value) {
        Date date = null;
        try {
            date = hoursFormat.parse(value);
        } catch (ParseException e) {
            Ln.d(TAG, "Can't parse duration using pattern 'HH:mm:ss', switching to 'mm:ss'", e);
        }
        if (date == null) {
            try {
                date = minutesFormat.parse(value);
            } catch (ParseException e) {
                Ln.d(TAG, "Can't parse duration using pattern 'mm:ss'", e);
            }
        }
        return date == null ? 0 : date.getTime();
    }

    public static boolean isVideoFile(String file) {
        return isVideoFile(null, file);
    }

    /**
     * A MIME type containing mp4 settles the result as video without looking at the file.
     * Otherwise the file, which must then be non-null, is judged by its extension, e.g.
     * "clip.MP4?sig=1" is lowercased and cut to "clip.mp4" and counts as video.
     */
    public static boolean isVideoFile(String mimeType, String file) {
        boolean isVideo = true;

        if (TextUtils.isEmpty(mimeType) || !mimeType.contains(VIDEO_AD_MIME_TYPE)) {
            file = file.toLowerCase();
            int qIndex = file.lastIndexOf("?");
            if (qIndex == -1) {
                qIndex = file.length();
            }
            // The whole path without the query, so endsWith checks the real extension even when a
            // query string follows.
            String pathWithoutQuery = file.substring(0, qIndex);
            if (!pathWithoutQuery.endsWith(VIDEO_AD_FORMAT_MP4) && !pathWithoutQuery.endsWith(VIDEO_AD_FORMAT_AVI)) {
                isVideo = false;
            }
        }
        return isVideo;
    }

    public static boolean isImageFile(String file) {
        return isImageFile(null, file);
    }

    /**
     * Unlike isVideoFile, a non-empty MIME type decides alone: the file is an image only if the
     * type contains jpeg or png, whatever the file name. With no MIME type, the part before the
     * last '?' is checked against .jpg, .jpeg and .png, e.g. "Banner.PNG?v=2" is an image.
     */
    public static boolean isImageFile(String mimetype, String file) {
        boolean isImage = true;

        if (!TextUtils.isEmpty(mimetype)) {
            isImage = false;
            for (String mime : sImageMimeTypes) {
                if (mimetype.contains(mime)) {
                    isImage = true;
                    break;
                }
            }
        } else {
            file = file.toLowerCase();
            int qIndex = file.lastIndexOf("?");
            if (qIndex == -1) {
                qIndex = file.length();
            }
            String pathWithoutQuery = file.substring(0, qIndex);

            isImage = false;
            for (String format : sImageFormats) {
                if (pathWithoutQuery.endsWith(format)) {
                    isImage = true;
                    break;
                }
            }
        }

        return isImage;
    }

    /**
     * Accepts null because getAttributeValue returns null for a missing attribute.
     */
    private static String trim(String value) {
        return value == null ? null : value.trim();
    }
}
