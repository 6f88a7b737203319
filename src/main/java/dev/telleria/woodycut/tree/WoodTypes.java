/*
 * Classifies materials for tree felling. Logs, leaves and axes come from vanilla tags, and
 * mushroom parts, nether wart blocks, shroomlight and mangrove roots come from fixed enum sets.
 * speciesOf trims variant prefixes and part suffixes from a material's enum name, so that a log,
 * its wood, its leaves and its stripped form give the same species. Each species answer is
 * memoized per material.
 */
package dev.telleria.woodycut.tree;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Tag;

public final class WoodTypes {
    /**
     * Holds every species computed so far. Entries are added on the first lookup and never
     * removed, and the stored values are never null.
     */
    private static final Map<Material, String> SPECIES_CACHE =
            new EnumMap<>(Material.class);

    /**
     * Order matters because only the first matching suffix is removed.
     */
    private static final String[] SUFFIXES =
            {"_hyphae", "_leaves", "_roots", "_stem", "_wood", "_block", "_log"};
    private static final String[] PREFIXES = {"stripped_", "muddy_", "flowering_"};

    private static final Set<Material> MUSHROOM_STEMS =
            EnumSet.of(Material.MUSHROOM_STEM);

    private static final Set<Material> MUSHROOM_CAPS =
            EnumSet.of(Material.BROWN_MUSHROOM_BLOCK, Material.RED_MUSHROOM_BLOCK);

    private static final Set<Material> NETHER_WARTS =
            EnumSet.of(Material.NETHER_WART_BLOCK, Material.WARPED_WART_BLOCK);

    private static final Set<Material> ROOTS =
            EnumSet.of(Material.MANGROVE_ROOTS, Material.MUDDY_MANGROVE_ROOTS);

    public static final String MUSHROOM_SPECIES = "huge_mushroom";

    private WoodTypes() {
    }

    public static boolean isVanillaLog(Material material) {
        return Tag.LOGS.isTagged(material);
    }

    public static boolean isVanillaLeaf(Material material) {
        return Tag.LEAVES.isTagged(material);
    }

    public static boolean isAxe(Material material) {
        return Tag.ITEMS_AXES.isTagged(material);
    }

    public static boolean isMushroomStem(Material material) {
        return MUSHROOM_STEMS.contains(material);
    }

    public static boolean isMushroomCap(Material material) {
        return MUSHROOM_CAPS.contains(material);
    }

    public static boolean isNetherWart(Material material) {
        return NETHER_WARTS.contains(material);
    }

    public static boolean isShroomlight(Material material) {
        return material == Material.SHROOMLIGHT;
    }

    public static boolean isRoot(Material material) {
        return ROOTS.contains(material);
    }

    public static String speciesOf(Material material) {
        String cached = SPECIES_CACHE.get(material);
        if (cached != null) {
            return cached;
        }

        String species;
        // Stems and both cap colors share one species, since trimming their names would give
        // "mushroom", "brown_mushroom" and "red_mushroom".
        if (isMushroomStem(material) || isMushroomCap(material)) {
            species = MUSHROOM_SPECIES;
        } else {
            // Strip known prefixes and the first matching suffix from the material name
            String name = material.name().toLowerCase(Locale.ROOT);
            // Prefixes are tested in array order against the already shortened name, so
            // STRIPPED_OAK_LOG becomes "oak_log" here.
            for (String prefix : PREFIXES) {
                if (name.startsWith(prefix)) {
                    name = name.substring(prefix.length());
                }
            }
            // Continuing that example, "oak_log" matches "_log" and becomes "oak".
            // MUDDY_MANGROVE_ROOTS becomes "mangrove" through "muddy_" and "_roots".
            for (String suffix : SUFFIXES) {
                if (name.endsWith(suffix)) {
                    name = name.substring(0, name.length() - suffix.length());
                    break;
                }
            }
            species = name;
        }

        SPECIES_CACHE.put(material, species);
        return species;
    }
}
