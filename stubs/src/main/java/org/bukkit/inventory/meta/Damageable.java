// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    /** Points of durability used up. */
    int getDamage();
}
