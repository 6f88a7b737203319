// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit;

import org.bukkit.block.Block;

public interface World {
    enum Environment { NORMAL, NETHER, THE_END }

    String getName();

    Environment getEnvironment();

    /** One above the highest y that holds a block. */
    int getMaxHeight();

    int getMinHeight();

    /** Chunks are 16 by 16 columns: chunk x is block x >> 4. */
    boolean isChunkLoaded(int chunkX, int chunkZ);

    Block getBlockAt(int x, int y, int z);
}
