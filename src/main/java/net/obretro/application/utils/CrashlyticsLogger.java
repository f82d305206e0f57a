/*
 * Sends the shared Logger interface's output to Crashlytics. Debug calls are dropped, while warn,
 * info and error each write a "tag - message" line to the Crashlytics log. The variants that take
 * a Throwable also report it with Crashlytics.logException. The two static crashlytics helpers do
 * the work and can be called directly.
 */
package net.obretro.application.utils;

import com.crashlytics.android.Crashlytics;

import net.obretro.utils.Logger;

public class CrashlyticsLogger implements Logger {

    @Override
    public void debug(String tag, String format, Object... args) {
        // ignored
    }

    @Override
    public void debug(String tag, String message, Throwable e) {
        // ignored
    }

    @Override
    public void warn(String tag, String format, Object... args) {
        crashlytics(tag, format);
    }

    @Override
    public void warn(String tag, String message, Throwable e) {
        crashlytics(tag, message, e);
    }

    @Override
    public void info(String tag, String format, Object... args) {
        crashlytics(tag, format);
    }

    @Override
    public void info(String tag, String message, Throwable e) {
        crashlytics(tag, message, e);
    }

    @Override
    public void error(String tag, String format, Object... args) {
        crashlytics(tag, format);
    }

    @Override
    public void error(String tag, String message, Throwable e) {
        crashlytics(tag, message, e);
    }


    /**
     * Joins tag and message with " - ", so tag "Api" and message "timeout" are logged as "Api -
     * timeout".
     */
    public static void crashlytics(String tag, String message) {
        Crashlytics.log(String.format("%s - %s", tag, message));
    }

    /**
     * The message line is written first, so it is already in the log when the exception is
     * recorded.
     */
    public static void crashlytics(String tag, String message, Throwable e) {
        crashlytics(tag, message);
        Crashlytics.logException(e);
    }

}
