// Stand-in for the Paper server API (BoardGames host stand-in): the server console as a command sender.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
