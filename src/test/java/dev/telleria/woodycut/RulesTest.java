/*
 * Checks, one rule at a time, the settings and conditions that decide whether and how a tree
 * falls. These cover world lists, log connectivity, excluded materials, the game mode, sneak and
 * axe gates, tree shape, rival trunks, mangrove roots, pacing, durability, cancelled breaks and
 * message placeholders. A case usually starts its own server through start, with a config snippet
 * written before the plugin loads and alice holding an item beside an oak at 0, 0. It then breaks
 * the bottom log through fell and compares the counted box against STANDING or FELLED. Comparisons
 * go by prefix because a count line also lists every drop so far.
 */
package dev.telleria.woodycut;

import static dev.telleria.woodycut.TestServer.count;
import static dev.telleria.woodycut.TestServer.oak;
import static dev.telleria.woodycut.TestServer.player;
import static dev.telleria.woodycut.TestServer.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.GameMode;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: config fallbacks, trigger gates, tree detection and the fell itself. */
class RulesTest {
    @TempDir
    Path folder;
    /**
     * Numbers the subfolders server0, server1 and so on, so every start within one test gets its
     * own plugins folder and config.
     */
    private int servers;

    /** A server in a fresh folder with alice holding the item in world, next to an oak at 0, 0. */
    private TestServer start(String config, String item) throws Exception {
        TestServer s = new TestServer(folder.resolve("server" + servers++), config);
        s.run(player("alice", "world", item));
        s.run(oak(0, 0));
        return s;
    }

    /** Breaks the oak's bottom log and returns what stands in its box afterwards. */
    private static String fell(TestServer s) {
        s.run("break alice 0 64 0", "wait 20");
        return s.run(count(0, 0));
    }

    /**
     * No fell happened: only the broken bottom log is gone, and 5 of the 6 logs and all 97 leaves
     * remain.
     */
    private static final String STANDING = "[count] OAK_LOG 5, OAK_LEAVES 97;";
    /**
     * The box is empty; what follows the semicolon is the list of drops.
     */
    private static final String FELLED = "[count] nothing;";

    @Test
    void worldListIsMatchedWithoutCaseAndAnInvalidModeFallsBackToBlacklist() throws Exception {
        // Written in capitals, WORLD_NETHER still matches world_nether, so in whitelist mode only
        // the nether fells.
        TestServer whitelist = start("worlds:\n  mode: whitelist\n  list: [WORLD_NETHER]\n", "IRON_AXE");
        // sometimes is no mode, so this falls back to blacklist; with world listed, it ends the
        // same way as the whitelist.
        TestServer invalid = start("worlds:\n  mode: sometimes\n  list: [world]\n", "IRON_AXE");
        // run discards what was printed while the server started, so reload is run to print the
        // warning again where it can be read.
        assertTrue(invalid.run("woodycut reload").startsWith(
                "[WoodyCut] WARNING: Invalid worlds.mode, falling back to BLACKLIST.\n"));
        // On both servers the overworld oak stands and bob's oak in the nether falls.
        for (TestServer s : new TestServer[] {whitelist, invalid}) {
            assertTrue(fell(s).startsWith(STANDING));
            s.run(player("bob", "world_nether", "IRON_AXE"));
            s.run(tree("world_nether", 0, 0, "OAK_LOG", "OAK_LEAVES"));
            s.run("break bob 0 64 0", "wait 20");
            assertTrue(s.run("count world_nether -2 64 -2 2 70 2").startsWith(FELLED));
        }
    }

    @Test
    void logConnectivityOutsideSixEighteenOrTwentySixFallsBackToEighteen() throws Exception {
        // The log at 1,70,1 is offset by 1 on all three axes from the top log at 0,69,0, so it
        // meets the trunk only at a corner: it is a 26-neighbour, but not an 18- or 6-neighbour.
        String branch = "fill world 1 70 1 1 70 1 OAK_LOG";
        String branchBox = "count world 1 70 1 1 70 1";
        TestServer full = start(null, "IRON_AXE");
        full.run(branch);
        fell(full);
        // The default setting reaches the corner log, so it falls with the tree.
        assertTrue(full.run(branchBox).startsWith(FELLED));

        TestServer invalid = start("detection:\n  log-connectivity: 7\n", "IRON_AXE");
        assertTrue(invalid.run("woodycut reload").startsWith(
                "[WoodyCut] WARNING: detection.log-connectivity must be 6, 18 or 26 - falling back to 18.\n"));
        invalid.run(branch);
        fell(invalid);
        // Under the fallback of 18 the corner log is not connected, so it stays.
        assertTrue(invalid.run(branchBox).startsWith("[count] OAK_LOG 1;"));
    }

    @Test
    void anUnknownMaterialNameIsDroppedAndTheOthersKept() throws Exception {
        // oak_log still takes effect although the entry before it is unknown, so the oak is not
        // detected as a tree and stands.
        TestServer s = start("detection:\n  excluded-log-materials: [no_such_log, oak_log]\n", "IRON_AXE");
        assertTrue(s.run("woodycut reload").startsWith(
                "[WoodyCut] WARNING: Unknown material \"no_such_log\" in detection.excluded-log-materials, ignoring it.\n"));
        assertTrue(fell(s).startsWith(STANDING));
    }

    @Test
    void gameModeSneakAndAxeRulesDecideWhoFells() throws Exception {
        TestServer creative = start(null, "IRON_AXE");
        creative.server.player("alice").setGameMode(GameMode.CREATIVE);
        // By default a creative player does not fell.
        assertTrue(fell(creative).startsWith(STANDING));

        String allowed = "trigger:\n  allow-in-creative: true\n  allow-in-adventure: true\n";
        TestServer spectator = start(allowed, "IRON_AXE");
        spectator.server.player("alice").setGameMode(GameMode.SPECTATOR);
        // Spectator stays shut out even when creative and adventure are allowed.
        assertTrue(fell(spectator).startsWith(STANDING));
        TestServer creativeAllowed = start(allowed, "IRON_AXE");
        creativeAllowed.server.player("alice").setGameMode(GameMode.CREATIVE);
        assertTrue(fell(creativeAllowed).startsWith(FELLED));

        TestServer standing = start("trigger:\n  sneak-required: true\n", "IRON_AXE");
        // With sneak-required on, a standing player does not fell, while the sneaking one below
        // does.
        assertTrue(fell(standing).startsWith(STANDING));
        TestServer sneaking = start("trigger:\n  sneak-required: true\n", "IRON_AXE");
        sneaking.run("sneak alice on");
        assertTrue(fell(sneaking).startsWith(FELLED));

        // With require-axe off even a stick fells.
        assertTrue(fell(start("trigger:\n  require-axe: false\n", "STICK")).startsWith(FELLED));
    }

    @Test
    void onlyTheBrokenBlockBreaksWithoutAnAxeWhileSneakingOrWithoutATree() throws Exception {
        // A stick is no axe, so only the broken log goes.
        assertTrue(fell(start(null, "STICK")).startsWith(STANDING));

        TestServer sneaking = start(null, "IRON_AXE");
        sneaking.run("sneak alice on");
        // Sneaking stops the fell when sneak-required is left at its default.
        assertTrue(fell(sneaking).startsWith(STANDING));

        TestServer placed = start(null, "IRON_AXE");
        // The persistent flag marks the leaves as placed by a player. The second fill puts back
        // the trunk logs that the leaf fill covered, and with only such leaves around it the trunk
        // is not taken for a tree.
        placed.run("fill world -2 67 -2 2 70 2 OAK_LEAVES persistent", "fill world 0 64 0 0 69 0 OAK_LOG");
        assertTrue(fell(placed).startsWith(STANDING));

        TestServer pile = start(null, "IRON_AXE");
        // At x 10 stands a six-log column with 3 leaves beside its top; at x 20 a single log with
        // 9 leaves over and beside it.
        pile.run("fill world 10 64 0 10 69 0 OAK_LOG", "fill world 9 69 1 11 69 1 OAK_LEAVES");
        pile.run("fill world 20 64 0 20 64 0 OAK_LOG", "fill world 19 64 1 21 66 1 OAK_LEAVES");
        pile.run("break alice 10 64 0", "break alice 20 64 0", "wait 20");
        // Neither pile fells: the x 10 column keeps its 5 other logs and 3 leaves.
        assertTrue(pile.run("count world 9 64 0 11 69 1").startsWith("[count] OAK_LOG 5, OAK_LEAVES 3;"));
        // At x 20 only the single log went, and all 9 leaves stay.
        assertTrue(pile.run("count world 19 64 0 21 66 1").startsWith("[count] OAK_LEAVES 9;"));
        // A fourth leaf above the column's top log is enough for the next break, at y 65, to fell
        // the rest together with its leaves.
        pile.run("fill world 10 70 0 10 70 0 OAK_LEAVES", "break alice 10 65 0", "wait 20");
        assertTrue(pile.run("count world 9 64 0 11 70 1").startsWith(FELLED));

        TestServer big = start("detection:\n  max-logs: 5\n", "IRON_AXE");
        // The six-log oak exceeds max-logs 5, so the refusal is printed by the break itself,
        // before any tick passes.
        assertEquals("[alice action bar] That tree is too big to fell in one go.\n", big.run("break alice 0 64 0"));
        // The refused tree still lost its broken bottom log, as STANDING expects.
        assertTrue(big.run("wait 20", count(0, 0)).startsWith(STANDING));
    }

    @Test
    void aRivalTrunkAndTheLeavesNearerToItAreLeftStanding() throws Exception {
        TestServer s = start(null, "IRON_AXE");
        // Leaves from x 0 to 4 cover a second trunk at x 2; the later fills put both trunks back
        // through them.
        s.run("fill world 0 67 -2 4 70 2 OAK_LEAVES", "fill world 2 64 0 2 69 0 OAK_LOG", "fill world 0 64 0 0 69 0 OAK_LOG");
        // The log at 1,68,1 touches both trunks along an edge, at 0,68,0 and at 2,68,0.
        s.run("fill world 1 68 1 1 68 1 OAK_LOG", "break alice 0 64 0", "wait 20");
        assertTrue(s.run("count world 0 64 0 0 69 0").startsWith(FELLED));
        // The rival's 6 logs plus the shared log make 7, and the 8 leaves in this box survive with
        // them.
        assertTrue(s.run("count world 1 64 0 2 69 1").startsWith("[count] OAK_LOG 7, OAK_LEAVES 8;"));
        // All 2 × 4 × 5 = 40 leaves beyond the rival stay.
        assertTrue(s.run("count world 3 67 -2 4 70 2").startsWith("[count] OAK_LEAVES 40;"));
        // Leaves on the far side of the broken trunk, away from the rival, fall.
        assertTrue(s.run("count world -2 67 -2 -1 70 0").startsWith(FELLED));
    }

    @Test
    void mangroveRootsBelowTheTrunkFallWithinTheRootDepth() throws Exception {
        TestServer s = start(null, "IRON_AXE");
        s.run(tree("world", 10, 0, "MANGROVE_LOG", "MANGROVE_LEAVES"));
        // Three wide and ten deep: 30 roots under the trunk, from y 54 to 63.
        s.run("fill world 9 54 0 11 63 0 MANGROVE_ROOTS");
        s.run("break alice 10 64 0", "wait 20");
        // 6 of the 30 roots remain, so 24 fell.
        assertTrue(s.run("count world 8 54 -2 12 70 2").startsWith("[count] MANGROVE_ROOTS 6;"));
        // 30 = 1 for the broken log + 5 felled logs + 24 fallen roots, so each root wears the axe
        // as a log does.
        assertEquals("[alice hand] IRON_AXE damage 30\n", s.run("hand alice"));
    }

    @Test
    void aFellBreaksTheConfiguredBlocksPerTickAndHoldsOneSlotUntilItEnds() throws Exception {
        TestServer s = start("felling:\n  blocks-per-tick: 4\n  max-concurrent-per-player: 1\n", "IRON_AXE");
        s.run(oak(10, 0));
        // After one tick at 4 blocks per tick, logs went from 5 to 2 and leaves from 97 to 96: 3
        // logs and 1 leaf, 4 blocks in all.
        s.run("break alice 0 64 0", "wait 1");
        assertTrue(s.run(count(0, 0)).startsWith("[count] OAK_LOG 2, OAK_LEAVES 96;"));
        // The first fell still holds alice's only slot, so the break on the second tree is refused
        // at once.
        assertEquals("[alice action bar] You already have too many trees falling right now.\n",
                s.run("break alice 10 64 0"));
        // The 102 blocks at 4 a tick need 26 ticks, so 30 ticks are enough to end the first fell
        // and free the slot.
        s.run("wait 30");
        // The refused break still took the log at y 64, so this try breaks y 65.
        s.run("break alice 10 65 0", "wait 30");
        assertTrue(s.run(count(10, 0)).startsWith(FELLED));
    }

    @Test
    void durabilityIsSpentPerLogWithinItsLimits() throws Exception {
        TestServer half = start("durability:\n  cost-per-log: 0.5\n", "IRON_AXE");
        fell(half);
        // 5 felled logs at 0.5 each come to 2.5; together with the 1 from the break, the axe shows
        // damage 3.
        assertEquals("[alice hand] IRON_AXE damage 3\n", half.run("hand alice"));

        TestServer capped = start("durability:\n  max-total: 2\n", "IRON_AXE");
        // max-total 2 ends the fell after two logs, so 3 of the 5 remain.
        assertTrue(fell(capped).startsWith("[count] OAK_LOG 3,"));
        // 1 from the break plus the 2-point cap.
        assertEquals("[alice hand] IRON_AXE damage 3\n", capped.run("hand alice"));

        // A 2 × 2 trunk 10 high (40 logs, y 64 to 73) under an 8 × 6 × 8 block of leaves, more
        // logs than a golden axe's 32 durability.
        String[] thick = {"fill world 7 70 7 14 75 14 OAK_LEAVES", "fill world 10 64 10 11 73 11 OAK_LOG",
            "break alice 10 64 10", "wait 20"};
        String thickBox = "count world 10 64 10 11 73 11";
        TestServer guarded = start("durability:\n  protect-last-durability-point: true\n", "GOLDEN_AXE");
        guarded.run(thick);
        // 31 logs are gone and the damage is 31, so the fell stopped one point short of breaking
        // the axe.
        assertTrue(guarded.run(thickBox).startsWith("[count] OAK_LOG 9;"));
        assertEquals("[alice hand] GOLDEN_AXE damage 31\n", guarded.run("hand alice"));

        TestServer broken = start(null, "GOLDEN_AXE");
        // Without the guard, the 32nd point breaks the axe and the fell stops with this message.
        assertTrue(broken.run(thick).contains(
                "[alice] [WoodyCut] Your axe broke - the rest of the tree is still standing.\n"));
        // 32 logs are gone and 8 are left, and the hand is now empty.
        assertTrue(broken.run(thickBox).startsWith("[count] OAK_LOG 8;"));
        assertEquals("[alice hand] AIR\n", broken.run("hand alice"));

        TestServer onward = start("durability:\n  stop-when-tool-breaks: false\n", "GOLDEN_AXE");
        onward.run(thick);
        // With stop-when-tool-breaks off, the fell goes on after the axe breaks and takes all 40
        // logs.
        assertTrue(onward.run(thickBox).startsWith(FELLED));
    }

    @Test
    void aSwappedToolACancelledBreakAndLeafDropsAreHonoured() throws Exception {
        TestServer swapped = start("felling:\n  blocks-per-tick: 1\n", "IRON_AXE");
        // At one block per tick, the axe is swapped for a stick after the first tick, and the fell
        // stops there.
        swapped.run("break alice 0 64 0", "wait 1", "give alice STICK", "wait 20");
        // The 6 logs less the broken one and the one felled in the first tick leave 4; no leaf had
        // been reached.
        assertTrue(swapped.run(count(0, 0)).startsWith("[count] OAK_LOG 4, OAK_LEAVES 97;"));

        TestServer protectedLog = start(null, "IRON_AXE");
        // Cancels every break event at y 66; it is registered with a null plugin, which this test
        // server accepts.
        protectedLog.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void protect(BlockBreakEvent event) {
                event.setCancelled(event.getBlock().getY() == 66);
            }
        }, null);
        // Only the log at y 66 is left: the fell asks for each block in turn, skips the refused
        // one and still takes the rest.
        assertTrue(fell(protectedLog).startsWith("[count] OAK_LOG 1;"));

        TestServer noLeafDrops = start("leaves:\n  drop-items: false\n", "IRON_AXE");
        // With leaf drops off, the 6 logs are the only drops, though the leaves are still removed.
        assertEquals("[count] nothing; dropped OAK_LOG 6\n", fell(noLeafDrops));
    }

    @Test
    void theFelledMessageFillsItsPlaceholders() throws Exception {
        // The <red> tags do not reach the plain text; <logs> becomes the 5 felled logs and <total>
        // becomes 6, which counts the broken one.
        TestServer s = start("effects:\n  action-bar: true\nmessages:\n  felled: \"<red><logs>/<total></red> logs, <leaves> leaves\"\n",
                "IRON_AXE");
        assertTrue(s.run("break alice 0 64 0", "wait 20").contains("[alice action bar] 5/6 logs, 97 leaves\n"));
    }
}
