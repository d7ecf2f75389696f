/*
 * Checks how modules are put in an order where each comes after the modules it imports. One path
 * is the static sortModulesByImports on a list of MIBModules. The other is sorter instances, which
 * also report failed and missing modules and accept a pool or a backup pool of modules that count
 * as present.
 */
package com.taldatec.smiparser;

import static org.junit.jupiter.api.Assertions.*;

import com.taldatec.mib.MIBImport;
import com.taldatec.mib.MIBModule;
import com.taldatec.smi.IModuleInfo;
import com.taldatec.smi.IModuleInfoSorter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class ModuleInfoSorterTest {

  private static MIBModule module(String name, String... imports) {
    // The hash of the name serves as module ID; each import carries the single symbol x, and only
    // its source module name is used.
    MIBModule m = new MIBModule(name, name.hashCode());
    for (String i : imports) {
      m.addImport(new MIBImport(i, new Vector<String>(Arrays.asList("x")), null));
    }
    return m;
  }

  private static List<String> names(Object[] infos) {
    List<String> l = new ArrayList<String>();
    for (Object o : infos) {
      l.add(o instanceof MIBModule ? ((MIBModule) o).getModuleName() : ((IModuleInfo) o).getModuleName());
    }
    return l;
  }

  @Test
  void modulesSortedByImports() {
    // C imports B and A, B imports A and the absent SNMPv2-SMI, D and E import each other
    List<MIBModule> modules = List.of(module("C", "B", "A"), module("E", "D"), module("B", "A", "SNMPv2-SMI"),
                                      module("D", "E"), module("A"));
    // The static sort keeps the cycle instead of dropping it: E and D come last, E first as in the
    // input, and the absent SNMPv2-SMI does not hold B back.
    Vector sorted = IModuleInfoSorter.sortModulesByImports(modules);
    assertEquals(List.of("A", "B", "C", "E", "D"), names(sorted.toArray()));

    IModuleInfo[] infos = new IModuleInfo[modules.size()];
    for (int i = 0; i < infos.length; i++) {
      infos[i] = new ModuleInfo(modules.get(i).getModuleName(), modules.get(i).getImportSources());
    }
    IModuleInfoSorter sorter = new IModuleInfoSorter(infos);
    // The instance sort fails and places only A: B needs SNMPv2-SMI, which is neither listed nor
    // pooled, C needs B, and D and E wait on each other; the failed list keeps the input order.
    assertFalse(sorter.sort());
    // B misses SNMPv2-SMI, so C fails with it; D and E form a cycle
    assertEquals(List.of("A"), names(sorter.getSortedList()));
    assertEquals(List.of("C", "E", "B", "D"), names(sorter.getFailedList()));
    assertEquals(List.of("SNMPv2-SMI"), Arrays.asList(sorter.getMissingModules()));

    // With SNMPv2-SMI in the pool, B and then C can be placed, the cycle still fails, and no
    // module is missing.
    sorter.setPool(new IModuleInfo[] { new ModuleInfo("SNMPv2-SMI") });
    assertFalse(sorter.sort());
    assertEquals(List.of("A", "B", "C"), names(sorter.getSortedList()));
    assertEquals(List.of("E", "D"), names(sorter.getFailedList()));
    assertEquals(0, sorter.getMissingModules().length);

    ModuleInfoSorter s = new ModuleInfoSorter(new ModuleInfo[] {
        new ModuleInfo("D", new String[] { "E" }), new ModuleInfo("E", new String[] { "D" }) });
    // A backup pool of names lets D's import of E count as satisfied, so D goes first and E
    // follows.
    s.setBackupPool(new String[] { "E" });
    assertTrue(s.sort());
    assertEquals(List.of("D", "E"), names(s.getSortedList()));
  }
}
