package com.taldatec.smiparser;

import com.taldatec.smi.IModuleInfo;
import com.objectspace.jgl.OrderedMap;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;

/**
 * This class stores temporary information about a specific MIB module
 * which is used by the Parser to work on imports and such.
 *
 */
public class ModuleInfo implements IModuleInfo {
  public String moduleName;
  // File of the read module
  public File path = null;

  /**
   * Both key and value are the imported module name, so an import is looked up by name.
   */
  public OrderedMap /*String*/ imp;

  // User object can be used to store infos for later processing
  public Object userObject = null;
  /**
   * Null when no date has been set.
   */
  private Date lastUpdated;

  /**
   * Constructs a ModuleInfo object from a given module name.
   *
   * @param moduleName Name of module.
   */
  public ModuleInfo(String moduleName) {
    this.imp = new OrderedMap();
    this.moduleName = moduleName;
  }

  /**
   * Constructs a ModuleInfo object from a given module name and an imports list.
   *
   * @param moduleName Name of module.
   * @param imports the modulename(s) which import(s) is/are needed by this module
   */
  public ModuleInfo(String moduleName, String[] imports) {
    this.imp = new OrderedMap();
    this.moduleName = moduleName;
    if (imports != null) {
      for (int i = 0; i < imports.length; i++) {
        // Each import name is stored as both key and value, the same as addImport.
        imp.put(imports[i], imports[i]);
      }
    }
  }

  /**
   * Constructs a ModuleInfo object from a given module name, an imports list and a lastUpdate date.
   *
   * @param moduleName Name of module.
   * @param imports the modulename(s) which import(s) is/are needed by this module
   * @param lastUpdated a date from SMIv2 LAST-UPDATED field.
   */
  public ModuleInfo(String moduleName, String[] imports, Date lastUpdated) {
    this(moduleName,imports);
    this.lastUpdated = lastUpdated;
  }


  @Override
  public String getModuleName() {
    return moduleName;
  }

  public void resetImports(){
    imp.clear();
  }

  @Override
  public String[] getImports() {
    // The array is sized from the map, and its order follows the map's enumeration.
    String[] names = new String[imp.size()];
    int index = 0;
    for (Enumeration e = imp.elements(); e.hasMoreElements(); index++) {
      names[index] = (String)e.nextElement();
    }
    return names;
  }

  @Override
  public boolean hasImports() {
    if (imp.size() > 0) {
      return true;
    }
    return false;
  }

  public boolean importsFrom(String moduleName) {
    // Returns false only when the name was never added.
    if (imp.get(moduleName) != null) {
      return true;
    }
    return false;
  }

  public Enumeration imports() {
    return imp.elements();
  }

  /**
   * Adds the name of another module to the list of imports <code>imp</code>.
   *
   * @param source The name of another MIB module.
   */
  public void addImport(String source) {
    imp.put(source, source);
  }

  public String getImportList() {
    Enumeration imports = imports();
    StringBuffer sbuf = new StringBuffer();
    boolean first = true;
    // For example, imports A and B give "A, B"; no imports give an empty string.
    while (imports.hasMoreElements()) {
      if (first) {
        first = false;
      }
      else {
        sbuf.append(", ");
      }
      sbuf.append((String)imports.nextElement());
    }
    return sbuf.toString();
  }

  public void setLastUpdated(Date lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public Date getLastUpdated() {
    return lastUpdated;
  }


  @Override
  public String toString() {
    return moduleName;
  }

}
