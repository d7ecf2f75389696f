/*
 * Tests three repositories besides the compiled module files, using the BASE and USER module
 * sources and helpers from RepositoryManagerTest. TextFileRepositoryManager stores each module as
 * SMI text with a module-index.properties file, and parses that text again when another manager
 * opens the directory. InMemoryRepository holds modules as a listener of a
 * DefaultRepositoryManager, and MIBRepositoryImporter supplies imports from a separate
 * MIBRepository.
 */
package com.taldatec.repository;

import static com.taldatec.repository.RepositoryManagerTest.BASE;
import static com.taldatec.repository.RepositoryManagerTest.USER;
import static com.taldatec.repository.RepositoryManagerTest.names;
import static com.taldatec.repository.RepositoryManagerTest.source;
import static org.junit.jupiter.api.Assertions.*;

import com.taldatec.mib.MIBModule;
import com.taldatec.mib.MIBRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Repositories other than the compiled module files: SMI text files, modules kept in memory
 * and modules imported from a MIBRepository.
 */
class OtherRepositoriesTest {

  @TempDir
  File dir;

  @Test
  void textFileRepositoryStoresSmiTextAndParsesItAgain() throws Exception {
    TextFileRepositoryManager t = new TextFileRepositoryManager();
    t.open(dir);
    // a text repository reads the modules it imports from its own files
    for (String base : new String[] { "SNMPv2-SMI", "SNMPv2-TC", "SNMPv2-CONF" }) {
      // The paths are relative to the working directory; the text repository needs these base
      // modules in its own files to resolve imports.
      t.addModules(new File("src/main/mibs/" + base));
    }
    t.addModules(source(BASE));
    t.addModules(new FileInputStream(source(USER)), USER);
    File userFile = new File(dir, USER);
    // The stored file is named after the module and holds SMI text.
    assertTrue(Files.readString(userFile.toPath()).startsWith(USER + " DEFINITIONS ::= BEGIN"));
    Properties index = new Properties();
    try (FileInputStream in = new FileInputStream(new File(dir, "module-index.properties"))) {
      index.load(in);
    }
    // For each module the index holds "<name>.file", the stored path, and "<name>.id".
    assertEquals(userFile.getPath(), index.getProperty(USER + ".file"));
    assertNotNull(index.getProperty(USER + ".id"));
    assertEquals(Set.of("SNMPv2-SMI", "SNMPv2-TC", "SNMPv2-CONF", BASE, USER), Set.of(t.getModuleNames()));

    // A second manager on the same directory must rebuild everything from the stored text and the
    // index.
    TextFileRepositoryManager t2 = new TextFileRepositoryManager();
    t2.open(dir);
    MIBModule user = t2.getModule(USER, true);
    assertEquals("1.3.6.1.4.1.88881.10.1", user.getObjectByName("repoUserLevel").getPrintableOid());
    assertTrue(names(t2.getImportedObjects(USER)).contains("RepoLevel"));
    // a change to a loaded module does not reach the cache
    user.remove(user.getObjectByName("repoUserLevel"));
    assertNotNull(t2.getModule(USER, true).getObjectByName("repoUserLevel"));

    // the parsed module is cached until its file changes
    Files.writeString(userFile.toPath(), Files.readString(userFile.toPath())
        .replace("END", "repoUserExtra OBJECT IDENTIFIER ::= { repoUser 3 }\nEND"));
    // The modification time is moved two seconds ahead so that it surely differs from the time
    // seen when the module was cached.
    userFile.setLastModified(System.currentTimeMillis() + 2000);
    // The added object lies under repoUser as child 3, so its OID ends in .10.3.
    assertEquals("1.3.6.1.4.1.88881.10.3", t2.getModule(USER, true).getObjectByName("repoUserExtra").getPrintableOid());

    // a module that keeps its source file name is stored under that name and found by the index
    MIBModule base = t2.getModule(BASE, true);
    base.setFileName("base.my");
    t2.saveModule(base);
    // A file under the module name also exists and is removed, so t3 can find BASE only through
    // base.my and the index.
    assertTrue(new File(dir, BASE).delete());
    TextFileRepositoryManager t3 = new TextFileRepositoryManager();
    t3.open(dir);
    assertTrue(t3.isModuleAvailable(BASE));
    assertEquals(Set.of("repoBase", "RepoLevel", "repoBaseLevel", "repoBaseGroup"),
                 names(t3.getModule(BASE, true).getObjectsVector().toArray()));
  }

  @Test
  void inMemoryRepositoryKeepsTheModulesOfItsManager() throws Exception {
    DefaultRepositoryManager rm = RepositoryManagerTest.open(dir);
    InMemoryRepository memory = new InMemoryRepository();
    rm.addRepositoryListener(memory);
    rm.addModules(source(BASE));
    rm.addModules(source(USER));
    // With the memory listener attached, modules are not written as files; only MODULE.IDS appears
    // in the directory.
    assertEquals(Set.of("MODULE.IDS"), Set.of(dir.list()));
    assertEquals(Set.of(BASE, USER), memory.getModuleNames());
    assertEquals(Set.of(BASE, USER), Set.of(rm.getModuleNames()));
    // getModules lists the modules here in the order they were added.
    assertEquals(List.of(BASE, USER), List.of(rm.getModules()[0].getModuleName(), rm.getModules()[1].getModuleName()));

    DefaultRepositoryManager rm2 = RepositoryManagerTest.open(dir);
    // A new manager on the same directory finds USER only through the shared listener, since no
    // module file exists.
    rm2.addRepositoryListener(memory);
    assertEquals("1.3.6.1.4.1.88881.10.1", rm2.getModule(USER, true).getObjectByName("repoUserLevel").getPrintableOid());
    // built-in modules still come from the class path
    assertEquals("SNMPv2-TC", rm2.getModule("SNMPv2-TC", false).getModuleName());
    // The first removal returns true and also removes USER from the listener; afterwards loading
    // fails and a second removal returns false.
    assertTrue(rm2.removeModule(USER));
    assertEquals(Set.of(BASE), memory.getModuleNames());
    assertThrows(FileNotFoundException.class, () -> rm2.getModule(USER, true));
    assertFalse(rm2.removeModule(USER));
  }

  @Test
  void modulesImportedFromAnotherMibRepository() throws Exception {
    DefaultRepositoryManager rm = RepositoryManagerTest.open(dir);
    rm.addModules(source(BASE));
    // The other repository holds BASE together with the SNMPv2-SMI and SNMPv2-CONF modules it
    // needs.
    MIBRepository other = new MIBRepository(rm.getObjects(BASE));
    other.addAllObjects(rm.getObjects("SNMPv2-SMI"));
    other.addAllObjects(rm.getObjects("SNMPv2-CONF"));

    File dir2 = new File(dir, "second");
    dir2.mkdir();
    DefaultRepositoryManager rm2 = RepositoryManagerTest.open(dir2);
    MIBRepositoryImporter importer = new MIBRepositoryImporter(other);
    // rm2's directory has no BASE, so the importer must supply it from the other repository.
    rm2.addModules(new FileInputStream(source(USER)), USER, importer);
    // Imported modules are not stored; only the added module is.
    assertEquals(Set.of(USER), Set.of(rm2.getModuleNames()));
    MIBModule user = rm2.getModule(USER, true);
    assertEquals("1.3.6.1.4.1.88881.10.1", user.getObjectByName("repoUserLevel").getPrintableOid());
    // new module IDs follow the largest one of the other repository; known modules keep theirs
    int largest = other.getModule("SNMPv2-SMI").getModuleID();
    // With the largest ID taken from SNMPv2-SMI, USER gets that value plus one, while BASE keeps
    // its ID 1.
    assertEquals(Integer.valueOf(largest + 1), user.getModuleID());
    assertEquals(Integer.valueOf(1), importer.createModuleID(BASE));
  }
}
