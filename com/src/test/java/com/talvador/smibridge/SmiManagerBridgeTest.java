/*
 * Tests drive SmiManagerBridge, which compiles MIB text from classpath resources into a
 * DefaultRepositoryManager stored in a JUnit temp directory and loads the modules into a
 * MIBRepository held by the test. Before each test a new manager is opened on a fresh directory
 * and a new bridge is built over it, so every test starts with no stored or loaded modules. One
 * test covers compiling, listing, loading, unloading and deleting modules, and one covers storage
 * through a custom RepositoryDriver until the bridge is closed. The others cover OID and value
 * formatting and parsing, and lookup of SMI objects, conventions, groups and modules.
 */
package com.talvador.smibridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldatec.mib.MIBRepository;
import com.taldatec.mib.util.OIDComparator;
import com.taldatec.repository.DefaultRepositoryManager;
import com.talvador.smi.CompilationResult;
import com.talvador.smi.NamedInputStream;
import com.talvador.smi.RepositoryDriver;
import com.talvador.smi.RepositoryIO;
import com.talvador.smi.SmiCompiler.OverwriteMode;
import com.talvador.smi.SmiCompiler.Strictness;
import com.talvador.smi.SmiCompiler.TargetMode;
import com.talvador.smi.SmiGroup;
import com.talvador.smi.SmiGroupType;
import com.talvador.smi.SmiIndexInfo;
import com.talvador.smi.SmiModuleIdentity;
import com.talvador.smi.SmiObject;
import com.talvador.smi.SmiObjectFilter;
import com.talvador.smi.SmiObjectType;
import com.talvador.smi.SmiObjectTypeIndex;
import com.talvador.smi.SmiParseException;
import com.talvador.smi.SmiStatus;
import com.talvador.smi.SmiSyntax;
import com.talvador.smi.SmiSyntaxElement;
import com.talvador.smi.SmiSyntaxType;
import com.talvador.smi.SmiTextualConvention;
import com.talvador.smi.SmiType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.MaxAccess;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.VariableBinding;

/**
 * SmiManagerBridge over a DefaultRepositoryManager and a MIBRepository of the caller, with the
 * test modules of SmiManagerTest (com/talvador/smi).
 */
class SmiManagerBridgeTest {

  /**
   * OID of the table entry in TEST-SMI-MIB; removing its last sub-identifier gives the table, and
   * appending 4 gives the testValue column used by the formatting test.
   */
  private static final String ENTRY = "1.3.6.1.2.1.9990.1.3.1";

  /**
   * JUnit creates and removes this directory for each test, so compiled modules written by the
   * manager never carry over between tests.
   */
  @TempDir
  File dir;
  private DefaultRepositoryManager repositoryManager;
  /**
   * JUnit makes a new test instance per test method by default, so each test loads modules into an
   * empty repository.
   */
  private final MIBRepository repository = new MIBRepository();
  private SmiManagerBridge bridge;

  /**
   * Reads the whole resource into memory and closes the resource stream before returning, so the
   * returned stream holds no open file; a missing resource fails with a NullPointerException at
   * readAllBytes.
   */
  static NamedInputStream stream(String name) throws IOException {
    try (InputStream in = SmiManagerBridgeTest.class.getResourceAsStream(
        "/com/talvador/smi/" + name)) {
      return new NamedInputStream(new ByteArrayInputStream(in.readAllBytes()), name,
          NamedInputStream.ZipFormat.none);
    }
  }

  @BeforeEach
  void open() throws IOException {
    repositoryManager = new DefaultRepositoryManager();
    repositoryManager.open(dir);
    bridge = new SmiManagerBridge(repositoryManager, repository);
  }

  private void compileAndLoad(String... names) throws IOException {
    NamedInputStream[] in = new NamedInputStream[names.length];
    for (int i = 0; i < names.length; i++) {
      in[i] = stream(names[i]);
    }
    // Every result must succeed, and its toString becomes the failure message, so a module that
    // does not compile stops the test here.
    for (CompilationResult r : bridge.compile(in, null, true, true, true)) {
      assertTrue(r.isSuccess(), r.toString());
    }
  }

  @Test
  void compileLoadListAndDelete() throws Exception {
    // With extended parser info and token tree forwarding both on, each result carries an SMI
    // repository, even when it has errors; after forwarding is switched off below, the result
    // carries none.
    repositoryManager.setExtendedParserInfoEnabled(true);
    bridge.setForwardTokenTree(true);
    // The results follow the order of the inputs: index 1 is TEST-SMI-MIB and is the only one
    // without errors, so it is the only module that gets listed afterwards.
    List<CompilationResult> results = bridge.compile(new NamedInputStream[] {
        stream("TEST-SMI-USER-MIB"), stream("TEST-SMI-MIB"), stream("TEST-BAD-MIB") }, null,
        TargetMode.storeIntoRepositoryAndLoad, OverwriteMode.addNewOnly, Strictness.standard);
    assertEquals(3, results.size());
    ExtCompilationResult smi = (ExtCompilationResult) results.get(1);
    assertEquals(List.of("TEST-SMI-MIB"), smi.getModuleNames());
    assertTrue(smi.getSmiErrorList().isEmpty());
    assertNotNull(smi.getSmiRepository());
    // refused for an object in no group, with the token tree of the parse
    ExtCompilationResult user = (ExtCompilationResult) results.get(2);
    assertEquals(5000, user.getSmiErrorList().get(0).getErrorType());
    assertNotNull(user.getSmiRepository());
    assertEquals(1000, results.get(0).getSmiErrorList().get(0).getErrorType());

    assertEquals(List.of("TEST-SMI-MIB"), List.of(bridge.listModules()));
    assertTrue(bridge.isModuleLoaded("TEST-SMI-MIB"));
    assertNotNull(repository.getObject("testColour"));
    // no licence restriction
    assertEquals("TEST-ENT-MIB", bridge.compile(stream("TEST-ENT-MIB"))[0]);
    bridge.setForwardTokenTree(false);
    // TEST-SMI-USER-MIB now compiles, so three modules are listed: TEST-SMI-MIB, TEST-ENT-MIB and
    // TEST-SMI-USER-MIB.
    results = bridge.compile(new NamedInputStream[] { stream("TEST-SMI-USER-MIB") }, null,
        false, false, true);
    assertNull(((ExtCompilationResult) results.get(0)).getSmiRepository());
    assertEquals(3, bridge.listModules().length);

    assertTrue(bridge.loadModule("TEST-SMI-USER-MIB"));
    assertTrue(bridge.unloadModule("TEST-SMI-USER-MIB"));
    assertFalse(bridge.isModuleLoaded("TEST-SMI-USER-MIB"));
    // An unknown module name makes loadModule return false instead of throwing.
    assertFalse(bridge.loadModule("NO-SUCH-MIB"));
    // The returned lists depend on the flag: with false, TEST-SMI-MIB gives TEST-SMI-USER-MIB and
    // TEST-SMI-USER-MIB gives an empty list; with true, TEST-SMI-USER-MIB is returned and the
    // listing drops from three to two.
    assertEquals(List.of("TEST-SMI-USER-MIB"), bridge.deleteModule("TEST-SMI-MIB", false));
    assertEquals(List.of(), bridge.deleteModule("TEST-SMI-USER-MIB", false));
    assertEquals(List.of("TEST-SMI-USER-MIB"), bridge.deleteModule("TEST-SMI-USER-MIB", true));
    assertEquals(2, bridge.listModules().length);

    // a file that does not compile is closed all the same
    long open = openFiles();
    assertThrows(SmiParseException.class,
        () -> bridge.compile(new File("src/test/resources/parser/ERR-MIB")));
    assertEquals(open, openFiles());
  }

  /**
   * Counts the open descriptors of this process, which works only where /proc exists; the
   * directory stream opened for the count is included in every count, so two counts can still be
   * compared.
   */
  private static long openFiles() throws IOException {
    try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
      return fds.count();
    }
  }

  @Test
  void driverUntilClose() throws Exception {
    Map<String, ByteArrayOutputStream> store = new TreeMap<String, ByteArrayOutputStream>();
    // A driver backed by an in-memory map, so the test can see where compiled modules are written.
    bridge = new SmiManagerBridge(repositoryManager, repository, new RepositoryDriver() {
      public void writeModule(RepositoryIO io) {
        // A new buffer for each write, so compiling a module again replaces its earlier text
        // instead of appending to it.
        store.put(io.getModuleName(), new ByteArrayOutputStream());
        io.setOutputStream(store.get(io.getModuleName()));
      }
      public void readModule(RepositoryIO io) {
        // An unknown module gets no input stream, which the bridge must treat as not found.
        if (store.containsKey(io.getModuleName())) {
          io.setInputStream(new ByteArrayInputStream(store.get(io.getModuleName())
              .toByteArray()));
        }
      }
      public void deleteModule(RepositoryIO io) {
        // Reports a deletion only when the map actually held the module.
        io.setModuleDeleted(store.remove(io.getModuleName()) != null);
      }
      public String[] listModuleNames() {
        return store.keySet().toArray(new String[0]);
      }
    });
    bridge.compile(stream("TEST-SMI-MIB"));
    assertEquals(List.of("TEST-SMI-MIB"), new ArrayList<String>(store.keySet()));
    // While the driver is set, nothing is written to the manager's directory.
    assertFalse(new File(dir, "TEST-SMI-MIB").exists());
    assertEquals(List.of("TEST-SMI-MIB"), List.of(bridge.listModules()));
    assertTrue(bridge.loadModule("TEST-SMI-MIB"));
    // After close the driver is no longer used: TEST-ENT-MIB lands in the directory and the map
    // still holds one module.
    bridge.close();
    bridge.compile(stream("TEST-ENT-MIB"));
    assertEquals(1, store.size());
    assertTrue(new File(dir, "TEST-ENT-MIB").exists());
  }

  @Test
  void formatAndParse() throws Exception {
    compileAndLoad("TEST-SMI-MIB");
    OID oid = new OID(ENTRY).append(4).append(7).append(new OctetString("a'b").toSubIndex(false))
        .append(new OctetString("xyz").toSubIndex(true));
    String text = bridge.format(oid.getValue());
    // A string index with its length is shown in double quotes and one without a length in single
    // quotes; the quote inside "a'b" is kept as is.
    assertEquals("testValue.7.\"a'b\".'xyz'", text);
    assertEquals(oid, new OID(bridge.parse(text)));
    // an index given only in part is taken as numbers
    assertEquals(new OID(ENTRY).append("4.7.2.97.98"), new OID(bridge.parse("testValue.7.2.97.98")));
    // With the final flag set, the value is appended after " = " as colon-separated hex;
    // parseVariableBinding below reads that text back into the same binding.
    assertEquals(text + " = 01:ff", bridge.format(oid,
        new OctetString(new byte[] { 1, (byte) 0xff }), true));
    assertEquals(new VariableBinding(oid, new OctetString(new byte[] { 1, (byte) 0xff })),
        bridge.parseVariableBinding(text + " = 01:ff"));
    // An enumeration label is turned into its number when it is parsed against this OID; the same
    // mapping of blue to 3 is asserted in lookUpTableObjects.
    assertEquals(new Integer32(3), bridge.parse(new OID("1.3.6.1.2.1.9990.1.1.0"), "blue"));
    assertEquals(new OID("1.3.6"), bridge.parse(SMIConstants.SYNTAX_OBJECT_IDENTIFIER, "1.3.6"));
  }

  @Test
  void lookUpTableObjects() throws Exception {
    compileAndLoad("TEST-SMI-MIB");
    SmiObjectType entry = (SmiObjectType) bridge.findSmiObject(new OID(ENTRY));
    assertEquals(SmiType.OBJECT_TYPE_TABLE_ENTRY, entry.getType());
    assertEquals(MaxAccess.notAccessible, entry.getMaxAccess());
    assertEquals(SmiStatus.current, entry.getStatus());
    assertEquals("testValue", entry.getColumns().get(0).getObjectName());
    assertEquals(MaxAccess.readCreate, entry.getColumns().get(0).getMaxAccess());
    // The index objects follow the order of the INDEX clause, as the toString check below
    // confirms.
    List<SmiObjectTypeIndex> index = entry.getIndexObjects();
    assertEquals(3, index.size());
    SmiIndexInfo name = index.get(1).getIndexInfo();
    assertEquals("testName", index.get(1).getObjectName());
    assertEquals(SMIConstants.SYNTAX_OCTET_STRING, name.getSnmpSyntax());
    assertEquals(32, name.getMaxLength());
    assertFalse(name.hasImpliedLength());
    assertEquals(3, index.get(2).getIndexInfo().getMinLength());
    assertEquals(SMIConstants.SYNTAX_INTEGER, index.get(0).getIndexInfo().getSnmpSyntax());
    // The index info refers back to the entry it belongs to.
    assertEquals(entry, index.get(0).getIndexInfo().getTableEntry());
    assertTrue(entry.toString().contains("INDEX { testIndex, testName, testCode }"),
        entry.toString());
    assertEquals(SmiType.OBJECT_TYPE_TABLE,
        bridge.findSmiObject(new OID(ENTRY).trim()).getType());

    SmiObjectType colour = (SmiObjectType) bridge.findSmiObject("TEST-SMI-MIB", "testColour");
    assertEquals(SmiType.OBJECT_TYPE_SCALAR, colour.getType());
    // The default is given both as its label and as a variable holding the number that label maps
    // to.
    assertEquals("green", colour.getDefaultValue());
    assertEquals(new Integer32(2), colour.getDefaultVariable());
    SmiSyntax syntax = colour.getSyntax();
    assertEquals("TestColour", syntax.getSyntax());
    assertEquals(SmiSyntaxType.CONVENTION, syntax.getSyntaxType());
    // The enumeration values are defined by the textual convention, so they are read from the
    // parent syntax; the third element is blue with value 3.
    SmiSyntaxElement blue = syntax.getParentSyntax().getSyntaxElements().get(2);
    assertEquals(SmiSyntaxElement.Type.Enumeration, blue.getType());
    assertEquals("blue", blue.getLabel());
    assertEquals(3, blue.getValue());
    assertEquals(5, colour.getMaxValueLength());

    SmiObjectType level = (SmiObjectType) bridge.findSmiObject("TEST-SMI-MIB", "testLevel");
    assertEquals("percent", level.getUnits());
    SmiSyntaxElement range = level.getSyntax().getSyntaxElements().get(0);
    assertEquals(SmiSyntaxElement.Type.Range, range.getType());
    assertEquals(100L, range.getUpperBound());
    // Without a default value, getDefaultVariable is null, yet createNewVariable still returns
    // Integer32(0).
    assertNull(level.getDefaultVariable());
    assertEquals(new Integer32(0), level.createNewVariable());
    assertTrue(level.toString().contains("SYNTAX  Integer32 (0..100)"), level.toString());
  }

  @Test
  void lookUpConventionGroupAndModule() throws Exception {
    compileAndLoad("TEST-SMI-MIB");
    SmiTextualConvention hex =
        (SmiTextualConvention) bridge.findSmiObject("TEST-SMI-MIB", "TestHex");
    assertEquals("1x:", hex.getDisplayHint());
    // A textual convention has no OID of its own.
    assertNull(hex.getOID());
    assertEquals(8L, hex.getSyntax().getSyntaxElements().get(0).getUpperBound());
    assertTrue(hex.toString().contains("TestHex ::= TEXTUAL-CONVENTION"), hex.toString());

    SmiGroup group = (SmiGroup) bridge.findSmiObject("TEST-SMI-MIB", "testGroup");
    assertEquals(SmiGroupType.OBJECT_GROUP, group.getGroupType());
    assertEquals(List.of("testColour", "testLevel", "testValue"), group.getObjectNames());
    assertTrue(group.toString().contains("testGroup OBJECT-GROUP"), group.toString());

    SmiModuleIdentity module = (SmiModuleIdentity) bridge.findSmiModule("TEST-SMI-MIB");
    assertEquals("Test Org", module.getOrganization());
    assertEquals("202402010000Z", module.getLastUpdatedString());
    assertEquals(2, module.getRevisions().size());
    assertEquals("First version.", module.getRevisions().get(1).getDescription());
    assertEquals(2023, module.getRevisions().get(1).getRevision().get(java.util.Calendar.YEAR));
    assertEquals("SNMPv2-TC", module.getImports().get(1).getSourceModuleName());
    assertEquals(List.of("TEXTUAL-CONVENTION", "DisplayString"),
        module.getImports().get(1).getImportedObjectNames());
    assertTrue(module.getObjectNames().contains("testEntry"));
    assertEquals(List.of("TestColour", "TestHex"), module.getTextualConventionNames());
    List<OID> oids = new ArrayList<OID>(
        module.getObjectIdentifiers(OIDComparator.OIDOrder.breadthFirstOrder));
    assertEquals(List.of(new OID("1.3.6.1.2.1.9990"), new OID("1.3.6.1.2.1.9990.1"),
        new OID("1.3.6.1.2.1.9990.2"), new OID("1.3.6.1.2.1.9990.1.1")), oids.subList(0, 4));
    assertTrue(module.toString().contains("testSmiMIB MODULE-IDENTITY"), module.toString());

    assertEquals("mib-2", bridge.findRootSmiObject().getObjectName());
    // The filter checks the type first and then the object, so only columns that are not
    // accessible are returned: three of them, with testIndex first.
    List<SmiObjectType> columns = bridge.findSmiObject("TEST-SMI-MIB",
        new SmiObjectFilter<SmiObjectType>() {
          public boolean passesFilter(SmiType type) {
            return type == SmiType.OBJECT_TYPE_COLUMN;
          }
          public boolean passesFilter(SmiObjectType object) {
            return object.getMaxAccess() == MaxAccess.notAccessible;
          }
        });
    assertEquals(3, columns.size());
    assertEquals("testIndex", columns.get(0).getObjectName());

    // not found, and no status for a plain OBJECT IDENTIFIER
    assertNull(bridge.findSmiObject(new OID("1.3.6.1.2.1.9990.7")));
    assertNull(bridge.findSmiObject("TEST-SMI-MIB", "noSuchObject"));
    assertNull(bridge.findSmiModule("NO-SUCH-MIB"));
    assertNull(bridge.findSmiObject("TEST-SMI-MIB", "testObjects").getStatus());
    // The root lookup reads only the MIBRepository, so a bridge over an empty one finds no root
    // even though the manager has stored modules.
    assertNull(new SmiManagerBridge(repositoryManager, new MIBRepository()).findRootSmiObject());
  }
}
