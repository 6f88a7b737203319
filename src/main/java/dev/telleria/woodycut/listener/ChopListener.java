/*
 * Forwards uncancelled block breaks to the felling service with the breaking player and block,
 * skipping breaks the service reports as its own.
 */
package dev.telleria.woodycut.listener;

import dev.telleria.woodycut.fell.FellingService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

/**
 * Hands player block breaks to the felling service, ignoring breaks made by the service itself.
 */
public final class ChopListener implements Listener {

    private final FellingService fellingService;

    public ChopListener(final FellingService fellingService) {
        this.fellingService = fellingService;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(final BlockBreakEvent event) {
        // Breaks flagged by FellingService.isInternalBreak are not passed on, so only other breaks
        // reach handleChop.
        if (FellingService.isInternalBreak()) {
            return;
        }
        this.fellingService.handleChop(event.getPlayer(), event.getBlock());
    }
}
