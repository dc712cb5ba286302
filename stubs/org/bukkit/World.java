// Stand-in for the Bukkit API, which no reachable registry serves: only what TreeGenPlugin calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.block.Block;

public interface World {
    Block getBlockAt(int x, int y, int z);

    int getMinHeight();

    int getMaxHeight();

    UUID getUID();
}
