package net.obretro.utils;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Provides a formatting utility.
 * It resembles strings formatted like this: "{variable}..." or "{variable|default}", where
 * "variable" is the name , supplied through #with() call, and "default" is a text,
 * placed inside string instead of the variable if no value was supplied.
 * The "|default" group can only be specified in the end.
 *
 * Instances of this class are not thread safe.
 */
public class Strings {

    private final String template;
    private final Map<String, Object> properties;

    private Strings(String template) {
        this.template = template;
        this.properties = new HashMap<String, Object>();
    }

    /**
     * Gets a string instance bound to the specified resId.
     *
     * @param fragment fragment
     * @param resId resource identifier of the string
     * @return string representation.
     */
    public static Strings from(Fragment fragment, int resId) {
        return from(fragment.getResources(), resId);
    }

    /**
     * Gets a string instance bound to the specified resId.
     *
     * @param context context
     * @param resId resource identifier of the string
     * @return string representation.
     */
    public static Strings from(Context context, int resId) {
        return from(context.getResources(), resId);
    }

    /**
     * Gets a string instance bound to the specified resId.
     *
     * @param resources resources
     * @param resId resource identifier of the string
     * @return string representation.
     */
    public static Strings from(Resources resources, int resId) {
        return new Strings(resources.getString(resId));
    }

    /**
     * Gets a string instance bound to the specified template..
     *
     * @param template the string template.
     * @return string representation.
     */
    public static Strings from(String template) {
        return new Strings(template);
    }

    /**
     * Registers a replacement value for the target.
     *
     * @param token replacement target;
     * @param value replacement value.
     * @return partially-formatted text.
     */
    public Strings with(final String token, Object value) {
        // A null value is not stored, so the token is treated as never supplied and its default
        // can apply.
        if (value != null) {
            properties.put(token, value);
        }
        return this;
    }

    /**
     * Formats the string with all the values supplied before.
     *
     * @return formatted text.
     */
    public CharSequence format() {
        // Formatting clears the registered values, so an instance must be given values again
        // before each format() call.
        StringBuilder out = new StringBuilder();
        new Formatter(template).format(out);
        properties.clear();
        return out;
    }

    private final class Formatter {

        private final String chunk;
        private int index;

        private Formatter(String chunk) {
            this.chunk = chunk;
        }

        @SuppressWarnings("QuestionableName")
        private boolean format(StringBuilder out) {
            boolean substitution = false;
            while (this.index < this.chunk.length()) {
                int index;
                char ch = this.chunk.charAt(this.index++);
                switch (ch) {
                    // A backslash at the very end of the template is dropped.
                    case '\\': {
                        if (this.index < this.chunk.length()) {
                            char escaped = escape(this.index++);
                            out.append(escaped);
                        }
                        break;
                    }
                    case '{': {
                        index = closing(this.index, '}');
                        String key = this.chunk.substring(this.index, index);
                        // A failed {} replacement writes nothing, so the placeholder simply
                        // vanishes.
                        boolean replaced = replace(out, key);
                        substitution |= replaced;
                        this.index = index + 1;
                        break;
                    }
                    // A [...] section is written only if at least one placeholder inside it
                    // substituted. Example: "[, {city}]" yields ", Kyiv" with city set and nothing
                    // without.
                    case '[': {
                        index = closing(this.index, ']');
                        String fragment = this.chunk.substring(this.index, index);
                        Formatter formatter = new Formatter(fragment);
                        StringBuilder section = new StringBuilder();
                        if (formatter.format(section)) {
                            substitution = true;
                            out.append(section);
                        }
                        this.index = index + 1;
                        break;
                    }
                    default:
                        out.append(ch);
                }
            }

            return substitution;
        }

        private char escape(int index) {
            char ch = this.chunk.charAt(index);
            switch (ch) {
                case 'n':
                    ch = '\n';
                    break;

                case 't':
                    ch = '\t';
                    break;

                default:
                    break;
            }

            return ch;
        }

        /**
         * Returns the index of the bracket matching 'match', honouring nesting and skipping
         * escaped characters. Mismatched or unclosed brackets throw IllegalStateException.
         */
        private int closing(int pos, char match) {
            Stack<Character> stack = new Stack<Character>();
            stack.push(match);

            while (pos < this.chunk.length()) {
                char ch = this.chunk.charAt(pos++);
                switch (ch) {
                    case '\\':
                        pos++;
                        break;

                    case '}':
                    case ']':
                        char character = stack.pop();
                        if (character != ch) {
                            String message = String.format(
                                    "expected %current character, but found '%c' at '%d'",
                                    character, ch, pos);
                            throw new IllegalStateException(message);
                        }
                        if (stack.isEmpty()) {
                            return pos - 1;
                        }
                        break;

                    case '{':
                        stack.push('}');
                        break;

                    case '[':
                        stack.push(']');
                        break;

                    default:
                        break;
                }
            }

            throw new IllegalStateException();
        }

        private boolean replace(StringBuilder out, String key) {
            // An empty "{}" substitutes nothing.
            if (key.isEmpty()) {
                return false;
            }

            String fallback = "";
            // Only the first '|' splits the key; the rest belongs to the default text.
            int separator = key.indexOf('|');
            if (separator != -1) {
                fallback = key.substring(separator + 1);
                key = key.substring(0, separator);
            }

            if (!properties.containsKey(key)) {
                if (!fallback.isEmpty()) {
                    out.append(fallback);
                    return true;
                }
                return false;
            }

            Object value = properties.get(key);
            // An empty string counts as no value and does not fall back to the default.
            if ((value instanceof String && ((String) value).isEmpty()) || value == null) {
                return false;
            }
            // A Boolean writes nothing but keeps its section when true, so it works as a flag.
            if (value instanceof Boolean) {
                return (Boolean) value;
            }

            out.append(String.valueOf(value));
            return true;
        }

    }

}
