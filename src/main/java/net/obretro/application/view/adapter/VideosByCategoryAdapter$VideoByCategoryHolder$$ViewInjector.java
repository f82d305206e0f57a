/*
 * Looks up a VideoByCategoryHolder's two container views by id and assigns them, then clears them
 * again on reset.
 */
package net.obretro.application.view.adapter;

import android.view.View;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

/**
 * ButterKnife automatic generated injector
 */
public class VideosByCategoryAdapter$VideoByCategoryHolder$$ViewInjector {

	/**
	 * findRequiredView fails with the given field description when an id is absent from the
	 * source.
	 */
	public static void inject(ButterKnife.Finder finder, final VideosByCategoryAdapter.VideoByCategoryHolder target, final Object source) {
		View view = finder.findRequiredView(source, R.id.one, "field 'mOne'");
		target.mOne = view;
		view = finder.findRequiredView(source, R.id.four, "field 'mFour'");
		target.mFour = view;
	}

	/**
	 * Drops the references so the holder no longer points at the views.
	 */
	public static void reset(VideosByCategoryAdapter.VideoByCategoryHolder target) {
		target.mOne = null;
		target.mFour = null;
	}

}
