/*
 * Polls the server after a purchase until the subscription for a tariff shows as bought.
 * startValidation queues one transaction and requests subscription info every 15 seconds.
 * ValidationCallback checks each reply and on a match stops polling, broadcasts VALIDATION_ACTION,
 * which PurchaseActivity listens for, and shows a success toast. After 80 ticks, about 20 minutes,
 * polling stops with an error toast. init must run before instance() is used.
 */
package net.obretro.application.purchase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.ApiCallback;
import net.obretro.api.DataType;
import net.obretro.api.model.SubscriptionList;
import net.obretro.application.purchase.utils.PurchaseUtils;
import net.obretro.helpers.ToastBuilder;
import net.obretro.utils.LangUtils;
import net.obretro.utils.Ln;

public final class SubscriptionValidator
{
	private static final String TAG = SubscriptionValidator.class.getSimpleName();

	public static final String VALIDATION_ACTION = "net.obretro.application.validation_action";

	private static final long WAITING_TIME_MAX = TimeUnit.MINUTES.toMillis( 20 );
	private static final long WAITING_INTERVAL = TimeUnit.SECONDS.toMillis( 15 );

	/**
	 * 1,200,000 ms divided by 15,000 ms gives 80 ticks.
	 */
	private static final int ATTEMPTS_COUNT_MAX = (int) (WAITING_TIME_MAX / WAITING_INTERVAL);

	private static SubscriptionValidator instance;

	private ScheduledExecutorService executor;
	private ValidationCallback callback;
	private Context applicationContext;

	private final Queue<Transaction> queue = new ArrayDeque<>();

	private final class Transaction
	{
		private int attemptsCount;
		private String tariffId;

		public Transaction( int tariffId )
		{
			this.tariffId = String.valueOf( tariffId );
		}
	}

	public SubscriptionValidator(Context context)
	{
		this.applicationContext = context;
		this.callback = new ValidationCallback();
	}

	public static void init(Context context)
	{
		instance = new SubscriptionValidator(context);
	}

	public static SubscriptionValidator instance()
	{
		if ( instance == null ) throw new IllegalStateException();
		return instance;
	}

	public void startValidation(int tariffId)
	{
		// Cancelling first keeps at most one transaction queued and one executor running.
		cancelValidation();

		queue.add(new Transaction( tariffId ));

		// A fresh executor is needed since shutdownNow leaves the previous one unusable.
		executor = Executors.newSingleThreadScheduledExecutor();
		// Zero initial delay sends the first request immediately.
		executor.scheduleAtFixedRate(new Runnable()
		{
			@Override
			public void run()
			{
				Transaction t = queue.peek();
				if (t != null)
				{
					t.attemptsCount++;
					// The count rises before the check, so ticks 1 to 79 send requests and tick 80
					// stops.
					if (t.attemptsCount >= ATTEMPTS_COUNT_MAX)
					{
						cancelValidation();
						ToastBuilder.create( applicationContext )
									.setIcon( R.drawable.ic_payment_error )
									.setMessage( R.string.error_io )
									.show();

					}
					else
					{
						Api.getInstance()
								.withCallbacks(callback)
								.getSubscriptionsInfo();
					}
				}
			}
		}, 0, WAITING_INTERVAL, TimeUnit.MILLISECONDS);
	}

	private void sendValidationCompleted()
	{
		applicationContext.sendBroadcast( new Intent(VALIDATION_ACTION) );
	}

	public boolean isActiveValidation()
	{
		// True while a transaction is queued; cancelValidation clears it.
		return LangUtils.isNotEmpty( queue );
	}

	public void cancelValidation()
	{
		queue.clear();
		if ( executor != null )
		{
			executor.shutdownNow();
			executor = null;
		}
	}

	private final class ValidationCallback extends ApiCallback
	{
		public ValidationCallback()
		{
			// The Handler binds to the looper of the thread constructing the validator.
			super(new Handler(), true);
		}

		@Override
		public void onReceive(DataType dataType, Parcelable data, Bundle extras)
		{
			SubscriptionList  list = (SubscriptionList)dataType.getData( data );
			Transaction t = queue.peek();
			// The tariff id is compared as the string stored in the transaction.
			if ( list != null && t !=null && PurchaseUtils.isSubscriptionWithTariffPurchased(t.tariffId, list) )
			{
				cancelValidation();
				sendValidationCompleted();
				ToastBuilder.create( applicationContext )
							.setIcon( R.drawable.ic_payment_done )
							.setMessage( R.string.purchase_success )
							.show();
			}
		}

		@Override
		public void onError(DataType dataType, int errorCode, CharSequence errorMessage, Bundle extras)
		{
			// Errors are only logged; the next scheduled tick retries.
			Ln.e( TAG, "Couldn't receiver subscriptions information %s", errorMessage );
		}
	}
}
