// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit.entity;

/** An entity that can hold and wear out items. */
public interface LivingEntity {
}
