// Stand-in for the Bukkit API, which no reachable registry serves: only what TreeGenPlugin calls.
package org.bukkit.block.data;

import org.bukkit.Axis;

public interface Orientable extends BlockData {
    void setAxis(Axis axis);
}
