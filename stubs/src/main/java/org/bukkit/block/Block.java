// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/** One position of a world; reads and writes go to the world. */
public interface Block {
    Material getType();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    BlockData getBlockData();

    /** Breaks the block as a player would with that tool (null for none): air is left and the block's item drops. */
    boolean breakNaturally(ItemStack tool, boolean triggerEffect, boolean dropExperience);

    void setType(Material type, boolean applyPhysics);
}
