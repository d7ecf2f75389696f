/*
 * Exercises DefaultRepositoryManager against an empty temporary directory, using a manager that
 * the BeforeEach hook opens for each test. The tests compile the two sample modules from the test
 * resources into the repository. They then check the files written, the module IDs kept in
 * MODULE.IDS, and what a second manager opened on the same directory reads back. The static
 * helpers build inputs (source files, edited module text) and decode outputs (name sets, the two
 * objects of the ID index), and RepositoryProgramsTest reuses them. USER imports from BASE, so
 * wherever both are compiled BASE is added first. Besides loading, the tests cover compression,
 * refreshing after changes on disk, ID reuse, parsing one object in a module's context, error
 * codes and repository verification.
 */
package com.taldatec.repository;

import static org.junit.jupiter.api.Assertions.*;

import com.taldatec.mib.MIBModule;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBObjectType;
import com.taldatec.mib.MIBRepository;
import com.taldatec.smiparser.ModuleInfo;
import com.taldatec.smiparser.ModuleInfoSorter;
import com.taldatec.smiparser.SMIParseException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Storing compiled modules in a repository directory with DefaultRepositoryManager, loading
 * them back and maintaining the repository.
 */
class RepositoryManagerTest {

  /**
   * Module names of the two samples; each is also the name of its source file under
   * src/test/resources/repository and of the file the manager writes into the repository
   * directory.
   */
  static final String BASE = "REPO-BASE-MIB";
  static final String USER = "REPO-USER-MIB";

  /**
   * JUnit supplies a new empty directory for each test, so no test sees the files of another.
   */
  @TempDir
  File dir;
  DefaultRepositoryManager rm;

  /**
   * A relative path, resolved against the working directory, so the tests must run from the
   * directory that holds src.
   */
  static File source(String name) {
    return new File("src/test/resources/repository/" + name);
  }

  /** The text of a test module, with one replacement applied. */
  static InputStream text(String name, String from, String to) throws IOException {
    // Fails the test if the text to replace is absent, so an edit can never silently leave the
    // module as it was; String.replace changes every occurrence, not just the first.
    String s = Files.readString(source(name).toPath());
    assertTrue(s.contains(from), from);
    return new ByteArrayInputStream(s.replace(from, to).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * A freshly opened manager sees whatever modules are already stored in the directory, which is
   * how the tests check what another manager would read.
   */
  static DefaultRepositoryManager open(File dir) throws IOException {
    DefaultRepositoryManager m = new DefaultRepositoryManager();
    m.open(dir);
    return m;
  }

  /**
   * Modules are MIBObjects too, so the module entry returned by getObjects is named by getName;
   * any element that is not a MIBObject is cast to ModuleInfo, and duplicate names collapse in the
   * set.
   */
  static Set<String> names(Object[] objects) {
    Set<String> s = new HashSet<String>();
    for (Object o : objects) {
      s.add((o instanceof MIBObject) ? ((MIBObject) o).getName() : ((ModuleInfo) o).getModuleName());
    }
    return s;
  }

  /**
   * MODULE.IDS holds two serialized objects, read in order: the highest module ID handed out so
   * far and a Vector of freed IDs waiting to be reused.
   */
  static Object[] readModuleIDs(File dir) throws Exception {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, "MODULE.IDS")))) {
      return new Object[] { in.readObject(), in.readObject() };
    }
  }

  @BeforeEach
  void openRepository() throws IOException {
    rm = open(dir);
  }

  @Test
  void compiledModulesAreStoredAndLoadedBack() throws Exception {
    // the second module imports from the first one and from built-in modules
    assertEquals(BASE, rm.addModules(source(BASE))[0].getModuleName());
    // Adding through a stream gives the same result as adding the file.
    assertEquals(USER, rm.addModules(new FileInputStream(source(USER)), USER)[0].getModuleName());
    // One file per module, named after the module, plus the ID index and nothing else.
    assertEquals(Set.of(BASE, USER, "MODULE.IDS"), Set.of(dir.list()));
    // BASE received ID 1 and USER ID 2, so the counter stands at 2 and no ID is free.
    assertArrayEquals(new Object[] { 2, new Vector<Object>() }, readModuleIDs(dir));

    DefaultRepositoryManager rm2 = open(dir);
    assertEquals(Set.of(BASE, USER), Set.of(rm2.getModuleNames()));
    assertTrue(rm2.isModuleAvailable(USER));
    // Built-in modules such as SNMPv2-SMI do not count as stored in the repository, yet getModule
    // still returns them.
    assertFalse(rm2.isModuleAvailable("SNMPv2-SMI"));
    assertEquals("SNMPv2-SMI", rm2.getModule("SNMPv2-SMI", false).getModuleName());
    // With false, getModule returns only the module header, which carries its ID but no objects;
    // with true the objects are loaded as well.
    MIBModule header = rm2.getModule(USER, false);
    assertEquals(0, header.size());
    assertEquals(Integer.valueOf(2), header.getModuleID());
    MIBModule user = rm2.getModule(USER, true);
    assertEquals("1.3.6.1.4.1.88881.10.1", user.getObjectByName("repoUserLevel").getPrintableOid());
    // The syntax keeps the name of the imported textual convention rather than the base type
    // behind it.
    assertEquals("RepoLevel", ((MIBObjectType) user.getObjectByName("repoUserLevel")).getSyntax().getSyntax());
    assertEquals(Integer.valueOf(2), user.getObjectByName("repoUserGroup").getModuleID());
    // the module object first, then its objects
    MIBObject[] objects = rm2.getObjects(BASE);
    assertEquals(BASE, ((MIBModule) objects[0]).getModuleName());
    assertEquals(Set.of("repoBase", "RepoLevel", "repoBaseLevel", "repoBaseGroup"), names(objects));
    // the imported objects come with the textual conventions of the modules they come from
    Set<String> imported = names(rm2.getImportedObjects(USER));
    // The message argument prints the whole set when the check fails; repoBaseLevel is defined in
    // BASE but USER does not import it, so it must be absent.
    assertTrue(imported.containsAll(List.of("repoBase", "RepoLevel", "DisplayString")), imported.toString());
    assertFalse(imported.contains("repoBaseLevel"));

    ModuleInfo[] infos = rm2.getModuleInfos();
    assertEquals(List.of(BASE, USER), List.of(infos[0].getModuleName(), infos[1].getModuleName()));
    // The imports of an info list each source module once, whatever symbols are taken from it.
    assertEquals(Set.of("REPO-BASE-MIB", "SNMPv2-SMI", "SNMPv2-CONF"), Set.of(infos[1].getImports()));
    // Calendar.MONTH counts from zero, so the expected 1 is the second month; the date is read in
    // UTC to match the Z suffix of the LAST-UPDATED string, which getLastUpdated below returns
    // with its quotes.
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.setTime(infos[0].getLastUpdated());
    assertEquals(List.of(2024, 1, 1), List.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
    MIBModule[] modules = rm2.getModules();
    assertEquals(BASE, modules[0].getModuleName());
    assertEquals("\"202402010000Z\"", modules[0].getLastUpdated());
  }

  @Test
  void zipOfModulesCompiledIntoCompressedFiles() throws Exception {
    // The zip lists USER before BASE, under a subdirectory and with a suffix, and also holds a
    // text entry that is no module, so the order and the junk both have to be handled.
    File zipFile = new File(dir, "mibs.zip");
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zipFile))) {
      for (String name : new String[] { USER, BASE }) {
        z.putNextEntry(new ZipEntry("mibs/" + name + ".my"));
        z.write(Files.readAllBytes(source(name).toPath()));
      }
      z.putNextEntry(new ZipEntry("readme.txt"));
      z.write("not a MIB".getBytes());
    }
    File repo = new File(dir, "repo");
    repo.mkdir();
    rm = open(repo);
    // Compression is switched on before any module is written to the new repository.
    rm.setUseCompression(true);
    try (ZipFile zip = new ZipFile(zipFile)) {
      ModuleInfo[] infos = rm.getModuleInfo(zip);
      // an entry that does not parse stays in the list under a placeholder name
      assertEquals(List.of(USER, BASE, "invalid "),
                   List.of(infos[0].getModuleName(), infos[1].getModuleName(), infos[2].getModuleName()));
      // The path of each info is the name of the zip entry it was read from.
      assertEquals("readme.txt", infos[2].path.getPath());
      // Only the two parsed infos are sorted; the backup pool of built-in names lets the imports
      // from SNMPv2 modules count as present, and the sorted list puts BASE before USER so that
      // each add finds its imports already stored.
      ModuleInfoSorter sorter = new ModuleInfoSorter(Arrays.copyOf(infos, 2));
      sorter.setBackupPool(rm.getBuiltinModuleNames());
      assertTrue(sorter.sort());
      for (ModuleInfo mi : sorter.getSortedList()) {
        // For an info read from a ZipFile, userObject is an array whose second element is the
        // source ZipEntry, which lets the entry be reopened after sorting.
        ZipEntry entry = (ZipEntry) ((Object[]) mi.userObject)[1];
        rm.addModules(zip.getInputStream(entry), entry.getName());
      }
    }
    try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
      // Reading the same zip as a stream yields the same names in the same order.
      ModuleInfo[] infos = rm.getModuleInfo(zin);
      assertEquals(List.of(USER, BASE, "invalid "),
                   List.of(infos[0].getModuleName(), infos[1].getModuleName(), infos[2].getModuleName()));
    }
    try (DataInputStream in = new DataInputStream(new FileInputStream(new File(repo, USER)))) {
      // Java serialization starts with a 4-byte stream header followed by a 2-byte block data
      // header, so the int that follows is the first value the manager wrote.
      in.skipBytes(6); // stream header and block data header
      assertEquals(-1, in.readInt()); // the compression tag
    }
    assertTrue(new File(repo, USER).length() < new File(repo, BASE).length() * 2);
    // A newly opened manager reads the compressed file without being told that compression is on.
    MIBModule user = open(repo).getModule(USER, true);
    assertEquals(Set.of("repoUser", "repoUserLevel", "repoUserGroup"), names(user.getObjectsVector().toArray()));
  }

  @Test
  void moduleChangedOnDiskIsReadAgainAndRefreshed() throws Exception {
    rm.addModules(source(BASE));
    rm.addModules(source(USER));
    // loaded is a separate in-memory repository built from both modules; it is the target that
    // refresh compares with the files and updates.
    MIBRepository loaded = new MIBRepository(rm.getObjects(BASE));
    loaded.addAllObjects(rm.getObjects(USER));
    assertNull(rm.getModule(BASE, true).getObjectByName("repoBaseExtra"));

    // another manager compiles a new version of the module into the same directory
    open(dir).addModules(text(BASE, "END", "repoBaseExtra OBJECT IDENTIFIER ::= { repoBase 3 }\nEND"),
                         BASE);
    // Pushing the timestamp ahead makes the file newer than when rm last read it.
    new File(dir, BASE).setLastModified(System.currentTimeMillis() + 2000);
    // getModule notices the newer file and reads it again.
    assertNotNull(rm.getModule(BASE, true).getObjectByName("repoBaseExtra"));

    assertTrue(new File(dir, USER).delete());
    List<String> updated = new ArrayList<String>();
    List<String> removed = new ArrayList<String>();
    // With true, refresh only reports: BASE counts as updated and USER, whose file is gone, as
    // removed, while loaded keeps its old objects; the result true means something changed.
    assertTrue(rm.refresh(loaded, updated, removed, true));
    assertEquals(List.of(BASE), updated);
    assertEquals(List.of(USER), removed);
    assertNull(loaded.getObject("repoBaseExtra"));
    assertNotNull(loaded.getModule(USER));

    updated.clear();
    removed.clear();
    // With false, the changes are applied to loaded: the new object appears and USER is dropped.
    assertTrue(rm.refresh(loaded, updated, removed, false));
    assertEquals("1.3.6.1.4.1.88881.3", loaded.getObject("repoBaseExtra").getPrintableOid());
    assertNull(loaded.getModule(USER));
    assertEquals(List.of(BASE), loaded.getModuleNames());
    // nothing changed since
    updated.clear();
    // False means no module changed; a null list for removed modules is accepted.
    assertFalse(rm.refresh(loaded, updated, null, false));
  }

  @Test
  void removedModuleFreesItsIDAndInitializeEmptiesTheRepository() throws Exception {
    rm.addModules(source(BASE));
    rm.addModules(source(USER));
    // removeModule returns true only when the module existed, so a second call returns false.
    assertTrue(rm.removeModule(USER));
    assertFalse(rm.isModuleAvailable(USER));
    assertFalse(rm.removeModule(USER));
    // The counter stays at 2 while ID 2 goes onto the free list.
    assertArrayEquals(new Object[] { 2, new Vector<Object>(List.of(2)) }, readModuleIDs(dir));
    // the freed ID is handed out again, then the counter goes on
    rm.addModules(source(USER));
    // The freed ID is reused, and only then does the counter move to 3.
    assertEquals(Integer.valueOf(2), rm.getModule(USER, false).getModuleID());
    assertEquals(Integer.valueOf(3), rm.createModuleID());
    // initialize deletes every file, the ID index included, and forgets every module.
    rm.initialize();
    assertEquals(0, dir.list().length);
    assertEquals(0, rm.getModuleNames().length);
  }

  @Test
  void objectDefinitionParsedInItsModuleContext() throws Exception {
    rm.addModules(source(BASE));
    // The context is BASE as read by a second manager and placed into a MIBRepository.
    MIBModule context = new MIBRepository(open(dir).getObjects(BASE)).getModule(BASE);
    String def = "repoBaseLevel OBJECT-TYPE\n  SYNTAX RepoLevel\n  MAX-ACCESS read-write\n"
        + "  STATUS current\n  DESCRIPTION \"Changed.\"\n  ::= { repoBase 1 }\n";
    // Names in the definition, such as RepoLevel and repoBase, resolve against the context module
    // without any IMPORTS clause.
    MIBObjectType ot = (MIBObjectType) rm.parseObject(def, "repoBaseLevel", context, false, 0);
    assertEquals("read-write", ot.getAccess());
    assertEquals("1.3.6.1.4.1.88881.1", ot.getPrintableOid());
    assertEquals("RepoLevel", ot.getSyntax().getSyntax());
    // The context module keeps its own object; only the returned object carries the new access.
    assertEquals("read-only", ((MIBObjectType) context.getObjectByName("repoBaseLevel")).getAccess());

    SMIParseException ex = assertThrows(SMIParseException.class, () -> rm.parseObject(
        def.replace("repoBase 1", "repoNowhere 1"), "repoBaseLevel", context, false, 0));
    assertEquals(1502, ex.errorType);
    // getErrorText prints the code with four digits, the message, and the line and column of the
    // offending token.
    assertEquals("Error 1502: Undefined name repoNowhere (line 6, column 9)",
                 DefaultRepositoryManager.getErrorText(ex));
  }

  @Test
  void importErrorsAndUnwritableRepository() throws Exception {
    SMIParseException ex = assertThrows(SMIParseException.class,
        () -> rm.addModules(text(USER, "FROM REPO-BASE-MIB", "FROM NO-SUCH-MIB"), USER));
    assertEquals(1100, ex.errorType);
    assertEquals("Error 1100: Unknown module NO-SUCH-MIB (line 6, column 30)",
                 DefaultRepositoryManager.getErrorText(ex));
    // A compile that fails stores nothing.
    assertEquals(0, rm.getModuleNames().length);

    // REPO-BASE-MIB imports from REPO-USER-MIB, which imports from REPO-BASE-MIB
    rm.addModules(source(BASE));
    rm.addModules(source(USER));
    long stored = new File(dir, BASE).lastModified();
    // The edit adds an import from USER, which already imports from BASE, in front of the
    // semicolon that ends the IMPORTS clause.
    ex = assertThrows(SMIParseException.class, () -> rm.addModules(
        text(BASE, "FROM SNMPv2-CONF;", "FROM SNMPv2-CONF\n    repoUser FROM REPO-USER-MIB;"), BASE));
    assertEquals(1101, ex.errorType);
    assertEquals("Error 1101: Circular import of module REPO-USER-MIB (line 7, column 19)",
                 DefaultRepositoryManager.getErrorText(ex));
    // The stored BASE is left untouched when compiling its new version fails.
    assertEquals(stored, new File(dir, BASE).lastModified());

    File gone = new File(dir, "gone");
    gone.mkdir();
    DefaultRepositoryManager rm2 = open(gone);
    // Opening succeeds while the directory exists; deleting it afterwards makes the first write
    // fail, which surfaces as error 20 with the reason in the message, while getErrorText shows
    // only the generic text for that code.
    gone.delete();
    ex = assertThrows(SMIParseException.class, () -> rm2.addModules(source(BASE)));
    assertEquals(20, ex.errorType);
    assertTrue(ex.getMessage().startsWith("Could not write to repository: "), ex.getMessage());
    assertEquals("Error 0020: Unexpected error", DefaultRepositoryManager.getErrorText(ex));
  }

  @Test
  void verifyFindsInvalidFilesAndMendsTheIDIndex() throws Exception {
    rm.addModules(source(BASE));
    rm.addModules(source(USER));
    // A consistent repository yields no invalid files.
    assertEquals(0, rm.verifyRepository(null).length);
    // The copy gives two files with the same module ID, BROKEN is no serialized module, and
    // removing the ID index makes verification rebuild it.
    Files.copy(new File(dir, USER).toPath(), new File(dir, "COPY-MIB").toPath());
    Files.writeString(new File(dir, "BROKEN").toPath(), "not a module");
    assertTrue(new File(dir, "MODULE.IDS").delete());
    List<String> invalid = Arrays.asList(rm.verifyRepository(null));
    // one of the two files with module ID 2 and the unreadable file
    assertEquals(2, invalid.size(), invalid.toString());
    assertTrue(invalid.contains("BROKEN"));
    // Which of the two duplicates is reported depends on the order in which the files are read.
    assertTrue(invalid.contains("COPY-MIB") || invalid.contains(USER));
    // the next module ID follows the largest one found
    assertEquals(2, readModuleIDs(dir)[0]);
    assertEquals(Integer.valueOf(3), rm.createModuleID());
    // a progress callback can cancel
    assertNull(rm.verifyRepository((index, total, name) -> index == 1));
  }
}
