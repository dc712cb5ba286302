// Stand-in for the Bukkit API, which no reachable registry serves: only what TreeGenPlugin calls.
package org.bukkit;

public enum Axis {
    X, Y, Z
}
