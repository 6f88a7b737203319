// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** A player or the console: receives messages as an Adventure audience. */
public interface CommandSender extends Audience {
    boolean hasPermission(String permission);
}
