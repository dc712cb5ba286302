// Stand-in for the Bukkit API, which no reachable registry serves: only what TreeGenPlugin calls.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;

public enum Material {
    AIR,
    OAK_WOOD, OAK_SLAB, OAK_STAIRS, OAK_FENCE, OAK_FENCE_GATE, OAK_LEAVES,
    PALE_OAK_WOOD, PALE_OAK_SLAB, PALE_OAK_STAIRS, PALE_OAK_FENCE, PALE_OAK_FENCE_GATE, PALE_OAK_LEAVES,
    SPRUCE_WOOD, SPRUCE_SLAB, SPRUCE_STAIRS, SPRUCE_FENCE, SPRUCE_FENCE_GATE, SPRUCE_LEAVES,
    BIRCH_WOOD, BIRCH_SLAB, BIRCH_STAIRS, BIRCH_FENCE, BIRCH_FENCE_GATE, BIRCH_LEAVES,
    JUNGLE_WOOD, JUNGLE_SLAB, JUNGLE_STAIRS, JUNGLE_FENCE, JUNGLE_FENCE_GATE, JUNGLE_LEAVES,
    ACACIA_WOOD, ACACIA_SLAB, ACACIA_STAIRS, ACACIA_FENCE, ACACIA_FENCE_GATE, ACACIA_LEAVES,
    DARK_OAK_WOOD, DARK_OAK_SLAB, DARK_OAK_STAIRS, DARK_OAK_FENCE, DARK_OAK_FENCE_GATE, DARK_OAK_LEAVES,
    MANGROVE_WOOD, MANGROVE_SLAB, MANGROVE_STAIRS, MANGROVE_FENCE, MANGROVE_FENCE_GATE, MANGROVE_LEAVES,
    CHERRY_WOOD, CHERRY_SLAB, CHERRY_STAIRS, CHERRY_FENCE, CHERRY_FENCE_GATE, CHERRY_LEAVES,
    CRIMSON_HYPHAE, CRIMSON_SLAB, CRIMSON_STAIRS, CRIMSON_FENCE, CRIMSON_FENCE_GATE, NETHER_WART_BLOCK,
    WARPED_HYPHAE, WARPED_SLAB, WARPED_STAIRS, WARPED_FENCE, WARPED_FENCE_GATE, WARPED_WART_BLOCK,
    WATER, SHORT_GRASS, TALL_GRASS, FERN, LARGE_FERN, VINE, SNOW;

    /**
     * Only AIR counts; Bukkit's isAir is also true for CAVE_AIR and VOID_AIR, which this enum
     * lacks.
     */
    public boolean isAir() {
        return this == AIR;
    }

    /** A fresh data object of the kind this material's blocks carry. */
    public BlockData createBlockData() {
        String name = name();
        Data data;
        if (name.endsWith("_WOOD") || name.endsWith("_HYPHAE")) {
            data = new OrientableData();
        } else if (name.endsWith("_LEAVES")) {
            data = new LeavesData();
        } else if (name.endsWith("_SLAB")) {
            data = new SlabData();
        } else if (name.endsWith("_STAIRS")) {
            data = new StairsData();
        } else if (name.endsWith("_FENCE_GATE")) {
            data = new DirectionalData();
        } else if (this == VINE) {
            data = new VineData();
        } else {
            // Fences and SNOW get plain Data with no state methods here, whereas on Bukkit their
            // data is a Fence and a Snow.
            data = new Data();
        }
        data.material = this;
        return data;
    }

    /** Keeps its material and every value set on it. */
    private static class Data implements BlockData {
        private Material material;
        final Map<String, Object> values = new HashMap<>();

        @Override
        public Material getMaterial() {
            return material;
        }
    }

    private static final class OrientableData extends Data implements Orientable {
        @Override
        public void setAxis(Axis axis) {
            values.put("axis", axis);
        }
    }

    private static final class LeavesData extends Data implements Leaves {
        @Override
        public void setPersistent(boolean persistent) {
            values.put("persistent", persistent);
        }
    }

    private static final class SlabData extends Data implements Slab {
        @Override
        public void setType(Slab.Type type) {
            values.put("type", type);
        }
    }

    private static class DirectionalData extends Data implements Directional {
        @Override
        public void setFacing(BlockFace facing) {
            values.put("facing", facing);
        }
    }

    private static final class StairsData extends DirectionalData implements Stairs {
        @Override
        public void setHalf(Bisected.Half half) {
            values.put("half", half);
        }
    }

    private static final class VineData extends Data implements MultipleFacing {
        @Override
        public void setFace(BlockFace face, boolean has) {
            values.put(face.name(), has);
        }
    }
}
