package dev.telleria.woodycut.fell;

import dev.telleria.woodycut.config.WoodyCutConfig;
import dev.telleria.woodycut.tree.TreeBlock;
import dev.telleria.woodycut.tree.WoodTypes;
import dev.telleria.woodycut.util.Msg;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.plugin.Plugin;

/**
 * Breaks an already-scanned tree over successive region-scheduler ticks.
 *
 * <p>Each tick handles up to {@code blocksPerTick} entries of the scanned list,
 * in list order. Entries whose chunk is not loaded, or whose block no longer
 * matches, are skipped.</p>
 */
final class FellTask implements Consumer<ScheduledTask> {

    /**
     * Only TOOL_BROKE changes what the player is told; every outcome releases the slot in the same
     * way.
     */
    private enum Stop { COMPLETED, TOOL_BROKE, TOOL_SWAPPED, DURABILITY_BUDGET, PLAYER_GONE }

    private final Plugin plugin;
    private final FellingService service;
    private final WoodyCutConfig config;
    private final UUID playerId;
    private final World world;
    private final List<TreeBlock> blocks;
    private final Material toolType;
    private final int totalLogs;

    /**
     * Advances past skipped and cancelled entries too, so no entry is ever retried and the fell
     * always ends once every entry has been visited.
     */
    private int index;
    private int logsBroken;
    private int leavesBroken;
    private int durabilitySpent;
    /**
     * Holds the fractional cost below one point that is carried between logs.
     */
    private double durabilityCarry;
    private int effectCounter;
    private boolean toolBroken;
    /**
     * Guards stop(), so the service slot is released at most once per task.
     */
    private boolean finished;

    FellTask(Plugin plugin, FellingService service, WoodyCutConfig config, UUID playerId,
             World world, List<TreeBlock> blocks, Material toolType, int totalLogs) {
        this.plugin = plugin;
        this.service = service;
        this.config = config;
        this.playerId = playerId;
        this.world = world;
        this.blocks = blocks;
        this.toolType = toolType;
        this.totalLogs = totalLogs;
    }

    @Override
    public void accept(ScheduledTask task) {
        // A run that happens after stop() must not break blocks for a slot that was already
        // released.
        if (finished) {
            task.cancel();
            return;
        }

        Player player = plugin.getServer().getPlayer(playerId);
        // A null player suppresses every message and sound in stop().
        if (player == null || !player.isOnline() || !world.equals(player.getWorld())) {
            stop(task, null, Stop.PLAYER_GONE);
            return;
        }

        // The item in hand is checked against the original tool type; once the
        // tool has broken, an empty hand is expected and no longer stops the fell.
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!toolBroken && hand.getType() != toolType) {
            stop(task, player, Stop.TOOL_SWAPPED);
            return;
        }
        // Copy taken before this tick's durability is spent; used as the drop tool.
        ItemStack tool = hand.clone();

        int rate = config.blocksPerTick();
        // done counts visited entries, not broken blocks. With blocksPerTick 3, a tick with two
        // skipped entries breaks at most one block.
        for (int done = 0; done < rate && index < blocks.size(); done++) {
            TreeBlock entry = blocks.get(index++);

            // Skip blocks in unloaded chunks.
            if (!world.isChunkLoaded(entry.x() >> 4, entry.z() >> 4)) {
                continue;
            }

            Block target = world.getBlockAt(entry.x(), entry.y(), entry.z());
            // Re-check: something else may have broken it since the scan.
            if (!stillMatches(target.getType(), entry.leaf())) {
                continue;
            }

            // Durability is charged per log, not per block.
            boolean damage = !entry.leaf() && !toolBroken
                    && config.durabilityEnabled() && config.durabilityCostPerLog() > 0;
            if (damage) {
                // Items without durability report Integer.MAX_VALUE and never stop here. The check
                // runs before the carry, so a log that would cost zero points still stops the
                // fell.
                if (config.protectLastDurabilityPoint() && remainingDurability(hand) <= 1) {
                    stop(task, player, Stop.DURABILITY_BUDGET);
                    return;
                }
                if (config.durabilityMaxTotal() > 0
                        && durabilitySpent >= config.durabilityMaxTotal()) {
                    stop(task, player, Stop.DURABILITY_BUDGET);
                    return;
                }

                // The log is broken first, with the copy taken at the start of the tick, so a
                // break that a protection plugin cancels costs no durability and is not counted.
                if (!breakBlock(target, player, tool, false)) {
                    continue;
                }
                logsBroken++;
                hand = spendDurability(player, hand);
                // An air result means this damage broke the tool.
                if (hand.getType().isAir()) {
                    toolBroken = true;
                    if (config.stopWhenToolBreaks()) {
                        stop(task, player, Stop.TOOL_BROKE);
                        return;
                    }
                    // Once toolBroken is set, later logs cost no durability and the hand type is
                    // no longer checked.
                }
                continue;
            }

            if (breakBlock(target, player, tool, entry.leaf())) {
                if (entry.leaf()) {
                    leavesBroken++;
                } else {
                    logsBroken++;
                }
            }
        }

        // An empty block list completes on the first run.
        if (index >= blocks.size()) {
            stop(task, player, Stop.COMPLETED);
        }
    }

    /**
     * Spends enough durability for the wood cut so far.
     *
     * <p>Accumulates fractional points and applies whole ones, so costs below
     * 1.0 still produce real wear -- 0.2 points/log means one point every five
     * logs.</p>
     */
    private ItemStack spendDurability(Player player, ItemStack hand) {
        // At 0.4 per log the carry goes 0.4, 0.8, 1.2. That third log spends 1 point and leaves
        // 0.2.
        durabilityCarry += config.durabilityCostPerLog();
        int points = (int) durabilityCarry;
        if (points <= 0) {
            return hand;
        }
        durabilityCarry -= points;

        // The carry is reduced before this clamp, so any clamped-off points are dropped. With a
        // cap of 10 and 9 spent, 3 points become 1.
        if (config.durabilityMaxTotal() > 0) {
            points = Math.min(points, config.durabilityMaxTotal() - durabilitySpent);
        }
        if (points <= 0) {
            return hand;
        }

        ItemStack result = hand.damage(points, player);
        durabilitySpent += points;
        // The damaged stack is written back so the inventory and the returned hand stay in step.
        player.getInventory().setItemInMainHand(result);
        return result;
    }

    /**
     * Breaks one block, optionally firing a {@link BlockBreakEvent} first so
     * protection plugins can cancel it. Returns {@code false} if the event was
     * cancelled.
     */
    private boolean breakBlock(Block target, Player player, ItemStack tool, boolean leaf) {
        boolean drops = !leaf || config.leavesDropItems();

        if (config.fireBlockBreakEvents() && (!leaf || config.fireEventsForLeaves())) {
            BlockBreakEvent event = new BlockBreakEvent(target, player);
            event.setDropItems(drops);
            // The finally block clears the thread flag even if a listener throws, so later breaks
            // on this thread are not tagged.
            InternalBreak.enter();
            try {
                plugin.getServer().getPluginManager().callEvent(event);
            } finally {
                InternalBreak.exit();
            }
            if (event.isCancelled()) {
                return false;
            }
            // A plugin may remove drops via the event to deliver loot directly.
            drops = event.isDropItems();
        }

        boolean effects = shouldPlayBreakEffect(leaf);
        if (drops) {
            // Unless leavesUseTool is set, leaves break with no tool, so the axe's properties
            // don't shape their drops.
            target.breakNaturally(leaf && !config.leavesUseTool() ? null : tool,
                    effects, config.dropExperience());
        } else {
            // This path plays no effects and does not apply physics updates to neighbours.
            target.setType(Material.AIR, false);
        }
        return true;
    }

    private boolean shouldPlayBreakEffect(boolean leaf) {
        WoodyCutConfig.BreakEffects mode = config.blockBreakEffects();
        if (mode == WoodyCutConfig.BreakEffects.NONE) {
            return false;
        }
        if (leaf && !config.leafBreakEffects()) {
            return false;
        }
        if (mode == WoodyCutConfig.BreakEffects.ALL) {
            return true;
        }

        // SAMPLED: play only every Nth effect.
        return effectCounter++ % config.effectSampleRate() == 0;
    }

    private boolean stillMatches(Material current, boolean leaf) {
        if (leaf) {
            return WoodTypes.isVanillaLeaf(current) || WoodTypes.isNetherWart(current)
                    || WoodTypes.isShroomlight(current)
                    || WoodTypes.isMushroomCap(current);
        }
        // Re-applies the scanner's exclusion at break time too.
        if (config.excludedLogMaterials().contains(current)) {
            return false;
        }
        return WoodTypes.isVanillaLog(current) || WoodTypes.isMushroomStem(current)
                || WoodTypes.isRoot(current) || config.extraLogMaterials().contains(current);
    }

    /** Remaining durability points, or {@code Integer.MAX_VALUE} for items without durability. */
    private int remainingDurability(ItemStack stack) {
        int max = stack.getType().getMaxDurability();
        if (max <= 0) {
            return Integer.MAX_VALUE;
        }
        if (stack.getItemMeta() instanceof Damageable damageable) {
            return max - damageable.getDamage();
        }
        return Integer.MAX_VALUE;
    }

    private void stop(ScheduledTask task, Player player, Stop outcome) {
        if (finished) {
            return;
        }
        // The slot is released before any messaging, so a failure below cannot keep it held.
        finished = true;
        task.cancel();
        service.release(playerId);

        if (player == null) {
            return;
        }
        WoodyCutConfig.Messages messages = config.messages();
        if (outcome == Stop.TOOL_BROKE) {
            player.sendMessage(Msg.parse(messages.prefix(), messages.toolBroke()));
        }
        // The total is the count passed in at start, not the number actually broken.
        if (config.actionBar() && (logsBroken > 0 || leavesBroken > 0)) {
            player.sendActionBar(Msg.parseRaw(messages.felled(),
                    "logs", Integer.toString(logsBroken),
                    "leaves", Integer.toString(leavesBroken),
                    "total", Integer.toString(totalLogs)));
        }
        if (config.completionSound() && logsBroken > 0) {
            playCompletionSound(player);
        }
    }

    private void playCompletionSound(Player player) {
        try {
            player.playSound(Sound.sound(Key.key(config.completionSoundKey()),
                    Sound.Source.BLOCK,
                    config.completionSoundVolume(),
                    config.completionSoundPitch()));
        } catch (Throwable t) {
            plugin.getLogger().log(Level.WARNING,
                    "Invalid effects.completion-sound-key \""
                            + config.completionSoundKey() + "\": " + t.getMessage());
        }
    }
}
