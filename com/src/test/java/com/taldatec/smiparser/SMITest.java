/*
 * Checks the static SMI helpers in one test: parsing numeric and string constants in hex, binary
 * and quoted form, mapping type and macro names to syntax codes and to the module that defines
 * them per SMI version, and ranking access and status keywords.
 */
package com.taldatec.smiparser;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SMITest {

  @Test
  void constantsAndKeywords() {
    assertEquals(255, SMI.parseLongConstant(" 'FF'H "));
    assertEquals(-7, SMI.parseLongConstant("-7"));
    // A binary constant accepts either case of its suffix, so 101 in base 2 gives 5, and an empty
    // hex constant reads as 0.
    assertEquals(5, SMI.parseLongConstant("'101'b"));
    assertEquals(0, SMI.parseLongConstant("''H"));
    assertThrows(NumberFormatException.class, () -> SMI.parseLongConstant("'FG'H"));
    assertThrows(NumberFormatException.class, () -> SMI.parseLongConstant(null));
    // An odd count of hex digits fills the last byte from the left, so the trailing f becomes
    // 0xf0; a single binary 1 likewise becomes 0x80.
    assertArrayEquals(new byte[] { 10, 1, 2, (byte) 0xf0 }, SMI.stringConstantToByteArray("'0a0102f'H"));
    assertArrayEquals(new byte[] { (byte) 0x80 }, SMI.stringConstantToByteArray("'1'B"));
    assertArrayEquals(new byte[] { 'a', 'b' }, SMI.stringConstantToByteArray("\"ab\""));
    // A bare number or invalid hex digits give null rather than an exception.
    assertNull(SMI.stringConstantToByteArray("42"));
    assertNull(SMI.stringConstantToByteArray("'zz'H"));
    assertEquals("AB", SMI.parseStringConstant("'4142'H"));
    assertEquals("text", SMI.parseStringConstant("\"text\""));

    assertEquals(9, SMI.smiSyntax("IpAddress"));
    assertEquals(-1, SMI.smiSyntax("DisplayString"));
    // A fresh String instance still yields the shared ACCESS entry itself, so callers may compare
    // the result by reference.
    assertSame(SMI.ACCESS[1], SMI.getCommonIdentifier(new String("read-only")));
    assertNull(SMI.getCommonIdentifier(null));

    // the module that defines a macro or type depends on the SMI version
    int ot = SMI.getKeyWordType(2, "OBJECT-TYPE");
    // The keyword index selects a column and the version picks the row: 2 uses row 1 of smiMIBs, 1
    // uses row 0, and -1 reads pibMIBs.
    assertEquals("SNMPv2-SMI", SMI.smiMIBs[1][ot]);
    assertEquals("RFC-1212", SMI.smiMIBs[0][SMI.getKeyWordType(1, "OBJECT-TYPE")]);
    assertEquals("COPS-PR-SPPI", SMI.pibMIBs[0][SMI.getKeyWordType(-1, "OBJECT-TYPE")]);
    assertEquals("SNMPv2-TC", SMI.smiMIBs[1][SMI.getKeyWordType(2, "TEXTUAL-CONVENTION")]);
    assertEquals(-1, SMI.getKeyWordType(-1, "Counter32"));
    assertEquals(-1, SMI.getKeyWordType(2, "INTEGER"));
    assertEquals(-1, SMI.getKeyWordType(2, SMI.ENTRY_TYPES[10]));
    // Version 0 matches no table, so even OBJECT-TYPE yields -1.
    assertEquals(-1, SMI.getKeyWordType(0, "OBJECT-TYPE"));
    assertTrue(SMI.isKeyWord("Counter64") && SMI.isKeyWord("OBJECT-GROUP") && SMI.isKeyWord("INTEGER"));
    assertFalse(SMI.isKeyWord("DisplayString"));
    assertTrue(SMI.isASN1KeyWord("OCTET STRING"));
    assertFalse(SMI.isASN1KeyWord("Counter32"));

    assertTrue(SMI.isUnsignedNumeric("TimeTicks") && !SMI.isUnsignedNumeric("Integer32"));
    assertTrue(SMI.isNumeric("Integer32") && !SMI.isNumeric("OCTET STRING"));
    assertEquals(0, SMI.accessType(null));
    assertEquals(0, SMI.accessType("not-accessible"));
    assertTrue(SMI.accessType("read-create") > SMI.accessType("read-only"));
    assertTrue(SMI.isAccessible("accessible-for-notify"));
    assertTrue(SMI.isNotAccessible("not-implemented"));
    assertTrue(SMI.statusType("current") > SMI.statusType("deprecated"));
    assertTrue(SMI.statusType("deprecated") > SMI.statusType(SMI.STATUS[3]));
    assertEquals(0, SMI.statusType("unknown"));
  }
}
