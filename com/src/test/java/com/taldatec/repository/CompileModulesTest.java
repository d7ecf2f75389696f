/*
 * Runs the jobs of the MIB compiler through a DefaultRepositoryManager that is opened on a fresh
 * temporary directory before each test and fed SMI modules from test resources or inline text. The
 * tests check that checkModules parses without storing, that errors carry codes, positions and
 * readable text, and that getModuleInfo reads imports even from broken modules. They also check
 * that lenient adding stores what strict adding refuses, that SMIv1 and SPPI modules yield their
 * own object kinds, and that SMI text written from a compiled module compiles again to the same
 * text. The last test pins parser token constants to fixed numbers.
 */
package com.taldatec.repository;

import static org.junit.jupiter.api.Assertions.*;

import com.taldatec.mib.MIBEnum;
import com.taldatec.mib.MIBModule;
import com.taldatec.mib.MIBNotifyType;
import com.taldatec.mib.MIBObjectType;
import com.taldatec.mib.MIBRepository;
import com.taldatec.mib.pib.PIBIndexPart;
import com.taldatec.mib.pib.PIBModule;
import com.taldatec.mib.pib.PIBObjectType;
import com.taldatec.smiparser.ModuleInfo;
import com.taldatec.smiparser.SMIParseException;
import com.taldatec.smiparser.SMIParserConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the MIB compiler through DefaultRepositoryManager: checking, reading imports,
 * compiling strictly and leniently, SMIv1 and SPPI modules, and SMI output that parses again.
 */
class CompileModulesTest {

  /**
   * JUnit supplies a new directory for each test, and open runs before each one, so every test
   * starts with an empty repository.
   */
  @TempDir
  File dir;
  DefaultRepositoryManager rm;

  @BeforeEach
  void open() throws IOException {
    rm = new DefaultRepositoryManager();
    rm.open(dir);
  }

  /**
   * Loads from the class path under /parser/; getResourceAsStream gives null when the name is
   * missing, whereas file reaches the same files through the source tree relative to the working
   * directory.
   */
  static InputStream resource(String name) {
    return CompileModulesTest.class.getResourceAsStream("/parser/" + name);
  }

  static InputStream text(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  static File file(String name) {
    return new File("src/test/resources/parser/" + name);
  }

  /**
   * Collects the codes of every listed error into a sorted set of strings, so that comparisons do
   * not depend on reporting order and repeated codes collapse.
   */
  static Set<String> codes(SMIParseException ex) {
    Set<String> codes = new TreeSet<String>();
    for (Object o : ex.getErrorList()) {
      codes.add(String.valueOf(((SMIParseException) o).errorType));
    }
    return codes;
  }

  /**
   * The repository is seeded with the module's imported objects, so that toSMI can resolve names
   * defined in other modules.
   */
  static String smi(DefaultRepositoryManager rm, String module) throws IOException {
    MIBRepository r = new MIBRepository(rm.getImportedObjects(module));
    r.addAllObjects(rm.getObjects(module));
    return r.getModule(module).toSMI(1, r, "\n");
  }

  @Test
  void checkValidModuleWithoutStoringIt() throws Exception {
    // Set comparison makes the order of the built-in names irrelevant.
    assertEquals(Set.of("RFC1155-SMI", "RFC-1212", "RFC-1215", "SNMPv2-SMI", "SNMPv2-TC",
                        "SNMPv2-CONF", "COPS-PR-SPPI"),
                 Set.of(rm.getBuiltinModuleNames()));
    ModuleInfo[] infos = rm.checkModules(resource("TEST-MIB"), false, false);
    assertEquals(1, infos.length);
    assertEquals("TEST-MIB", infos[0].getModuleName());
    // SUPPORTS TEST-MIB of the AGENT-CAPABILITIES counts as an import
    assertEquals(List.of("SNMPv2-CONF", "SNMPv2-SMI", "SNMPv2-TC", "TEST-MIB"),
                 new ArrayList<String>(new TreeSet<String>(Arrays.asList(infos[0].getImports()))));
    // The date is read in UTC, so the year does not depend on the machine's time zone.
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.setTime(infos[0].getLastUpdated());
    assertEquals(2024, c.get(Calendar.YEAR));
    // Checking alone stores nothing.
    assertEquals(0, rm.getModuleNames().length);
  }

  @Test
  void syntaxErrorWithLocation() {
    String mib = "SYN-MIB DEFINITIONS ::= BEGIN\n"
        + "IMPORTS OBJECT-TYPE, Integer32, enterprises FROM SNMPv2-SMI;\n"
        + "synValue OBJECT-TYPE\n  SYNTAX Integer32\n  MAX-ACCESS read-only\n  STATUS current\n"
        + "  DESCRIPTION \"v\"\n  { enterprises 1 }\nEND\n";
    SMIParseException ex = assertThrows(SMIParseException.class,
                                        () -> rm.checkModules(text(mib), false, false));
    assertEquals(1000, ex.errorType);
    assertEquals(8, ex.fileError.getLine());
    assertEquals(3, ex.fileError.getColumn());
    assertEquals("{", ex.fileError.getFound());
    // The text gives the code, the message and the position, and lists the expected tokens, among
    // them "::=".
    String t = DefaultRepositoryManager.getErrorText(ex);
    assertTrue(t.startsWith("Error 1000: Syntax error: Encountered \"{\" at line 8, column 3."), t);
    assertTrue(t.contains("\"::=\""), t);
  }

  @Test
  void semanticErrorsGiveTheirCodes() {
    SMIParseException ex = assertThrows(SMIParseException.class,
                                        () -> rm.checkModules(resource("ERR-MIB"), false, false));
    // 1112 fooBar is not in SNMPv2-SMI, 1500/1810 undefined INDEX object,
    // 3000 DEFVAL out of range, 5000 errLonely in no group
    assertEquals(Set.of("1112", "1500", "1810", "3000", "5000"), codes(ex));
    // The thrown exception carries code 1112, while getErrorList holds every error found.
    assertEquals(1112, ex.errorType);
    for (Object o : ex.getErrorList()) {
      SMIParseException e = (SMIParseException) o;
      if (e.errorType == 1500) {
        assertEquals("errMissing", e.fileError.getFound());
        assertEquals(28, e.fileError.getLine());
        // The error text names the offending token together with its line and column.
        assertTrue(DefaultRepositoryManager.getErrorText(e).contains("errMissing (line 28, column 19)"));
      }
    }
    // an OBJECT IDENTIFIER among the OBJECTS of a notification has the wrong type (1700)
    String mib = "TYPE-MIB DEFINITIONS ::= BEGIN\n"
        + "IMPORTS NOTIFICATION-TYPE, enterprises FROM SNMPv2-SMI;\n"
        + "typeNode OBJECT IDENTIFIER ::= { enterprises 99997 }\n"
        + "typeNotif NOTIFICATION-TYPE OBJECTS { typeNode } STATUS current DESCRIPTION \"n\"\n"
        + "  ::= { typeNode 1 }\nEND\n";
    ex = assertThrows(SMIParseException.class, () -> rm.checkModules(text(mib), false, false));
    // Only 1700 is required to be among the codes, so other errors may be reported too.
    assertTrue(codes(ex).contains("1700"), codes(ex).toString());
  }

  @Test
  void importsOfModulesWithErrors() throws Exception {
    // Imports are read even though the module has semantic errors, and path names the file that
    // was read.
    ModuleInfo[] infos = rm.getModuleInfo(file("ERR-MIB"));
    assertEquals("ERR-MIB", infos[0].getModuleName());
    assertEquals(Set.of("SNMPv2-SMI", "SNMPv2-CONF"), Set.of(infos[0].getImports()));
    assertEquals("ERR-MIB", infos[0].path.getName());
    // errors of the parser itself (bad date, duplicate name) do not matter either
    File f = new File(dir, "bad.mib");
    // BAD-MIB has a LAST-UPDATED that is no date and defines badMIB twice, yet both imported
    // modules are listed in source order.
    Files.writeString(f.toPath(), "BAD-MIB DEFINITIONS ::= BEGIN\n"
        + "IMPORTS MODULE-IDENTITY, enterprises FROM SNMPv2-SMI x FROM X-MIB;\n"
        + "badMIB MODULE-IDENTITY LAST-UPDATED \"yesterday\" ORGANIZATION \"\" CONTACT-INFO \"\"\n"
        + "  DESCRIPTION \"\" ::= { enterprises 1 }\n"
        + "badMIB OBJECT IDENTIFIER ::= { x 1 }\nEND\n");
    infos = rm.getModuleInfo(f);
    assertEquals(List.of("SNMPv2-SMI", "X-MIB"), Arrays.asList(infos[0].getImports()));
  }

  @Test
  void lenientModeAcceptsWhatStrictModeRejects() throws Exception {
    // Strict adding throws and leaves nothing stored.
    assertThrows(SMIParseException.class, () -> rm.addModules(resource("ERR-MIB"), "ERR-MIB"));
    assertFalse(rm.isModuleAvailable("ERR-MIB"));
    ModuleInfo[] infos = rm.addModulesLeniently(resource("ERR-MIB"), "ERR-MIB");
    assertEquals("ERR-MIB", infos[0].getModuleName());
    MIBModule m = rm.getModule("ERR-MIB", true);
    // A module added leniently reports Integer.MAX_VALUE as its parse mode.
    assertEquals(Integer.MAX_VALUE, m.getParseMode());
    // Objects with errors are kept: errLonely still gets its OID, and errValue keeps its
    // out-of-range default.
    assertEquals("1.3.6.1.4.1.99998.2", m.getObjectByName("errLonely").getPrintableOid());
    assertEquals("20", ((MIBObjectType) m.getObjectByName("errValue")).getDefaultValue());

    // a table of the parse context whose SEQUENCE is out of OID order is reported (1800)
    String ord = "ORD-MIB DEFINITIONS ::= BEGIN\n"
        + "IMPORTS OBJECT-TYPE, Integer32, enterprises FROM SNMPv2-SMI;\n"
        + "ordTable OBJECT-TYPE SYNTAX SEQUENCE OF OrdEntry MAX-ACCESS not-accessible\n"
        + "  STATUS current DESCRIPTION \"t\" ::= { enterprises 99990 }\n"
        + "ordEntry OBJECT-TYPE SYNTAX OrdEntry MAX-ACCESS not-accessible STATUS current\n"
        + "  DESCRIPTION \"e\" INDEX { ordIndex } ::= { ordTable 1 }\n"
        + "OrdEntry ::= SEQUENCE { ordValue Integer32, ordIndex Integer32 }\n"
        + "ordIndex OBJECT-TYPE SYNTAX Integer32 (1..9) MAX-ACCESS not-accessible STATUS current\n"
        + "  DESCRIPTION \"i\" ::= { ordEntry 1 }\n"
        + "ordValue OBJECT-TYPE SYNTAX Integer32 MAX-ACCESS read-only STATUS current\n"
        + "  DESCRIPTION \"v\" ::= { ordEntry 2 }\nEND\n";
    // In ORD-MIB the SEQUENCE lists ordValue before ordIndex, although ordIndex is column 1 and
    // ordValue column 2; lenient adding accepts this, but parsing ordValue again in the module's
    // context reports 1800.
    rm.addModulesLeniently(text(ord), "ORD-MIB");
    SMIParseException ex = assertThrows(SMIParseException.class, () -> rm.parseObject(
        "ordValue OBJECT-TYPE SYNTAX Integer32 MAX-ACCESS read-only STATUS current\n"
        + "  DESCRIPTION \"w\" ::= { ordEntry 2 }\n", "ordValue", rm.getModule("ORD-MIB", true),
        false, 2));
    assertEquals(1800, ex.errorType);
  }

  @Test
  void smiV1AndSppiModules() throws Exception {
    // When adding from a File, the module's name is taken from its text.
    rm.addModules(file("V1-MIB"));
    MIBModule v1 = rm.getModule("V1-MIB", true);
    assertEquals(1, v1.getSMIVersion());
    MIBNotifyType trap = (MIBNotifyType) v1.getObjectByName("v1Reset");
    assertTrue(trap.isV1Trap());
    assertEquals("v1Test", trap.getEnterprise());
    // The trap's OID follows the SNMPv2 form: the enterprise's OID, then 0, then the trap number
    // 3.
    assertEquals("1.3.6.1.4.1.4242.0.3", trap.getPrintableOid());
    MIBObjectType entry = (MIBObjectType) v1.getObjectByName("v1Entry");
    // In SMIv1 an INDEX may name a type such as INTEGER as well as objects.
    assertEquals(List.of("v1Addr", "INTEGER"), Arrays.asList(entry.getIndexPart().getIndexPart()));
    assertEquals(List.of("v1Addr", "v1Packets"), Arrays.asList(entry.getTableEntries()));
    // The SMIv1 ACCESS value is kept as written.
    assertEquals("read-only", ((MIBObjectType) v1.getObjectByName("v1Packets")).getAccess());

    rm.addModules(resource("TEST-PIB"), "TEST-PIB");
    PIBModule pib = (PIBModule) rm.getModule("TEST-PIB", true);
    // An SPPI module reports -1 as its SMI version.
    assertEquals(-1, pib.getSMIVersion());
    assertEquals("all", ((MIBEnum) pib.getCategories().get(0)).getLabel());
    PIBObjectType prc = (PIBObjectType) pib.getObjectByName("testPibEntry");
    assertEquals(List.of("testPibValue"), prc.getUniqueObjects());
    assertTrue(((PIBIndexPart) prc.getIndexPart()).isIndex());
    PIBObjectType value = (PIBObjectType) pib.getObjectByName("testPibValue");
    assertEquals("tooSmall", value.getInstallErrors().get(1).getLabel());
    // SPPI access values such as install are kept.
    assertEquals("install", ((PIBObjectType) pib.getObjectByName("testPibTable")).getAccess());
  }

  @Test
  void smiOutputParsesAgainToEqualModule() throws Exception {
    rm.addModules(resource("TEST-MIB"), "TEST-MIB");
    // Comments in the source survive into the output, here the one after an OID assignment.
    String text = smi(rm, "TEST-MIB");
    assertTrue(text.contains("::= { testObjects 1 } -- inline comment"), text);
    // A second manager on a separate subdirectory compiles the text independently of the first.
    DefaultRepositoryManager rm2 = new DefaultRepositoryManager();
    File dir2 = new File(dir, "second");
    dir2.mkdir();
    rm2.open(dir2);
    rm2.addModules(text(text), "again");
    // Lookups use TEST-MIB, the name inside the text, not the name "again" given when adding; the
    // second output must match the first character for character.
    assertEquals(text, smi(rm2, "TEST-MIB"));
    assertEquals(rm.getModule("TEST-MIB", true).size(), rm2.getModule("TEST-MIB", true).size());
  }

  @Test
  void tokenKindsUsedAsNumbers() {
    // Each token-kind constant is pinned to a literal number, so any renumbering of these
    // constants fails here.
    int[][] kinds = {
        { SMIParserConstants.INDEX, 54 }, { SMIParserConstants.DEFVAL, 55 },
        { SMIParserConstants.MAX_ACCESS, 58 }, { SMIParserConstants.ACCESS, 59 },
        { SMIParserConstants.STATUS, 62 }, { SMIParserConstants.SYNTAX, 63 },
        { SMIParserConstants.RANGE, 77 }, { SMIParserConstants.DISPLAY_HINT, 80 },
        { SMIParserConstants.MANDATORY_GROUPS, 85 }, { SMIParserConstants.GROUP, 87 },
        { SMIParserConstants.OBJECT, 88 }, { SMIParserConstants.WRITE_SYNTAX, 89 },
        { SMIParserConstants.SUPPORTS, 97 }, { SMIParserConstants.CREATION_REQUIRES, 100 },
        { SMIParserConstants.PIB_INDEX, 105 }, { SMIParserConstants.INSTALL_ERRORS, 108 },
        { SMIParserConstants.PIB_REFERENCES, 109 }, { SMIParserConstants.PIB_TAG, 110 },
        { SMIParserConstants.UNIQUENESS, 112 }, { SMIParserConstants.EOF, 0 } };
    for (int[] k : kinds) {
      // The token image at that number serves as the failure message.
      assertEquals(k[1], k[0], SMIParserConstants.tokenImage[k[1]]);
    }
    // Token images keep their double quotes.
    assertEquals("\"INDEX\"", SMIParserConstants.tokenImage[54]);
    assertEquals("\"..\"", SMIParserConstants.tokenImage[77]);
    assertEquals("\"UNIQUENESS\"", SMIParserConstants.tokenImage[112]);
  }
}
