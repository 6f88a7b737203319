// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;

public interface Player extends CommandSender, LivingEntity {
    UUID getUniqueId();

    boolean isOnline();

    World getWorld();

    PlayerInventory getInventory();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    boolean isSneaking();

    /** Data that plug-ins keep on the player under their own keys. */
    PersistentDataContainer getPersistentDataContainer();
}
