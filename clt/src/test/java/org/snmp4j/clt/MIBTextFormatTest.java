package org.snmp4j.clt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.text.ParseException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

import com.taldatec.mib.MIBRepository;
import com.taldatec.repository.DefaultRepositoryManager;

/**
 * {@link MIBTextFormat} over BROWSER-TEST-MIB compiled into a repository: OIDs with decoded
 * indexes and values with display hints and labels are formatted and parsed back.
 */
class MIBTextFormatTest {

  static final OID TEST_VALUE = new OID("1.3.6.1.3.4976.1.1.3");
  static final OID USM_USER_STATUS = new OID("1.3.6.1.6.3.15.1.2.2.1.13");
  static final OID SYS_SERVICES = new OID("1.3.6.1.2.1.1.7");

  @TempDir
  static File repository;
  static DefaultRepositoryManager repositoryManager = new DefaultRepositoryManager();

  @BeforeAll
  static void compileModule() throws Exception {
    repositoryManager.open(repository);
    repositoryManager.addModules(
        new File(MIBTextFormatTest.class.getResource("/BROWSER-TEST-MIB").toURI()));
  }

  static OID instance(OID object, int... index) {
    return new OID(object.getValue(), index);
  }

  @Test
  void formatAndParseRoundTrip() throws ParseException {
    // no module patterns: the module prefix of the first parse loads the module
    MIBTextFormat format = new MIBTextFormat(repositoryManager, new MIBRepository(),
                                             new String[0], System.out, 2);
    assertArrayEquals(instance(SYS_SERVICES, 0).getValue(),
                      format.parse("BROWSER-TEST-MIB:sysServices.0"));
    assertArrayEquals(instance(SYS_SERVICES, 0).getValue(), format.parse("sysServices.0"));
    assertArrayEquals(SYS_SERVICES.getValue(), format.parse("sysServices"));

    String[][] cases = {
        // fixed length and IMPLIED strings in single quotes, with the quote escaped
        { "testValue.'ab\\'c'.'x.y'", "97.98.39.99.120.46.121" },
        // variable length: double quotes; octets that are no text in hex; a leading # escaped
        { "usmUserStatus.\"#x01:02:03:04:7f\".\"a\\\"b\"", "5.1.2.3.4.127.3.97.34.98" },
        // octets >= 0x80 that are no UTF-8 text
        { "usmUserStatus.\"#x80:00:13:70:01:7f:00:00:01:5a:b8:a1:94\".\"admin\"",
          "13.128.0.19.112.1.127.0.0.1.90.184.161.148.5.97.100.109.105.110" },
        { "usmUserStatus.\"\\\\#1234\".\"admin\"", "5.35.49.50.51.52.5.97.100.109.105.110" } };
    for (String[] c : cases) {
      OID oid = new OID(c[0].startsWith("test") ? TEST_VALUE : USM_USER_STATUS).append(c[1]);
      assertEquals(c[0], format.format(oid.getValue()), c[1]);
      assertArrayEquals(oid.getValue(), format.parse(c[0]), c[0]);
    }

    // values: display hint and enumeration labels
    assertEquals("sysServices.0 = 7.2",
                 format.format(instance(SYS_SERVICES, 0), new Integer32(72), true));
    assertEquals(new Integer32(72), format.parse(instance(SYS_SERVICES, 0), "7.2"));
    OID admin = instance(USM_USER_STATUS, 5, 1, 2, 3, 4, 5, 1, 97);
    assertEquals("active", format.format(admin, new Integer32(1), false));
    assertEquals(new Integer32(6), format.parse(admin, "destroy"));
    // unknown objects: numbers, the value by its own class, no value parsing
    assertEquals("1.3.6.1.4.1.4976.1 = abc",
                 format.format(new OID("1.3.6.1.4.1.4976.1"), new OctetString("abc"), true));
    assertNull(format.parse(new OID("1.3.6.1.4.1.4976.1"), "abc"));
  }

  @Test
  void parseErrors() {
    MIBTextFormat withoutRepository =
        new MIBTextFormat(null, new MIBRepository(), new String[] { ".*" }, System.out, 1);
    RuntimeException ex = assertThrows(RuntimeException.class,
                                       () -> withoutRepository.parse("BROWSER-TEST-MIB:sysName"));
    assertTrue(ex.getMessage().contains("option -M"), ex.getMessage());
    assertThrows(ParseException.class, () -> withoutRepository.parse("sysName.0"));

    MIBTextFormat format = new MIBTextFormat(repositoryManager, new MIBRepository(),
                                             new String[] { "BROWSER.*" }, System.out, 1);
    assertThrows(ParseException.class, () -> format.parse("NO-SUCH-MIB:sysName.0"));
    assertThrows(ParseException.class, () -> format.parse("noSuchObject.0"));
    assertArrayEquals(new int[] { 1, 3, 6, 1, 2, 1, 1, 5, 0 }, assertDoesNotThrow(() ->
        format.parse("sysName.0")));
  }
}
