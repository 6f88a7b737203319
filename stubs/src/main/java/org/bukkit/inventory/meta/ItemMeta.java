// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit.inventory.meta;

/** What an item carries beyond its material; {@link Damageable} for the damage taken. */
public interface ItemMeta {
}
