// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit.event;

/** An event that a listener can cancel, so that what it tells of does not happen. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
