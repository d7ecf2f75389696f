/*
 * Builds MIBObject arrays for small SMI modules by hand, each starting with its MIBModule and
 * followed by its contents with sequence IDs, and repository() loads such arrays into one
 * MIBRepository. The helper objectType gives every object type a syntax, an access, status current
 * and a quoted description, and object sets a sequence ID inline. Module B refines and uses names
 * from module A, and both define an object named common under different OIDs.
 */
package com.taldatec.mib;

import java.util.Arrays;
import java.util.Vector;

/**
 * Two small hand-built modules as the parser would build them: TEST-A-MIB with a textual
 * convention, a table and a group, and TEST-B-MIB, which imports from it.
 */
public final class TestModules {

  /**
   * Only the static factories are meant to be used, so there is no instance.
   */
  private TestModules() {
  }

  /**
   * Returns the same object so that it can be given its sequence ID within an array initializer.
   */
  static MIBObject object(MIBObject o, int seq) {
    o.setSequenceID(seq);
    return o;
  }

  static MIBObjectType objectType(String oid, String name, Integer mid, String syntax, int type,
                                  String access, int seq) {
    MIBObjectType ot = new MIBObjectType(new ObjectID(oid), name, mid);
    ot.setSyntax(new MIBSyntax(syntax, type));
    ot.setAccess(access);
    ot.setStatus("current");
    // Text fields keep their surrounding double quotes, as in SMI source.
    ot.setDescription("\"The " + name + ".\"");
    ot.setSequenceID(seq);
    return ot;
  }

  /** SNMPv2-SMI with just enterprises, so that parents can be resolved. */
  public static MIBObject[] smi() {
    // Module ID 0 and the enterprises node 1.3.6.1.4.1, the node under which module A's OIDs lie.
    MIBModule m = new MIBModule("SNMPv2-SMI", 0);
    m.setSMIVersion(2);
    return new MIBObject[] { m, new MIBObject(new ObjectID("1.3.6.1.4.1"), "enterprises", 0) };
  }

  public static MIBObject[] moduleA() {
    // Every object below is created with this ID, so all of them belong to module 1.
    Integer id = 1;
    MIBModule m = new MIBModule("TEST-A-MIB", id);
    m.setName("testA");
    m.setOid(new ObjectID("1.3.6.1.4.1.9999"));
    m.setSMIVersion(2);
    m.setLastUpdated("\"202401311200Z\"");
    m.setOrganization("\"Test org\"");
    m.setContactInfo("\"nobody\"");
    m.setDescription("\"Module A.\"");
    m.addRevision(new MIBRevision("\"202401311200Z\"", "\"First.\""));
    // Each import lists the names the module takes from that module.
    m.addImport(new MIBImport("SNMPv2-SMI", new Vector<String>(Arrays.asList(
        "MODULE-IDENTITY", "OBJECT-TYPE", "Integer32", "enterprises")), null));
    m.addImport(new MIBImport("SNMPv2-TC", new Vector<String>(Arrays.asList("TEXTUAL-CONVENTION")), null));
    m.addImport(new MIBImport("SNMPv2-CONF", new Vector<String>(Arrays.asList("OBJECT-GROUP")), null));

    MIBTextualConvention tc = new MIBTextualConvention("TestString", id);
    tc.setStatus("current");
    tc.setDisplayHint("\"255a\"");
    tc.setDescription("\"A short text.\"");
    // The upper bound 32 is what ObjectIDAndSyntaxTest and ChangeModuleIDTest expect as the
    // convention's maximum.
    MIBSyntax s = new MIBSyntax("OCTET STRING", 0);
    s.addRange(new MIBRange(0, 32));
    tc.setSyntax(s);
    tc.setSequenceID(1);

    MIBObject objs = object(new MIBObject(new ObjectID("1.3.6.1.4.1.9999.1"), "testObjects", id), 2);
    MIBObjectType table = objectType("1.3.6.1.4.1.9999.1.1", "testTable", id, "TestEntry", 2,
                                     "not-accessible", 3);
    MIBObjectType entry = objectType("1.3.6.1.4.1.9999.1.1.1", "testEntry", id, "TestEntry", 3,
                                     "not-accessible", 4);
    // The index names testIndex and testName and is marked IMPLIED; ChangeModuleIDTest checks that
    // both survive serialization.
    entry.setIndexPart(new MIBIndexPart(1, new Vector<String>(Arrays.asList("testIndex", "testName"))));
    entry.getIndexPart().setImplied(true);
    entry.setTableEntries(new String[] { "testIndex", "testName" });
    MIBObjectType index = objectType("1.3.6.1.4.1.9999.1.1.1.1", "testIndex", id, "Integer32", 1,
                                     "not-accessible", 5);
    // The index column is limited to 1..100.
    index.getSyntax().addRange(new MIBRange(1, 100));
    MIBObjectType col = objectType("1.3.6.1.4.1.9999.1.1.1.2", "testName", id, "TestString", 3,
                                   "read-only", 6);
    // Module B also has an object named common, at 1.3.6.1.4.1.8888, so lookups by name must tell
    // modules apart.
    MIBObject common = object(new MIBObject(new ObjectID("1.3.6.1.4.1.9999.3"), "common", id), 7);
    MIBObject groups = object(new MIBObject(new ObjectID("1.3.6.1.4.1.9999.2"), "testGroups", id), 8);
    MIBGroup group = new MIBGroup(new ObjectID("1.3.6.1.4.1.9999.2.1"), "testGroup", id, 6);
    group.addObject("testName");
    group.setStatus("current");
    group.setDescription("\"The objects.\"");
    group.setSequenceID(9);
    // The module comes first, then nine objects in sequence-ID order 1 to 9; ChangeModuleIDTest
    // expects exactly those nine after a round trip.
    return new MIBObject[] { m, tc, objs, table, entry, index, col, common, groups, group };
  }

  public static MIBObject[] moduleB() {
    Integer id = 2;
    MIBModule m = new MIBModule("TEST-B-MIB", id);
    // Module B uses A's TestString and places its scalar under A's testObjects node.
    m.addImport(new MIBImport("TEST-A-MIB", new Vector<String>(Arrays.asList("TestString", "testObjects")), null));
    MIBTextualConvention tc = new MIBTextualConvention("ShortString", id);
    // ShortString narrows TestString further, to SIZE 0..8.
    MIBSyntax s = new MIBSyntax("TestString", 3);
    s.addRange(new MIBRange(0, 8));
    tc.setSyntax(s);
    MIBObjectType scalar = objectType("1.3.6.1.4.1.9999.1.2", "bScalar", id, "ShortString", 3,
                                      "read-only", 2);
    MIBObject common = object(new MIBObject(new ObjectID("1.3.6.1.4.1.8888"), "common", id), 3);
    return new MIBObject[] { m, tc, scalar, common };
  }

  public static MIBRepository repository(MIBObject[]... modules) {
    MIBRepository r = new MIBRepository(true);
    // Arrays are added in the order given, so a module can be passed before or after those it
    // imports.
    for (MIBObject[] objs : modules) {
      r.addAllObjects(objs);
    }
    return r;
  }
}
