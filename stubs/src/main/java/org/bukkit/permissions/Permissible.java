// Stand-in for the Paper server API (BoardGames host stand-in): operator status and permission checks.
package org.bukkit.permissions;

public interface Permissible {
    boolean isOp();

    void setOp(boolean value);

    boolean hasPermission(String name);
}
