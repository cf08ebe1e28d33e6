// Stand-in for the Paper server API (BoardGames host stand-in): base class of the plug-in's main class: data folder, bundled resources, logger, commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLogger;

public abstract class JavaPlugin implements Plugin {
    private static final Map<Class<?>, JavaPlugin> INSTANCES = new ConcurrentHashMap<>();

    private Server server;
    private String name;
    private File dataFolder;
    private ClassLoader classLoader;
    private boolean enabled;
    private Logger logger;

    /**
     * Unlike Bukkit, this constructor does nothing and requires no plug-in class loader, so every
     * field stays null until initStandIn runs.
     */
    public JavaPlugin() {
    }

    /** Stand-in: what the real plug-in loader supplies; called once before onLoad/onEnable. */
    public final void initStandIn(Server server, String name, File dataFolder, ClassLoader loader) {
        if (this.server != null) throw new IllegalStateException("Plugin already initialized");
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.classLoader = loader;
        this.logger = new PluginLogger(this);
        INSTANCES.put(getClass(), this);
    }

    /** Stand-in: sets the enabled flag only (it calls neither onEnable nor onDisable). */
    public final void setEnabledStandIn(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final File getDataFolder() { return dataFolder; }

    @Override
    public final Server getServer() { return server; }

    @Override
    public final boolean isEnabled() { return enabled; }

    @Override
    public final String getName() { return name; }

    @Override
    public Logger getLogger() { return logger; }

    /** The bundled resource from the plug-in's class loader, or null when there is none. */
    @Override
    public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    /** Copies the bundled resource into the data folder; an existing file is kept unless replace is true. */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty())
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null)
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + name);
        File outFile = new File(dataFolder, resourcePath);
        try (InputStream input = in) {
            File outDir = outFile.getParentFile();
            if (outDir != null && !outDir.exists()) outDir.mkdirs();
            if (!outFile.exists() || replace) {
                Files.copy(input, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                getLogger().warning("Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
            }
        } catch (IOException ex) {
            getLogger().severe("Could not save " + outFile.getName() + " to " + outFile);
            // Bukkit only logs this failure, whereas this stub also throws, so a failed copy
            // reaches the caller.
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    /**
     * Gives only the name, whereas Bukkit's JavaPlugin returns the description's full name, which
     * includes the version.
     */
    @Override
    public String toString() { return name; }
}
