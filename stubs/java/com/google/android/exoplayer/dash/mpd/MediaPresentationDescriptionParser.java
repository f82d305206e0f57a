/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser), not the
 * library. A small DASH manifest parser: the root must be MPD; reads mediaPresentationDuration and the
 * Representations whose own or adaptation set's mimeType/contentType is video (width, height, bandwidth).
 */
package com.google.android.exoplayer.dash.mpd;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.UriLoadable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public final class MediaPresentationDescriptionParser implements UriLoadable.Parser<MediaPresentationDescription> {

    /**
     * Only days, hours, minutes and seconds are read here, so a duration with years or months is
     * rejected, unlike the library's xs:duration parsing.
     */
    private static final Pattern DURATION = Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?");

    @Override
    public MediaPresentationDescription parse(String connectionUrl, InputStream inputStream) throws IOException {
        Element mpd;
        try {
            mpd = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Not a DASH manifest: " + connectionUrl, e);
        }
        if (!"MPD".equals(mpd.getTagName())) {
            throw new IOException("Not a DASH manifest: " + connectionUrl);
        }
        List<Representation> representations = new ArrayList<>();
        NodeList nodes = mpd.getElementsByTagName("Representation");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element representation = (Element) nodes.item(i);
            // Audio and text representations are dropped here, and all periods are flattened into
            // one list, unlike the library, which keeps every period and adaptation set of the
            // manifest.
            if ((attribute(representation, "mimeType") + attribute(representation, "contentType")).contains("video")) {
                representations.add(new Representation(new Format(intAttribute(representation, "width"),
                        intAttribute(representation, "height"), intAttribute(representation, "bandwidth"))));
            }
        }
        return new MediaPresentationDescription(parseDuration(mpd.getAttribute("mediaPresentationDuration")),
                representations);
    }

    // the representation's own attribute, else its adaptation set's
    private static String attribute(Element representation, String name) {
        String value = representation.getAttribute(name);
        return value.isEmpty() ? ((Element) representation.getParentNode()).getAttribute(name) : value;
    }

    private static int intAttribute(Element representation, String name) {
        String value = attribute(representation, name);
        return value.isEmpty() ? -1 : Integer.parseInt(value);
    }

    private static long parseDuration(String value) throws IOException {
        if (value.isEmpty()) {
            return ExoPlayer.UNKNOWN_TIME;
        }
        Matcher matcher = DURATION.matcher(value);
        if (!matcher.matches()) {
            throw new IOException("Bad duration: " + value);
        }
        long minutes = (group(matcher, 1) * 24 + group(matcher, 2)) * 60 + group(matcher, 3);
        double seconds = matcher.group(4) == null ? 0 : Double.parseDouble(matcher.group(4));
        return minutes * 60 * 1000 + (long) (seconds * 1000);
    }

    private static long group(Matcher matcher, int group) {
        return matcher.group(group) == null ? 0 : Long.parseLong(matcher.group(group));
    }
}
