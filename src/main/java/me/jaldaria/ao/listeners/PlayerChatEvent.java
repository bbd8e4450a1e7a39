/*
 * Relays ordinary chat from players in Core.on to every proxy player holding ao.staffchat, in
 * place of the normal message. For each recipient it reloads config.yml, builds the line from the
 * "format" template with the chat text appended, and attaches a hover built from "hover-text"
 * showing the sender's server player count and staff count.
 */
package me.jaldaria.ao.listeners;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.jaldaria.ao.Core;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class PlayerChatEvent implements Listener {

    @EventHandler
    public void onChat(ChatEvent e) {
        ProxiedPlayer player = (ProxiedPlayer) e.getSender();
        // Commands pass through untouched.
        if (e.getMessage().startsWith("/")) return;
        if (Core.on.contains(player)) {
            ArrayList<ProxiedPlayer> playernumarray = new ArrayList<>();
            for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
                if (all.hasPermission("ao.staffchat")) {
                    try {
                        // Loaded from disk once per recipient, so config edits apply without a
                        // restart.
                        Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(Core.instance.getDataFolder(), "config.yml"));
                        int staffnum = 0;
                        // Counts only staff on the sender's own server, not the whole proxy; with
                        // 3 such players staffnum ends at 3, and stays 0 if none.
                        for(ProxiedPlayer staff : player.getServer().getInfo().getPlayers()) {
                            if(staff.hasPermission("ao.staffchat")) {
                                playernumarray.add(staff);
                                staffnum = playernumarray.size();
                            }
                        }
                        List<String> txt = config.getStringList("hover-text");
                        // The message is appended after the replacements, so its own "&" and
                        // placeholders are left as typed.
                        TextComponent tc = new TextComponent(TextComponent.fromLegacyText(config.getString("format")
                                .replace("&", "§")
                                .replace("{player}", player.getName())
                                .replace("{server}", player.getServer().getInfo().getName().toUpperCase())
                                + e.getMessage()));
                        // The lines are joined with newlines, so ["a", "b"] shows as two lines.
                        tc.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                TextComponent.fromLegacyText(String.join("\n", txt)
                                .replace("&", "§")
                                        .replace("{players}", ""+player.getServer().getInfo().getPlayers().size())
                                        .replace("{staff}", ""+staffnum))));
                        all.sendMessage(tc);
                        // Without clearing, the second recipient's count would be 6 instead of 3.
                        playernumarray.clear();
                        // Cancelled only after a successful send, so if nobody holds the
                        // permission the message reaches the server normally.
                        e.setCancelled(true);
                    }catch (IOException ex) {
                        // A failed load skips this recipient; the loop continues.
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

}
