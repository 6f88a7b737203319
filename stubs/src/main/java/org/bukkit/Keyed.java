// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit;

/** Something named by a namespaced key, such as a material. */
public interface Keyed {
    NamespacedKey getKey();
}
