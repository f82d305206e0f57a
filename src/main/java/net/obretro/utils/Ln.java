/*
 * Static logging front end. Each e/w/i/d call checks its level against a per-tag threshold or the
 * global one, writes to the Android log (optionally prefixed with caller frames), then forwards
 * the raw message to every registered Logger. Levels, tag thresholds and trace depth are shared
 * static state set through the setters; with the defaults (level and trace both NONE) nothing is
 * logged. Overloads taking a Throwable append its stack trace to the Android entry.
 */
package net.obretro.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Ln {

    /**
     * Lower numbers are more severe; a message passes when its level is at most the threshold, so
     * NONE suppresses everything.
     */
    public static final int NONE = 0;
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;
    public static final int DEBUG = 4;

    private static int level = NONE;
    /**
     * Number of caller frames prepended to each Android log line; NONE turns the prefix off.
     */
    private static int trace = NONE;

    /**
     * Copy-on-write, so the loops in external iterate a snapshot and register can run during
     * logging without a ConcurrentModificationException.
     */
    private static final List<Logger> loggers = new CopyOnWriteArrayList<Logger>();
    private static final Map<String, Integer> filters = new HashMap<String, Integer>();

    private Ln() {
    }

    public static void setLogLevel(int level) {
        Ln.level = level;
    }

    /**
     * A tag threshold overrides the global level for that tag only, and a later call for the same
     * tag replaces it; e.g. setLogLevelFor(DEBUG, "Net") with global ERROR still logs Ln.d("Net",
     * ...).
     */
    public static void setLogLevelFor(int level, String... tags) {
        for (String tag : tags) {
            filters.put(tag, level);
        }
    }

    public static void setTraceLevel(int trace) {
        Ln.trace = trace;
    }

    public static void register(Logger logger) {
        loggers.add(logger);
    }

    public static void e(String tag, String msg, Object... args) {
        log(ERROR, tag, msg, args);
    }

    /**
     * A single Throwable argument selects this overload over the varargs one, so it is logged as a
     * stack trace rather than as a format argument.
     */
    public static void e(String tag, String msg, Throwable tr) {
        log(ERROR, tag, msg, tr);
    }

    public static void w(String tag, String msg, Object... args) {
        log(WARNING, tag, msg, args);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(WARNING, tag, msg, tr);
    }

    public static void i(String tag, String msg, Object... args) {
        log(INFO, tag, msg, args);
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(INFO, tag, msg, tr);
    }

    public static void d(String tag, String msg, Object... args) {
        log(DEBUG, tag, msg, args);
    }

    public static void d(String tag, String msg, Throwable tr) {
        log(DEBUG, tag, msg, tr);
    }

    private static void log(int level, String tag, String msg, Object... args) {
        if (isLoggable(level, tag)) {
            // String.format runs only when arguments are given, so a message containing '%' with
            // no arguments is printed unchanged.
            String message = args.length > 0 ? String.format(msg, args) : msg;
            Log.println(priority(level), tag, trace(message));
            // Registered loggers get the unformatted template and arguments, not the text printed
            // above.
            external(level, tag, msg, args);
        }
    }

    private static void log(int level, String tag, String msg, Throwable tr) {
        if (isLoggable(level, tag)) {
            String message = msg + '\n' + Log.getStackTraceString(tr);
            Log.println(priority(level), tag, trace(message));
            external(level, tag, msg, tr);
        }
    }

    private static int priority(int level) {
        switch (level) {
            case ERROR:
                return Log.ERROR;
            case WARNING:
                return Log.WARN;
            case INFO:
                return Log.INFO;
            // DEBUG and any unknown value map to Log.DEBUG.
            default:
                return Log.DEBUG;
        }
    }

    private static void external(int level, String tag, String msg, Throwable tr) {
        for (Logger logger : loggers) {
            switch (level) {
                case ERROR:
                    logger.error(tag, msg, tr);
                    break;
                case WARNING:
                    logger.warn(tag, msg, tr);
                    break;
                case INFO:
                    logger.info(tag, msg, tr);
                    break;
                case DEBUG:
                    logger.debug(tag, msg, tr);
                    break;
            }
        }
    }

    private static void external(int level, String tag, String msg, Object... args) {
        for (Logger logger : loggers) {
            switch (level) {
                case ERROR:
                    logger.error(tag, msg, args);
                    break;
                case WARNING:
                    logger.warn(tag, msg, args);
                    break;
                case INFO:
                    logger.info(tag, msg, args);
                    break;
                case DEBUG:
                    logger.debug(tag, msg, args);
                    break;
            }
        }
    }

    private static boolean isLoggable(int level, String tag) {
        Integer minimalLevel = filters.get(tag);
        if (minimalLevel == null) {
            minimalLevel = Ln.level;
        }
        // Example: global WARNING (2) lets ERROR (1) and WARNING (2) through and drops INFO (3).
        return (level <= minimalLevel);
    }

    private static String trace(String msg) {
        if (trace == NONE) {
            return msg;
        }
        StringBuilder builder = new StringBuilder();
        StackTraceElement[] elements = new Throwable().getStackTrace();
        int size = elements.length;
        // the top three frames belong to the logger itself and are skipped
        int start = size > 3 ? Math.min(trace + 2, size - 1) : size - 1;
        int end = size > 3 ? 3 : 0;
        for (int i = start; i >= end; i--) {

            StackTraceElement element = elements[i];
            String path = element.getClassName();
            // Keeps only the simple class name after the last dot.
            String[] classPath = path.split("\\.");
            if (classPath.length != 0) {
                path = classPath[classPath.length - 1];
            }
            builder.append(path);

            builder.append(".").append(element.getMethodName());

            int line = element.getLineNumber();
            // Non-positive line numbers are left out, leaving just the arrow.
            builder.append(line > 0 ? String.format("(%d)->", line) : "->");
        }
        builder.append(" ").append(msg);
        return builder.toString();
    }

}
