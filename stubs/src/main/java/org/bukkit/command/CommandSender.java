// Stand-in for the Paper server API (BoardGames host stand-in): who runs a command and receives messages.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    void sendMessage(String message);

    Server getServer();

    String getName();
}
