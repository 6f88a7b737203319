/*
 * Turns message strings into Adventure components by substituting placeholder pairs, optionally
 * prepending a prefix, and then parsing MiniMessage markup. The parser is fetched lazily and
 * reused. If any parse attempt throws, a shared flag switches every later call to plain text with
 * its tags stripped.
 */
package dev.telleria.woodycut.util;

import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

public final class Msg {
    private static volatile MiniMessage mini;
    private static volatile boolean miniUnavailable;

    private Msg() {
    }

    public static Component parse(String message) {
        return render(message);
    }

    public static Component parse(String prefix, String message) {
        return render(prefix + message);
    }

    public static Component parse(String prefix, String message, String... args) {
        return render(prefix + replace(message, args));
    }

    public static Component parseRaw(String message, String... args) {
        return render(replace(message, args));
    }

    private static Component render(String input) {
        if (!miniUnavailable) {
            try {
                MiniMessage instance = mini;
                if (instance == null) {
                    instance = MiniMessage.miniMessage();
                    mini = instance;
                }
                return instance.deserialize(input);
            } catch (Throwable t) {
                miniUnavailable = true;
                Logger.getLogger("WoodyCut").severe(
                        "MiniMessage is unavailable on this server (" + t + "). "
                                + "Falling back to plain text for all messages.");
            }
        }
        return Component.text(stripTags(input));
    }

    private static String stripTags(String input) {
        StringBuilder out = new StringBuilder(input.length());
        boolean inTag = false;
        // Everything from a '<' to the next '>' is dropped, so "<red>Hi</red>" becomes "Hi". An
        // unclosed '<' drops the rest of the text.
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (ch == '<') {
                inTag = true;
            } else if (ch == '>') {
                inTag = false;
            } else if (!inTag) {
                out.append(ch);
            }
        }
        return out.toString();
    }

    // args are placeholder/value pairs; "<placeholder>" is replaced by value
    private static String replace(String message, String... args) {
        String result = message;
        // A trailing unpaired argument is ignored. Pairs apply in order, so a value that contains
        // a later placeholder gets replaced too.
        for (int i = 0; i + 1 < args.length; i += 2) {
            result = result.replace("<" + args[i] + ">", args[i + 1]);
        }
        return result;
    }
}
