package net.obretro.application.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.SearchRecentSuggestions;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.model.Image;
import net.obretro.api.model.User;
import net.obretro.application.SuggestionsProvider;
import net.obretro.application.view.StateViewImage;
import net.obretro.utils.Ln;

/**
 * UI helpers of the application: image loading into StateViewImage, list headers and spacers,
 * text formatting, input checks, keyboard and action bar helpers, and the search history kept by
 * SuggestionsProvider.
 */
public final class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Table of the recent queries kept by SearchRecentSuggestionsProvider.
     */
    private static final Uri SEARCH_HISTORY_URI = Uri.parse("content://" + SuggestionsProvider.AUTHORITY + "/suggestions");

    private Utils() {
    }

    // ----- Images

    public static void loadImage(Context context, StateViewImage view, String url) {
        loadImage(context, view, url, true, null);
    }

    /**
     * With fit false the image is loaded at full size and scaled by the image view itself.
     */
    public static void loadImage(Context context, StateViewImage view, String url, boolean fit) {
        loadImage(context, view, url, fit, null);
    }

    public static void loadImage(Context context, StateViewImage view, String url, Callback callback) {
        loadImage(context, view, url, true, callback);
    }

    /**
     * The placeholder shows while the image loads and stays when there is no url or the load
     * fails; it is hidden once the image is shown. A fitted image is resized and centre-cropped to
     * the view.
     */
    private static void loadImage(Context context, StateViewImage view, String url, boolean fit, final Callback callback) {
        final ImageView image = view.getImage();
        final ImageView placeholder = view.getPlaceholder();
        placeholder.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(url)) {
            // Clears a recycled view, which may still be loading or showing another image.
            Picasso.with(context).cancelRequest(image);
            image.setImageDrawable(null);
            if (callback != null) {
                callback.onError();
            }
            return;
        }
        RequestCreator request = Picasso.with(context).load(url);
        if (fit) {
            // fit waits until the view has been measured, then loads the image at the view's size.
            request.fit().centerCrop();
        }
        request.into(image, new Callback() {
            @Override
            public void onSuccess() {
                // Hidden only after a successful load. An error shows the placeholder again.
                placeholder.setVisibility(View.INVISIBLE);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError() {
                placeholder.setVisibility(View.VISIBLE);
                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    public static boolean isValidUserAvatar(String avatar) {
        return !TextUtils.isEmpty(avatar);
    }

    public static boolean isValidBigActorAvatar(Image avatar) {
        return avatar != null && !TextUtils.isEmpty(avatar.big);
    }

    public static boolean isValidSmallActorAvatar(Image avatar) {
        return avatar != null && !TextUtils.isEmpty(avatar.small);
    }

    // ----- Lists and layout

    /**
     * Adds an unselectable header as high as the action bar, so the overlaying toolbar does not
     * cover the first row.
     */
    public static void addActionBarSizedHeader(Activity activity, ListView list) {
        int height = 0;
        TypedValue tv = new TypedValue();
        // Without the attribute in the theme the header keeps height 0.
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            height = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }
        View header = new View(activity);
        header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        // Not selectable, so clicks on it are ignored. It still counts in the list positions, and
        // FilterFragment shifts by it.
        list.addHeaderView(header, null, false);
    }

    /**
     * Adds an unselectable empty footer of the given dimension's height.
     */
    public static void addEmptyFooter(Activity activity, ListView list, int heightResId) {
        View footer = new View(activity);
        footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(heightResId)));
        list.addFooterView(footer, null, false);
    }

    /**
     * Adds a narrow fixed-width gap; the weighted cells between such gaps share the rest of the row.
     */
    public static void addSpacer(LinearLayout layout) {
        View spacer = new View(layout.getContext());
        int width = layout.getResources().getDimensionPixelSize(R.dimen.padding_half);
        // Weight 0 keeps the width fixed whatever room is left.
        layout.addView(spacer, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, 0f));
    }

    /**
     * Width of the container once laid out; before that (or without one) the screen width.
     */
    public static int getContainerWidth(Resources resources, View container) {
        // getWidth is 0 before the first layout.
        if (container != null && container.getWidth() > 0) {
            return container.getWidth();
        }
        return resources.getDisplayMetrics().widthPixels;
    }

    /**
     * How many items of the given width dimension fit side by side in the container.
     */
    public static int getItemsInContainer(Resources resources, int itemWidthResId, View container) {
        // Integer division rounds down, e.g. 1080 / 320 gives 3. An item wider than the container
        // gives 0.
        return getContainerWidth(resources, container) / resources.getDimensionPixelSize(itemWidthResId);
    }

    public static boolean isHighDensityScreen(Context context) {
        // DENSITY_HIGH is 240 dpi, so hdpi and all denser screens count.
        return context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH;
    }

    // ----- Touch

    public static float calculateDistance(float x1, float x2, float y1, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * True when the move from x2 to x1 goes right more than it goes up or down; callers check both
     * orders of the x arguments for either direction.
     */
    public static boolean isHorizontalMove(float x1, float x2, float y1, float y2) {
        // E.g. x1 100, x2 40, y apart by 30: 60 > 30 gives true. Swapping the x values gives -60,
        // so false.
        return x1 - x2 > Math.abs(y1 - y2);
    }

    // ----- Text

    /**
     * Joins the non-empty parts with the separator, e.g. ("2014", "") gives "2014".
     */
    public static CharSequence join(String separator, CharSequence... parts) {
        List<CharSequence> shown = new ArrayList<CharSequence>(parts.length);
        for (CharSequence part : parts) {
            if (!TextUtils.isEmpty(part)) {
                shown.add(part);
            }
        }
        // With no non-empty parts the result is "".
        return TextUtils.join(separator, shown);
    }

    /**
     * Duration in seconds as days, hours and minutes, leaving out zero parts, e.g. 5700 gives
     * "1 hour 35 minutes" (words from the length_in_* plurals).
     */
    public static String formatDuration(Resources resources, int duration) {
        // Seconds below a whole minute are dropped, so a duration under 60 gives "".
        int minutes = duration / 60;
        int days = minutes / (24 * 60);
        int hours = minutes / 60 % 24;
        minutes = minutes % 60;
        List<String> parts = new ArrayList<String>(3);
        if (days > 0) {
            parts.add(resources.getQuantityString(R.plurals.length_in_days, days, days));
        }
        if (hours > 0) {
            parts.add(resources.getQuantityString(R.plurals.length_in_hours, hours, hours));
        }
        if (minutes > 0) {
            parts.add(resources.getQuantityString(R.plurals.length_in_minutes, minutes, minutes));
        }
        return TextUtils.join(" ", parts);
    }

    /**
     * Keeps the part before '@', so an e-mail used as a user name does not show the address.
     */
    public static String cutEmail(String name) {
        int at = name.indexOf('@');
        // at > 0 keeps a name that starts with '@' whole, rather than returning "".
        return at > 0 ? name.substring(0, at) : name;
    }

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Formats a partner id (the phone number with its three-digit country code, as in the login
     * form) for display: "375291234567" gives "375 (29) 123-45-67". Other values are returned as
     * they are.
     */
    public static String formatMtsPhone(String phone) {
        // Exactly 12 digits, split 3, 2, 3, 2 and 2.
        if (phone == null || phone.length() != 12 || !TextUtils.isDigitsOnly(phone)) {
            return phone;
        }
        return String.format("%s (%s) %s-%s-%s", phone.substring(0, 3), phone.substring(3, 5),
                phone.substring(5, 8), phone.substring(8, 10), phone.substring(10));
    }

    /**
     * "versionName (versionCode)"; empty if the package cannot be read.
     */
    public static String getApplicationUserFriendlyVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.format("%s (%d)", info.versionName, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Ln.e(TAG, "Cannot read the application version", e);
            return "";
        }
    }

    /**
     * Body of the feedback e-mail: the application version, the device, the Android version and
     * the user and partner ids of a signed-in user.
     */
    public static String createDiagnosis(Context context) {
        // Starts with blank lines and a rule, so the user writes above the diagnosis.
        StringBuilder diagnosis = new StringBuilder("\n\n----------\n");
        diagnosis.append("App version: ").append(getApplicationUserFriendlyVersion(context)).append('\n');
        diagnosis.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        diagnosis.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        // The id lines are added only for a signed-in user, and each only when not empty.
        User user = Api.getInstance().getUser();
        if (user != null) {
            if (!TextUtils.isEmpty(user.getId())) {
                diagnosis.append("User id: ").append(user.getId()).append('\n');
            }
            if (!TextUtils.isEmpty(user.getPartnerId())) {
                diagnosis.append("Partner id: ").append(user.getPartnerId()).append('\n');
            }
        }
        return diagnosis.toString();
    }

    // ----- Keyboard

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Does nothing when no view has focus.
     */
    public static void hideSoftKeyboardForCurrentFocus(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            hideSoftKeyboard(activity, focus);
        }
    }

    // ----- Action bar

    /**
     * Action bar of a screen shown like a dialog: the activity title and an up button that closes
     * it.
     */
    public static void updateDialogActionBar(ActionBar actionBar, Activity activity) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(activity.getTitle());
    }

    /**
     * Tints the up arrow with the primary text colour of the action bar's theme, so it matches
     * the title.
     */
    public static void recolorToolbarArrow(Activity activity, ActionBar actionBar) {
        TypedArray a = actionBar.getThemedContext().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // White when the theme does not define the attribute.
        int color = a.getColor(0, Color.WHITE);
        // A TypedArray must be recycled after use.
        a.recycle();
        // mutate gives this arrow its own state, so the tint does not reach other users of the
        // same drawable.
        Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.abc_ic_ab_back_mtrl_am_alpha).mutate();
        // SRC_ATOP keeps the arrow's alpha, so only its shape takes the colour.
        arrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(arrow);
    }

    // ----- Search history

    public static void saveRecentQuery(String query, Context context) {
        new SearchRecentSuggestions(context, SuggestionsProvider.AUTHORITY, SuggestionsProvider.MODE)
                .saveRecentQuery(query, null);
    }

    public static void clearSearchHistory(Context context) {
        new SearchRecentSuggestions(context, SuggestionsProvider.AUTHORITY, SuggestionsProvider.MODE)
                .clearHistory();
    }

    public static boolean hasSearchHistory(Context context) {
        Cursor cursor = context.getContentResolver().query(SEARCH_HISTORY_URI, null, null, null, null);
        // A content resolver query may return null, e.g. when the provider cannot be reached.
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            // Closed in finally, so the count path never leaks the cursor.
            cursor.close();
        }
    }
}
