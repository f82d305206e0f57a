/*
 * Builds and shows a toast with a custom layout that holds an icon, a message and a description. A
 * caller gets an instance from create, chains setters that each store one value and return the
 * same builder, then calls show. show inflates the layout, fills its three views and hands the
 * layout to a new Toast. The integer overloads resolve resources through the given context when
 * they are called, so the string or drawable is fixed before show runs.
 */
package net.obretro.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.obretro.commons.R;
import net.obretro.utils.LangUtils;

public final class ToastBuilder {

    private final Context context;
    private Drawable icon;
    private String message;
    private String description;
    /**
     * The duration is long until durationShort is called; whichever duration call comes last wins.
     */
    private int duration = Toast.LENGTH_LONG;

    private ToastBuilder(Context context) {
        this.context = context;
    }

    public static ToastBuilder create(Context context) {
        return new ToastBuilder(context);
    }

    public ToastBuilder setIcon(int iconId) {
        return setIcon(context.getResources().getDrawable(iconId));
    }

    public ToastBuilder setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    /**
     * The resource string is formatted with formatArgs right away, so a "%d items" string with 3
     * becomes "3 items" before it reaches the String overload.
     */
    public ToastBuilder setMessage(int resId, Object... formatArgs) {
        return setMessage(context.getString(resId, formatArgs));
    }

    public ToastBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public ToastBuilder setDescription(int resId, Object... formatArgs) {
        return setDescription(context.getString(resId, formatArgs));
    }

    public ToastBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public ToastBuilder durationLong() {
        this.duration = Toast.LENGTH_LONG;
        return this;
    }

    public ToastBuilder durationShort() {
        this.duration = Toast.LENGTH_SHORT;
        return this;
    }

    public void show() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.toast, null);

        // icon
        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        iconView.setImageDrawable(icon);

        // message
        TextView messageView = (TextView) view.findViewById(R.id.message);
        messageView.setText(message);

        // description
        TextView descriptionView = (TextView) view.findViewById(R.id.description);
        descriptionView.setText(description);

        // A null or empty text collapses its view with GONE, so a toast with only a message has no
        // blank description row. The icon view's visibility is never changed here, even when icon
        // is null.
        messageView.setVisibility(LangUtils.isNotEmpty(message) ? View.VISIBLE : View.GONE);
        descriptionView.setVisibility(LangUtils.isNotEmpty(description) ? View.VISIBLE : View.GONE);

        // The toast is created on the application context, while the layout above was inflated
        // with the builder's own context.
        Toast toast = new Toast(context.getApplicationContext());
        // Centres the toast vertically with no x or y offset.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(duration);
        toast.setView(view);
        toast.show();
    }
}
