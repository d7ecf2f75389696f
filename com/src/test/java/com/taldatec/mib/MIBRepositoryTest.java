/*
 * Tests MIBRepository lookups over two test modules. These lookups are by name, by
 * module-qualified name and by OID. The tests also cover tree navigation and paths, the effective
 * syntax of one textual convention built on another, definition order in SMIRepository, and module
 * removal. A second test checks the index structure of a table entry, which getIndexObjectIDs uses
 * to split an instance OID into one OID per index.
 */
package com.taldatec.mib;

import static org.junit.jupiter.api.Assertions.*;

import com.taldatec.smi.SMIRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class MIBRepositoryTest {

  /**
   * Keeps the vector order, so the list comparisons below also check order.
   */
  private static List<String> names(Vector<? extends MIBObject> v) {
    List<String> l = new ArrayList<String>();
    for (MIBObject o : v) {
      l.add(o.getName());
    }
    return l;
  }

  @Test
  void repositoryOfTwoModules() {
    MIBRepository r = TestModules.repository(TestModules.moduleA(), TestModules.moduleB());
    MIBModule a = r.getModule("TEST-A-MIB");
    assertEquals("testA", a.getName());
    // Module A is found under module ID 1 as well as by its name.
    assertSame(a, r.getModule(Integer.valueOf(1)));
    assertEquals(10, a.size());
    assertEquals(4, r.getModule("TEST-B-MIB").size());

    // by name, by module and name, by OID
    assertEquals("1.3.6.1.4.1.9999.1.2", r.getObject("bScalar").getPrintableOid());
    // common is defined in both modules; the module can be given as a second argument or as a
    // "MODULE.name" prefix.
    assertEquals(2, r.getObjectsByName("common").length);
    assertEquals("1.3.6.1.4.1.8888", r.getObject("TEST-B-MIB", "common").getPrintableOid());
    assertEquals("1.3.6.1.4.1.9999.3", r.getObject("TEST-A-MIB.common").getPrintableOid());
    assertEquals("testEntry", r.getObjectName(new ObjectID("1.3.6.1.4.1.9999.1.1.1")));
    assertSame(a.getObjectByName("testName"), r.getObject(new ObjectID("1.3.6.1.4.1.9999.1.1.1.2")));
    assertSame(r.getObject("bScalar"), r.getScopedObject("TEST-B-MIB", "bScalar"));
    assertEquals("TEST-A-MIB", r.getModule("TEST-B-MIB").getImportSource("TestString"));

    // tree
    assertEquals(List.of("testTable", "bScalar"), names(r.getChildren("testObjects")));
    assertEquals(List.of("testEntry", "testIndex", "testName"),
                 names(r.getDescendants(r.getObject("testTable"))));
    assertEquals("testEntry", r.getParent("testName").getName());
    assertEquals("testA", r.getParent(r.getObject("testObjects")).getName());
    // Known arcs are shown by name and unknown ones by number. With true, each named arc also
    // shows its number in parentheses.
    assertEquals("iso.3.6.1.4.1.testA.testObjects.testTable",
                 r.getPath(new ObjectID("1.3.6.1.4.1.9999.1.1")));
    assertEquals("iso(1).3.6.1.4.1.testA(9999).common(3)",
                 r.getPath(new ObjectID("1.3.6.1.4.1.9999.3"), true));
    assertTrue(((MIBObjectType) r.getObject("testName")).isColumnarObject());
    assertTrue(((MIBObjectType) r.getObject("bScalar")).isScalar());

    // effective syntax of a textual convention derived from another one
    MIBTextualConvention eff = r.getEffectiveSyntax(((MIBObjectType) r.getObject("bScalar")).getSyntax());
    assertEquals("ShortString", eff.getName());
    assertEquals("OCTET STRING", eff.getSyntax().getSyntax());
    assertEquals("\"255a\"", eff.getDisplayHint());
    assertEquals(8, eff.getSyntax().getMaxOfRanges());
    assertEquals(1, eff.getSyntax().getRangesVector().size());

    // objects in the order of their definition
    SMIRepository smi = new SMIRepository();
    for (MIBObject o : TestModules.moduleA()) {
      smi.addObject(o);
    }
    // Iteration follows the order in which the objects were added, not OID order.
    Iterator it = smi.objectsOrderedByOccurance();
    assertEquals("testA", ((MIBObject) it.next()).getName());
    assertEquals("testObjects", ((MIBObject) it.next()).getName());
    assertEquals("testTable", ((MIBObject) it.next()).getName());
    smi.structureChanged();
    // This repository holds only module A's objects, so testObjects has just testTable as a child.
    Vector children = smi.getChildren((com.taldatec.smi.IObject) r.getObject("testObjects"));
    assertEquals(List.of("testTable"), names(children));

    // removing a module removes its objects
    assertTrue(r.removeModule("TEST-B-MIB"));
    assertNull(r.getModule("TEST-B-MIB"));
    assertNull(r.getObject("bScalar"));
    assertNull(r.getObject("ShortString"));
    assertEquals(1, r.getObjectsByName("common").length);
    assertEquals(List.of("testTable"), names(r.getChildren("testObjects")));
    assertNotNull(r.getObject("TestString"));
  }

  @Test
  void indexStructure() {
    MIBRepository r = TestModules.repository(TestModules.moduleA());
    MIBIndexPart ip = ((MIBObjectType) r.getObject("testEntry")).getIndexPart();
    // The Integer32 index takes one sub-identifier. TestString's SIZE (0..32) gives 0 to 32
    // sub-identifiers, and IMPLIED means no length sub-identifier.
    IndexStruct[] s = ip.getIndexStruct(r);
    assertEquals(2, s.length);
    assertEquals(0, s[0].baseType);
    assertEquals(1, s[0].minLength);
    assertEquals(1, s[0].maxLength);
    assertFalse(s[0].impliedLength);
    assertEquals(1, s[1].baseType);
    assertEquals(0, s[1].minLength);
    assertEquals(32, s[1].maxLength);
    assertTrue(s[1].impliedLength);

    // instance OID split along the structure: 7, then the implied rest "ab"
    ObjectID[] parts = r.getIndexObjectIDs(new ObjectID("1.3.6.1.4.1.9999.1.1.1.2.7.97.98"));
    assertEquals("7", parts[0].toString());
    assertEquals("97.98", parts[1].toString());

    // without IMPLIED a length sub-identifier precedes the string
    ip.setImplied(false);
    assertFalse(ip.getIndexStruct(r)[1].impliedLength);
    parts = r.getIndexObjectIDs(new ObjectID("1.3.6.1.4.1.9999.1.1.1.2.7.2.97.98"));
    assertEquals("2.97.98", parts[1].toString());

    // AUGMENTS gives the indexes of the augmented entry; SMIv1 base syntax as index
    assertEquals(2, new MIBIndexPart(2, new Vector<String>(List.of("testEntry"))).getIndexStruct(r).length);
    // IpAddress as an index always takes exactly four sub-identifiers.
    IndexStruct ip4 = new MIBIndexPart(1, new Vector<String>(List.of("IpAddress"))).getIndexStruct(r)[0];
    assertEquals(5, ip4.baseType);
    assertEquals(4, ip4.minLength);
    assertEquals(4, ip4.maxLength);

    // an index object that is not in the repository
    assertNull(new MIBIndexPart(1, new Vector<String>(List.of("testIndex", "unknown"))).getIndexStruct(r));
    assertNull(new MIBIndexPart(2, new Vector<String>(List.of("unknown"))).getIndexStruct(r));
    // a known object without syntax gives a null element
    assertNull(new MIBIndexPart(1, new Vector<String>(List.of("common"))).getIndexStruct(r)[0]);
  }
}
