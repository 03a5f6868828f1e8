/*
 * Drives the plug-in end to end through StandInServer: each test starts from a deleted config
 * file, captures System.out, boots a server with the named permissions plug-ins, types console and
 * player lines, and asserts on the printed text or on the saved YAML. start and type clear the
 * capture buffer before they run, so each one returns only the output of its own call. gen
 * extracts the code that "vipcode gen" prints. Within one test the config file stays on disk
 * between starts, and the restart test depends on that.
 */
package de.elvator.vipcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

// Runs the plug-in on the stand-in server, as typed at its console and by players.
public class mainTest {
    private static final File CONFIG = new File("plugins/VIP-Code/config.yml");
    /**
     * The stream in place when this test instance is created, kept so that restoreConsole can put
     * it back after System.setOut.
     */
    private final PrintStream console = System.out;
    /**
     * Every println from the server and the plug-in lands here while a test runs.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;

    @Before
    public void freshServerFolder() {
        // A false return, when no file exists yet, is ignored.
        CONFIG.delete();
        // Autoflush pushes each println into the buffer at once, so out.toString() never misses a
        // line.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreConsole() {
        System.setOut(console);
    }

    /**
     * Each call builds a new server, whose constructor replaces the server held by Bukkit, and the
     * returned text is only what enabling printed.
     */
    private String start(String... permissionsPlugins) throws Exception {
        out.reset();
        server = new StandInServer(permissionsPlugins);
        return out.toString();
    }

    private String type(String... lines) {
        out.reset();
        for (String line : lines) {
            // A line shaped like "Name: text" is sent as player Name; any other line is typed at
            // the console.
            server.type(line);
        }
        return out.toString();
    }

    private String gen(String group) {
        // Output such as "Code: 1234-5678-1234-5678" yields "1234-5678-1234-5678". If gen is
        // refused, find fails and so does the test.
        Matcher code = Pattern.compile("Code: (\\d{4}-\\d{4}-\\d{4}-\\d{4})").matcher(type("vipcode gen " + group));
        assertTrue(code.find());
        return code.group(1);
    }

    @Test
    public void startNamesThePermissionsPluginAndHintsOnFirstLoad() throws Exception {
        String log = start("PermissionsEx");
        assertTrue(log.contains("Using Permissions pluigin: permissionsex"));
        assertTrue(log.contains("This is the first plugin load!"));
    }

    @Test
    public void withoutPermissionsPluginThePluginDisablesItself() throws Exception {
        assertTrue(start().contains("Error_1: permissionsplugin=null"));
        assertFalse(type("vipcode gen vip").contains("Code:"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void genStoresCodesUnderTheNextFreeIdWithTheConfigDefaults() throws Exception {
        start("PermissionsEx");
        String vip = gen("vip");
        String gold = gen("gold");
        // No save is typed, so the file on disk must already hold both codes after the gen calls.
        Map<String, Object> config = new Yaml().load(new FileInputStream(CONFIG));
        // Codes sit under Config.Codes, keyed by the strings "0", "1" and so on, in the order they
        // were generated.
        Map<String, Map<String, Object>> codes = (Map<String, Map<String, Object>>) ((Map<String, Object>) config.get("Config")).get("Codes");
        assertEquals(vip, codes.get("0").get("Code"));
        assertEquals("vip", codes.get("0").get("group"));
        assertEquals("no", codes.get("0").get("used"));
        assertEquals(gold, codes.get("1").get("Code"));
        // The settings are stored as quoted strings, so they load back as "false" and "true", not
        // as booleans.
        assertEquals("false", config.get("debug"));
        assertEquals("true", config.get("KICKPLAYERONFALSECODE"));
        assertEquals("§cThis Code is false!", config.get("MSG_FALSECODE"));
    }

    @Test
    public void genNeedsAGroupAndThePermission() throws Exception {
        start("PermissionsEx");
        assertTrue(type("vipcode gen").contains("[VIP-Code] /vipcode gen <groupname>"));
        assertFalse(type("Alice: vipcode gen vip").contains("Code:"));
    }

    @Test
    public void redeemingMovesThePlayerOnceAndTheListLeavesTheCodeOut() throws Exception {
        start("PermissionsEx");
        String vip = gen("vip");
        String gold = gen("gold");
        String redeemed = type("Alice: vip " + vip);
        assertTrue(redeemed.contains("CONSOLE issued server command: /pex user Alice group add vip"));
        assertTrue(redeemed.contains("[Alice] [VIP-Code] Congratulations! Your group has been set!"));
        assertTrue(type("Bob: vip " + vip).contains("[Bob] [VIP-Code] The code has already been used!"));
        String list = type("vipcode list");
        assertTrue(list.contains(gold + " | gold"));
        // A used code drops out of the list while the unused gold code stays.
        assertFalse(list.contains(vip));
    }

    @Test
    public void codesAndTheirUseSurviveARestart() throws Exception {
        start("PermissionsEx");
        String gold = gen("gold");
        out.reset();
        // stop disables the plug-in, whose onDisable is expected to save.
        server.stop();
        assertTrue(out.toString().contains("[VIP-Code] Saved!"));
        // The file was not deleted between starts, so this start reads the codes saved above, this
        // time with GroupManager, whose command is manuadd.
        String log = start("GroupManager");
        assertTrue(log.contains("Using Permissions pluigin: groupmanager"));
        assertFalse(log.contains("first plugin load"));
        assertTrue(type("vipcode list").contains(gold + " | gold"));
        assertTrue(type("Alice: vip " + gold).contains("CONSOLE issued server command: /manuadd Alice gold"));
        server.stop();
        // A third start checks that Alice's redemption itself was written to disk.
        start("GroupManager");
        assertTrue(type("Bob: vip " + gold).contains("already been used"));
    }

    @Test
    public void aMissingOrFalseCodeIsRefusedAndKicksWhileTheReloadedConfigSaysSo() throws Exception {
        start("PermissionsEx");
        assertFalse(type("Bob: vip 1111-1111-1111-1111").contains("NullPointerException"));
        gen("vip");
        assertTrue(type("Bob: vip").contains("[Bob] [VIP-Code] Type: /vip XXXX-XXXX-XXXX-XXXX"));
        String refused = type("Bob: vip 1111-1111-1111-1111");
        assertTrue(refused.contains("[Bob] [VIP-Code] This Code is false!"));
        assertTrue(refused.contains("Bob was kicked: This Code was false!"));
        String edited = new String(Files.readAllBytes(CONFIG.toPath()), StandardCharsets.UTF_8);
        // This plain text replace only works because the saved YAML writes the value as 'true' in
        // single quotes.
        Files.write(CONFIG.toPath(), edited.replace("KICKPLAYERONFALSECODE: 'true'", "KICKPLAYERONFALSECODE: 'false'").getBytes(StandardCharsets.UTF_8));
        // reload must reread the edited file, or the next refusal would still kick.
        assertTrue(type("vipcode reload").contains("Config reloaded!"));
        refused = type("Bob: vip 1111-1111-1111-1111");
        assertTrue(refused.contains("[Bob] [VIP-Code] This Code is false!"));
        assertFalse(refused.contains("kicked"));
    }

    @Test
    public void debugTogglesAndSaysWhatItSet() throws Exception {
        start("PermissionsEx");
        gen("vip");
        assertTrue(type("vipcode debug").contains("Plugin is now in debug mode!"));
        // In debug mode the plug-in echoes each code it checks.
        assertTrue(type("Bob: vip 1111-1111-1111-1111").contains("[VIP-Code] Checking: 1111-1111-1111-1111"));
        assertTrue(type("vipcode debug").contains("Debug mode disabled!"));
        assertFalse(type("Bob: vip 1111-1111-1111-1111").contains("Checking"));
    }

    @Test
    public void saveWritesTheConfig() throws Exception {
        start("PermissionsEx");
        assertTrue(type("vipcode save").contains("[VIP-Code] Saved!"));
        assertTrue(CONFIG.exists());
    }

    @Test
    public void helpShowsVersionCommandsAndPermissionsPluginAndNoArgumentShowsUsage() throws Exception {
        start("PermissionsEx");
        String help = type("vipcode help");
        assertTrue(help.contains("Version: 3.0.3"));
        assertTrue(help.contains("/vip <code>"));
        assertTrue(help.contains("PermissionsPlugin: PermissionsEx | GroupManager"));
        // trim removes println's line break, so the whole output must be exactly this one usage
        // line.
        assertEquals("[VIP-Code] /vipcode <gen|list|help|save|debug>", type("vipcode").trim());
    }
}
