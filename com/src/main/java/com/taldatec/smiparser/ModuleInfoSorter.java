/*
 * Orders modules so that each one comes after the modules it imports, and reports the modules that
 * cannot be placed. The constructor takes the modules to order. setPool and setBackupPool can
 * supply names that count as available before sort runs. sort moves modules from the failed list
 * to the sorted list in repeated passes, adds each placed module to the pool, and then records
 * imports that nothing could satisfy. getSortedList, getFailedList and getMissingModules read the
 * results of the last sort.
 */
package com.taldatec.smiparser;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ModuleInfoSorter {

    private ModuleInfo[] modules = new ModuleInfo[0];
    private Vector sortedList = new Vector();
    private Vector failedList = new Vector();
    private HashSet missingModules = new HashSet();
    /**
     * Maps a module name to its ModuleInfo for everything counted as available. sort adds each
     * module it places here, so a second sort without resetPool or setPool starts with those
     * modules already present.
     */
    private Hashtable pool = null;
    /**
     * Holds bare names that satisfy imports only during a retry pass of sort. They never enter the
     * pool or the sorted list.
     */
    private HashSet backupPool = null;

    public ModuleInfoSorter(ModuleInfo[] list) {
        modules = list;
        resetPool();
    }

    /**
     * Determines the set of modules out of <code>list1</code> minus module out of <code>list2</code>.
     *
     */
    public static ModuleInfo[] difference(ModuleInfo[] list1, ModuleInfo[] list2) {
        // Keeps the order of list1 and any duplicates in it, and compares only by moduleName with
        // a nested scan; for example, names [A,B,C] minus [B] gives [A,C].
        Vector diff = new Vector(list1.length);
        boolean found;
        for (int i=0; i<list1.length; i++) {
            found = false;
            for (int j=0; j<list2.length; j++) {
                if (list1[i].moduleName.equals(list2[j].moduleName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                diff.add(list1[i]);
            }
        }
        ModuleInfo[] result = new ModuleInfo[diff.size()];
        diff.copyInto(result);
        return result;
    }

    public void setPool(ModuleInfo[] newPool) {
        // Replaces any earlier pool rather than merging with it. The capacity leaves room for the
        // modules that sort adds later.
        pool = new Hashtable(modules.length+newPool.length);
        for (int i=0; i<newPool.length; i++) {
            pool.put(newPool[i].moduleName, newPool[i]);
        }
    }

    public void resetPool() {
        pool = new Hashtable(modules.length+1);
    }

    public void setBackupPool(String[] newPool) {
        backupPool = new HashSet(Arrays.asList(newPool));
    }

    public boolean sort() {
        // Every module starts as failed; a module leaves this list only when a pass finds all its
        // imports available.
        failedList = new Vector(modules.length);
        int i;
        for (i=0; i<modules.length; i++) {
            failedList.add(modules[i]);
        }
        sortedList = new Vector(modules.length);
        missingModules = new HashSet();
        ModuleInfo mi;
        int j;
        boolean added = true;
        boolean useBackup = false;
        // Placing a module can unblock others, so passes repeat while one adds something. Example:
        // A imports B and B imports nothing; pass one skips A, places B, then pass two places A,
        // giving [B, A].
        while (added && (failedList.size() > 0)) {
            added = false;
            // go through failed list to find an entry where all IMPORTS are in the pool
            Iterator it = failedList.iterator();
            while (it.hasNext()) {
                mi = (ModuleInfo) it.next();
                boolean ok = true;
                for (j=0; j<mi.getImports().length; j++) {
                    if (pool.get(mi.getImports()[j]) == null) {
                        // import not in pool
                        if (!useBackup || (useBackup && !backupPool.contains(mi.getImports()[j]))) {
                            ok = false;
                            break;
                        }
                    }
                }
                if (ok) {
                    // add to output list
                    added = true;
                    it.remove();
                    pool.put(mi.moduleName, mi);
                    sortedList.add(mi);
                }
            }
            // After a strict pass places nothing, one pass runs that accepts backup names. Any
            // later pass is strict again, and a backup pass that places nothing ends the loop.
            if (!added && (backupPool != null) && !useBackup) {
                // try again considering the backup pool
                useBackup = true;
                added = true;
            }
            else {
                useBackup = false;
            }
        }
        // index the failed modules by name
        Hashtable missing = new Hashtable(failedList.size()+1);
        Enumeration en = failedList.elements();
        while (en.hasMoreElements()) {
            mi = (ModuleInfo) en.nextElement();
            missing.put(mi.moduleName, mi);
        }
        // imports that are neither placed nor among the failed modules are missing
        for (en = failedList.elements(); en.hasMoreElements(); ) {
            mi = (ModuleInfo) en.nextElement();
            for (j=0; j<mi.getImports().length; j++) {
                if ((pool.get(mi.getImports()[j]) == null) && (missing.get(mi.getImports()[j]) == null)) {
                    missingModules.add(mi.getImports()[j]);
                }
            }
        }

        // True only when every module was placed.
        if (failedList.size() == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    public ModuleInfo[] getSortedList() {
        ModuleInfo[] result = new ModuleInfo[sortedList.size()];
        sortedList.copyInto(result);
        return result;
    }

    public ModuleInfo[] getFailedList() {
        ModuleInfo[] result = new ModuleInfo[failedList.size()];
        failedList.copyInto(result);
        return result;
    }

    public String[] getMissingModules() {
        // The order follows HashSet iteration and is unspecified.
        Object[] missingSet = missingModules.toArray();
        String[] missing = new String[missingSet.length];
        for (int i=0; i<missingSet.length; i++) {
            missing[i] = missingSet[i].toString();
        }
        return missing;
    }

}
