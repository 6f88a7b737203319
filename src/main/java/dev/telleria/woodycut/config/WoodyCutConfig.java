/*
 * Reads config.yml once, in the constructor, into final fields exposed by getters, so an instance
 * never changes after it is built. Every value has a default for a missing key. Numbers are
 * clamped to a lower bound. Enum text and the connectivity value fall back with a logged warning.
 * Material names are resolved and unknown ones dropped. Text lists fall back to built-in lines
 * when they are absent or empty. All collections end up unmodifiable, the nested Messages class
 * holds the chat texts the same way, and isWorldAllowed combines the world list and mode into one
 * yes or no.
 */
package dev.telleria.woodycut.config;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Immutable snapshot of {@code config.yml}.
 *
 * <p>The plugin holds one of these in a {@code volatile} field and swaps in a
 * fresh instance on {@code /woodycut reload}.
 *
 * <p>A missing key falls back to a compiled-in default.
 */
public final class WoodyCutConfig {

    /**
     * Decides whether worldList names the only worlds allowed (WHITELIST) or the worlds refused
     * (BLACKLIST). See isWorldAllowed.
     */
    public enum WorldMode { BLACKLIST, WHITELIST }

    /**
     * Parsed from effects.block-break-effects. Text that matches none of these constants becomes
     * SAMPLED.
     */
    public enum BreakEffects { ALL, SAMPLED, NONE }

    // --- general ---
    private final boolean enabled;

    // --- world filter ---
    private final WorldMode worldMode;
    /**
     * Holds lower-cased names, so lookups in isWorldAllowed ignore case.
     */
    private final Set<String> worldList;

    // --- trigger ---
    private final boolean requireAxe;
    private final boolean sneakDisables;
    private final boolean sneakRequired;
    private final boolean allowInCreative;
    private final boolean allowInAdventure;

    // --- detection ---
    private final boolean sameSpeciesOnly;
    private final int maxLogs;
    private final int maxLeaves;
    private final int maxRadius;
    private final int maxHeight;
    private final int minLogs;
    private final int minLeaves;
    private final boolean requireNaturalLeaves;
    private final boolean includeHugeMushrooms;
    private final boolean includeNetherFungiCanopy;
    private final boolean includeShroomlight;
    private final int leafSearchDepth;
    private final int logConnectivity;
    private final boolean respectSurvivingLogs;
    private final int trunkBandHeight;
    private final boolean breakRoots;
    private final int rootMaxDepth;
    private final int rootMaxRadius;
    /**
     * Both material sets hold only names that resolved to a real Material. They may be empty but
     * are never null.
     */
    private final Set<Material> extraLogMaterials;
    private final Set<Material> excludedLogMaterials;

    // --- felling ---
    private final int blocksPerTick;
    private final int tickInterval;
    private final int maxConcurrentPerPlayer;
    private final int maxConcurrentGlobal;
    private final boolean dropExperience;

    // --- leaves ---
    private final boolean breakLeaves;
    private final boolean leavesDropItems;
    private final boolean leavesUseTool;

    // --- durability ---
    private final boolean durabilityEnabled;
    /**
     * A double, so the per-log cost can be fractional. It is never negative after clamping.
     */
    private final double durabilityCostPerLog;
    private final int durabilityMaxTotal;
    private final boolean stopWhenToolBreaks;
    private final boolean protectLastDurabilityPoint;

    // --- protection ---
    private final boolean fireBlockBreakEvents;
    private final boolean fireEventsForLeaves;

    // --- effects ---
    private final boolean actionBar;
    private final BreakEffects blockBreakEffects;
    private final int effectSampleRate;
    private final boolean leafBreakEffects;
    private final boolean completionSound;
    /**
     * Kept as raw text. Nothing here checks that it names a real sound.
     */
    private final String completionSoundKey;
    private final float completionSoundVolume;
    private final float completionSoundPitch;

    // --- join message ---
    private final boolean joinMessageEnabled;
    /**
     * A long even though it is read with getInt. It is at least one tick.
     */
    private final long joinMessageDelayTicks;
    /**
     * Never empty: a missing or empty list in the file is replaced by the built-in join lines.
     */
    private final List<String> joinMessageLines;

    // --- help ---
    private final List<String> helpLines;

    // --- messages ---
    private final Messages messages;

    /**
     * Bad values do not stop the load. Unknown enum text and unsupported connectivity values fall
     * back with a warning, and numbers are clamped instead of rejected. No field depends on
     * another, so the order of reads does not matter.
     */
    public WoodyCutConfig(Plugin plugin, FileConfiguration fc) {
        this.enabled = fc.getBoolean("enabled", true);

        WorldMode mode;
        // Upper-casing first lets whitelist or Whitelist in the file match the constant. valueOf
        // throws for text that names no constant, and the catch turns that into BLACKLIST.
        try {
            mode = WorldMode.valueOf(fc.getString("worlds.mode", "BLACKLIST").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid worlds.mode, falling back to BLACKLIST.");
            mode = WorldMode.BLACKLIST;
        }
        this.worldMode = mode;
        // Names are lower-cased on the way in so they compare equal to the lower-cased name in
        // isWorldAllowed. Entries that differ only in case collapse into one.
        Set<String> worlds = new HashSet<>();
        for (String w : fc.getStringList("worlds.list")) {
            worlds.add(w.toLowerCase(Locale.ROOT));
        }
        // Set.copyOf gives an unmodifiable set, so callers cannot alter this snapshot.
        this.worldList = Set.copyOf(worlds);

        this.requireAxe = fc.getBoolean("trigger.require-axe", true);
        this.sneakDisables = fc.getBoolean("trigger.sneak-disables", true);
        this.sneakRequired = fc.getBoolean("trigger.sneak-required", false);
        this.allowInCreative = fc.getBoolean("trigger.allow-in-creative", false);
        this.allowInAdventure = fc.getBoolean("trigger.allow-in-adventure", false);

        this.sameSpeciesOnly = fc.getBoolean("detection.same-species-only", true);
        // Each clamp sets a floor, not a ceiling. A max-logs of 0 or -5 becomes 1, while 100000 is
        // kept as written.
        this.maxLogs = Math.max(1, fc.getInt("detection.max-logs", 2000));
        // Leaf limits may be 0. Log, radius and height limits must be at least 1.
        this.maxLeaves = Math.max(0, fc.getInt("detection.max-leaves", 6000));
        this.maxRadius = Math.max(1, fc.getInt("detection.max-radius", 20));
        this.maxHeight = Math.max(1, fc.getInt("detection.max-height", 96));
        this.minLogs = Math.max(1, fc.getInt("detection.min-logs", 2));
        this.minLeaves = Math.max(0, fc.getInt("detection.min-leaves", 4));
        this.requireNaturalLeaves = fc.getBoolean("detection.require-natural-leaves", true);
        this.includeHugeMushrooms = fc.getBoolean("detection.include-huge-mushrooms", false);
        this.includeNetherFungiCanopy = fc.getBoolean("detection.include-nether-fungi-canopy", true);
        this.includeShroomlight = fc.getBoolean("detection.include-shroomlight", true);
        this.leafSearchDepth = Math.max(1, fc.getInt("detection.leaf-search-depth", 7));
        // 6/18/26 only - any other value falls back to 18.
        int connectivity = fc.getInt("detection.log-connectivity", 26);
        if (connectivity != 6 && connectivity != 18 && connectivity != 26) {
            plugin.getLogger().warning("detection.log-connectivity must be 6, 18 or 26 - falling back to 18.");
            connectivity = 18;
        }
        this.logConnectivity = connectivity;
        this.respectSurvivingLogs = fc.getBoolean("detection.respect-surviving-logs", true);
        // Trunk band height and root depth may be 0. Root radius is at least 1.
        this.trunkBandHeight = Math.max(0, fc.getInt("detection.trunk-band-height", 3));
        this.breakRoots = fc.getBoolean("detection.break-roots", true);
        this.rootMaxDepth = Math.max(0, fc.getInt("detection.root-max-depth", 8));
        this.rootMaxRadius = Math.max(1, fc.getInt("detection.root-max-radius", 6));
        // Each list passes its own path to parseMaterials, so a warning names the list that holds
        // the bad entry.
        this.extraLogMaterials = parseMaterials(plugin, fc.getStringList("detection.extra-log-materials"),
            "detection.extra-log-materials");
        this.excludedLogMaterials = parseMaterials(plugin, fc.getStringList("detection.excluded-log-materials"),
            "detection.excluded-log-materials");

        // Throughput and concurrency values all floor at 1, so none of them can be zero or
        // negative.
        this.blocksPerTick = Math.max(1, fc.getInt("felling.blocks-per-tick", 12));
        this.tickInterval = Math.max(1, fc.getInt("felling.tick-interval", 1));
        this.maxConcurrentPerPlayer = Math.max(1, fc.getInt("felling.max-concurrent-per-player", 3));
        this.maxConcurrentGlobal = Math.max(1, fc.getInt("felling.max-concurrent-global", 40));
        this.dropExperience = fc.getBoolean("felling.drop-experience", true);

        this.breakLeaves = fc.getBoolean("leaves.break-leaves", true);
        this.leavesDropItems = fc.getBoolean("leaves.drop-items", true);
        this.leavesUseTool = fc.getBoolean("leaves.use-tool-for-drops", true);

        this.durabilityEnabled = fc.getBoolean("durability.enabled", true);
        // A negative cost becomes 0.0. max-total floors at 0, which is also its default.
        this.durabilityCostPerLog = Math.max(0.0, fc.getDouble("durability.cost-per-log", 1.0));
        this.durabilityMaxTotal = Math.max(0, fc.getInt("durability.max-total", 0));
        this.stopWhenToolBreaks = fc.getBoolean("durability.stop-when-tool-breaks", true);
        this.protectLastDurabilityPoint = fc.getBoolean("durability.protect-last-durability-point", false);

        this.fireBlockBreakEvents = fc.getBoolean("protection.fire-block-break-events", true);
        this.fireEventsForLeaves = fc.getBoolean("protection.fire-events-for-leaves", true);

        this.actionBar = fc.getBoolean("effects.action-bar", false);
        BreakEffects effects;
        try {
            // Same fallback pattern as worlds.mode: upper-case, then valueOf, and SAMPLED on
            // unknown text.
            effects = BreakEffects.valueOf(
                fc.getString("effects.block-break-effects", "SAMPLED").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid effects.block-break-effects, falling back to SAMPLED.");
            effects = BreakEffects.SAMPLED;
        }
        this.blockBreakEffects = effects;
        // At least 1, so this value is never zero.
        this.effectSampleRate = Math.max(1, fc.getInt("effects.effect-sample-rate", 5));
        this.leafBreakEffects = fc.getBoolean("effects.leaf-break-effects", false);
        this.completionSound = fc.getBoolean("effects.completion-sound", true);
        this.completionSoundKey = fc.getString("effects.completion-sound-key", "minecraft:block_wood_break");
        // Volume and pitch are read as doubles and narrowed to float, so 0.8 becomes 0.8f. No
        // range is enforced on either.
        this.completionSoundVolume = (float) fc.getDouble("effects.completion-sound-volume", 0.8);
        this.completionSoundPitch = (float) fc.getDouble("effects.completion-sound-pitch", 0.6);

        this.joinMessageEnabled = fc.getBoolean("join-message.enabled", true);
        // Read as an int, floored at 1 and widened to the long field. A configured 0 or -20
        // becomes 1 tick.
        this.joinMessageDelayTicks = Math.max(1, fc.getInt("join-message.delay-ticks", 40));
        // With join-message.lines missing or set to [], the three built-in join lines are used
        // instead.
        this.joinMessageLines = readLines(fc, "join-message.lines", DEFAULT_JOIN_LINES);

        this.helpLines = readLines(fc, "help-lines", DEFAULT_HELP_LINES);

        // Messages reads the same FileConfiguration, so its texts come from the same load as the
        // settings above.
        this.messages = new Messages(fc);
    }

    /**
     * Returns an unmodifiable copy of the file's list, or the given fallback when the list is null
     * or empty. For example, help-lines: [] yields the ten built-in help lines.
     */
    private static List<String> readLines(FileConfiguration fc, String path, List<String> fallback) {
        List<String> lines = fc.getStringList(path);
        return (lines == null || lines.isEmpty()) ? fallback : List.copyOf(lines);
    }

    /**
     * Null or blank entries are skipped without a warning. Other entries are trimmed and passed to
     * Material.matchMaterial, and any name it cannot resolve is logged with its list path and
     * skipped. For example, [" oak_log ", "", "foo"] yields {OAK_LOG} and one warning.
     */
    private static Set<Material> parseMaterials(Plugin plugin, List<String> names, String path) {
        // The EnumSet gathers results and drops duplicates before the final copy.
        Set<Material> out = EnumSet.noneOf(Material.class);
        for (String name : names) {
            if (name == null || name.isBlank()) {
                continue;
            }
            Material m = Material.matchMaterial(name.trim());
            if (m == null) {
                // The Object array fills the {0} and {1} placeholders in the log pattern with the
                // raw name and the config path.
                plugin.getLogger().log(Level.WARNING,
                    "Unknown material \"{0}\" in {1}, ignoring it.", new Object[] { name, path });
                continue;
            }
            out.add(m);
        }
        // Empty input returns the shared Set.of(). Otherwise Set.copyOf makes an unmodifiable set,
        // so callers never see the mutable EnumSet.
        return out.isEmpty() ? Set.of() : Set.copyOf(out);
    }

    /**
     * Lower-cases the name to match the stored list, then inverts membership in BLACKLIST mode.
     * With worlds.list [world_nether], BLACKLIST refuses World_Nether and allows world, while
     * WHITELIST allows only world_nether. An empty list allows every world in BLACKLIST mode and
     * none in WHITELIST mode.
     */
    public boolean isWorldAllowed(String worldName) {
        boolean listed = worldList.contains(worldName.toLowerCase(Locale.ROOT));
        return worldMode == WorldMode.WHITELIST ? listed : !listed;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean requireAxe() {
        return requireAxe;
    }

    public boolean sneakDisables() {
        return sneakDisables;
    }

    public boolean sneakRequired() {
        return sneakRequired;
    }

    public boolean allowInCreative() {
        return allowInCreative;
    }

    public boolean allowInAdventure() {
        return allowInAdventure;
    }

    public boolean sameSpeciesOnly() {
        return sameSpeciesOnly;
    }

    public int maxLogs() {
        return maxLogs;
    }

    public int maxLeaves() {
        return maxLeaves;
    }

    public int maxRadius() {
        return maxRadius;
    }

    public int maxHeight() {
        return maxHeight;
    }

    public int minLogs() {
        return minLogs;
    }

    public int minLeaves() {
        return minLeaves;
    }

    public boolean requireNaturalLeaves() {
        return requireNaturalLeaves;
    }

    public boolean includeHugeMushrooms() {
        return includeHugeMushrooms;
    }

    public boolean includeNetherFungiCanopy() {
        return includeNetherFungiCanopy;
    }

    public boolean includeShroomlight() {
        return includeShroomlight;
    }

    public int leafSearchDepth() {
        return leafSearchDepth;
    }

    public int logConnectivity() {
        return logConnectivity;
    }

    public boolean respectSurvivingLogs() {
        return respectSurvivingLogs;
    }

    public int trunkBandHeight() {
        return trunkBandHeight;
    }

    public boolean breakRoots() {
        return breakRoots;
    }

    public int rootMaxDepth() {
        return rootMaxDepth;
    }

    public int rootMaxRadius() {
        return rootMaxRadius;
    }

    public Set<Material> extraLogMaterials() {
        return extraLogMaterials;
    }

    public Set<Material> excludedLogMaterials() {
        return excludedLogMaterials;
    }

    public int blocksPerTick() {
        return blocksPerTick;
    }

    public int tickInterval() {
        return tickInterval;
    }

    public int maxConcurrentPerPlayer() {
        return maxConcurrentPerPlayer;
    }

    public int maxConcurrentGlobal() {
        return maxConcurrentGlobal;
    }

    public boolean dropExperience() {
        return dropExperience;
    }

    public boolean breakLeaves() {
        return breakLeaves;
    }

    public boolean leavesDropItems() {
        return leavesDropItems;
    }

    public boolean leavesUseTool() {
        return leavesUseTool;
    }

    public boolean durabilityEnabled() {
        return durabilityEnabled;
    }

    public double durabilityCostPerLog() {
        return durabilityCostPerLog;
    }

    public int durabilityMaxTotal() {
        return durabilityMaxTotal;
    }

    public boolean stopWhenToolBreaks() {
        return stopWhenToolBreaks;
    }

    public boolean protectLastDurabilityPoint() {
        return protectLastDurabilityPoint;
    }

    public boolean fireBlockBreakEvents() {
        return fireBlockBreakEvents;
    }

    public boolean fireEventsForLeaves() {
        return fireEventsForLeaves;
    }

    public boolean actionBar() {
        return actionBar;
    }

    public BreakEffects blockBreakEffects() {
        return blockBreakEffects;
    }

    public int effectSampleRate() {
        return effectSampleRate;
    }

    public boolean leafBreakEffects() {
        return leafBreakEffects;
    }

    public boolean completionSound() {
        return completionSound;
    }

    public String completionSoundKey() {
        return completionSoundKey;
    }

    public float completionSoundVolume() {
        return completionSoundVolume;
    }

    public float completionSoundPitch() {
        return completionSoundPitch;
    }

    public boolean joinMessageEnabled() {
        return joinMessageEnabled;
    }

    public long joinMessageDelayTicks() {
        return joinMessageDelayTicks;
    }

    public List<String> joinMessageLines() {
        return joinMessageLines;
    }

    public List<String> helpLines() {
        return helpLines;
    }

    public Messages messages() {
        return messages;
    }

    /** Configurable text blocks. Every entry is a MiniMessage string. */
    public static final class Messages {

        private final String prefix;
        private final String toggledOn;
        private final String toggledOff;
        private final String netherOn;
        private final String netherOff;
        private final String statusOn;
        private final String statusOff;
        private final String reloaded;
        private final String noPermission;
        private final String playersOnly;
        private final String usage;
        private final String felled;
        private final String toolBroke;
        private final String treeTooLarge;
        private final String busy;

        /**
         * Each text falls back to its built-in default only when its key is missing from the file.
         */
        Messages(FileConfiguration fc) {
            this.prefix = fc.getString("messages.prefix", "<dark_green>[</dark_green><green>WoodyCut</green><dark_green>]</dark_green> ");
            this.toggledOn = fc.getString("messages.toggled-on", "<green>Tree felling enabled.</green>");
            this.toggledOff = fc.getString("messages.toggled-off", "<red>Tree felling disabled.</red>");
            this.netherOn = fc.getString("messages.nether-on", "<green>Felling is on in the nether.</green>");
            this.netherOff = fc.getString("messages.nether-off", "<red>Felling is off in the nether.</red>");
            this.statusOn = fc.getString("messages.status-on", "<gray>Tree felling is currently <green>on</green>.</gray>");
            this.statusOff = fc.getString("messages.status-off", "<gray>Tree felling is currently <red>off</red>.</gray>");
            this.reloaded = fc.getString("messages.reloaded", "<green>Configuration reloaded.</green>");
            this.noPermission = fc.getString("messages.no-permission", "<red>You do not have permission to do that.</red>");
            this.playersOnly = fc.getString("messages.players-only", "<red>That command can only be used by a player.</red>");
            this.usage = fc.getString("messages.usage", "<gray>Usage: <white>/woodycut on | off | nether on | nether off | help</white></gray>");
            // The default felled text carries <logs> and <leaves> placeholders for the two counts.
            this.felled = fc.getString("messages.felled", "<green>Felled <white><logs></white> logs and <white><leaves></white> leaves.</green>");
            this.toolBroke = fc.getString("messages.tool-broke", "<red>Your axe broke - the rest of the tree is still standing.</red>");
            this.treeTooLarge = fc.getString("messages.tree-too-large", "<yellow>That tree is too big to fell in one go.</yellow>");
            this.busy = fc.getString("messages.busy", "<yellow>You already have too many trees falling right now.</yellow>");
        }

        public String prefix() { return prefix; }
        public String toggledOn() { return toggledOn; }
        public String toggledOff() { return toggledOff; }
        public String netherOn() { return netherOn; }
        public String netherOff() { return netherOff; }
        public String statusOn() { return statusOn; }
        public String statusOff() { return statusOff; }
        public String reloaded() { return reloaded; }
        public String noPermission() { return noPermission; }
        public String playersOnly() { return playersOnly; }
        public String usage() { return usage; }
        public String felled() { return felled; }
        public String toolBroke() { return toolBroke; }
        public String treeTooLarge() { return treeTooLarge; }
        public String busy() { return busy; }
    }

    // --- defaults -------------------------------------------------------

    private static final List<String> DEFAULT_JOIN_LINES = List.of(
        "<dark_green>▎</dark_green> <green><bold>WoodyCut</bold></green> <dark_gray>·</dark_gray> <gray>by treewright</gray> <dark_gray>·</dark_gray> <gray>chop the bottom of a tree and the whole thing falls.</gray>",
        "<dark_green>▎</dark_green> <gray>Hold <white><bold>SHIFT</bold></white> while breaking to fell just one block.</gray>",
        "<dark_green>▎</dark_green> <gray>Type <green>/woodycut help</green> for more.</gray>"
    );

    /**
     * Used by readLines when help-lines is missing or empty. The fourth entry holds only the bar
     * and a space, which gives a spacer row between the description and the command list.
     */
    private static final List<String> DEFAULT_HELP_LINES = List.of(
        "<dark_green>▎</dark_green> <green><bold>WoodyCut</bold></green>",
        "<dark_green>▎</dark_green> <gray>Break the bottom log of a tree with an axe and the whole tree falls,</gray>",
        "<dark_green>▎</dark_green> <gray>leaves and all. Your axe wears down one point per log, same as by hand.</gray>",
        "<dark_green>▎</dark_green> ",
        "<dark_green>▎</dark_green> <white>SHIFT + break</white> <dark_gray>-</dark_gray> <gray>fell just the one block</gray>",
        "<dark_green>▎</dark_green> <green>/woodycut off</green> <dark_gray>-</dark_gray> <gray>turn felling off for yourself</gray>",
        "<dark_green>▎</dark_green> <green>/woodycut on</green> <dark_gray>-</dark_gray> <gray>turn it back on</gray>",
        "<dark_green>▎</dark_green> <green>/woodycut nether off</green> <dark_gray>-</dark_gray> <gray>stop felling huge fungi in the nether</gray>",
        "<dark_green>▎</dark_green> <green>/woodycut nether on</green> <dark_gray>-</dark_gray> <gray>allow it again</gray>",
        "<dark_green>▎</dark_green> <gray>These are your own settings. They don't affect anyone else.</gray>"
    );
}
