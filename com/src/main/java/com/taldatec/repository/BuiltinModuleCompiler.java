package com.taldatec.repository;

import com.taldatec.smiparser.ModuleInfo;
import com.taldatec.smiparser.ModuleInfoSorter;
import com.taldatec.smiparser.SMIParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Compiles the SMI texts of the built-in base modules into the module files that
 * DefaultRepositoryManager loads from the class path (<code>modules/&lt;NAME&gt;.cmib</code>
 * next to IModule) and lists them in <code>builtin-modules.properties</code>. The build runs
 * it after the classes are compiled.
 * <p>
 * Arguments: the directory with the module sources, the target directory.
 */
public class BuiltinModuleCompiler {

  /**
   * The module IDs of the built-in modules follow this value, far above the IDs a repository
   * hands out, so that both can be used together.
   */
  public static final int INITIAL_MODULE_ID = Integer.MAX_VALUE - 1000;

  public static void main(String[] args) throws IOException {
    File sources = new File(args[0]);
    File target = new File(args[1]);
    String initialID = System.setProperty("com.taldatec.smi.initialModuleID",
                                          String.valueOf(INITIAL_MODULE_ID));
    DefaultRepositoryManager rm = new DefaultRepositoryManager();
    if (initialID == null) {
      System.clearProperty("com.taldatec.smi.initialModuleID");
    }
    else {
      System.setProperty("com.taldatec.smi.initialModuleID", initialID);
    }
    File repository = Files.createTempDirectory("builtin-modules").toFile();
    rm.open(repository);
    try {
      File[] files = sources.listFiles();
      Arrays.sort(files);
      List<ModuleInfo> infos = new ArrayList<ModuleInfo>();
      for (File f : files) {
        infos.addAll(Arrays.asList(rm.getModuleInfo(f)));
      }
      ModuleInfoSorter sorter = new ModuleInfoSorter(infos.toArray(new ModuleInfo[0]));
      if (!sorter.sort()) {
        throw new IOException("Missing modules: " + Arrays.asList(sorter.getMissingModules()));
      }
      for (ModuleInfo mi : sorter.getSortedList()) {
        rm.addModules(mi.path);
      }
      target.mkdirs();
      Properties names = new Properties();
      for (String name : rm.getModuleNames()) {
        Files.copy(new File(repository, name).toPath(), new File(target, name + ".cmib").toPath(),
                   StandardCopyOption.REPLACE_EXISTING);
        names.setProperty(name, name);
      }
      OutputStream out = new FileOutputStream(new File(target, "builtin-modules.properties"));
      names.store(out, "built-in MIB modules");
      out.close();
    }
    catch (SMIParseException ex) {
      List errors = (ex.getErrorList() != null) ? ex.getErrorList() : Arrays.asList(ex);
      for (Object e : errors) {
        System.err.println(DefaultRepositoryManager.getErrorText((SMIParseException) e));
      }
      throw new IOException("Built-in modules could not be compiled");
    }
    finally {
      for (File f : repository.listFiles()) {
        f.delete();
      }
      repository.delete();
    }
  }
}
