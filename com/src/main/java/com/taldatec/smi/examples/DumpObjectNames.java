/*
 * Lists every plain file under a directory tree, reads the module headers in each, sorts the
 * modules by their imports, then parses each module in that order into one SMIRepository and
 * prints every resolved object name. In the first pass, moduleFiles maps each module name to its
 * file, and importModule depends on that map. Each getModules call gets this object as its
 * ImportModuleListener, so the imports met while parsing are answered by importModule. Those
 * answers come from moduleCache when caching is on, or from reparsing the recorded file.
 */
package com.taldatec.smi.examples;

import com.taldatec.smi.IModule;
import com.taldatec.smi.IModuleInfo;
import com.taldatec.smi.IModuleInfoSorter;
import com.taldatec.smi.IObject;
import com.taldatec.smi.IRepository;
import com.taldatec.smi.SMIRepository;
import com.taldatec.smi.SMIRepositoryManager;
import com.taldatec.smi.event.ImportModuleEvent;
import com.taldatec.smi.event.ImportModuleListener;
import com.taldatec.smiparser.SMIParseException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class parses all (MIB) files in the given directory (and sub-directories)
 * and prints a list of all resolved object names from all successfully parsed
 * MIB files.
 */
public class DumpObjectNames implements ImportModuleListener {
  private SMIRepositoryManager manager;
  private String mibFileDir;
  private boolean useCache = false;
  /**
   * Filled only when useCache is true and keyed by module name; because modules are parsed in
   * sorted import order, a module's imports are normally cached before it is parsed.
   */
  private Hashtable moduleCache = new Hashtable();
  /**
   * If two files define the same module name, the file visited later replaces the earlier entry.
   */
  private Hashtable moduleFiles = new Hashtable();
  /**
   * Static, so the counter is shared by all instances; IDs start at 1.
   */
  private static int nextModuleId = 1;

  public DumpObjectNames(String license, String licenseKey,
                         String mibFileDir, String cache)
  {
    // Boolean.valueOf yields true only for "true" in any letter case; any other text, including
    // null, disables the cache.
    this.useCache = Boolean.valueOf(cache).booleanValue();
    manager = new SMIRepositoryManager(license,licenseKey);
    this.mibFileDir = mibFileDir;
  }

  public void run() {
    File dir = new File(mibFileDir);
    Vector files = DumpObjectNames.getSubtree(dir);
    Vector modules = new Vector();
    Vector filesWithModules = new Vector();
    for (Enumeration e = files.elements(); e.hasMoreElements(); ) {
      File file = (File)e.nextElement();
      try {
        // A file that fails here is reported and skipped, so none of its modules get an entry in
        // moduleFiles.
        IModuleInfo[] minfos = manager.getModuleInfo(file);
        for (int i=0; i<minfos.length; i++) {
          modules.addElement(minfos[i]);
          // store location for later import of any module
          moduleFiles.put(minfos[i].getModuleName(),file);
        }
        filesWithModules.addElement(file);
      }
      catch (Exception ex) {
        System.err.println("Error in file " + file.getPath() + ": " +
                           ex.toString());
      }
    }
    // Now sort modules by their imports
    IModuleInfo[] minfos = new IModuleInfo[modules.size()];
    modules.copyInto(minfos);
    IModuleInfoSorter sorter = new IModuleInfoSorter(minfos);
    // An unresolved import does not stop the run; processing goes on with whatever order
    // getSortedList returns.
    if (!sorter.sort()) {
      System.err.println("Could not resolve all imports!");
    }
    IModuleInfo[] sortedModuleList = sorter.getSortedList();

    SMIRepository rep = new SMIRepository();

    for (int i=0; i<sortedModuleList.length; i++) {
      try {
        // get file from it
        File file = (File)moduleFiles.get(sortedModuleList[i].getModuleName());
        // Modules without a recorded file cannot be read and are skipped.
        if (file == null) {
          continue;
        }
        FileInputStream is = new FileInputStream(file);
        IModule[] mods;
        try {
          mods = manager.getModules(is,this);
        }
        finally {
          // The stream is closed even when parsing throws, and the exception still reaches the
          // catch clauses below.
          is.close();
        }
        for (int j=0; j<mods.length; j++) {
          // Cache all modules for import (only if cache is enabled)
          if (useCache) {
            moduleCache.put(mods[j].getModuleName(),mods[j]);
          }
          // Add all module definitions to SMIRepository
          rep.addObject(mods[j]);
          for (Enumeration oe = mods[j].objects(); oe.hasMoreElements(); ) {
            rep.addObject((IObject) oe.nextElement());
          }
        }
        // Finally, sort objects to analyze index dependencies
        rep.structureChanged();
      }
      catch (SMIParseException ex) {
        System.out.println("Errors of "+sortedModuleList[i].getModuleName() +
                           ":");
        // Without an error list, one message is printed; otherwise each nested error is numbered
        // from #1.
        if ((ex.getErrorList() == null) || (ex.getErrorList().size() <= 0)) {
          System.out.println(manager.getErrorText(ex));
        }
        else {
          for (int j=0; j<ex.getErrorList().size(); j++) {
            SMIParseException e = (SMIParseException)ex.getErrorList().get(j);
            System.out.println("#"+(j+1)+": "+manager.getErrorText(e));
          }
        }
      }
      catch (Exception ex) {
        System.out.println(ex.getMessage());
        ex.printStackTrace();
      }
    }
    // Print out all resolved object names
    printRepository(rep);
  }

  private static void printRepository(IRepository rep) {
    try {
      // The returned Vector holds the class OID at index 0 and the instance suffix at index 1; any
      // failure here only prints the notice below.
      Vector oid = rep.getObjectClassOID("sysDescr.0");
      System.out.println("Resolved OID 'sysDescr.0': class=" +
                         oid.elementAt(0) + ", instance suffix=" +
                         oid.elementAt(1));
    }
    catch (Exception ex) {
      System.out.println("MIB modules do not include sysDescr.0!");
    }

    for (Enumeration e = rep.objects(); e.hasMoreElements(); ) {
      IObject o = (IObject) e.nextElement();
      System.out.println(o.getName() + " = " + o.getPrintableOid());
    }
  }

  @Override
  public Integer createModuleID(String moduleName) {
    // Post-increment returns the current value before advancing, so the calls return 1, 2, 3 and
    // so on.
    return new Integer(nextModuleId++);
  }

  /**
   * Nothing is released, so IDs are never reused and the counter only grows.
   */
  @Override
  public void freeModuleID(Integer moduleID, String moduleName) {
  }

  @Override
  public void importModule(ImportModuleEvent e) {
    // With caching on, a module not yet cached leaves the event untouched; the file is not read as
    // a fallback.
    if (useCache) {
      IModule mod = (IModule)moduleCache.get(e.getModuleName());
      if (mod != null) {
        IObject[] objects = new IObject[mod.getObjectsVector().size()];
        mod.getObjectsVector().copyInto(objects);
        e.setObjects(objects);
      }
    }
    else {
      File file = (File)moduleFiles.get(e.getModuleName());
      if (file != null) {
        try {
          FileInputStream is = new FileInputStream(file);
          IModule[] mods;
          try {
            // Passing this again means imports nested inside the reparsed file are resolved by
            // this same method.
            mods = manager.getModules(is,this);
          }
          finally {
            is.close();
          }
          for (int i=0; i<mods.length; i++) {
            // A file can hold several modules; only the objects of the requested one are handed to
            // the event.
            if (mods[i].getModuleName().equals(e.getModuleName())) {
              IObject[] objs = new IObject[mods[i].size()];
              mods[i].getObjectsVector().copyInto(objs);
              e.setObjects(objs);
              break;
            }
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Collects the directory's own files first, then recurses into each subdirectory depth-first;
   * any argument that is not a directory gives an empty Vector.
   */
  public static Vector getSubtree(File dir) {
    if (dir.isDirectory()) {
      File[] files = dir.listFiles(new FileFilter() {
        @Override
        public final boolean accept(File file) {
          if (!file.isDirectory()) {
            return true;
          }
          return false;
        }
      });
      File[] subdirs = dir.listFiles(new FileFilter() {
        @Override
        public final boolean accept(File file) {
          return (file.isDirectory() ? true : false);
        }
      });

      Vector subtree = new Vector(files.length,10);
      for (int i=0; i<files.length; i++) {
        subtree.addElement(files[i]);
      }
      for (int j=0; j<subdirs.length; j++) {
        subtree.addAll(getSubtree(subdirs[j]));
      }
      return subtree;
    }
    else {
      return new Vector();
    }
  }

  public static void main(String[] args) {
    // All four arguments are required; with fewer, the usage text is printed and the process exits
    // with status 1.
    if (args.length < 4) {
      System.out.println("Usage: DumpObjectNames <license> <licenseKey> <mibFileDir> <useCache>");
      System.out.println("where: <useCache>   is \"true\" or \"false\"");
      System.out.println("       <mibFileDir> is a directory containing SMIv1/v2 MIB files.");
      System.exit(1);
    }
    DumpObjectNames dumper = new DumpObjectNames(args[0],args[1],args[2],args[3]);
    dumper.run();
  }
}
