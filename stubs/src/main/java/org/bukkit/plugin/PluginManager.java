// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every {@link org.bukkit.event.EventHandler} method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Hands the event to each registered handler of its type, by priority. */
    void callEvent(Event event);
}
