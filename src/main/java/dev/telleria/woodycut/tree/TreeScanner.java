/*
 * Decides which blocks fall when a log is cut. Starting from the cut block, it breadth-first walks
 * connected logs of the allowed kinds inside a height-and-radius box, and rejects the result if it
 * is too big, too small or lacks natural foliage. It then peels off neighbouring trunks, collects
 * the canopy, reclaims logs buried inside that canopy, hands contested leaves to surviving trees
 * and can add roots below. Block positions are tracked as packed long keys. The visited set is
 * shared between the first fill and the later reclaim passes, so each pass only walks new ground.
 * The result is a sorted coordinate list plus log and leaf counts, returned with an OK, too-large
 * or not-a-tree status.
 */
package dev.telleria.woodycut.tree;

import dev.telleria.woodycut.config.WoodyCutConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Leaves;

public final class TreeScanner {
    /**
     * Upper limit on reclaim-and-regrow rounds in scan; the loop also ends early once a round
     * finds no buried logs.
     */
    private static final int MAX_RECLAIM_PASSES = 4;

    private final WoodyCutConfig config;

    public TreeScanner(WoodyCutConfig config) {
        this.config = config;
    }

    /**
     * The origin counts as the first log without its type being checked, but it is kept out of the
     * logs list, which is why every size check adds one; the returned block list and log count
     * also leave the origin out.
     */
    public ScannedTree scan(Block origin, Material matchedLog) {
        World world = origin.getWorld();
        String species = WoodTypes.speciesOf(matchedLog);
        int baseX = origin.getX();
        int baseY = origin.getY();
        int baseZ = origin.getZ();
        int worldMax = world.getMaxHeight();
        int maxRadius = config.maxRadius();
        int maxHeight = config.maxHeight();
        int maxLogs = config.maxLogs();
        // Reach 1, 2 or 3, used as the Manhattan limit on neighbour offsets in the log walks.
        int reach = connectivityReach();
        // The box starts at the origin's level, so logs below the cut are never part of the fill;
        // roots are gathered separately.
        Bounds bounds = new Bounds(baseX, baseY, baseZ, maxRadius, maxHeight, worldMax);

        Set<Long> visited = new HashSet<>();
        List<Block> logs = new ArrayList<>();
        Deque<Block> queue = new ArrayDeque<>();
        // Marking the origin visited stops the fill from adding it to logs.
        visited.add(key(baseX, baseY, baseZ));
        queue.add(origin);

        // Flood fill
        if (!floodFillLogs(world, queue, visited, logs, species, bounds, reach, maxLogs)) {
            // Reached when the fill passes maxLogs; e.g. with maxLogs 100 it stops on finding the
            // 100th log besides the origin, 101 in all.
            return ScannedTree.tooLarge();
        }
        // The +1 counts the origin; with minLogs 3, an origin plus one other log is rejected.
        if (logs.size() + 1 < config.minLogs()) {
            return ScannedTree.notATree();
        }
        // Runs before the foliage check and canopy walk, so logs handed to a neighbouring trunk
        // lend no leaves to this tree; they stay in visited, so reclaim passes cannot pick them up
        // again.
        splitRivalTrunks(logs, origin, baseY, reach);

        // fellLogs is the origin plus logs, the seed set for the foliage check, canopy walk and
        // root walk.
        List<Block> fellLogs = new ArrayList<>(logs.size() + 1);
        fellLogs.add(origin);
        fellLogs.addAll(logs);
        // Checked before any leaves are gathered and whatever breakLeaves says, so a leafless log
        // pile is refused even when leaves would not be broken.
        if (!hasEnoughNaturalFoliage(world, fellLogs)) {
            return ScannedTree.notATree();
        }

        List<Block> leaves = new ArrayList<>();
        if (config.breakLeaves() && config.maxLeaves() > 0) {
            // canopyVisited persists across every gatherCanopy call in this scan, so re-walks skip
            // positions already judged.
            Set<Long> canopyVisited = new HashSet<>();
            gatherCanopy(world, fellLogs, leaves, canopyVisited);

            // reclaim logs buried inside the canopy and grow the tree from them
            for (int pass = 0; pass < MAX_RECLAIM_PASSES; pass++) {
                // Reclaimed logs come back already marked visited.
                List<Block> reclaimed = findLogsEntombedInCanopy(world, leaves, visited, species, bounds);
                if (reclaimed.isEmpty()) break;
                ArrayDeque<Block> regrow = new ArrayDeque<>(reclaimed); // seed only with the reclaimed logs
                // The explicit size check catches reclaimed logs alone pushing past maxLogs, since
                // the fill only checks after it finds a new log.
                logs.addAll(reclaimed);
                if (logs.size() + 1 > maxLogs
                        || !floodFillLogs(world, regrow, visited, logs, species, bounds, reach, maxLogs)) {
                    return ScannedTree.tooLarge();
                }
                // Re-walk the canopy from the grown set; the visited set keeps it incremental.
                fellLogs.clear();
                fellLogs.add(origin);
                fellLogs.addAll(logs);
                // Only neighbours of newly added logs are still unvisited, so this mostly extends
                // the canopy around them; leaves keeps its earlier entries, and the maxLeaves cap
                // applies to the running total.
                gatherCanopy(world, fellLogs, leaves, canopyVisited);
            }

            // neighbourhood trunks must keep the leaves they attach to; give shared leaves to nearer log
            Set<Long> felledKeys = removalKeys(fellLogs);
            assignSharedCanopy(world, felledKeys, leaves);
        }

        if (config.breakRoots() && config.rootMaxDepth() > 0) {
            // Roots may not spread wider than the log box, even if rootMaxRadius is larger.
            int rootRadius = Math.min(maxRadius, config.rootMaxRadius());
            // Roots join logs, so they count toward the returned log total but are never checked
            // against maxLogs.
            logs.addAll(gatherRoots(world, fellLogs, baseX, baseY, baseZ, rootRadius));
        }

        // order by height, logs before leaves, then outward from the trunk
        List<TreeBlock> result = new ArrayList<>(logs.size() + leaves.size());
        for (Block block : logs) {
            result.add(new TreeBlock(block.getX(), block.getY(), block.getZ(), false));
        }
        for (Block block : leaves) {
            result.add(new TreeBlock(block.getX(), block.getY(), block.getZ(), true));
        }
        // Lower y sorts first; at one y, logs (leaf false maps to 0) precede leaves (1), and ties
        // go by the TreeBlock's horizontalDistanceSquared against the base column.
        result.sort(Comparator.comparingInt(TreeBlock::y)
                .thenComparingInt(tb -> tb.leaf() ? 1 : 0)
                .thenComparingInt(tb -> tb.horizontalDistanceSquared(baseX, baseZ)));

        // List.copyOf returns an unmodifiable list; logs.size() includes roots but not the origin.
        return new ScannedTree(ScannedTree.Status.OK, species, List.copyOf(result), logs.size(), leaves.size());
    }

    /**
     * Breadth-first walk over all 26 neighbours from the felled logs, collecting blocks WoodTypes
     * counts as roots and continuing only through them.
     */
    private List<Block> gatherRoots(World world, List<Block> seedLogs, int baseX, int baseY, int baseZ, int rootRadius) {
        // Only a lower y limit applies: depth is measured from the origin's level, and nothing
        // caps how high a root may be found.
        int rootMinY = baseY - config.rootMaxDepth();
        int worldMinY = world.getMinHeight();

        List<Block> roots = new ArrayList<>();
        ArrayDeque<Block> queue = new ArrayDeque<>(seedLogs);
        // Every position tested, root or not, is added to seen, so each is read at most once.
        Set<Long> seen = removalKeys(seedLogs); // seed logs count as already seen
        while (!queue.isEmpty()) {
            Block node = queue.poll();
            int x = node.getX();
            int y = node.getY();
            int z = node.getZ();

            for (int[] d : neighbourOffsets(3)) {
                int nx = x+d[0];
                int ny = y+d[1];
                int nz = z+d[2];
                if (ny < rootMinY || ny < worldMinY) continue;
                if (Math.abs(nx - baseX) > rootRadius || Math.abs(nz - baseZ) > rootRadius) continue;
                if (!seen.add(key(nx, ny, nz))) continue;
                // Unloaded chunks are skipped rather than read; nx >> 4 and nz >> 4 are the chunk
                // coordinates.
                if (!world.isChunkLoaded(nx >> 4, nz >> 4)) continue;

                Block neighbour = world.getBlockAt(nx, ny, nz);
                if (WoodTypes.isRoot(neighbour.getType())) {
                    roots.add(neighbour);
                    queue.add(neighbour);
                }
            }
        }
        return roots;
    }

    /**
     * Manhattan reach for log connectivity:
     * 6 joins faces only, 26 joins the full cube, anything else joins faces and edges.
     */
    private int connectivityReach() {
        // The values match neighbourOffsets: reach 1 gives 6 offsets, 2 gives 18 and 3 gives all
        // 26; an unlisted setting such as 10 falls to 2.
        return switch (config.logConnectivity()) {
            case 6 -> 1;
            case 26 -> 3;
            default -> 2; // 18 (neighbors)
        };
    }

    /**
     * Drops neighbouring logs that are a *separate trunk, not a branch* of
     * origin's tree. Flood fill joins two trunks the moment a log arm connects them.
     * A column group whose base sits within the trunk band above the origin
     * is treated as its own tree and is left standing.
     */
    private void splitRivalTrunks(List<Block> discoveredLogs, Block origin, int surfaceY, int reach) {
        // Nothing is split when the option is off or when the origin found no other logs.
        if (!config.respectSurvivingLogs() || discoveredLogs.isEmpty()) {
            return;
        }
        // surfaceY is the origin's y; with the origin at y 64 and trunkBandHeight 3, a rival
        // column must have its lowest log at y 67 or below.
        int bandTop = surfaceY + config.trunkBandHeight();

        // blocks by position key
        Map<Long, Block> byKey = new HashMap<>((discoveredLogs.size() + 1) * 2);
        // The origin is included so its column anchors the main group.
        byKey.put(key(origin.getX(), origin.getY(), origin.getZ()), origin);
        for (Block b : discoveredLogs) {
            byKey.put(key(b.getX(), b.getY(), b.getZ()), b);
        }

        // iterate by (x,z) column,
        // union-find columns when they form 1 contiguous log mass with origin's
        Map<Long, List<Block>> columns = new HashMap<>();
        for (Block b : byKey.values()) {
            columns.computeIfAbsent(columnKey(b.getX(), b.getZ()), k -> new ArrayList<>()).add(b);
        }
        // Union-find over column keys, each column starting as its own root.
        Map<Long, Long> parent = new HashMap<>();
        for (long col : columns.keySet()) {
            parent.put(col, col);
        }
        for (Map.Entry<Long, List<Block>> e : columns.entrySet()) {
            // Unpacks columnKey: the high 32 bits are x and the low 32 bits, cast to int, are z,
            // so (-1, 5) round-trips.
            int x = (int) (e.getKey() >> 32);
            int z = (int) (e.getKey().longValue());
            // Only the four side columns are tried, so diagonal columns join only through a shared
            // side neighbour.
            for (int[] d : HORIZONTAL) {
                long nk = columnKey(x + d[0], z + d[1]);
                List<Block> other = columns.get(nk);
                if (other != null && columnsTouch(e.getValue(), other)) {
                    union(parent, e.getKey(), nk);
                }
            }
        }
        // The group holding the origin's column is never a rival.
        long mainRoot = find(parent, columnKey(origin.getX(), origin.getZ()));

        // other groups with a column of at least two logs starting within the trunk band are rival trunks
        Set<Long> deleteRoots = new HashSet<>();
        for (Map.Entry<Long, List<Block>> e : columns.entrySet()) {
            long root = find(parent, e.getKey());
            // Single-log columns cannot mark a group; a group needs at least one column of two or
            // more logs.
            if (root == mainRoot || e.getValue().size() < 2) continue;
            int minY = Integer.MAX_VALUE;
            for (Block b : e.getValue()) {
                minY = Math.min(minY, b.getY());
            }
            // A column whose lowest log is above bandTop is left as a branch; with bandTop 67, a
            // column starting at 70 does not mark its group.
            if (minY <= bandTop) {
                deleteRoots.add(root);
            }
        }
        // Without rivals, every log stays.
        if (deleteRoots.isEmpty()) {
            return;
        }

        Set<Long> mainSet = new HashSet<>();
        Set<Long> rivalSet = new HashSet<>();
        for (Map.Entry<Long, List<Block>> e : columns.entrySet()) {
            long root = find(parent, e.getKey());
            // Logs in groups that are neither main nor rival seed neither search and are settled
            // by distance below.
            Set<Long> target = (root == mainRoot) ? mainSet : (deleteRoots.contains(root) ? rivalSet : null);
            if (target == null) continue;
            for (Block b : e.getValue()) {
                target.add(key(b.getX(), b.getY(), b.getZ()));
            }
        }

        // remaining logs go to whichever trunk reaches them first; ties go to the rival
        Map<Long, Integer> distMain = logDistances(mainSet, byKey, reach);
        // Both searches run over all discovered logs, not only group members, using the fill's
        // reach.
        Map<Long, Integer> distRival = logDistances(rivalSet, byKey, reach);

        discoveredLogs.removeIf(log -> {
            long root = find(parent, columnKey(log.getX(), log.getZ()));
            // Column grouping decides first; distances matter only for logs in leftover groups.
            if (root == mainRoot) {
                return false; // origin's trunk to stay
            }
            if (deleteRoots.contains(root)) {
                return true; // rival trunk
            }
            long k = key(log.getX(), log.getY(), log.getZ());
            Integer dM = distMain.get(k);
            Integer dR = distRival.get(k);
            if (dM == null) {
                return true; // not reachable from origin's trunk
            }
            // Example: dM 3 and dR 3 drops the log, dM 2 and dR 4 keeps it, and a missing dR keeps
            // it.
            return dR != null && dR <= dM;
        });
    }

    /**
     * Compares every pair: the columns touch when any two logs differ in height by at most one,
     * e.g. y 64..66 and y 67 touch, but y 64 and y 66 do not.
     */
    private static boolean columnsTouch(List<Block> a, List<Block> b) {
        for (Block p : a) {
            for (Block q : b) {
                if (Math.abs(p.getY() - q.getY()) <= 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first loop finds the root, and the second points every node on the path straight at it;
     * values unbox for the comparisons, so keys compare by value.
     */
    private static long find(Map<Long, Long> parent, long x) {
        long r = x;
        while (parent.get(r) != r) {
            r = parent.get(r);
        }
        while (parent.get(x) != x) { // path compression
            long next = parent.get(x);
            parent.put(x, r);
            x = next;
        }
        return r;
    }

    private static void union(Map<Long, Long> parent, long a, long b) {
        long ra = find(parent, a);
        long rb = find(parent, b);
        // No rank is kept; a's root is hung under b's root.
        if (ra != rb) {
            parent.put(ra, rb);
        }
    }

    // Only  cardinal neighbors
    private static final int[][] HORIZONTAL = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private static long columnKey(int x, int z) {
        // x fills the high 32 bits; z is masked so that a negative z cannot set those bits, giving
        // each (x, z) pair its own key.
        return ((long) x << 32) | ((long) z & 0xFFFFFFFFL);
    }

    /**
     * Breadth-first distances, in reach steps, from every seed at distance 0 through positions in
     * byKey; positions no seed reaches stay absent.
     */
    private Map<Long, Integer> logDistances(Set<Long> seeds, Map<Long, Block> byKey, int reach) {
        Map<Long, Integer> dist = new HashMap<>();
        ArrayDeque<Long> queue = new ArrayDeque<>();
        for (long s : seeds) {
            dist.put(s, 0);
            queue.add(s);
        }
        while (!queue.isEmpty()) {
            long k = queue.poll();
            int d = dist.get(k) + 1;
            Block node = byKey.get(k);
            if (node == null) continue;
            // Each key is queued at most once, so its first recorded distance is the shortest.
            for (int[] off : neighbourOffsets(reach)) {
                long nk = key(node.getX() + off[0], node.getY() + off[1], node.getZ() + off[2]);
                if (byKey.containsKey(nk) && !dist.containsKey(nk)) {
                    dist.put(nk, d);
                    queue.add(nk);
                }
            }
        }
        return dist;
    }

    /** Neighbour offsets in the 3×3×3 cube within the given Manhattan-distance radius. */
    private static final int[][][] OFFSET_CACHE = new int[4][][];

    /**
     * Arrays are built once per radius and shared afterwards, so callers must not modify them;
     * radii run 0 to 3, matching the cache size, and radius 3 already admits the whole cube.
     */
    private static int[][] neighbourOffsets(int manhattanRadius) {
        if (OFFSET_CACHE[manhattanRadius] == null) {
            List<int[]> out = new ArrayList<>(26);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        // Within the cube, face offsets sum to 1, edges to 2 and corners to 3.
                        if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) > manhattanRadius) continue;
                        out.add(new int[]{dx, dy, dz});
                    }
                }
            }
            OFFSET_CACHE[manhattanRadius] = out.toArray(new int[0][]);
        }
        return OFFSET_CACHE[manhattanRadius];
    }

    /**
     * Returns the set of removal keys for `fellLogs`.
     **/
    private static Set<Long> removalKeys(List<Block> fellLogs) {
        Set<Long> keys = new HashSet<>(fellLogs.size() * 2);
        for (Block b : fellLogs) {
            keys.add(key(b.getX(), b.getY(), b.getZ()));
        }
        return keys;
    }

    /**
     * x and z must stay within maxRadius of the origin on each axis, a square rather than a
     * circle, and y runs from the origin level to maxHeight above it, below worldMaxY; base y 64
     * with maxHeight 30 allows 64 to 94.
     */
    private record Bounds(int baseX, int baseY, int baseZ, int maxRadius, int maxHeight, int worldMaxY) {
        boolean contains(int x, int y, int z) {
            return y >= baseY && y < worldMaxY
                    && (y - baseY) <= maxHeight
                    && Math.abs(x - baseX) <= maxRadius
                    && Math.abs(z - baseZ) <= maxRadius;
        }
    }

    /**
     * Flood-fills log blocks reachable from `queue`, adding new ones to
     * `logs`. Returns false early if the tree grows past `maxLogs`.
     * `visited` persists across calls so repeated grow passes only walk
     * the newly-claimed frontier.
     */
    private boolean floodFillLogs(World world, Deque<Block> queue, Set<Long> visited,
                                  List<Block> logs, String species, Bounds bounds, int reach, int maxLogs) {
        while (!queue.isEmpty()) {
            // poll() takes from the head and add() appends at the tail, so this walk runs
            // breadth-first.
            Block current = queue.poll();
            int x = current.getX();
            int y = current.getY();
            int z = current.getZ();

            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        // Same filter as neighbourOffsets(reach), written inline.
                        if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) > reach) continue;
                        int nx = x + dx;
                        int ny = y + dy;
                        int nz = z + dz;
                        if (!bounds.contains(nx, ny, nz)) continue;
                        if (!visited.add(key(nx, ny, nz))) continue; // visited set prevents re-walking blocks every pass
                        // The position is marked visited before the chunk test, so a block in an
                        // unloaded chunk is not retried later in this scan.
                        if (!world.isChunkLoaded(nx >> 4, nz >> 4)) continue;

                        Block block = world.getBlockAt(nx, ny, nz);
                        // Only matching logs extend the walk; every other examined position stays
                        // in visited.
                        if (isFellableLog(block.getType(), species)) {
                            logs.add(block);
                            queue.add(block);
                            // Checked after each addition, so logs holds exactly maxLogs entries
                            // when false comes back.
                            if (logs.size() + 1 > maxLogs) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Entombed by leaves on all six sides within current canopy
     */
    private List<Block> findLogsEntombedInCanopy(World world, List<Block> canopy, Set<Long> visited,
                                                 String species, Bounds bounds) {
        // Keys come from the gathered leaves list only, so canopy the walk passed through but will
        // not break gives no cover.
        Set<Long> canopyKeys = new HashSet<>(canopy.size() * 2);
        for (Block c : canopy) {
            canopyKeys.add(key(c.getX(), c.getY(), c.getZ()));
        }

        List<Block> reclaimed = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (Block node : canopy) {
            int x = node.getX();
            int y = node.getY();
            int z = node.getZ();
            for (int[] d : ORTHOGONAL) {
                int nx = x + d[0];
                int ny = y + d[1];
                int nz = z + d[2];
                long k = key(nx, ny, nz);
                if (!bounds.contains(nx, ny, nz)) continue;
                // visited holds every position the log fill examined, not only logs, so a log
                // beside the known trunk is already excluded; only logs cut off from it can be
                // reclaimed.
                if (visited.contains(k)) continue;      // logs
                // seen stops a candidate next to several leaves from being checked twice.
                if (!seen.add(k)) continue;
                if (!world.isChunkLoaded(nx >> 4, nz >> 4)) continue;

                Block candidate = world.getBlockAt(nx, ny, nz);
                if (!isFellableLog(candidate.getType(), species)) continue;
                // A log with gathered leaves on all six faces is reclaimed; one face open to air
                // keeps it out.
                if (isEntombed(nx, ny, nz, canopyKeys)) {
                    // Marked visited so the regrow fill starting from it does not add it a second
                    // time.
                    visited.add(k);
                    reclaimed.add(candidate);
                }
            }
        }
        return reclaimed;
    }

    private boolean isEntombed(int x, int y, int z, Set<Long> canopyKeys) {
        for (int[] d : ORTHOGONAL) {
            if (!canopyKeys.contains(key(x + d[0], y + d[1], z + d[2]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks outward from `logs` adding breakable leaves to `leaves`
     * until `maxLeaves` is hit. `visited` persists across calls so leaves
     * claimed on one grow pass aren't re-added when the canopy is
     * re-walked. Non-leaf neighbours stop the walk.
     */
    private void gatherCanopy(World world, List<Block> seeds, List<Block> leaves, Set<Long> visited) {
        int maxLeaves = config.maxLeaves();
        int depth = config.leafSearchDepth();

        // The first ring is every unvisited traversable block among the 26 neighbours of the
        // seeds.
        List<Block> layer = new ArrayList<>();
        for (Block node : seeds) {
            addCanopyNeighbours(world, node, visited, layer);
        }
        // depth is the number of rings out from the logs; with depth 0 or less nothing is taken.
        for (int dist = 1; !layer.isEmpty() && dist <= depth; dist++) {
            List<Block> next = new ArrayList<>();
            for (Block node : layer) {
                // Compared against the running total, which may already hold leaves from earlier
                // calls; at the cap, the rest of the walk is dropped.
                if (leaves.size() >= maxLeaves) {
                    return;
                }
                // Walkable blocks that aren't breakable, such as nether wart with
                // includeNetherFungiCanopy off, still extend the walk without being taken.
                if (isBreakableCanopy(node)) {
                    leaves.add(node);
                }
                // Neighbours of the last ring are not queued, so the walk never goes past depth.
                if (dist < depth) {
                    addCanopyNeighbours(world, node, visited, next);
                }
            }
            layer = next;
        }
    }

    // Six axis neighbors
    private static final int[][] ORTHOGONAL = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /**
     * Keeps leaves that are at least as close to a surviving log as to a felled one;
     * only the remaining leaves are removed with the tree.
     */
    private void assignSharedCanopy(World world, Set<Long> removedKeys, List<Block> leaves) {
        // Skipped when the option is off, in which case every gathered leaf falls with the tree.
        if (!config.respectSurvivingLogs() || leaves.isEmpty()) {
            return;
        }
        Map<Long, Block> byKey = new HashMap<>(leaves.size() * 2);
        for (Block b : leaves) {
            byKey.put(key(b.getX(), b.getY(), b.getZ()), b);
        }
        // distFelled starts at leaves touching a felled log, and distSurv at leaves touching any
        // other log in the world.
        Map<Long, Integer> distFelled = leafDistances(world, byKey, removedKeys, true);
        Map<Long, Integer> distSurv = leafDistances(world, byKey, removedKeys, false);

        leaves.removeIf(b -> {
            long k = key(b.getX(), b.getY(), b.getZ());
            Integer dS = distSurv.get(k);
            // Leaves that no surviving log reaches within the search depth always fall.
            if (dS == null) {
                return false;    // not claimed by a survivor
            }
            Integer dF = distFelled.get(k);
            // Returning true drops the leaf from the break list, so it stays standing; dS 2 with
            // dF 3 stays, and dS 3 with dF 2 falls.
            return dF == null || dS <= dF;  // survivor wins ties
        });
    }

    /**
     * BFS distance (within the leaf search depth) from the leaf band to the nearest log
     * whose membership in `removed` matches `wantRemoved`.
     **/
    private Map<Long, Integer> leafDistances(World world, Map<Long, Block> byKey, Set<Long> removed, boolean wantRemoved) {
        int depth = config.leafSearchDepth();
        int maxY = world.getMaxHeight();
        int minY = world.getMinHeight();
        Map<Long, Integer> dist = new HashMap<>();
        List<Block> layer = new ArrayList<>();
        for (Block b : byKey.values()) {
            int x = b.getX();
            int y = b.getY();
            int z = b.getZ();
            boolean touches = false;
            for (int[] d : ORTHOGONAL) {
                int ny = y + d[1];
                // Positions outside the world's height are never treated as logs.
                if (ny < minY || ny >= maxY) continue;
                int nx = x + d[0];
                int nz = z + d[2];
                long nk = key(nx, ny, nz);
                boolean isRemoved = removed.contains(nk);
                // Felled positions are judged from removed alone; survivors are read from the
                // world and must be a log of any species.
                if (isRemoved != wantRemoved) continue;
                if (isRemoved
                        || (world.isChunkLoaded(nx >> 4, nz >> 4)
                        && isAnyLog(world.getBlockAt(nx, ny, nz).getType()))) {
                    touches = true;
                    break;
                }
            }
            if (touches) {
                // Touching leaves start at distance 1, like gatherCanopy's first ring.
                dist.put(key(x, y, z), 1);
                layer.add(b);
            }
        }
        // Steps are face moves through the gathered leaves only; each round assigns d+1 while d <
        // depth, so no distance exceeds depth.
        for (int d = 1; !layer.isEmpty() && d < depth; d++) {
            List<Block> next = new ArrayList<>();
            for (Block node : layer) {
                int x = node.getX();
                int y = node.getY();
                int z = node.getZ();
                for (int[] off : ORTHOGONAL) {
                    long nk = key(x + off[0], y + off[1], z + off[2]);
                    Block b = byKey.get(nk);
                    if (b == null || dist.containsKey(nk)) continue;
                    dist.put(nk, d + 1);
                    next.add(b);
                }
            }
            layer = next;
        }
        return dist;
    }

    /**
     * Counts distinct blocks among the 26 neighbours of every felled log, so a block shared by two
     * logs counts once, and returns as soon as the count reaches minLeaves.
     */
    private boolean hasEnoughNaturalFoliage(World world, List<Block> logs) {
        int needed = config.minLeaves();
        // A minLeaves of 0 or less turns the check off.
        if (needed <= 0) {
            return true;
        }
        int maxY = world.getMaxHeight();
        int minY = world.getMinHeight();
        Set<Long> seen = new HashSet<>();
        int count = 0;
        for (Block node : logs) {
            int x = node.getX();
            int y = node.getY();
            int z = node.getZ();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        int nx = x + dx;
                        int ny = y + dy;
                        int nz = z + dz;
                        if (ny < minY || ny >= maxY || !seen.add(key(nx, ny, nz))) continue;
                        if (!world.isChunkLoaded(nx >> 4, nz >> 4)) continue;
                        if (isNaturalFoliage(world.getBlockAt(nx, ny, nz))) {
                            count++;
                            if (count >= needed) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Appends every unvisited traversable block among entry's 26 neighbours; each examined
     * position is marked visited whatever it holds, so logs or air are never re-read in the same
     * scan.
     */
    private void addCanopyNeighbours(World world, Block entry, Set<Long> visited, List<Block> out) {
        int maxY = world.getMaxHeight();
        int minY = world.getMinHeight();
        int x = entry.getX();
        int y = entry.getY();
        int z = entry.getZ();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    int nx = x + dx;
                    int ny = y + dy;
                    int nz = z + dz;
                    if (ny < minY || ny >= maxY) continue;
                    if (!visited.add(key(nx, ny, nz))) continue;
                    if (!world.isChunkLoaded(nx >> 4, nz >> 4)) continue;

                    Block block = world.getBlockAt(nx, ny, nz);
                    if (isTraversableCanopy(block)) {
                        out.add(block);
                    }
                }
            }
        }
    }

    /** 
     * Whether the canopy walk may pass through `block`, whether or not it is broken.
     **/
    private boolean isTraversableCanopy(Block block) {
        // Walkable canopy covers natural leaves, nether wart, shroomlight and mushroom caps,
        // regardless of the include options that decide whether they break.
        Material type = block.getType();
        if (WoodTypes.isVanillaLeaf(type)) {
            return isNaturalLeaf(block);
        }
        return WoodTypes.isNetherWart(type)
                || WoodTypes.isShroomlight(type)
                || WoodTypes.isMushroomCap(type);
    }

    /** 
     * Whether `material` is a valid log to START a fell. 
     **/
    public boolean canStartFell(Material material) {
        // The species rule compares the material with its own species, so what decides is the
        // exclusion list and the allowed kinds.
        return isFellableLog(material, WoodTypes.speciesOf(material));
    }

    /** 
     * Whether `material` is a log of any species. 
     **/
    private boolean isAnyLog(Material material) {
        // Unlike isFellableLog, this ignores the exclusion list and includeHugeMushrooms, so
        // surviving trees are recognised even when they could never be felled.
        return WoodTypes.isVanillaLog(material)
                || WoodTypes.isMushroomStem(material)
                || config.extraLogMaterials().contains(material);
    }

    private boolean isFellableLog(Material material, String species) {
        // The exclusion list wins over the vanilla and extra lists.
        if (config.excludedLogMaterials().contains(material)) {
            return false;
        }
        boolean allowed = WoodTypes.isVanillaLog(material)
                || config.extraLogMaterials().contains(material)
                || (config.includeHugeMushrooms() && WoodTypes.isMushroomStem(material));
        if (!allowed) {
            return false;
        }
        if (!config.sameSpeciesOnly()) {
            return true;
        }
        // species comes from the origin's log in scan.
        return WoodTypes.speciesOf(material).equals(species);
    }

    /** 
     * A mushroom cap is NOT a leaf — without `includeHugeMushrooms` it
     * stays hanging after its stem is felled. 
     **/
    private boolean isBreakableCanopy(Block block) {
        Material type = block.getType();
        if (WoodTypes.isVanillaLeaf(type)) {
            return isNaturalLeaf(block);
        }
        if (config.includeHugeMushrooms() && WoodTypes.isMushroomCap(type)) {
            return true;
        }
        // Wart and shroomlight each need their own option; without it, the canopy walk passes
        // through them but leaves them standing.
        if (config.includeNetherFungiCanopy() && WoodTypes.isNetherWart(type)) {
            return true;
        }
        return config.includeShroomlight() && WoodTypes.isShroomlight(type);
    }

    /** 
     * Whether `block` counts toward the natural-foliage minimum 
     **/
    private boolean isNaturalFoliage(Block block) {
        // Unlike isBreakableCanopy, nether wart and shroomlight always count here; mushroom caps
        // need includeHugeMushrooms.
        Material type = block.getType();
        if (WoodTypes.isVanillaLeaf(type)) {
            return isNaturalLeaf(block);
        }
        return WoodTypes.isNetherWart(type)
                || WoodTypes.isShroomlight(type)
                || (config.includeHugeMushrooms() && WoodTypes.isMushroomCap(type));
    }

    /**
     * Leaves flagged persistent are rejected only when requireNaturalLeaves is on, and a leaf type
     * whose data isn't Leaves passes.
     */
    private boolean isNaturalLeaf(Block block) {
        if (!config.requireNaturalLeaves()) {
            return true;
        }
        if (block.getBlockData() instanceof Leaves leaves) {
            return !leaves.isPersistent();
        }
        return true;
    }

    private static long key(int x, int y, int z) {
        // x and z take 26 bits each and y the low 12; y values spanning fewer than 4096 levels
        // stay distinct, and a negative y is masked, e.g. -1 becomes 4095.
        return ((long) (x & 0x3FFFFFF) << 38)
                | ((long) (z & 0x3FFFFFF) << 12)
                | (long) (y & 0xFFF);
    }
}
