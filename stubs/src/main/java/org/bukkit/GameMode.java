// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
