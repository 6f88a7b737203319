package dev.telleria.woodycut.tree;

import java.util.List;

/**
 * The result of scanning for a tree: either an {@code OK} tree, or one rejected as
 * {@code NOT_A_TREE}/{@code TOO_LARGE}.
 */
public record ScannedTree(
        ScannedTree.Status status,
        String species,
        List<TreeBlock> blocks,
        int logCount,
        int leafCount
) {

    public enum Status {
        OK, NOT_A_TREE, TOO_LARGE
    }

    /**
     * Failed scans share these instances, with an empty species and no blocks.
     */
    private static final ScannedTree NOT_A_TREE =
            new ScannedTree(Status.NOT_A_TREE, "", List.of(), 0, 0);
    private static final ScannedTree TOO_LARGE =
            new ScannedTree(Status.TOO_LARGE, "", List.of(), 0, 0);

    public static ScannedTree notATree() {
        return NOT_A_TREE;
    }

    public static ScannedTree tooLarge() {
        return TOO_LARGE;
    }

    /**
     * Whether this scan result came back fellable, i.e. a real tree that can be felled.
     *
     * <p>Failed scans ({@link Status#NOT_A_TREE}, {@link Status#TOO_LARGE}) map to
     * {@link #notATree()} / {@link #tooLarge()} with empty block lists, so this checks both that the
     * status is {@link Status#OK} and that there is something to fell.
     *
     * @return {@code true} if the tree is fellable
     */
    public boolean isFellable() {
        // An OK status alone is not enough, because an OK scan with an empty block list has
        // nothing to fell.
        return this.status == Status.OK && !this.blocks.isEmpty();
    }
}
