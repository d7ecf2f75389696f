/*
 * Drives ValueConverter through MIB syntaxes built in place: each converter comes from a syntax
 * name, an optional display hint and enum name/value pairs, and most checks format a Variable with
 * toNative and parse the text back with fromString. Cases cover octet and integer display hints,
 * enumerations and BITS, the default octet format, converters built from SNMP4J classes or syntax
 * codes without a MIB, and DEFVAL resolution.
 */
package com.taldatec.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.taldatec.mib.MIBEnum;
import com.taldatec.mib.MIBObjectType;
import com.taldatec.mib.MIBRepository;
import com.taldatec.mib.MIBSyntax;
import com.taldatec.mib.ObjectID;

import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Opaque;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

class ValueConverterTest {

  /**
   * enums is read as name, value pairs, so it needs an even length.
   */
  private static ValueConverter converter(String syntax, String hint, String... enums) {
    MIBSyntax s = new MIBSyntax(syntax, 0);
    for (int i=0; i<enums.length; i+=2) {
      s.addEnum(new MIBEnum(enums[i], enums[i+1]));
    }
    return new ValueConverter(null, s, hint);
  }

  /**
   * Formatting and parsing must agree, so each case pins the exact text and checks that parsing it
   * gives an equal Variable.
   */
  private static void assertRoundTrip(ValueConverter vc, Variable v, String text) {
    assertEquals(text, vc.toNative(v, true));
    assertEquals(v, vc.fromString(text));
  }

  @Test
  void octetStringHints() {
    // Quotes around a hint are accepted, and 255a keeps spaces and colons as plain text.
    assertRoundTrip(converter("OCTET STRING", "\"255a\""), new OctetString("a b:c"), "a b:c");
    ValueConverter mac = converter("OCTET STRING", "1x:");
    assertRoundTrip(mac, new OctetString(new byte[] { 0, 0x1b, (byte)0xfe }), "00:1b:fe");
    // A 1x: hint parses a single hex digit per octet, so a becomes 0x0a, while a non-hex digit
    // makes the whole value null.
    assertEquals(new OctetString(new byte[] { 0x0a, 0 }), mac.fromString("a:00"));
    assertNull(mac.fromString("0:1g"));
    // DateAndTime of SNMPv2-TC: several specifications, the last one repeated
    ValueConverter dateAndTime = converter("OCTET STRING", "2d-1d-1d,1d:1d:1d.1d,1a1d:1d");
    // Traced: 2d reads 0x07e8 as 2024, each 1d reads one octet, and 1a prints '+' as a character;
    // with only four octets the output ends after 15 with no separator left over.
    assertRoundTrip(dateAndTime, new OctetString(new byte[] { 0x07, (byte)0xe8, 3, 15, 13, 30,
        5, 0, '+', 2, 0 }), "2024-3-15,13:30:5.0,+2:0");
    assertRoundTrip(dateAndTime, new OctetString(new byte[] { 0x07, (byte)0xe8, 3, 15 }),
        "2024-3-15");
    // repeat count, separator and terminator, then the last specification again
    ValueConverter repeated = converter("OCTET STRING", "*1d./1a");
    // A * spec takes its first octet as a repeat count: 2 gives 10.20, with . between the items
    // and / after them, and then 1a renders the remaining x and y.
    assertRoundTrip(repeated, new OctetString(new byte[] { 2, 10, 20, 'x', 'y' }), "10.20/xy");
    // A count of 0 prints nothing but the terminator.
    assertRoundTrip(repeated, new OctetString(new byte[] { 0, 'x' }), "/x");
    // an integer hint does not apply to octets and vice versa
    assertRoundTrip(converter("OCTET STRING", "d-2"), new OctetString("ab"), "ab");
    assertRoundTrip(converter("Integer32", "255a"), new Integer32(17), "17");
  }

  @Test
  void integerHints() {
    ValueConverter d2 = converter("Integer32", "\"d-2\"");
    // d-2 places a decimal point two digits from the right: 1234 becomes 12.34, and small or
    // negative values are padded with zeros, so -5 gives -0.05.
    assertRoundTrip(d2, new Integer32(1234), "12.34");
    assertRoundTrip(d2, new Integer32(-5), "-0.05");
    assertRoundTrip(d2, new Integer32(7), "0.07");
    // Parsing scales back by 100, so 3 and 3.1 give 300 and 310, while more than two fraction
    // digits or a sign after the point give null.
    assertEquals(new Integer32(300), d2.fromString("3"));
    assertEquals(new Integer32(310), d2.fromString("3.1"));
    assertNull(d2.fromString("1.234"));
    assertNull(d2.fromString("1.-2"));
    // The x, o and b hints print in base 16, 8 and 2: 255 as ff, 8 as 10, 5 as 101.
    assertRoundTrip(converter("Gauge32", "x"), new Gauge32(255), "ff");
    assertRoundTrip(converter("Unsigned32", "o"), new Gauge32(8), "10");
    assertRoundTrip(converter("Counter32", "b"), new Counter32(5), "101");
    // Values outside the range of the syntax are refused: 2^31 exceeds Integer32, and Counter32
    // takes no negatives.
    assertNull(converter("Integer32", null).fromString("2147483648"));
    assertNull(converter("Counter32", null).fromString("-1"));
    // formatLong applies the same rule statically, so 5 with d-3 is 0.005, and it returns null for
    // an octet hint such as 1x:.
    assertEquals("0.005", ValueConverter.formatLong(5, "d-3"));
    assertEquals("12", ValueConverter.formatLong(12, "\"d\""));
    assertNull(ValueConverter.formatLong(5, "1x:"));
  }

  @Test
  void enumerations() {
    ValueConverter status = converter("INTEGER", null, "up", "1", "down", "2");
    // A known enum value renders as its label, while an unlisted 3 falls back to the number.
    assertRoundTrip(status, new Integer32(1), "up");
    assertEquals("3", status.toNative(new Integer32(3), true));
    // Parsing accepts a label, label(number) or a bare number, but gives null for an unknown
    // label.
    assertEquals(new Integer32(2), status.fromString("down(2)"));
    assertEquals(new Integer32(7), status.fromString("7"));
    assertNull(status.fromString("sideways"));
    ValueConverter flags = converter("BITS", null, "a", "0", "b", "1", "j", "9");
    // BITS sets bit n in octet n/8, counting from the high bit: a is bit 0, i.e. 0x80 of octet 0,
    // and j is bit 9, i.e. 0x40 of octet 1.
    assertRoundTrip(flags, new OctetString(new byte[] { (byte)0x80, 0x40 }), "{a,j}");
    assertNull(flags.fromString("{a,x}"));
  }

  @Test
  void octetStringDefaultFormat() {
    ValueConverter plain = converter("OCTET STRING", null);
    // Without a hint, printable octets show as text and any others as colon-separated hex, so 1,
    // 2, 255 gives 01:02:ff.
    assertRoundTrip(plain, new OctetString("printable text"), "printable text");
    assertEquals("01:02:ff", plain.toNative(new OctetString(new byte[] { 1, 2, (byte)0xff }), true));
    // An Opaque syntax parses text into an Opaque, not an OctetString.
    assertEquals(new Opaque(new byte[] { 'a' }), converter("Opaque", null).fromString("a"));
    // a value of another syntax is not rendered
    assertNull(plain.toNative(new Integer32(1), true));
  }

  @Test
  void convertersWithoutMib() {
    ValueConverter ticks = new ValueConverter(TimeTicks.class);
    assertEquals(SMIConstants.SYNTAX_TIMETICKS, ValueConverter.getSnmpSyntax(ticks.getSMISyntax()));
    // 12345678 hundredths are 123456.78 s; one day of 86400 s leaves 37056.78 s, which is
    // 10:17:36.78.
    assertRoundTrip(ticks, new TimeTicks(12345678), "1 day, 10:17:36.78");
    assertEquals(new TimeTicks(42), ticks.fromString("42"));
    ValueConverter counter = new ValueConverter(ValueConverter.getSmiSyntax(SMIConstants.SYNTAX_COUNTER32));
    assertEquals(new Counter32(9), counter.fromString("9"));
    // Each listed SNMP4J syntax code maps to an SMI syntax and back to itself.
    for (int snmp : new int[] { SMIConstants.SYNTAX_INTEGER, SMIConstants.SYNTAX_OCTET_STRING,
        SMIConstants.SYNTAX_OBJECT_IDENTIFIER, SMIConstants.SYNTAX_IPADDRESS,
        SMIConstants.SYNTAX_COUNTER32, SMIConstants.SYNTAX_GAUGE32, SMIConstants.SYNTAX_COUNTER64,
        SMIConstants.SYNTAX_TIMETICKS, SMIConstants.SYNTAX_OPAQUE }) {
      assertEquals(snmp, ValueConverter.getSnmpSyntax(ValueConverter.getSmiSyntax(snmp)));
    }
    ValueConverter ip = new ValueConverter(5);
    // An address round trips, while an octet above 255 or only three octets give null.
    assertEquals("10.0.0.3", ip.toNative(ip.fromString("10.0.0.3"), true));
    assertNull(ip.fromString("10.0.0.256"));
    assertNull(ip.fromString("10.0.0"));
  }

  @Test
  void defaultValues() {
    MIBRepository r = new MIBRepository(true);
    MIBObjectType ot = new MIBObjectType(new ObjectID("1.3.6.1.4.1.9999.1"), "x", 1);
    MIBSyntax s = new MIBSyntax("INTEGER", 0);
    s.addEnum(new MIBEnum("up", "1"));
    s.addEnum(new MIBEnum("down", "2"));
    ot.setSyntax(s);
    // Without a DEFVAL the result is null; an enum label resolves to its number, so down gives 2,
    // and an unknown label gives null again.
    assertNull(ValueConverter.getDefaultValue(r, ot, s));
    ot.setDefaultValue("down");
    assertEquals(new Integer32(2), ValueConverter.getDefaultValue(r, ot, s));
    ot.setDefaultValue("sideways");
    assertNull(ValueConverter.getDefaultValue(r, ot, s));
    MIBSyntax os = new MIBSyntax("OCTET STRING", 0);
    ot.setSyntax(os);
    ot.setDefaultValue("'0aff'H");
    // A hex string DEFVAL becomes the octets 0x0a and 0xff.
    assertEquals(new OctetString(new byte[] { 0x0a, (byte)0xff }),
        ValueConverter.getDefaultValue(r, ot, os));
  }
}
