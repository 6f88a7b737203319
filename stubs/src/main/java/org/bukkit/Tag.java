// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit;

/** A named group of materials, told by the materials' names as the game's own tags group them. */
public interface Tag<T extends Keyed> {
    /** Logs, woods, stems and hyphae, stripped or not; not the huge mushroom's stem. */
    Tag<Material> LOGS = material -> material != Material.MUSHROOM_STEM
            && material.name().matches(".*_(LOG|WOOD|STEM|HYPHAE)");
    Tag<Material> LEAVES = material -> material.name().endsWith("_LEAVES");
    Tag<Material> ITEMS_AXES = material -> material.name().endsWith("_AXE");

    boolean isTagged(T item);
}
