/*
 * Checks that ChangeModuleID writes module files in the layout the repository reads: an object
 * stream that starts with an int, where -1 means the rest is gzip-compressed and repeats the real
 * count inside, followed by the MIBModule and then its other objects. read parses that layout. The
 * test saves module A plainly, runs main with -n to write a copy with module ID 42 in compressed
 * form, and checks contents, indexes and a second write-and-read round.
 */
package com.taldatec.mib.util;

import static org.junit.jupiter.api.Assertions.*;

import com.taldatec.mib.MIBModule;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBObjectType;
import com.taldatec.mib.MIBRepository;
import com.taldatec.mib.MIBTextualConvention;
import com.taldatec.mib.TestModules;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangeModuleIDTest {

  /** Reads a module file the way the repository manager does. */
  private static MIBModule read(File f, boolean expectCompressed) throws Exception {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
      int n = in.readInt();
      ObjectInputStream oin = in;
      // A leading -1 flags compression; the real count is then read from inside the gzip stream.
      assertEquals(expectCompressed, n == -1);
      if (n == -1) {
        // The compressed part has its own serialization header, so a second ObjectInputStream is
        // needed over the gzip stream.
        oin = new ObjectInputStream(new GZIPInputStream(in));
        n = oin.readInt();
      }
      MIBModule m = (MIBModule) oin.readObject();
      // The module arrives with no contained objects, so reinit is called before they are added
      // back one by one.
      assertEquals(0, m.size());
      m.reinit();
      // The count includes the module itself: for module A n is 10, and nine objects follow.
      for (int i = 0; i < n - 1; i++) {
        m.add((MIBObject) oin.readObject());
      }
      return m;
    }
  }

  @Test
  void moduleSurvivesRepositoryFileLayout(@TempDir Path dir) throws Exception {
    MIBRepository r = TestModules.repository(TestModules.moduleA());
    MIBModule a = r.getModule("TEST-A-MIB");
    // Set before saving so that the null after reading shows this field is not written.
    a.userObject = "not serialized";
    File plain = dir.resolve("TEST-A-MIB").toFile();
    File zipped = dir.resolve("TEST-A-MIB.z").toFile();
    ChangeModuleID.saveModule(a, plain, false);

    // reads the plain file, sets module ID 42 and writes the compressed form
    ChangeModuleID.main(new String[] { "-n", plain.getPath(), "42", zipped.getPath() });
    try (DataInputStream d = new DataInputStream(new FileInputStream(zipped))) {
      assertEquals((short) 0xACED, d.readShort()); // a serialization stream ...
      // Skips the stream version; the two single bytes after it are the block-data tag and length
      // that ObjectOutputStream writes before primitive data such as the int.
      d.readShort();
      d.readByte();
      d.readByte();
      assertEquals(-1, d.readInt()); // ... that starts with the compression flag
    }
    MIBModule m = read(zipped, true);
    assertEquals("TEST-A-MIB", m.getModuleName());
    assertEquals("testA", m.getName());
    assertEquals(Integer.valueOf(42), m.getModuleID());
    assertNull(m.userObject);
    assertEquals(9, m.size()); // the contained objects without the module itself
    assertEquals("\"202401311200Z\"", m.getLastUpdated());
    assertEquals(1, m.getRevisions().length);
    assertEquals(3, m.getImports().length);
    assertTrue(m.imports("enterprises", "SNMPv2-SMI"));
    for (MIBObject o : m.getObjectsVector()) {
      // The new ID reaches every contained object, not just the module.
      assertEquals(Integer.valueOf(42), o.getModuleID(), o.getName());
    }
    MIBObjectType entry = (MIBObjectType) m.getObjectByName("testEntry");
    assertEquals("testName", entry.getIndexPart().getIndexPart()[1]);
    assertTrue(entry.getIndexPart().isImplied());
    assertEquals(32, ((MIBTextualConvention) m.getObjectByName("TestString")).getSyntax().getMaxOfRanges());
    // The name index is rebuilt and holds the same instances that getObjectByName returns.
    assertSame(entry, m.objectsByName().get("testEntry"));
    assertEquals("testObjects", ((MIBObject) m.objectsByOid().elements().nextElement()).getName());

    // the uncompressed form holds the count, the module and its other objects
    MIBModule p = read(plain, false);
    // The plain file is untouched by main, which wrote to a separate file, so it keeps module ID
    // 1.
    assertEquals(Integer.valueOf(1), p.getModuleID());
    assertEquals(m.getObjectsVector().size(), p.size());

    // a module read again can be written again, and the copies equal the originals
    ChangeModuleID.saveModule(p, plain, true);
    // Reading the compressed rewrite back checks that equality holds for the module and for each
    // object by name.
    MIBModule q = read(plain, true);
    assertEquals(p, q);
    for (MIBObject o : p.getObjectsVector()) {
      assertEquals(o, q.getObjectByName(o.getName()));
    }
  }
}
