package com.talvador.smi.examples;

import com.talvador.smi.CompilationResult;
import com.talvador.smi.NamedInputStream;
import com.talvador.smi.SmiError;
import com.talvador.smi.SmiManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * The example of the README: compiles a MIB file into a repository directory with a
 * <code>SmiManager</code> without licence key, loads it, and prints each given OID in every
 * <code>OIDFormat</code> and the given value formatted with the MIB's syntax and display hint.
 * <p>
 * Usage: <code>ReadmeExample &lt;repositoryDir&gt; &lt;mibFile&gt; [&lt;oid&gt; &lt;value&gt;]...</code>
 */
public class ReadmeExample {

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("Usage: ReadmeExample <repositoryDir> <mibFile> [<oid> <value>]...");
      System.exit(2);
    }
    File directory = new File(args[0]);
    directory.mkdirs();
    SmiManager smiManager = new SmiManager(null, directory);
    // the MIB's display hints instead of plain text for every octet string
    smiManager.setOctetStringDisplayHint(SmiManager.OctetStringDefaultFormat.MIB);
    try (FileInputStream in = new FileInputStream(args[1])) {
      List<CompilationResult> results = smiManager.compile(new NamedInputStream[] {
          new NamedInputStream(in, args[1], NamedInputStream.ZipFormat.none) }, null,
          true, true, false);
      for (CompilationResult result : results) {
        if (result.isSuccess()) {
          System.out.println("Compiled " + result.getModuleNames() + " into " + directory);
        }
        else {
          for (SmiError error : result.getSmiErrorList()) {
            System.out.println(error.getText());
          }
          System.exit(1);
        }
      }
    }
    for (int i = 2; i + 1 < args.length; i += 2) {
      OID oid = new OID(smiManager.parse(args[i]));
      System.out.println(args[i] + ":");
      for (SmiManager.OIDFormat format : SmiManager.OIDFormat.values()) {
        smiManager.setOidFormat(format);
        System.out.printf("  %-36s %s%n", format, smiManager.format(oid.getValue()));
      }
      smiManager.setOidFormat(SmiManager.OIDFormat.ObjectNameAndDecodedIndex4RoundTrip);
      Variable value = smiManager.parse(oid, args[i + 1]);
      System.out.println("  value: " + ((value == null) ? "cannot parse '" + args[i + 1] + "'" :
          smiManager.format(oid, value, true)));
    }
  }
}
