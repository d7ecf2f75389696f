package com.taldatec.smi.examples;

import com.taldatec.smi.IModuleInfo;
import com.taldatec.smi.SMIRepositoryManager;
import com.taldatec.smiparser.SMIParseException;

import java.io.File;

/**
 * Each run compiles a single MIB file into the repository directory and prints the module names or
 * the parse errors.
 */
public class CompileMIB {
  private SMIRepositoryManager manager;

  /**
   * Compiles a MIB module file and reports the result or any errors.
   *
   * @param license the license
   * @param licenseKey the license key
   * @param repositoryPath a directory path of the repository.
   * @param mibPath the pathname of a MIB file.
   */
  public CompileMIB(String license, String licenseKey,
                    String repositoryPath, String mibPath)
  {
    // Initializes the MIB compiler with the license
    manager = new SMIRepositoryManager(license,licenseKey);

    try {
      // Tell the manager where to store the compiled MIBs
      File dir = new File(repositoryPath);
      // The repository must be opened before addModules, because the compiled modules are stored
      // in this directory.
      manager.open(dir);

      // Start compilation process
      IModuleInfo[] modules = manager.addModules(new File(mibPath));
      System.out.print("Compiled "+mibPath+" successfully, it contains ");
      for (int i=0; i<modules.length; i++) {
        System.out.print(modules[i].getModuleName());
        // The separator goes only between names, so for modules A and B it prints "A, B" with
        // nothing after the last name.
        if (i+1<modules.length) {
          System.out.print(", ");
        }
      }
      System.out.println();
    }
    catch (SMIParseException ex) {
      // A parse exception may carry nested errors; when that list is null or empty, the exception
      // itself is the only error printed.
      if ((ex.getErrorList() == null) || (ex.getErrorList().size() <= 0)) {
        System.out.println(manager.getErrorText(ex));
      }
      else {
        for (int i=0; i<ex.getErrorList().size(); i++) {
          SMIParseException e = (SMIParseException)ex.getErrorList().get(i);
          System.out.println("#"+(i+1)+": "+manager.getErrorText(e));
        }
      }
    }
    catch (Exception ex) {
      System.out.println(ex.getMessage());
    }
  }

  public static void main(String[] args) {
    // Fewer than four arguments prints usage and exits with status 1; extra arguments are ignored.
    if (args.length < 4) {
      System.out.println(
          "Usage: CompileMIB <license> <licenseKey> <repositoryPath> <mibFile>");
      System.exit(1);
    }
    new CompileMIB(args[0],args[1],args[2],args[3]);
  }
}
