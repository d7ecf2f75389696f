package com.taldatec.smi.examples;

import com.taldatec.smi.IModule;
import com.taldatec.smi.IObject;
import com.taldatec.smi.IObjectType;
import com.taldatec.smi.SMIRepositoryManager;
import com.taldatec.smi.event.RepositoryEvent;
import com.taldatec.smi.event.RepositoryListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads MIBs from a given repository and prints all SNMPv1/v2 object
 * types from a given module.
 */
public class DumpObjectTypes implements RepositoryListener {
  private SMIRepositoryManager manager;
  private File repositoryFile;

  /**
   * Loads a MIB module and prints its object types to standard out.
   *
   * @param license the license
   * @param licenseKey the license key
   * @param repositoryPath a path to a repository (directory or a ZIP file or JAR file).
   * @param moduleName name of a module to load and dump.
   */
  public DumpObjectTypes(String license, String licenseKey,
                    String repositoryPath, String moduleName)
  {
    // Initializes the MIB compiler with the license
    manager = new SMIRepositoryManager(license,licenseKey);

    try {
      // Open a directory repository, otherwise read modules from a ZIP/JAR file
      repositoryFile = new File(repositoryPath);
      // A directory is opened as a repository; anything else is read as a ZIP or JAR archive
      // through this listener's readModule and listModuleNames.
      if (repositoryFile.isDirectory()) {
        manager.open(repositoryFile);
      }
      else {
        manager.addRepositoryListener(this);
      }

      IModule module = manager.getModule(moduleName);
      for (Enumeration enumeration = module.objectsByOid().elements();
           enumeration.hasMoreElements(); ) {
        IObject o = (IObject) enumeration.nextElement();
        // Only object types are printed; other definitions in the module are skipped.
        if (o instanceof IObjectType) {
          IObjectType ot = (IObjectType)o;
          System.out.println(
              ot.getName() + " = " + ot.getPrintableOid() + "; " + ot.getAccess() +
              "; " + ot.getStatus() + "; " + ot.getSyntaxDef().getSyntax());
        }
      }
    }
    catch (IOException ex) {
      System.out.println(ex.getMessage());
    }

  }

  public static void main(String[] args) {
    if (args.length < 4) {
      System.out.println(
          "Usage: DumpObjectTypes <license> <licenseKey> <repositoryPath> <moduleName>");
      System.exit(1);
    }
    new DumpObjectTypes(args[0],args[1],args[2],args[3]);
  }

  /**
   * Writes and deletes are ignored, so an archive repository is only read here.
   */
  @Override
  public void writeModule(RepositoryEvent re) {
  }

  @Override
  public void deleteModule(RepositoryEvent re) {
  }

  @Override
  public void readModule(RepositoryEvent re) {
    try {
      ZipFile file = null;
      // The extension is compared case-insensitively; any path not ending in .JAR is opened as a
      // plain ZIP file.
      if (repositoryFile.getPath().toUpperCase().endsWith(".JAR")) {
        file = new JarFile(repositoryFile);
      }
      else {
        file = new ZipFile(repositoryFile);
      }
      // The entry is looked up by the module name itself, so archive entries must be named exactly
      // after their modules.
      ZipEntry entry = file.getEntry(re.getModuleName());
      try {
        // A module that is not in the archive, e.g. a built-in one, is left to the defaults. The
        // entry is read into memory, so that the archive can be closed here.
        if (entry != null) {
          re.setInputStream(new ByteArrayInputStream(file.getInputStream(entry).readAllBytes()));
        }
      }
      finally {
        file.close();
      }
    }
    catch (IOException ex) {
      System.err.print("Could not open repository '"+repositoryFile.getPath()+
                       "' to load MIB module: "+re.getModuleName());
    }
  }

  @Override
  public String[] listModuleNames() {
    try {
      ZipFile file = null;
      if (repositoryFile.getPath().toUpperCase().endsWith(".JAR")) {
        file = new JarFile(repositoryFile);
      }
      else {
        file = new ZipFile(repositoryFile);
      }
      List names = new ArrayList();
      for (Enumeration e = file.entries(); e.hasMoreElements(); ) {
        // Every archive entry name is reported as a module name.
        names.add(((ZipEntry)e.nextElement()).getName());
      }
      file.close();
      return (String[]) names.toArray(new String[names.size()]);
    }
    catch (IOException ex) {
      System.err.print("Could not open repository '"+repositoryFile.getPath()+
                       "': "+ex.getMessage());
    }
    // Null is returned only when the archive cannot be opened.
    return null;
  }

}
