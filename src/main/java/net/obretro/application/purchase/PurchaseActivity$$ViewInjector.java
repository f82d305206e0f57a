/*
 * Binds PurchaseActivity's indicator, holder and empty views from the source by resource id,
 * failing if one is missing, and reset sets them back to null.
 */
package net.obretro.application.purchase;

import android.widget.TextView;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

public class PurchaseActivity$$ViewInjector
{

	public static void inject(ButterKnife.Finder finder, final PurchaseActivity target, Object source)
	{
		target.indicator = finder.findRequiredView(source, R.id.indicator, "field 'indicator'");
		target.holder = finder.findRequiredView(source, R.id.holder, "field 'holder'");
		// The empty view id comes from the api module's R class, not the app's.
		target.empty = (TextView) finder.findRequiredView(source, net.obretro.api.R.id.empty_view, "field 'empty'");
	}


	public static void reset(PurchaseActivity target)
	{
		target.indicator = null;
		target.holder = null;
		target.empty = null;
	}

}
