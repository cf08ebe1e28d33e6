// Stand-in for the Paper server API (BoardGames host stand-in): a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
}
