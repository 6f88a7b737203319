// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks that belong to no region of a world, on the server's ticks. */
public interface GlobalRegionScheduler {
    /** Runs the task once, that many ticks (at least one) from now. */
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);
}
