package com.taldatec.smi.event;

import com.taldatec.smi.IObject;

import java.util.EventObject;

/**
 * A request of the parser for the objects of an imported module. The
 * objects stay <code>null</code> if no listener knows the module.
 */
public class ImportModuleEvent extends EventObject {

  private static final long serialVersionUID = 1000L;

  private String moduleName;
  private transient IObject[] objects;

  public ImportModuleEvent(Object source, String moduleName) {
    super(source);
    this.moduleName = moduleName;
  }

  public String getModuleName() {
    return moduleName;
  }

  public IObject[] getObjects() {
    return objects;
  }

  public void setObjects(IObject[] objects) {
    this.objects = objects;
  }
}
