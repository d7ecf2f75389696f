/*
 * Runs the command-line programs each in a child JVM with this test's class path, capturing the
 * exit code and the combined standard output and error. Each test first compiles BASE and USER
 * into the temporary directory through the helpers of RepositoryManagerTest. It then checks the
 * verify and copy modes of DefaultRepositoryManager's main, the ID rewriting done by
 * ChangeModuleID, and that the licensed programs stop when given a bad licence.
 */
package com.taldatec.repository;

import static com.taldatec.repository.RepositoryManagerTest.BASE;
import static com.taldatec.repository.RepositoryManagerTest.USER;
import static com.taldatec.repository.RepositoryManagerTest.source;
import static org.junit.jupiter.api.Assertions.*;

import com.taldatec.mib.MIBModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The programs of the repository, each run in a JVM of its own as from the command line.
 */
class RepositoryProgramsTest {

  @TempDir
  File dir;

  /**
   * The exit code of a child process and everything it printed.
   */
  record Run(int exitCode, String output) {
  }

  /**
   * The child uses the java executable of the running JVM and the same class path, so it runs
   * exactly the classes under test.
   */
  static Run run(String mainClass, String... args) throws Exception {
    List<String> cmd = new ArrayList<String>(List.of(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), mainClass));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // The output is read to the end before waitFor; with standard error merged into it, a child
    // that prints a lot cannot block on a full pipe while the test waits.
    String out = new String(p.getInputStream().readAllBytes());
    return new Run(p.waitFor(), out);
  }

  DefaultRepositoryManager compile(boolean compressed) throws Exception {
    DefaultRepositoryManager rm = RepositoryManagerTest.open(dir);
    // The choice is made before any module is written, so it decides how both files are stored.
    rm.setUseCompression(compressed);
    rm.addModules(source(BASE));
    rm.addModules(source(USER));
    return rm;
  }

  @Test
  void defaultRepositoryManagerVerifiesAndCopiesModuleFiles() throws Exception {
    compile(true);
    String drm = DefaultRepositoryManager.class.getName();
    // Given only the directory, main verifies every file and exits with 0 when all are valid.
    Run r = run(drm, dir.getPath());
    assertEquals(0, r.exitCode(), r.output());
    assertTrue(r.output().contains("Repository '" + dir.getPath() + "' is OK."), r.output());

    // the decompressed content: the object count, the module and its objects
    File target = new File(dir, "user.ser");
    // Given a module name and a target, main writes the module's content uncompressed; it starts
    // with the object count, 4 here for the module object plus repoUser, repoUserLevel and
    // repoUserGroup, followed by the module itself.
    r = run(drm, dir.getPath(), USER, target.getPath());
    assertEquals(0, r.exitCode(), r.output());
    assertEquals("Written " + target.length() + " bytes to " + target.getPath(), r.output().trim());
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(target))) {
      assertEquals(4, in.readInt());
      assertEquals(USER, ((MIBModule) in.readObject()).getModuleName());
    }
    assertTrue(target.delete());

    Files.writeString(new File(dir, "BROKEN").toPath(), "not a module");
    r = run(drm, dir.getPath());
    assertEquals(1, r.exitCode(), r.output());
    // An invalid file is named in the output and turns the exit code into 1.
    assertTrue(r.output().contains("File 'BROKEN' is invalid."), r.output());

    r = run(drm, new File(dir, "missing").getPath());
    // A directory that cannot be opened gives exit code 2.
    assertEquals(2, r.exitCode(), r.output());
    assertTrue(r.output().startsWith("Failed to open repository: "), r.output());
  }

  @Test
  void changeModuleIDRewritesCompiledModules() throws Exception {
    compile(false);
    String cmi = "com.taldatec.mib.util.ChangeModuleID";
    // -i negates the IDs of all modules in a directory (MODULE.IDS is no module file)
    Run r = run(cmi, "-i", dir.getPath());
    assertEquals(0, r.exitCode(), r.output());
    assertTrue(r.output().contains("Converting " + USER + " from 2 to -2"), r.output());
    // Each converted object is printed as name=OID|class#new ID.
    assertTrue(r.output().contains("repoUserLevel=1.3.6.1.4.1.88881.10.1|class com.taldatec.mib.MIBObjectType#-2"));
    MIBModule user = RepositoryManagerTest.open(dir).getModule(USER, true);
    assertEquals(Integer.valueOf(-2), user.getModuleID());
    assertEquals(Integer.valueOf(-2), user.getObjectByName("repoUserLevel").getModuleID());

    // -n sets one module's ID, here into a new file
    File copy = new File(dir, "copy");
    copy.mkdir();
    // -n takes the source file, the new ID and the target file; the source keeps the ID -1 it
    // received from the -i run above.
    r = run(cmi, "-n", new File(dir, BASE).getPath(), "42", new File(copy, BASE).getPath());
    assertEquals(0, r.exitCode(), r.output());
    MIBModule base = RepositoryManagerTest.open(copy).getModule(BASE, true);
    assertEquals(Integer.valueOf(42), base.getModuleID());
    assertEquals(Integer.valueOf(42), base.getObjectByName("RepoLevel").getModuleID());
    assertEquals(Integer.valueOf(-1), RepositoryManagerTest.open(dir).getModule(BASE, false).getModuleID());
  }

  @Test
  void licensedProgramsRefuseToStartWithoutLicence() throws Exception {
    compile(false);
    // Each program gets an invalid licence and key as its first two arguments; source("") names
    // the resource directory.
    String[][] starts = {
        { "com.taldatec.smi.SMIRepositoryManager", "licence", "key", dir.getPath() },
        { "com.taldatec.smi.examples.CompileMIB", "licence", "key", dir.getPath(), source(BASE).getPath() },
        { "com.taldatec.smi.examples.DumpObjectNames", "licence", "key", source("").getPath(), "true" },
        { "com.taldatec.smi.examples.DumpObjectTypes", "licence", "key", dir.getPath(), USER } };
    for (String[] start : starts) {
      Run r = run(start[0], Arrays.copyOfRange(start, 1, start.length));
      assertEquals(1, r.exitCode(), start[0]);
      // The refusal must be the only output, and it always comes with exit code 1.
      assertEquals("Invalid license, aborting!", r.output().trim(), start[0]);
    }
  }
}
