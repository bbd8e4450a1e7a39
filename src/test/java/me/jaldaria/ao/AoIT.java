package me.jaldaria.ao;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import net.md_5.bungee.BungeeCord;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in as the proxy runs it: target/ao.jar beside the stand-in LuckPerms.jar, loaded by the
 * stand-in proxy. The proxy and the plug-in's lists are shared, so each test has its own players
 * on a server of its own.
 */
class AoIT {
    @TempDir
    static Path plugins;
    static BungeeCord proxy;
    /**
     * Read straight after enabling, before reloadAnswersAndShowsAnEditedConfig rewrites the file,
     * so the bundled-config test holds in any test order.
     */
    static byte[] writtenConfig;

    @BeforeAll
    static void start() throws IOException {
        // Both jars must be in the folder before the constructor runs, since it detects, loads and
        // enables the plug-ins in one go.
        Files.copy(Paths.get("target/ao.jar"), plugins.resolve("ao.jar"));
        Files.copy(Paths.get("stubs/luckperms/target/LuckPerms.jar"), plugins.resolve("LuckPerms.jar"));
        proxy = new BungeeCord(plugins.toFile());
        writtenConfig = Files.readAllBytes(config());
    }

    static Path config() {
        return plugins.resolve("ao/config.yml");
    }

    /**
     * Compares the whole list in order, so naming no lines asserts that the player got nothing.
     */
    static void assertReceived(String player, String... lines) {
        assertEquals(List.of(lines), proxy.received(player));
    }

    @Test
    void enableWritesTheBundledConfig() throws IOException {
        try (JarFile jar = new JarFile("target/ao.jar")) {
            assertArrayEquals(jar.getInputStream(jar.getEntry("config.yml")).readAllBytes(), writtenConfig);
        }
    }

    @Test
    void staffChatReachesEveryStaffHolderWithPrefixAndCounts() {
        proxy.console("join sc1 sc ao.staffchat prefix.10.&7[Mod] prefix.100.&c[Admin]");
        proxy.console("join sc2 elsewhere ao.staffchat");
        proxy.console("join sc3 sc");
        proxy.console("sc1 /ao hello &astaff");
        String line = "§f§8[§cStaff§8] §7SC §c[Admin]§fsc1§8: §bhello §astaff  [hover: §7Players on this server: §f2 / §7Staff on this server: §f1]";
        assertReceived("sc1", line);
        assertReceived("sc2", line);
        assertReceived("sc3");
        // A sender without a prefix node gets none.
        proxy.console("sc2 /ao hi");
        // get(1) is sc1's second message, from sc2, which holds no prefix node.
        assertTrue(proxy.received("sc1").get(1).startsWith("§f§8[§cStaff§8] §7ELSEWHERE §fsc2§8: §bhi "));
    }

    @Test
    void staffChatModeRedirectsChatUntilSwitchedOff() {
        proxy.console("join mode1 mode ao.staffchat");
        proxy.console("join mode2 mode ao.staffchat");
        proxy.console("mode1 /ao");
        // false: in staff chat mode, plain text is taken as staff chat and never reaches the
        // server.
        assertFalse(proxy.chat("mode1", "psst"));
        // The mode does not swallow an unknown command; no command matches it, so it goes on to
        // the server.
        assertTrue(proxy.chat("mode1", "/nosuchcommand"));
        assertFalse(proxy.chat("mode1", "/ao"));
        assertTrue(proxy.chat("mode1", "hello all"));
        assertReceived("mode2", "§f§8[§cStaff§8] §7MODE §fmode1§8: §bpsst [hover: §7Players on this server: §f2 / §7Staff on this server: §f2]");
        // mode1 sees its own staff line between the two mode notices; "hello all" went to the
        // server after the mode was switched off.
        assertReceived("mode1", "§8[§cStaff§8] §aStaff chat mode enabled.", proxy.received("mode2").get(0),
                "§8[§cStaff§8] §cStaff chat mode disabled.");
    }

    @Test
    void reloadAnswersAndShowsAnEditedConfig() throws IOException {
        proxy.console("join rl1 rl ao.aoreload");
        proxy.console("rl1 /aoreload");
        // The edit lands between the two reloads, so the second answer shows that /aoreload reads
        // the file again.
        Files.writeString(config(), Files.readString(config()).replace("reloaded by", "refreshed by"));
        proxy.console("rl1 /aoreload");
        assertReceived("rl1", "§aConfig reloaded by rl1.", "§aConfig refreshed by rl1.");
    }

    @Test
    void supportChatAndItsAliasReachSupportHolders() {
        proxy.console("join su1 su ao.supportchat");
        proxy.console("join su2 su ao.supportchat ao.staffchat");
        proxy.console("join su3 su ao.staffchat");
        proxy.console("su1 /supportchat need help");
        proxy.console("su1 /support");
        // Staff counts holders of ao.staffchat: su2 and su3 of the three players on su.
        String line = "§f§8[§eSupport§8] §7SU §fsu1§8: §eneed help  [hover: §7Players on this server: §f3 / §7Staff on this server: §f2]";
        assertReceived("su1", line, "§cUsage: /supc <Message>");
        assertReceived("su2", line);
        // su3 holds only ao.staffchat, which does not bring support chat.
        assertReceived("su3");
        proxy.console("su1 /support again");
        // The alias with text sends as well, so su2's list grows from one line to two.
        assertEquals(2, proxy.received("su2").size());
    }

    @Test
    void supportToggleSwitchesSupportChatOffAndOn() {
        proxy.console("join st1 st ao.supportchat");
        proxy.console("join st2 st ao.supportchat ao.supctoggle");
        // st2 switches support chat off for itself, so st1's message at the next step does not
        // reach it.
        proxy.console("st2 /supctoggle");
        proxy.console("st1 /supportchat unheard");
        proxy.console("st2 /supct");
        // /supct is an alias of the toggle; with an argument it only answers with the usage.
        proxy.console("st2 /supct now");
        assertReceived("st2", "§8[§eSupport§8] §cSupport chat disabled.", "§8[§eSupport§8] §aSupport chat enabled.",
                "§cUsage: /supctoggle");
        // The sender gets the message once, not once more for each holder who switched it off.
        assertEquals(1, proxy.received("st1").size());
    }

    @Test
    void alertRawReachesEveryPlayer() {
        proxy.console("join ar1 ar ao.alertraw");
        proxy.console("join ar2 elsewhere");
        proxy.console("ar1 /alertraw {\"text\":\"Restart soon\",\"color\":\"red\"}");
        proxy.console("ar1 /alertraw");
        assertReceived("ar1", "§cRestart soon", "§cUsage: /alertraw <json>");
        assertReceived("ar2", "§cRestart soon");
    }

    @Test
    void commandsNeedTheirPermission() {
        proxy.console("join np1 np");
        for (String command : new String[]{"/ao hi", "/aoreload", "/supportchat hi", "/supctoggle", "/alertraw {\"text\":\"x\"}"}) {
            // Each returns false because the proxy's permission check takes the command and
            // answers it with the no_permission text.
            assertFalse(proxy.chat("np1", command));
        }
        assertReceived("np1", Collections.nCopies(5, "§cYou have no permission to run this command.").toArray(String[]::new));
    }
}
