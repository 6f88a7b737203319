// Stand-in server, not the real Paper server: a world whose blocks are kept in memory (see README.md).
package dev.telleria.standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.inventory.ItemStack;

/** Every position holds air until something is set there; a chunk is loaded once anything was set in it. */
final class StandInWorld implements World {
    private record Position(int x, int y, int z) {
    }

    private final String name;
    private final Environment environment;
    private final int minHeight;
    private final int maxHeight;
    private final Map<Position, Material> blocks = new HashMap<>();
    /** Leaves placed by a player. */
    private final Set<Position> persistent = new HashSet<>();
    private final Set<Long> chunks = new HashSet<>();
    /** Items dropped by broken blocks, by material. */
    private final Map<Material, Integer> drops = new TreeMap<>();

    StandInWorld(String name, Environment environment, int minHeight, int maxHeight) {
        this.name = name;
        this.environment = environment;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public int getMaxHeight() {
        return maxHeight;
    }

    @Override
    public int getMinHeight() {
        return minHeight;
    }

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return chunks.contains(chunkKey(chunkX, chunkZ));
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new At(this, x, y, z);
    }

    /** Sets one block; positions outside the world's height are left alone. */
    void set(int x, int y, int z, Material type, boolean placedByPlayer) {
        if (y < minHeight || y >= maxHeight) {
            return;
        }
        Position position = new Position(x, y, z);
        if (type.isAir()) {
            blocks.remove(position);
        } else {
            blocks.put(position, type);
        }
        if (placedByPlayer) {
            persistent.add(position);
        } else {
            persistent.remove(position);
        }
        chunks.add(chunkKey(x >> 4, z >> 4));
    }

    /** How many blocks of each material the box holds, and the items dropped so far. */
    String count(int x1, int y1, int z1, int x2, int y2, int z2) {
        Map<Material, Integer> found = new TreeMap<>();
        for (Map.Entry<Position, Material> entry : blocks.entrySet()) {
            Position p = entry.getKey();
            if (between(p.x(), x1, x2) && between(p.y(), y1, y2) && between(p.z(), z1, z2)) {
                found.merge(entry.getValue(), 1, Integer::sum);
            }
        }
        return describe(found) + "; dropped " + describe(drops);
    }

    private static boolean between(int value, int a, int b) {
        return value >= Math.min(a, b) && value <= Math.max(a, b);
    }

    private static String describe(Map<Material, Integer> counts) {
        StringBuilder out = new StringBuilder();
        counts.forEach((type, n) -> out.append(out.length() == 0 ? "" : ", ").append(type).append(' ').append(n));
        return out.length() == 0 ? "nothing" : out.toString();
    }

    private record At(StandInWorld world, int x, int y, int z) implements Block {
        @Override
        public Material getType() {
            return world.blocks.getOrDefault(new Position(x, y, z), Material.AIR);
        }

        @Override
        public StandInWorld getWorld() {
            return world;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public Location getLocation() {
            return new Location(world, x, y, z);
        }

        @Override
        public BlockData getBlockData() {
            boolean placed = world.persistent.contains(new Position(x, y, z));
            // Only leaves get block data with state here, and it holds only persistence; any other
            // block gets an empty BlockData, unlike Paper, where block data also carries states
            // such as a leaf's distance.
            return Tag.LEAVES.isTagged(getType()) ? (Leaves) () -> placed : new BlockData() { };
        }

        @Override
        public boolean breakNaturally(ItemStack tool, boolean triggerEffect, boolean dropExperience) {
            Material type = getType();
            if (type.isAir()) {
                return false;
            }
            // The tool and both flags are ignored, and each break drops exactly one item of the
            // block's own material, unlike Paper, where drops follow the block's loot table and
            // the tool, so leaves broken by hand mostly drop nothing.
            world.drops.merge(type, 1, Integer::sum);
            setType(Material.AIR, true);
            return true;
        }

        @Override
        public void setType(Material type, boolean applyPhysics) {
            // applyPhysics is ignored and no neighbouring block reacts to the change, unlike
            // Paper.
            world.set(x, y, z, type, false);
        }
    }
}
