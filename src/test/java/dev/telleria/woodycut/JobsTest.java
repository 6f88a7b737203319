/*
 * Drives each user-facing job of WoodyCut end to end through TestServer console lines and checks
 * the exact text printed back. The jobs covered are writing the config on first start, felling a
 * tree from its bottom log, the per-player on and off toggle, the nether toggle, help, reload
 * permission, tab completion and the delayed join message. TestServer.run clears its buffer before
 * each call, so an assertion sees only the output of the lines passed to that call. A second
 * TestServer on the same folder starts from whatever config the first one left there.
 */
package dev.telleria.woodycut;

import static dev.telleria.woodycut.TestServer.count;
import static dev.telleria.woodycut.TestServer.oak;
import static dev.telleria.woodycut.TestServer.player;
import static dev.telleria.woodycut.TestServer.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, each run as a user runs it from the stand-in server's console. */
class JobsTest {
    /**
     * JUnit fills this with a new empty directory for each test, used as the server's working
     * folder with plugins/WoodyCut/config.yml below it.
     */
    @TempDir
    Path folder;

    @Test
    void startWritesTheConfigOnceAndKeepsAnEditedOne() throws Exception {
        // A null config writes nothing beforehand, so the file read on the next line is the one
        // the plugin wrote when it was enabled.
        TestServer first = new TestServer(folder, null);
        Path config = folder.resolve("plugins/WoodyCut/config.yml");
        assertTrue(Files.readString(config).contains("delay-ticks: 40"));
        // Nothing printed at startup reaches this call, so the disable log line is all that stop
        // prints.
        assertEquals("[WoodyCut] WoodyCut disabled.\n", first.run("stop"));
        // Lowering delay-ticks from 40 to 5 makes the edit show in behaviour: the join message
        // below arrives after 5 ticks only if the second start kept the edited file.
        Files.writeString(config, Files.readString(config).replace("delay-ticks: 40", "delay-ticks: 5"));

        TestServer second = new TestServer(folder, null);
        assertTrue(Files.readString(config).contains("delay-ticks: 5"));
        second.run("join alice");
        // This is one line of the join message; with the default 40 ticks it would not have
        // arrived yet.
        assertTrue(second.run("wait 5").contains("[alice] ▎ Type /woodycut help for more."));
    }

    @Test
    void breakingTheBottomLogFellsTheWholeTreeButNotTheOtherSpecies() throws Exception {
        TestServer s = new TestServer(folder, null);
        s.run(player("alice", "world", "IRON_AXE"));
        s.run(oak(0, 0));
        // The birch column at x 6 lies outside the oak's count box (x -2 to 2), so the second
        // count shows it untouched.
        s.run("fill world 6 64 0 6 68 0 BIRCH_LOG");
        // Each count line ends with everything dropped so far, which is why both counts below list
        // the same drops.
        String out = s.run("break alice 0 64 0", "wait 20", count(0, 0), "count world 6 64 0 6 68 0", "hand alice");
        // Worked numbers: 6 logs dropped (the broken one and 5 felled) and all 97 leaves; damage 6
        // is 1 from the break itself plus 1 per felled log.
        assertEquals("[alice sound] minecraft:block_wood_break\n"
                + "[count] nothing; dropped OAK_LOG 6, OAK_LEAVES 97\n"
                + "[count] BIRCH_LOG 5; dropped OAK_LOG 6, OAK_LEAVES 97\n"
                + "[alice hand] IRON_AXE damage 6\n", out);
    }

    @Test
    void offAndOnStopAndResumeFellingForThatPlayerAlone() throws Exception {
        TestServer s = new TestServer(folder, null);
        s.run(player("alice", "world", "IRON_AXE"));
        s.run(player("bob", "world", "IRON_AXE"));
        // The toggle is per player: bob never ran it and still fells below.
        assertEquals("[alice] [WoodyCut] Tree felling disabled.\n", s.run("as alice woodycut off"));
        s.run(oak(0, 0));
        s.run(oak(10, 0));
        s.run("break alice 0 64 0", "break bob 10 64 0", "wait 20");
        // Only the broken bottom log is gone from alice's tree, so 5 of its 6 logs remain.
        assertTrue(s.run(count(0, 0)).startsWith("[count] OAK_LOG 5, OAK_LEAVES 97;"));
        assertTrue(s.run(count(10, 0)).startsWith("[count] nothing;"));

        assertEquals("[alice] [WoodyCut] Tree felling enabled.\n", s.run("as alice woodycut on"));
        // y 64 is already air after the first break, so the lowest remaining log, at y 65, is
        // broken this time.
        s.run("break alice 0 65 0", "wait 20");
        assertTrue(s.run(count(0, 0)).startsWith("[count] nothing;"));
    }

    @Test
    void netherToggleDecidesWhetherHugeFungiFall() throws Exception {
        TestServer s = new TestServer(folder, null);
        s.run(player("alice", "world_nether", "IRON_AXE"));
        // A crimson stem with nether wart blocks as its leaf layer; the shroomlight goes at y 71,
        // one above the 67 to 70 leaf box.
        s.run(tree("world_nether", 0, 0, "CRIMSON_STEM", "NETHER_WART_BLOCK"));
        s.run("fill world_nether 0 71 0 0 71 0 SHROOMLIGHT");
        // With no on or off, nether only reports the current setting, which is on before anything
        // changes it.
        assertEquals("[alice] [WoodyCut] Felling is on in the nether.\n", s.run("as alice woodycut nether"));
        // Any word other than on or off prints the usage line and leaves the setting as it was.
        assertEquals("[alice] [WoodyCut] Usage: /woodycut on | off | nether on | nether off | help\n",
                s.run("as alice woodycut nether maybe"));
        assertEquals("[alice] [WoodyCut] Felling is off in the nether.\n", s.run("as alice woodycut nether off"));
        assertEquals("[alice] [WoodyCut] Felling is off in the nether.\n", s.run("as alice woodycut nether"));
        s.run("break alice 0 64 0", "wait 20");
        // The box reaches y 71 so that the shroomlight is counted together with the fungus.
        String box = "count world_nether -2 64 -2 2 71 2";
        // With nether felling off, only the broken stem is gone and the shroomlight stays.
        assertTrue(s.run(box).startsWith("[count] CRIMSON_STEM 5, NETHER_WART_BLOCK 97, SHROOMLIGHT 1;"));

        assertEquals("[alice] [WoodyCut] Felling is on in the nether.\n", s.run("as alice woodycut nether on"));
        s.run("break alice 0 65 0", "wait 20");
        assertTrue(s.run(box).startsWith("[count] nothing;"));
    }

    @Test
    void helpIsShownForNoArgumentHelpAndUnknownSubcommands() throws Exception {
        TestServer s = new TestServer(folder, null);
        s.run("join alice");
        // No argument at all shows the help: 10 lines, each prefixed with its receiver.
        String help = s.run("as alice woodycut");
        assertEquals(10, help.lines().count());
        assertTrue(help.startsWith("[alice] ▎ WoodyCut\n[alice] ▎ Break the bottom log"));
        assertEquals(help, s.run("as alice woodycut help"));
        // chop is no subcommand, so it falls through to the same help.
        assertEquals(help, s.run("as alice woodycut chop"));
        assertEquals(help.replace("[alice]", "[console]"), s.run("woodycut help"));
        // on needs a player, so the console is refused.
        assertEquals("[console] [WoodyCut] That command can only be used by a player.\n", s.run("woodycut on"));
    }

    @Test
    void reloadIsForOpsAndTheConsoleAndAppliesTheEditedConfig() throws Exception {
        TestServer s = new TestServer(folder, null);
        s.run(player("alice", "world", "IRON_AXE"));
        // alice is not op yet, so the reload permission check fails.
        assertEquals("[alice] [WoodyCut] You do not have permission to do that.\n", s.run("as alice woodycut reload"));
        Path config = folder.resolve("plugins/WoodyCut/config.yml");
        // The edit has no effect until reload; turning the action bar on is what makes the felled
        // message appear below.
        Files.writeString(config, Files.readString(config).replace("action-bar: false", "action-bar: true"));
        assertEquals("[console] [WoodyCut] Configuration reloaded.\n", s.run("woodycut reload"));
        s.run(oak(0, 0));
        // The 5 counts only felled logs, not the one alice broke herself.
        assertTrue(s.run("break alice 0 64 0", "wait 20").contains("[alice action bar] Felled 5 logs and 97 leaves.\n"));
        assertEquals("[alice] [WoodyCut] Configuration reloaded.\n", s.run("op alice", "as alice woodycut reload"));
    }

    @Test
    void tabCompletionOffersSubcommandsAndReloadOnlyToWhoMayReload() throws Exception {
        TestServer s = new TestServer(folder, null);
        s.run("join alice");
        // nether is the only subcommand starting with n.
        assertEquals("[alice tab] nether\n", s.run("tab alice woodycut n"));
        // reload, the only subcommand starting with r, is withheld from a non-op, so the list is
        // empty and nothing follows the prefix.
        assertEquals("[alice tab] \n", s.run("tab alice woodycut r"));
        // The second argument of nether completes to on and off.
        assertEquals("[alice tab] on off\n", s.run("tab alice woodycut nether o"));
        assertEquals("[alice tab] reload\n", s.run("op alice", "tab alice woodycut r"));
    }

    @Test
    void joinMessageComesFortyTicksAfterJoiningUnlessDisabled() throws Exception {
        TestServer s = new TestServer(folder, null);
        s.run("join alice");
        // Nothing is sent for 39 ticks; the 40th tick delivers the three-line join message.
        assertEquals("", s.run("wait 39"));
        String lines = s.run("wait 1");
        assertEquals(3, lines.lines().count());
        assertTrue(lines.startsWith("[alice] ▎ WoodyCut · by treewright · chop the bottom of a tree"));

        // A subfolder keeps this config apart from the first server's; with the join message
        // disabled, 60 ticks pass in silence.
        TestServer quiet = new TestServer(folder.resolve("quiet"), "join-message:\n  enabled: false\n");
        quiet.run("join alice");
        assertEquals("", quiet.run("wait 60"));
    }
}
