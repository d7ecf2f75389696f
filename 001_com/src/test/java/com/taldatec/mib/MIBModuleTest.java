package com.taldatec.mib;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class MIBModuleTest {

  @Test
  void moduleAsSMI() {
    MIBRepository r = TestModules.repository(TestModules.smi(), TestModules.moduleA(), TestModules.moduleB());
    String expected = """
        TEST-A-MIB DEFINITIONS ::= BEGIN

        IMPORTS
        \tMODULE-IDENTITY, OBJECT-TYPE, Integer32, enterprises
        \t\tFROM SNMPv2-SMI
        \tTEXTUAL-CONVENTION
        \t\tFROM SNMPv2-TC
        \tOBJECT-GROUP
        \t\tFROM SNMPv2-CONF;

        testA MODULE-IDENTITY
        \tLAST-UPDATED "202401311200Z"
        \tORGANIZATION
        \t\t"Test org"
        \tCONTACT-INFO
        \t\t"nobody"
        \tDESCRIPTION
        \t\t"Module A."
        \tREVISION "202401311200Z"
        \tDESCRIPTION
        \t\t"First."
        \t::= { enterprises 9999 }

        TestString ::= TEXTUAL-CONVENTION
        \tDISPLAY-HINT "255a"
        \tSTATUS current
        \tDESCRIPTION
        \t\t"A short text."
        \tSYNTAX OCTET STRING (SIZE (0..32))

        testObjects OBJECT IDENTIFIER\t::= { testA 1 }

        testTable OBJECT-TYPE
        \tSYNTAX  SEQUENCE OF TestEntry
        \tMAX-ACCESS not-accessible
        \tSTATUS current
        \tDESCRIPTION
        \t\t"The testTable."
        \t::= { testObjects 1 }

        testEntry OBJECT-TYPE
        \tSYNTAX  TestEntry
        \tMAX-ACCESS not-accessible
        \tSTATUS current
        \tDESCRIPTION
        \t\t"The testEntry."
        \tINDEX { testIndex, IMPLIED testName }
        \t::= { testTable 1 }

        TestEntry ::= SEQUENCE {

        \ttestIndex Integer32,
        \ttestName  TestString }

        testIndex OBJECT-TYPE
        \tSYNTAX  Integer32 (1..100)
        \tMAX-ACCESS not-accessible
        \tSTATUS current
        \tDESCRIPTION
        \t\t"The testIndex."
        \t::= { testEntry 1 }

        testName OBJECT-TYPE
        \tSYNTAX  TestString
        \tMAX-ACCESS read-only
        \tSTATUS current
        \tDESCRIPTION
        \t\t"The testName."
        \t::= { testEntry 2 }

        common OBJECT IDENTIFIER\t::= { testA 3 }

        testGroups OBJECT IDENTIFIER\t::= { testA 2 }

        testGroup OBJECT-GROUP
        \tOBJECTS {
        \t\ttestName }
        \tSTATUS current
        \tDESCRIPTION
        \t\t"The objects."
        \t::= { testGroups 1 }

        END
        """;
    assertEquals(expected, r.getModule("TEST-A-MIB").toSMI(1, r, "\n"));
    assertEquals(expected, r.printModule("TEST-A-MIB").replace(MIBObject.getLineSeparator(), "\n"));

    // SMIv1 module: ACCESS, type assignment, numeric OID when the parent is not imported
    String b = r.getModule("TEST-B-MIB").toSMI(1, r, "\n");
    assertTrue(b.contains("\nShortString ::= TestString (SIZE (0..8))\n"), b);
    assertTrue(b.contains("\tACCESS  read-only\n"), b);
    assertTrue(b.contains("common OBJECT IDENTIFIER\t::= { 1  3  6  1  4  1  8888 }\n"), b);
    assertFalse(b.contains("MODULE-IDENTITY"), b);
  }
}
