// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** Runs tasks on the ticks of the region that holds a location. */
public interface RegionScheduler {
    /** Runs the task after the initial delay, then every period ticks until it is cancelled. */
    ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task,
                                 long initialDelayTicks, long periodTicks);
}
