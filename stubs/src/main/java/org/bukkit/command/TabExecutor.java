// Stand-in for the Paper server API (BoardGames host stand-in): both executor and tab completer.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
