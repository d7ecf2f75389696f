/*
 * Tests ObjectID parsing, ordering, tree relations and SMI output, then the range and syntax rules
 * of MIBRange and MIBSyntax. The first test builds OIDs from dotted text and checks long-array
 * conversion, quoted-character sub-identifiers, non-numeric parts, numeric comparison, and
 * rendering relative to a named parent MIBObject. The second checks bounds given as decimal, hex
 * or binary literals, the merging of overlapping ranges and the restriction checks. It also covers
 * SIZE output for octet strings, including one reached through a textual convention held in a
 * TestModules repository, and enum and BITS handling.
 */
package com.taldatec.mib;

import static org.junit.jupiter.api.Assertions.*;

import com.taldatec.smiparser.SMIRange;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class ObjectIDAndSyntaxTest {

  @Test
  void objectIDParseCompareFormat() throws Exception {
    ObjectID oid = new ObjectID("1.3.6.1.2.1");
    assertEquals(6, oid.size());
    assertArrayEquals(new long[] { 1, 3, 6, 1, 2, 1 }, oid.toLongArray());
    // Each character of a quoted part becomes its own sub-identifier with its character code, so
    // 'ab' gives 97 and 98, and "1.'ab'.2" yields four values.
    assertArrayEquals(new long[] { 1, 97, 98, 2 }, ObjectID.toLongArray("1.'ab'.2"));
    assertThrows(ObjectIDFormatException.class, () -> ObjectID.toLongArray("1.x.2"));
    // A non-numeric part does not stop construction; the error appears only when a numeric value
    // is asked for, while isValid reports it without throwing.
    assertThrows(ObjectIDFormatException.class, () -> new ObjectID("1.x").getLastSubID());
    assertFalse(new ObjectID("1.x").isValid());
    // The valid prefix stops before the first non-numeric part, so "1.3.x.4" gives "1.3", and that
    // part, "x", is the first unresolved one.
    assertEquals("1.3", new ObjectID("1.3.x.4").getValidPrefix().toString());
    assertEquals("x", new ObjectID("1.3.x.4").getFirstUnresolvedSubId());

    // numeric, not textual order; a prefix comes first
    assertTrue(new ObjectID("1.9").compareTo(new ObjectID("1.10")) < 0);
    assertTrue(new ObjectID("1.3").compareTo(new ObjectID("1.3.1")) < 0);
    assertTrue(new ObjectID("1.3.1").compareTo(new ObjectID("1.4")) < 0);
    assertEquals(0, new ObjectID("1.3").compareTo(new ObjectID("1.3")));
    assertTrue(oid.isChildOf(new ObjectID("1.3.6.1.2")));
    assertTrue(new ObjectID("1.3").isParentOf(new ObjectID("1.3.6")));
    // Sub-identifiers are compared whole, so "1.3" is no root of "1.30.6" even though the text
    // "1.3" begins "1.30.6".
    assertFalse(new ObjectID("1.3").isRootOf(new ObjectID("1.30.6")));
    // trim drops the last sub-identifier, getSuffix(2) here yields the final two, and nextPeer
    // raises the last one from 1 to 2.
    assertEquals("1.3.6.1.2", oid.trim().toString());
    assertEquals("2.1", oid.getSuffix(2).toString());
    assertEquals("1.3.6.1.2.2", oid.nextPeer().toString());

    // the cached hash and sub-identifiers follow changes of the text
    ObjectID changed = new ObjectID();
    // Comparing with freshly built OIDs after set and append checks that the cached hash is
    // recomputed on each change.
    changed.set("1.3");
    assertEquals(new ObjectID("1.3").hashCode(), changed.hashCode());
    changed.append(6);
    assertEquals(new ObjectID("1.3.6").hashCode(), changed.hashCode());
    // Appending an ObjectID adds all of its sub-identifiers: 1.3.6 plus 4.1 gives five, ending in
    // 1.
    changed.append(new ObjectID("4.1"));
    assertEquals(new ObjectID("1.3.6.4.1"), changed);
    assertEquals(new ObjectID("1.3.6.4.1").hashCode(), changed.hashCode());
    assertEquals(5, changed.size());
    assertEquals(1, changed.getLastSubID());

    // Without a parent every number is written inside the braces; the double space is part of the
    // expected output.
    assertEquals("{ 1  3 }", new ObjectID("1.3").toSMI());
    MIBObject parent = new MIBObject(new ObjectID("1.3.6"), "dod");
    // The parent's three sub-identifiers 1.3.6 are replaced by its name dod, followed by the
    // remaining 1.2.1; a module name is put before the parent name with a dot.
    assertEquals("{ dod 1 2 1 }", oid.toSMI(1, parent, null));
    assertEquals("{ SNMPv2-SMI.dod 1 2 1 }", oid.toSMI(1, parent, "SNMPv2-SMI"));
    assertEquals("1.3.6.1.2.1", new MIBObject(oid, "mib-2").getPrintableOid());
    assertEquals("", new MIBObject().getPrintableOid());
  }

  @Test
  void rangeAndSizeRules() {
    // Equal bounds print as a single value rather than 5..5.
    MIBRange single = new MIBRange("5", "5");
    assertEquals("5", single.toSMI(1));
    // The hex literal 'FF'H reads as 255 and the binary literal '1010'B as 10; a bound that is no
    // number makes the constructor throw.
    assertEquals("0..255", new MIBRange("0", "'FF'H").toSMI(1));
    assertEquals(10, new MIBRange("'1010'B", "-1").getLowerValue());
    assertThrows(NumberFormatException.class, () -> new MIBRange("low", "2"));

    MIBSyntax s = new MIBSyntax("Integer32", 1);
    s.setRanges(new SMIRange[] { new SMIRange("1", "10"), new SMIRange("20", "30") });
    // Several ranges are joined with " | " inside one pair of parentheses, followed by the given
    // line separator.
    assertEquals("Integer32 (1..10 | 20..30)\n", s.toSMI(1, null, null, "\n"));
    assertEquals(1, s.getMinOfRanges());
    assertEquals(30, s.getMaxOfRanges());
    assertTrue(s.isIncludedInRanges(25));
    // 15 lies in the gap between 10 and 20, so it is in neither range even though it lies between
    // the overall minimum 1 and maximum 30.
    assertFalse(s.isIncludedInRanges(15));
    assertTrue(s.isRestrictiveRange(new MIBRange(2, 5)));    // inside one range
    assertTrue(s.isRestrictiveRange(new MIBRange(5, 30)));   // does not reach the minimum
    assertFalse(s.isRestrictiveRange(new MIBRange(1, 30)));  // spans all ranges
    Vector<MIBRange> normalized = new Vector<MIBRange>();
    // 1..5 and 3..8 overlap and merge into 1..8, while 10..12 stays apart because 9 lies between;
    // for this input the method returns false.
    assertFalse(MIBRange.normalizeRanges(new Vector<MIBRange>(java.util.List.of(
        new MIBRange(1, 5), new MIBRange(3, 8), new MIBRange(10, 12))), normalized));
    assertEquals("[1..8, 10..12]", normalized.toString());
    normalized.clear();
    // a range that bridges two others joins them into one
    MIBRange.normalizeRanges(new Vector<MIBRange>(java.util.List.of(
        new MIBRange(1, 2), new MIBRange(5, 6), new MIBRange(2, 5))), normalized);
    // The result is a single range even though the bridging range 2..5 is listed last.
    assertEquals("[1..6]", normalized.toString());
    // the ranges of s include the refinement 2..5, but not 0..40
    assertTrue(s.isRestrictiveOrSubset(new Vector<MIBRange>(java.util.List.of(new MIBRange(2, 5)))));
    assertFalse(s.isRestrictiveOrSubset(new Vector<MIBRange>(java.util.List.of(new MIBRange(0, 40)))));

    // an octet string syntax is restricted by SIZE, also through a textual convention
    MIBSyntax os = new MIBSyntax("OCTET STRING", 0);
    // For an octet string the range is written as a SIZE constraint.
    os.addRange(new MIBRange(4, 4));
    assertEquals("OCTET STRING (SIZE (4))\n", os.toSMI(1, null, null, "\n"));
    assertEquals("OCTET STRING\n", os.toSMI(8, null, null, "\n")); // SMIv2 conversion without ranges
    // In module A, TestString is a textual convention over OCTET STRING (SIZE (0..32)).
    MIBRepository r = TestModules.repository(TestModules.moduleA());
    MIBSyntax ts = new MIBSyntax("TestString", 3);
    ts.addRange(new MIBRange(0, 8));
    // Only through the repository can toSMI see that TestString rests on OCTET STRING, so the
    // range is written as SIZE.
    assertEquals("TestString (SIZE (0..8))\n", ts.toSMI(1, r, null, "\n"));
    // 0..8 lies inside the convention's 0..32 and is restrictive; once 0..40 is added it reaches
    // past 32 and is not.
    assertTrue(ts.isRestrictiveSyntax(r));
    ts.addRange(new MIBRange(0, 40));
    assertFalse(ts.isRestrictiveSyntax(r));

    MIBSyntax e = new MIBSyntax("INTEGER", 0);
    e.setEnums(new MIBEnum[] { new MIBEnum("up", "1"), new MIBEnum("down", "2", "-- off") });
    // Each label is written on its own line after three tabs, with commas between, and an enum's
    // comment follows after a space and a tab.
    assertEquals("INTEGER {\n\t\t\tup(1),\n\t\t\tdown(2) \t-- off\n\t\t\t}\n", e.toSMI(1, null, null, "\n"));
    assertEquals(2, e.getEnumValue("down"));
    assertEquals("up", e.getLabel(1));
    // A bare INTEGER becomes Integer32 in SMIv2, while an INTEGER with enums stays INTEGER.
    assertEquals("Integer32", new MIBSyntax("INTEGER", 0).getSMIv2Syntax());
    assertEquals("INTEGER", e.getSMIv2Syntax());
    MIBSyntax bits = new MIBSyntax("BITS", 0);
    bits.setEnums(new MIBEnum[] { new MIBEnum("a", "0"), new MIBEnum("b", "9") });
    // Bit 0 is the high bit of the first byte, 0x80; bit 9 falls in byte 9/8 = 1 at position 9%8 =
    // 1, giving 0x80>>1 = 0x40.
    assertArrayEquals(new byte[] { (byte) 0x80, 0x40 }, bits.getBitsEnum("{ a, b }"));
    assertEquals("{a,b}", bits.getBitsEnum(new byte[] { (byte) 0x80, 0x40 }));
    // An unknown label makes the conversion return null.
    assertNull(bits.getBitsEnum("{ c }"));
  }
}
