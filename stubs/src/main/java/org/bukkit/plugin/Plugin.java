// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    /** The name given in plugin.yml. */
    String getName();

    Server getServer();

    Logger getLogger();
}
