// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

/** A "namespace:key" name; a plug-in's keys use the plug-in's name in lower case as their namespace. */
public record NamespacedKey(String namespace, String key) {
    public static final String MINECRAFT = "minecraft";

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
