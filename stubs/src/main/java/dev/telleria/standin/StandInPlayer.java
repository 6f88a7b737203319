// Stand-in server, not the real Paper server: a player driven from the console (see README.md).
package dev.telleria.standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** What the player is sent is printed on the server's console, behind the player's name. */
final class StandInPlayer implements Player {
    private final StandInServer server;
    final String name;
    private final UUID id;
    private final Map<NamespacedKey, Object> data = new HashMap<>();
    StandInWorld world;
    boolean online;
    boolean op;
    boolean sneaking;
    private GameMode gameMode = GameMode.SURVIVAL;
    private ItemStack hand = new ItemStack(Material.AIR);

    private final PlayerInventory inventory = new PlayerInventory() {
        @Override
        public ItemStack getItemInMainHand() {
            return hand;
        }

        @Override
        public void setItemInMainHand(ItemStack item) {
            hand = item == null ? new ItemStack(Material.AIR) : item;
        }
    };

    private final PersistentDataContainer container = new PersistentDataContainer() {
        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getComplexType().cast(data.get(key));
        }

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            data.put(key, type.getComplexType().cast(value));
        }
    };

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        // An offline-mode server derives the id from the name.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    @Override
    public boolean hasPermission(String permission) {
        // In this stub an op gets every node, even one whose plugin.yml default is false, and a
        // non-op gets only nodes defaulting to true, so a "not op" default is never granted; in
        // Bukkit a false default is withheld from ops as well, and "not op" grants the node to
        // non-ops.
        return server.permitted(permission, op);
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + name + "] " + StandInServer.plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        server.print("[" + name + " action bar] " + StandInServer.plain(message));
    }

    @Override
    public void playSound(Sound sound) {
        server.print("[" + name + " sound] " + sound.name().asString());
    }
}
