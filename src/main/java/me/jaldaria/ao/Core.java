/*
 * Entry point of a BungeeCord proxy plugin. On enable it stores itself in a static field,
 * registers the five command handlers and the chat listener, then copies the bundled config.yml
 * into the data folder if it is absent. The command classes read Core.instance to find config.yml
 * every time they run, which is why instance is assigned before anything is registered.
 */
package me.jaldaria.ao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import me.jaldaria.ao.commands.AlertRaw;
import me.jaldaria.ao.commands.aoCommand;
import me.jaldaria.ao.commands.aoreloadCommand;
import me.jaldaria.ao.commands.supcCommand;
import me.jaldaria.ao.commands.supctoggleCommand;
import me.jaldaria.ao.listeners.PlayerChatEvent;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

@SuppressWarnings("ALL")
public class Core extends Plugin {
    public static String PREFIX;

    public static Core instance;
    /**
     * Static list of players switched on by a bare /ao; it lives as long as the proxy process and
     * matches entries by ProxiedPlayer equality.
     */
    public static ArrayList<ProxiedPlayer> on = new ArrayList<>();


    @Override
    public void onEnable() {
        instance = this;

        registerCommands();
        registerListeners();
        registerConfig();

    }

    public void registerCommands() {
        BungeeCord.getInstance().getPluginManager().registerCommand(this, new aoCommand());
        BungeeCord.getInstance().getPluginManager().registerCommand(this, new aoreloadCommand());
        BungeeCord.getInstance().getPluginManager().registerCommand(this, new supcCommand());
        BungeeCord.getInstance().getPluginManager().registerCommand(this, new supctoggleCommand());
        BungeeCord.getInstance().getPluginManager().registerCommand(this, new AlertRaw());
    }

    public void registerListeners() {
        BungeeCord.getInstance().getPluginManager().registerListener(this, new PlayerChatEvent());
    }

    public void registerConfig() {
        // The folder must exist first, because Files.copy fails when the target's parent directory
        // is missing.
        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }

        File file = new File(getDataFolder(), "config.yml");
        // Copying only when the file is missing means an edited config is never overwritten on
        // restart; a failed copy is printed and enabling continues.
        if (!file.exists()) {
            try (InputStream in = getResourceAsStream("config.yml")) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
