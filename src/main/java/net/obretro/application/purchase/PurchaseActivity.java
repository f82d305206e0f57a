/*
 * Hosts the purchase flow, whose fragments talk back through PurchaseFlowController. It starts
 * with a web purchase fragment, keeps the product (restored across recreation) and an optional
 * subscription list from the launching intent, and swaps fragments in the holder view on the back
 * stack. Outcomes finish it with RESULT_SUCCESS, RESULT_FAILED or RESULT_LOGIN. A pending outcome
 * hides the fragment, shows the empty view and waits for the SubscriptionValidator broadcast to
 * finish with success.
 */
package net.obretro.application.purchase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.Api;
import net.obretro.api.R;
import net.obretro.api.model.Subscription;
import net.obretro.application.purchase.fragment.PurchaseFragment;
import net.obretro.application.purchase.fragment.WebPurchaseFragment;
import net.obretro.application.purchase.model.Product;
import net.obretro.application.utils.Utils;
import net.obretro.player.utils.Player;
import net.obretro.utils.LangUtils;

public class PurchaseActivity extends AppCompatActivity implements PurchaseFlowController
{
	private static final String TAG = PurchaseActivity.class.getSimpleName();

	@InjectView(R.id.empty_view)
	TextView empty;

	@InjectView(kz.mobikino.app.R.id.indicator)
	View indicator;

	@InjectView(kz.mobikino.app.R.id.holder)
	View holder;

	public static final String EXTRA_PRODUCT_KEY="product";
	public static final String EXTRA_PRICE_KEY="price";
	public static final String EXTRA_CODE_KEY="promo_code";
	public static final String EXTRA_RECOVERY_KEY="recovery";
	public static final String EXTRA_ARGUMENTS_KEY="args";
	public static final String EXTRA_SUBSCRIPTION_LIST_KEY="subscriptionList";

	private Product product;

	private ArrayList<Subscription> subscriptionList;

    public static final int REQUEST_CODE=43;

	public static final int RESULT_LOGIN=1,RESULT_SUCCESS=2,RESULT_FAILED=3;

	private ValidationReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(kz.mobikino.app.R.layout.purchase);

		Toolbar toolbar = ((Toolbar)findViewById(kz.mobikino.app.R.id.toolbar));
		setSupportActionBar(toolbar);

		Utils.updateDialogActionBar(getSupportActionBar(), this);
		Utils.recolorToolbarArrow(this, getSupportActionBar());

		// Must follow setContentView so the views exist; setProgress below already dereferences
		// indicator.
		ButterKnife.inject(this);

		Intent intent 			= getIntent();
		Bundle 	 args;

		if ( intent != null )
		{
			// Read from the intent first; on recreation the saved product replaces it below.
			product 	= Product.from( intent.getParcelableExtra( EXTRA_PRODUCT_KEY) );
			// Literal key equals EXTRA_ARGUMENTS_KEY.
			args 		= intent.getBundleExtra("args");

			if ( args != null )
				subscriptionList = args.getParcelableArrayList( EXTRA_SUBSCRIPTION_LIST_KEY );
		}

		// On recreation the fragment manager restores the fragments itself, so one is only added
		// on first creation.
		if ( savedInstanceState == null )
		{
			setFragment( new WebPurchaseFragment(), WebPurchaseFragment.TAG );
		}
		else
		{
			product = savedInstanceState.getParcelable( EXTRA_PRODUCT_KEY );
		}

		setFinishOnTouchOutside( false );
		setProgress( false );
	}

	@Override
	public void onBackPressed()
	{
		PurchaseFragment  fragment = (PurchaseFragment)getActiveFragment();
		// The fragment gets the first chance; returning true means it consumed the press.
		boolean  doBack = fragment == null || !fragment.onBackPressed();

		if ( doBack )
		{
			// Drops the pending-state receiver before leaving so it is no longer registered.
			if ( receiver != null )
			{
				unregisterReceiver( receiver );
				receiver = null;
			}
			// One entry means only the initial fragment is left; backing out then ends the flow as
			// failed instead of leaving an empty holder.
			if (getSupportFragmentManager().getBackStackEntryCount() <= 1)
				onFailed();
			else
			{
				super.onBackPressed();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void adjustHolderSize(boolean fillInParent)
	{
		// The cast requires the holder to sit in a FrameLayout.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.getLayoutParams();

		params.height =  fillInParent ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;

		holder.setLayoutParams(params);
		holder.invalidate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable( EXTRA_PRODUCT_KEY, product );
	}

	@Override
	public void onSuccess()
	{
		setResult( RESULT_SUCCESS, new Intent() );
		finish();
	}

	@Override
	public void onPending()
	{
		empty.setVisibility( View.VISIBLE );
		// Detaching keeps the fragment in the manager but removes its view, leaving the empty view
		// shown.
		detachCurrentFragment();
		registerPendingReceiver();
	}

	private void detachCurrentFragment()
	{
		Fragment fragment = getActiveFragment();

		if ( fragment != null )
			getSupportFragmentManager().beginTransaction().detach( fragment ).commit();
	}

	@Override
	public void onFailed()
	{
		setResult(RESULT_FAILED, new Intent());
		finish();
	}

	@Override
	public boolean isLoggedIn()
	{
		return Api.getInstance().getUser() != null;
	}

	@Override
	public void startLoginFlow()
	{
		setResult(RESULT_LOGIN, new Intent());
		finish();
	}

	@Override
	public void setFragment(Fragment fragment, String tag)
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(kz.mobikino.app.R.id.holder, fragment, tag);
		// The tag doubles as the back stack entry name, which getActiveFragment and
		// getFirstVisibleFragment use to find the fragment again.
		ft.addToBackStack(tag);

		// Allows committing after state was saved, at the cost of losing this transaction if the
		// activity is recreated.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void setProgress(boolean isProgress)
	{
		View view = null;

		Fragment fragment = getFirstVisibleFragment();
		if ( fragment != null )
			view = fragment.getView();

		if ( view != null )
			view.setVisibility( isProgress ? View.INVISIBLE : View.VISIBLE);
		// The fragment view is made INVISIBLE rather than GONE, so it keeps its space while the
		// indicator shows.
		indicator.setVisibility( isProgress ? View.VISIBLE : View.GONE);

	}

	@Override
	public void setProduct( Product prodcut )
	{
		this.product = prodcut;
	}

	@Override
	public Product product()
	{
		return product;
	}

	private void registerPendingReceiver()
	{
		receiver = new ValidationReceiver();
		registerReceiver( receiver, new IntentFilter(SubscriptionValidator.VALIDATION_ACTION) );
	}

	@Override
	public void setVisibility( boolean visible )
	{
		setVisible( visible );
	}

	@Override
	public void showErrorMessage(int messageId)
	{
		showErrorMessage(getString(messageId));
	}

	@Override
	public void showErrorMessage(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	private Fragment getActiveFragment()
	{
		FragmentManager fm = getSupportFragmentManager();

		if (fm.getBackStackEntryCount() == 0)
		{
			return LangUtils.first( fm.getFragments() );
		}

		// The top back stack entry name is the tag given in setFragment.
		String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1)==null ? null : fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
		return tag == null ? null : fm.findFragmentByTag(tag);
	}

	public Fragment getFirstVisibleFragment()
	{
		FragmentManager fm = getSupportFragmentManager();

		int backStackCount = fm.getBackStackEntryCount();

		if ( backStackCount == 0 ) return  LangUtils.first( fm.getFragments() );

		// Walks from the top down and skips fragments without a view, such as a detached one.
		for ( int idx = backStackCount-1; idx >= 0; idx-- )
		{
			String  tag 	 = fm.getBackStackEntryAt( idx )==null ? null : fm.getBackStackEntryAt( idx ).getName();
			Fragment fragment = tag == null ? null : fm.findFragmentByTag(tag);
			if ( fragment != null && fragment.getView() != null )
				return fragment;
		}

		return LangUtils.first( fm.getFragments() );
	}


	@Override
	public void watchTrailer(int trailerId)
	{
        Player.with( this ).trailer( trailerId ).play();
	}

	@Override
	public List<Subscription> getSubscriptionsList()
	{
		return subscriptionList;
	}

	/**
	 * Any broadcast with the validation action counts as success; the intent contents are not
	 * checked.
	 */
	private class ValidationReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( @NonNull Context context, @NonNull Intent intent )
		{
			PurchaseActivity.this.setResult( RESULT_SUCCESS );
			finish();
		}
	}

}
