// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit.block.data;

/** The state of a block beyond its material; {@link org.bukkit.block.data.type.Leaves} for leaves. */
public interface BlockData {
}
