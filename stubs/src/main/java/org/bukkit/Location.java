// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit;

/** A point in a world. */
public record Location(World world, double x, double y, double z) {
}
