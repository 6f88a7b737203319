/*
 * Stores two per-player switches, general felling and felling in the Nether, as bytes in each
 * player's persistent data container. The keys are namespaced to the plugin, so the values stay
 * with the player's saved data.
 */
package dev.telleria.woodycut.util;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class ToggleStore {
    private final NamespacedKey enabledKey;
    private final NamespacedKey netherKey;

    public ToggleStore(Plugin plugin) {
        this.enabledKey = new NamespacedKey(plugin, "fell_enabled");
        this.netherKey = new NamespacedKey(plugin, "fell_in_nether");
    }

    public boolean isEnabled(Player player) {
        return read(player, enabledKey);
    }

    public void setEnabled(Player player, boolean enabled) {
        write(player, enabledKey, enabled);
    }

    public boolean isNetherEnabled(Player player) {
        return read(player, netherKey);
    }

    public void setNetherEnabled(Player player, boolean enabled) {
        write(player, netherKey, enabled);
    }

    // Missing value counts as enabled
    private boolean read(Player player, NamespacedKey key) {
        Byte value = player.getPersistentDataContainer().get(key, PersistentDataType.BYTE);
        // Any nonzero byte reads as true, so only an explicitly written 0 disables a toggle.
        return value == null || value != 0;
    }

    private void write(Player player, NamespacedKey key, boolean enabled) {
        // Writes 1 or 0, replacing any earlier value under the same key.
        player.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) (enabled ? 1 : 0));
    }
}
