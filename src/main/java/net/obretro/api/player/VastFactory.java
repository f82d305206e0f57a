/*
 * Builds ready-made Vast objects from sample creatives without parsing any XML. Each public method
 * picks a video or image Creative from a shared Creatives and hands it to one of five private
 * presets; each preset configures a Builder, and build() writes those settings onto a new Vast.
 * The presets differ only in skip and close delays, controls and click-through, and all of them
 * attach the same placeholder descriptor and placeholder tracking URLs. Roulette prebuilds twenty
 * such objects once, when the class is first initialised, and createRandomVast returns one of them
 * at random. Builder decides between video and image by calling VastParser's extension checks on
 * the media path.
 */
package net.obretro.api.player;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.obretro.api.model.TrackingEvent;
import net.obretro.utils.Creative;
import net.obretro.utils.Creatives;

public class VastFactory {

    /**
     * Feeds the public create methods; Roulette keeps its own Creatives, so picks made here and
     * picks made for the roulette come from separate instances.
     */
    private static Creatives sCreatives = new Creatives();
    /**
     * Created during static initialisation, so the first use of VastFactory runs Roulette's
     * constructor, which already calls the private presets and Builder below.
     */
    private static Roulette sRoulette = new Roulette();

    /**
     * Returns an object held in the roulette's list, not a new one, so repeated calls can yield
     * the very same instance and any change a caller makes to it shows up in later picks.
     */
    public static Vast createRandomVast() {
        return sRoulette.pick();
    }

    /**
     * Controls are switched off and no skip delay, close delay or click-through is set, so
     * skipTime and skipTime2 stay at the Builder's -1 and isClickable stays false. A null title is
     * passed straight through to Vast.title.
     */
    private static Vast createVastWithoutControls(Creative creative, String title) {
        return new Builder(creative.media, creative.duration)
                .title(title)
                .withoutControls()
                .withDescriptor(createFakeDescriptor())
                .fillEventUrls()
                .build();
    }

    public static Vast createVideoVastWithoutControls(String title) {
        Creative creative = sCreatives.pickVideo();
        return createVastWithoutControls(creative, title);
    }

    public static Vast createImageVastWithoutControls(String title) {
        Creative creative = sCreatives.pickImage();
        return createVastWithoutControls(creative, title);
    }

    public static Vast createVideoVastWithoutControls() {
        return createVideoVastWithoutControls(null);
    }

    public static Vast createImageVastWithoutControls(){
        return createImageVastWithoutControls(null);
    }

    /**
     * Both delays are 0 ms. The click-through URL is the given advertiser, falling back to the
     * creative's own advertiser field only when the argument is null; an empty string is kept, and
     * build() then adds no CLICK_THROUGH event while isClickable is still true.
     */
    private static Vast createVastWithControls(Creative creative, String title, String advertiser) {
        return new Builder(creative.media, creative.duration)
                .title(title)
                .skippable()
                .closeable()
                .visitable(advertiser == null ? creative.advertiser : advertiser)
                .withDescriptor(createFakeDescriptor())
                .fillEventUrls()
                .build();
    }

    public static Vast createVideoVastWithControls(String title) {
        Creative creative = sCreatives.pickVideo();
        return createVastWithControls(creative, title, null);
    }

    public static Vast createImageVastWithControls(String title) {
        Creative creative = sCreatives.pickImage();
        return createVastWithControls(creative, title, null);
    }

    public static Vast createVideoVastWithControls() {
        return createVideoVastWithControls(null);
    }

    public static Vast createImageVastWithControls() {
        return createImageVastWithControls(null);
    }

    /**
     * Same as the one-argument variant, but the caller can override the click-through URL taken
     * from the creative.
     */
    public static Vast createVideoVastWithControls(String title, String advertiser) {
        Creative creative = sCreatives.pickVideo();
        return createVastWithControls(creative, title, advertiser);
    }

    public static Vast createImageVastWithControls(String title, String advertiser) {
        Creative creative = sCreatives.pickImage();
        return createVastWithControls(creative, title, advertiser);
    }

    /**
     * Close is allowed after 5 s (skipTime2 = 5000) while skipTime stays -1; controls keep the
     * Builder default of true.
     */
    private static Vast createVastWithCloseButton(Creative creative, String title) {
        return new Builder(creative.media, creative.duration)
                .title(title)
                .closeable(5)
                .visitable(creative.advertiser)
                .withDescriptor(createFakeDescriptor())
                .fillEventUrls()
                .build();
    }

    public static Vast createVideoVastWithCloseButton(String title) {
        Creative creative = sCreatives.pickVideo();
        return createVastWithCloseButton(creative, title);
    }

    public static Vast createImageVastWithCloseButton(String title) {
        Creative creative = sCreatives.pickImage();
        return createVastWithCloseButton(creative, title);
    }

    public static Vast createVideoVastWithCloseButton() {
        return createVideoVastWithCloseButton(null);
    }

    public static Vast createImageVastWithCloseButton() {
        return createImageVastWithCloseButton(null);
    }

    /**
     * Skip is allowed after 5 s (skipTime = 5000) while skipTime2 stays -1.
     */
    private static Vast createVastWithSkipButton(Creative creative, String title) {
        return new Builder(creative.media, creative.duration)
                .title(title)
                .skippable(5)
                .visitable(creative.advertiser)
                .withDescriptor(createFakeDescriptor())
                .fillEventUrls()
                .build();
    }

    public static Vast createVideoVastWithSkipButton(String title) {
        Creative creative = sCreatives.pickVideo();
        return createVastWithSkipButton(creative, title);
    }

    public static Vast createImageVastWithSkipButton(String title) {
        Creative creative = sCreatives.pickImage();
        return createVastWithSkipButton(creative, title);
    }

    public static Vast createVideoVastWithSkipButton() {
        return createVideoVastWithSkipButton(null);
    }

    public static Vast createImageVastWithSkipButton() {
        return createImageVastWithSkipButton(null);
    }

    /**
     * Close becomes available at 5 s and skip at 10 s, giving skipTime 10000 and skipTime2 5000.
     */
    private static Vast createVastWithCloseAndSkipButton(Creative creative, String title) {
        return new Builder(creative.media, creative.duration)
                .title(title)
                .skippable(10)
                .closeable(5)
                .visitable(creative.advertiser)
                .withDescriptor(createFakeDescriptor())
                .fillEventUrls()
                .build();
    }

    public static Vast createVideoVastWithCloseAndSkipButton(String title) {
        Creative creative = sCreatives.pickVideo();
        return createVastWithCloseAndSkipButton(creative, title);
    }

    public static Vast createImageVastWithCloseAndSkipButton(String title) {
        Creative creative = sCreatives.pickImage();
        return createVastWithCloseAndSkipButton(creative, title);
    }

    public static Vast createVideoVastWithCloseAndSkipButton() {
        return createVideoVastWithCloseAndSkipButton(null);
    }

    public static Vast createImageVastWithCloseAndSkipButton() {
        return createImageVastWithCloseAndSkipButton(null);
    }

    /**
     * Uses the same delays as the close-and-skip preset and adds the custom skip texts. The
     * setters come in a different order from the other presets, which has no effect because each
     * setter only stores a field and build() applies them all together.
     */
    private static Vast createVastWithCustomTitleAndSkipText(Creative creative,
            String title, String skipTitle, String skipTemplate) {

        return new Builder(creative.media, creative.duration)
                .skippable(10)
                .closeable(5)
                .visitable(creative.advertiser)
                .withDescriptor(createFakeDescriptor())
                .fillEventUrls()
                .title(title)
                .skipTitle(skipTitle)
                .skipTemplate(skipTemplate)
                .build();
    }

    public static Vast createVideoVastWithCustomSkipText(String title, String skipTitle, String skipTemplate) {
        Creative creative = sCreatives.pickVideo();
        return createVastWithCustomTitleAndSkipText(creative, title, skipTitle, skipTemplate);
    }

    public static Vast createImageVastWithCustomSkipText(String title, String skipTitle, String skipTemplate) {
        Creative creative = sCreatives.pickImage();
        return createVastWithCustomTitleAndSkipText(creative, title, skipTitle, skipTemplate);
    }

    /**
     * Every preset gets a descriptor with these same placeholder values and the type PRE_ROLL.
     */
    private static Vast.Descriptor createFakeDescriptor() {
        return Vast.Descriptor.create(-1, "fake://preroll", "_fake_tag", Advert.Type.PRE_ROLL);
    }

    /**
     * Registers a placeholder URL for each of thirteen tracking events. build() calls it only when
     * fillEventUrls() was set, which every preset does.
     */
    private static void fillVastEventUrls(Vast vast) {
        vast.addEvent(TrackingEvent.IMPRESSION, "fake://impression");
        vast.addEvent(TrackingEvent.CREATIVE_VIEW, "fake://creative_view");
        vast.addEvent(TrackingEvent.START, "fake://start");
        vast.addEvent(TrackingEvent.FIRST_QUARTILE, "fake://first_quartile");
        vast.addEvent(TrackingEvent.MIDPOINT, "fake://midpoint");
        vast.addEvent(TrackingEvent.THIRD_QUARTILE, "fake://third_quartile");
        vast.addEvent(TrackingEvent.COMPLETE, "fake://complete");
        vast.addEvent(TrackingEvent.MUTE, "fake://mute");
        vast.addEvent(TrackingEvent.UNMUTE, "fake://unmute");
        vast.addEvent(TrackingEvent.CLOSE, "fake://close");
        vast.addEvent(TrackingEvent.SKIP_AD, "fake://skip_ad");
        vast.addEvent(TrackingEvent.ADD_CLICK, "fake://add_click");
        vast.addEvent(TrackingEvent.ERROR, "fake://error");
    }


    /**
     * Collects settings in fields and copies them onto a fresh Vast only in build(), so setters
     * can be chained in any order and a later call to the same setter overwrites an earlier one.
     * Only the media path and the duration are given up front.
     */
    public static class Builder {
        private final String mediaFile;
        private final long duration;
        private Vast.Descriptor descriptor;
        private boolean fillEventUrls;
        private String title;
        /**
         * Defaults are controls on and not clickable, with both delays at -1 until a skippable or
         * closeable call replaces them.
         */
        private boolean controls = true;
        private boolean isClickable = false;
        private long skipTime = -1;
        /**
         * The closeable methods fill this field, while the skippable methods fill skipTime.
         */
        private long skipTime2 = -1;
        private String advertiserText;
        private String advertiserUrl;
        private String skipTitle;
        private String skipTemplate;

        public Builder(String media, long duration) {
            mediaFile = media;
            this.duration = duration;
        }

        public Builder withoutControls() {
            controls = false;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder withDescriptor(Vast.Descriptor descriptor) {
            this.descriptor = descriptor;
            return this;
        }

        public Builder skippable() {
            this.skipTime = 0;
            return this;
        }

        /**
         * Converts seconds to milliseconds in int arithmetic before widening to long, so 5 gives
         * 5000 but values above 2147483 seconds overflow.
         */
        public Builder skippable(int seconds) {
            this.skipTime = seconds * 1000;
            return this;
        }

        public Builder closeable() {
            this.skipTime2 = 0;
            return this;
        }

        /**
         * Same conversion as skippable(int), written into skipTime2.
         */
        public Builder closeable(int seconds) {
            this.skipTime2 = seconds * 1000;
            return this;
        }

        /**
         * Only this variant sets the link text. Both variants mark the ad clickable even when the
         * url is null or empty.
         */
        public Builder visitable(String text, String url) {
            this.advertiserText = text;
            this.advertiserUrl = url;
            this.isClickable = true;
            return this;
        }

        public Builder visitable(String url) {
            this.advertiserUrl = url;
            this.isClickable = true;
            return this;
        }

        public Builder fillEventUrls() {
            this.fillEventUrls = true;
            return this;
        }

        public Builder skipTitle(String title) {
            this.skipTitle = title;
            return this;
        }

        public Builder skipTemplate(String template) {
            this.skipTemplate = template;
            return this;
        }

        /**
         * The video check runs first, so a path ending in .mp4 or .avi (ignoring case and anything
         * after the last '?') becomes a video file, and .jpg, .jpeg or .png becomes an image. Any
         * other path adds no media file at all, and a null path throws when the checks lowercase
         * it.
         */
        public Vast build() {
            Vast vast = new Vast();
            if (VastParser.isVideoFile(mediaFile)) {
                vast.addVideoFile(mediaFile);
            } else if (VastParser.isImageFile(mediaFile)) {
                vast.addImageFile(mediaFile);
            }

            vast.duration = duration;
            vast.controls = controls;
            vast.skipTime = skipTime;
            vast.skipTime2 = skipTime2;
            vast.isClickable = isClickable;
            vast.title = title;
            // Empty values are skipped, so they neither overwrite linkText nor add an empty
            // CLICK_THROUGH entry.
            if (!TextUtils.isEmpty(advertiserText)) {
                vast.linkText = advertiserText;
            }
            if (!TextUtils.isEmpty(advertiserUrl)) {
                vast.addEvent(TrackingEvent.CLICK_THROUGH, advertiserUrl);
            }
            if (descriptor != null) {
                vast.setDescriptor(descriptor);
            }
            // Runs after CLICK_THROUGH has been added, so the placeholder events sit alongside the
            // advertiser link.
            if (fillEventUrls) {
                fillVastEventUrls(vast);
            }

            // Assigned unconditionally, unlike linkText, so an unset skip text writes null onto
            // the Vast.
            vast.customSkipTitle = skipTitle;
            vast.customTimedSkipTitleTemplate = skipTemplate;

            return vast;
        }
    }

    /**
     * Holds a pool that is filled once in the constructor and never changed afterwards; pick draws
     * uniformly from it.
     */
    public static class Roulette {
        private final List<Vast> vasts = new ArrayList<>();
        private final Creatives creatives = new Creatives();
        private final Random rGen = new Random();

        public Roulette() {
            fillVasts();
        }

        public Vast pick() {
            // nextInt needs a positive bound. fillVasts always adds twenty entries, so the index
            // runs from 0 to 19.
            int index = rGen.nextInt(vasts.size());
            return vasts.get(index);
        }

        private void fillVasts() {
            Creative creative;
            Vast vast;
            // Four rounds of the five presets give twenty entries, four of each preset, each with
            // its own randomly chosen creative. Titles are null, and the controls preset falls
            // back to the creative's advertiser.
            for (int i = 0; i < 4; i++) {
                creative = pickCreative();
                vast = createVastWithoutControls(creative, null);
                vasts.add(vast);

                vast = createVastWithControls(pickCreative(), null, null);
                vasts.add(vast);
                vast = createVastWithCloseButton(pickCreative(), null);
                vasts.add(vast);
                vast = createVastWithSkipButton(pickCreative(), null);
                vasts.add(vast);
                vast = createVastWithCloseAndSkipButton(pickCreative(), null);
                vasts.add(vast);
            }
        }

        private Creative pickCreative() {
            return isVideoPick() ?
                    creatives.pickVideo() :
                    creatives.pickImage();
        }

        /**
         * nextDouble is uniform in [0, 1), so about half of the picks are videos.
         */
        private boolean isVideoPick() {
            return rGen.nextDouble() < 0.5d;
        }
    }
}
