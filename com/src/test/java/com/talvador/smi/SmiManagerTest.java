package com.talvador.smi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldatec.repository.DefaultRepositoryManager;
import com.talvador.smi.SmiCompiler.OverwriteMode;
import com.talvador.smi.SmiCompiler.Strictness;
import com.talvador.smi.SmiCompiler.TargetMode;
import com.talvador.smi.SmiManager.NonPrintableStringFormat;
import com.talvador.smi.SmiManager.OIDFormat;
import com.talvador.smi.SmiManager.OctetStringDefaultFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * SmiManager with a null licence key, as a user without a licence runs it. TEST-SMI-MIB lies
 * under mib-2 (testEntry INDEX { Integer32, DisplayString, OCTET STRING (SIZE (3)) }),
 * TEST-SMI-USER-MIB imports from it and has an object in no group (refused unless lenient),
 * TEST-ENT-MIB lies under enterprises.
 */
class SmiManagerTest {

  /** testValue, the hex column of testEntry. */
  private static final String COLUMN = "1.3.6.1.2.1.9990.1.3.1.4";
  private static final String COLOUR = "1.3.6.1.2.1.9990.1.1.0";

  @TempDir
  File dir;

  static byte[] bytes(String name) throws IOException {
    try (InputStream in = SmiManagerTest.class.getResourceAsStream(name)) {
      return in.readAllBytes();
    }
  }

  static NamedInputStream stream(String name) throws IOException {
    return new NamedInputStream(new ByteArrayInputStream(bytes(name)), name,
        NamedInputStream.ZipFormat.none);
  }

  static File file(String name) throws Exception {
    return new File(SmiManagerTest.class.getResource(name).toURI());
  }

  /** testValue instance with the index 7, name, code. */
  static OID row(String name, byte[] code) {
    return new OID(COLUMN).append(7).append(new OctetString(name).toSubIndex(false))
        .append(new OctetString(code).toSubIndex(true));
  }

  private SmiManager loaded() throws Exception {
    SmiManager m = new SmiManager(null, dir);
    assertArrayEquals(new String[] { "TEST-SMI-MIB" }, m.compile(file("TEST-SMI-MIB")));
    assertTrue(m.loadModule("TEST-SMI-MIB"));
    return m;
  }

  private List<CompilationResult> compile(SmiManager m, TargetMode target,
      OverwriteMode overwrite, Strictness strictness, NamedInputStream... in) throws IOException {
    return m.compile(in, null, target, overwrite, strictness);
  }

  @Test
  void compileStreamIntoDirectory() throws Exception {
    SmiManager m = new SmiManager(null, dir);
    assertEquals(0, m.listModules().length);
    assertArrayEquals(new String[] { "TEST-SMI-MIB" }, m.compile(stream("TEST-SMI-MIB")));
    assertArrayEquals(new String[] { "TEST-SMI-MIB" }, m.listModules());
    assertFalse(m.isModuleLoaded("TEST-SMI-MIB"));
    assertArrayEquals(new String[] { "TEST-SMI-MIB" }, new SmiManager(null, dir).listModules());
  }

  @Test
  void compileErrorsCarryPositionAndText() throws Exception {
    SmiManager m = new SmiManager(null, dir);
    File bad = file("TEST-BAD-MIB");
    SmiParseException ex = assertThrows(SmiParseException.class, () -> m.compile(bad));
    assertEquals(1, ex.getErrorList().size());
    SmiError e = ex.getErrorList().get(0);
    assertEquals(11, e.getLine());
    assertEquals(9, e.getColumn());
    assertEquals(new String(bytes("TEST-BAD-MIB")).indexOf("mib-2 9991"), e.getPosition());
    assertEquals(1000, e.getErrorType());
    assertEquals("mib-2", e.getOffendingText());
    assertTrue(e.getText().startsWith("[" + bad.getPath() + "] Error 1000: "), e.getText());
    assertEquals("\"{\"", e.getExpectedTokens()[0].trim());

    // a stream without a name gets a generated one
    ex = assertThrows(SmiParseException.class, () -> m.compile(
        new NamedInputStream(stream("TEST-SMI-USER-MIB").getInputStream(), null,
        NamedInputStream.ZipFormat.none)));
    e = ex.getErrorList().get(0);
    assertTrue(e.getStreamName().startsWith("SNMP4J-SMI_"));
    assertEquals(1100, e.getErrorType());
    assertEquals(0, m.listModules().length);
    assertThrows(IOException.class, () -> new SmiManager(null, new File(dir, "missing")));
  }

  @Test
  void compileZipDryRunAndLenient() throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(zip)) {
      for (String name : new String[] { "TEST-SMI-USER-MIB", "TEST-SMI-MIB" }) {
        z.putNextEntry(new ZipEntry("mibs/" + name));
        z.write(bytes(name));
      }
    }
    SmiManager m = new SmiManager(null, dir);
    assertEquals(List.of("TEST-SMI-MIB"), compile(m, TargetMode.dryRun,
        OverwriteMode.overwriteAlways, Strictness.standard, stream("TEST-SMI-MIB")).get(0)
        .getModuleNames());
    assertEquals(0, m.listModules().length);

    List<CompilationResult> results = compile(m, TargetMode.storeIntoRepositoryAndLoad,
        OverwriteMode.addNewOnly, Strictness.lenient, new NamedInputStream(
            new ByteArrayInputStream(zip.toByteArray()), "mibs.zip",
            NamedInputStream.ZipFormat.ZIP));
    assertEquals(2, results.size());
    assertEquals("mibs/TEST-SMI-MIB", results.get(0).getSourceName());
    assertEquals(List.of("TEST-SMI-USER-MIB"), results.get(1).getModuleNames());
    assertEquals("mibs.zip", results.get(1).getArchiveName());
    assertTrue(results.get(1).isSuccess());
    assertTrue(m.isModuleLoaded("TEST-SMI-USER-MIB"));
    assertEquals(2, m.listModules().length);

    // standard strictness refuses the object that is in no group
    CompilationResult r = compile(m, TargetMode.storeIntoRepositoryNoLoad,
        OverwriteMode.overwriteAlways, Strictness.standard, stream("TEST-SMI-USER-MIB")).get(0);
    assertFalse(r.isSuccess());
    assertNull(r.getModuleNames());
    assertEquals(5000, r.getSmiErrorList().get(0).getErrorType());
    assertTrue(r.getSmiErrorList().get(0).getText().contains("testUserColour"));
  }

  @Test
  void overwriteModes() throws Exception {
    SmiManager m = new SmiManager(null, dir);
    // addNewOnly also keeps only the first of two sources of one module
    assertEquals(1, compile(m, TargetMode.storeIntoRepositoryNoLoad, OverwriteMode.addNewOnly,
        Strictness.standard, stream("TEST-SMI-MIB"), stream("TEST-SMI-MIB")).size());
    assertEquals(0, m.compile(new File[] { file("TEST-SMI-MIB") }, null, false, false, false)
        .size());
    assertEquals(0, compile(m, TargetMode.storeIntoRepositoryNoLoad,
        OverwriteMode.overwriteIfNewer, Strictness.standard, stream("TEST-SMI-MIB")).size());
    NamedInputStream newer = new NamedInputStream(new ByteArrayInputStream(
        new String(bytes("TEST-SMI-MIB")).replace("LAST-UPDATED \"202402010000Z\"",
            "LAST-UPDATED \"202403010000Z\"").getBytes()), "newer",
        NamedInputStream.ZipFormat.none);
    assertEquals(1, compile(m, TargetMode.storeIntoRepositoryNoLoad,
        OverwriteMode.overwriteIfNewer, Strictness.standard, newer).size());
    assertEquals(1, compile(m, TargetMode.storeIntoRepositoryNoLoad,
        OverwriteMode.overwriteAlways, Strictness.standard, stream("TEST-SMI-MIB")).size());
  }

  @Test
  void monitorReturningFalseCancels() throws Exception {
    SmiManager m = new SmiManager(null, dir);
    int[] stopAt = { 2, 9, 9 };
    CompilationMonitor monitor = new CompilationMonitor() {
      public boolean loadingProgress(String name, int current, int total) {
        return current < stopAt[0];
      }
      public boolean sortingProgress(String name, int current, int total) {
        return current < stopAt[1];
      }
      public boolean compilationProgress(String name, int current, int total) {
        return current < stopAt[2];
      }
    };
    NamedInputStream[] in = { stream("TEST-SMI-MIB"), stream("TEST-SMI-USER-MIB") };
    List<CompilationResult> r = m.compile(in, monitor, false, true, true);
    assertEquals(1, r.size());
    assertEquals("TEST-SMI-MIB", r.get(0).getSourceName());
    stopAt[0] = 9;
    stopAt[1] = 2;
    in = new NamedInputStream[] { stream("TEST-SMI-MIB"), stream("TEST-SMI-USER-MIB") };
    assertEquals(0, m.compile(in, monitor, false, true, true).size());
    stopAt[1] = 9;
    stopAt[2] = 2;
    in = new NamedInputStream[] { stream("TEST-SMI-MIB"), stream("TEST-SMI-USER-MIB") };
    assertEquals(1, m.compile(in, monitor, false, true, true).size());
    assertEquals(2, m.listModules().length);
  }

  @Test
  void loadUnloadAndDeleteModules() throws Exception {
    SmiManager m = new SmiManager(null, dir);
    compile(m, TargetMode.storeIntoRepositoryNoLoad, OverwriteMode.overwriteAlways,
        Strictness.lenient, stream("TEST-SMI-USER-MIB"), stream("TEST-SMI-MIB"));
    assertEquals(0, m.getLoadedModuleNames().length);
    // the imports come in as objects, without their module
    assertTrue(m.loadModule("TEST-SMI-USER-MIB"));
    assertArrayEquals(new String[] { "TEST-SMI-USER-MIB" }, m.getLoadedModuleNames());
    assertFalse(m.isModuleLoaded("TEST-SMI-MIB"));
    OID user = new OID("1.3.6.1.2.1.9990.1.9.0");
    assertEquals("testUserColour.0 = blue", m.format(user, new Integer32(3), true));
    assertTrue(m.unloadModule("TEST-SMI-USER-MIB"));
    assertFalse(m.unloadModule("TEST-SMI-USER-MIB"));
    assertEquals(0, m.getLoadedModuleNames().length);

    // module, object and the two imports
    assertTrue(m.loadModule("TEST-SMI-USER-MIB"));
    assertEquals(4, m.unloadModuleWithDependencies("TEST-SMI-USER-MIB"));
    assertEquals(user + " = 3", m.format(user, new Integer32(3), true));
    // an explicitly loaded module stays
    assertTrue(m.loadModule("TEST-SMI-MIB"));
    assertTrue(m.loadModule("TEST-SMI-USER-MIB"));
    m.unloadModuleWithDependencies("TEST-SMI-USER-MIB");
    assertArrayEquals(new String[] { "TEST-SMI-MIB" }, m.getLoadedModuleNames());
    assertEquals(0, m.unloadModuleWithDependencies("TEST-SMI-USER-MIB"));

    assertEquals(List.of("TEST-SMI-USER-MIB"), m.deleteModule("TEST-SMI-MIB", false));
    assertEquals(2, m.listModules().length);
    assertEquals(List.of(), m.deleteModule("TEST-SMI-MIB", true));
    assertArrayEquals(new String[] { "TEST-SMI-USER-MIB" }, m.listModules());
    assertEquals(List.of("TEST-SMI-MIB"), m.deleteModule("TEST-SMI-MIB", true));
    assertFalse(m.loadModule("TEST-SMI-USER-MIB"));
    assertFalse(m.loadModule("NO-SUCH-MIB"));
  }

  @Test
  void formatAndParseOids() throws Exception {
    SmiManager m = loaded();
    OID oid = row("abc", "xyz".getBytes());
    String[] expected = {
        oid.toDottedString(),
        "testValue.7.3.97.98.99.120.121.122",
        "testValue.7.abc.xyz",
        "testValue.7.\"abc\".'xyz'",
        null };
    for (OIDFormat format : OIDFormat.values()) {
      m.setOidFormat(format);
      String text = m.format(oid.getValue());
      if (format == OIDFormat.NameAndNumber) {
        assertTrue(text.endsWith("testEntry(1).testValue(4).7.3.97.98.99.120.121.122"), text);
      }
      else {
        assertEquals(expected[format.ordinal()], text);
      }
      if (format == OIDFormat.ObjectNameAndDecodedIndex) {
        assertThrows(ParseException.class, () -> m.parse(text));
      }
      else {
        assertEquals(oid, new OID(m.parse(text)), format.name());
      }
    }
    m.setOidFormat(OIDFormat.ObjectNameAndDecodedIndex4RoundTrip);
    assertEquals("testColour.0", m.format(new OID(COLOUR).getValue()));

    // non-printable bytes per format, quotes and a leading '#' escaped
    OID np = row("a\u0001", new byte[] { 'x', 2, 'z' });
    String[] texts = { "testValue.7.\"a\u0001\".'x\u0002z'",
        "testValue.7.\"#x61:01\".'#x78:02:7a'", "testValue.7.\"#d97.01\".'#d120.02.122'",
        "testValue.7.\"#o141:001\".'#o170:002:172'",
        "testValue.7.\"#b01100001:00000001\".'#b01111000:00000010:01111010'" };
    for (NonPrintableStringFormat f : NonPrintableStringFormat.values()) {
      m.setOidFormatNonPrintableStrings(f);
      assertEquals(texts[f.ordinal()], m.format(np.getValue()));
      assertEquals(np, new OID(m.parse(m.format(np.getValue()))), f.name());
    }
    // octets >= 0x80 that are no UTF-8 text read back, in the DisplayString index too
    OID high = new OID(COLUMN).append("7.2.233.128.128.97.255");
    m.setOidFormatNonPrintableStrings(NonPrintableStringFormat.hex);
    assertEquals("testValue.7.\"#xe9:80\".'#x80:61:ff'", m.format(high.getValue()));
    assertEquals(high, new OID(m.parse(m.format(high.getValue()))));
    OID quoted = row("#a\"", "x'z".getBytes());
    assertEquals("testValue.7.\"\\\\#a\\\"\".'x\\'z'", m.format(quoted.getValue()));
    assertEquals(quoted, new OID(m.parse(m.format(quoted.getValue()))));
    // an index given only in part is taken as numbers
    assertEquals(new OID(COLUMN).append("7.2.97.98"), new OID(m.parse("testValue.7.2.97.98")));

    assertThrows(ParseException.class, () -> m.parse("noSuchObject.0"));
    ParseException ex = assertThrows(ParseException.class, () -> m.parse("NO-SUCH-MIB:a.0"));
    assertEquals("MIB module 'NO-SUCH-MIB' not found", ex.getMessage());
    // a module name in front loads the module
    SmiManager fresh = new SmiManager(null, dir);
    assertEquals(new OID(COLOUR), new OID(fresh.parse("TEST-SMI-MIB:testColour.0")));
    assertTrue(fresh.isModuleLoaded("TEST-SMI-MIB"));
  }

  @Test
  void formatAndParseValues() throws Exception {
    SmiManager m = loaded();
    OID value = row("abc", "xyz".getBytes());
    OctetString bytes = new OctetString(new byte[] { 'A', 'B', (byte) 0xff });
    OID colour = new OID(COLOUR);
    String[] texts = { "41:42:ff", "AB\u00ff", "41:42:ff", "65.66.255",
        "1000001:1000010:11111111" };
    for (OctetStringDefaultFormat f : OctetStringDefaultFormat.values()) {
      m.setOctetStringDisplayHint(f);
      assertEquals(texts[f.ordinal()], m.format(value, bytes, false), f.name());
      assertEquals("testColour.0 = blue", m.format(colour, new Integer32(3), true));
    }
    m.setOctetStringDisplayHint(OctetStringDefaultFormat.MIB);
    assertEquals("1.3.6.1.9.9 = hi", m.format(new OID("1.3.6.1.9.9"), new OctetString("hi"),
        true));
    assertEquals(bytes, m.parse(value, "41:42:ff"));
    assertEquals(new Integer32(1), m.parse(colour, "red"));
    assertEquals(new VariableBinding(new OID("1.3.6.1.2.1.9990.1.2.0"), new Integer32(42)),
        m.parseVariableBinding("TEST-SMI-MIB:testLevel.0 = 42"));
    assertEquals(new VariableBinding(value, bytes),
        m.parseVariableBinding("testValue.7.\"abc\".'xyz' = 41:42:ff"));
    assertEquals("0:00:12.34", m.parse(SMIConstants.SYNTAX_TIMETICKS, "1234").toString());
    assertEquals(new OID("1.3.6"), m.parse(SMIConstants.SYNTAX_OBJECT_IDENTIFIER, "1.3.6"));

    OID entry = new OID("1.3.6.1.2.1.9990.1.3.1");
    Variable[] index = m.getIndexVariables(entry, new OID("7.3.97.98.99.120.121.122"));
    assertArrayEquals(new Variable[] { new Integer32(7), new OctetString("abc"),
        new OctetString("xyz") }, index);
    List<VariableBinding> vbs = new ArrayList<VariableBinding>();
    for (Variable v : index) {
      vbs.add(new VariableBinding(entry, v));
    }
    assertEquals("7.\"abc\".'xyz'", m.getIndexStringFromVariables(entry, vbs));

    // nothing to convert with
    assertNull(m.parse(colour, "purple"));
    assertNull(m.parse(new OID("1.3.6.1.9.9"), "x"));
    assertNull(m.parse(SMIConstants.SYNTAX_INTEGER, "x"));
    assertNull(m.getIndexVariables(new OID(COLOUR).trim(), new OID("7")));
    assertNull(m.getIndexStringFromVariables(new OID(COLOUR).trim(), vbs));
    assertThrows(ParseException.class, () -> m.parseVariableBinding("testLevel.0=42"));
  }

  @Test
  void enterpriseModulesRefusedAndLookupUnsupported() throws Exception {
    SmiManager m = loaded();
    m.setIncludeUnknownErrorsCause(true);
    try {
      SmiParseException ex = assertThrows(SmiParseException.class,
          () -> m.compile(file("TEST-ENT-MIB")));
      assertTrue(ex.getErrorList().get(0).getText().contains(
          "to use enterprise specific MIB modules"), ex.getErrorList().get(0).getText());
    }
    finally {
      m.setIncludeUnknownErrorsCause(false);
    }
    assertArrayEquals(new String[] { "TEST-SMI-MIB" }, m.listModules());
    // stored by other means, it is refused when read
    DefaultRepositoryManager drm = new DefaultRepositoryManager();
    drm.open(dir);
    drm.addModules(file("TEST-ENT-MIB"));
    RuntimeException ex = assertThrows(RuntimeException.class,
        () -> new SmiManager(null, dir).loadModule("TEST-ENT-MIB"));
    assertTrue(ex.getMessage().contains("to use enterprise specific MIB modules"));

    OID oid = new OID(COLOUR);
    for (Runnable lookup : new Runnable[] { () -> m.findSmiObject(oid),
        () -> m.findRootSmiObject(), () -> m.findRootSmiObject("TEST-SMI-MIB"),
        () -> m.findSmiModule("TEST-SMI-MIB"), () -> m.findSmiModules(oid),
        () -> m.findSmiObject("TEST-SMI-MIB", "testColour"),
        () -> m.findSmiObject("TEST-SMI-MIB", "testColour", true),
        () -> m.findSmiObject("TEST-SMI-MIB", (SmiObjectFilter<SmiObject>) null) }) {
      assertThrows(UnsupportedOperationException.class, lookup::run);
    }
    assertThrows(UnsupportedOperationException.class, m::getLoadedSmiModules);
  }

  @Test
  void repositoryDriverStoresReadsDeletesAndLists() throws Exception {
    Map<String, ByteArrayOutputStream> store = new TreeMap<String, ByteArrayOutputStream>();
    RepositoryDriver driver = new RepositoryDriver() {
      public void writeModule(RepositoryIO io) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.put(io.getModuleName(), out);
        io.setOutputStream(out);
      }
      public void readModule(RepositoryIO io) {
        ByteArrayOutputStream out = store.get(io.getModuleName());
        if (out != null) {
          io.setInputStream(new ByteArrayInputStream(out.toByteArray()));
        }
      }
      public void deleteModule(RepositoryIO io) {
        io.setModuleDeleted(store.remove(io.getModuleName()) != null);
      }
      public String[] listModuleNames() {
        return store.keySet().toArray(new String[0]);
      }
    };
    SmiManager m = new SmiManager(null, driver);
    assertEquals(0, m.listModules().length);
    assertArrayEquals(new String[] { "TEST-SMI-MIB" }, m.compile(stream("TEST-SMI-MIB")));
    assertEquals(List.of("TEST-SMI-MIB"), new ArrayList<String>(store.keySet()));
    assertArrayEquals(new String[] { "TEST-SMI-MIB" }, m.listModules());
    assertTrue(m.loadModule("TEST-SMI-MIB"));
    assertEquals("testColour.0 = red", m.format(new OID(COLOUR), new Integer32(1), true));
    assertEquals(List.of(), m.deleteModule("TEST-SMI-MIB", false));
    assertTrue(store.isEmpty());
    assertEquals(0, m.listModules().length);
  }
}
