/*
 * Greets each joining player with the configured join message lines after a configured tick delay,
 * doing nothing when the join message is disabled.
 */
package dev.telleria.woodycut.listener;

import dev.telleria.woodycut.WoodyCutPlugin;
import dev.telleria.woodycut.util.Msg;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Sends the configured join message lines to joining players after a configurable delay.
 */
public final class JoinListener implements Listener {

    private final WoodyCutPlugin plugin;

    public JoinListener(final WoodyCutPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event) {
        if (!this.plugin.config().joinMessageEnabled()) {
            return;
        }
        final Player player = event.getPlayer();
        // The enabled flag and delay are read at join time, but the lines are read only when the
        // delayed task runs.
        this.plugin.getServer().getGlobalRegionScheduler().runDelayed(this.plugin, task -> {
            // The player may have left during the delay, so the message is dropped then.
            if (!player.isOnline()) {
                return;
            }
            for (final String line : this.plugin.config().joinMessageLines()) {
                player.sendMessage(Msg.parseRaw(line));
            }
        }, this.plugin.config().joinMessageDelayTicks());
    }
}
