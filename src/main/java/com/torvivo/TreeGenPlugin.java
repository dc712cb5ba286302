/*
 * Adds a /treegen command that builds a decorative tree out of blocks where the player stands, a
 * /treegenhelp command, and an undo for each player's most recent tree. onCommand checks the
 * arguments and then calls generateTree, which picks one of six shape builders. Each builder
 * computes unrotated block positions and hands them to the place helpers, which apply the tree's
 * random quarter-turn, skip heights outside the world, and record each block's prior state in the
 * active GenerationSnapshot. generateTree sets the shared origin, rotation, seed and life fields
 * before any builder runs and puts the old values back afterwards, because the helpers read those
 * fields on every placement.
 */
package com.torvivo;

import static org.bukkit.Material.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Axis;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One plugin instance acts as executor and tab completer for both commands. It keeps per-player
 * undo snapshots and the active* fields, which hold state only while a tree is being built.
 */
public final class TreeGenPlugin extends JavaPlugin implements CommandExecutor, TabCompleter {
    /**
     * Height bounds are shared by parseHeight, the clamp in variedHeight and the tab-completion
     * list, so changing them changes all three together.
     */
    private static final int DEFAULT_HEIGHT = 20;
    private static final int MIN_HEIGHT = 10;
    private static final int MAX_HEIGHT = 30;
    /**
     * Used when only four arguments are given; the branch builders accept values from MIN_BRANCHES
     * through MAX_BRANCHES.
     */
    private static final int DEFAULT_BRANCHES = 4;
    private static final int MIN_BRANCHES = 0;
    private static final int MAX_BRANCHES = 5;

    /**
     * List order sets the order of wood names in tab completion and in help. The log and wood
     * slots both hold the all-bark block, so trunks show bark on every side. The two nether
     * palettes put wart blocks in the leaves slot; these have no leaf block data, so placeLeaves
     * sets them with a plain type change.
     */
    private static final List<WoodPalette> PALETTES = List.of(
            new WoodPalette("oak", OAK_WOOD, OAK_WOOD, OAK_SLAB, OAK_STAIRS, OAK_FENCE, OAK_FENCE_GATE, OAK_LEAVES),
            new WoodPalette("pale_oak", PALE_OAK_WOOD, PALE_OAK_WOOD, PALE_OAK_SLAB, PALE_OAK_STAIRS, PALE_OAK_FENCE, PALE_OAK_FENCE_GATE, PALE_OAK_LEAVES),
            new WoodPalette("spruce", SPRUCE_WOOD, SPRUCE_WOOD, SPRUCE_SLAB, SPRUCE_STAIRS, SPRUCE_FENCE, SPRUCE_FENCE_GATE, SPRUCE_LEAVES),
            new WoodPalette("birch", BIRCH_WOOD, BIRCH_WOOD, BIRCH_SLAB, BIRCH_STAIRS, BIRCH_FENCE, BIRCH_FENCE_GATE, BIRCH_LEAVES),
            new WoodPalette("jungle", JUNGLE_WOOD, JUNGLE_WOOD, JUNGLE_SLAB, JUNGLE_STAIRS, JUNGLE_FENCE, JUNGLE_FENCE_GATE, JUNGLE_LEAVES),
            new WoodPalette("acacia", ACACIA_WOOD, ACACIA_WOOD, ACACIA_SLAB, ACACIA_STAIRS, ACACIA_FENCE, ACACIA_FENCE_GATE, ACACIA_LEAVES),
            new WoodPalette("dark_oak", DARK_OAK_WOOD, DARK_OAK_WOOD, DARK_OAK_SLAB, DARK_OAK_STAIRS, DARK_OAK_FENCE, DARK_OAK_FENCE_GATE, DARK_OAK_LEAVES),
            new WoodPalette("mangrove", MANGROVE_WOOD, MANGROVE_WOOD, MANGROVE_SLAB, MANGROVE_STAIRS, MANGROVE_FENCE, MANGROVE_FENCE_GATE, MANGROVE_LEAVES),
            new WoodPalette("cherry", CHERRY_WOOD, CHERRY_WOOD, CHERRY_SLAB, CHERRY_STAIRS, CHERRY_FENCE, CHERRY_FENCE_GATE, CHERRY_LEAVES),
            new WoodPalette("crimson", CRIMSON_HYPHAE, CRIMSON_HYPHAE, CRIMSON_SLAB, CRIMSON_STAIRS, CRIMSON_FENCE, CRIMSON_FENCE_GATE, NETHER_WART_BLOCK),
            new WoodPalette("warped", WARPED_HYPHAE, WARPED_HYPHAE, WARPED_SLAB, WARPED_STAIRS, WARPED_FENCE, WARPED_FENCE_GATE, WARPED_WART_BLOCK)
    );

    /**
     * Holds one snapshot per player UUID. A new tree replaces the previous entry, so only the
     * latest tree can be undone, and undoing removes the entry.
     */
    private final Map<UUID, GenerationSnapshot> lastGenerations = new HashMap<>();
    /**
     * Non-null only while onCommand's try block runs generateTree; rememberBlock records block
     * states only during that window.
     */
    private GenerationSnapshot activeSnapshot;
    /**
     * Block-aligned tree origin; rotatedPosition turns every placement around this point.
     */
    private int activeOriginX;
    private int activeOriginZ;
    /**
     * Number of quarter-turns, 0 to 3, applied to positions, log axes and stair and gate facings.
     */
    private int activeRotation;
    /**
     * Random per tree; variation and TreeShape.fromHeight derive every seeded choice from it, so
     * one tree's features share a single random draw.
     */
    private int activeSeed;
    /**
     * When false, placeLeaves returns at once, so a dead tree gets no leaves or wart blocks from
     * any builder.
     */
    private boolean activeAlive = true;

    @Override
    public void onEnable() {
        // getCommand returns null when the command is not declared in plugin.yml, so the plugin
        // logs a warning instead of failing to enable.
        PluginCommand treegenCommand = getCommand("treegen");
        if (treegenCommand == null) {
            getLogger().warning("Command 'treegen' is missing from plugin.yml.");
        } else {
            treegenCommand.setExecutor(this);
            treegenCommand.setTabCompleter(this);
        }

        PluginCommand helpCommand = getCommand("treegenhelp");
        if (helpCommand == null) {
            getLogger().warning("Command 'treegenhelp' is missing from plugin.yml.");
        } else {
            // No tab completer is set here; onTabComplete still returns an empty list if it is
            // called for this command.
            helpCommand.setExecutor(this);
        }

        getLogger().info("TreeGen enabled.");
    }

    @Override
    public void onDisable() {
        getLogger().info("TreeGen disabled.");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Help is handled before the player check, so the console can use it.
        if (command.getName().equalsIgnoreCase("treegenhelp")) {
            sendTreeGenHelp(sender);
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use /treegen.");
            return true;
        }

        // Undo is checked before the generate permission. undoLastTree applies its own
        // treegen.undo check, so a player who lacks generate rights can still undo.
        if (args.length == 1 && args[0].equalsIgnoreCase("undo")) {
            undoLastTree(player);
            return true;
        }

        if (!player.hasPermission("treegen.generate")) {
            player.sendMessage("You do not have permission to use /treegen.");
            return true;
        }

        // The two optional arguments come as a pair: five arguments, or more than six, only print
        // usage.
        if (args.length != 4 && args.length != 6) {
            sendUsage(player, label);
            return true;
        }

        WoodPalette palette = paletteFor(args[0]);
        if (palette == null) {
            player.sendMessage("Unknown wood type. Try /" + label + " oak detailed 20 jungle.");
            return true;
        }

        DetailMode detailMode = DetailMode.fromInput(args[1]);
        if (detailMode == null) {
            player.sendMessage("Detailedness must be simple, detailed, or realistic.");
            return true;
        }

        // -1 marks invalid input, which is safe because every valid height is at least 10.
        int height = parseHeight(args[2]);
        if (height == -1) {
            player.sendMessage("Size must be a whole number from 10 through 30.");
            return true;
        }

        TreeShapeKind shapeKind = TreeShapeKind.fromInput(args[3]);
        if (shapeKind == null) {
            player.sendMessage("Shape must be oak, spruce, jungle, acacia, cherry_blossom, or nether.");
            return true;
        }

        // A four-argument command gets 4 branches and a live tree.
        int branchCount = DEFAULT_BRANCHES;
        TreeLife treeLife = TreeLife.ALIVE;
        if (args.length == 6) {
            branchCount = parseBranchCount(args[4]);
            if (branchCount == -1) {
                player.sendMessage("Number of branches must be a whole number from 0 through 5.");
                return true;
            }

            treeLife = TreeLife.fromInput(args[5]);
            if (treeLife == null) {
                player.sendMessage("Tree life must be dead or alive.");
                return true;
            }
        }

        TreeOptions options = new TreeOptions(branchCount, treeLife);
        // Rounds the player's position down to the block they stand in, so the trunk starts at the
        // feet block with integer coordinates.
        Location base = player.getLocation().getBlock().getLocation();
        // The built height can differ from the request by one block, and the chat message reports
        // the built height.
        int actualHeight = variedHeight(height, base, shapeKind);
        // The snapshot is made active before building so every place helper records the original
        // blocks into it; the finally block clears it so later placements are not captured.
        GenerationSnapshot snapshot = new GenerationSnapshot();
        activeSnapshot = snapshot;
        try {
            generateTree(base, palette, detailMode, actualHeight, shapeKind, options);
        } finally {
            activeSnapshot = null;
        }
        // Replaces any earlier snapshot for this player, so the earlier tree can no longer be
        // undone.
        lastGenerations.put(player.getUniqueId(), snapshot);

        String lifeDescription = treeLife == TreeLife.ALIVE ? "alive foliage" : "dead limbs";
        player.sendMessage("Generated a " + actualHeight + "-block " + detailMode.argument() + " " + palette.name()
                + " tree with a " + shapeKind.argument() + " shape, " + branchCount
                + " branch" + (branchCount == 1 ? "" : "es") + ", and " + lifeDescription + ".");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("treegenhelp")) {
            return Collections.emptyList();
        }

        // First argument suggestions depend on permission: wood names need treegen.generate and
        // "undo" needs treegen.undo.
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            if (sender.hasPermission("treegen.generate")) {
                options.addAll(paletteNames());
            }
            if (sender.hasPermission("treegen.undo")) {
                options.add("undo");
            }
            return matching(args[0], options);
        }

        // After the first argument, suggestions need generate permission and stop once "undo" is
        // the first word.
        if (!sender.hasPermission("treegen.generate") || args[0].equalsIgnoreCase("undo")) {
            return Collections.emptyList();
        }

        if (args.length == 2) {
            return matching(args[1], DetailMode.arguments());
        }

        // Offers each whole height from MIN_HEIGHT to MAX_HEIGHT as a string, 21 entries with the
        // current bounds.
        if (args.length == 3) {
            List<String> heights = new ArrayList<>();
            for (int height = MIN_HEIGHT; height <= MAX_HEIGHT; height++) {
                heights.add(Integer.toString(height));
            }
            return matching(args[2], heights);
        }

        if (args.length == 4) {
            return matching(args[3], TreeShapeKind.arguments());
        }

        if (args.length == 5) {
            List<String> branchCounts = new ArrayList<>();
            for (int branchCount = MIN_BRANCHES; branchCount <= MAX_BRANCHES; branchCount++) {
                branchCounts.add(Integer.toString(branchCount));
            }
            return matching(args[4], branchCounts);
        }

        if (args.length == 6) {
            return matching(args[5], TreeLife.arguments());
        }

        // Anything beyond the sixth argument gets no suggestions.
        return Collections.emptyList();
    }

    private void sendUsage(CommandSender sender, String label) {
        sender.sendMessage("Usage: /" + label + " <wood> <simple|detailed|realistic> <10-30> <oak|spruce|jungle|acacia|cherry_blossom|nether> [0-5] [dead|alive]");
        sender.sendMessage("Undo: /" + label + " undo");
        sender.sendMessage("Help: /treegenhelp");
    }

    private void sendTreeGenHelp(CommandSender sender) {
        sender.sendMessage("TreeGen commands:");
        sender.sendMessage("/treegen <wood> <simple|detailed|realistic> <10-30> <shape> [0-5] [dead|alive]");
        sender.sendMessage("/treegen undo");
        sender.sendMessage("/treegenhelp");
        sender.sendMessage("Woods: " + String.join(", ", paletteNames()));
        sender.sendMessage("Looks: " + String.join(", ", DetailMode.arguments()));
        sender.sendMessage("Sizes: 10-30");
        sender.sendMessage("Shapes: " + String.join(", ", TreeShapeKind.arguments()));
        sender.sendMessage("Branches: 0-5. Old commands default to 4 branches.");
        sender.sendMessage("Life: alive makes leaves; dead skips leaves and makes double-length bare branches.");
        sender.sendMessage("Examples:");
        sender.sendMessage("/treegen oak detailed 20 oak");
        sender.sendMessage("/treegen pale_oak realistic 22 oak 5 alive");
        sender.sendMessage("/treegen spruce detailed 24 spruce 3 dead");
    }

    /**
     * Permission is checked before the map entry is removed, so a denied undo leaves the snapshot
     * in place.
     */
    private void undoLastTree(Player player) {
        if (!player.hasPermission("treegen.undo")) {
            player.sendMessage("You do not have permission to use /treegen undo.");
            return;
        }

        // Removing rather than reading the entry makes a second undo report that nothing is left.
        GenerationSnapshot snapshot = lastGenerations.remove(player.getUniqueId());
        if (snapshot == null || snapshot.isEmpty()) {
            player.sendMessage("You do not have a generated tree to undo.");
            return;
        }

        // Returns the number of distinct positions restored, which is the count shown in chat.
        int restoredBlocks = snapshot.restore();
        player.sendMessage("Undid your last generated tree and restored " + restoredBlocks + " blocks.");
    }

    /**
     * Lowercases the input and keeps options that start with it. All option lists are lowercase,
     * so matching ignores case, and empty input returns every option.
     */
    private List<String> matching(String input, List<String> options) {
        String prefix = input.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.startsWith(prefix)) {
                matches.add(option);
            }
        }
        return matches;
    }

    /**
     * Linear, case-insensitive search by palette name; returns null when nothing matches, and
     * onCommand reports that to the player.
     */
    private WoodPalette paletteFor(String input) {
        for (WoodPalette palette : PALETTES) {
            if (palette.name().equalsIgnoreCase(input)) {
                return palette;
            }
        }
        return null;
    }

    private List<String> paletteNames() {
        List<String> names = new ArrayList<>();
        for (WoodPalette palette : PALETTES) {
            names.add(palette.name());
        }
        return names;
    }

    /**
     * For example "12" gives 12, while "35", "9" and "abc" all give -1 through the range check or
     * the caught NumberFormatException.
     */
    private int parseHeight(String input) {
        try {
            int height = Integer.parseInt(input);
            if (height < MIN_HEIGHT || height > MAX_HEIGHT) {
                return -1;
            }
            return height;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Same pattern as parseHeight: out-of-range or non-numeric input gives -1, which is never a
     * valid count.
     */
    private int parseBranchCount(String input) {
        try {
            int branchCount = Integer.parseInt(input);
            if (branchCount < MIN_BRANCHES || branchCount > MAX_BRANCHES) {
                return -1;
            }
            return branchCount;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    // Shifts the requested height by -1, 0 or +1 depending on position and shape.
    private int variedHeight(int targetHeight, Location base, TreeShapeKind shapeKind) {
        // floorMod keeps the remainder in 0..2 for negative coordinates as well. Example: base (0,
        // 64, 0) with OAK (ordinal 0) gives 64*17 = 1088, and 1088 mod 3 = 2, so the variance is
        // +1 and a requested 20 becomes 21. The same spot and shape always give the same shift.
        int variance = Math.floorMod(
                base.getBlockX() * 31
                        + base.getBlockY() * 17
                        + base.getBlockZ() * 13
                        + shapeKind.ordinal() * 7,
                3
        ) - 1;
        // Keeps the shifted value in range: 30 with +1 stays 30 and 10 with -1 stays 10.
        return Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, targetHeight + variance));
    }

    private void generateTree(
            Location base,
            WoodPalette palette,
            DetailMode detailMode,
            int height,
            TreeShapeKind shapeKind,
            TreeOptions options
    ) {
        World world = base.getWorld();
        int x = base.getBlockX();
        int y = base.getBlockY();
        int z = base.getBlockZ();

        // Saves the current shared state so the finally block can restore it, leaving it unchanged
        // after this call even if a builder throws.
        int previousOriginX = activeOriginX;
        int previousOriginZ = activeOriginZ;
        int previousRotation = activeRotation;
        int previousSeed = activeSeed;
        boolean previousAlive = activeAlive;

        activeOriginX = x;
        activeOriginZ = z;
        // Rotation and seed are drawn fresh each time, so repeating the command on the same block
        // gives a differently turned and shaped tree, while the height shift stays the same.
        activeRotation = ThreadLocalRandom.current().nextInt(4);
        activeSeed = ThreadLocalRandom.current().nextInt();
        // Must be set before any builder runs, because placeLeaves reads it on every call.
        activeAlive = options.alive();

        // Derives trunk height, crown radius and crown depth from the varied height and this
        // tree's seed.
        TreeShape shape = TreeShape.fromHeight(height, activeSeed);
        try {
            // Covers all six shape kinds; each builder places blocks only through the place
            // helpers, so rotation and recording apply everywhere.
            switch (shapeKind) {
                case OAK -> buildOakShape(world, x, y, z, palette, detailMode, shape, options);
                case SPRUCE -> buildSpruceShape(world, x, y, z, palette, detailMode, shape, options);
                case JUNGLE -> buildJungleShape(world, x, y, z, palette, detailMode, shape, options);
                case ACACIA -> buildAcaciaShape(world, x, y, z, palette, detailMode, shape, options);
                case CHERRY_BLOSSOM -> buildCherryBlossomShape(world, x, y, z, palette, detailMode, shape, options);
                case NETHER -> buildNetherShape(world, x, y, z, palette, detailMode, shape, options);
            }
        } finally {
            activeOriginX = previousOriginX;
            activeOriginZ = previousOriginZ;
            activeRotation = previousRotation;
            activeSeed = previousSeed;
            activeAlive = previousAlive;
        }
    }

    /**
     * Order matters: logs overwrite whatever is present, but leaves only fill air and soft blocks,
     * so trunk and branches go in before the canopy so that leaves cannot cover wood. Bark fences
     * and gates come last and use plain overwriting placement, so they replace earlier blocks at
     * their spots.
     */
    private void buildOakShape(
            World world,
            int x,
            int y,
            int z,
            WoodPalette palette,
            DetailMode detailMode,
            TreeShape shape,
            TreeOptions options
    ) {
        buildTrunk(world, x, y, z, palette, shape);
        addTrunkVariation(world, x, y, z, palette, detailMode, shape);
        buildBranches(world, x, y, z, palette, detailMode, shape, options);
        buildCanopy(world, x, y, z, palette, detailMode, shape);
        buildRoots(world, x, y, z, palette, detailMode, shape);

        if (detailMode.usesFenceDetails()) {
            buildRealisticBarkDetails(world, x, y, z, palette, shape);
        }
    }

    private void buildSpruceShape(
            World world,
            int x,
            int y,
            int z,
            WoodPalette palette,
            DetailMode detailMode,
            TreeShape shape,
            TreeOptions options
    ) {
        // Loop runs 0..trunkTop inclusive, so the spruce trunk is exactly shape.height() blocks
        // tall.
        int trunkTop = shape.height() - 1;
        for (int offsetY = 0; offsetY <= trunkTop; offsetY++) {
            placeLog(world, x, y + offsetY, z, palette.log(), Axis.Y);
        }

        addTrunkVariation(world, x, y, z, palette, detailMode, shape);

        // The leafy part starts at about two thirds of the height; for height 20 that is
        // round(13.2) = 13.
        int leafyStart = Math.max(6, (int) Math.round(shape.height() * 0.66));
        BlockFace[] faces = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};
        int placedBranches = 0;

        // Half the branch count, rounded down, goes to bare lower branches: 5 or 4 gives 2, and 1
        // gives 0. The min and max keep the value within 0..branchCount.
        int lowerBranches = Math.min(options.branchCount(), Math.max(0, options.branchCount() / 2));
        // Bare branches start five levels below the leafy part, but not below level 4, and are
        // spaced three levels apart while still under leafyStart. Height 20 gives levels 8 and 11,
        // facing faces[8 % 4] = NORTH and faces[11 % 4] = WEST.
        int level = Math.max(4, leafyStart - 5);
        while (level < leafyStart && placedBranches < lowerBranches) {
            BlockFace face = faces[Math.floorMod(level, faces.length)];
            spruceBareBranch(world, x, y, z, level, face, branchLengthFor(options, 2), palette);
            placedBranches++;
            level += 3;
        }

        // Each leafy level, two apart, takes up to two branches until branchCount in total is
        // reached. Height 20 with 4 branches: after the two bare ones, level 13 gets an EAST
        // branch and a SOUTH one, and the loop ends.
        for (level = leafyStart; level <= trunkTop && placedBranches < options.branchCount(); level += 2) {
            int fromTop = trunkTop - level;
            // Branches get longer farther from the top, from 2 to 5. At level 13 of a 19-block
            // trunk fromTop is 6, giving min(5, 2 + 2) = 4.
            int baseBranchLength = Math.max(2, Math.min(5, 2 + fromTop / 3));
            int branchLength = branchLengthFor(options, baseBranchLength);
            // Uses the length after dead-tree doubling, so dead branches ask for the larger
            // radius, though placeLeaves then places nothing.
            int leafRadius = branchLength >= 4 ? 2 : 1;
            spruceLeafBranch(world, x, y, z, level, faces[Math.floorMod(level, faces.length)], branchLength, palette, detailMode, leafRadius);
            placedBranches++;

            if (placedBranches < options.branchCount()) {
                spruceLeafBranch(
                        world,
                        x,
                        y,
                        z,
                        level,
                        faces[Math.floorMod(level + 1, faces.length)],
                        branchLengthFor(options, Math.max(2, baseBranchLength - 1)),
                        palette,
                        detailMode,
                        leafRadius
                );
                placedBranches++;
            }

            // A small leaf puff sits just above each branch level when that level is still inside
            // the trunk.
            if (level + 1 <= trunkTop) {
                organicLeafCluster(world, x, y + level + 1, z, 2, 1, 2, palette.leaves());
            }
        }

        // The top cap clusters are placed for any branch count, including 0.
        organicLeafCluster(world, x, y + trunkTop + 1, z, 2, 2, 2, palette.leaves());
        organicLeafCluster(world, x + 1, y + trunkTop - 1, z - 1, 2, 1, 2, palette.leaves());
        buildSmallRootFlare(world, x, y, z, palette, detailMode);
    }

    private void spruceBareBranch(
            World world,
            int x,
            int y,
            int z,
            int startY,
            BlockFace face,
            int length,
            WoodPalette palette
    ) {
        // Straight horizontal log run from the block next to the trunk outward, with no rise and
        // no leaves.
        Axis axis = axisFor(face);
        for (int step = 1; step <= length; step++) {
            int branchX = x + face.getModX() * step;
            int branchZ = z + face.getModZ() * step;
            placeLog(world, branchX, y + startY, branchZ, palette.log(), axis);
        }
    }

    private void spruceLeafBranch(
            World world,
            int x,
            int y,
            int z,
            int startY,
            BlockFace face,
            int length,
            WoodPalette palette,
            DetailMode detailMode,
            int leafRadius
    ) {
        Axis axis = axisFor(face);
        for (int step = 1; step <= length; step++) {
            int branchX = x + face.getModX() * step;
            // The last two steps are raised by one block: length 4 raises steps 3 and 4, and
            // length 2 raises both steps.
            int branchY = y + startY + (step > length - 2 ? 1 : 0);
            int branchZ = z + face.getModZ() * step;
            placeLog(world, branchX, branchY, branchZ, palette.log(), axis);

            if (detailMode.usesShapedWood() && step == 2) {
                placeSlab(world, branchX, branchY + 1, branchZ, palette.slab(), Slab.Type.BOTTOM);
            }
        }

        // The tip cluster is one block above startY to match the raised end of the branch.
        int tipX = x + face.getModX() * length;
        int tipY = y + startY + 1;
        int tipZ = z + face.getModZ() * length;
        organicLeafCluster(world, tipX, tipY, tipZ, leafRadius + 1, 1, leafRadius + 1, palette.leaves());
        organicLeafCluster(world, tipX + face.getModX(), tipY, tipZ + face.getModZ(), leafRadius, 1, leafRadius, palette.leaves());
        addHangingLeafBits(world, tipX, tipY - 1, tipZ, palette.leaves(), 2);
    }

    private void buildJungleShape(
            World world,
            int x,
            int y,
            int z,
            WoodPalette palette,
            DetailMode detailMode,
            TreeShape shape,
            TreeOptions options
    ) {
        // The jungle trunk stops four blocks below the shape height, but not below 7. From height
        // 18 it is 2x2 toward +x/+z up to two blocks below trunkTop, then a single column.
        int trunkTop = Math.max(7, shape.height() - 4);
        for (int offsetY = 0; offsetY <= trunkTop; offsetY++) {
            placeLog(world, x, y + offsetY, z, palette.log(), Axis.Y);
            if (shape.height() >= 18 && offsetY < trunkTop - 2) {
                placeLog(world, x + 1, y + offsetY, z, palette.log(), Axis.Y);
                placeLog(world, x, y + offsetY, z + 1, palette.log(), Axis.Y);
                placeLog(world, x + 1, y + offsetY, z + 1, palette.log(), Axis.Y);
            }
        }

        addTrunkVariation(world, x, y, z, palette, detailMode, shape);

        // EAST appears twice in this five-entry table, so with five branches, east gets two of
        // them.
        BlockFace[] faces = {BlockFace.EAST, BlockFace.WEST, BlockFace.SOUTH, BlockFace.NORTH, BlockFace.EAST};
        for (int branchIndex = 0; branchIndex < options.branchCount(); branchIndex++) {
            // variation(11, 5) rotates the starting face per tree; consecutive branches take
            // consecutive table entries.
            BlockFace face = faces[Math.floorMod(branchIndex + variation(11, faces.length), faces.length)];
            // Each branch starts one block lower than the one before, beginning three below the
            // trunk top.
            int startY = trunkTop - 3 - branchIndex;
            // Branches are at least 3 long before doubling, and the first gets one extra block.
            int length = branchLengthFor(options, Math.max(3, shape.crownRadius()) + (branchIndex == 0 ? 1 : 0));
            branch(world, x, y, z, startY, face, length, palette, detailMode);
            jungleBranchPad(world, x, y, z, startY, face, length, palette);
        }

        jungleTopCanopy(world, x, y + trunkTop + 1, z, Math.max(4, shape.crownRadius() + 1), palette.leaves());
        // Vines appear only on live trees above the simple detail level.
        if (options.alive() && detailMode != DetailMode.SIMPLE) {
            addJungleVines(world, x, y, z, palette, trunkTop);
        }
        buildSmallRootFlare(world, x, y, z, palette, detailMode);
    }

    private void buildAcaciaShape(
            World world,
            int x,
            int y,
            int z,
            WoodPalette palette,
            DetailMode detailMode,
            TreeShape shape,
            TreeOptions options
    ) {
        // Two stems of different height; for height 20 these are round(13.6) = 14 and round(12) =
        // 12.
        int firstTop = Math.max(7, (int) Math.round(shape.height() * 0.68));
        int secondTop = Math.max(6, (int) Math.round(shape.height() * 0.60));
        int radius = Math.max(4, shape.crownRadius());

        // The base column reaches y+5 and both slanted stems start at y+4, so the stems overlap
        // the base by two layers and stay joined.
        buildAcaciaBase(world, x, y, z, palette);
        thickSlantedTrunk(world, x, y, z, firstTop, 3, -1, -1, 0, palette);
        thickSlantedTrunk(world, x, y, z, secondTop, -3, 2, 1, 0, palette);

        // A log run links the two stem tops: x+3, z-1 at firstTop to x-3, z+2 at secondTop.
        acaciaCanopyBranch(world, x + 3, y + firstTop, z - 1, x - 3, y + secondTop, z + 2, palette, detailMode);

        flatCanopy(world, x + 3, y + firstTop + 1, z - 1, radius, 2, palette.leaves());
        flatCanopy(world, x - 3, y + secondTop + 1, z + 2, Math.max(3, radius - 1), 2, palette.leaves());
        flatCanopy(world, x, y + Math.max(firstTop, secondTop), z + 1, Math.max(3, radius - 1), 1, palette.leaves());
        organicLeafCluster(world, x + 1, y + firstTop, z, 3, 1, 3, palette.leaves());
        organicLeafCluster(world, x - 1, y + secondTop + 1, z + 1, 3, 1, 3, palette.leaves());
        addHangingLeafBits(world, x + 3, y + firstTop, z - 1, palette.leaves(), 2);
        addHangingLeafBits(world, x - 2, y + secondTop, z + 3, palette.leaves(), 2);
        // Dead acacias get bare crown branches; the leaf calls above still run but placeLeaves
        // places nothing for them.
        if (!options.alive()) {
            buildDeadCrownBranches(world, x, y, z, palette, detailMode, shape, options, firstTop);
        }
        buildAcaciaRootFlare(world, x, y, z, palette, detailMode);
    }

    private void buildAcaciaBase(World world, int x, int y, int z, WoodPalette palette) {
        // Central log column with bark blocks beside it at uneven heights: +x up to 5, +z up to 4,
        // and -x at 0..2 and 4.
        for (int offsetY = 0; offsetY <= 5; offsetY++) {
            placeLog(world, x, y + offsetY, z, palette.log(), Axis.Y);
            placeLog(world, x + 1, y + offsetY, z, palette.wood(), Axis.Y);
            if (offsetY <= 4) {
                placeLog(world, x, y + offsetY, z + 1, palette.wood(), Axis.Y);
            }
            if (offsetY <= 2 || offsetY == 4) {
                placeLog(world, x - 1, y + offsetY, z, palette.wood(), Axis.Y);
            }
        }
    }

    private void thickSlantedTrunk(
            World world,
            int baseX,
            int baseY,
            int baseZ,
            int topHeight,
            int leanX,
            int leanZ,
            int sideX,
            int sideZ,
            WoodPalette palette
    ) {
        int previousX = 0;
        int previousZ = 0;

        // progress goes from 0 at offsetY 4 to 1 at topHeight, and the lean is rounded per layer.
        // With leanX 3 and topHeight 14, layer 9 has progress 0.5 and sits round(1.5) = 2 blocks
        // over. Math.max(1, ...) avoids dividing by zero if topHeight is 4.
        for (int offsetY = 4; offsetY <= topHeight; offsetY++) {
            double progress = (double) (offsetY - 4) / Math.max(1, topHeight - 4);
            int localX = (int) Math.round(leanX * progress);
            int localZ = (int) Math.round(leanZ * progress);
            int deltaX = localX - previousX;
            int deltaZ = localZ - previousZ;
            // The log axis follows the change since the layer below: X or Z when the stem stepped
            // sideways, and Y on purely vertical layers.
            Axis axis = Math.abs(deltaX) > Math.abs(deltaZ) ? Axis.X : Math.abs(deltaZ) > 0 ? Axis.Z : Axis.Y;
            int trunkX = baseX + localX;
            int trunkY = baseY + offsetY;
            int trunkZ = baseZ + localZ;

            placeLog(world, trunkX, trunkY, trunkZ, palette.log(), axis);
            // A thickening bark block is placed beside the stem on layers up to 7 and then on
            // every fourth layer (9, 13, ...).
            if (offsetY <= 7 || offsetY % 4 == 1) {
                placeLog(world, trunkX + sideX, trunkY, trunkZ + sideZ, palette.wood(), Axis.Y);
            }

            previousX = localX;
            previousZ = localZ;
        }
    }

    private void acaciaCanopyBranch(
            World world,
            int startX,
            int startY,
            int startZ,
            int endX,
            int endY,
            int endZ,
            WoodPalette palette,
            DetailMode detailMode
    ) {
        // The step count is the larger horizontal distance; for the acacia link from x+3, z-1 to
        // x-3, z+2 that is 6 steps, each moving one block in x.
        int steps = Math.max(Math.abs(endX - startX), Math.abs(endZ - startZ));
        int previousX = startX;
        int previousZ = startZ;

        for (int step = 0; step <= steps; step++) {
            double progress = (double) step / Math.max(1, steps);
            int branchX = (int) Math.round(startX + (endX - startX) * progress);
            int branchY = (int) Math.round(startY + (endY - startY) * progress);
            int branchZ = (int) Math.round(startZ + (endZ - startZ) * progress);
            // Ties, including step 0 where nothing moved, pick the X axis.
            Axis axis = Math.abs(branchX - previousX) >= Math.abs(branchZ - previousZ) ? Axis.X : Axis.Z;

            placeLog(world, branchX, branchY, branchZ, palette.log(), axis);
            // Slabs top only the inner steps, leaving out steps 0, 1 and the last one.
            if (detailMode.usesShapedWood() && step > 1 && step < steps) {
                placeSlab(world, branchX, branchY + 1, branchZ, palette.slab(), Slab.Type.BOTTOM);
            }

            previousX = branchX;
            previousZ = branchZ;
        }
    }

    private void buildAcaciaRootFlare(World world, int x, int y, int z, WoodPalette palette, DetailMode detailMode) {
        placeLog(world, x + 1, y, z + 1, palette.wood(), Axis.Y);
        placeLog(world, x - 1, y, z + 1, palette.wood(), Axis.Y);
        placeLog(world, x, y, z - 1, palette.wood(), Axis.Y);

        acaciaSurfaceRoot(world, x, y, z, new int[][]{{2, 0}, {3, -1}}, palette, detailMode);
        acaciaSurfaceRoot(world, x, y, z, new int[][]{{0, 2}, {-1, 3}}, palette, detailMode);
        acaciaSurfaceRoot(world, x, y, z, new int[][]{{-2, 0}}, palette, detailMode);
        acaciaSurfaceRoot(world, x, y, z, new int[][]{{1, -1}, {1, -2}}, palette, detailMode);
    }

    /**
     * Points are offsets from the trunk; the axis of each log follows the step from the previous
     * point, starting from the trunk itself.
     */
    private void acaciaSurfaceRoot(
            World world,
            int x,
            int y,
            int z,
            int[][] points,
            WoodPalette palette,
            DetailMode detailMode
    ) {
        int previousX = 0;
        int previousZ = 0;

        for (int index = 0; index < points.length; index++) {
            int[] point = points[index];
            int deltaX = point[0] - previousX;
            int deltaZ = point[1] - previousZ;
            Axis axis = Math.abs(deltaX) >= Math.abs(deltaZ) ? Axis.X : Axis.Z;
            int rootX = x + point[0];
            int rootZ = z + point[1];

            // With shaped wood, the last point of a multi-point root becomes a slab so the root
            // tapers; single-point roots stay a log.
            if (detailMode.usesShapedWood() && index == points.length - 1 && points.length > 1) {
                placeSlab(world, rootX, y, rootZ, palette.slab(), Slab.Type.BOTTOM);
            } else {
                placeLog(world, rootX, y, rootZ, palette.log(), axis);
            }

            previousX = point[0];
            previousZ = point[1];
        }
    }

    private void buildCherryBlossomShape(
            World world,
            int x,
            int y,
            int z,
            WoodPalette palette,
            DetailMode detailMode,
            TreeShape shape,
            TreeOptions options
    ) {
        // Top is at least 7 and matches the trunk height used by buildTrunk, so the crown clusters
        // sit just above the trunk.
        int top = Math.max(7, shape.trunkHeight());
        buildTrunk(world, x, y, z, palette, shape);
        addTrunkVariation(world, x, y, z, palette, detailMode, shape);
        buildCherryBlossomBranches(world, x, y, z, palette, detailMode, shape, options);
        organicLeafCluster(world, x, y + top + 2, z, shape.crownRadius() + 1, shape.crownDepth(), shape.crownRadius() + 1, palette.leaves());
        organicLeafCluster(world, x + 4, y + top, z + 2, shape.crownRadius(), 2, shape.crownRadius(), palette.leaves());
        organicLeafCluster(world, x - 4, y + top - 1, z - 2, shape.crownRadius(), 2, shape.crownRadius(), palette.leaves());
        organicLeafCluster(world, x + 1, y + top + 3, z - 3, Math.max(3, shape.crownRadius() - 1), 2, Math.max(3, shape.crownRadius() - 1), palette.leaves());
        addHangingLeaves(world, x, y, z, palette, shape);
        buildRoots(world, x, y, z, palette, detailMode, shape);
    }

    private void buildCherryBlossomBranches(
            World world,
            int x,
            int y,
            int z,
            WoodPalette palette,
            DetailMode detailMode,
            TreeShape shape,
            TreeOptions options
    ) {
        int top = Math.max(7, shape.trunkHeight());
        // Reach values are doubled for dead trees through branchLengthFor.
        int baseReach = Math.max(3, shape.crownRadius());
        int reach = branchLengthFor(options, baseReach);
        int sideReach = branchLengthFor(options, 2);
        int shortReach = branchLengthFor(options, Math.max(2, baseReach - 1));
        // Each row is {endX, endRise, endZ, startY}; start heights step up from top-6 to top-2.
        // The call below passes branch[3] first because cherryBlossomBranch takes startY before
        // the end offsets.
        int[][] branches = {
                {reach, 2, sideReach, Math.max(4, top - 6)},
                {-reach, 2, -Math.max(1, sideReach / 2), Math.max(5, top - 5)},
                {sideReach, 2, -reach, Math.max(5, top - 4)},
                {-sideReach, 1, shortReach, Math.max(6, top - 3)},
                {shortReach, 1, -sideReach, Math.max(6, top - 2)}
        };

        for (int branchIndex = 0; branchIndex < options.branchCount(); branchIndex++) {
            // variation(17, 5) picks the starting row per tree, and up to five branches use
            // consecutive rows, so five branches use every row once.
            int[] branch = branches[Math.floorMod(branchIndex + variation(17, branches.length), branches.length)];
            cherryBlossomBranch(world, x, y, z, branch[3], branch[0], branch[1], branch[2], palette, detailMode);
        }
    }

    private void cherryBlossomBranch(
            World world,
            int x,
            int y,
            int z,
            int startY,
            int endX,
            int endRise,
            int endZ,
            WoodPalette palette,
            DetailMode detailMode
    ) {
        // Walks the larger horizontal distance and rounds the other offsets. For endX 4, endZ 2,
        // endRise 2 the steps land at x 1,2,3,4, z 1,1,2,2 and rise 1,1,2,2, since Math.round
        // takes 0.5 and 1.5 up.
        int steps = Math.max(Math.abs(endX), Math.abs(endZ));
        int previousX = 0;
        int previousZ = 0;

        for (int step = 1; step <= steps; step++) {
            double progress = (double) step / Math.max(1, steps);
            int branchX = (int) Math.round(endX * progress);
            int branchY = startY + (int) Math.round(endRise * progress);
            int branchZ = (int) Math.round(endZ * progress);
            int deltaX = branchX - previousX;
            int deltaZ = branchZ - previousZ;
            Axis axis = Math.abs(deltaX) >= Math.abs(deltaZ) ? Axis.X : Axis.Z;

            placeLog(world, x + branchX, y + branchY, z + branchZ, palette.log(), axis);
            if (detailMode.usesShapedWood() && step == 2) {
                placeSlab(world, x + branchX, y + branchY + 1, z + branchZ, palette.slab(), Slab.Type.BOTTOM);
            }
            // The last two steps get larger blossom clusters and earlier even steps get small
            // ones; odd inner steps stay bare.
            if (step >= steps - 1) {
                organicLeafCluster(world, x + branchX, y + branchY + 1, z + branchZ, 3, 2, 3, palette.leaves());
            } else if (step % 2 == 0) {
                organicLeafCluster(world, x + branchX, y + branchY + 1, z + branchZ, 2, 1, 2, palette.leaves());
            }

            previousX = branchX;
            previousZ = branchZ;
        }

        // An extra cluster two blocks above the endpoint plus hanging bits below it complete the
        // blossom tip.
        organicLeafCluster(world, x + endX, y + startY + endRise + 2, z + endZ, 2, 1, 2, palette.leaves());
        addHangingLeafBits(world, x + endX, y + startY + endRise, z + endZ, palette.leaves(), 2);
    }

    private void buildNetherShape(
            World world,
            int x,
            int y,
            int z,
            WoodPalette palette,
            DetailMode detailMode,
            TreeShape shape,
            TreeOptions options
    ) {
        // For height 20 stemTop is round(13.2) = 13. The stem shifts +1 x above layer 13/3 = 4,
        // shifts back above 39/4 = 9, and shifts -1 z above 13/2 = 6.
        int stemTop = Math.max(7, (int) Math.round(shape.height() * 0.66));
        int stemX = x;
        int stemZ = z;

        for (int offsetY = 0; offsetY <= stemTop; offsetY++) {
            int nextX = x + (offsetY > stemTop / 3 ? 1 : 0) - (offsetY > stemTop * 3 / 4 ? 1 : 0);
            int nextZ = z - (offsetY > stemTop / 2 ? 1 : 0);

            // When the stem shifts, a horizontal log at the old column (for x) or the new x (for
            // z) on the same layer keeps the stem's blocks joined face to face.
            if (nextX != stemX) {
                placeLog(world, stemX, y + offsetY, stemZ, palette.log(), Axis.X);
            }
            if (nextZ != stemZ) {
                placeLog(world, nextX, y + offsetY, stemZ, palette.log(), Axis.Z);
            }

            stemX = nextX;
            stemZ = nextZ;
            placeLog(world, stemX, y + offsetY, stemZ, palette.log(), Axis.Y);

            // Stems of height 18 or more are thickened below stemTop-3 with a +x log on layers not
            // equal to 1 mod 3 and a +z bark block every fourth layer.
            if (offsetY < stemTop - 3 && shape.height() >= 18) {
                if (offsetY % 3 != 1) {
                    placeLog(world, stemX + 1, y + offsetY, stemZ, palette.log(), Axis.Y);
                }
                if (offsetY % 4 == 0) {
                    placeLog(world, stemX, y + offsetY, stemZ + 1, palette.wood(), Axis.Y);
                }
            }
        }

        // The cap radius is at least 4, one more than the crown radius.
        int capRadius = Math.max(4, shape.crownRadius() + 1);
        fungusCap(world, stemX, y + stemTop, stemZ, capRadius, palette.leaves());
        organicLeafCluster(world, stemX + capRadius - 1, y + stemTop - 1, stemZ - 1, 2, 2, 2, palette.leaves());
        organicLeafCluster(world, stemX - capRadius + 2, y + stemTop, stemZ + 2, 2, 2, 2, palette.leaves());
        organicLeafCluster(world, stemX + 1, y + stemTop + 3, stemZ - 2, Math.max(2, capRadius - 2), 2, Math.max(2, capRadius - 2), palette.leaves());
        addHangingWart(world, stemX + capRadius - 2, y + stemTop - 1, stemZ, palette.leaves(), 3);
        addHangingWart(world, stemX - 2, y + stemTop - 2, stemZ + capRadius - 2, palette.leaves(), 4);
        addHangingWart(world, stemX + 1, y + stemTop - 1, stemZ - capRadius + 2, palette.leaves(), 3);

        if (detailMode.usesShapedWood()) {
            placeSlab(world, stemX + 2, y + stemTop, stemZ - 1, palette.slab(), Slab.Type.TOP);
            placeSlab(world, stemX - 2, y + stemTop - 1, stemZ + 1, palette.slab(), Slab.Type.TOP);
            placeStair(world, stemX, y + stemTop, stemZ + 2, palette.stairs(), BlockFace.SOUTH, Bisected.Half.TOP);
            placeStair(world, stemX + 1, y + stemTop - 1, stemZ - 2, palette.stairs(), BlockFace.NORTH, Bisected.Half.TOP);
        }
        if (!options.alive()) {
            buildDeadCrownBranches(world, stemX, y, stemZ, palette, detailMode, shape, options, stemTop);
        }
        buildSmallRootFlare(world, x, y, z, palette, detailMode);
    }

    private void fungusCap(World world, int centerX, int centerY, int centerZ, int radius, Material wartMaterial) {
        // Four layers whose radius shrinks from the third one on: r, r, r-1, r-2.
        for (int layer = 0; layer <= 3; layer++) {
            int layerRadius = radius - Math.max(0, layer - 1);
            int y = centerY + layer;
            for (int dx = -layerRadius; dx <= layerRadius; dx++) {
                for (int dz = -layerRadius; dz <= layerRadius; dz++) {
                    // Keeps positions within a diamond distance of edge+1, trims the outer corners
                    // of the square, and leaves holes where noise is 4. Noise depends only on
                    // coordinates, so the same spot gives the same pattern.
                    int distance = Math.abs(dx) + Math.abs(dz);
                    int noise = Math.floorMod(centerX * 13 + centerY * 7 + dx * 19 + dz * 23 + layer * 5, 11);
                    int edge = layerRadius + (noise > 7 ? 1 : 0);

                    if (distance <= edge + 1 && !(Math.abs(dx) == layerRadius && Math.abs(dz) > layerRadius - 2) && noise != 4) {
                        placeLeaves(world, centerX + dx, y, centerZ + dz, wartMaterial);
                    }
                }
            }
        }
    }

    /**
     * Drips length blocks straight down, adding a +x block on drops 2, 4 and so on to widen the
     * drip.
     */
    private void addHangingWart(World world, int x, int y, int z, Material wartMaterial, int length) {
        for (int drop = 0; drop < length; drop++) {
            placeLeaves(world, x, y - drop, z, wartMaterial);
            if (drop > 0 && drop % 2 == 0) {
                placeLeaves(world, x + 1, y - drop, z, wartMaterial);
            }
        }
    }

    /**
     * Four stacked, shifted layers with different salts build an uneven crown; the inner layers
     * never go below radius 2.
     */
    private void jungleTopCanopy(World world, int centerX, int centerY, int centerZ, int radius, Material leaves) {
        jungleCanopyLayer(world, centerX, centerY, centerZ, radius, leaves, 0);
        jungleCanopyLayer(world, centerX + 1, centerY + 1, centerZ, Math.max(2, radius - 1), leaves, 1);
        jungleCanopyLayer(world, centerX - 1, centerY + 2, centerZ - 1, Math.max(2, radius - 2), leaves, 2);
        jungleCanopyLayer(world, centerX + 2, centerY, centerZ + 1, Math.max(2, radius - 2), leaves, 3);
        addHangingLeafBits(world, centerX + radius - 2, centerY - 1, centerZ, leaves, 2);
        addHangingLeafBits(world, centerX - radius + 2, centerY - 1, centerZ + 1, leaves, 3);
        addHangingLeafBits(world, centerX + 1, centerY - 1, centerZ + radius - 2, leaves, 2);
        addHangingLeafBits(world, centerX - 1, centerY - 1, centerZ - radius + 2, leaves, 3);
    }

    private void jungleCanopyLayer(World world, int centerX, int centerY, int centerZ, int radius, Material leaves, int salt) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Elliptical test on the flat layer. Callers pass a radius of at least 2, so the
                // division is safe.
                double normalized = square((double) dx / radius) + square((double) dz / radius);
                int noise = Math.floorMod(centerX * 11 + centerY * 5 + centerZ * 13 + dx * 17 + dz * 23 + salt * 7, 16);
                // The edge limit is 1.05, widened to 1.19 where noise exceeds 12; the outer ring
                // past 0.72 also loses cells where noise is under 4.
                if (normalized > 1.05 + (noise > 12 ? 0.14 : 0.0)) {
                    continue;
                }
                if (normalized > 0.72 && noise < 4) {
                    continue;
                }
                if (Math.abs(dx) == radius && Math.abs(dz) > radius - 2) {
                    continue;
                }
                placeLeaves(world, centerX + dx, centerY, centerZ + dz, leaves);
            }
        }
    }

    private void jungleBranchPad(
            World world,
            int x,
            int y,
            int z,
            int startY,
            BlockFace face,
            int length,
            WoodPalette palette
    ) {
        // tipY uses the same (step-1)/2 rise as branch(), so the pad sits on the last log of the
        // branch it decorates.
        int tipX = x + face.getModX() * length;
        int tipY = y + startY + Math.max(0, length - 1) / 2;
        int tipZ = z + face.getModZ() * length;
        int midX = x + face.getModX() * Math.max(2, length - 2);
        int midY = y + startY + Math.max(0, length - 3) / 2;
        int midZ = z + face.getModZ() * Math.max(2, length - 2);

        organicLeafCluster(world, tipX + face.getModX(), tipY + 1, tipZ + face.getModZ(), 3, 2, 3, palette.leaves());
        organicLeafCluster(world, tipX, tipY, tipZ, 2, 2, 2, palette.leaves());
        organicLeafCluster(world, midX, midY + 1, midZ, 2, 1, 2, palette.leaves());
        addHangingLeafBits(world, tipX, tipY - 1, tipZ, palette.leaves(), 2);
    }

    /**
     * Drops length blocks down from y and adds a +x neighbour on the second block.
     */
    private void addHangingLeafBits(World world, int x, int y, int z, Material leaves, int length) {
        for (int drop = 0; drop < length; drop++) {
            placeLeaves(world, x, y - drop, z, leaves);
            if (drop == 1) {
                placeLeaves(world, x + 1, y - drop, z, leaves);
            }
        }
    }

    /**
     * Each point is {x, y, z} relative to the base; the walk stops at the first point above
     * maxHeight, and the axis follows the sideways change from the previous point.
     */
    private void slantedTrunk(World world, int baseX, int baseY, int baseZ, int[][] points, int maxHeight, WoodPalette palette) {
        int previousX = 0;
        int previousZ = 0;

        for (int[] point : points) {
            if (point[1] > maxHeight) {
                break;
            }

            int deltaX = point[0] - previousX;
            int deltaZ = point[2] - previousZ;
            Axis axis = Math.abs(deltaX) > Math.abs(deltaZ) ? Axis.X : Math.abs(deltaZ) > 0 ? Axis.Z : Axis.Y;
            placeLog(world, baseX + point[0], baseY + point[1], baseZ + point[2], palette.log(), axis);

            previousX = point[0];
            previousZ = point[2];
        }
    }

    /**
     * A flat disc, a ragged disc one layer up and shifted, an optional lower disc when depth
     * exceeds 1, and a small cluster depth blocks above the centre.
     */
    private void flatCanopy(World world, int centerX, int centerY, int centerZ, int radius, int depth, Material leaves) {
        leafDisc(world, centerX, centerY, centerZ, radius, leaves, false);
        leafDisc(world, centerX + 1, centerY + 1, centerZ, Math.max(1, radius - 1), leaves, true);
        if (depth > 1) {
            leafDisc(world, centerX - 1, centerY - 1, centerZ + 1, Math.max(2, radius - 1), leaves, true);
        }
        organicLeafCluster(world, centerX, centerY + depth, centerZ, Math.max(2, radius - 2), 1, Math.max(2, radius - 2), leaves);
    }

    private void leafDisc(World world, int centerX, int centerY, int centerZ, int radius, Material leaves, boolean ragged) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Diamond shape: cells up to distance edge are always filled, and the ring at
                // edge+1 only where noise is odd. Ragged discs pull the edge in by one where noise
                // is below 3.
                int distance = Math.abs(dx) + Math.abs(dz);
                int noise = Math.floorMod(centerX * 7 + centerY * 11 + centerZ * 13 + dx * 17 + dz * 19, 9);
                int edge = ragged && noise < 3 ? radius - 1 : radius;
                if (distance <= edge + 1 && (distance != edge + 1 || noise % 2 != 0)) {
                    placeLeaves(world, centerX + dx, centerY, centerZ + dz, leaves);
                }
            }
        }
    }

    private void addJungleVines(World world, int x, int y, int z, WoodPalette palette, int trunkTop) {
        // Each row gives x and z offsets from the trunk and the vine length in its first three
        // entries.
        int[][] vines = {
                {2, 0, 3, -1},
                {-1, 1, 4, 1},
                {1, 2, 5, 0},
                {0, -1, 3, 1},
                {3, 2, 4, -1},
                {-2, -2, 3, 0}
        };

        for (int[] vine : vines) {
            // Longer vines start higher: length 4 starts two below trunkTop.
            int startY = y + trunkTop - vine[2] / 2;
            // Picks the face toward the trunk: a vine at +x attaches on its WEST side, and one at
            // -x on its EAST side. With x at 0, z decides between NORTH and SOUTH.
            BlockFace attachedFace = vine[0] > 0 ? BlockFace.WEST : vine[0] < 0 ? BlockFace.EAST
                    : vine[1] > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
            for (int drop = 0; drop < vine[2]; drop++) {
                placeVine(world, x + vine[0], startY - drop, z + vine[1], attachedFace);
            }
        }

        placeVine(world, x + 2, y + Math.max(3, trunkTop / 2), z, BlockFace.WEST);
        placeVine(world, x, y + Math.max(4, trunkTop / 2 + 2), z + 2, BlockFace.NORTH);
    }

    /**
     * Flare shared by the spruce, jungle and nether shapes: three blocks around the base, slab and
     * stair with shaped wood, and a fence post in realistic mode.
     */
    private void buildSmallRootFlare(World world, int x, int y, int z, WoodPalette palette, DetailMode detailMode) {
        placeLog(world, x + 1, y, z, palette.log(), Axis.X);
        placeLog(world, x, y, z + 1, palette.log(), Axis.Z);
        placeLog(world, x - 1, y, z - 1, palette.wood(), Axis.Y);

        if (detailMode.usesShapedWood()) {
            placeSlab(world, x + 2, y, z, palette.slab(), Slab.Type.BOTTOM);
            placeStair(world, x, y, z - 2, palette.stairs(), BlockFace.NORTH, Bisected.Half.BOTTOM);
        }
        if (detailMode.usesFenceDetails()) {
            place(world, x - 2, y + 1, z, palette.fence());
        }
    }

    private void buildCanopy(
            World world,
            int x,
            int y,
            int z,
            WoodPalette palette,
            DetailMode detailMode,
            TreeShape shape
    ) {
        Material leaves = palette.leaves();
        int trunkTop = shape.trunkHeight();
        int crownRadius = shape.crownRadius();
        int crownDepth = shape.crownDepth();
        // The crown centre sits crownDepth below the top; height 20 with depth 2 puts it 18 above
        // the base.
        int crownCenter = shape.height() - crownDepth;
        // sideRadius is at least 2 and crownRadius is at least 3, so every radius passed below,
        // including sideRadius - 1, is at least 1.
        int sideRadius = Math.max(2, crownRadius - 1);

        organicLeafCluster(world, x, y + crownCenter, z, crownRadius, crownDepth, crownRadius, leaves);
        organicLeafCluster(world, x + 2, y + crownCenter - 2, z - 1, crownRadius, Math.max(2, crownDepth), crownRadius - 1, leaves);
        organicLeafCluster(world, x - 2, y + crownCenter - 3, z + 1, crownRadius - 1, Math.max(2, crownDepth), crownRadius, leaves);
        organicLeafCluster(world, x + 1, y + crownCenter + 1, z + 1, Math.max(2, crownRadius - 1), Math.max(2, crownDepth - 1), Math.max(2, crownRadius - 1), leaves);

        // Four side clusters around the trunk top fill the gap between the branches and the main
        // crown.
        organicLeafCluster(world, x + crownRadius - 1, y + trunkTop + 2, z, sideRadius, 2, sideRadius - 1, leaves);
        organicLeafCluster(world, x - crownRadius + 1, y + trunkTop + 1, z + 1, sideRadius - 1, 2, sideRadius, leaves);
        organicLeafCluster(world, x, y + trunkTop + 2, z + crownRadius - 1, sideRadius, 2, sideRadius - 1, leaves);
        organicLeafCluster(world, x + 1, y + trunkTop + 3, z - crownRadius + 1, sideRadius - 1, 2, sideRadius, leaves);

        if (detailMode != DetailMode.SIMPLE) {
            organicLeafCluster(world, x + crownRadius, y + trunkTop + 4, z - 2, Math.max(2, crownRadius - 2), 2, Math.max(2, crownRadius - 2), leaves);
            organicLeafCluster(world, x - 1, y + crownCenter - 1, z + crownRadius, Math.max(2, crownRadius - 2), 2, Math.max(2, crownRadius - 2), leaves);
        }

        addHangingLeaves(world, x, y, z, palette, shape);
    }

    /**
     * Each anchor is {dx, dz, max length} relative to the trunk top, and lengths are capped at
     * height/8, which is 2 for height 20.
     */
    private void addHangingLeaves(World world, int x, int y, int z, WoodPalette palette, TreeShape shape) {
        int trunkTop = shape.trunkHeight();
        int crownRadius = shape.crownRadius();
        int[][] anchors = {
                {crownRadius - 1, 1, 2},
                {-crownRadius + 2, 2, 3},
                {2, crownRadius - 1, 2},
                {-1, -crownRadius + 2, 3},
                {crownRadius - 2, -2, 1},
                {-crownRadius + 1, -1, 2}
        };

        for (int index = 0; index < anchors.length; index++) {
            int[] anchor = anchors[index];
            int length = Math.min(anchor[2], Math.max(1, shape.height() / 8));
            for (int drop = 0; drop < length; drop++) {
                // Skips drops where (index + drop) % 3 is 1. Anchor 0 with length 2 keeps drop 0
                // and skips drop 1, so the strands have gaps.
                if ((index + drop) % 3 == 1) {
                    continue;
                }
                placeLeaves(world, x + anchor[0], y + trunkTop - drop, z + anchor[1], palette.leaves());
            }
        }
    }

    /**
     * Central column from 0 to trunkHeight inclusive plus shorter side columns. For trunkHeight
     * 12, lowerColumn is 4 and midColumn 3, giving +x up to 4, +z up to 3 and -x up to 3.
     */
    private void buildTrunk(World world, int x, int y, int z, WoodPalette palette, TreeShape shape) {
        for (int offsetY = 0; offsetY <= shape.trunkHeight(); offsetY++) {
            placeLog(world, x, y + offsetY, z, palette.log(), Axis.Y);
        }

        int lowerColumn = Math.max(3, shape.trunkHeight() / 3);
        int midColumn = Math.max(2, shape.trunkHeight() / 4);
        placeSideColumn(world, x + 1, y, z, lowerColumn, palette);
        placeSideColumn(world, x, y, z + 1, lowerColumn - 1, palette);
        placeSideColumn(world, x - 1, y, z, midColumn, palette);

        // Trunks 18 or more tall get a fourth -z column and two extra bark blocks.
        if (shape.height() >= 18) {
            placeSideColumn(world, x, y, z - 1, midColumn + 1, palette);
            placeLog(world, x + 1, y + shape.trunkHeight() / 2, z, palette.wood(), Axis.Y);
            placeLog(world, x, y + shape.trunkHeight() * 2 / 3, z - 1, palette.wood(), Axis.Y);
        }

        // Bark blocks cap the +x and +z side columns one layer above their top log.
        place(world, x + 1, y + lowerColumn, z, palette.wood());
        place(world, x, y + Math.max(1, lowerColumn - 1), z + 1, palette.wood());
    }

    /**
     * Loops 0..height inclusive, so a column of height 4 is five blocks tall.
     */
    private void placeSideColumn(World world, int x, int y, int z, int height, WoodPalette palette) {
        for (int offsetY = 0; offsetY <= height; offsetY++) {
            placeLog(world, x, y + offsetY, z, palette.log(), Axis.Y);
        }
    }

    /**
     * Adds 2 to 4 bark bumps on seed-chosen sides. Each offsetY is 2 + variation(..., top-3), so
     * for top 12 the bumps fall between 2 and 10.
     */
    private void addTrunkVariation(World world, int x, int y, int z, WoodPalette palette, DetailMode detailMode, TreeShape shape) {
        int top = Math.max(4, shape.trunkHeight());
        BlockFace[] faces = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};
        int bumps = 2 + variation(5, 3);

        for (int index = 0; index < bumps; index++) {
            BlockFace face = faces[Math.floorMod(index + variation(31 + index, faces.length), faces.length)];
            int offsetY = 2 + variation(47 + index, Math.max(1, top - 3));
            int bumpX = x + face.getModX();
            int bumpZ = z + face.getModZ();
            placeLog(world, bumpX, y + offsetY, bumpZ, palette.wood(), Axis.Y);

            // Seeded coin flips add a second bark block below some bumps (above layer 3) and, with
            // shaped wood, a slab one block farther out.
            if (offsetY > 3 && variation(71 + index, 2) == 0) {
                placeLog(world, bumpX, y + offsetY - 1, bumpZ, palette.wood(), Axis.Y);
            }
            if (detailMode.usesShapedWood() && variation(83 + index, 2) == 0) {
                placeSlab(world, bumpX + face.getModX(), y + offsetY, bumpZ + face.getModZ(), palette.slab(), Slab.Type.BOTTOM);
            }
        }
    }

    /**
     * Bare crown branches for dead trees, fanned out over six directions that include two
     * diagonals.
     */
    private void buildDeadCrownBranches(
            World world,
            int x,
            int y,
            int z,
            WoodPalette palette,
            DetailMode detailMode,
            TreeShape shape,
            TreeOptions options,
            int crownBaseY
    ) {
        int branchCount = options.branchCount();
        if (branchCount <= 0) {
            return;
        }

        int[][] directions = {
                {1, 0},
                {-1, 0},
                {0, 1},
                {0, -1},
                {1, -1},
                {-1, 1}
        };
        // A seeded start index rotates the direction table, so the branches take consecutive
        // directions from a random one.
        int start = variation(101, directions.length);

        for (int branchIndex = 0; branchIndex < branchCount; branchIndex++) {
            int[] direction = directions[Math.floorMod(start + branchIndex, directions.length)];
            // Start height is crownBaseY - 2 plus 0..3, never below 4.
            int startY = Math.max(4, crownBaseY - 2 + variation(113 + branchIndex, 4));
            // Base length is crownRadius - 1 plus 0..2, at least 2, then doubled for dead trees;
            // radius 3 gives 2..4 before doubling.
            int length = branchLengthFor(options, Math.max(2, shape.crownRadius() - 1 + variation(127 + branchIndex, 3)));
            deadCrownBranch(world, x, y, z, startY, direction[0], direction[1], length, palette, detailMode);
        }
    }

    private void deadCrownBranch(
            World world,
            int x,
            int y,
            int z,
            int startY,
            int modX,
            int modZ,
            int length,
            WoodPalette palette,
            DetailMode detailMode
    ) {
        int previousX = 0;
        int previousZ = 0;
        int tipX = 0;
        int tipY = startY;
        int tipZ = 0;

        for (int step = 1; step <= length; step++) {
            int branchX = modX * step;
            // The branch rises one block every two steps, with steps 1 and 2 at startY.
            int branchY = startY + Math.max(0, step - 1) / 2;
            int branchZ = modZ * step;
            int deltaX = branchX - previousX;
            int deltaZ = branchZ - previousZ;
            Axis axis = Math.abs(deltaX) >= Math.abs(deltaZ) ? Axis.X : Axis.Z;
            placeLog(world, x + branchX, y + branchY, z + branchZ, palette.log(), axis);

            // With shaped wood, the second-to-last step gets a slab on top (step 1 when length is
            // 2 or less).
            if (detailMode.usesShapedWood() && step == Math.max(1, length - 1)) {
                placeSlab(world, x + branchX, y + branchY + 1, z + branchZ, palette.slab(), Slab.Type.BOTTOM);
            }

            previousX = branchX;
            previousZ = branchZ;
            tipX = branchX;
            tipY = branchY;
            tipZ = branchZ;
        }

        // The fork offset is perpendicular to the direction: (1,0) gives (0,1), and the diagonal
        // (1,-1) gives (1,1). A second fork on the opposite side, one block higher, is added for
        // branches of length 3 or more.
        int forkX = modZ == 0 ? 0 : -modZ;
        int forkZ = modX == 0 ? 0 : modX;
        placeLog(world, x + tipX + forkX, y + tipY, z + tipZ + forkZ, palette.wood(), forkX == 0 ? Axis.Z : Axis.X);
        if (length >= 3) {
            placeLog(world, x + tipX - forkX, y + tipY + 1, z + tipZ - forkZ, palette.wood(), forkX == 0 ? Axis.Z : Axis.X);
        }
    }

    private void buildBranches(
            World world,
            int x,
            int y,
            int z,
            WoodPalette palette,
            DetailMode detailMode,
            TreeShape shape,
            TreeOptions options
    ) {
        // Oak-style branches at fixed sides with start heights that climb toward the top; each
        // count from 1 to 5 adds one more.
        int top = shape.trunkHeight();
        int baseBranchLength = Math.max(2, shape.crownRadius());
        int branchCount = options.branchCount();

        if (branchCount >= 1) {
            branch(world, x, y, z, Math.max(4, top - 6), BlockFace.SOUTH, branchLengthFor(options, baseBranchLength), palette, detailMode);
        }
        if (branchCount >= 2) {
            branch(world, x, y, z, Math.max(5, top - 4), BlockFace.EAST, branchLengthFor(options, baseBranchLength + 1), palette, detailMode);
        }
        if (branchCount >= 3) {
            branch(world, x, y, z, Math.max(6, top - 3), BlockFace.WEST, branchLengthFor(options, baseBranchLength), palette, detailMode);
        }
        if (branchCount >= 4) {
            branch(world, x, y, z, Math.max(7, top - 2), BlockFace.NORTH, branchLengthFor(options, Math.max(1, baseBranchLength - 1)), palette, detailMode);
        }
        // The fifth, diagonal branch is only added for heights of 16 or more, so shorter trees
        // stop at four.
        if (branchCount >= 5 && shape.height() >= 16) {
            diagonalBranch(world, x, y, z, Math.max(7, top - 1), 1, -1, branchLengthFor(options, Math.max(3, baseBranchLength - 1)), palette, detailMode);
        }
    }

    private void branch(
            World world,
            int x,
            int y,
            int z,
            int startY,
            BlockFace face,
            int length,
            WoodPalette palette,
            DetailMode detailMode
    ) {
        // East and west branches use the X axis and all other faces Z.
        Axis axis = axisFor(face);

        for (int step = 1; step <= length; step++) {
            int branchX = x + face.getModX() * step;
            // Rises one block per two steps: steps 1 and 2 at startY, steps 3 and 4 one higher.
            int branchY = y + startY + Math.max(0, step - 1) / 2;
            int branchZ = z + face.getModZ() * step;
            placeLog(world, branchX, branchY, branchZ, palette.log(), axis);

            // The first and last steps get a second placement with the bark block, which replaces
            // the log just set. The snapshot still keeps the state from before either placement.
            if (step == 1 || step == length) {
                placeLog(world, branchX, branchY, branchZ, palette.wood(), axis);
            }
            if (detailMode.usesShapedWood() && step > 1 && step < length) {
                placeSlab(world, branchX, branchY + 1, branchZ, palette.slab(), Slab.Type.BOTTOM);
            }
            // With shaped wood, an upside-down stair under step 2 faces back toward the trunk as a
            // brace.
            if (detailMode.usesShapedWood() && step == 2) {
                placeStair(world, branchX, branchY - 1, branchZ, palette.stairs(), face.getOppositeFace(), Bisected.Half.TOP);
            }

            if (step == length - 1) {
                organicLeafCluster(world, branchX, branchY + 1, branchZ, 2, 1, 2, palette.leaves());
                // Swapping the face's X and Z offsets moves this small cluster sideways from the
                // branch.
                organicLeafCluster(world, branchX + face.getModZ(), branchY + 1, branchZ + face.getModX(), 1, 1, 1, palette.leaves());
            }
        }

        int tipX = x + face.getModX() * length;
        int tipY = y + startY + Math.max(0, length - 1) / 2;
        int tipZ = z + face.getModZ() * length;
        organicLeafCluster(world, tipX + face.getModX(), tipY + 1, tipZ + face.getModZ(), 3, 2, 3, palette.leaves());
        organicLeafCluster(world, tipX, tipY + 2, tipZ, 2, 1, 2, palette.leaves());
    }

    private void diagonalBranch(
            World world,
            int x,
            int y,
            int z,
            int startY,
            int modX,
            int modZ,
            int length,
            WoodPalette palette,
            DetailMode detailMode
    ) {
        int currentX = x;
        int currentZ = z;
        int tipX = x;
        int tipY = y + startY;
        int tipZ = z;

        for (int step = 1; step <= length; step++) {
            // x advances at most length-1 and z lags one step behind. For length 4 with (1,-1),
            // the blocks run (1,-1), (2,-1), (3,-2), (3,-3) with rises 0, 1, 1, 2.
            int nextX = x + Math.min(step, Math.max(1, length - 1)) * modX;
            int nextY = y + startY + step / 2;
            int nextZ = z + Math.max(1, step - 1) * modZ;
            Axis axis = Math.abs(nextX - currentX) >= Math.abs(nextZ - currentZ) ? Axis.X : Axis.Z;

            placeLog(world, nextX, nextY, nextZ, palette.log(), axis);
            if (detailMode.usesShapedWood() && step == 2) {
                placeStair(world, nextX, nextY - 1, nextZ, palette.stairs(), BlockFace.SOUTH, Bisected.Half.TOP);
            }

            currentX = nextX;
            currentZ = nextZ;
            tipX = nextX;
            tipY = nextY;
            tipZ = nextZ;
        }

        organicLeafCluster(world, tipX + modX, tipY + 1, tipZ + modZ, 3, 2, 3, palette.leaves());
        organicLeafCluster(world, tipX, tipY + 2, tipZ, 2, 1, 2, palette.leaves());
    }

    private void buildRoots(World world, int x, int y, int z, WoodPalette palette, DetailMode detailMode, TreeShape shape) {
        // Reach is height/6 but at least 2. Each length is capped at its point count (5, 4, 5, 3),
        // so organicRoot never indexes past its array. Height 20 gives lengths 4, 3, 5 and 2.
        int reach = Math.max(2, shape.height() / 6);
        organicRoot(world, x, y, z, new int[][]{{1, 0, 0}, {2, 0, 0}, {3, 0, 1}, {4, 0, 1}, {5, 0, 2}}, Math.min(reach + 1, 5), palette, detailMode);
        organicRoot(world, x, y, z, new int[][]{{0, 0, 1}, {-1, 0, 2}, {-1, 0, 3}, {-2, 0, 4}}, Math.min(reach, 4), palette, detailMode);
        organicRoot(world, x, y, z, new int[][]{{-1, 0, 0}, {-2, 0, -1}, {-3, 0, -1}, {-4, 0, -2}, {-4, 0, -3}}, Math.min(reach + 2, 5), palette, detailMode);
        organicRoot(world, x, y, z, new int[][]{{0, 0, -1}, {1, 0, -2}, {1, 0, -3}}, Math.min(Math.max(2, reach - 1), 3), palette, detailMode);

        // Bark blocks around the base thicken the trunk foot; the -x one sits one block up.
        placeLog(world, x + 1, y, z + 1, palette.wood(), Axis.Y);
        placeLog(world, x - 1, y + 1, z, palette.wood(), Axis.Y);
        placeLog(world, x, y, z - 1, palette.wood(), Axis.Y);

        if (detailMode.usesShapedWood()) {
            placeStair(world, x + 1, y, z - 1, palette.stairs(), BlockFace.NORTH, Bisected.Half.BOTTOM);
            placeStair(world, x - 2, y, z + 1, palette.stairs(), BlockFace.WEST, Bisected.Half.BOTTOM);
            placeSlab(world, x + 2, y, z + 1, palette.slab(), Slab.Type.BOTTOM);
            placeSlab(world, x - 3, y, z - 2, palette.slab(), Slab.Type.BOTTOM);
            placeSlab(world, x, y, z + 2, palette.slab(), Slab.Type.BOTTOM);
        }
    }

    private void organicRoot(
            World world,
            int x,
            int y,
            int z,
            int[][] points,
            int length,
            WoodPalette palette,
            DetailMode detailMode
    ) {
        int previousX = 0;
        int previousZ = 0;

        // Uses only the first length points, so callers must pass a length no greater than
        // points.length.
        for (int index = 0; index < length; index++) {
            int[] point = points[index];
            int rootX = x + point[0];
            int rootY = y + point[1];
            int rootZ = z + point[2];
            int deltaX = point[0] - previousX;
            int deltaZ = point[2] - previousZ;
            Axis axis = Math.abs(deltaX) >= Math.abs(deltaZ) ? Axis.X : Axis.Z;
            BlockFace face = faceForDelta(deltaX, deltaZ);

            // With shaped wood, the root ends in a stair facing the direction of travel plus a
            // slab one block beyond it.
            if (detailMode.usesShapedWood() && index == length - 1) {
                placeStair(world, rootX, rootY, rootZ, palette.stairs(), face, Bisected.Half.BOTTOM);
                placeSlab(world, rootX + face.getModX(), rootY, rootZ + face.getModZ(), palette.slab(), Slab.Type.BOTTOM);
            } else {
                placeLog(world, rootX, rootY, rootZ, palette.log(), axis);
            }

            // Roots longer than 3 get a side slab at their second point, on the south side for X
            // runs and the east side for Z runs.
            if (detailMode.usesShapedWood() && index == 1 && length > 3) {
                BlockFace side = axis == Axis.X ? BlockFace.SOUTH : BlockFace.EAST;
                placeSlab(world, rootX + side.getModX(), rootY, rootZ + side.getModZ(), palette.slab(), Slab.Type.BOTTOM);
            }

            previousX = point[0];
            previousZ = point[2];
        }
    }

    private void buildRealisticBarkDetails(World world, int x, int y, int z, WoodPalette palette, TreeShape shape) {
        int top = shape.trunkHeight();
        place(world, x + 2, y + 1, z, palette.fence());
        place(world, x - 2, y + 1, z - 1, palette.fence());
        place(world, x, y + 2, z + 2, palette.fence());

        // Gates every four layers from 3 while below top-2, with a west-facing gate two higher if
        // that is still under top. Top 12 gives gates at 3, 5, 7 and 9.
        for (int offsetY = 3; offsetY < top - 2; offsetY += 4) {
            placeGate(world, x + 1, y + offsetY, z - 1, palette.fenceGate(), BlockFace.EAST);
            if (offsetY + 2 < top) {
                placeGate(world, x - 1, y + offsetY + 2, z + 1, palette.fenceGate(), BlockFace.WEST);
            }
        }

        place(world, x + 1, y + Math.max(2, top / 3), z + 1, palette.fence());
        place(world, x - 1, y + Math.max(3, top / 2), z, palette.fence());
    }

    private void organicLeafCluster(
            World world,
            int centerX,
            int centerY,
            int centerZ,
            int radiusX,
            int radiusY,
            int radiusZ,
            Material leaves
    ) {
        for (int dx = -radiusX; dx <= radiusX; dx++) {
            for (int dy = -radiusY; dy <= radiusY; dy++) {
                for (int dz = -radiusZ; dz <= radiusZ; dz++) {
                    // Ellipsoid test; callers keep every radius at least 1. Noise from world
                    // coordinates moves the edge in by 0.16 or out by 0.10, so the outline varies
                    // with position.
                    double normalized = square((double) dx / radiusX)
                            + square((double) dy / radiusY)
                            + square((double) dz / radiusZ);
                    int noise = Math.floorMod(centerX * 7 + centerY * 11 + centerZ * 13 + dx * 17 + dy * 19 + dz * 23, 12);
                    double edgeWobble = noise <= 2 ? -0.16 : noise >= 10 ? 0.10 : 0.0;
                    if (normalized > 1.02 + edgeWobble) {
                        continue;
                    }

                    boolean corner = Math.abs(dx) == radiusX && Math.abs(dz) == radiusZ;
                    // Skips the four corner columns and the outer underside ring, which flattens
                    // and rounds the bottom.
                    boolean flatUndersideEdge = dy == -radiusY && (Math.abs(dx) > radiusX - 2 || Math.abs(dz) > radiusZ - 2);
                    if (corner || flatUndersideEdge) {
                        continue;
                    }

                    boolean edge = Math.abs(dx) == radiusX || Math.abs(dy) == radiusY || Math.abs(dz) == radiusZ;
                    // Leaves occasional gaps on the boundary cells where noise equals 5.
                    if (edge && noise == 5) {
                        continue;
                    }

                    placeLeaves(world, centerX + dx, centerY + dy, centerZ + dz, leaves);
                }
            }
        }
    }

    private double square(double value) {
        return value * value;
    }

    // Deterministic per-tree pseudo-random value in [0, bound), derived from the active seed.
    private int variation(int salt, int bound) {
        if (bound <= 1) {
            return 0;
        }
        // The multiplication may overflow and wrap, which is fine because floorMod keeps the
        // result in [0, bound). Different salts give separate values from the same seed.
        return Math.floorMod(activeSeed + salt * 1103515245, bound);
    }

    private int branchLengthFor(TreeOptions options, int length) {
        // Dead trees get branches twice as long: 3 becomes 6.
        return options.alive() ? length : length * 2;
    }

    private Axis axisFor(BlockFace face) {
        // Any face other than EAST or WEST maps to Z; callers pass only horizontal faces.
        return face == BlockFace.EAST || face == BlockFace.WEST ? Axis.X : Axis.Z;
    }

    /**
     * Picks the main direction of a step, with ties going to X. A zero step gives EAST.
     */
    private BlockFace faceForDelta(int deltaX, int deltaZ) {
        if (Math.abs(deltaX) >= Math.abs(deltaZ)) {
            return deltaX >= 0 ? BlockFace.EAST : BlockFace.WEST;
        }
        return deltaZ >= 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    // Rotates a position around the tree origin by the active quarter-turn count.
    private BlockPosition rotatedPosition(int x, int y, int z) {
        // Example with rotation 1 and origin (0, 0): a block at x 2, z 1 moves to x -1, z 2. That
        // is the same quarter-turn rotateFaceClockwise applies to faces (EAST to SOUTH), so stairs
        // and gates turn with their blocks. Heights are unchanged.
        int dx = x - activeOriginX;
        int dz = z - activeOriginZ;

        return switch (Math.floorMod(activeRotation, 4)) {
            case 1 -> new BlockPosition(activeOriginX - dz, y, activeOriginZ + dx);
            case 2 -> new BlockPosition(activeOriginX - dx, y, activeOriginZ - dz);
            case 3 -> new BlockPosition(activeOriginX + dz, y, activeOriginZ - dx);
            default -> new BlockPosition(x, y, z);
        };
    }

    private Axis rotatedAxis(Axis axis) {
        // Odd turns swap X and Z; vertical logs and even turns keep their axis.
        if (axis == Axis.Y || Math.floorMod(activeRotation, 2) == 0) {
            return axis;
        }
        return axis == Axis.X ? Axis.Z : Axis.X;
    }

    private BlockFace rotatedFace(BlockFace face) {
        BlockFace rotated = face;
        for (int step = 0; step < Math.floorMod(activeRotation, 4); step++) {
            rotated = rotateFaceClockwise(rotated);
        }
        return rotated;
    }

    private BlockFace rotateFaceClockwise(BlockFace face) {
        return switch (face) {
            case NORTH -> BlockFace.EAST;
            case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST;
            case WEST -> BlockFace.NORTH;
            default -> face;
        };
    }

    /**
     * Raw placement that overwrites any block. The state is recorded before setType so undo sees
     * the block as it was, and physics is off so neighbours are not updated.
     */
    private void place(World world, int x, int y, int z, Material material) {
        if (!isInsideWorld(world, y)) {
            return;
        }
        BlockPosition position = rotatedPosition(x, y, z);
        Block block = world.getBlockAt(position.x(), position.y(), position.z());
        rememberBlock(block);
        block.setType(material, false);
    }

    private void placeLog(World world, int x, int y, int z, Material material, Axis axis) {
        if (!isInsideWorld(world, y)) {
            return;
        }
        BlockPosition position = rotatedPosition(x, y, z);
        Block block = world.getBlockAt(position.x(), position.y(), position.z());
        BlockData data = material.createBlockData();
        // Materials with no axis property fall back to a plain type change.
        if (data instanceof Orientable orientable) {
            orientable.setAxis(rotatedAxis(axis));
            rememberBlock(block);
            block.setBlockData(orientable, false);
        } else {
            rememberBlock(block);
            block.setType(material, false);
        }
    }

    private void placeLeaves(World world, int x, int y, int z, Material material) {
        if (!activeAlive) {
            return;
        }
        if (!isInsideWorld(world, y)) {
            return;
        }
        BlockPosition position = rotatedPosition(x, y, z);
        Block block = world.getBlockAt(position.x(), position.y(), position.z());
        // Leaves never replace solid blocks such as logs or terrain, so earlier wood survives
        // later leaf clusters.
        if (!canReplaceWithLeaves(block.getType())) {
            return;
        }

        BlockData data = material.createBlockData();
        if (data instanceof Leaves leafData) {
            // Persistent leaves do not decay, even when no log is close enough.
            leafData.setPersistent(true);
            rememberBlock(block);
            block.setBlockData(leafData, false);
        } else {
            rememberBlock(block);
            block.setType(material, false);
        }
    }

    private void placeSlab(World world, int x, int y, int z, Material material, Slab.Type type) {
        if (!isInsideWorld(world, y)) {
            return;
        }
        BlockPosition position = rotatedPosition(x, y, z);
        Block block = world.getBlockAt(position.x(), position.y(), position.z());
        BlockData data = material.createBlockData();
        if (data instanceof Slab slab) {
            slab.setType(type);
            rememberBlock(block);
            block.setBlockData(slab, false);
        } else {
            rememberBlock(block);
            block.setType(material, false);
        }
    }

    private void placeStair(World world, int x, int y, int z, Material material, BlockFace face, Bisected.Half half) {
        if (!isInsideWorld(world, y)) {
            return;
        }
        BlockPosition position = rotatedPosition(x, y, z);
        Block block = world.getBlockAt(position.x(), position.y(), position.z());
        BlockData data = material.createBlockData();
        if (data instanceof Stairs stairs) {
            stairs.setFacing(rotatedFace(face));
            stairs.setHalf(half);
            rememberBlock(block);
            block.setBlockData(stairs, false);
        } else {
            rememberBlock(block);
            block.setType(material, false);
        }
    }

    private void placeGate(World world, int x, int y, int z, Material material, BlockFace face) {
        if (!isInsideWorld(world, y)) {
            return;
        }
        BlockPosition position = rotatedPosition(x, y, z);
        Block block = world.getBlockAt(position.x(), position.y(), position.z());
        BlockData data = material.createBlockData();
        if (data instanceof Directional directional) {
            directional.setFacing(rotatedFace(face));
            rememberBlock(block);
            block.setBlockData(directional, false);
        } else {
            rememberBlock(block);
            block.setType(material, false);
        }
    }

    private void placeVine(World world, int x, int y, int z, BlockFace attachedFace) {
        if (!isInsideWorld(world, y)) {
            return;
        }
        BlockPosition position = rotatedPosition(x, y, z);
        Block block = world.getBlockAt(position.x(), position.y(), position.z());
        // Vines only go into air or an existing vine.
        if (!block.getType().isAir() && block.getType() != Material.VINE) {
            return;
        }

        BlockData data = Material.VINE.createBlockData();
        if (data instanceof MultipleFacing vine) {
            vine.setFace(rotatedFace(attachedFace), true);
            rememberBlock(block);
            block.setBlockData(vine, false);
        } else {
            rememberBlock(block);
            block.setType(Material.VINE, false);
        }
    }

    private void rememberBlock(Block block) {
        // Outside the snapshot window in onCommand nothing is recorded.
        if (activeSnapshot != null) {
            activeSnapshot.remember(block);
        }
    }

    private boolean isInsideWorld(World world, int y) {
        // The minimum height is allowed and the maximum is excluded, matching the world's valid Y
        // range.
        return y >= world.getMinHeight() && y < world.getMaxHeight();
    }

    /**
     * Blocks a leaf may replace: air, water, leaves of any kind, both wart blocks, grass, ferns,
     * vines and snow.
     */
    private boolean canReplaceWithLeaves(Material material) {
        return material.isAir()
                || material == Material.WATER
                || material.name().endsWith("_LEAVES")
                || material == Material.NETHER_WART_BLOCK
                || material == Material.WARPED_WART_BLOCK
                || material == Material.SHORT_GRASS
                || material == Material.TALL_GRASS
                || material == Material.FERN
                || material == Material.LARGE_FERN
                || material == Material.VINE
                || material == Material.SNOW;
    }

    /**
     * Records each touched position once, in first-touch order. putIfAbsent keeps the state from
     * before the tree was built even when a block is placed several times.
     */
    private static final class GenerationSnapshot {
        private final Map<BlockKey, BlockState> originalBlocks = new LinkedHashMap<>();

        private void remember(Block block) {
            originalBlocks.putIfAbsent(BlockKey.from(block), block.getState());
        }

        private boolean isEmpty() {
            return originalBlocks.isEmpty();
        }

        /**
         * Restores in reverse order, forcing each state back with physics off. Returns the number
         * of distinct positions.
         */
        private int restore() {
            List<BlockState> states = new ArrayList<>(originalBlocks.values());
            Collections.reverse(states);
            for (BlockState state : states) {
                state.update(true, false);
            }
            return states.size();
        }
    }

    /**
     * Includes the world UUID so equal coordinates in different worlds stay separate.
     */
    private record BlockKey(UUID worldId, int x, int y, int z) {
        private static BlockKey from(Block block) {
            return new BlockKey(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
        }
    }

    private record BlockPosition(int x, int y, int z) {
    }

    /**
     * SIMPLE places logs and leaves only, DETAILED adds slabs and stairs, and REALISTIC also adds
     * fences and gates.
     */
    private enum DetailMode {
        SIMPLE("simple"),
        DETAILED("detailed"),
        REALISTIC("realistic");

        private final String argument;

        DetailMode(String argument) {
            this.argument = argument;
        }

        private String argument() {
            return argument;
        }

        private boolean usesShapedWood() {
            return this == DETAILED || this == REALISTIC;
        }

        private boolean usesFenceDetails() {
            return this == REALISTIC;
        }

        private static DetailMode fromInput(String input) {
            for (DetailMode detailMode : values()) {
                if (detailMode.argument.equalsIgnoreCase(input)) {
                    return detailMode;
                }
            }
            return null;
        }

        private static List<String> arguments() {
            List<String> arguments = new ArrayList<>();
            for (DetailMode detailMode : values()) {
                arguments.add(detailMode.argument);
            }
            return arguments;
        }
    }

    private enum TreeShapeKind {
        OAK("oak"),
        SPRUCE("spruce"),
        JUNGLE("jungle"),
        ACACIA("acacia"),
        CHERRY_BLOSSOM("cherry_blossom"),
        NETHER("nether");

        private final String argument;

        TreeShapeKind(String argument) {
            this.argument = argument;
        }

        private String argument() {
            return argument;
        }

        /**
         * Lowercases the input, maps several cherry spellings to CHERRY_BLOSSOM, then needs an
         * exact match; surrounding spaces are not trimmed.
         */
        private static TreeShapeKind fromInput(String input) {
            String normalized = input.toLowerCase(Locale.ROOT);
            if (normalized.equals("cherry") || normalized.equals("chery") || normalized.equals("cherryblossom")
                    || normalized.equals("cheryblossom") || normalized.equals("chery_blossom")) {
                return CHERRY_BLOSSOM;
            }

            for (TreeShapeKind shapeKind : values()) {
                if (shapeKind.argument.equals(normalized)) {
                    return shapeKind;
                }
            }
            return null;
        }

        private static List<String> arguments() {
            List<String> arguments = new ArrayList<>();
            for (TreeShapeKind shapeKind : values()) {
                arguments.add(shapeKind.argument);
            }
            return arguments;
        }
    }

    private enum TreeLife {
        DEAD("dead"),
        ALIVE("alive");

        private final String argument;

        TreeLife(String argument) {
            this.argument = argument;
        }

        private String argument() {
            return argument;
        }

        private static TreeLife fromInput(String input) {
            for (TreeLife treeLife : values()) {
                if (treeLife.argument.equalsIgnoreCase(input)) {
                    return treeLife;
                }
            }
            return null;
        }

        private static List<String> arguments() {
            List<String> arguments = new ArrayList<>();
            for (TreeLife treeLife : values()) {
                arguments.add(treeLife.argument);
            }
            return arguments;
        }
    }

    private record TreeShape(int height, int trunkHeight, int crownRadius, int crownDepth) {
        private static TreeShape fromHeight(int height, int seed) {
            // Example for height 20, seed 0: trunk round(12.4) + 0 - 1 = 11, within 6..17. The
            // radius is 4 + 0 - 1 = 3, and the depth is 2 + 0 - 1 = 1, raised to 2. Heights are at
            // least 10, so height-3 never falls below the minimum 6.
            int trunkHeight = clamp((int) Math.round(height * 0.62) + Math.floorMod(seed, 3) - 1, 6, height - 3);
            int crownRadius = clamp((height / 5) + Math.floorMod(seed / 7, 3) - 1, 3, 6);
            int crownDepth = clamp((height / 8) + Math.floorMod(seed / 13, 3) - 1, 2, 4);
            return new TreeShape(height, trunkHeight, crownRadius, crownDepth);
        }

        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    /**
     * Built once per command from the parsed arguments; alive() feeds both leaf skipping and
     * branch doubling.
     */
    private record TreeOptions(int branchCount, TreeLife life) {
        private boolean alive() {
            return life == TreeLife.ALIVE;
        }
    }

    /**
     * name is the lookup key for the wood argument and appears in the success message.
     */
    private record WoodPalette(
            String name,
            Material log,
            Material wood,
            Material slab,
            Material stairs,
            Material fence,
            Material fenceGate,
            Material leaves
    ) {
    }
}
