/*
 * Decides whether a player's block break starts a fell: it checks config, world, permission, game
 * mode, sneaking, the player's toggles and the held tool, then scans the tree. If the tree can be
 * felled and a concurrency slot is free, it schedules a FellTask at a fixed rate on the region
 * scheduler. applyConfig swaps the config and scanner, and each chop reads them once into locals.
 * Slots are counted per player and globally: acquireSlot takes one before scheduling, and the task
 * gives it back through release when it stops.
 */
package dev.telleria.woodycut.fell;

import dev.telleria.woodycut.config.WoodyCutConfig;
import dev.telleria.woodycut.tree.ScannedTree;
import dev.telleria.woodycut.tree.TreeScanner;
import dev.telleria.woodycut.tree.WoodTypes;
import dev.telleria.woodycut.util.Msg;
import dev.telleria.woodycut.util.ToggleStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * The fell orchestrator: holds the active config + per-player quotas, and
 * begins a fell when a player breaks a qualifying block. The blocks are then
 * broken over later region ticks by {@link FellTask}.
 */
public final class FellingService {
    public static final String PERMISSION_USE = "woodycut.use";

    private final Plugin plugin;
    private final ToggleStore toggleStore;
    private final Map<UUID, AtomicInteger> activePerPlayer = new ConcurrentHashMap<>();
    private final AtomicInteger activeGlobal = new AtomicInteger();

    // Swapped on reload.
    private volatile WoodyCutConfig config;
    private volatile TreeScanner scanner;

    public FellingService(Plugin plugin, WoodyCutConfig config, ToggleStore toggleStore) {
        this.plugin = plugin;
        this.toggleStore = toggleStore;
        applyConfig(config);
    }

    public void applyConfig(WoodyCutConfig fresh) {
        this.config = fresh;
        this.scanner = new TreeScanner(fresh);
    }

    /**
     * True while a WoodyCut break is dispatching its BlockBreakEvent on the
     * current thread.
     */
    public static boolean isInternalBreak() {
        // The flag is thread-local, so this is true only on the thread currently inside a
        // FellTask's event dispatch.
        return InternalBreak.isActive();
    }

    /**
     * Entry point, called from the listener when a player breaks a block.
     */
    public void handleChop(Player player, Block broken) {
        // A reload may replace the field mid-call, so one local copy keeps every check in this
        // chop on the same settings.
        WoodyCutConfig cfg = config;
        if (!cfg.enabled() || !cfg.isWorldAllowed(broken.getWorld().getName())) {
            return;
        }
        if (!player.hasPermission(PERMISSION_USE)) {
            return;
        }
        if (!isGameModeAllowed(player.getGameMode(), cfg)) {
            return;
        }
        if (!passesSneakRule(player, cfg)) {
            return;
        }
        if (!toggleStore.isEnabled(player)) {
            return;
        }
        // Nether chops need a second, separate per-player toggle on top of the general one.
        if (broken.getWorld().getEnvironment() == World.Environment.NETHER
                && !toggleStore.isNetherEnabled(player)) {
            return;
        }

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (cfg.requireAxe() && !WoodTypes.isAxe(hand.getType())) {
            return;
        }
        Material logMaterial = broken.getType();
        TreeScanner scan = scanner;
        if (!scan.canStartFell(logMaterial)) {
            return;
        }

        // Only TOO_LARGE tells the player why; other unfellable results return silently.
        ScannedTree tree = scan.scan(broken, logMaterial);
        if (tree.status() == ScannedTree.Status.TOO_LARGE) {
            player.sendActionBar(Msg.parseRaw(cfg.messages().treeTooLarge()));
            return;
        }
        if (!tree.isFellable()) {
            return;
        }

        // The slot taken here stays held until the task stops and calls release.
        if (!acquireSlot(player, cfg)) {
            player.sendActionBar(Msg.parseRaw(cfg.messages().busy()));
            return;
        }

        // The held tool type is fixed here, and the task stops if the main hand later holds a
        // different type; the reported total is the scanned log count plus one.
        FellTask task = new FellTask(plugin, this, cfg, player.getUniqueId(),
                broken.getWorld(), tree.blocks(), hand.getType(), tree.logCount() + 1);
        // Anchored on the broken block, which decides which region thread runs the task.
        plugin.getServer().getRegionScheduler().runAtFixedRate(plugin, broken.getLocation(),
                task, cfg.tickInterval(), cfg.tickInterval());
    }

    private static boolean isGameModeAllowed(GameMode mode, WoodyCutConfig cfg) {
        return switch (mode) {
            case CREATIVE -> cfg.allowInCreative();
            case ADVENTURE -> cfg.allowInAdventure();
            // Spectators are always refused.
            case SPECTATOR -> false;
            default -> true;
        };
    }

    private static boolean passesSneakRule(Player player, WoodyCutConfig cfg) {
        if (cfg.sneakRequired()) {
            return player.isSneaking();
        }
        // With sneakRequired off and sneakDisables on, a sneaking player is refused and a standing
        // one passes; with both off, everyone passes.
        return !cfg.sneakDisables() || !player.isSneaking();
    }

    /**
     * Synchronized so the check and both increments happen as one step; with a per-player limit of
     * 1, a second chop during a running fell is refused.
     */
    private synchronized boolean acquireSlot(Player player, WoodyCutConfig cfg) {
        if (activeGlobal.get() >= cfg.maxConcurrentGlobal()) {
            return false;
        }
        AtomicInteger mine = activePerPlayer.computeIfAbsent(player.getUniqueId(),
                unused -> new AtomicInteger());
        if (mine.get() >= cfg.maxConcurrentPerPlayer()) {
            return false;
        }
        mine.incrementAndGet();
        activeGlobal.incrementAndGet();
        return true;
    }

    /**
     * The per-player entry is dropped once its count reaches zero, and remove(key, value) skips it
     * if the map now holds a different counter.
     */
    synchronized void release(UUID playerId) {
        AtomicInteger mine = activePerPlayer.get(playerId);
        if (mine != null && mine.decrementAndGet() <= 0) {
            activePerPlayer.remove(playerId, mine);
        }
        // Clamp at zero so a double release can't drive the counter negative.
        activeGlobal.updateAndGet(v -> Math.max(0, v - 1));
    }

    /** Number of fells currently running. */
    public int activeFellCount() {
        return activeGlobal.get();
    }
}
