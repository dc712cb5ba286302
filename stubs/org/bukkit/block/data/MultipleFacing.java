// Stand-in for the Bukkit API, which no reachable registry serves: only what TreeGenPlugin calls.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface MultipleFacing extends BlockData {
    void setFace(BlockFace face, boolean has);
}
