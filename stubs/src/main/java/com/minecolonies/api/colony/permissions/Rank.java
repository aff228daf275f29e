/* Stand-in for MineColonies' Rank: a named standing in a colony. */
package com.minecolonies.api.colony.permissions;

public class Rank {
    private final int id;
    private final String name;

    public Rank(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }

    public String getName() { return name; }
}
