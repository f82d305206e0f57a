/*
 * Shows the user's subscriptions as centred cards. Each card has a title, an active or inactive
 * status, and a tappable instruction that opens an activation or deactivation page. BaseFragment
 * calls requestData on start, which asks the Api for subscription info with loading and retry
 * shown. The reply comes back through onReceive. While a subscription validation is running, the
 * empty view shows a pending message instead. Otherwise the list is filtered to supported ids and
 * rebuilt in holder. The empty view appears only when no card was added.
 */
package net.obretro.application.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.obretro.api.Api;
import net.obretro.api.DataType;
import net.obretro.api.R;
import net.obretro.api.model.Subscription;
import net.obretro.api.model.SubscriptionList;
import net.obretro.application.activities.WebViewActivity;
import net.obretro.application.purchase.SubscriptionValidator;
import net.obretro.application.utils.ViewUtils;
import net.obretro.view.EmptyView;
import net.obretro.view.MaxWidthLinearLayout;

public class ActiveSubscriptionsFragment extends BaseFragment {
    public final static String TAG = ActiveSubscriptionsFragment.class.getSimpleName();

    @InjectView(R.id.empty_view) EmptyView empty;
    @InjectView(kz.mobikino.app.R.id.subscriptions) ViewGroup holder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(kz.mobikino.app.R.layout.active_subscriptions, container, false);
        butterknife.ButterKnife.inject(this, v);
        // Default empty-state content. onReceive swaps it for the pending variant during
        // validation and restores it afterwards.
        empty.setIcon(kz.mobikino.app.R.drawable.no_films);
        empty.setMessage(kz.mobikino.app.R.string.empty_subscriptions_message);
        return v;
    }

    private void requestSubscriptions() {
        Api.getInstance()
                .withCallbacks(getApiCallback())
                .showLoading().shouldShowRetry()
                .getSubscriptionsInfo();
    }

    @Override
    public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
        super.onReceive(dataType, data, extras);
        // This returns before the dataType check, so while validation is active no reply of any
        // type updates the list. Cards already in holder stay under the visible pending message.
        if (SubscriptionValidator.instance().isActiveValidation()) {
            ViewUtils.visible(empty);
            empty.setIcon(kz.mobikino.app.R.drawable.ic_pending);
            empty.setMessage(kz.mobikino.app.R.string.video_not_available_pending);
            return;
        }

        // The empty view is hidden here and shown again only by updateItems when no card results.
        // If the reply is not a successful SUBSCRIPTIONS_INFO, it stays hidden.
        ViewUtils.gone(empty);
        empty.setIcon(kz.mobikino.app.R.drawable.no_films);
        empty.setMessage(kz.mobikino.app.R.string.empty_subscriptions_message);

        if (DataType.SUBSCRIPTIONS_INFO.equals(dataType)) {
            // getData decodes the parcelable, and the cast relies on SUBSCRIPTIONS_INFO data being
            // a SubscriptionList.
            SubscriptionList list = (SubscriptionList) dataType.getData(data);
            if (list.isSuccess()) {
                updateItems(list);
            }
        }
    }

    @Override
    public void requestData() {
        requestSubscriptions();
    }

    private void updateItems(SubscriptionList l) {
        // The success check is repeated so that a null or failed list is a no-op for any caller
        // and the current cards are kept.
        if (l == null || !l.isSuccess()) {
            return;
        }

        // Clearing first makes each successful reply replace the cards instead of appending to
        // them.
        holder.removeAllViews();
        createItems(filterSubscriptions(l.getSubscriptions()));

        // Example: the server returns three subscriptions and none has id 22771. No card is added,
        // the child count is 0, and the empty message is shown.
        empty.setVisibility(holder.getChildCount() > 0 ? View.GONE : View.VISIBLE);
    }

    private List<Subscription> filterSubscriptions(List<Subscription> subscriptions) {
        // Only subscriptions whose id is in this list get a card, in their original order. A reply
        // holding two entries with the supported id yields two cards.
        List<Integer> supportedSubscriptionIds = Collections.singletonList(22771);
        List<Subscription> result = new ArrayList<Subscription>();
        for (Subscription s : subscriptions) {
            if (supportedSubscriptionIds.contains(s.id)) {
                result.add(s);
            }
        }
        return result;
    }

    private void createItems(List<Subscription> subscriptions) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Read once and given to every card's maxWidth; cards otherwise use MATCH_PARENT width and
        // are centred horizontally.
        int maxWidth = getResources().getDimensionPixelSize(kz.mobikino.app.R.dimen.subscription_item_max_width);
        for (Subscription s : subscriptions) {
            MaxWidthLinearLayout.LayoutParams lp = new MaxWidthLinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.maxWidth = maxWidth;
            // Item inflates the card without attaching it, so this addView with lp is the one
            // place the card joins holder.
            holder.addView(Item.create(this, inflater, holder).setup(s).view(), lp);
        }
    }

    /**
     * Wraps one inflated subscription card. The fragment is kept for string lookups and for the
     * activity used when the instruction is tapped.
     */
    static final class Item {
        private final Fragment fragment;
        private final View view;

        @InjectView(R.id.title) TextView title;
        @InjectView(kz.mobikino.app.R.id.status) TextView status;
        @InjectView(kz.mobikino.app.R.id.instruction) TextView instruction;

        /**
         * The parent is passed only for layout params (attachToRoot is false). The three text
         * fields are then bound into this holder.
         */
        public Item(Fragment fragment, LayoutInflater inflater, ViewGroup parent) {
            this.fragment = fragment;
            this.view = inflater.inflate(kz.mobikino.app.R.layout.subscription_item, parent, false);
            butterknife.ButterKnife.inject(this, view);
        }

        public static Item create(Fragment fragment, LayoutInflater inflater, ViewGroup parent) {
            return new Item(fragment, inflater, parent);
        }

        /**
         * Fills the card and returns this, so create(...).setup(s).view() can be chained.
         */
        public Item setup(Subscription subscription) {
            title.setText(subscription.title);
            status.setText(subscription.isBought ? kz.mobikino.app.R.string.status_active : kz.mobikino.app.R.string.status_inactive);
            setupInstructionView(subscription);
            return this;
        }

        private void setupInstructionView(Subscription subscription) {
            // isBought is captured once, so the click opens the URL matching the text set here
            // even if the Subscription changes later.
            final boolean isBought = subscription.isBought;

            // The subscription title is the format argument of the activate or deactivate message.
            String raw = fragment.getString(isBought ? kz.mobikino.app.R.string.deactivate_message : kz.mobikino.app.R.string.activate_message, subscription.title);
            instruction.setText(raw);
            instruction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    // The URL is resolved on each click and opened with the fragment's current
                    // activity.
                    String url = fragment.getString(isBought ? kz.mobikino.app.R.string.deactivate_service_url : kz.mobikino.app.R.string.activate_service_url);
                    WebViewActivity.openUrl(fragment.getActivity(), url);
                }
            });
        }

        public View view() {
            return view;
        }
    }
}
