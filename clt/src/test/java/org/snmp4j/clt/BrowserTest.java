/*
 * Drives the Browser command-line tool end to end: each test builds its arguments with v3 and
 * with, run captures everything the Browser writes and returns its exit status, and the test
 * asserts on status and text. A new UsmAgent is started before and stopped after every test, while
 * the MIB module is compiled only once into a temporary repository that all tests share. After
 * each test the process-wide OID and variable text formats in SNMP4JSettings are set back to
 * simple ones, so every test starts from the same formatting state.
 */
package org.snmp4j.clt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.SNMP4JSettings;
import org.snmp4j.clt.agent.UsmAgent;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.smi.OctetString;
import org.snmp4j.util.SimpleOIDTextFormat;
import org.snmp4j.util.SimpleVariableTextFormat;

import com.taldatec.repository.DefaultRepositoryManager;

/**
 * Runs the {@link Browser} against the SNMPv3 agent stand-in on 127.0.0.1, with a repository
 * that holds the test module BROWSER-TEST-MIB compiled by {@link DefaultRepositoryManager}.
 */
class BrowserTest {

  /**
   * Serves as both the authentication and the privacy password of the agent's user admin, matching
   * the way v3 passes one password to both -A and -X.
   */
  static final String PASSWORD = "admin-password";

  /**
   * Static so that JUnit creates one directory for the whole class, which compileModule fills
   * before any test runs.
   */
  @TempDir
  static File repository;

  UsmAgent agent;
  String address;
  /**
   * Text of the most recent run only; each call replaces it, and count and the assertion messages
   * read it.
   */
  String output;

  @BeforeAll
  static void compileModule() throws Exception {
    DefaultRepositoryManager rm = new DefaultRepositoryManager();
    rm.open(repository);
    // getResource returns null if the module is not on the test class path, which makes toURI
    // throw and fails every test.
    rm.addModules(new File(BrowserTest.class.getResource("/BROWSER-TEST-MIB").toURI()));
  }

  @BeforeEach
  void startAgent() throws IOException {
    agent = new UsmAgent(0, new OctetString("admin"), AuthSHA.ID, new OctetString(PASSWORD),
                         PrivAES128.ID, new OctetString(PASSWORD));
    // The value start returns, appended after the slash, completes the UDP address that every
    // command line targets.
    address = "127.0.0.1/" + agent.start();
  }

  @AfterEach
  void stopAgent() throws IOException {
    agent.stop();
    // Runs after agent.stop, so the formats are reset even though the agent has already gone.
    SNMP4JSettings.setOIDTextFormat(new SimpleOIDTextFormat());
    SNMP4JSettings.setVariableTextFormat(new SimpleVariableTextFormat());
  }

  /** Runs the browser and keeps its output. */
  int run(String... args) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The Browser writes into the in-memory stream, decoded as UTF-8 afterwards, so no console
    // output is involved.
    int status = new Browser(bytes).run(args);
    output = bytes.toString(StandardCharsets.UTF_8);
    return status;
  }

  /** The arguments of a v3 session as the given user, followed by more. */
  String[] v3(String user, String password, String... more) {
    // SHA and AES128 with the same password for both keys match the protocols and passwords
    // startAgent gives admin.
    List<String> args = new ArrayList<String>(Arrays.asList(
        "-t", "1000", "-r", "0", "-u", user, "-a", "SHA", "-A", password, "-x", "AES128",
        "-X", password));
    args.addAll(Arrays.asList(more));
    return args.toArray(new String[0]);
  }

  @Test
  void walkPrintsNamedFormattedBindings() {
    // -M and the repository path come before the address, and with appends the command after them.
    String[] withMIB = { "-M", repository.getPath(), address };
    assertEquals(0, run(v3("admin", PASSWORD, with(withMIB, "walk", "system"))), output);
    assertTrue(output.contains("sysDescr.0 = SNMP agent stand-in for UsmOperations\n"), output);
    assertTrue(output.matches("(?s).*sysUpTime.0 = \\d+:\\d\\d:\\d\\d\\.\\d\\d\n.*"), output);
    // Without the repository the same value prints as 72, so the point is inserted only by the
    // MIB's hint: 72 with d-1 becomes 7.2.
    assertTrue(output.contains("sysServices.0 = 7.2\n"), output); // display hint d-1
    // by name, by number and by name with module prefix
    assertEquals(0, run(v3("admin", PASSWORD, with(withMIB, "get", "sysName.0",
                                                   "1.3.6.1.2.1.1.1.0",
                                                   "BROWSER-TEST-MIB:sysServices.0"))));
    assertEquals("sysName.0 = usm-agent\nsysDescr.0 = SNMP agent stand-in for UsmOperations\n" +
                 "sysServices.0 = 7.2\n", output);
    // a table: the index decoded by IndexConverter, the row status by its label
    assertEquals(0, run(with(v3("admin", PASSWORD, "-O", "ObjectNameAndDecodedIndex"),
                           with(withMIB, "walk", "usmUserStatus"))));
    // The index shows the agent's engine ID as hex, then the user name admin decoded as text.
    assertEquals("usmUserStatus." + new OctetString(agent.getEngineID()).toHexString() +
                 ".admin = active\n", output);

    assertEquals(0, run(v3("admin", PASSWORD, address, "walk", "1.3.6.1.2.1.1")));
    assertTrue(output.startsWith("1.3.6.1.2.1.1.1.0 = SNMP agent stand-in for UsmOperations\n"),
               output);
    assertTrue(output.contains("\n1.3.6.1.2.1.1.7.0 = 72\n"), output);
    // Exit status 1 marks a failed command, unlike 2 for a usage error below: a module prefix
    // without -M cannot be resolved.
    assertEquals(1, run(v3("admin", PASSWORD, address, "get", "BROWSER-TEST-MIB:sysName.0")));
    assertTrue(output.contains("MIB repository directory with option -M"), output);
  }

  @Test
  void tracingPrintsTheMessages() {
    assertEquals(0, run(v3("admin", PASSWORD, "-d", address, "get", "1.3.6.1.2.1.1.5.0")));
    // engine ID discovery and the request, each sent and answered
    assertEquals(2, count("Sent to " + address + ": 30:"), output);
    assertEquals(2, count("Received from " + address + ": 30:"), output);
    assertTrue(output.endsWith("1.3.6.1.2.1.1.5.0 = usm-agent\n"), output);
    assertEquals(0, run(v3("admin", PASSWORD, address, "get", "1.3.6.1.2.1.1.5.0")));
    assertEquals("1.3.6.1.2.1.1.5.0 = usm-agent\n", output);
  }

  @Test
  void pagingPausesWithItsPrompt() {
    InputStream in = System.in;
    try {
      // Supplies exactly one Enter, for the one pause the walk should make.
      System.setIn(new ByteArrayInputStream("\n".getBytes()));
      // 8 objects in the system group: one pause after 5 lines, none with pages under 5
      assertEquals(0, run(v3("admin", PASSWORD, "-p", "5", address, "walk", "1.3.6.1.2.1.1")));
      assertEquals(1, count("Press <Enter> to continue..."), output);
      assertEquals(0, System.in.available()); // the pause took the Enter
      assertEquals(0, run(v3("admin", PASSWORD, "-p", "4", address, "walk", "1.3.6.1.2.1.1")));
      assertEquals(0, count("Press <Enter>"), output);
    }
    catch (IOException ex) {
      fail(ex);
    }
    finally {
      System.setIn(in);
    }
  }

  @Test
  void badOptionPrintsUsage() {
    // An unknown option, -p given the address as its value, an unsupported privacy protocol, get
    // with no OID and an unknown command.
    for (String[] args : new String[][] {
        { "-q", address, "get", "1.3.6.1.2.1.1.5.0" },
        { "-p", address, "get", "1.3.6.1.2.1.1.5.0" },
        v3("admin", PASSWORD, "-x", "RC4", address, "get", "1.3.6.1.2.1.1.5.0"),
        v3("admin", PASSWORD, address, "get"),
        v3("admin", PASSWORD, address, "put", "1.3.6.1.2.1.1.5.0") }) {
      assertEquals(2, run(args), output);
      assertTrue(output.startsWith("Usage: Browser [options] <address> <command>"), output);
    }
  }

  @Test
  void usmCommandsChangeTheAgentsUsers() {
    // Reused as the prefix of every admin command; with copies it, so the array itself never
    // changes.
    String[] admin = v3("admin", PASSWORD, address);
    assertEquals(0, run(with(admin, "create", "carol", "admin")), output);
    // carol authenticates with the admin's passwords; she has no access to the MIB (VACM)
    assertGet("RESPONSE Authorization error", "carol", PASSWORD);
    assertEquals(0, run(with(admin, "passwd", "carol", "all", PASSWORD, "carol-password")), output);
    assertGet("RESPONSE Authorization error", "carol", "carol-password");
    assertGet("REPORT", "carol", PASSWORD);
    assertEquals(0, run(with(admin, "dhkey", "carol", "all")), output);
    // 20 colon-separated octets for the SHA-1 auth key and 16 for the AES-128 priv key: 19 and 15
    // pairs with a colon plus one more.
    assertTrue(output.matches("Keys of carol changed \\(all\\): auth key (\\p{XDigit}{2}:){19}" +
                              "\\p{XDigit}{2} priv key (\\p{XDigit}{2}:){15}\\p{XDigit}{2}\n"), output);
    // After the Diffie-Hellman change, keys derived from any password no longer match the agent's.
    assertGet("REPORT", "carol", "carol-password");
    assertEquals(0, run(with(admin, "delete", "carol")), output);
    // After the delete, changing carol's password fails with status 1 and an error message.
    assertEquals(1, run(with(admin, "passwd", "carol", "auth", PASSWORD, "x")));
    assertTrue(output.startsWith("Error: "), output);
    assertEquals(0, run(with(admin, "get", "1.3.6.1.2.1.1.5.0")), output);
  }

  /** Asserts that a GET as user is answered with the given PDU type and error status. */
  void assertGet(String answer, String user, String password) {
    // The exit status is ignored; only the start of the output decides.
    run(v3(user, password, address, "get", "1.3.6.1.2.1.1.5.0"));
    assertTrue(output.startsWith(answer), output);
  }

  static String[] with(String[] args, String... more) {
    List<String> all = new ArrayList<String>(Arrays.asList(args));
    all.addAll(Arrays.asList(more));
    return all.toArray(new String[0]);
  }

  int count(String text) {
    // The limit -1 keeps trailing empty strings, so a match at the very end still counts, e.g.
    // "aXbX" split on X gives 3 parts, 2 matches.
    return output.split(java.util.regex.Pattern.quote(text), -1).length - 1;
  }
}
