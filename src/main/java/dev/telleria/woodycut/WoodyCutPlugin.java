package dev.telleria.woodycut;

import dev.telleria.woodycut.command.WoodyCutCommand;
import dev.telleria.woodycut.config.WoodyCutConfig;
import dev.telleria.woodycut.fell.FellingService;
import dev.telleria.woodycut.listener.ChopListener;
import dev.telleria.woodycut.listener.JoinListener;
import dev.telleria.woodycut.util.ToggleStore;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point for WoodyCut. Loads the configuration and the player toggle store,
 * creates the {@link FellingService} and registers the listeners and the
 * {@code /woodycut} command.
 */
public final class WoodyCutPlugin extends JavaPlugin {

    private static final String VERSION = "1.4.0";

    /** Replaced wholesale on reload; readers always see a consistent snapshot. */
    private volatile WoodyCutConfig config;
    private ToggleStore toggleStore;
    private FellingService fellingService;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no file exists yet, so an edited file is never
        // overwritten.
        saveDefaultConfig();
        this.config = new WoodyCutConfig(this, getConfig());
        this.toggleStore = new ToggleStore(this);
        // The service needs both the config snapshot and the toggle store, so both are built
        // first.
        this.fellingService = new FellingService(this, config, toggleStore);

        // Listeners are registered only after the service exists, because the chop listener holds
        // on to it from here on.
        getServer().getPluginManager().registerEvents(new ChopListener(fellingService), this);
        getServer().getPluginManager().registerEvents(new JoinListener(this), this);

        PluginCommand command = getCommand("woodycut");
        if (command == null) {
            // Should never happen with a valid plugin.yml, but never break startup over it.
            getLogger().severe("The 'woodycut' command is missing from plugin.yml - commands are disabled.");
        } else {
            WoodyCutCommand executor = new WoodyCutCommand(this);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        getLogger().info("WoodyCut " + VERSION + " enabled.");
    }

    @Override
    public void onDisable() {
        getLogger().info("WoodyCut disabled.");
    }

    /** Reloads config.yml and swaps the felling behaviour onto the new settings. */
    public void reloadPlugin() {
        // Must run first; otherwise getConfig returns the cached contents from before the reload.
        reloadConfig();
        this.config = new WoodyCutConfig(this, getConfig());
        // The field is swapped before the service is told, so config() already returns the new
        // snapshot while applyConfig runs.
        this.fellingService.applyConfig(config);
    }

    public WoodyCutConfig config() {
        return config;
    }

    public ToggleStore toggleStore() {
        return toggleStore;
    }

    public FellingService fellingService() {
        return fellingService;
    }
}
