/*
 * Holds a fixed catalog of advertising creatives, split into video and image lists, and hands out
 * one at random on request. The static block fills the photo URL list when the class is
 * initialised, so it is ready before any instance exists. Each constructor call builds fresh lists
 * through Creative.Builder chains, and pickVideo and pickImage draw from those lists with the
 * instance's own Random. Neither list is changed after construction, so both picks always return
 * an element of the list that was built.
 */
package net.obretro.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Creatives {

	/**
	 * Media URLs for the video creatives. Where a brand has 1ST and 2ND constants, each is a
	 * separate creative with its own media and duration.
	 */
	private static final String DR_MARTENS_VIDEO_CREATIVE = "http://meta.vcdn.biz/4eca3a0a772137ac34bfb5d14f899b56_videostream/download/f/325911691/n/325911691.avi";
	private static final String APPLE_WATCH_VIDEO_CREATIVE = "http://meta.vcdn.biz/e18cd94b775e7b9411e7aa0d522b9804_testadmstr/download/f/196623611/n/196623611.mp4";
	private static final String MISS_DIOR_1ST_VIDEO_CREATIVE = "http://meta.vcdn.biz/4320d76613cfc73f5d2096ee5ccd188b_testadmstr/download/f/196630441/n/196630441.mp4";
	private static final String MISS_DIOR_2ND_VIDEO_CREATIVE = "http://meta.vcdn.biz/f53e66030a89002c6a3adf3e09e122f5_testadmstr/download/f/196630551/n/196630551.mp4";
	private static final String SAMSUNG_GALAXY_S5_1ST_VIDEO_CREATIVE = "http://meta.vcdn.biz/caf7299dcf2d04cc9cc3aad7055794fd_testadmstr/download/f/196634631/n/196634631.mp4";
	private static final String SAMSUNG_GALAXY_S5_2ND_VIDEO_CREATIVE = "http://meta.vcdn.biz/b849282b9fe54c497d0803c804d0e4b3_testadmstr/download/f/196637181/n/196637181.mp4";
	private static final String STARBUCKS_1ST_VIDEO_CREATIVE = "http://meta.vcdn.biz/029989012bc089d5acdf10cec9274044_testadmstr/download/f/206634041/n/206634041.mp4";
	private static final String STARBUCKS_2ND_VIDEO_CREATIVE = "http://meta.vcdn.biz/af6fe33ec937d0641521bb6449b3db19_testadmstr/download/f/196648321/n/196648321.mp4";
	private static final String COCA_COLA_1ST_VIDEO_CREATIVE = "http://vs42.vcdn.biz/83a91ed3d3c31abacd53d102c6cd0fa7_testadmstr/download/f/196651561/n/196651561.mp4";
	private static final String COCA_COLA_2ND_VIDEO_CREATIVE = "http://meta.vcdn.biz/5f43406f5d8766761dd29f00dbb16c9a_testadmstr/download/f/196651611/n/196651611.mp4";
	private static final String FIAT_1ST_VIDEO_CREATIVE = "http://meta.vcdn.biz/edadae892fab697213740f11b1f482ae_testadmstr/download/f/196651681/n/196651681.mp4";
	private static final String GUERLAIN_1ST_VIDEO_CREATIVE = "http://meta.vcdn.biz/53cc4f9d0ae515768657f55dcfbbcf40_testadmstr/download/f/196652791/n/196652791.mp4";

	/**
	 * Media URLs for the two fixed image creatives. The video constants above are used only by
	 * buildVideoCreatives and these only by buildImageCreatives.
	 */
	private static final String FIAT_2ND_IMAGE_CREATIVE = "http://meta.vcdn.biz/b47b6eea55a4a38514bc8f51f7f5b2fa_testadmstr/download/f/196651711/n/196651711.jpg";
	private static final String GUERLAIN_2ND_IMAGE_CREATIVE = "http://meta.vcdn.biz/9a221aab6321fb2b1e80bf0ec06775f5_testadmstr/download/f/196652811/n/196652811.jpg";
	/**
	 * Filled by the static block below. buildImageCreatives turns each URL into one image
	 * creative, so adding a URL here adds an image to every Creatives built afterwards.
	 */
	private static final List<String> ROMAIN_GUY_PHOTOS = new ArrayList<String>();

	/**
	 * The first video creative is the only one built with this link. Every other creative, video
	 * or image, uses DUMMY_LINK.
	 */
	private static final String DR_MARTENS_LINK = "http://www.drmartens.com/";
	private static final String DUMMY_LINK = "http://www.video-portal.example";


	static {
		ROMAIN_GUY_PHOTOS.add("https://farm9.static.flickr.com/8622/16134996479_279be485d4_b.jpg");
		ROMAIN_GUY_PHOTOS.add("https://farm6.static.flickr.com/5473/12316534935_b423073b4b_b.jpg");
		ROMAIN_GUY_PHOTOS.add("https://farm8.static.flickr.com/7448/13711084805_b00ec17c25_b.jpg");
		ROMAIN_GUY_PHOTOS.add("https://farm8.static.flickr.com/7407/12829080103_2b9ab9cb7b_b.jpg");

		ROMAIN_GUY_PHOTOS.add("https://farm6.staticflickr.com/5594/15038283585_bd7db5c1e1_h.jpg");
		ROMAIN_GUY_PHOTOS.add("https://farm6.staticflickr.com/5590/15038090965_fba4757bda_h.jpg");
		ROMAIN_GUY_PHOTOS.add("https://farm6.staticflickr.com/5595/15072076901_2be1006b72_h.jpg");
	}

	/**
	 * Each instance has its own generator, so two Creatives objects make independent picks.
	 */
	private final Random rGen = new Random();
	private final List<Creative> videos;
	private final List<Creative> images;

	/**
	 * Both lists are rebuilt for each instance from the static constants. Building them here means
	 * the picks never see a partly filled list.
	 */
	public Creatives() {
		videos = buildVideoCreatives();
		images = buildImageCreatives();
	}

	public Creative pickVideo() {
		return pickElement(videos);
	}

	public Creative pickImage() {
		return pickElement(images);
	}

	/**
	 * nextInt(size) returns an index in [0, size), so every element is equally likely. With the 12
	 * videos the index is 0 to 11. An empty list would make nextInt throw, but both built lists
	 * are non-empty.
	 */
	private Creative pickElement(List<Creative> creatives) {
		final int index = this.rGen.nextInt(creatives.size());
		return creatives.get(index);
	}

	/**
	 * Builds 12 video creatives in a fixed order. The order does not affect picking, because
	 * selection is uniform.
	 */
	private static List<Creative> buildVideoCreatives() {
		final List<Creative> creatives = new ArrayList<Creative>();

		// Each chain marks the creative as video, then sets title, media URL, duration and
		// advertiser link before build(). Only the duration value differs in form between entries.
		Creative creative = new Creative.Builder().video().title("Dr Martens")
				.media(DR_MARTENS_VIDEO_CREATIVE).duration(151)
				.advertiser(DR_MARTENS_LINK).build();
		creatives.add(creative);

		creative = new Creative.Builder().video().title("Apple Watch")
				.media(APPLE_WATCH_VIDEO_CREATIVE).duration(40)
				.advertiser(DUMMY_LINK).build();
		creatives.add(creative);

		creative = new Creative.Builder().video().title("Miss Dior")
				.media(MISS_DIOR_1ST_VIDEO_CREATIVE).duration(23)
				.advertiser(DUMMY_LINK).build();
		creatives.add(creative);

		// Titles repeat across the 1ST and 2ND cuts, so a title does not identify a single
		// creative. The media URL does.
		creative = new Creative.Builder().video().title("Miss Dior")
				.media(MISS_DIOR_2ND_VIDEO_CREATIVE).duration(48)
				.advertiser(DUMMY_LINK).build();
		creatives.add(creative);

		creative = new Creative.Builder().video().title("Samsung Galaxy S5")
				.media(SAMSUNG_GALAXY_S5_1ST_VIDEO_CREATIVE).duration(30)
				.advertiser(DUMMY_LINK).build();
		creatives.add(creative);

		creative = new Creative.Builder().video().title("Samsung Galaxy S5")
				.media(SAMSUNG_GALAXY_S5_2ND_VIDEO_CREATIVE).duration(36)
				.advertiser(DUMMY_LINK).build();
		creatives.add(creative);

		creative = new Creative.Builder().video().title("Starbucks")
				.media(STARBUCKS_1ST_VIDEO_CREATIVE).duration(61)
				.advertiser(DUMMY_LINK).build();
		creatives.add(creative);

		creative = new Creative.Builder().video().title("Starbucks")
				.media(STARBUCKS_2ND_VIDEO_CREATIVE).duration(36)
				.advertiser(DUMMY_LINK).build();
		creatives.add(creative);

		creative = new Creative.Builder().video().title("Coca-Cola")
				.media(COCA_COLA_1ST_VIDEO_CREATIVE).duration(30)
				.advertiser(DUMMY_LINK).build();
		creatives.add(creative);

		creative = new Creative.Builder().video().title("Coca-Cola")
				.media(COCA_COLA_2ND_VIDEO_CREATIVE).duration(60)
				.advertiser(DUMMY_LINK).build();
		creatives.add(creative);

		creative = new Creative.Builder().video().title("Fiat")
				.media(FIAT_1ST_VIDEO_CREATIVE).duration(45)
				.advertiser(DUMMY_LINK).build();
		creatives.add(creative);

		creative = new Creative.Builder().video().title("Guerlain")
				.media(GUERLAIN_1ST_VIDEO_CREATIVE).duration(47)
				.advertiser(DUMMY_LINK).build();
		creatives.add(creative);

		return creatives;
	}

	/**
	 * Builds 2 fixed image creatives plus one per photo URL. With the 7 URLs in the static block
	 * that makes 9 images, so pickImage indexes 0 to 8.
	 */
	private static List<Creative> buildImageCreatives() {
		final List<Creative> creatives = new ArrayList<Creative>();

		Creative creative = new Creative.Builder().image().title("Fiat")
				.media(FIAT_2ND_IMAGE_CREATIVE).duration(15)
				.advertiser(DUMMY_LINK).build();
		creatives.add(creative);

		creative = new Creative.Builder().image().title("Guerlain")
				.media(GUERLAIN_2ND_IMAGE_CREATIVE).duration(15)
				.advertiser(DUMMY_LINK).build();
		creatives.add(creative);

		// Every photo creative shares the same title, duration 15 and DUMMY_LINK. Only the media
		// URL tells them apart.
		for (final String photo : ROMAIN_GUY_PHOTOS) {
			creative = new Creative.Builder().image().title("Alex Sample")
					.media(photo).duration(15).advertiser(DUMMY_LINK).build();
			creatives.add(creative);
		}

		return creatives;
	}
}
