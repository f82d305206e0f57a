/*
 * Receiver for messages forwarded by Ln: one method per level, each in a format-arguments form and
 * a Throwable form, given the unformatted message.
 */
package net.obretro.utils;

public interface Logger {

    void error(String tag, String msg, Object... args);
    void error(String tag, String msg, Throwable tr);

    void warn(String tag, String msg, Object... args);
    void warn(String tag, String msg, Throwable tr);

    void info(String tag, String msg, Object... args);
    void info(String tag, String msg, Throwable tr);

    void debug(String tag, String msg, Object... args);
    void debug(String tag, String msg, Throwable tr);

}
