/*
 * Static helpers for the purchase flow. They detect which in-app billing stores are installed,
 * read tariffs, currency and subscription ids out of API purchase models, and show purchase-result
 * toasts. The TVOD/DTO readers look only at the first subscription and return null when data is
 * missing. The subscription-id readers return -1 when there is no purchase info. Each toast helper
 * inflates the same layout, sets its own message and icon, and passes the view to showToast.
 */
package net.obretro.application.purchase.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import kz.mobikino.app.R;

import net.obretro.api.model.DtoObject;
import net.obretro.api.model.PurchaseInfo;
import net.obretro.api.model.Subscription;
import net.obretro.api.model.SubscriptionList;
import net.obretro.api.model.Tariff;
import net.obretro.api.model.TvPackage;
import net.obretro.api.model.TvodObject;
import net.obretro.api.model.Video;
import net.obretro.utils.LangUtils;
import net.obretro.utils.Ln;

public final class PurchaseUtils {

    public static final String ANDROID_INSTALLER = "com.android.vending";
    private static final String GOOGLE_INSTALLER = "com.google.vending";
    public static final String VENDING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String IAP_PACKAGE_NAME = "com.sec.android.iap";
    /**
     * isSamsungBillingAvailable compares this value with the hashCode of the IAP package's first
     * signing signature.
     */
    private static final int IAP_SIGNATURE_HASHCODE = 2055122763;
    private static final String TAG = PurchaseUtils.class.getSimpleName();

    private PurchaseUtils() {
    }

    public static boolean isBothMarketsAvailable(Context context) {
        return isGoogleBillingAvailable(context) && isSamsungBillingAvailable(context);
    }

    /**
     * Needs two things: one of the two installer packages, and a service that answers the billing
     * bind intent restricted to the ANDROID_INSTALLER package.
     */
    public static boolean isGoogleBillingAvailable(Context context) {
        // Check if Google Play is installed
        if (!PurchaseUtils.isPackageExist(context, ANDROID_INSTALLER) &&
                !PurchaseUtils.isPackageExist(context, GOOGLE_INSTALLER)) {
            Ln.d(TAG, "Google Play is not available.");
            return false;
        }
        // Check if Billing service is available
        final Intent intent = new Intent(VENDING_ACTION);
        intent.setPackage("com.android.vending");
        final PackageManager packageManager = context.getPackageManager();
        // No flags are passed; a null or empty result means no component handles the billing
        // intent.
        final List<ResolveInfo> infoList = packageManager.queryIntentServices(intent, 0);
        if (LangUtils.isEmpty(infoList)) {
            Ln.d(TAG, "Google Play billing service is not available, even though Google Play" +
                    " application seems to be installed.");
            return false;
        }
        return true;
    }

    /**
     * Returns the whole tariff list of the first subscription. It returns null for a target that
     * is not TVOD or DTO, or when the subscription list is null or empty.
     */
    public static List<Tariff> getTariffsFor(Parcelable target) {
        List<Subscription> subscriptions = null;
        if (target instanceof TvodObject) {
            subscriptions = ((TvodObject) target).subscriptions;
        } else if (target instanceof DtoObject) {
            subscriptions = ((DtoObject) target).subscriptions;
        }
        return LangUtils.isNotEmpty(subscriptions)
                ? LangUtils.first(subscriptions).tariffs
                : null;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, and that exception is the
     * only signal checked.
     */
    public static boolean isPackageExist(Context context, String apkPackageName) {
        try {
            context.getPackageManager().getPackageInfo(apkPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Ln.d(TAG, "%s package was not found.", apkPackageName);
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the IAP package exists and the hashCode of its first signing
     * signature equals IAP_SIGNATURE_HASHCODE. Any exception, for example a missing package or an
     * empty signatures array, gives false.
     */
    public static boolean isSamsungBillingAvailable(Context context) {
        try {
            PackageManager pacManager = context.getPackageManager();
            pacManager.getApplicationInfo(IAP_PACKAGE_NAME, PackageManager.GET_META_DATA);
            PackageInfo pInfo = pacManager.getPackageInfo(IAP_PACKAGE_NAME, PackageManager.GET_SIGNATURES);

            Signature sign = pInfo.signatures[0];
            return sign.hashCode() == IAP_SIGNATURE_HASHCODE;
        } catch (Exception e) {
            Ln.d(TAG, "isBillingAvailable() Samsung IAP Service is not installed");
        }
        return false;
    }

    /**
     * Follows video, purchase info, TVOD option, first subscription and then first tariff,
     * returning null as soon as a step is missing. DTO data is never consulted.
     */
    public static Tariff findTariff(Video video) {
        if (video != null) {
            final PurchaseInfo purchaseInfo = video.getPurchaseInfo();
            if (purchaseInfo != null && purchaseInfo.tvod != null) {
                final Subscription first = LangUtils.first(purchaseInfo.tvod.subscriptions);
                if (first != null) {
                    return LangUtils.first(first.tariffs);
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as getTariffsFor, but returns only the first tariff of the first subscription.
     */
    public static Tariff getTariffFor(Parcelable target) {
        List<Subscription> subscriptions = null;
        if (target instanceof TvodObject) {
            subscriptions = ((TvodObject) target).subscriptions;
        } else if (target instanceof DtoObject) {
            subscriptions = ((DtoObject) target).subscriptions;
        }
        return LangUtils.isNotEmpty(subscriptions)
                ? LangUtils.first(LangUtils.first(subscriptions).tariffs)
                : null;
    }

    /**
     * Currency comes from the first subscription only; returns null for other types or an empty
     * list.
     */
    public static String getCurrencyFor(Parcelable target) {
        List<Subscription> subscriptions = null;
        if (target instanceof TvodObject) {
            subscriptions = ((TvodObject) target).subscriptions;
        } else if (target instanceof DtoObject) {
            subscriptions = ((DtoObject) target).subscriptions;
        }
        return LangUtils.isNotEmpty(subscriptions)
                ? LangUtils.first(subscriptions).currency
                : null;
    }

    public static void showSuccessToast(Context ctx, int duration) {
        final View toastView = LayoutInflater.from(ctx).inflate(R.layout.favorite_toast, null);
        final TextView message = (TextView) toastView.findViewById(R.id.toast_message);
        // duration is passed twice: once to choose the plural form and once to fill in the number.
        // For example, 30 both picks the plural form and supplies "30".
        message.setText(ctx.getString(R.string.purchase_toast_success,
                ctx.getResources().getQuantityString(R.plurals.length_in_days, duration, duration)));
        final ImageView icon = (ImageView) toastView.findViewById(R.id.toast_icon);
        icon.setImageResource(R.drawable.ic_payment_done);

        showToast(ctx, toastView);
    }

    public static void showSuccessToast(Context ctx, String text) {
        final View toastView = LayoutInflater.from(ctx).inflate(R.layout.favorite_toast, null);
        final TextView message = (TextView) toastView.findViewById(R.id.toast_message);
        message.setText(text);
        final ImageView icon = (ImageView) toastView.findViewById(R.id.toast_icon);
        icon.setImageResource(R.drawable.ic_payment_done);

        showToast(ctx, toastView);
    }

    public static void showFailedToast(Context ctx, CharSequence details) {
        final View toastView = LayoutInflater.from(ctx).inflate(R.layout.favorite_toast, null);
        final TextView message = (TextView) toastView.findViewById(R.id.toast_message);
        // Null details become an empty string, so the format argument is never null.
        message.setText(ctx.getString(R.string.purchase_toast_fail, (details == null) ? "" : details));
        final ImageView icon = (ImageView) toastView.findViewById(R.id.toast_icon);
        icon.setImageResource(R.drawable.ic_payment_error);

        showToast(ctx, toastView);
    }

    public static void showToast(Context ctx, View view) {
        final Toast toast = new Toast(ctx.getApplicationContext());
        // The toast is centred vertically with no offset and shown for the long duration.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
    }

    /**
     * Takes the subscription ids from svod first, then advod, then fvod, and uses an empty array
     * when none is present. Returns -1 only when the video has no purchase info.
     */
    public static int getSubscriptionId(Video video) {
        final PurchaseInfo info = video.getPurchaseInfo();
        if (info != null) {
            int[] subscriptions = null;
            if (info.svod != null) {
                subscriptions = info.svod.subscriptions;
            } else if (info.advod != null) {
                subscriptions = info.advod.subscriptions;
            } else if (info.fvod != null) {
                subscriptions = info.fvod.subscriptions;
            } else {
                subscriptions = new int[0];
            }
            return LangUtils.first(subscriptions);
        }
        return -1;
    }

    public static int getSubscriptionId(TvPackage target) {
        final PurchaseInfo info = target.getPurchaseInfo();
        if (info != null) {
            if (info.svod != null) {
                // Only svod is consulted; an empty id array throws ArrayIndexOutOfBoundsException.
                return info.svod.subscriptions[0];
            }
        }
        return -1;
    }

    /**
     * Any target that is not a Subscription is cast to Video, so other types throw
     * ClassCastException.
     */
    public static int getSubscriptionId(Parcelable target) {
        return (target instanceof Subscription)
                ? ((Subscription) target).id
                : getSubscriptionId((Video) target);
    }

    /**
     * Finds the subscription whose id matches the package's svod id and returns its first tariff.
     * Returns null when nothing matches; the list itself must not be null.
     */
    public static Tariff getTariff(TvPackage target, List<Subscription> subscriptions) {
        final int id = getSubscriptionId(target);
        for (Subscription s : subscriptions) {
            if (id == s.id) {
                return LangUtils.first(s.tariffs);
            }
        }
        return null;
    }

    public static boolean isSubscription(Parcelable target) {
        // && binds tighter than ||, so a Subscription always qualifies, and a Video qualifies only
        // when it is available by subscription.
        return target instanceof Subscription || target instanceof Video && ((Video) target).isAvailableBySubscription();
    }

    /**
     * The first subscription holding a tariff with this id decides the answer. It counts as
     * purchased when it is bought or has a non-empty expiration date, and later subscriptions are
     * not checked. A null list returns false.
     */
    public static boolean isSubscriptionWithTariffPurchased(String tariffId, SubscriptionList s) {
        List<Subscription> subscriptions = s == null ? null : s.getSubscriptions();
        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                for (Tariff tariff : subscription.tariffs) {
                    if (LangUtils.equals(tariff.id, tariffId)) {
                        return subscription.isBought || LangUtils.isNotEmpty(subscription.expirationDate);
                    }
                }
            }
        }
        return false;
    }
}
