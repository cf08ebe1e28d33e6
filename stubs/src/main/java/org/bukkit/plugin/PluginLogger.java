// Stand-in for the Paper server API (BoardGames host stand-in): a plug-in's logger; records go to the server's output as "[LEVEL] [Name] message".
package org.bukkit.plugin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;

public class PluginLogger extends Logger {
    private final String prefix;
    private final Server server;

    public PluginLogger(Plugin context) {
        this("[" + context.getName() + "] ", context.getName(), context.getServer());
    }

    /** Stand-in: a logger writing to the server's output with the given prefix. */
    public PluginLogger(String prefix, String name, Server server) {
        super(name, null);
        this.prefix = prefix;
        this.server = server;
        setUseParentHandlers(false);
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord logRecord) {
        if (!isLoggable(logRecord.getLevel())) return;
        String message = logRecord.getMessage();
        if (logRecord.getParameters() != null && logRecord.getParameters().length > 0) {
            message = java.text.MessageFormat.format(message, logRecord.getParameters());
        }
        StringBuilder line = new StringBuilder("[").append(logRecord.getLevel().getName()).append("] ").append(prefix).append(message);
        if (logRecord.getThrown() != null) {
            java.io.StringWriter sw = new java.io.StringWriter();
            logRecord.getThrown().printStackTrace(new java.io.PrintWriter(sw));
            line.append('\n').append(sw.toString().trim());
            server.recordErrorStandIn(logRecord.getThrown());
        }
        server.printStandIn(line.toString());
    }
}
