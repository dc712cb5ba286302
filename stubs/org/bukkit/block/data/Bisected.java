// Stand-in for the Bukkit API, which no reachable registry serves: only what TreeGenPlugin calls.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    void setHalf(Half half);

    enum Half {
        TOP, BOTTOM
    }
}
