package com.taldatec.snmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.taldatec.mib.IndexStruct;
import com.taldatec.mib.MIBObjectType;
import com.taldatec.mib.MIBRepository;
import com.taldatec.mib.ObjectID;
import com.taldatec.mib.TestModules;
import com.taldatec.snmp.IndexConverter.StringFormat;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * Index strings of testEntry of TEST-A-MIB: INDEX { testIndex (Integer32), IMPLIED testName
 * (OCTET STRING with display hint 255a) }.
 */
class IndexConverterTest {

  private final MIBRepository repository =
      TestModules.repository(TestModules.smi(), TestModules.moduleA());
  private final MIBObjectType entry = (MIBObjectType) repository.getObject("testEntry");

  private String format(String index, StringFormat nonPrintable) {
    IndexStruct[] structs = entry.getIndexPart().getIndexStruct(repository);
    ObjectID[] parts = repository.getIndexObjectIDs(new ObjectID(index), structs);
    return IndexConverter.getIndexString(IndexConverter.getIndexValueConverter(repository, entry),
        structs, parts, true, "'", "\"", "\\'", "\\\"", nonPrintable);
  }

  /**
   * Reads "integer.quoted string" back the way the OID parsers of SmiManager and
   * SmiManagerBridge do: escape characters removed, '#' selects a string format, a remaining
   * leading escape character is dropped, then the index converter parses the text.
   */
  private OID parse(String text) {
    IndexStruct[] structs = entry.getIndexPart().getIndexStruct(repository);
    ValueConverter[] converters = IndexConverter.getIndexValueConverter(repository, entry);
    int dot = text.indexOf('.');
    OID oid = new OID(text.substring(0, dot));
    if ("'\"".indexOf(text.charAt(dot + 1)) < 0) {
      return oid.append(text.substring(dot + 1));
    }
    StringBuilder s = new StringBuilder();
    for (int i = dot + 2; i < text.length() - 1; i++) {
      char c = text.charAt(i);
      s.append(((c == '\\') && (i + 1 < text.length() - 1)) ? text.charAt(++i) : c);
    }
    String str = s.toString();
    if ((str.length() > 2) && (str.charAt(0) == '#')) {
      StringFormat f = StringFormat.getFormat(str.substring(0, 2));
      str = new String(OctetString.fromString(str.substring(2), f.getDelimiter(), f.getRadix())
          .getValue(), StandardCharsets.ISO_8859_1);
    }
    else if ((str.length() > 2) && (str.charAt(0) == '\\')) {
      str = str.substring(1);
    }
    oid.append(converters[1].fromString(str).toSubIndex(structs[1].impliedLength));
    return oid;
  }

  private void assertRoundTrip(String index, String text, StringFormat nonPrintable) {
    assertEquals(text, format(index, nonPrintable));
    assertEquals(new OID(index), parse(text));
  }

  @Test
  void integerAndImpliedStringIndex() {
    ValueConverter[] converters = IndexConverter.getIndexValueConverter(repository, entry);
    assertEquals(2, converters.length);
    assertNull(IndexConverter.getIndexValueConverter(repository,
        (MIBObjectType) repository.getObject("testIndex")));
    IndexStruct[] structs = entry.getIndexPart().getIndexStruct(repository);
    ObjectID[] parts = repository.getIndexObjectIDs(new ObjectID("5.97.34.98"), structs);
    assertArrayEquals(new Variable[] { new Integer32(5), new OctetString("a\"b") },
        IndexConverter.getIndexVariables(structs, parts));
    assertEquals("5.a\"b", IndexConverter.getIndexString(converters, structs, parts));

    assertRoundTrip("5.97.34.98", "5.'a\"b'", StringFormat.hex);
    assertRoundTrip("5.105.116.39.115", "5.'it\\'s'", StringFormat.hex);
    assertRoundTrip("5.97.92.98", "5.'a\\\\b'", StringFormat.hex);
    // a literal leading '#' or escape character is protected by an escaped escape character
    assertRoundTrip("5.35.97.98", "5.'\\\\#ab'", StringFormat.hex);
    assertRoundTrip("6.92.97", "6.'\\\\\\\\a'", StringFormat.hex);
    // non-printable bytes in the configured string format
    assertRoundTrip("5.1.97.31", "5.'#x01:61:1f'", StringFormat.hex);
    // octets >= 0x80 as well, whatever the platform charset
    assertRoundTrip("5.1.97.255", "5.'#x01:61:ff'", StringFormat.hex);
    assertRoundTrip("5.1.97", "5.'#d01.97'", StringFormat.getFormat(10));
    assertEquals("5.'\u0001a'", format("5.1.97", StringFormat.asIs));
    assertEquals(StringFormat.octal, StringFormat.getFormat("#o"));
    assertNull(StringFormat.getFormat("#z"));

    assertEquals("5.'it\\'s'", IndexConverter.getIndexValueString(repository, entry,
        new Variable[] { new Integer32(5), new OctetString("it's") }, true,
        "'", "\"", "\\'", "\\\"", StringFormat.hex));
  }

  @Test
  void variableLengthStringIndex() {
    entry.getIndexPart().setImplied(false);
    assertRoundTrip("5.3.97.34.98", "5.\"a\\\"b\"", StringFormat.hex);
    assertRoundTrip("7.0", "7.\"\"", StringFormat.hex);
    assertEquals("5.\"#x01:61\"", IndexConverter.getIndexValueString(repository, entry,
        new Variable[] { new Integer32(5), new OctetString(new byte[] { 1, 'a' }) }, true,
        "'", "\"", "\\'", "\\\"", StringFormat.hex));
  }

  @Test
  void indexVariablesOfOtherBaseTypes() {
    IndexStruct ip = struct(5, false, 4, 4);
    IndexStruct networkAddress = struct(12, false, 5, 5);
    IndexStruct oid = struct(2, false, 0, 128);
    IndexStruct impliedOid = struct(2, true, 0, 128);
    assertArrayEquals(new Variable[] { new IpAddress("10.0.0.1"), new IpAddress("10.0.0.2"),
            new OID("1.3.6"), new OID("1.3.6") },
        IndexConverter.getIndexVariables(
            new IndexStruct[] { ip, networkAddress, oid, impliedOid, ip },
            new ObjectID[] { new ObjectID("10.0.0.1"), new ObjectID("1.10.0.0.2"),
                new ObjectID("3.1.3.6"), new ObjectID("1.3.6") }));
    // sub-identifiers that do not fit the base type are returned as they are
    assertEquals(new OID("10.0"), IndexConverter.getIndexVariable(ip, new ObjectID("10.0")));
  }

  private static IndexStruct struct(int baseType, boolean implied, int min, int max) {
    IndexStruct s = new IndexStruct();
    s.baseType = baseType;
    s.impliedLength = implied;
    s.minLength = min;
    s.maxLength = max;
    return s;
  }
}
