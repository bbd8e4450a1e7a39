/*
 * Proxy command /alertraw, open to holders of ao.alertraw. It joins its arguments with spaces,
 * parses them as chat JSON and sends the result to each connected player on every server. With no
 * arguments, only the sender gets the usage line.
 */
package me.jaldaria.ao.commands;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.chat.ComponentSerializer;

public class AlertRaw extends Command {
    public AlertRaw() {
        super("alertraw", "ao.alertraw");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length != 0) {
            // The arguments are one raw chat JSON text, sent to every player whatever they hold.
            BaseComponent[] alert = ComponentSerializer.parse(String.join(" ", args));
            for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
                all.sendMessage(alert);
            }
        } else {
            sender.sendMessage("§cUsage: /alertraw <json>");
        }
    }
}
