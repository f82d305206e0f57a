/*
 * Looks up each required view of MemberInfoFragment by resource id in the given source and stores
 * it in the matching fragment field, cast to its concrete widget type where the field needs one.
 * reset clears the same nine fields again.
 */
package net.obretro.application.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

import net.obretro.application.view.ExpandableTextView;
import net.obretro.application.view.ExtHorizontalList;
import net.obretro.application.view.StateViewImage;

public class MemberInfoFragment$$ViewInjector {
  /**
   * The finder resolves every id against source. The description string names the target field so
   * that ButterKnife can report which field is missing when findRequiredView cannot find the id.
   */
  public static void inject(ButterKnife.Finder finder, net.obretro.application.fragment.MemberInfoFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.item_image, "field 'mMemberImage'");
    target.mMemberImage = (StateViewImage) view;
    view = finder.findRequiredView(source, R.id.item_title, "field 'mMemberName'");
    target.mMemberName = (TextView) view;
    view = finder.findRequiredView(source, R.id.item_subtitle, "field 'mMemberNameOrig'");
    target.mMemberNameOrig = (TextView) view;
    view = finder.findRequiredView(source, R.id.bio, "field 'mBio'");
    target.mBio = (ExpandableTextView) view;
    // The bio title, both separators and the filmography title are declared as plain View, so they
    // are stored without a cast.
    view = finder.findRequiredView(source, R.id.bio_title, "field 'mBioTitle'");
    target.mBioTitle = view;
    view = finder.findRequiredView(source, R.id.bio_sep, "field 'mBioSep'");
    target.mBioSep = view;
    view = finder.findRequiredView(source, R.id.filmography_sep, "field 'mFilmographySep'");
    target.mFilmographySep = view;
    view = finder.findRequiredView(source, R.id.filmography_title, "field 'mFilmographyTitle'");
    target.mFilmographyTitle = view;
    view = finder.findRequiredView(source, R.id.filmography_pager, "field 'mFilmographyPager'");
    target.mFilmographyPager = (ExtHorizontalList) view;
  }

  /**
   * Clears every bound field so the fragment keeps no references to a destroyed view tree. The
   * views themselves are left untouched.
   */
  public static void reset(net.obretro.application.fragment.MemberInfoFragment target) {
    target.mMemberImage = null;
    target.mMemberName = null;
    target.mMemberNameOrig = null;
    target.mBio = null;
    target.mBioTitle = null;
    target.mBioSep = null;
    target.mFilmographySep = null;
    target.mFilmographyTitle = null;
    target.mFilmographyPager = null;
  }
}
