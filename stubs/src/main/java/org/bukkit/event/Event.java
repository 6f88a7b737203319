// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit.event;

/** Something that happened on the server, handed to every listener method that takes its type. */
public abstract class Event {
}
