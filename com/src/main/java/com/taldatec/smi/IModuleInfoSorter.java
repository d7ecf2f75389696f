/*
 * Adapts module descriptions to the parser's dependency sorter by copying each module's name and
 * import list into new ModuleInfo entries, then forwards sort, result and pool calls to one
 * wrapped sorter. The static sortModulesByImports handles IModule lists: it keeps each original
 * module in the entry's userObject and puts every import not found among the given names into the
 * sorter's pool as an entry without imports. It then sorts and returns the original modules rather
 * than the ModuleInfo copies.
 */
package com.taldatec.smi;

import com.taldatec.smiparser.ModuleInfo;
import com.taldatec.smiparser.ModuleInfoSorter;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class IModuleInfoSorter {
    /**
     * Created once by the constructor; every instance method delegates to it, so all calls share
     * its pool and its results.
     */
    private ModuleInfoSorter sorter = null;

    public IModuleInfoSorter(IModuleInfo[] list) {
        ModuleInfo[] array = new ModuleInfo[list.length];
        for(int i=0;i<array.length;i++) {
            array[i] = new ModuleInfo(list[i].getModuleName(),
                                      list[i].getImports());
        }
        sorter = new ModuleInfoSorter(array);
        sorter.resetPool();
    }

    public boolean sort() { return sorter.sort();}
    public IModuleInfo[] getSortedList() { return sorter.getSortedList();}
    public IModuleInfo[] getFailedList() { return sorter.getFailedList();}

    public String[] getMissingModules() { return sorter.getMissingModules();}

    /**
     * Like the constructor, only the name and imports of each pool entry are copied.
     */
    public void setPool(IModuleInfo[] poolList) {
        ModuleInfo[] pool = new ModuleInfo[poolList.length];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new ModuleInfo(poolList[i].getModuleName(), poolList[i].getImports());
        }
        sorter.setPool(pool);
    }
    public void resetPool() { sorter.resetPool();}

    public static Vector sortModulesByImports(List modules) {
        Vector sortedModules = new Vector(modules.size()+1);
        ModuleInfo[] sortModules = new ModuleInfo[modules.size()];
        ModuleInfo moduleInfo;
        Hashtable map = new Hashtable(sortModules.length);
        int i=0;
        for(Iterator it = modules.iterator(); it.hasNext(); ) {
            IModule module = (IModule)it.next();
            moduleInfo = new ModuleInfo(module.getModuleName(),
                                        module.getImportSources());
            // Kept so that the sorter's results, which are ModuleInfo entries, can be mapped back
            // to the caller's IModule objects below.
            moduleInfo.userObject = module;
            // add module info to array
            sortModules[i++] = moduleInfo;
            // add to map
            map.put(module.getModuleName(), module);
        }
        // add missing modules to pool
        Vector missingModules = new Vector();
        for (int j=0; j<sortModules.length; j++) {
            String[] imports = sortModules[j].getImports();
            for (int k=0; k<imports.length; k++) {
                // The map is keyed by module name, so an import counts as missing only when no
                // given module has that exact name; with modules A and B where A imports B and X,
                // only X goes to the pool.
                if (map.get(imports[k]) == null) {
                    missingModules.add(new ModuleInfo(imports[k], new String[0]));
                }
            }
        }
        ModuleInfoSorter sorter = new ModuleInfoSorter(sortModules);
        ModuleInfo[] whitePool = new ModuleInfo[missingModules.size()];
        missingModules.toArray(whitePool);
        sorter.setPool(whitePool);
        // The boolean result of sort() is not checked; both the sorted and the failed lists are
        // read either way.
        sorter.sort();
        ModuleInfo[] sorted = sorter.getSortedList();
        for (int j=0; j<sorted.length; j++) {
            sortedModules.add(sorted[j].userObject);
        }
        // Failed entries are appended after the sorted ones, so the returned Vector holds the
        // successfully ordered modules first and the rest at the end.
        sorted = sorter.getFailedList();
        for (int j=0; j<sorted.length; j++) {
            sortedModules.add(sorted[j].userObject);
        }
        return sortedModules;
    }
}
