/*
 * Lays out TV packages as grid sections: each section has a header with the package title, channel
 * count and purchase state, a run of channel cells, and a footer button that expands or collapses
 * it. The header is filled at once from the package and then may be rewritten by the callback
 * passed to the listener's onPackageStatusRequest. Collapse state lives in the Section objects
 * held in mSections. restoreState reapplies it, getData snapshots it as CollapsibleTvPackage
 * objects that carry it through a Parcel, and collapsing is handed to the listener as a
 * SectionCollapser.
 */
package net.obretro.application.view.adapter;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.obretro.api.R;
import net.obretro.api.model.TvChannel;
import net.obretro.api.model.TvPackage;
import net.obretro.api.model.TvPackageStatus;
import net.obretro.application.utils.Utils;
import net.obretro.application.utils.ViewUtils;
import net.obretro.application.view.StateViewImage;
import net.obretro.utils.Callback;
import net.obretro.utils.LangUtils;

public class TvSectionedGridAdapter extends SectionedGridAdapter<TvPackage, TvChannel> {

	/**
	 * Paddings are read once in the constructor and converted to pixels, so they follow the
	 * context's resources at construction time.
	 */
	private final int mDefaultPaddingInPixels;
    private final int mDefaultPaddingHalfInPixels;
	private final int mTopPaddingInPixels;

	/**
	 * Read on every channel bind, so a change only affects cells bound after it, for example after
	 * notifyDataSetChanged.
	 */
	private boolean mUseBigImage;
	/**
	 * May be null; every use below checks for null first, and then no status is requested and no
	 * purchase button is wired.
	 */
	private TvPackageEventListener mListener;
	private final LayoutInflater mInflater;

	public TvSectionedGridAdapter(Context context) {
		super(context);

		mInflater = LayoutInflater.from(context);

        // The first section's header is pushed down by the action bar height plus one standard
        // padding; the other headers use the plain padding.
        mTopPaddingInPixels = getActionBarHeight(context) + getPadding(R.dimen.padding);
		mDefaultPaddingInPixels = getPadding(R.dimen.padding);
        mDefaultPaddingHalfInPixels = getPadding(R.dimen.padding_half);
	}

	private int getPadding(int dimenId) {
		return mContext.getResources().getDimensionPixelSize(dimenId);
	}

    /**
     * Expects the theme's actionBarSize attribute to resolve to a dimension resource id, which is
     * then converted to pixels.
     */
    private static int getActionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return context.getResources().getDimensionPixelSize(tv.resourceId);
    }

    public void setUseBigImage(boolean useBigImage) {
		mUseBigImage = useBigImage;
	}

	public void setListener(TvPackageEventListener listener) {
		this.mListener = listener;
	}

	@Override
	protected View createHeaderView() {
		// Inflated with a null parent, so the layout params of the XML root are not applied here.
		return mInflater.inflate(kz.mobikino.app.R.layout.tv_channel_header, null, false);
	}

	@Override
	protected View prepareHeaderView(View holder, Section<TvPackage, TvChannel> section, boolean isFirstSection) {

		TextView packageTitle = (TextView) holder.findViewById(kz.mobikino.app.R.id.package_title);
		final TextView packageDetails = (TextView) holder.findViewById(kz.mobikino.app.R.id.package_details);
		TextView packagePrice = (TextView) holder.findViewById(kz.mobikino.app.R.id.package_price);
		final Button purchaseButton = (Button) holder.findViewById(kz.mobikino.app.R.id.buy_package);
		// Price and purchase button start hidden on every bind; the button only reappears if the
		// status callback decides it should.
		packagePrice.setVisibility(View.GONE);
		ViewUtils.gone(purchaseButton);

		View separator = holder.findViewById(kz.mobikino.app.R.id.separator);
		holder.setPadding(mDefaultPaddingHalfInPixels,
                isFirstSection ? mTopPaddingInPixels : mDefaultPaddingInPixels,
                mDefaultPaddingHalfInPixels,
                mDefaultPaddingInPixels);
		// The separator is hidden on the first header because there is no section above it.
		separator.setVisibility(isFirstSection ? View.GONE : View.VISIBLE);

		final TvPackage tvPackage = section.getGroup();
		packageTitle.setText(tvPackage.getTitle());

		String details;
		// Packages with purchase info, or whose title equals the favorites string ignoring case,
		// show only the count, for example "12 channels". The others append the R.string.foc text,
		// for example "12 channels / " followed by that text.
		if (tvPackage.getPurchaseInfo() != null || tvPackage.getTitle().equalsIgnoreCase(mContext.getString(kz.mobikino.app.R.string.title_favorite))) {
			details = String.format(Locale.getDefault(), "%d %s",
                    tvPackage.size(),
                    mContext.getResources().getQuantityString(kz.mobikino.app.R.plurals.channels, tvPackage.size()));
		} else {
			details = String.format(Locale.getDefault(), "%d %s / %s",
                    tvPackage.size(),
                    mContext.getResources().getQuantityString(kz.mobikino.app.R.plurals.channels, tvPackage.size()),
                    mContext.getString(kz.mobikino.app.R.string.foc));
		}
		packageDetails.setText(details);

		if (mListener != null) {
			// The callback may arrive later and writes into the captured header views. There are
			// three outcomes: not purchasable, purchased, or purchasable.
			mListener.onPackageStatusRequest(tvPackage, new Callback<TvPackageStatus>() {

				@Override
				public void call(TvPackageStatus tvPackageStatus) {
					// Not purchasable: the button stays hidden and the details drop the
					// R.string.foc suffix, leaving just the channel count.
					if (!tvPackageStatus.canPurchase()) {
						ViewUtils.gone(purchaseButton);
						String details = String.format(Locale.getDefault(), "%d %s",
                                tvPackage.size(),
                                mContext.getResources().getQuantityString(kz.mobikino.app.R.plurals.channels, tvPackage.size()));
						packageDetails.setText(details);
					} else if (tvPackageStatus.isPurchased()) {
                        packageDetails.setText(formatPackagePurchaseMessage(mContext, tvPackageStatus, tvPackage.size()));
						purchaseButton.setText(mContext.getString(kz.mobikino.app.R.string.bought_package));
						ViewUtils.visible(purchaseButton);
					} else {
						// The price line replaces the details only when a price is present;
						// otherwise the text set above stays.
						if (LangUtils.isNotEmpty(tvPackageStatus.getPrice())) {
                            packageDetails.setText(formatPackagePrice(mContext, tvPackage.size(), tvPackageStatus));
						}
						purchaseButton.setText(mContext.getString(kz.mobikino.app.R.string.buy_package));
						ViewUtils.visible(purchaseButton);
						purchaseButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The listener is checked again at click time because it can be
								// replaced or cleared after binding.
								if (mListener != null) {
									mListener.onPackagePurchaseRequest(tvPackage);
								}
							}
						});
					}
				}
			});
		}

		return holder;
	}

	@Override
	protected View createFooterView() {
		return mInflater.inflate(kz.mobikino.app.R.layout.tv_channel_footer, null, false);
	}

	@Override
	protected View prepareFooterView(View footerView, final Section<TvPackage, TvChannel> section) {
		// The footer layout's root must be a Button, since the inflated view is cast directly.
		Button expandButton = (Button) footerView;
		if (section.isCollapsed()) {
			expandButton.setText(kz.mobikino.app.R.string.expand_package);
			expandButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The section is expanded and the adapter refreshed before the listener is
					// told, so the listener sees the expanded layout.
					section.setCollapsed(false);
					notifyDataSetChanged();
					if (mListener != null) {
						mListener.onPackageExpanded(section.getGroup());
					}
				}
			});
		} else {
			expandButton.setText(mContext.getString(kz.mobikino.app.R.string.collapse_tv_package));
			expandButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With a listener, collapsing is up to it: the section only collapses when it
					// calls collapse() on this object. Without a listener it collapses
					// immediately.
					SectionCollapser collapser = new SectionCollapser(TvSectionedGridAdapter.this, section);
					if (mListener != null) {
						mListener.onPackageCollapsed(collapser);
					} else {
						collapser.collapse();
					}
				}
			});
		}
		return footerView;
	}

	/**
	 * Only expands sections whose package id is in the set; the others keep their current state. A
	 * single refresh follows the loop.
	 */
	public void restoreState(Set<Integer> expandedPackageIds) {
		for (Section<TvPackage, TvChannel> s : mSections) {
			if (expandedPackageIds.contains(s.getGroup().getId())) {
				s.setCollapsed(false);
			}
		}
		this.notifyDataSetChanged();
	}

	@Override
	protected View prepareChannelView(int position, View convertView, final ViewGroup parent) {
		final TvChannel channel = (TvChannel) getItem(position);
		ChannelHolder holder;
		// Views are reused only when their tag is a ChannelHolder, since header and footer views
		// come through the same recycling.
		if (convertView != null && isChildHolder(convertView)) {	// recycled cell, just change data
			holder = (ChannelHolder) convertView.getTag();
			// Restores visibility, because a placeholder cell made this view invisible.
			convertView.setVisibility(View.VISIBLE);
		} else {													// no recycled cell, inflate new one
			convertView = mInflater.inflate(kz.mobikino.app.R.layout.tv_channel_item, parent, false);
			holder = new ChannelHolder();
			holder.image = (StateViewImage) convertView.findViewById(kz.mobikino.app.R.id.item_image);
			holder.title = (TextView) convertView.findViewById(kz.mobikino.app.R.id.item_title);
			holder.genre = (TextView) convertView.findViewById(kz.mobikino.app.R.id.item_subtitle);
			holder.frame = convertView.findViewById(kz.mobikino.app.R.id.item_frame);
			convertView.setTag(holder);
		}

		holder.title.setText(channel.getTitle());
		holder.genre.setText(channel.getFirstGenre());
		// The frame stays hidden until the image loads successfully; onError leaves it hidden.
		holder.frame.setVisibility(View.INVISIBLE);
		final ChannelHolder channelHolder = holder;
		Utils.loadImage(mContext,
                holder.image,
                mUseBigImage ? channel.getImage().big : channel.getImage().small,
                new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        channelHolder.frame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {}
                });

		return convertView;
	}

	@Override
	protected View prepareChannelViewPlaceholder(View convertView, ViewGroup parent) {
		// A placeholder uses the same cell layout but is hidden, so it keeps a cell's space
		// without showing data.
		if (convertView == null || !isChildHolder(convertView)) {	// no recycled cell, inflate new one
			convertView = mInflater.inflate(kz.mobikino.app.R.layout.tv_channel_item, parent, false);
			ChannelHolder holder = new ChannelHolder();
			holder.image = (StateViewImage) convertView.findViewById(kz.mobikino.app.R.id.item_image);
			holder.title = (TextView) convertView.findViewById(kz.mobikino.app.R.id.item_title);
			holder.genre = (TextView) convertView.findViewById(kz.mobikino.app.R.id.item_subtitle);
			holder.frame = convertView.findViewById(kz.mobikino.app.R.id.item_frame);
			convertView.setTag(holder);
		}
		convertView.setVisibility(View.INVISIBLE);
		return convertView;
	}

	@Override
	protected boolean isChildHolder(View convertView) {
		return convertView.getTag() instanceof ChannelHolder;
	}

	/**
	 * Builds a new list on each call, pairing each package with its section's current collapsed
	 * flag.
	 */
	public ArrayList<CollapsibleTvPackage> getData() {
		ArrayList<CollapsibleTvPackage> packages = new ArrayList<>();
		for (Section<TvPackage, TvChannel> section : mSections) {
			packages.add(new CollapsibleTvPackage(section.getGroup(), section.isCollapsed()));
		}
		return packages;
	}

	public List<TvPackage> getPackages() {
		List<TvPackage> packages = new ArrayList<>();
		for (Section<TvPackage, TvChannel> section : mSections) {
			packages.add(section.getGroup());
		}
		return packages;
	}

	/**
	 * Callbacks the adapter hands off: status lookup, purchase, expand, and the decision of when
	 * to collapse.
	 */
	public static interface TvPackageEventListener {

		void onPackageExpanded(TvPackage tvPackage);
		void onPackageStatusRequest(TvPackage tvPackage, Callback<TvPackageStatus> statusCallback);
		void onPackagePurchaseRequest(TvPackage tvPackage);
		void onPackageCollapsed(SectionCollapser collapser);
	}

	/**
	 * Cached cell views, stored as the cell's tag and recognised by isChildHolder.
	 */
	private static class ChannelHolder {
		StateViewImage image;
		TextView title;
		TextView genre;
		View frame;
	}

	/**
	 * A package plus its collapsed flag. The flag is written after the parent's fields and read
	 * back in the same order.
	 */
	public static class CollapsibleTvPackage extends TvPackage {
		private final boolean isCollapsed;

		public CollapsibleTvPackage(TvPackage tvPackage, boolean isCollapsed) {
			super(tvPackage);
			this.isCollapsed = isCollapsed;
		}

		public CollapsibleTvPackage(Parcel in) {
			super(in);
			// Any positive int reads as collapsed; writeToParcel writes 1 or 0.
			isCollapsed = in.readInt() > 0;
		}

		public boolean isCollapsed() {
			return isCollapsed;
		}

		@Override
		public void writeToParcel(Parcel out, int i) {
			super.writeToParcel(out, i);
			out.writeInt(isCollapsed ? 1 : 0);
		}

		public static final Parcelable.Creator<CollapsibleTvPackage> CREATOR
			= new Parcelable.Creator<CollapsibleTvPackage>() {
				public CollapsibleTvPackage createFromParcel(Parcel in) {
					return new CollapsibleTvPackage(in);
				}

				public CollapsibleTvPackage[] newArray(int size) {
					return new CollapsibleTvPackage[size];
				}
			};
	}

	/**
	 * Holds what is needed to collapse one section later: collapse() sets the flag and refreshes
	 * the adapter.
	 */
	public static class SectionCollapser {

		public final BaseAdapter mAdapter;
		public final Section<TvPackage, TvChannel> mSection;

		public SectionCollapser(BaseAdapter adapter, Section<TvPackage, TvChannel> section) {
			this.mAdapter = adapter;
			this.mSection = section;
		}

		public void collapse() {
			mSection.setCollapsed(true);
			mAdapter.notifyDataSetChanged();
		}

		/**
		 * Passes on the section's anchor as the Section reports it.
		 */
		public int getAnchor() {
			return mSection.getAnchor();
		}

	}

    /**
     * Produces "<count> <channels plural>\n<description>" after filling the price template, for
     * example "5 channels / " followed by the formatted day fee, then the description on a new
     * line.
     */
    public static String formatPackagePrice(Context context, int channelsCount, TvPackageStatus status) {
        String priceTemplate = context.getString(kz.mobikino.app.R.string.paid_package_day_fee_template);
        String totalPrice = String.format(priceTemplate, status.getPrice());

        String description = status.getDescription();
        return String.format(Locale.getDefault(), "%d %s / %s\n%s",
                channelsCount,
                context.getResources().getQuantityString(kz.mobikino.app.R.plurals.channels, channelsCount),
                totalPrice,
                description);
    }

    /**
     * Produces "<count> <channels plural>\n<description>" using the default locale.
     */
    public static String formatPackagePurchaseMessage(Context context,
                                                      TvPackageStatus tvPackageStatus,
                                                      int channelsCount) {
        return String.format(Locale.getDefault(), "%d %s\n%s",
                channelsCount,
                context.getResources().getQuantityString(kz.mobikino.app.R.plurals.channels, channelsCount),
                tvPackageStatus.getDescription());
    }
}
