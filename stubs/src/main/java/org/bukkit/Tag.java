// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

/** A named group of materials, told by the materials' names as the game's own tags group them. */
public interface Tag<T extends Keyed> {
    /** Logs, woods, stems and hyphae, stripped or not; not the huge mushroom's stem. */
    Tag<Material> LOGS = of(material -> material != Material.MUSHROOM_STEM
            && material.name().matches(".*_(LOG|WOOD|STEM|HYPHAE)"));
    Tag<Material> LEAVES = of(material -> material.name().endsWith("_LEAVES"));
    Tag<Material> ITEMS_AXES = of(material -> material.name().endsWith("_AXE"));

    boolean isTagged(T item);

    /** The materials that follow the rule, sorted out once. */
    private static Tag<Material> of(Predicate<Material> rule) {
        Set<Material> tagged = EnumSet.noneOf(Material.class);
        for (Material material : Material.values()) {
            if (rule.test(material)) {
                tagged.add(material);
            }
        }
        return tagged::contains;
    }
}
