package com.taldatec.repository;

import com.taldatec.mib.MIBModule;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBRepository;
import com.taldatec.smi.event.ImportModuleEvent;
import com.taldatec.smi.event.ImportModuleListener;

import java.util.Enumeration;

/**
 * The <code>MIBRepositoryImporter</code> implements import of modules from a
 * <code>MIBRepository</code> into another one.
 * Assuming that there are 2 repository <code>a</code> and <code>b</code>, and
 * the module <code>FOO</code> should be imported from <code>b</code> into
 * <code>a</code> that would look like this:
 * <pre>
 * a.addImportModuleListener(new MIBRepositoryImporter(b, true));
 * a.load("LNX-MIB");
 * a.load("FOO");
 * </pre>
 * Optionally but as show in the example above, by default, the importer clones
 * all imported entities by default as there is no means to determine, whether
 * the MIB object is already used in another module (to avoid that the status
 * of the MIB object is clobbered with the status of the import MIB object).
 */
public class MIBRepositoryImporter
    implements ImportModuleListener
{
    private MIBRepository repository;
    private int lastModuleID = -1;
    private boolean cloneObjects = true;

    public MIBRepositoryImporter(MIBRepository rep)
    {
        super();
        this.repository = rep;
    }


    public MIBRepositoryImporter(MIBRepository rep, boolean cloneObjects)
    {
        this(rep);
        this.cloneObjects = cloneObjects;
    }

    /**
     * is part of the ImportModuleListener interface.
     * @param moduleName String
     * @return Integer the ID of the module if it has already been loaded, 
     * otherwise a newly generated module ID.
     * @see com.taldatec.smi.event.ImportModuleListener#createModuleID(java.lang.String)
     */
    public Integer createModuleID(String moduleName)
    {
        MIBModule module;
        // An already loaded module keeps its existing ID so objects imported again refer to the
        // same module.
        if ((module = repository.getModule(moduleName)) != null) {
            return module.getModuleID();
        }
        return new Integer(nextModuleID());
    }

    /**
     * Generates a module ID greater than any module ID in the repository.
     * @return int
     */
    private synchronized int nextModuleID()
    {
        // The highest existing ID is searched only on the first call; later calls just count on
        // from the cached value. Example: IDs 3 and 7 give 8, then 9.
        if (lastModuleID < 0) {
            MIBModule module;
            Integer moduleID;
            Enumeration modules = repository.getModulesSortedByName();
            while (modules.hasMoreElements()) {
                module = (MIBModule) modules.nextElement();
                // Modules without an ID are skipped; with no IDs at all the first generated ID is
                // 0.
                if ( ((moduleID = module.getModuleID()) != null) 
                		&& 
                	 (moduleID.intValue() > lastModuleID)) {
                    lastModuleID = moduleID.intValue();
                }
            }
        }
        return ++lastModuleID;
    }

    /* (non-Javadoc)
     * @see com.taldatec.smi.event.ImportModuleListener#freeModuleID(java.lang.Integer, java.lang.String)
     */
    public void freeModuleID(Integer moduleID, String moduleName)
    {
        // nothing to do here
    }

    /**
     * Part of the ImportModuleListener interface. If a module with name
     * <code>moduleName</code> is managed by this repository, the objects
     * belonging to this module are imported.
     * @param event ImportModuleEvent
     *
     * @see com.taldatec.smi.event.ImportModuleListener#importModule(com.taldatec.smi.event.ImportModuleEvent)
     */
    public void importModule(ImportModuleEvent event)
    {
        String moduleName = event.getModuleName();
        MIBModule module;
        if ((module = repository.getModule(moduleName)) != null) 
        {
            MIBObject[] objects = module.getObjects();
            // Each array slot is replaced by a clone so that the objects handed to the event are
            // not shared with the source repository.
            if (cloneObjects) {
                for (int i=0; i<objects.length; i++) {
                	objects[i] = objects[i].getClone();
                }
            }
            event.setObjects(objects);
        }
    }

}
