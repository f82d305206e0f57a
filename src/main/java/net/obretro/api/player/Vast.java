/*
 * Models one parsed VAST advert: media file URLs, skip and close timing, titles, display flags,
 * and tracking URLs grouped per TrackingEvent. An instance comes either from
 * CREATOR.createFromString, which runs VastParser over an XmlPullParser on the given text, or from
 * a Parcel. Package-private fields and the add* methods let code in the same package fill an
 * instance. A wrapper ad carries wrapperLink, and wrap(container) folds a container's tracking
 * URLs and skip-subsequent setting into this instance. A Descriptor holding an id, an Advert.Type,
 * a URL and a tag can be attached with setDescriptor.
 */
package net.obretro.api.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.obretro.api.ModelUtils;
import net.obretro.api.model.TrackingEvent;
import net.obretro.utils.Ln;

import org.xmlpull.v1.XmlPullParser;

public class Vast implements Parcelable {

    public static final String EXTRA_SOURCE_VAST = "extra_source_vast";

    public static final String EXTRA_SOURCE_DESCRIPTOR = "extra_source_descriptor";

    private static final String TAG = Vast.class.getName();

    /**
     * Placeholder token in a timed skip title template; prepareCustomTimedSkipTitleTemplate turns
     * it into %d for String.format.
     */
    private static final String CUSTOM_TIMED_SKIP_TITLE_SUBSTITUTION = "%i";

    /**
     * Three-valued setting: UNDEFINED lets wrap() keep this ad's value, and only ENABLED makes
     * skipSubsequent() return true.
     */
    private static final int SKIP_SUBSEQUENT_UNDEFINED = 0;
    static final int SKIP_SUBSEQUENT_ENABLED = 1;
    static final int SKIP_SUBSEQUENT_DISABLED = 2;


    private static final VastParser VAST_PARSER = new VastParser();
    /**
     * EnumMap from event to URLs kept in insertion order. It is Parcelable so it can be nested in
     * the Vast parcel.
     */
    private static class EventsMap extends EnumMap<TrackingEvent, ArrayList<String>> implements Parcelable {

        /**
         * Appends one URL and creates the event's list on first use; duplicate URLs are kept.
         */
        public void put(TrackingEvent key, String value) {
            ArrayList<String> list = get(key);
            if (list == null) {
                list = new ArrayList<>();
                put(key, list);
            }
            list.add(value);
        }

        private EventsMap(Parcel in) {
            // Delegates to the no-argument constructor so the EnumMap receives its key class
            // before any entry is added.
            this();

            // The layout matches writeToParcel: all event names as one string list, then one
            // string list of URLs per name, in the same order. TrackingEvent.valueOf throws on a
            // name it does not know.
            ArrayList<String> events = new ArrayList<>();
            in.readStringList(events);

            ArrayList<ArrayList<String>> values = new ArrayList<>();
            for (int i = 0; i < events.size(); i++) {
                ArrayList<String> val = new ArrayList<>();
                in.readStringList(val);
                values.add(val);
            }

            for (int i = 0; i < events.size() && i < values.size(); i++) {
                TrackingEvent event = TrackingEvent.valueOf(events.get(i));
                // values.get(i) is an ArrayList, so this resolves to the inherited map put and
                // stores the whole list instead of appending a single URL.
                put(event, values.get(i));
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ArrayList<String> events = new ArrayList<>(size());
            ArrayList<ArrayList<String>> values = new ArrayList<>(size());
            // Names and lists are collected in one pass, so index i of each list refers to the
            // same event.
            for (Map.Entry<TrackingEvent, ArrayList<String>> item: entrySet()) {
                events.add(item.getKey().name());
                values.add(item.getValue());
            }

            dest.writeStringList(events);
            for (ArrayList<String> val: values) {
                dest.writeStringList(val);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<EventsMap> CREATOR = new Parcelable.Creator<EventsMap>() {

            @Override
            public EventsMap createFromParcel(Parcel source) {
                return new EventsMap(source);
            }

            @Override
            public EventsMap[] newArray(int size) {
                return new EventsMap[size];
            }
        };

        public EventsMap() {
            super(TrackingEvent.class);
        }
    }

    /**
     * A TaggedUrl plus an id and an Advert.Type. Its parcel form is the TaggedUrl strings followed
     * by the id and the type ordinal.
     */
    public static class Descriptor extends Advert.TaggedUrl {

        public static Descriptor create(int id, Advert.TaggedUrl url, Advert.Type type) {
            return new Descriptor(id, url, type);
        }

        public static Descriptor create(int id, String url, String tag, Advert.Type type) {
            return new Descriptor(id, url, tag, type);
        }

        public final int id;
        public final Advert.Type type;

        private Descriptor(int id, String url, String tag, Advert.Type type) {
            super(url, tag);
            this.id = id;
            this.type = type;
        }

        private Descriptor(int id, Advert.TaggedUrl url, Advert.Type type) {
            super(url.url, url.tag);
            this.id = id;
            this.type = type;
        }

        /**
         * Returns the enum constant name, such as "PRE_ROLL", not the lowercase JSON name that
         * Type.getName returns.
         */
        public String getType() {
            return type.name();
        }

        Descriptor(Parcel in) {
            super(in);
            this.id = in.readInt();
            this.type = Advert.Type.from(in.readInt());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(id);
            dest.writeInt(type.ordinal());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Descriptor> CREATOR = new Parcelable.Creator<Descriptor>() {

            @Override
            public Descriptor createFromParcel(Parcel source) {
                return new Descriptor(source);
            }

            @Override
            public Descriptor[] newArray(int size) {
                return new Descriptor[size];
            }
        };
    }

    /**
     * Besides the Parcel methods, createFromString parses XML text; any exception is logged and
     * turned into a null result, so callers must check for null.
     */
    public static final Parcelable.Creator<Vast> CREATOR = new ModelUtils.StringCreator<Vast>() {

        @Override
        public Vast createFromParcel(Parcel parcel) {
            return new Vast(parcel);
        }

        @Override
        public Vast[] newArray(int size) {
            return new Vast[size];
        }

        @Override
        public Vast createFromString(String string) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(string));
                return VAST_PARSER.create(parser);

            } catch (Exception e) {
                Ln.e(TAG, "Error occurred while parsing VAST:\n\t", e);
                return null;
            }
        }
    };

    boolean isClickable;
    boolean skipButton = true;
    boolean empty;
    long duration;

    /**
     * skipTime is the skip button start and skipTime2 the close button start. A value of 0 means
     * available at once, and -1 matches neither the immediate nor the postponed checks. For
     * example, with duration 30, a skipTime of 5 is postponed, while 40 is neither postponed nor
     * immediate.
     */
    long skipTime = -1, skipTime2 = -1;
    String linkText, title, customSkipTitle, customTimedSkipTitleTemplate, wrapperLink;
    boolean controls = true;
    int skipSubsequent = SKIP_SUBSEQUENT_UNDEFINED;
    private final List<String> videoFiles = new ArrayList<>();
    private final List<String> imageFiles = new ArrayList<>();
    private Descriptor descriptor;

    private final EventsMap events;

    public Vast() {
        super();
        events = new EventsMap();
    }
    /**
     * Reads fields in exactly the order writeToParcel writes them; booleans travel as ints, and
     * any positive value reads as true.
     */
    private Vast(Parcel in) {
        super();
        isClickable = (in.readInt() > 0);
        skipButton = (in.readInt() > 0);
        empty = (in.readInt() > 0);
        duration = in.readLong();

        skipTime = in.readLong();
        skipTime2 = in.readLong();
        linkText = in.readString();
        title = in.readString();
        customSkipTitle = in.readString();
        customTimedSkipTitleTemplate = in.readString();
        wrapperLink = in.readString();
        controls = (in.readInt() > 0);
        skipSubsequent = in.readInt();

        in.readStringList(videoFiles);
        in.readStringList(imageFiles);

        // Both nested objects were written with writeParcelable, which records their class, so
        // they come back through their own CREATOR fields; a null descriptor round-trips as null.
        events = in.readParcelable(EventsMap.class.getClassLoader());

        descriptor = in.readParcelable(Descriptor.class.getClassLoader());
    }

    /**
     * This path drops null or empty URLs, so getEventCallback never returns a blank entry added
     * here.
     */
    void addEvent(TrackingEvent event, String url) {
        if(!TextUtils.isEmpty(url)) {
            events.put(event, url);
        }
    }

    /**
     * For every event in the container, the container's URLs are appended to this ad's list, which
     * is created if missing. For example, own [a] plus container [b] gives [a, b], but for SKIP_AD
     * own [x] plus container [y] gives [y]. Calling wrap twice with the same container appends its
     * URLs twice.
     */
    public void wrap(Vast container) {

        for (TrackingEvent event: container.events.keySet()) {
            ArrayList<String> urls = events.get(event);
            if (urls == null) {
                urls = new ArrayList<>();
                events.put(event, urls);
            }
            // Skip and click callbacks are taken from the container only.
            if (event == TrackingEvent.SKIP_AD ||
                    event == TrackingEvent.ADD_CLICK) {
                urls.clear();
            }
            urls.addAll(container.events.get(event));
        }
        // The container's skip-subsequent value overrides this one only when the container set it
        // explicitly.
        if (container.skipSubsequent != SKIP_SUBSEQUENT_UNDEFINED){
            skipSubsequent = container.skipSubsequent;
        }
    }

    /**
     * Returns the first URL for the event, or an empty string when the event has none.
     */
    public String getEventCallback(TrackingEvent event) {
        List<String> callbacks = getEventCallbacks(event);
        return callbacks.isEmpty() ? "" : callbacks.get(0);
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean isWrapper() {
        return !TextUtils.isEmpty(wrapperLink);
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Returns the stored list itself when the event is present, so caller edits reach the map;
     * otherwise a new empty list not linked to it.
     */
    public List<String> getEventCallbacks(TrackingEvent event) {
        return events.containsKey(event) ? events.get(event) : new ArrayList<String>();
    }

    public String getLinkText() {
        return linkText;
    }

    public boolean isClickable(){
        return isClickable;
    }

    public boolean hasControls(){
        return controls;
    }

    public long getSkipButtonStartTime(){
        return skipTime;
    }

    public long getCloseButtonStartTime(){
        return skipTime2;
    }

    public String getWrappedAdvertUrl() {
        return wrapperLink;
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(Descriptor mDescriptor) {
        this.descriptor = mDescriptor;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasTitle() {
        return !TextUtils.isEmpty(title);
    }

    /**
     * Tests only for null, so a blank title still counts; the getter trims surrounding whitespace.
     */
    public boolean hasCustomSkipTitle() {
        return customSkipTitle != null;
    }

    public String getCustomSkipTitle() {
        return customSkipTitle == null ? null : customSkipTitle.trim();
    }

    public boolean hasCustomTimedSkipTitleTemplate() {
        return customTimedSkipTitleTemplate != null;
    }

    /**
     * The template is lowercased before the check, so the token is matched regardless of case.
     */
    public static boolean containsSubstitutionParameter(String customTimedSkipTitleTemplate) {
        return !TextUtils.isEmpty(customTimedSkipTitleTemplate) &&
                customTimedSkipTitleTemplate.toLowerCase().contains(CUSTOM_TIMED_SKIP_TITLE_SUBSTITUTION);
    }

    public String getCustomTimedSkipTitleTemplate() {
        return customTimedSkipTitleTemplate == null ?
                null :
                customTimedSkipTitleTemplate.trim();
    }

    /**
     * Replaces each occurrence of the token with %d; for example, "Skip in %i s" becomes "Skip in
     * %d s", ready for String.format.
     */
    public static String prepareCustomTimedSkipTitleTemplate(String input) {
        return input.replaceAll(CUSTOM_TIMED_SKIP_TITLE_SUBSTITUTION, "%d");
    }

    void addImageFile(String url) {
        imageFiles.add(url);
    }

    void addVideoFile(String url){
        videoFiles.add(url);
    }

    /**
     * A video takes precedence over an image; returns null when neither list starts with a
     * non-empty URL.
     */
    public String getMediaFile() {
        String mediaFile = null;
        if (hasVideoFile()) {
            mediaFile = getVideoFile();

        } else if (hasImageFile()) {
            mediaFile = getImageFile();
        }
        return mediaFile;
    }

    /**
     * Only the first entry is used, and an empty list throws IndexOutOfBoundsException, so check
     * hasVideoFile first.
     */
    public String getVideoFile(){
        return videoFiles.get(0);
    }

    public String getImageFile() {
        return imageFiles.get(0);
    }

    public boolean hasValidMediaFile() {
        return hasVideoFile() || hasImageFile();
    }

    public boolean hasVideoFile(){
        return !videoFiles.isEmpty() && !TextUtils.isEmpty(videoFiles.get(0));
    }

    public boolean hasImageFile() {
        return !imageFiles.isEmpty() && !TextUtils.isEmpty(imageFiles.get(0));
    }

    /**
     * Postponed means the close button appears after a positive delay shorter than the duration;
     * -1, 0, and delays at or past the duration give false.
     */
    public boolean isClosePostponed() {
        return (getCloseButtonStartTime() > 0 && getCloseButtonStartTime()<getDuration());
    }

    public boolean isCloseImmediatelyAvailable() {
        return getCloseButtonStartTime() == 0;
    }

    public boolean isSkipPostponed() {
        return (getSkipButtonStartTime() > 0 && (getSkipButtonStartTime() < getDuration()));
    }

    public boolean isSkipImmediatelyAvailable() {
        return getSkipButtonStartTime() == 0;
    }

    public boolean hasAdvertiserUri() {
        final String uri = getEventCallback(TrackingEvent.CLICK_THROUGH);
        return !TextUtils.isEmpty(uri);
    }

    public String getAdvertiserUri() {
        return getEventCallback(TrackingEvent.CLICK_THROUGH);
    }

    /**
     * UNDEFINED and DISABLED both give false.
     */
    public boolean skipSubsequent() {
        return skipSubsequent == Vast.SKIP_SUBSEQUENT_ENABLED;
    }

    @Override
    public String toString() {
        // Returns null when the ad has no usable media file.
        return getMediaFile();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here is the contract that Vast(Parcel) reads back; change both together.
        out.writeInt(isClickable ? 1 : 0);
        out.writeInt(skipButton ? 1 : 0);
        out.writeInt(empty ? 1 : 0);
        out.writeLong(duration);

        out.writeLong(skipTime);
        out.writeLong(skipTime2);
        out.writeString(linkText);
        out.writeString(title);
        out.writeString(customSkipTitle);
        out.writeString(customTimedSkipTitleTemplate);
        out.writeString(wrapperLink);
        out.writeInt(controls ? 1 : 0);
        out.writeInt(skipSubsequent);

        out.writeStringList(videoFiles);
        out.writeStringList(imageFiles);

        out.writeParcelable(events, flags);

        out.writeParcelable(descriptor, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
