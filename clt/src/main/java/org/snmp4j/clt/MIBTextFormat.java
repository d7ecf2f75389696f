/*
 * Converts between SNMP OIDs and values and their MIB-based text, using a repository filled from a
 * repository manager. Modules are chosen by regular expressions, loaded and then added to the
 * shared repository, optionally across a thread pool. The oidFormat mode steers both directions:
 * format renders an OID as numbers, as a name with numeric index, or as a name with decoded index
 * values, and parse(String) turns such text back into sub-identifiers, loading a named module on
 * demand. Decoded index text is split on dots outside quotes, each part is converted by its
 * column's ValueConverter, and the per-table converter arrays are cached on the row object.
 */
package org.snmp4j.clt;

import com.taldatec.mib.IndexStruct;
import com.taldatec.mib.MIBModule;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBObjectType;
import com.taldatec.mib.MIBRepository;
import com.taldatec.mib.MIBTextualConvention;
import com.taldatec.mib.ObjectID;
import com.taldatec.mib.ObjectIDFormatException;
import com.taldatec.repository.RepositoryManager;
import com.taldatec.snmp.IndexConverter.StringFormat;
import com.taldatec.snmp.ValueConverter;
import com.objectspace.jgl.Pair;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.snmp4j.SNMP4JSettings;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.OIDTextFormat;
import org.snmp4j.util.SimpleOIDTextFormat;
import org.snmp4j.util.VariableTextFormat;

/**
 * {@link MIBTextFormat} is an implementation of the {@link VariableTextFormat} interface
 * providing text support for variable bindings supported by the MIB resource of an {@link MIBRepository}
 * instance. This class uses {@link org.snmp4j.clt.MIBTextFormat.OIDFormat#ObjectNameAndDecodedIndex4RoundTrip}
 * by default for converting OIDs to strings but can also parse decoded indices.
 *
 */
public class MIBTextFormat implements OIDTextFormat, VariableTextFormat {

  public enum OIDFormat {
    Numbers,
    ObjectNameNumIndex,
    ObjectNameAndDecodedIndex,
    ObjectNameAndDecodedIndex4RoundTrip;
  }

  private final RepositoryManager repositoryManager;
  private final MIBRepository repository;
  private final PrintStream out;
  private OIDFormat oidFormat = OIDFormat.ObjectNameAndDecodedIndex4RoundTrip;
  /**
   * Quote marks and escapes for string index values in round-trip output; a single-quoted value is
   * encoded without a length sub-identifier and a double-quoted one with it, matching how
   * appendIndexes reads them back.
   */
  public static char oidFixedLengthStringQuote = '\'';
  public static char oidVariableLengthStringQuote = '"';
  public static String oidFixedLengthStringQuoteEscapeSequence = "\\\'";
  public static String oidVariableLengthStringQuoteEscapeSequence = "\\\"";
  private char escapeChar = '\\';
  /**
   * The constructor replaces this processor-count default with its own argument, raised to at
   * least one.
   */
  private int threadCount = Runtime.getRuntime().availableProcessors();

  public MIBTextFormat(RepositoryManager repositoryManager,
                       MIBRepository repository,
                       String[] modules,
                       PrintStream out,
                       int threadCount) {
    this.repositoryManager = repositoryManager;
    this.repository = repository;
    this.out = out;
    this.threadCount = Math.max(threadCount, 1);
    // Without a repository manager no module is loaded here, and any later attempt to load a
    // module by name fails.
    if (repositoryManager != null) {
      loadModules(modules);
    }
  }

  public void loadModules(String[] modules) {
    String[] moduleNames;
    try {
      moduleNames = repositoryManager.getModuleNames();
    }
    catch (IOException e) {
      throw new RuntimeException("Error loading modules", e);
    }
    List loadableModules = new ArrayList();
    // Each entry is a regular expression that must match a whole module name, so "IF-.*" picks
    // IF-MIB but not MY-IF-MIB; a name matching several patterns is listed once per match.
    for (String v : modules) {
      Pattern p = Pattern.compile(v);
      for (String s : moduleNames) {
        Matcher m = p.matcher(s);
        if (m.matches()) {
          loadableModules.add(s);
        }
      }
    }
    loadModules((String[])loadableModules.toArray(new String[0]), threadCount, true);
    // Signals the repository only after every selected module has been added.
    repository.structureChanged();
  }

  public boolean[] loadModules(String[] moduleNames, int threadCount, boolean retainImports) {
    // Runs sequentially when only one thread is allowed or at most one module is given; otherwise
    // the pool never has more threads than modules.
    int threads = Math.min(moduleNames.length, threadCount);
    HashSet<String> loadedModuleNames = new HashSet<String>();
    if (threads <= 1) {
      boolean[] loadedModule = new boolean[moduleNames.length];
      for (int i=0; i<moduleNames.length; i++) {
        MIBModule module = loadModule(repositoryManager, moduleNames[i]);
        loadedModule[i] = addModule(repositoryManager, repository, loadedModuleNames, module, retainImports);
      }
      return loadedModule;
    }
    else {
      ExecutorService executor = Executors.newFixedThreadPool(threads, SNMP4JSettings.getThreadFactory());
      List<Callable<MIBModule>> loadTasks = new ArrayList<Callable<MIBModule>>();
      for (final String moduleName : moduleNames) {
        loadTasks.add(
          new Callable<MIBModule>() {
            public MIBModule call() {
              return loadModule(repositoryManager, moduleName);
            }
          }
        );
      }
      MIBModule[] modules = new MIBModule[moduleNames.length];
      try {
        // Loading finishes for all modules before any is added; invokeAll returns the futures in
        // task order, so modules[i] and loadedModule[i] line up with moduleNames[i].
        List<Future<MIBModule>> results = executor.invokeAll(loadTasks);
        for (int i=0; i<results.size(); i++) {
          modules[i] = results.get(i).get();
        }
      }
      catch (ExecutionException | InterruptedException e) {
        // A failed or interrupted load shuts the pool down before the exception is rethrown,
        // because the finally block below covers only the add phase.
        executor.shutdown();
        throw new RuntimeException("Error loading modules", e);
      }
      boolean[] loadedModule = new boolean[moduleNames.length];
      try {
        List<Callable<Boolean>> addTasks = new ArrayList<Callable<Boolean>>();
        for (final MIBModule aMib : modules) {
          addTasks.add(
            new Callable<Boolean>() {
              public Boolean call() {
                return addModule(repositoryManager, repository, loadedModuleNames, aMib, retainImports);
              }
            }
          );
        }
        List<Future<Boolean>> results = executor.invokeAll(addTasks);
        for (int i=0; i<results.size(); i++) {
          loadedModule[i] = results.get(i).get();
        }
      }
      catch (ExecutionException|InterruptedException e) {
        throw new RuntimeException("Error loading modules", e);
      }
      finally {
        executor.shutdown();
      }
      return loadedModule;
    }
  }
  private static MIBModule loadModule(RepositoryManager repositoryManager, String moduleName) {
    try {
      // An I/O failure yields null, which addModule then reports as false for that module.
      return repositoryManager.getModule(moduleName, true);
    } catch (IOException ex) {
    }
    return null;
  }

  private static boolean addModule(
          RepositoryManager repositoryManager,
          MIBRepository repository,
          HashSet<String> loadedModuleNames,
          MIBModule module,
          boolean retainImports)
  {
    if (module != null) {
      HashMap imp2id = new HashMap();
      try {
        // Imported objects are added first, then the module itself, then its own objects; the
        // result is true only if none of these steps throws an I/O error.
        repository.addAllObjects(repositoryManager.getImportedObjects
                (module.getModuleName()));
        repository.addObject(module);
        repository.addAllObjects(module.getObjects());
        repository.addImportedModuleIDsInverse(imp2id);
        loadedModuleNames.add(module.getModuleName());
        return true;
      }
      catch (IOException e) {

      }
    }
    return false;
  }

  public String format(OID oid, Variable variable, boolean includeOID) {
    StringBuffer sb = new StringBuffer();
    if (includeOID) {
      sb.append(format(oid.getValue()));
      sb.append(" = ");
    }
    MIBObjectType mibObjectType = null;
    ValueConverter converter = null;
    // A converter built from the MIB object's effective syntax and display hint is used when the
    // OID is known; otherwise one is chosen from the value's Java class.
    if ((mibObjectType = repository.getObjectType(new ObjectID(oid.getValue()))) != null) {
      MIBTextualConvention tc = repository.getEffectiveSyntax(mibObjectType.getSyntax());
      converter =
              new ValueConverter(mibObjectType, tc.getSyntax(), tc.getDisplayHint());
    }
    else {
      converter = new ValueConverter(variable.getClass());
    }
    Object tvalue = converter.toNative(variable,true);
    // When the converter produces no native form, the value's own toString is printed instead.
    if (null != tvalue) {
      sb.append(tvalue.toString());
    }
    else {
      sb.append(variable.toString());
    }
    // Units declared for the object are appended after a space with their quotes removed, e.g. a
    // units clause "seconds" adds " seconds".
    if ((mibObjectType != null) && (mibObjectType.hasUnits())) {
      sb.append(' ');
      sb.append(MIBObject.getUnquotedString(mibObjectType.getUnits()));
    }
    return sb.toString();
  }

  /**
   * Parses a variable binding from a string.
   *
   * @param s a string
   * @return always <code>null</code>.
   */
  @Override
  public VariableBinding parseVariableBinding(String s) {
    return null;
  }

  public Variable parse(int typeID, String value) {
    return null;
  }

  /**
   * Parses a variable value using SMI rules.
   *
   * @param oid   the corresponding OID
   * @param value a string representation of the value
   * @return an SMI variable created from the specified string or <code>null</code> if the string cannot be parsed.
   */
  @Override
  public Variable parse(OID oid, String value) {
    MIBObjectType mibObjectType = null;
    ValueConverter converter = null;
    // Without a MIB object for the OID no converter exists, so the result is null rather than a
    // generic parse.
    if ((mibObjectType = repository.getObjectType(new ObjectID(oid.getValue()))) != null) {
      MIBTextualConvention tc = repository.getEffectiveSyntax(mibObjectType.getSyntax());
      converter =
              new ValueConverter(mibObjectType, tc.getSyntax(), tc.getDisplayHint());
    }
    if (converter == null) { return null; }
    return converter.fromString(value);
  }

  public final String format(int[] value) {
    ObjectID oid = new ObjectID(value);
    // Numbers gives plain dotted digits, ObjectNameNumIndex a name with numeric index,
    // ObjectNameAndDecodedIndex a name with unquoted decoded index values, and the round-trip mode
    // a name with quoted, escaped index values.
    switch (oidFormat) {
      case Numbers: return oid.toString();
      case ObjectNameNumIndex: return repository.getPathSuffix(oid);
      case ObjectNameAndDecodedIndex: return getPathSuffixWithIndex(oid);
      case ObjectNameAndDecodedIndex4RoundTrip: return formatIndexed(oid);
    }
    return oid.toString();
  }

  public String formatForRoundTrip(int[] value) {
    // The non-round-trip decoded mode falls back to the numeric-index name here, so its output is
    // never the unquoted decoded form; Numbers uses SNMP4J's plain dotted-number format.
    switch (oidFormat) {
      case ObjectNameNumIndex:
      case ObjectNameAndDecodedIndex:
        return repository.getPathSuffix(new ObjectID(value));
      case ObjectNameAndDecodedIndex4RoundTrip:
        return formatIndexed(new ObjectID(value));
    }
    return SimpleOIDTextFormat.formatOID(value);
  }

  final void setOidFormat(OIDFormat format) {
    this.oidFormat = format;
  }

  /**
   * Load a MIB module using the configured repository manager.
   *
   * @param moduleName
   *    the full module name to load.
   * @return
   *    {@code true} if the module was loaded and {@code false} if not.
   * @throws RuntimeException
   *    if no repository manager has been provided by the user.
   */
  private boolean loadModuleByName(String moduleName) {
    // Unlike addModule, this path needs a repository manager and fails loudly without one.
    if (repositoryManager == null) {
      throw new RuntimeException("Please provide a MIB repository directory with option -M option" +
              " to load module '" + moduleName + "'.");
    }
    HashMap imp2id = new HashMap();
    try {
      MIBModule mod = repositoryManager.getModule(moduleName, true);
      MIBObject[] objects = repositoryManager.getImportedObjects(moduleName);
      // Same order as addModule: imported objects, then the module, then its objects; an I/O error
      // yields false, which parse reports as a missing module.
      repository.addAllObjects(objects);
      repository.addObject(mod);
      repository.addAllObjects(mod.getObjects());
      repository.addImportedModuleIDsInverse(imp2id);
      return true;
    } catch (IOException e) {
    }
    return false;
  }

  public int[] parse(String oidText) throws ParseException {
    String oidString = oidText;
    // Empty text is the empty OID rather than an error.
    if (oidString.isEmpty()) {
      return new int[0];
    }
    String module = null;
    // Text starting with an upper-case letter may carry a module prefix ended by ':' or, failing
    // that, the first '.'; e.g. "IF-MIB:ifDescr.1" gives module IF-MIB and leaves "ifDescr.1" to
    // parse, loading IF-MIB first if the repository lacks it.
    if ((Character.isUpperCase(oidString.charAt(0)))) {
      int moduleSep = oidString.indexOf(':');
      if (moduleSep < 0) {
        moduleSep = oidString.indexOf('.');
      }
      if (moduleSep > 0) {
        module = oidString.substring(0, moduleSep);
        if ((repository.getModule(module) == null)) {
          if (!loadModuleByName(module)) {
            throw new ParseException("MIB module '" + module + "' not found", 0);
          }
        }
        oidString = oidString.substring(moduleSep+1);
      }
    }
    // Decoded indices are only tried in the two decoded modes, and only when there is a dot and
    // the text starts with a letter or a quote, i.e. it looks like a name followed by an index.
    if ((oidFormat == OIDFormat.ObjectNameAndDecodedIndex4RoundTrip) ||
            (oidFormat == OIDFormat.ObjectNameAndDecodedIndex)) {
      int suffixSep = oidString.indexOf('.');
      char firstChar = oidString.charAt(0);
      if ((suffixSep >= 0) && (Character.isLetter(firstChar) || (firstChar == '\'') ||
              (firstChar == '"'))) {
        String index = oidString.substring(suffixSep + 1);
        String columnar = oidString.substring(0, suffixSep);
        MIBObject col;
        if (module != null) {
          // With a module prefix the name is looked up within that module, avoiding clashes
          // between equal names in different modules.
          col = repository.getObject(module, columnar);
        }
        else {
          col = repository.getObject(columnar);
        }
        if (col instanceof MIBObjectType) {
          MIBObjectType mibCol = (MIBObjectType)col;
          if (mibCol.isColumnarObject()) {
            MIBObject row = repository.getParent(mibCol);
            if (row instanceof MIBObjectType) {
              MIBObjectType mibRow = (MIBObjectType)row;
              try {
                OID oid = new OID(mibCol.getOid().asIntArray());
                IndexStruct[] indexStruct = mibRow.getIndexPart().getIndexStruct(repository);
                // Quotes are removed here because each converter parses the bare value.
                List<String> indexElements =
                        splitIndex(index, "'\"", '\\', ".", false);
                ValueConverter[] converters =
                        com.taldatec.snmp.IndexConverter.getIndexValueConverter(repository, mibRow);
                int i;
                for (i = 0; i < Math.min(indexElements.size(), Math.min(converters.length, indexStruct.length)); i++) {
                  String arg = indexElements.get(i);
                  // An element longer than two characters starting with '#' has its first two
                  // characters select a string format and the rest decoded to bytes, which
                  // ISO-8859-1 maps to one char per byte for the converter; a leading backslash is
                  // dropped so the remainder is taken literally.
                  if (arg.length() > 2) {
                    if (arg.charAt(0) == '#') {
                      StringFormat strFormat = StringFormat.getFormat(arg.substring(0,2));
                      OctetString octets = OctetString.fromString(arg.substring(2), strFormat.getDelimiter(), strFormat.getRadix());
                      arg = new String(octets.getValue(), StandardCharsets.ISO_8859_1);
                    } else if (arg.charAt(0) == '\\') {
                      arg = arg.substring(1);
                    }
                  }
                  Variable v = converters[i].fromString(arg);
                  if (v != null) {
                    // An index with implied or fixed length is encoded without a length
                    // sub-identifier; any element the converter cannot parse adds nothing.
                    oid.append(v.toSubIndex(indexStruct[i].impliedLength ||
                            (indexStruct[i].minLength == indexStruct[i].maxLength)));
                  }
                }

                // Index parts beyond the row's converters are appended as raw OIDs or quoted
                // strings by appendIndexes, starting at the first unconverted element.
                if (indexElements.size() > converters.length) {
                  appendIndexes(index, i, oid);
                }

                return oid.getValue();
              }
              catch (ObjectIDFormatException oidex) {
                // ignore and continue
              }
            }
            // When the decoded index cannot be built, the name and index are rejoined without the
            // module prefix and left to the repository's resolver below.
            oidString = columnar + "." + index;
          }
          else if (mibCol.isScalar()) {
            oidString = columnar + "." + index;
          }
        }
        else if (col != null) {
          // For a named object that is not an object type, every index part is appended as raw
          // OIDs or quoted strings.
          try {
            OID oid = new OID(col.getOid().asIntArray());
            appendIndexes(index, 0, oid);
            return oid.getValue();
          }
          catch (ObjectIDFormatException oidex) {
            // ignore and continue
          }
        }
      }
    }
    // The original input text is used in the error so the user sees what they typed.
    ObjectID oid = repository.resolveOID(new ObjectID(oidString));
    if (oid == null) {
      throw new ParseException("Could not resolve OID '" + oidText + "'", 0);
    }
    try {
      return oid.asIntArray();
    }
    catch (ObjectIDFormatException ex) {
      throw new ParseException("Could not resolve OID '" + oid + "'", 0);
    }
  }

  private static void appendIndexes(String index, int startIndex, OID oid) {
    List<String> elements =
            splitIndex(index, "'\"", '\\', ".", true);
    // Empty elements are skipped; an unquoted element is read as dotted numbers.
    for (int e=startIndex; e<elements.size(); e++) {
      String arg = elements.get(e);
      if (!arg.isEmpty()) {
        char firstChar = arg.charAt(0);
        if ((firstChar != '\'') && (firstChar != '"')) {
          oid.append(new OID(arg));
        }
        else {
          // A quote followed by '#' takes the two characters after the quote as the string format
          // and decodes the text up to the closing quote; a quote followed by backslash and '#'
          // keeps the '#' as literal text.
          if (arg.length() > 2) {
            if (arg.charAt(1) == '#') {
              StringFormat strFormat = StringFormat.getFormat(arg.substring(1,3));
              oid.append(OctetString.fromString(arg.substring(3, arg.length() - 1), strFormat.getDelimiter(), strFormat.getRadix()).toSubIndex((firstChar == '\'')));
              continue;
            }
            else if (arg.startsWith("\\#", 1)) {
              oid.append(new OctetString(arg.substring(2, arg.length() - 1)).toSubIndex((firstChar == '\'')));
              continue;
            }
          }
          oid.append(new OctetString(arg.substring(1, arg.length() - 1)).toSubIndex((firstChar == '\'')));
        }
      }
    }
  }

  /**
   * Splits on delimiter characters outside quotes: an escape char makes the next char literal, a
   * doubled escape yields one escape char, a quote of the other kind inside quotes is ordinary
   * text, and the quotes themselves are kept only when includeQuotes is set. Tracing "a.b".5
   * without quotes: the dot inside quotes is not a split, the closing quote flushes a.b into the
   * builder, the next dot emits "a.b", and the last char emits "5".
   */
  private static List<String> splitIndex(String text, String quote, char escapeChar, String delimiter,
                                                boolean includeQuotes) {
    List<String> elements = new ArrayList<String>();
    // start of the not yet copied part of the current element
    int start = 0;
    // Position of a pending escape char; text from start up to it is copied when the escaped char
    // arrives, so the escape itself never reaches the output.
    int escape = -1;
    boolean escaped = false;
    Character quoteChar = null;
    StringBuilder builder = new StringBuilder();
    for (int i=0; i<text.length(); i++) {
      char term = text.charAt(i);
      if (term == escapeChar) {
        if (escaped) {
          escaped = false;
          builder.append(text, start, escape).append(term);
          start = i+1;
        }
        else {
          escaped = true;
          escape = i;
        }
      }
      else if (escaped) {
        escaped = false;
        builder.append(text, start, escape).append(term);
        start = i+1;
      }
      else {
        if (quote.indexOf(term) >= 0) {
          if ((quoteChar == null)) {
            quoteChar = term;
            if (!includeQuotes) {
              builder.append(text, start, i);
              start = i + 1;
            }
          }
          else if (quoteChar == term) {
            quoteChar = null;
            if (!includeQuotes) {
              builder.append(text, start, i);
              start = i + 1;
            }
          }
        }
        // The final character always closes the current element, even when it is a delimiter or
        // quotes are still open.
        boolean last = (i == text.length() - 1);
        if (last) {
          elements.add(builder.toString() + text.substring(start));
          builder.setLength(0);
        }
        else if ((delimiter.indexOf(text.charAt(i)) >= 0) && (quoteChar == null)) {
          elements.add(builder.toString() + text.substring(start, i));
          start = i + 1;
          builder.setLength(0);
        }
      }
    }
    // An escaped last character ends the last element too.
    if ((start == text.length()) && (builder.length() > 0)) {
      elements.add(builder.toString());
    }
    return elements;
  }

  private String formatIndexed(ObjectID oid) {
    try {
      Pair objIDs = repository.getSplittedObjectID(oid);
      // Decoding is attempted only when the OID splits into an object part and a non-empty
      // instance part.
      if ((objIDs.second != null) && (!((ObjectID)objIDs.second).isEmpty())) {
        ObjectID objid = (ObjectID)objIDs.first;
        ObjectID instId = (ObjectID)objIDs.second;
        MIBObject obj = repository.getObject(objid);
        MIBObjectType anIndexParent = (MIBObjectType)repository.getParent(obj);
        if (anIndexParent != null) {
          // An augmenting row has no index of its own, so the index of the row named first in its
          // index part is used.
          if (anIndexParent.getIndexPart().isAugment()) {
            anIndexParent = (MIBObjectType)repository.getObject(
                    anIndexParent.getIndexPart().getIndexPart()[0]);

          }
          IndexStruct struct[] = anIndexParent.getIndexPart().getIndexStruct(repository);
          if (struct != null) {
            try {
              // fallback to SMI decoder if this fails:
              ObjectID[] indexes = repository.getIndexObjectIDs(instId, struct);
              ValueConverter[] converters = getConverters(anIndexParent);
              // Strings are written with the configured quotes and escapes so parse can split and
              // decode them again; any exception falls back to the numeric-index name.
              return obj.getName() + "." +
                      com.taldatec.snmp.IndexConverter.getIndexString(converters, struct, indexes, true,
                      "" + oidFixedLengthStringQuote,
                      "" + oidVariableLengthStringQuote,
                      oidFixedLengthStringQuoteEscapeSequence,
                      oidVariableLengthStringQuoteEscapeSequence,
                              StringFormat.getFormat(16));
            }
            catch (NullPointerException ex) {
              // probably incorrect index -> return numeric notation
            }
          }
        }
      }
    }
    catch (Exception ex) {

    }
    return repository.getPathSuffix(oid);
  }

  public String getPathSuffixWithIndex(ObjectID oid) {
    try {
      Pair objIDs = repository.getSplittedObjectID(oid);
      if ((objIDs.second != null) && (!((ObjectID)objIDs.second).isEmpty())) {
        ObjectID objid = (ObjectID)objIDs.first;
        ObjectID instId = (ObjectID)objIDs.second;
        MIBObject obj = repository.getObject(objid);
        MIBObjectType anIndexParent = (MIBObjectType)repository.getParent(obj);
        if (anIndexParent != null) {
          if (anIndexParent.getIndexPart().isAugment()) {
            anIndexParent = (MIBObjectType)repository.getObject(
                anIndexParent.getIndexPart().getIndexPart()[0]);

          }
          IndexStruct struct[] = anIndexParent.getIndexPart().getIndexStruct(repository);
          if (struct != null) {
            try {
              // fallback to SMI decoder if this fails:
              ObjectID[] indexes = repository.getIndexObjectIDs(instId, struct);
              ValueConverter[] converters = getConverters(anIndexParent);
              // Unlike formatIndexed, strings here are neither quoted nor escaped, so a string
              // index containing a dot cannot be split back apart by parse.
              return obj.getName() + "." +
                  IndexConverter.getIndexString(converters, struct, indexes);
            }
            catch (NullPointerException ex) {
              // probably incorrect index -> return numeric notation
            }
          }
        }
     }
    }
    catch (Exception ex) {

    }
    return repository.getPathSuffix(oid);
  }

  private ValueConverter[] getConverters(MIBObjectType obj) {
    // Non-table objects get null; otherwise the converters are built once and kept on the row's
    // userObject, so later calls for the same row return the same array.
    if (!obj.isTable()) { return null; }
    Vector allCols =
            repository.getColumnarObjectsOfTable(obj, true, false);
    if (obj.userObject instanceof ValueConverter[]) {
      return (ValueConverter[])obj.userObject;
    }
    else {
      ValueConverter[] converters = new ValueConverter[allCols.size()];
      for (int i=0; i<converters.length; i++) {
        MIBObjectType col = (MIBObjectType)allCols.elementAt(i);
        MIBTextualConvention mibtc = repository.getEffectiveSyntax(col.getSyntax());
        converters[i] =
                new ValueConverter(col, mibtc.getSyntax(), mibtc.getDisplayHint());
      }
      obj.userObject = converters;
      return converters;
    }
  }

}
