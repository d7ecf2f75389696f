/*
 * Tests the module and object classes of the MIB model. It prints a whole module back as SMI text,
 * both plain and with HTML markup. It covers module bookkeeping such as object lists, the OID map,
 * deep copies, import lookups, renaming and reinitialising. Further tests cover single object
 * texts, enum values, UTC timestamp parsing and compliance module text. The repository tests build
 * a fresh repository from TestModules each time, so changes made by one test do not reach another.
 */
package com.taldatec.mib;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class MIBModuleTest {

  @Test
  void moduleAsSMI() {
    // TEST-B-MIB is loaded alongside so that its SMIv1 output can be checked after module A's.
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
    // Format 1 gives plain SMI. printModule must give the same text once MIBObject's line
    // separator is replaced by the newline passed to toSMI.
    assertEquals(expected, r.getModule("TEST-A-MIB").toSMI(1, r, "\n"));
    assertEquals(expected, r.printModule("TEST-A-MIB").replace(MIBObject.getLineSeparator(), "\n"));

    // SMIv1 module: ACCESS, type assignment, numeric OID when the parent is not imported
    String b = r.getModule("TEST-B-MIB").toSMI(1, r, "\n");
    assertTrue(b.contains("\nShortString ::= TestString (SIZE (0..8))\n"), b);
    assertTrue(b.contains("\tACCESS  read-only\n"), b);
    // TEST-B-MIB's common sits at 1.3.6.1.4.1.8888 and is printed as its full list of numbers
    // separated by two spaces, not as a named parent.
    assertTrue(b.contains("common OBJECT IDENTIFIER\t::= { 1  3  6  1  4  1  8888 }\n"), b);
    assertFalse(b.contains("MODULE-IDENTITY"), b);
  }

  @Test
  void markupReferencesOnce() {
    MIBRepository r = TestModules.repository(TestModules.smi(), TestModules.moduleA());
    // A notification is added after loading, so the module gains an object that refers to testName
    // as a variable; the references to testName are then checked in both output formats.
    MIBNotifyType n = new MIBNotifyType(new ObjectID("1.3.6.1.4.1.9999.4"), "testEvent", 1, 3);
    n.setVariables(new String[] { "testName" });
    n.setStatus("current");
    n.setSequenceID(10);
    r.addAllObjects(new MIBObject[] { n });
    String plain = r.getModule("TEST-A-MIB").toSMI(1, r, "\n");
    assertTrue(plain.contains("\tINDEX { testIndex, IMPLIED testName }\n"), plain);
    assertTrue(plain.contains("\tOBJECTS {\n\t\ttestName }\n"), plain);
    // Format 2 produces HTML: keywords in bold and each referenced name as an anchor to its
    // definition.
    String markup = r.getModule("TEST-A-MIB").toSMI(2, r, "\n");
    // No escaped tag text may appear, so the anchors must be emitted as markup and not escaped a
    // second time.
    assertFalse(markup.contains("&lt;"), markup);
    assertTrue(markup.contains("<b>INDEX</b> { <a href=\"#testIndex\">testIndex</a>, "
                               + "<b>IMPLIED </b><a href=\"#testName\">testName</a> }"), markup);
    assertTrue(markup.contains("<b>OBJECTS</b> {\n\t\t<a href=\"#testName\">testName</a>}"), markup);
  }

  @Test
  void moduleBookkeeping() {
    MIBRepository r = TestModules.repository(TestModules.moduleA());
    MIBModule a = r.getModule("TEST-A-MIB");
    // The module is its own first object, which is why size and the object array length agree.
    assertSame(a, a.getObjects()[0]);
    assertEquals(a.size(), a.getObjects().length);
    assertEquals(1, a.getTextualConventions().size());
    // 10 objects minus the one textual convention give the 9 OID map entries, and testA comes
    // first in that map.
    assertEquals(9, a.objectsByOid().size()); // the textual convention has no OID
    assertEquals("testA", ((MIBObject) a.objectsByOid().elements().nextElement()).getName());

    // a deep copy shares no objects and contains itself
    MIBModule c = (MIBModule) a.getClone();
    assertEquals(a.size(), c.size());
    assertSame(c, c.getObjectByName("testA"));
    MIBObjectType entry = (MIBObjectType) c.getObjectByName("testEntry");
    assertNotSame(entry, a.getObjectByName("testEntry"));
    // These changes to the copy's index list and imports must not reach the original, as the next
    // asserts show.
    entry.getIndexPart().getIndexPartVector().set(0, "other");
    c.getImports("SNMPv2-SMI").getImportsVector().clear();
    assertEquals("testIndex", ((MIBObjectType) a.getObjectByName("testEntry")).getIndexPart().getIndexPart()[0]);
    assertTrue(a.imports("enterprises"));
    // Building a module from its IModule view must yield an equal object list.
    MIBModule copy = new MIBModule((com.taldatec.smi.IModule) a);
    assertEquals(a.getObjectsVector(), copy.getObjectsVector());

    // import lookups
    assertEquals("SNMPv2-TC", a.getImportSource("TEXTUAL-CONVENTION"));
    // A name that is not imported gives null from the single lookup and an empty list from the
    // plural lookup; getImportSources keeps the IMPORTS order.
    assertNull(a.getImportSource("ifIndex"));
    assertEquals(0, a.getImportSources("ifIndex").size());
    assertArrayEquals(new String[] { "SNMPv2-SMI", "SNMPv2-TC", "SNMPv2-CONF" }, a.getImportSources());
    // enterprises is imported, but from SNMPv2-SMI, so asking for it from SNMPv2-TC is false.
    assertFalse(a.imports("enterprises", "SNMPv2-TC"));
    assertNull(a.getImports("IF-MIB"));

    // renaming an object changes the references to it
    r.renameObject(a.getObjectByName("testName"), new ObjectID("1.3.6.1.4.1.9999.1.1.1.2"), "testLabel");
    assertEquals("testLabel", ((MIBObjectType) r.getObject("testEntry")).getIndexPart().getIndexPart()[1]);
    assertEquals("testLabel", ((MIBObjectType) r.getObject("testEntry")).getTableEntries()[1]);
    assertTrue(((MIBGroup) r.getObject("testGroup")).contains("testLabel"));
    // structureChanged runs before the module is asked for the new name.
    r.structureChanged();
    assertNotNull(a.getObjectByName("testLabel"));
    // Renames a syntax reference across the module's objects, so testLabel's syntax becomes Text.
    a.changeObjectReferences("TestString", "Text");
    assertEquals("Text", ((MIBObjectType) r.getObject("testLabel")).getSyntax().getSyntax());

    // reinit empties the module. Adding it to itself and then removing a new object that only
    // shares the name testA, with an empty OID, brings the size back to 0.
    a.reinit();
    assertEquals(0, a.size());
    a.add(a);
    a.remove(new MIBObject(new ObjectID(), "testA"));
    assertEquals(0, a.size());
  }

  @Test
  void objectTypeAndTexts() {
    MIBObject o = new MIBObject(new ObjectID("1.3.6.1"), "internet", 3);
    // With only OID and name the type code is 10, OBJECT IDENTIFIER; once a status and description
    // are set it reads as 0, OBJECT-IDENTITY.
    assertEquals(10, o.getType());
    assertEquals("OBJECT IDENTIFIER", o.getTypeString());
    // An object created without a module ID reports -1.
    assertEquals(Integer.valueOf(-1), new MIBObject(new ObjectID("1"), "iso").getModuleID());
    o.setStatus("current");
    o.setDescription("\"Line one\n    line two\nline three\"");
    o.setComment("-- first\nsecond");
    assertEquals(0, o.getType());
    // Trace: each comment line gets "-- " and a newline in front. Description lines that already
    // start with spaces keep them, while "line three" gains two tabs. With no repository the OID
    // is printed as plain numbers.
    assertEquals("\n-- first\n-- second\ninternet OBJECT-IDENTITY\n\tSTATUS current\n\tDESCRIPTION\n"
                 + "\t\t\"Line one\n    line two\n\t\tline three\"\n\t::= { 1  3  6  1 }\n",
                 o.toSMI(1, 2, null, "\n"));
    // Second argument 1 prints the plain OBJECT IDENTIFIER form even though a status is set.
    assertTrue(o.toSMI(1, 1, null, "\n").contains("internet OBJECT IDENTIFIER\t::= "));
    assertTrue(o.toSMI(2, 2, null, "\n").contains("<b>STATUS </b>current"));
    assertNull(MIBObject.getUnquotedString(null));
    assertEquals("a", MIBObject.getUnquotedString("\"a\""));
    assertNull(MIBObject.formatLines("\t", null));
    // A value that is not a number gives 0 and is flagged invalid, while the hexadecimal form
    // '10'H is read as 16.
    assertEquals(0, new MIBEnum("bad", "x").getLongValue());
    assertFalse(new MIBEnum("bad", "x").hasValidValue());
    assertEquals(16, new MIBEnum("hex", "'10'H").getLongValue());
  }

  @Test
  void utcTimes() {
    // A two-digit year 99 becomes 1999, and month 10 is November because Calendar months start at
    // 0.
    GregorianCalendar c = MIBModule.getDateAndTimeFromUTC("9911301530Z");
    assertEquals(1999, c.get(GregorianCalendar.YEAR));
    assertEquals(10, c.get(GregorianCalendar.MONTH));
    assertEquals(15, c.get(GregorianCalendar.HOUR_OF_DAY));
    assertEquals("2024-01-31 12:00 UTC", MIBModule.getTimeFromUTC("202401311200Z"));
    // 946684800000 is the Unix time in milliseconds of 2000-01-01 00:00 UTC.
    assertEquals(MIBModule.getDateFromUTC("200001010000Z").getTime(), 946684800000L);
    assertNull(MIBModule.getDateAndTimeFromUTC(null));
    // Month 13 and an eleven-digit time both give null rather than an exception, while
    // getDateFromUTC throws on bad input.
    assertNull(MIBModule.getDateAndTimeFromUTC("202413011200Z"));
    assertNull(MIBModule.getTimeFromUTC("2024-01-31"));
    assertNull(MIBModule.getTimeFromUTC("20240131120Z"));
    assertThrows(IllegalArgumentException.class, () -> MIBModule.getDateFromUTC("x"));
    MIBRevision rev = new MIBRevision("\"202401311200Z\"", "\"First.\"");
    // The revision text carries its time in readable form as a trailing comment.
    assertTrue(rev.toSMI(0x21, null, "\n").contains("\t-- 2024-01-31 12:00 UTC"));
  }

  @Test
  void complianceAsSMI() {
    // A null module name is printed as "MODULE -- this module"; the variations are printed in list
    // order, the group first, then the object refinement.
    MIBComplianceModule m = new MIBComplianceModule((String) null);
    m.setMandatory(new String[] { "testGroup" });
    MIBCondGroup g = new MIBCondGroup("optGroup", "\"Optional.\"");
    MIBException e = new MIBException("testName", "\"Read only.\"");
    e.setAccess("read-only");
    e.setSyntax(new MIBSyntax("Integer32", 1));
    m.setVariationsVector(new Vector(Arrays.asList(g, e)));
    String expected = "\n\tMODULE -- this module\n\t\tMANDATORY-GROUPS {\n\t\t\ttestGroup }\n"
        + "\n\t\tGROUP optGroup\n\t\tDESCRIPTION\n\t\t\t\"Optional.\"\n"
        + "\n\t\tOBJECT testName\n\t\tSYNTAX Integer32\n\t\tMIN-ACCESS read-only\n"
        + "\t\tDESCRIPTION\n\t\t\t\"Read only.\"\n";
    assertEquals(expected, m.toSMI(1, null, null, "\n"));

    // Copies a PIB compliance module from another one and then takes the variations of a copied
    // MIB compliance module. Each variation keeps its class and the lists stay equal. The PIB form
    // prints its module name and the PIB-MIN-ACCESS keyword.
    MIBComplianceModule copy = new com.taldatec.mib.pib.PIBComplianceModule(new com.taldatec.mib.pib.PIBComplianceModule("PIB"));
    copy.setVariationsVector(new MIBComplianceModule(m).getVariationsVector());
    assertTrue(copy.getVariationsVector().get(0) instanceof MIBCondGroup);
    assertTrue(copy.getVariationsVector().get(1) instanceof MIBException);
    assertEquals(m.getVariationsVector(), copy.getVariationsVector());
    assertTrue(copy.toSMI(1, null, null, "\n").contains("\tMODULE PIB\n"));
    assertTrue(copy.toSMI(1, null, null, "\n").contains("PIB-MIN-ACCESS read-only"));
  }
}
