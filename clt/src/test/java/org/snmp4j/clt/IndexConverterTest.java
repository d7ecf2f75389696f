package org.snmp4j.clt;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

import com.taldatec.mib.IndexStruct;
import com.taldatec.mib.ObjectID;
import com.taldatec.snmp.ValueConverter;

/**
 * The index values {@link IndexConverter} makes of the sub-identifiers of an instance, by the
 * base type and length of each index, and the display text joined from them.
 */
class IndexConverterTest {

  static IndexStruct index(int baseType, boolean implied, int minLength, int maxLength) {
    IndexStruct s = new IndexStruct();
    s.baseType = baseType;
    s.impliedLength = implied;
    s.minLength = minLength;
    s.maxLength = maxLength;
    return s;
  }

  static Variable variable(IndexStruct s, String subIDs) {
    return IndexConverter.getIndexVariable(s, new ObjectID(subIDs));
  }

  @Test
  void indexVariables() {
    assertEquals(new Integer32(7), variable(index(0, false, 1, 1), "7"));
    // strings: fixed length and IMPLIED take all sub-identifiers, variable length drops its length
    assertEquals(new OctetString("ab"), variable(index(1, false, 2, 2), "97.98"));
    assertEquals(new OctetString("ab"), variable(index(1, true, 0, 32), "97.98"));
    assertEquals(new OctetString("ab"), variable(index(1, false, 0, 32), "2.97.98"));
    assertEquals(new IpAddress("10.0.0.1"), variable(index(5, false, 4, 4), "10.0.0.1"));
    assertEquals(new TimeTicks(42), variable(index(9, false, 1, 1), "42"));
    // a NetworkAddress starts with its CHOICE tag
    assertEquals(new IpAddress("10.0.0.1"), variable(index(12, false, 5, 5), "1.10.0.0.1"));
    assertEquals(new OID("1.3.6"), variable(index(2, false, 0, 128), "3.1.3.6"));
    assertEquals(new OID("1.3.6"), variable(index(2, true, 0, 128), "1.3.6"));

    IndexStruct[] structs = { index(0, false, 1, 1), index(1, false, 0, 32) };
    ObjectID[] values = { new ObjectID("7"), new ObjectID("2.97.98") };
    assertArrayEquals(new Variable[] { new Integer32(7), new OctetString("ab") },
                      IndexConverter.getIndexVariables(structs, values));
    assertEquals(1, IndexConverter.getIndexVariables(structs, new ObjectID[] { values[0] }).length);
  }

  @Test
  void indexStrings() {
    IndexStruct[] structs = { index(0, false, 1, 1), index(1, false, 0, 32), index(5, false, 4, 4) };
    ObjectID[] values = { new ObjectID("7"), new ObjectID("2.97.98"), new ObjectID("10.0.0.1") };
    ValueConverter[] converters = { new ValueConverter(Integer32.class),
                                    new ValueConverter(OctetString.class),
                                    new ValueConverter(IpAddress.class) };
    assertEquals("7.ab.10.0.0.1", IndexConverter.getIndexString(converters, structs, values));
    // joined up to the shortest array; a value the converter cannot show is "?"
    assertEquals("7.ab", IndexConverter.getIndexString(
        new ValueConverter[] { converters[0], converters[1] }, structs, values));
    assertEquals("?.ab", IndexConverter.getIndexString(
        new ValueConverter[] { converters[2], converters[1] }, structs, values));
  }
}
