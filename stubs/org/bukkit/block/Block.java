// Stand-in for the Bukkit API, which no reachable registry serves: only what TreeGenPlugin calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    void setType(Material type, boolean applyPhysics);

    void setBlockData(BlockData data, boolean applyPhysics);

    BlockState getState();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();
}
