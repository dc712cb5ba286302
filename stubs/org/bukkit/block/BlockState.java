// Stand-in for the Bukkit API, which no reachable registry serves: only what TreeGenPlugin calls.
package org.bukkit.block;

/** A block as it was when taken; update writes it back. */
public interface BlockState {
    boolean update(boolean force, boolean applyPhysics);
}
