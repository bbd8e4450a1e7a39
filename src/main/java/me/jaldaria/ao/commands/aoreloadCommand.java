/*
 * Handles /aoreload, which requires ao.aoreload. It loads config.yml from the data folder, writes
 * it straight back, and sends the sender the reload-bsc message with {player} replaced by their
 * name. The shown commands cache no config; they reread the file on each use.
 */
package me.jaldaria.ao.commands;

import java.io.File;
import java.io.IOException;

import me.jaldaria.ao.Core;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class aoreloadCommand extends Command {
    public aoreloadCommand() {
        super("aoreload", "ao.aoreload");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        try {
            Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(Core.instance.getDataFolder(), "config.yml"));
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, new File(Core.instance.getDataFolder(), "config.yml"));
            sender.sendMessage(config.getString("reload-bsc").replace("&", "§").replace("{player}", sender.getName()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
