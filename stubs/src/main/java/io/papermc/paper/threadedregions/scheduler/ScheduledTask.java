// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package io.papermc.paper.threadedregions.scheduler;

/** A task given to a scheduler. */
public interface ScheduledTask {
    enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY }

    /** Stops the task from running again; a run under way finishes. */
    CancelledState cancel();
}
