package dev.telleria.woodycut.fell;

/**
 * Tags the current thread while WoodyCut is dispatching its own BlockBreakEvent,
 * so listeners can tell those breaks apart through
 * FellingService.isInternalBreak().
 */
final class InternalBreak {
    /**
     * The flag is per thread, so a dispatch on one region thread never tags breaks on another.
     */
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);

    private InternalBreak() {
    }

    static void enter() {
        ACTIVE.set(true);
    }

    static void exit() {
        ACTIVE.set(false);
    }

    static boolean isActive() {
        return ACTIVE.get();
    }
}
