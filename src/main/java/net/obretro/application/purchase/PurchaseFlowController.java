package net.obretro.application.purchase;

import android.support.v4.app.Fragment;

import java.util.List;

import net.obretro.api.model.Subscription;
import net.obretro.application.purchase.model.Product;

public interface PurchaseFlowController
{
	boolean isLoggedIn();

	void startLoginFlow();

	void onSuccess();

	void onPending();

	void onFailed();

	/**
	 * Matches Activity.setTitle, so an activity host satisfies it without overriding.
	 */
	void setTitle(CharSequence title);

	void showErrorMessage(int messageId);

	void showErrorMessage(String message);

	void setFragment(Fragment fragment, String tag);

	void setProduct(Product product);

	Product product();

	void setProgress(boolean isProgress);

	void adjustHolderSize(boolean fillInParent);

	void setVisibility(boolean visible);

	void watchTrailer(int trailerId);

	List<Subscription> getSubscriptionsList();
}
