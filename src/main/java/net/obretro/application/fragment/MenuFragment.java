/*
 * Lists the app's menu screens as enum constants, each tying a fragment class to two string
 * resources: one used as a lookup tag and one as the display title. instantiate builds a fragment
 * with a "title" argument, plus a "category_id" argument for the four category screens. fromTag
 * and fromCatId map a tag string or a category id back to a constant, and getAnalyticsView maps a
 * constant to an analytics screen.
 */
package net.obretro.application.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import kz.mobikino.app.R;

import net.obretro.api.model.Configuration;
import net.obretro.utils.Analytics;

public enum MenuFragment {
    HOME(HomeFragment.class, R.string.fragment_home, R.string.menu_films),
    /**
     * FILMS, CARTOONS, SERIES and TV_SHOWS share CategoryFragment and differ only by the
     * category_id that instantiate adds.
     */
    FILMS(CategoryFragment.class, R.string.fragment_films, R.string.menu_films),
    PREMIERES(PremieresFragment.class, R.string.fragment_premieres, R.string.menu_premieres),
    CARTOONS(CategoryFragment.class, R.string.fragment_cartoons, R.string.menu_cartoons),
    COLLECTIONS(CollectionsFragment.class, R.string.fragment_collections, R.string.menu_collections),
    SERIES(CategoryFragment.class, R.string.fragment_series, R.string.menu_series),
    TV_SHOWS(CategoryFragment.class, R.string.fragment_tvshows, R.string.menu_tvshows),
    TV(TvFragment.class, R.string.fragment_tv, R.string.menu_tv),
    WATCH_LATER(WatchLaterFragment.class, R.string.fragment_watchlater, R.string.menu_watchlater),
    BOUGHT(PurchasedListFragment.class, R.string.fragment_purchased, R.string.menu_purchased),
    /**
     * SETTINGS carries no fragment class, so its stored class name is null.
     */
    SETTINGS(null, R.string.fragment_settings, R.string.menu_settings),
    OBRETRO_PLUS(ObretroPlusFragment.class, R.string.fragment_obretro_plus, R.string.menu_obretro_plus),
    SUBSCRIPTIONS(ActiveSubscriptionsFragment.class, R.string.fragment_active_subscriptions, R.string.menu_active_subscriptions),
    ;

    /**
     * Kept as the class name because Fragment.instantiate takes a name, not a Class.
     */
    private final String mFragmentClass;
    private final int mTag;
    private final int mTitle;

    MenuFragment(Class<?> fragmentClass, int tag, int title) {
        mFragmentClass = fragmentClass == null ? null : fragmentClass.getName();
        mTag = tag;
        mTitle = title;
    }

    public Fragment instantiate(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("title", context.getString(mTitle));

        // -1 means no category, and only the four category screens replace it. The positive check
        // below keeps -1, or any mapped Configuration value that is not positive, out of the
        // bundle.
        int categoryId = -1;
        switch (this) {
            case FILMS:
                categoryId = Configuration.FILMS;
                break;
            case CARTOONS:
                categoryId = Configuration.CARTOONS;
                break;
            case SERIES:
                categoryId = Configuration.SERIES;
                break;
            case TV_SHOWS:
                categoryId = Configuration.TV_SHOWS;
                break;
        }
        if (categoryId > 0) {
            bundle.putInt("category_id", categoryId);
        }


        return Fragment.instantiate(context, mFragmentClass, bundle);
    }

    public String getTitle(Resources res) {
        return res.getString(mTitle);
    }

    /**
     * The tag is a resource string, not the constant's name, so fromTag has to resolve every
     * constant's tag before it can compare.
     */
    public String getTag(Resources res) {
        return res.getString(mTag);
    }

    /**
     * Scans all constants in declaration order and returns the first whose resolved tag equals the
     * argument. An unknown tag throws IllegalArgumentException, and a null tag throws
     * NullPointerException from tag.equals.
     */
    public static MenuFragment fromTag(Resources res, String tag) {
        for (MenuFragment f : MenuFragment.values()) {
            if (tag.equals(f.getTag(res))) {
                return f;
            }
        }
        throw new IllegalArgumentException("Cannot find fragment by tag " + tag);
    }

    /**
     * Reverses the category mapping in instantiate, so Configuration.SERIES gives SERIES. Only the
     * four category ids map back, and any other id throws IllegalArgumentException.
     */
    public static MenuFragment fromCatId(int categoryId) {
        MenuFragment fragment;
        if (categoryId == Configuration.FILMS) {
            fragment = FILMS;
        } else if (categoryId == Configuration.CARTOONS) {
            fragment = CARTOONS;
        } else if (categoryId == Configuration.SERIES) {
            fragment = SERIES;
        } else if (categoryId == Configuration.TV_SHOWS) {
            fragment = TV_SHOWS;
        } else {
            throw new IllegalArgumentException("Cannot find fragment by category id " + categoryId);
        }
        return fragment;
    }
    
    /**
     * Constants without their own case, such as PREMIERES or TV, fall to Undefined. A null
     * argument throws NullPointerException at the switch.
     */
    public static Analytics.View getAnalyticsView(MenuFragment fragment) {
    	Analytics.View view;
    	switch (fragment) {
		case FILMS:
			view = Analytics.View.Movies;
			break;
		case CARTOONS:
			view = Analytics.View.Cartoons;
			break;
		case SERIES:
			view = Analytics.View.Serials;
			break;
		case TV_SHOWS:
			view = Analytics.View.TvShows;
			break;
		case COLLECTIONS:
			view = Analytics.View.Collections;
			break;
		case HOME:
			view = Analytics.View.Main;
			break;
		default:
			view = Analytics.View.Undefined;
			break;
		}
    	return view;
    }

}
