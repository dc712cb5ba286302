/*
 * Runs the TreeGen plug-in end to end inside StandInServer and checks both its chat replies and
 * the blocks it leaves in the in-memory world. JUnit makes a new instance for each test method, so
 * every test gets a fresh server whose constructor reads plugin.yml, enables the plug-in and logs
 * into output before any test code runs. Tests feed lines through type, which keeps only what that
 * line printed, then inspect the world through blocks, counts and summary. Most
 * generate-then-check steps end with /treegen undo so the next case starts from an empty world.
 */
package com.torvivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Drives TreeGen through the stand-in server: plugin.yml, onEnable and typed commands. */
class TreeGenPluginTest {
    /**
     * Reply to an undo when nothing is recorded for the player: after the one recorded tree has
     * been undone, or when nothing was built.
     */
    private static final String NOTHING_TO_UNDO = "[Steve] You do not have a generated tree to undo.";

    /**
     * Must be declared above server: field initializers run in order, and output::add on a
     * still-null list would throw NullPointerException when the server is built.
     */
    private final List<String> output = new ArrayList<>();
    private final StandInServer server = new StandInServer(output::add);

    /**
     * Exists only to declare the checked exception that the server field's initializer can throw,
     * which Java requires of every constructor.
     */
    TreeGenPluginTest() throws ReflectiveOperationException {
    }

    /** Types a line at the stand-in server and returns what it printed. */
    private List<String> type(String line) {
        // Cleared first so the result holds only this line's output, which ends with the world
        // summary that StandInServer.type always prints; hence callers read get(0).
        output.clear();
        server.type(line);
        // A copy, so the next clear does not empty a list a test still holds.
        return List.copyOf(output);
    }

    private Set<String> materials() {
        // Material names of the non-air blocks now in the world.
        return server.world.counts().keySet();
    }

    private boolean anyMaterialContains(String part) {
        return materials().stream().anyMatch(material -> material.contains(part));
    }

    /** A player of the stand-in server who holds this one permission alone. */
    private Player playerWith(String name, String onlyPermission) {
        // server.new is needed because StandInPlayer is an inner class that prints through the
        // server's output; the override ignores both op status and plugin.yml defaults.
        return server.new StandInPlayer(name) {
            @Override
            public boolean hasPermission(String permission) {
                return permission.equals(onlyPermission);
            }
        };
    }

    @Test
    void enableRegistersBothCommandsAndHelpListsEverything() {
        // Logged by onEnable while the server was built, before any clear.
        assertTrue(output.contains("[TreeGen] INFO: TreeGen enabled."));
        // A leading slash runs the line as the player Steve; no slash sends it to the console
        // through StandInServer.type's default branch.
        for (String sender : List.of("/", "")) {
            String prefix = sender.isEmpty() ? "[Console] " : "[Steve] ";
            List<String> help = type(sender + "treegenhelp");
            assertTrue(help.contains(prefix + "Woods: oak, pale_oak, spruce, birch, jungle, acacia, dark_oak, mangrove, cherry, crimson, warped"));
            assertTrue(help.contains(prefix + "Looks: simple, detailed, realistic"));
            assertTrue(help.contains(prefix + "Shapes: oak, spruce, jungle, acacia, cherry_blossom, nether"));
            assertTrue(help.contains(prefix + "/treegen oak detailed 20 oak"));
        }
    }

    @Test
    void generateBuildsEveryShapeWithItsPalette() {
        // Each case is a command, then the wood and foliage materials it must place.
        String[][] cases = {
                {"/treegen oak detailed 10 oak", "OAK_WOOD", "OAK_LEAVES"},
                {"/treegen spruce simple 30 spruce 1 alive", "SPRUCE_WOOD", "SPRUCE_LEAVES"},
                {"/treegen crimson realistic 20 jungle", "CRIMSON_HYPHAE", "NETHER_WART_BLOCK"},
                {"/treegen acacia detailed 15 acacia", "ACACIA_WOOD", "ACACIA_LEAVES"},
                {"/treegen cherry detailed 25 cherry_blossom", "CHERRY_WOOD", "CHERRY_LEAVES"},
                {"/treegen warped detailed 20 nether", "WARPED_HYPHAE", "WARPED_WART_BLOCK"}
        };
        for (String[] testCase : cases) {
            String[] words = testCase[0].split(" ");
            String reply = type(testCase[0]).get(0);
            // lookingAt anchors only at the start, so the rest of the reply can follow.
            Matcher height = Pattern.compile("\\[Steve] Generated a (\\d+)-block ").matcher(reply);
            assertTrue(height.lookingAt(), reply);
            int built = Integer.parseInt(height.group(1));
            int requested = Integer.parseInt(words[3]);
            // The built height may be one off the request but must stay within 10 to 30; a request
            // of 30 passes with 29 or 30, never 31.
            assertTrue(Math.abs(built - requested) <= 1 && built >= 10 && built <= 30, reply);
            // Seven words means a branch count of 1 was typed; without it the reply reports 4
            // branches.
            String branches = words.length == 7 ? "1 branch" : "4 branches";
            assertEquals("[Steve] Generated a " + built + "-block " + words[2] + " " + words[1] + " tree with a " + words[4]
                    + " shape, " + branches + ", and alive foliage.", reply);
            assertTrue(materials().containsAll(List.of(testCase[1], testCase[2])), testCase[0] + " built " + materials());
            type("/treegen undo");
        }

        // The 15-block nether stem steps sideways three times and tops out at y 74; a log bridges each step, so
        // faces join its top to its base.
        type("/treegen crimson simple 15 nether");
        // Depth-first flood fill from the player's block (0, 64, 0) over face-adjacent crimson
        // hyphae; stem.add returns false for a visited block, so each is expanded once.
        Map<List<Integer>, BlockData> blocks = server.world.blocks();
        Set<List<Integer>> stem = new HashSet<>();
        List<List<Integer>> next = new ArrayList<>(List.of(List.of(0, 64, 0)));
        while (!next.isEmpty()) {
            List<Integer> at = next.remove(next.size() - 1);
            if (blocks.containsKey(at) && blocks.get(at).getMaterial() == Material.CRIMSON_HYPHAE && stem.add(at)) {
                for (int[] step : new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
                    next.add(List.of(at.get(0) + step[0], at.get(1) + step[1], at.get(2) + step[2]));
                }
            }
        }
        assertTrue(stem.stream().anyMatch(position -> position.get(1) == 74), "stem reaches only " + stem);
    }

    @Test
    void undoRestoresEveryBlockOfTheLastTreeOnly() {
        // A first tree that must survive the later undo.
        type("/treegen birch simple 15 oak");
        // Water in every air block of a box above the first tree. For every seed and turn the 21-block oak's
        // main crown is centred on (0, 82 or 83, 0) and fills the 3 by 3 square at its centre height.
        for (int x = -5; x <= 5; x++) {
            for (int y = 80; y <= 86; y++) {
                for (int z = -5; z <= 5; z++) {
                    // Only air cells are filled, so the birch tree's blocks stay as they are.
                    if (server.world.getBlockAt(x, y, z).getType().isAir()) {
                        server.world.getBlockAt(x, y, z).setType(Material.WATER, false);
                    }
                }
            }
        }
        // Snapshot of the world the undo must bring back exactly.
        Map<List<Integer>, BlockData> before = server.world.blocks();
        int water = server.world.counts().get("WATER");

        type("/treegen oak detailed 20 oak");
        Map<List<Integer>, BlockData> after = server.world.blocks();
        // getOrDefault because the canopy could replace every water block.
        assertTrue(server.world.counts().getOrDefault("WATER", 0) < water, "the canopy should take some water");
        Set<List<Integer>> changed = new HashSet<>(before.keySet());
        changed.addAll(after.keySet());
        changed.removeIf(position -> before.get(position) == after.get(position));

        String reply = type("/treegen undo").get(0);
        Matcher restored = Pattern.compile("\\[Steve] Undid your last generated tree and restored (\\d+) blocks\\.").matcher(reply);
        assertTrue(restored.matches(), reply);
        // The restored count may exceed the changed set but must not fall short of it.
        assertTrue(Integer.parseInt(restored.group(1)) >= changed.size() && !changed.isEmpty(), reply);
        assertEquals(before, server.world.blocks());
        // The birch tree was generated first, yet a second undo finds nothing, so only the latest
        // tree is kept.
        assertEquals(NOTHING_TO_UNDO, type("/treegen undo").get(0));
        assertTrue(materials().contains("BIRCH_WOOD"));
    }

    @Test
    void tabCompletionOffersEachWordByPermissionAndPrefix() {
        String woods = "oak pale_oak spruce birch jungle acacia dark_oak mangrove cherry crimson warped";
        // An empty last word lists every wood plus undo; matching ignores case, as O and UN show.
        assertEquals(List.of("suggestions: " + woods + " undo"), type("/treegen \t"));
        assertEquals(List.of("suggestions: oak"), type("/treegen O\t"));
        assertEquals(List.of("suggestions: undo"), type("/treegen UN\t"));
        assertEquals(List.of("suggestions: simple detailed realistic"), type("/treegen oak \t"));
        // Size suggestions are the numbers from 10 to 30 that start with the typed prefix: 1 gives
        // 10 through 19, 3 gives only 30.
        assertEquals(List.of("suggestions: 10 11 12 13 14 15 16 17 18 19"), type("/treegen oak simple 1\t"));
        assertEquals(List.of("suggestions: 30"), type("/treegen oak simple 3\t"));
        assertEquals(List.of("suggestions: oak spruce jungle acacia cherry_blossom nether"), type("/treegen oak simple 20 \t"));
        assertEquals(List.of("suggestions: 0 1 2 3 4 5"), type("/treegen oak simple 20 oak \t"));
        assertEquals(List.of("suggestions: dead alive"), type("/treegen oak simple 20 oak 3 \t"));
        assertEquals(List.of("suggestions: "), type("/treegen undo \t"));
        assertEquals(List.of("suggestions: "), type("/treegenhelp \t"));
        // Without a space after the command, StandInServer.complete returns an empty list without
        // asking the plug-in.
        assertEquals(List.of("suggestions: "), type("/treegen\t"));
    }

    @Test
    void deadTreesPlaceNoFoliageAndZeroBranchesBuild() {
        // Shape to wood; Map.of's order is unspecified, which is harmless because each case undoes
        // its tree.
        Map<String, String> palettes = Map.of("oak", "oak", "spruce", "spruce", "jungle", "jungle", "acacia", "acacia",
                "cherry_blossom", "cherry", "nether", "crimson");
        palettes.forEach((shape, wood) -> {
            String reply = type("/treegen " + wood + " realistic 20 " + shape + " 5 dead").get(0);
            assertTrue(reply.endsWith(" 5 branches, and dead limbs."), reply);
            assertFalse(materials().isEmpty(), shape);
            // A dead tree may place no leaves, wart blocks or vines for any shape.
            assertFalse(anyMaterialContains("LEAVES") || anyMaterialContains("WART") || anyMaterialContains("VINE"),
                    shape + " built " + materials());
            type("/treegen undo");
        });

        // Zero branches still builds a trunk and leaves.
        String reply = type("/treegen oak simple 12 oak 0 alive").get(0);
        assertTrue(reply.endsWith(" 0 branches, and alive foliage."), reply);
        assertTrue(materials().containsAll(List.of("OAK_WOOD", "OAK_LEAVES")));
    }

    @Test
    void looksDecideShapedWoodAndFences() {
        type("/treegen oak simple 20 oak");
        // Simple trees use full wood blocks only.
        assertFalse(anyMaterialContains("SLAB") || anyMaterialContains("STAIRS") || anyMaterialContains("FENCE"), "simple built " + materials());
        type("/treegen undo");

        type("/treegen oak detailed 20 oak");
        assertTrue(materials().containsAll(List.of("OAK_SLAB", "OAK_STAIRS")), "detailed built " + materials());
        assertFalse(anyMaterialContains("FENCE"), "detailed built " + materials());
        type("/treegen undo");

        type("/treegen oak realistic 20 oak");
        assertTrue(materials().containsAll(List.of("OAK_SLAB", "OAK_STAIRS", "OAK_FENCE", "OAK_FENCE_GATE")), "realistic built " + materials());
    }

    @Test
    void eachBadArgumentGetsItsOwnMessage() {
        // Every bad argument must get its own reply and place nothing; a branch count without a
        // life word falls to the usage line.
        Map<String, String> replies = Map.of(
                "/treegen maple detailed 20 oak", "[Steve] Unknown wood type. Try /treegen oak detailed 20 jungle.",
                "/treegen oak fancy 20 oak", "[Steve] Detailedness must be simple, detailed, or realistic.",
                "/treegen oak detailed 9 oak", "[Steve] Size must be a whole number from 10 through 30.",
                "/treegen oak detailed 31 oak", "[Steve] Size must be a whole number from 10 through 30.",
                "/treegen oak detailed abc oak", "[Steve] Size must be a whole number from 10 through 30.",
                "/treegen oak detailed 20 palm", "[Steve] Shape must be oak, spruce, jungle, acacia, cherry_blossom, or nether.",
                "/treegen oak detailed 20 oak 6 alive", "[Steve] Number of branches must be a whole number from 0 through 5.",
                "/treegen oak detailed 20 oak 3 sleeping", "[Steve] Tree life must be dead or alive.",
                "/treegen oak detailed 20 oak 3", "[Steve] Usage: /treegen <wood> <simple|detailed|realistic> <10-30> <oak|spruce|jungle|acacia|cherry_blossom|nether> [0-5] [dead|alive]");
        replies.forEach((command, reply) -> {
            assertEquals(reply, type(command).get(0), command);
            assertEquals("world: empty", server.world.summary(), command);
        });
        // Misspelled and joined spellings all resolve to the cherry_blossom shape.
        for (String alias : List.of("cherry", "chery", "cherryblossom")) {
            String reply = type("/treegen cherry simple 20 " + alias).get(0);
            assertTrue(reply.contains(" tree with a cherry_blossom shape, "), reply);
            type("/treegen undo");
        }
    }

    @Test
    void permissionsGuardGenerateAndUndoSeparately() {
        // A console sender is refused before any permission check.
        assertEquals("[Console] Only players can use /treegen.", type("treegen oak detailed 20 oak").get(0));
        assertEquals("[Console] Only players can use /treegen.", type("treegen undo").get(0));

        Player undoOnly = playerWith("Alex", "treegen.undo");
        // dispatch bypasses type, so the output must be cleared by hand.
        output.clear();
        server.dispatch(undoOnly, "treegen oak detailed 20 oak");
        server.dispatch(undoOnly, "treegen undo");
        // Alex lacks treegen.generate, and although undo is allowed there is nothing to undo.
        assertEquals(List.of("[Alex] You do not have permission to use /treegen.", "[Alex] You do not have a generated tree to undo."), output);
        // Completion offers only the words the sender may use, and nothing past them.
        assertEquals(List.of("undo"), server.complete(undoOnly, "treegen "));
        assertEquals(List.of(), server.complete(undoOnly, "treegen oak "));

        Player generateOnly = playerWith("Sam", "treegen.generate");
        output.clear();
        server.dispatch(generateOnly, "treegen oak simple 10 oak");
        server.dispatch(generateOnly, "treegen undo");
        // Sam can build but not undo, so the tree stays in the world.
        assertEquals("[Sam] You do not have permission to use /treegen undo.", output.get(1));
        assertNotEquals("world: empty", server.world.summary());
    }

    @Test
    void treeAboveTheWorldTopPlacesNothing() {
        assertEquals("[Console] Usage: tp <x> <y> <z>", type("tp ~ 320 ~").get(0));
        type("tp 0 320 0");
        type("/treegen oak detailed 20 oak");
        assertEquals("world: empty", server.world.summary());
        // Nothing placed means nothing recorded to undo.
        assertEquals(NOTHING_TO_UNDO, type("/treegen undo").get(0));
    }
}
