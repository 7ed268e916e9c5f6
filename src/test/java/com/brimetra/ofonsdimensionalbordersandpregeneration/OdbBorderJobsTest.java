/*
 * Types ODBP commands into the console of a TestServer started for each test in its own temporary
 * world folder, with modid:mining added as an extra dimension, and checks the reply text. run
 * returns only the lines printed while that one line ran, so each assertion sees just that
 * command's output, while logged searches a log shared by every server started in the JVM. Player
 * steps such as join, move, as, screen and respawn are console lines too, and a line ending in a
 * tab asks for completions.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The border jobs, help and dimension names, typed at the stand-in server's console as a user types them.
 */
final class OdbBorderJobsTest {
    @TempDir
    Path dir;
    TestServer host;

    @BeforeEach
    void start() throws Exception {
        // start writes chunk-generation-millis=1 and view-distance=2 into server.properties ahead
        // of this setting; the restart test below leaves the setting out, and mining then shows as
        // NOT LOADED.
        host = TestServer.start(dir, "extra-dimensions=modid:mining");
    }

    @AfterEach
    void stop() {
        // close sends stop and waits; the restart test reassigns host, so the server stopped here
        // is the last one started.
        host.close();
    }

    @Test
    void loadRegistersTheCommand() {
        // LOG holds every println since the class loaded, so this passes if any server in the JVM
        // logged the line, not only this test's.
        assertTrue(TestServer.logged("Ofon's Dimensional Borders & Pregeneration ODBP-014-ReleasePolish1 loaded."));
        assertTrue(host.run("odbp").startsWith("=== Ofon's Dimensional Borders & Pregeneration ==="));
    }

    @Test
    void overworldBorderNoLongerMovesTheOthers() {
        // Only the count of detached listeners is checked here; the reads below show the nether
        // and mining borders keep their 59,999,968 diameter after the overworld is set to 2000, so
        // the change is not mirrored.
        assertTrue(TestServer.logged("ODBP detached 3 vanilla cross-dimension world-border delegate listener(s)."));
        host.run("odbp worldborder overworld 2000");
        assertTrue(host.run("odbp worldborder nether").contains("Runtime diameter: 59,999,968"));
        assertTrue(host.run("odbp worldborder modid:mining").contains("Runtime diameter: 59,999,968"));
    }

    @Test
    void helpTopics() {
        // Each pair is a command and a fragment its reply must contain; the command is also the
        // failure message, naming the topic that broke.
        String[][] topics = {
                {"odbp help", "=== Ofon's Dimensional Borders & Pregeneration ==="},
                {"odbp help list", "Shows the exact same all-dimension world-border overview"},
                {"odbp help dimensions", "Shows the friendly vanilla names"},
                {"odbp help hud", "=== ODBP Admin HUD ==="},
                {"odbp help pregen", "=== ODBP Pregeneration ==="},
                {"odbp help worldborder", "=== ODBP World Borders ==="},
                {"odbp worldborder", "=== ODBP World Borders ==="},
                {"odbp pregen", "=== Pregeneration Behavior ==="},
                {"odbp pregen overworld priority", "=== ODBP Pregeneration Priorities ==="},
                {"odbp hud", "=== ODBP Admin HUD ==="},
        };
        for (String[] topic : topics) {
            assertTrue(host.run(topic[0]).contains(topic[1]), topic[0]);
        }
    }

    @Test
    void setBorderSendsItAndClearsTheSavedJob() {
        // An op player standing in the nether gives screen something to report, and start then
        // pause leaves a saved job for the new border to clear.
        host.run("join alex op");
        host.run("move alex minecraft:the_nether 0 0");
        host.run("odbp worldborder nether 640");
        host.run("odbp pregen nether start");
        host.run("odbp pregen nether pause");
        String reply = host.run("odbp worldborder nether 500.5");
        // A fractional diameter prints with two decimals and radius as its half, 500.5 giving
        // 250.25; whole sizes print grouped without decimals, as 5,000 below.
        assertTrue(reply.contains("Center: 0, 0 | Diameter: 500.50 | Radius: 250.25"), reply);
        assertTrue(reply.contains("Safety: the saved pregeneration job for this dimension was cleared"));
        // screen shows what alex was sent, so the new border reached the player in that dimension.
        assertTrue(host.run("screen alex").contains("alex sees the border at 0.0, 0.0 with diameter 500.5"));
        assertTrue(host.run("odbp pregen nether").contains("No saved ODBP pregeneration job exists for minecraft:the_nether."));
    }

    @Test
    void showBorderBesideTheLiveOne() {
        // A dimension is not managed until a size is set for it.
        assertTrue(host.run("odbp worldborder end").contains("Managed: NO"));
        host.run("odbp worldborder end 5000");
        String status = host.run("odbp worldborder end");
        assertTrue(status.contains("--- ODBP World Border: End ---"));
        // Diameter 5,000 gives radius 2,500 with the centre at 0, 0, and the runtime line shows
        // the live border took the same values.
        assertTrue(status.contains("Managed: YES | Diameter: 5,000 | Radius: 2,500 | Center: 0, 0"));
        assertTrue(status.contains("Runtime diameter: 5,000 | Runtime radius: 2,500 | Runtime center: 0, 0"));
    }

    @Test
    void moveCentreOfAManagedBorderOnly() {
        // Moving the centre is refused until ODBP manages the dimension.
        assertTrue(host.run("odbp worldborder end center 100 -50").contains("ODBP is not managing minecraft:the_end."));
        host.run("odbp worldborder end 5000");
        assertTrue(host.run("odbp worldborder end center 100 -50").contains("ODBP center changed for End to 100, -50."));
        assertTrue(host.run("odbp worldborder end").contains("Runtime center: 100, -50"));
    }

    @Test
    void removeLeavesTheLiveBorder() {
        host.run("odbp worldborder end 5000");
        // remove drops only ODBP's record: the live border stays at 5,000, and a second remove
        // gets a refusal message rather than an error.
        assertTrue(host.run("odbp worldborder end remove").contains("ODBP stopped managing End. The current runtime border was left unchanged."));
        String status = host.run("odbp worldborder end");
        assertTrue(status.contains("Managed: NO") && status.contains("Runtime diameter: 5,000"), status);
        assertTrue(host.run("odbp worldborder end remove").contains("ODBP is not currently managing minecraft:the_end."));
    }

    @Test
    void overviewListsVanillaFirstAndUnloadedBorders() throws Exception {
        // Saves a mining border, then restarts in the same folder without the extra-dimensions
        // setting, so the saved border outlives the loaded dimension.
        host.run("odbp worldborder modid:mining 100");
        host.close();
        host = TestServer.start(dir);
        // The three vanilla dimensions come first even when unmanaged, then saved ones; mining's
        // diameter 100 lists radius 50 and NOT LOADED.
        String expected = String.join("\n",
                "--- ODBP World Borders ---",
                "Overworld | Not managed yet",
                "Nether | Not managed yet",
                "End | Not managed yet",
                "modid:mining | Diameter: 100 | Radius: 50 | Center: 0, 0 | NOT LOADED");
        assertEquals(expected, host.run("odbp list"));
        // Both spellings of the list command must give identical text.
        assertEquals(expected, host.run("odbp worldborder list"));
    }

    @Test
    void dimensionNames() {
        host.run("join alex op");
        host.run("move alex modid:mining 0 0");
        // as runs the line as alex, so here resolves to alex's dimension.
        String names = host.run("as alex odbp dimensions");
        assertTrue(names.contains("here -> current command dimension: modid:mining"), names);
        assertTrue(names.contains("nether -> minecraft:the_nether"));
        assertTrue(names.contains("Loaded modded dimensions:\n(to alex)   modid:mining"));
    }

    @Test
    void completionOfDimensions() {
        // Dimension completion offers list and here, then the vanilla short names, then loaded
        // modded ids.
        assertEquals("list here overworld nether end modid:mining", host.run("odbp worldborder \t"));
        // Pregen completion offers only dimensions with a managed border, so before any is set
        // just list appears; after the nether border, nether follows it.
        assertEquals("list", host.run("odbp pregen \t"));
        host.run("odbp worldborder nether 100");
        assertEquals("list nether", host.run("odbp pregen \t"));
        // A partial literal completes to the whole word.
        assertEquals("worldborder", host.run("odbp worl\t"));
    }

    @Test
    void eachPlayerIsSentItsOwnLevelsBorder() {
        host.run("odbp worldborder overworld 2000");
        host.run("odbp worldborder nether 500");
        host.run("join alex");
        // alex joins in the overworld and is sent its 2000 border.
        assertTrue(host.run("screen alex").contains("diameter 2000.0"));
        host.run("move alex minecraft:the_nether 0 0");
        assertTrue(host.run("screen alex").contains("diameter 500.0"));
        host.run("odbp worldborder overworld 3000");
        // After the overworld changes to 3000 and alex respawns, the test still expects 500, the
        // nether's border.
        host.run("respawn alex");
        assertTrue(host.run("screen alex").contains("diameter 500.0"));
    }

    @Test
    void refusals() {
        // The id is well formed but matches no loaded dimension.
        assertTrue(host.run("odbp worldborder nowhere 100").contains("Unknown or unloaded dimension: nowhere"));
        // Upper case makes the id itself invalid, a different refusal from an unknown dimension.
        assertTrue(host.run("odbp pregen Bad:Name").contains("Invalid dimension name/resource ID: Bad:Name"));
        // Diameters below 1.0 are refused by range; NaN is not read as a number at all, so its
        // refusal is Expected double.
        assertTrue(host.run("odbp worldborder overworld 0.5").contains("Double must not be less than 1.0, found 0.5"));
        assertTrue(host.run("odbp worldborder overworld NaN").contains("Expected double"));
        // HUD settings belong to a player, so the console is refused.
        assertTrue(host.run("odbp hud on").contains("ODBP HUD preferences are per-player. Run this command in-game as an OP."));
        host.run("join bob");
        // bob is not an op, so the odbp node's requirement hides it and the line is unknown; the
        // op alex below gets through.
        assertTrue(host.run("as bob odbp list").contains("Unknown or incomplete command"));
        host.run("join alex op");
        assertFalse(host.run("as alex odbp list").contains("Unknown"));
    }
}
