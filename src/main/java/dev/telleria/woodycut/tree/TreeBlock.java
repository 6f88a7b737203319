package dev.telleria.woodycut.tree;

/** One block of a tree. */
public record TreeBlock(int x, int y, int z, boolean leaf) {

    /** Horizontal (x/z) distance squared to another column. */
    public int horizontalDistanceSquared(final int otherX, final int otherZ) {
        final int dx = this.x - otherX;
        final int dz = this.z - otherZ;
        // Squared, so no root is taken; an offset of dx 3, dz 4 gives 25.
        return dx * dx + dz * dz;
    }
}
