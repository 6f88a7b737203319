// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit;

import java.util.Locale;

/** Block and item types; the number is the maximum durability of a tool, 0 for everything else. */
public enum Material implements Keyed {
    AIR,
    STICK,
    WOODEN_AXE(59), STONE_AXE(131), IRON_AXE(250), GOLDEN_AXE(32), DIAMOND_AXE(1561), NETHERITE_AXE(2031),
    OAK_LOG, OAK_WOOD, STRIPPED_OAK_LOG, STRIPPED_OAK_WOOD, OAK_LEAVES,
    SPRUCE_LOG, SPRUCE_WOOD, STRIPPED_SPRUCE_LOG, STRIPPED_SPRUCE_WOOD, SPRUCE_LEAVES,
    BIRCH_LOG, BIRCH_WOOD, STRIPPED_BIRCH_LOG, STRIPPED_BIRCH_WOOD, BIRCH_LEAVES,
    JUNGLE_LOG, JUNGLE_WOOD, STRIPPED_JUNGLE_LOG, STRIPPED_JUNGLE_WOOD, JUNGLE_LEAVES,
    ACACIA_LOG, ACACIA_WOOD, STRIPPED_ACACIA_LOG, STRIPPED_ACACIA_WOOD, ACACIA_LEAVES,
    DARK_OAK_LOG, DARK_OAK_WOOD, STRIPPED_DARK_OAK_LOG, STRIPPED_DARK_OAK_WOOD, DARK_OAK_LEAVES,
    MANGROVE_LOG, MANGROVE_WOOD, STRIPPED_MANGROVE_LOG, STRIPPED_MANGROVE_WOOD, MANGROVE_LEAVES,
    MANGROVE_ROOTS, MUDDY_MANGROVE_ROOTS,
    CHERRY_LOG, CHERRY_WOOD, STRIPPED_CHERRY_LOG, STRIPPED_CHERRY_WOOD, CHERRY_LEAVES,
    PALE_OAK_LOG, PALE_OAK_WOOD, STRIPPED_PALE_OAK_LOG, STRIPPED_PALE_OAK_WOOD, PALE_OAK_LEAVES,
    AZALEA_LEAVES, FLOWERING_AZALEA_LEAVES,
    CRIMSON_STEM, CRIMSON_HYPHAE, STRIPPED_CRIMSON_STEM, STRIPPED_CRIMSON_HYPHAE, NETHER_WART_BLOCK,
    WARPED_STEM, WARPED_HYPHAE, STRIPPED_WARPED_STEM, STRIPPED_WARPED_HYPHAE, WARPED_WART_BLOCK,
    SHROOMLIGHT,
    MUSHROOM_STEM, BROWN_MUSHROOM_BLOCK, RED_MUSHROOM_BLOCK;

    private final short maxDurability;

    Material() {
        this(0);
    }

    Material(int maxDurability) {
        this.maxDurability = (short) maxDurability;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    @Override
    public NamespacedKey getKey() {
        return new NamespacedKey(NamespacedKey.MINECRAFT, name().toLowerCase(Locale.ROOT));
    }

    /** Finds a material by name, in any case and with or without the "minecraft:" namespace; null if none. */
    public static Material matchMaterial(String name) {
        String plain = name.toUpperCase(Locale.ROOT).replace(' ', '_');
        if (plain.startsWith("MINECRAFT:")) {
            plain = plain.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(plain);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
