/*
 * Manages MIB modules and uses them to turn OIDs and SNMP values into text and back. MIB files,
 * including ZIP archives, are compiled into a persistent repository, which is either a directory
 * or a RepositoryDriver reached through RepositoryListenerImpl. loadModule or a compile with load
 * then copies module objects into the in-memory mibRepository, which every format, parse and find
 * method reads. A name can only be resolved once its module is in memory, except that
 * parse(String) loads a module named in its prefix on demand. The constructors check the license
 * key first; it decides whether enterprise modules are accepted and whether the find methods,
 * which return the lazy Smi* wrapper classes below, are enabled.
 */
package com.talvador.smi;

import com.taldatec.mib.IndexStruct;
import com.taldatec.mib.MIBAgentCaps;
import com.taldatec.mib.MIBCompliance;
import com.taldatec.mib.MIBComplianceModule;
import com.taldatec.mib.MIBCondGroup;
import com.taldatec.mib.MIBGroup;
import com.taldatec.mib.MIBImport;
import com.taldatec.mib.MIBModule;
import com.taldatec.mib.MIBNotifyType;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBObjectType;
import com.taldatec.mib.MIBRepository;
import com.taldatec.mib.MIBSupportedModule;
import com.taldatec.mib.MIBSyntax;
import com.taldatec.mib.MIBTextualConvention;
import com.taldatec.mib.ObjectID;
import com.taldatec.mib.ObjectIDFormatException;
import com.taldatec.mib.util.OIDComparator;
import com.taldatec.repository.DefaultRepositoryManager;
import com.taldatec.smi.IEnum;
import com.taldatec.smi.IRange;
import com.taldatec.smi.IRevision;
import com.taldatec.smi.ISyntax;
import com.taldatec.smi.IVariation;
import com.taldatec.smi.event.ExtRepsitoryListener;
import com.taldatec.smi.event.RepositoryEvent;
import com.taldatec.smiparser.ModuleInfo;
import com.taldatec.smiparser.ModuleInfoSorter;
import com.taldatec.smiparser.SMI;
import com.taldatec.smiparser.SMIParseException;
import com.taldatec.snmp.IndexConverter;
import com.taldatec.snmp.Val;
import com.taldatec.snmp.ValueConverter;
import com.objectspace.jgl.Pair;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.AssignableFromInteger;
import org.snmp4j.smi.AssignableFromLong;
import org.snmp4j.smi.MaxAccess;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.OIDTextFormat;
import org.snmp4j.util.SimpleOIDTextFormat;
import org.snmp4j.util.VariableTextFormat;

/**
 * The <code>SmiManager</code> provides full SMI support 
 */
public final 
class SmiManager implements SmiCompiler, OIDTextFormat, VariableTextFormat
{
  private static final LogAdapter LOG = LogFactory.getLogger(SmiManager.class);

  /**
   * Persistent store of compiled modules; both public constructors create it, so every public
   * entry point can rely on it being non-null.
   */
  private DefaultRepositoryManager repositoryManager;
  /**
   * In-memory set of loaded module objects; all name, index and syntax lookups in format, parse
   * and the Smi* wrappers go through it, so only loaded modules can be resolved.
   */
  private MIBRepository mibRepository = new MIBRepository();
  /**
   * Names loaded by loadModule or by a compile in storeIntoRepositoryAndLoad mode;
   * unloadModuleWithDependencies passes this set to the repository so that modules still wanted
   * explicitly are kept.
   */
  private Set<String> explicitModules = new HashSet<String>();
  /**
   * Global octet string hint; both public constructors switch it to ASCII, and the empty hint of
   * MIB means that no global override applies.
   */
  private OctetStringDefaultFormat octetStringFormat = OctetStringDefaultFormat.MIB;
  private OIDFormat oidFormat = OIDFormat.ObjectNameAndDecodedIndex4RoundTrip;
  private NonPrintableStringFormat nonPrintableFormat = NonPrintableStringFormat.asIs;
  /**
   * Suffix for generated names of unnamed compile streams; the directory constructor starts it at
   * the number of entries already in the directory.
   */
  private int nameCounter = 1;
  private RepositoryDriver repositoryDriver;
  /**
   * Stays true without a valid license, and then afterReadModule rejects modules under the
   * enterprise OID prefix.
   */
  private transient boolean restricted = true;
  /**
   * Set only by a license whose first decrypted byte is 8; every find method and createSmiObject
   * check it.
   */
  private transient boolean extendedFeatures = false;
  /**
   * Quote and escape settings shared by the round-trip formatter, parse(String) and
   * appendIndexValues; changing one side without the other stops formatted OIDs from parsing back.
   * resetOidQuoting restores these initial values.
   */
  private char fixedLengthQuote = '\'';
  private char variableLengthQuote = '"';
  private String fixedLengthQuoteEscape = "\\'";
  private String variableLengthQuoteEscape = "\\\"";
  private char escapeChar = '\\';

  /**
   * Chooses how format(int[]) and formatForRoundTrip render an OID; only
   * ObjectNameAndDecodedIndex4RoundTrip and NameAndNumber have their own parse branches in
   * parse(String), the other forms go to resolveOID.
   */
  public enum OIDFormat {
    Numbers,
    ObjectNameNumIndex,
    ObjectNameAndDecodedIndex,
    ObjectNameAndDecodedIndex4RoundTrip,
    NameAndNumber
  }

  /**
   * Each constant carries the display hint applied to octet strings; MIB carries an empty hint,
   * which the formatting code treats as no override.
   */
  public enum OctetStringDefaultFormat {
    MIB(""), ASCII("255a"), Hexadecimal("1x:"), Decimal("1d."), Binary("1b:");

    private String displayHint;

    OctetStringDefaultFormat(String displayHint) {
      this.displayHint = displayHint;
    }

    public String getDisplayHint() {
      return displayHint;
    }
  }

  /**
   * Radix and separator for non-printable index strings in round-trip output; the radix is passed
   * to IndexConverter.StringFormat.getFormat, and asIs uses radix 0.
   */
  public enum NonPrintableStringFormat {
    asIs('\0', 0),
    hex(':', 16),
    decimal('.', 10),
    octal(':', 8),
    binary(':', 2);

    private char separator;
    private int radix;

    NonPrintableStringFormat(char separator, int radix) {
      this.separator = separator;
      this.radix = radix;
    }

    public int getRadix() {
      return radix;
    }

    public char getSeparator() {
      return separator;
    }
  }

  /**
   * Requires an existing directory that is both readable and writable, else IOException; the
   * license check in the private constructor runs first and may end the process.
   */
  public SmiManager(String licenseKey, File repositoryDirectory)
      throws IOException {
    this(licenseKey);
    if (repositoryDirectory.isDirectory() &&
        repositoryDirectory.canRead() &&
        repositoryDirectory.canWrite()) {
      octetStringFormat = OctetStringDefaultFormat.ASCII;
      repositoryManager = new DefaultRepositoryManager();
      repositoryManager.verbose = false;
      repositoryManager.addRepositoryListener(new RepositoryListenerImpl());
      repositoryManager.open(repositoryDirectory);
      // Seeds the generated-name counter with the directory's entry count, so names made by
      // compile(NamedInputStream) carry a higher suffix than before.
      nameCounter = repositoryDirectory.list().length;
    }
    else {
      throw new IOException(
          "MIB repository directory is not accessible: "+repositoryDirectory);
    }
  }

  /**
   * No directory is opened here; RepositoryListenerImpl sends every module read, write, delete and
   * listing to the given driver.
   */
  public SmiManager(String licenseKey, RepositoryDriver driver) {
    this(licenseKey);
    repositoryDriver = driver;
    octetStringFormat = OctetStringDefaultFormat.ASCII;
    repositoryManager = new DefaultRepositoryManager();
    repositoryManager.verbose = false;
    repositoryManager.addRepositoryListener(new RepositoryListenerImpl());
  }

  /**
   * A null key leaves the manager restricted and is never fatal; any other key must pass every
   * check or the whole JVM is ended through System.exit.
   */
  private SmiManager(String licenseKey) {
    if (licenseKey == null) {
      restricted = true;
    }
    else {
      try {
        String[] s;
        // The key has two parts split on "/": a hex string of encrypted bytes and a salt used as
        // the decryption password; a missing part or bad hex throws and falls into the catch
        // below.
        s = licenseKey.split("/");
        // A key whose first part starts with this prefix is refused at once, before any
        // decryption.
        if (s[0].startsWith("bf 6 5d 61 f ec b0 b4")) {
          System.err.println("Invalid license, aborting!");
          System.exit(1);
        }
        byte[] encrypted = Val.fromHexString(s[0].trim());
        byte[] salt = s[1].trim().getBytes();
        byte[] decrypted = Val.decrypt(encrypted,
            new String(salt).toCharArray());
        boolean ok = false;
        // At least seven decrypted bytes are needed, byte 0 must be 7 or 8 and byte 1 must be 1;
        // only then are the date bytes read.
        if ((decrypted != null) && (decrypted.length >= 7)
            && (decrypted[0] == 7 || decrypted[0] == 8) && (decrypted[1] == 1)) {
          // license is ok, now check date
          if (decrypted[0] == 8) {
            // extended feature set
            extendedFeatures = true;
          }
          // The expiry date comes from bytes 4 to 6 as year offset from 2000, one-based month
          // (minus one for the zero-based calendar) and day; the key is accepted if all three
          // bytes are zero or the date is not before now.
          GregorianCalendar d = new GregorianCalendar(2000 +
              decrypted[4],
              decrypted[5] - 1,
              decrypted[6]);
          GregorianCalendar today = new GregorianCalendar();
          // check date
          ok = ((decrypted[4] == 0 && decrypted[5] == 0 && decrypted[6] == 0) ||
              d.getTime().before(today.getTime()) == false);
        }
        // A rejected key waits ten seconds before exiting; an interrupt during the wait is ignored
        // and the exit still happens.
        if (!ok) {
          try {
            Thread.sleep(10000);
          }
          catch (Exception ex1) {
          }
          System.err.println("Invalid license, aborting!");
          System.exit(1);
        }
      }
      catch (Exception e) {
        // Any exception during the check, including a failed decryption or an index past the end
        // of the split array, also ends the process.
        System.err.println("Invalid license, aborting!");
        System.exit(1);
      }
      // Reached only when every check passed, since every failure path exits.
      restricted = false;
    }
  }

  public OIDFormat getOidFormat() {
    return oidFormat;
  }

  public void setOidFormat(OIDFormat oidFormat) {
    this.oidFormat = oidFormat;
  }

  public OctetStringDefaultFormat getOctetStringDisplayHint() {
    return octetStringFormat;
  }

  public void setOctetStringDisplayHint(
      OctetStringDefaultFormat octetStringDisplayHint) {
    this.octetStringFormat = octetStringDisplayHint;
  }

  /**
   * Lists modules in the persistent repository, loaded or not; the IOException is rethrown with
   * the message only, so the cause chain is dropped.
   */
  public String[] listModules()
      throws IOException {
    try {
      return repositoryManager.getModuleNames();
    }
    catch (IOException ex) {
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * Includes modules brought into memory as imports, not only those loaded explicitly.
   */
  public String[] getLoadedModuleNames() {
    List names = mibRepository.getModuleNames();
    return (String[]) names.toArray(new String[names.size()]);
  }

  public String[] getExplicitlyLoadedModuleNames() {
    return explicitModules.toArray(new String[explicitModules.size()]);
  }

  /**
   * Goes through findSmiModule, so it throws UnsupportedOperationException without extended
   * features; a name that is loaded but cannot be wrapped is logged and left out.
   */
  public List<SmiModule> getLoadedSmiModules() throws IOException {
    String[] loaded = getLoadedModuleNames();
    List<SmiModule> smiModules = new ArrayList<SmiModule>(loaded.length);
    for (String moduleName : loaded) {
      SmiModule mod = findSmiModule(moduleName);
      if (mod != null) {
        smiModules.add(mod);
      }
      else {
        LOG.warn("Loaded MODULE '"+moduleName+"' could not be found in repository, inconsistent state detected");
      }
    }
    return smiModules;
  }

  /**
   * Reads the module from the persistent store, then adds its imported objects, the module itself
   * and its own objects to memory, in that order, so imported definitions are present when the
   * module's objects are added. Any IOException gives false and leaves the explicit set unchanged.
   */
  public synchronized boolean loadModule(String module) {
    Hashtable importedModuleIDs = new Hashtable();
    try {
      MIBModule mibModule = repositoryManager.getModule(module, true);
      MIBObject[] importedObjects;
      importedObjects = repositoryManager.getImportedObjects(module);
      mibRepository.addAllObjects(importedObjects);
      mibRepository.addObject(mibModule);
      mibRepository.addAllObjects(mibModule.getObjects());
      mibRepository.addImportedModuleIDsInverse(importedModuleIDs);
      explicitModules.add(module);
      return true;
    }
    catch (IOException ex) {
      return false;
    }
  }

  /**
   * Removes only this module from memory; the explicit set is changed only when the repository
   * really removed something.
   */
  public synchronized boolean unloadModule(String module) {
    boolean removed = mibRepository.removeModule(module);
    if (removed) {
      explicitModules.remove(module);
    }
    return removed;
  }

  /**
   * The name leaves the explicit set before the repository call, so the module itself is not kept
   * as wanted; the return value is the count from the repository, or 0 when the module was not
   * loaded.
   */
  public synchronized int unloadModuleWithDependencies(String module) {
    MIBModule mibModule = mibRepository.getModule(module);
    explicitModules.remove(module);
    if (mibModule != null) {
      return mibRepository.remove(mibModule, explicitModules);
    }
    return 0;
  }

  public boolean isModuleLoaded(String moduleName) {
    MIBModule m = mibRepository.getModule(moduleName);
    if (m != null) {
      return true;
    }
    return false;
  }

  /**
   * Returns the names that block deletion, so an empty list means the module was removed from the
   * persistent store. Without allowDependencies, every other stored module that imports it is
   * listed and nothing is deleted. A refused removal or an I/O error puts the module's own name in
   * the list; the in-memory copy is not unloaded here.
   */
  public List<String> deleteModule(String module, boolean allowDependencies) {
    List<String> depending = new ArrayList<String>();
    try {
      if (!allowDependencies) {
        ModuleInfo[] modules = repositoryManager.getModuleInfos();
        for (ModuleInfo moduleInfo : modules) {
          if (!module.equals(moduleInfo.getModuleName())) {
            if (moduleInfo.importsFrom(module)) {
              depending.add(moduleInfo.getModuleName());
            }
          }
        }
      }
      if (depending.isEmpty()) {
        if (!repositoryManager.removeModule(module)) {
          depending.add(module);
        }
      }
    }
    catch (IOException ex) {
      LOG.error("IO error while deleting MIB module '"+module+"': "+ex.getMessage(), ex);
      depending.add(module);
    }
    return depending;
  }

  /**
   * Loads and compiles the supplied MIB text file.
   * @param mibFile the MIB file to load.
   * @return
   *  the names of the MIB modules definitions contained in the supplied
   *  file.
   * @throws SmiParseException
   *    if the supplied file can not be parsed successfully.
   */
  public String[] compile(File mibFile)
      throws SmiParseException, FileNotFoundException {
    // The file stream is closed whether compilation succeeds or throws; a failure to close is only
    // logged.
    NamedInputStream nis = openMibFile(mibFile);
    String[] modules;
    try {
      modules = compile(nis);
    }
    finally {
      try {
        nis.getInputStream().close();
      }
      catch (IOException ex) {
        LOG.error("IOException while closing FileInputStream in compile(File): ", ex);
      }
    }
    return modules;
  }

  public void resetOidQuoting() {
    fixedLengthQuote = '\'';
    variableLengthQuote = '"';
    fixedLengthQuoteEscape = "\\'";
    variableLengthQuoteEscape = "\\\"";
    escapeChar = '\\';
  }

  public char getOidFixedLengthStringQuote() {
    return fixedLengthQuote;
  }

  public void setOidFixedLengthStringQuote(char fixedLengthQuote) {
    this.fixedLengthQuote = fixedLengthQuote;
  }

  public char getOidVariableLengthStringQuote() {
    return variableLengthQuote;
  }

  public void setOidVariableLengthStringQuote(char variableLengthQuote) {
    this.variableLengthQuote = variableLengthQuote;
  }

  public String getOidFixedLengthStringQuoteEscapeSequence() {
    return fixedLengthQuoteEscape;
  }

  public void setOidFixedLengthStringQuoteEscapeSequence(String fixedLengthQuoteEscape) {
    this.fixedLengthQuoteEscape = fixedLengthQuoteEscape;
  }

  public String getOidVariableLengthStringQuoteEscapeSequence() {
    return variableLengthQuoteEscape;
  }

  public void setOidVariableLengthStringQuoteEscapeSequence(String variableLengthQuoteEscape) {
    this.variableLengthQuoteEscape = variableLengthQuoteEscape;
  }

  public char getOidStringQuoteEscapeCharacter() {
    return escapeChar;
  }

  public void setOidStringQuoteEscapeCharacter(char escapeChar) {
    this.escapeChar = escapeChar;
  }

  /**
   * ZIP handling is chosen only by a ".zip" suffix in any letter case; the caller owns and must
   * close the returned stream.
   */
  private static NamedInputStream openMibFile(File mibFile) throws FileNotFoundException {
    NamedInputStream.ZipFormat zipFormat = NamedInputStream.ZipFormat.none;
    if (mibFile.getName().toLowerCase().endsWith(".zip")) {
      zipFormat = NamedInputStream.ZipFormat.ZIP;
    }
    FileInputStream fis = new FileInputStream(mibFile);
    return new NamedInputStream(fis, mibFile.getPath(), zipFormat);
  }

  /**
   * Loads and compiles the supplied MIB text file.
   * @param mibFile the MIB file to load.
   * @return
   *  the names of the MIB modules definitions contained in the supplied
   *  file.
   * @throws SmiParseException
   *    if the supplied file can not be parsed successfully.
   */
  public String[] compile(NamedInputStream mibFile) throws SmiParseException {
    // The generated name is used only when the stream has none, but the counter advances on every
    // call; with nameCounter 5 the fallback name ends in 5 and the next call uses 6. Modules are
    // stored, not loaded into memory.
    String name = "SNMP4J-SMI_" + (nameCounter++);
    if (mibFile.getName() != null) {
      name = mibFile.getName();
    }
    try {
      // Parser errors are turned into SmiParseException entries prefixed with the stream name.
      ModuleInfo[] ms = repositoryManager.addModules(mibFile.getInputStream(), name);
      String[] names = new String[ms.length];
      for (int i=0; i<ms.length; i++) {
        names[i] = ms[i].getModuleName();
      }
      return names;
    }
    catch (SMIParseException pe) {
      throw toSmiParseException(pe, name);
    }
  }

  /**
   * Loads and compiles the supplied MIB text files.
   * @param mibFileSet
   *    an array of files to be compiled
   * @param monitor
   *    the compilation monitor to use
   * @param load
   *    if <code>true</code> each module is loaded automatically into the MIB
   *    repository for further processing on success.
   * @param overwrite
   *    if <code>true</code> modules are overwritten otherwise skipped (MIB
   *    definitions of the arguments supplied by <code>mibFileSet</code> argument).
   * @return
   *    a list of compilation results with the compilation succeeded or
   *    failed.
   * @throws IOException
   *    on I/O errors while reading the MIB files from disk.
   */
  public List<CompilationResult> compile(File[] mibFileSet,
                           CompilationMonitor monitor,
                           boolean load,
                           boolean overwrite, boolean lenient) throws IOException {
    // All files are opened before anything is compiled; if one open fails, the finally block still
    // closes those already opened, and after compiling every stream is closed.
    NamedInputStream[] inputStreams = new NamedInputStream[mibFileSet.length];
    try {
      for (int i=0; i<mibFileSet.length; i++) {
        inputStreams[i] = openMibFile(mibFileSet[i]);
      }
      return compile(inputStreams, monitor, load, overwrite, lenient);
    }
    catch (IOException ex) {
      throw ex;
    }
    finally {
      for (NamedInputStream nis : inputStreams) {
        if (nis != null) {
          nis.getInputStream().close();
        }
      }
    }
  }

  /**
   * Loads and compiles the supplied MIB text files.
   * @param mibStreamSet
   *    an array of file input streams to be compiled
   * @param monitor
   *    the compilation monitor to use
   * @param targetMode
   *    the target mode to use when storing compiled modules.
   * @param overwriteMode
   *    the overwrite mode to use. If set to {@link
   *    SmiCompiler.OverwriteMode#addNewOnly}
   *    modules present in the MIB repository will not be recompiled.
   * @param strictness
   * the strictness that is applied while compiling the MIB modules to
   * the in-memory or persistent MIB repositories.
   * @return
   *    a list of compilation results with the compilation succeeded or
   *    failed.
   * @throws IOException
   *    on I/O errors while reading the MIB files from disk.
   */
  @Override
  public List<CompilationResult> compile(NamedInputStream[] mibStreamSet,
                           CompilationMonitor monitor,
                           TargetMode targetMode,
                           OverwriteMode overwriteMode,
                           Strictness strictness) throws IOException {
    // Each input is read fully into a CompileSource, and a ZIP input becomes one source per entry.
    // A false answer from loadingProgress stops taking further inputs, but the ones already
    // gathered are still sorted and compiled.
    List<CompileSource> streams = new ArrayList<CompileSource>(mibStreamSet.length);
    int counter = 1;
    outer: for (NamedInputStream nis : mibStreamSet) {
      if ((monitor != null) &&
          (!monitor.loadingProgress(nis.getName(), counter++, mibStreamSet.length))) {
        break outer;
      }
      streams.addAll(CompileSource.expand(nis));
    }
    List<CompilationResult> result = new ArrayList<CompilationResult>();
    // 0. total order modules

    counter = 0;
    ModuleInfo[] unsortedModules;
    List<ModuleInfo> modulesList = new ArrayList<ModuleInfo>(streams.size());
    boolean aborted = false;
    CompileSource entry;
    Set<CompileSource> compiledSources = new HashSet<CompileSource>();
    // Reads only the module headers of each source. Each ModuleInfo keeps its source in userObject
    // so the sorted list can be mapped back to byte streams. A source that cannot be read gets a
    // placeholder ModuleInfo, so it still reaches the parse stage and shows up as a failed result.
    for (int i = 0; (!aborted && (i < streams.size())); i++) {
      entry = streams.get(i);
      try {
        aborted = ((monitor != null) &&
          (!monitor.sortingProgress(entry.getName(), i + 1, streams.size())));
        unsortedModules =
            repositoryManager.getModuleInfo(entry.openStream(), entry.getName());
        for (final ModuleInfo ms : unsortedModules) {
          ms.userObject = entry;
        }
        Collections.addAll(modulesList, unsortedModules);
      }
      catch (Exception ex) {
        final ModuleInfo invalidModuleInfo = new ModuleInfo("invalid ");
        invalidModuleInfo.path = new File(entry.getName());
        invalidModuleInfo.userObject = entry;
        modulesList.add(invalidModuleInfo); // create and add dummy
      }
    }
    // A false answer from sortingProgress cancels the whole run before anything is stored, so an
    // empty list comes back.
    if (aborted) {
      return Collections.emptyList();
    }
    // Modules already in the persistent repository act as the pool against which new modules are
    // filtered and their imports resolved.
    ModuleInfo[] poolMods = repositoryManager.getModuleInfos();
    // remove existing modules
    if (overwriteMode != OverwriteMode.overwriteAlways) {
      // find all conflicting MIB definitions and remove them from the list
      for (ModuleInfo ms : poolMods) {
        for (int i=0; i<modulesList.size(); i++) {
          ModuleInfo nms = modulesList.get(i);
          if (nms.getModuleName().equals(ms.getModuleName())) {
            // For addNewOnly every module already stored is dropped. For overwriteIfNewer the new
            // one survives only if both it and the stored one have a LAST-UPDATED value and the
            // new one is strictly later; a missing date on either side, or an equal date, drops
            // it. i is stepped back after each removal so the element shifted into slot i is not
            // skipped.
            if ((overwriteMode != OverwriteMode.overwriteIfNewer) ||
                (nms.getLastUpdated() == null) ||
                ((nms.getLastUpdated() != null)  &&
                  ((ms.getLastUpdated() == null) || ((ms.getLastUpdated() != null) &&
                  (nms.getLastUpdated().compareTo(ms.getLastUpdated()) <= 0))))) {
              modulesList.remove(i);
              i--;
            }
          }
        }
      }
      // filter duplicates in the given MIB list (e.g. for overwriteIfNewer)
      Set<String> names = new HashSet<String>(10+modulesList.size());
      // Within the new inputs the first module of each name wins and later ones are dropped; this
      // filtering happens only in modes other than overwriteAlways.
      for (int i=0; i<modulesList.size(); i++) {
        ModuleInfo module = modulesList.get(i);
        if (names.contains(module.getModuleName())) {
          modulesList.remove(i);
          i--;
        }
        else {
          names.add(module.getModuleName());
        }
      }
    }
    unsortedModules = new ModuleInfo[modulesList.size()];
    modulesList.toArray(unsortedModules);
    // Sorts by import dependencies so that imported modules are compiled first; stored modules and
    // built-in names count as already available.
    ModuleInfoSorter sorter = new ModuleInfoSorter(unsortedModules);
    sorter.setPool(poolMods);
    sorter.setBackupPool(repositoryManager.getBuiltinModuleNames());
    sorter.sort();
    unsortedModules = sorter.getSortedList();
    ModuleInfo[] mis = sorter.getFailedList();
    List<CompileSource> orderedStreams =
        new ArrayList<CompileSource>(unsortedModules.length+mis.length);
    for (final ModuleInfo ms : unsortedModules) {
      orderedStreams.add((CompileSource) ms.userObject);
    }
    // Modules the sorter could not place are appended after the ordered ones, so they are still
    // compiled and report their own errors.
    for (final ModuleInfo ms: mis) {
      orderedStreams.add((CompileSource) ms.userObject);
    }

    // 1. parse MIB definitions and store them
    outer: for (CompileSource t : orderedStreams) {
      entry = t;
      counter++;
      // A source holding several modules appears once per module in the ordered list but is
      // compiled only once; the counter still grows for the skipped entries, so progress counts
      // list entries.
      if (compiledSources.contains(entry)) continue outer;
      compiledSources.add(entry);
      try {
        ModuleInfo[] ms;
        // Both dry-run modes only check the source and store nothing; the second flag of
        // checkModules is set only for dryRunWithoutErrorLimit.
        if ((targetMode == TargetMode.dryRun) ||
            (targetMode == TargetMode.dryRunWithoutErrorLimit)) {
          ms = repositoryManager.checkModules(entry.openStream(),
              (strictness == Strictness.lenient),
              targetMode == TargetMode.dryRunWithoutErrorLimit);
        }
        else {
          if (strictness == Strictness.lenient) {
            ms = repositoryManager.addModulesLeniently(entry.openStream(), entry.getName());
          }
          else {
            ms = repositoryManager.addModules(entry.openStream(), entry.getName());
          }
        }
        List<String> moduleNames = new ArrayList<String>();
        for (ModuleInfo m : ms) {
          moduleNames.add(m.moduleName);
          // Only storeIntoRepositoryAndLoad copies the new objects and their imports into memory
          // and marks the modules explicit.
          if (targetMode == TargetMode.storeIntoRepositoryAndLoad) {
            MIBObject[] objects = repositoryManager.getObjects(m.moduleName);
            mibRepository.addAllObjects(objects);
            objects = repositoryManager.getImportedObjects(m.moduleName);
            mibRepository.addAllObjects(objects);
            explicitModules.add(m.getModuleName());
          }
        }
        // A false answer from compilationProgress stops at once; the current source was already
        // stored but gets no result entry, and earlier results are returned.
        if ((monitor != null) &&
            (!monitor.compilationProgress((moduleNames.isEmpty() ? null : moduleNames.get(0)), counter, orderedStreams.size()))) {
          break outer;
        }
        result.add(new CompilationResult(entry.getName(), moduleNames, null,
                                         entry.archiveName));
      }
      catch (SMIParseException pe) {
        // Parse errors are recorded as a failed result instead of being thrown, so one bad file
        // does not stop the rest; IOExceptions still propagate.
        pe.freeUnusedTokens();
        SmiParseException spe =
          toSmiParseException(pe, entry.getName());
        result.add(new CompilationResult(entry.getName(), null,
                                         spe.getErrorList(),
                                         entry.archiveName));
      }
    }
    return result;
  }

  public List<CompilationResult> compile(NamedInputStream[] mibStreamSet,
                           CompilationMonitor monitor,
                           boolean load,
                           boolean overwrite, boolean lenient) throws IOException {
    // Maps the boolean options onto the enum form: load selects storing and loading, overwrite
    // selects overwriteAlways instead of addNewOnly, lenient selects lenient strictness.
    return compile(mibStreamSet, monitor, load ?
                   TargetMode.storeIntoRepositoryAndLoad :
                       TargetMode.storeIntoRepositoryNoLoad,
                       overwrite ?
                           OverwriteMode.overwriteAlways :
                           OverwriteMode.addNewOnly,
                           lenient ?
                               Strictness.lenient :
                                   Strictness.standard);
  }

  /**
   * Follows the syntax through its textual conventions to the effective one; the global octet
   * string hint is used only when that convention has no display hint and the global hint is
   * non-empty.
   */
  private ValueConverter createValueConverter(MIBObjectType objectType) {
    MIBTextualConvention tc = mibRepository.getEffectiveSyntax
        (objectType.getSyntax());
    String displayHint = tc.getDisplayHint();
    if ((displayHint == null) && (octetStringFormat != null) &&
        (octetStringFormat.getDisplayHint().length() > 0)) {
      displayHint = octetStringFormat.getDisplayHint();
    }
    return new ValueConverter(objectType, tc.getSyntax(), displayHint);
  }

  /**
   * Uses the nested error list when it holds entries, otherwise the exception itself, so the
   * result always holds at least one SmiError. Error fields stay -1 or null when no file location
   * is attached.
   */
  private static SmiParseException toSmiParseException(final SMIParseException pe,
      final String streamName) {
    List<SmiError> errors = new ArrayList<SmiError>();
    List<SMIParseException> list = (pe.getErrorList() != null) &&
        (pe.getErrorList().size() > 0) ?
        pe.getErrorList() :
        Collections.singletonList(pe);
    for (SMIParseException eo : list) {
      String txt =
          "[" + streamName + "] " + DefaultRepositoryManager.getErrorText(eo);
      String details = DefaultRepositoryManager.getErrorText(eo, false, false);
      int line = -1;
      int column = -1;
      int endLine = -1;
      int endColumn = -1;
      String offendingText = null;
      int pos = -1;
      int errorType = eo.errorType;
      String[] expectedTokens = null;
      if (eo.fileError != null) {
        line = eo.fileError.getLine();
        column = eo.fileError.getColumn();
        endLine = eo.fileError.getEndLine();
        endColumn = eo.fileError.getEndColumn();
        errorType = eo.fileError.getErrorType();
        offendingText = (eo.fileError.getFoundTokenImage() == null) ?
            eo.fileError.getFound() : eo.fileError.getFoundTokenImage();
        // The start offset is the end offset minus the length of the offending text, never below
        // zero; an end of 120 with text "FOO" gives 117.
        pos = eo.fileError.getEndPosition();
        if (offendingText != null) {
          pos = Math.max(0, pos - offendingText.length());
        }
        expectedTokens = eo.fileError.getLastExpectedImages();
      }
      errors.add(
          new SmiError(streamName, line, column,
              endLine, endColumn,
              pos,
              errorType,
              txt,
              details,
              offendingText,
              expectedTokens));
    }
    // Sorted by that start offset so that errors come out in file order.
    Collections.sort(errors, new SmiErrorComparator());
    return new SmiParseException(errors);
  }

  /**
   * An OID with no known object type falls back to a converter chosen from the variable's class.
   * Unlike createValueConverter, a non-empty global octet string hint here replaces even a hint
   * from the MIB.
   */
  public String format(OID variableID, Variable variable, boolean withID) {
    StringBuilder buf = new StringBuilder();
    if (withID) {
      buf.append(format(variableID.getValue()));
      buf.append(" = ");
    }
    ValueConverter vc;
    ObjectID objectID = new ObjectID(variableID.getValue());
    MIBObjectType objectType = mibRepository.getObjectType(objectID);
    if (objectType != null) {
      vc = createValueConverter(objectType);
    }
    else {
      vc = new ValueConverter(variable.getClass());
    }
    // a non-empty global display hint overrides the MIB display hint
    if ((octetStringFormat != null) &&
        (octetStringFormat.getDisplayHint().length() > 0)) {
      vc.setDisplayHint(octetStringFormat.getDisplayHint());
    }
    // A null native value falls back to the variable's own toString, so some text is always
    // produced.
    Object value = vc.toNative(variable, true);
    if (value != null) {
      buf.append(value.toString());
    }
    else {
      buf.append(variable.toString());
    }
    return buf.toString();
  }

  /**
   * Parses a <code>VariableBinding</code> expression.
   *
   * @param s
   *    a string holding a <code>VariableBinding</code> expression in the
   *    form <em>objectIdentifierExpression</em><code> = </code><em>value</em>.
   * @return
   *    a <code>VariableBinding</code> instance representing the
   *    <code>s</code> parameter.
   * @throws ParseException
   *    if <code>s</code> is not of the right form.
   */
  @Override
  public VariableBinding parseVariableBinding(String s) throws ParseException {
    // Splits at the first " = "; a missing separator, or one at position 0, leaves no OID part and
    // is rejected. "sysName.0 = x" gives OID text "sysName.0" and value text "x", parsed in that
    // order because the value's syntax is looked up from the OID.
    int i = s.indexOf(" = ");
    if (i <= 0) {
      throw new ParseException(
          "Could not locate assignment ' = ' string in '"+ s, 0);
    }
    OID oid = new OID(parse(s.substring(0, i)));
    Variable var = parse(oid, s.substring(i+3));
    return new VariableBinding(oid, var);
  }

  /**
   * Returns null rather than throwing when no object type for this OID is in memory, so
   * parseVariableBinding can build a binding with a null variable.
   */
  public Variable parse(OID variableID, String value) throws ParseException {
    ObjectID oid;
    oid = new ObjectID(variableID.getValue());

    MIBObjectType objectType = mibRepository.getObjectType(oid);

    ValueConverter vc = null;
    if (objectType != null) {
      vc = createValueConverter(objectType);
    }
    if (vc == null) {
      return null;
    }
    return vc.fromString(value);
  }

  /**
   * Parses by syntax alone, with no MIB object and no display hint.
   */
  public Variable parse(int smiType, String value) throws ParseException {
    ValueConverter vc = new ValueConverter(ValueConverter.getSmiSyntax(smiType));
    return vc.fromString(value);
  }

  /**
   * Numbers and any unlisted mode use plain dotted output; the name modes need the object's module
   * in memory, otherwise the repository decides what text comes back.
   */
  public String format(int[] oid) {
    ObjectID objectID = new ObjectID(oid);
    switch (oidFormat) {
      case ObjectNameAndDecodedIndex:
        return formatObjectNameAndIndex(objectID);
      case ObjectNameAndDecodedIndex4RoundTrip:
        return formatObjectNameAndRoundTripIndex(objectID);
      case ObjectNameNumIndex:
        return mibRepository.getPathSuffix(objectID);
      case NameAndNumber:
        return mibRepository.getPath(new ObjectID(oid), true);
      default: {
        return objectID.toString();
      }
    }
  }

  /**
   * Gives text that parse(String) can read back: ObjectNameAndDecodedIndex is output like
   * ObjectNameNumIndex, and Numbers uses plain dotted output.
   */
  public String formatForRoundTrip(int[] oid) {
    switch (oidFormat) {
      case ObjectNameAndDecodedIndex4RoundTrip:
        return formatObjectNameAndRoundTripIndex(new ObjectID(oid));
      case ObjectNameNumIndex:
      case ObjectNameAndDecodedIndex:
        return mibRepository.getPathSuffix(new ObjectID(oid));
      case NameAndNumber:
        return mibRepository.getPath(new ObjectID(oid), true);
      case Numbers:
      default:
        return SimpleOIDTextFormat.formatOID(oid);
    }
  }

  /**
   * Empty text gives an empty OID. Text starting with an upper-case letter is read as a module
   * prefix ending at the first ':' or, if there is none, the first '.'; "IF-MIB:ifDescr.1" loads
   * IF-MIB if needed and goes on with "ifDescr.1". A module that cannot be loaded gives
   * ParseException.
   */
  public int[] parse(String text) throws ParseException {
    String s = text;
    if (text.length() == 0) {
      return new int[0];
    }
    String moduleName = null;
    if (Character.isUpperCase(s.charAt(0))) {
      // first split module name
      int idx = s.indexOf(':');
      if (idx < 0) {
        idx = s.indexOf('.');
      }
      if (idx > 0) {
        moduleName = s.substring(0, idx);
        if (!isModuleLoaded(moduleName)) {
          if (!loadModule(moduleName)) {
            throw new ParseException("MIB module '"+moduleName+"' not found", 0);
          }
        }
        s = s.substring(idx+1);
      }
    }
    // Each dot-separated part is either a number or name(number), and only the number counts, so
    // "iso(1).org(3).6" gives 1.3.6. Values go through long and intValue, so 4294967295 becomes -1
    // in the int array.
    if (oidFormat == OIDFormat.NameAndNumber) {
      final String[] smiTokens = s.split("\\.");
      int[] oid = new int[smiTokens.length];
      for (int i=0; i<smiTokens.length;i++) {
        if (smiTokens[i].endsWith(")")) {
          int idx = smiTokens[i].indexOf('(');
          if (idx < 0) throw new ParseException(smiTokens[i], i);
          oid[i] = Long.valueOf(smiTokens[i].substring(idx+1, smiTokens[i].length()-1)).intValue();
        }
        else {
          oid[i] = Long.valueOf(smiTokens[i]).intValue();
        }
      }
      return oid;
    }
    // Round-trip text is an object name followed by index parts; text that starts with a digit, or
    // has no dot, skips this branch and goes to resolveOID.
    if (oidFormat == OIDFormat.ObjectNameAndDecodedIndex4RoundTrip) {
      // object name followed by quoted or numeric index sub-identifiers
      int idx1 = s.indexOf('.');
      char c = s.charAt(0);
      if ((idx1 >= 0) &&
          (Character.isLetter(c) ||
           c == fixedLengthQuote ||
           c == variableLengthQuote)) {
        String index = s.substring(idx1 + 1);
        s = s.substring(0, idx1);
        MIBObject object = (moduleName != null) ?
                           mibRepository.getObject(moduleName, s) :
                           mibRepository.getObject(s);
        // Columns are decoded using the index definition of their parent entry, scalars are passed
        // on to resolveOID with the index appended, and other named objects get their index
        // appended raw.
        if (object instanceof MIBObjectType) {
          MIBObjectType objectType = (MIBObjectType) object;
          if (objectType.isColumnarObject()) {
            MIBObject tableObject =
                mibRepository.getParent(objectType);
            if (tableObject instanceof MIBObjectType) {
              MIBObjectType entryType = (MIBObjectType) tableObject;
              OID objectID;
              try {
                objectID = new OID(object.getOid().asIntArray());
                IndexStruct[] indexStruct =
                    entryType.getIndexPart().getIndexStruct(mibRepository);
                // Splits the index on dots while keeping quoted strings whole, including their
                // quote characters, so a dot inside a quoted value does not split it.
                List<String> indexParts = SmiManager.tokenizeQuotedString(
                  index,
                  ""+ variableLengthQuote + fixedLengthQuote,
                  escapeChar,
                  ".",
                  true);
                ValueConverter[] convs =
                    IndexConverter.getIndexValueConverter(mibRepository, entryType);
                // j counts index components and l counts the extra tokens used by multi-token
                // components, so token j+l is where the next component starts.
                int j = 0;
                int l = 0;
                boolean addedImplied = false;
                for (j=0; (j+l < indexParts.size()) &&
                    (j < Math.min(convs.length, indexStruct.length)); j++) {
                  String str = indexParts.get(j+l);
                  if ((str.charAt(0) == variableLengthQuote) ||
                      (str.charAt(0) == fixedLengthQuote)) {
                    // unquote
                    str = str.substring(1, str.length() -1);
                    // After the quotes are stripped, a leading '#' means the next two characters
                    // pick a byte format and the rest are bytes in that format; they are mapped
                    // one char per byte through ISO-8859-1 so the converter sees the raw bytes. A
                    // leading escape char is dropped, so a literal '#' can be written.
                    if (str.length() > 2) {
                      if (str.charAt(0) == '#') {
                        IndexConverter.StringFormat strFormat =
                            IndexConverter.StringFormat.getFormat(str.substring(0, 2));
                        OctetString octetString =
                            OctetString.fromString(str.substring(2,
                                str.length()), strFormat.getDelimiter(),
                            strFormat.getRadix() );
                        str = new String(octetString.getValue(), StandardCharsets.ISO_8859_1);
                      }
                      else if (str.charAt(0) == escapeChar) {
                        str = str.substring(1);
                      }
                    }
                    Variable v = convs[j].fromString(str);
                    if (v != null) {
                      // Without a length prefix when the index is IMPLIED or has a fixed length,
                      // otherwise with one; a value the converter returns as null adds nothing.
                      objectID.append(
                          v.toSubIndex(indexStruct[j].impliedLength ||
                              indexStruct[j].minLength == indexStruct[j].maxLength));
                    }
                  }
                  else if (indexStruct[j].impliedLength) {
                    for (int k=j+l; k < indexParts.size(); k++) {
                      objectID.append(indexParts.get(k));
                    }
                    addedImplied = true;
                    break;
                  }
                  else if (indexStruct[j].minLength == indexStruct[j].maxLength) {
                    // might be an implicit index type or fixed string/octetstring
                    int len = indexStruct[j].minLength;
                    // An unquoted fixed-length component takes exactly minLength tokens; l grows
                    // by len-1 because the loop already advances j by one.
                    for (int k = j+l; (k < indexParts.size()) && (k < j+l+len); k++) {
                      objectID.append(indexParts.get(k));
                    }
                    l += len-1;
                  }
                  else {
                    // must be explicit length row
                    int len = Integer.parseInt(str);
                    for (int k = j+l; (k < indexParts.size()) && (k < j+l+len+1); k++) {
                      objectID.append(indexParts.get(k));
                    }
                    l += len;
                  }
                }
                // Tokens left after all defined components are appended by appendIndexValues.
                if (!addedImplied && (indexParts.size() > j+l)) {
                  appendIndexValues(index, j+l, objectID);
                }
                return objectID.getValue();
              }
              catch (ObjectIDFormatException e) {
              }
            }
            s = s + '.'+index;
          }
          else if (objectType.isScalar()) {
            s = s + '.'+index;
          }
        }
        else if (object != null) {
          OID objectID;
          try {
            objectID = new OID(object.getOid().asIntArray());
            appendIndexValues(index, 0, objectID);
            return objectID.getValue();
          }
          catch (ObjectIDFormatException e) {
          }
        }
      }
    }
    // Every path that has not returned yet ends here; resolveOID gets the remaining text, and a
    // null result becomes a ParseException quoting the original input.
    ObjectID oid = mibRepository.resolveOID(new ObjectID(s));
    if (oid == null) {
      throw new ParseException("Could not resolve OID '"+text+"'", 0);
    }
    try {
      return oid.asIntArray();
    }
    catch (ObjectIDFormatException e) {
      throw new ParseException("Could not resolve OID '"+oid+"'", 0);
    }
  }

  /**
   * Appends index tokens from position j on. A fixed-length quote gives bytes without a length
   * prefix, a variable-length quote gives length plus bytes, so 'ab' gives 97.98 and "ab" gives
   * 2.97.98. Unquoted tokens are appended as numeric sub-identifiers, and empty tokens are
   * skipped.
   */
  private void appendIndexValues(String index, int j, OID objectID) {
    List<String> indexParts = SmiManager.tokenizeQuotedString(
      index, "" + fixedLengthQuote + variableLengthQuote,
      escapeChar, ".", true);
    final String quotedStringStart = escapeChar + "#";
    for (int i = j; i < indexParts.size(); i++) {
      String p = indexParts.get(i);
      if (p.length() > 0) {
        char firstChar = p.charAt(0);
        if (firstChar == fixedLengthQuote ||
            firstChar == variableLengthQuote) {
          if (p.length() > 2) {
            // A '#' right after the quote selects a byte format from the next two characters, and
            // the bytes between that and the closing quote are decoded in that format.
            if (p.charAt(1) == '#') {
              IndexConverter.StringFormat strFormat =
                  IndexConverter.StringFormat.getFormat(p.substring(1, 3));
              objectID.append(
                  OctetString.fromString(
                      p.substring(3, p.length() - 1),
                      strFormat.getDelimiter(),
                      strFormat.getRadix()).
                      toSubIndex(firstChar == fixedLengthQuote));
              continue;
            }
            else if (p.startsWith(quotedStringStart, 1)) {
              objectID.append(
                  new OctetString(p.substring(2, p.length() - 1)).
                      toSubIndex(firstChar == fixedLengthQuote));
              continue;
            }
          }
          p = p.substring(1, p.length() - 1);
          objectID.append(new OctetString(p).
                          toSubIndex(firstChar == fixedLengthQuote));
        }
        else {
          objectID.append(new OID(p));
        }
      }
    }
  }

  /**
   * Splits s on delimiter chars that are outside quotes. A quote is closed only by the same
   * character that opened it, and other quote chars inside are plain text. An escape char plus the
   * next char give that next char, the escape char itself dropped, and an escaped char never opens
   * or closes a quote or splits. An empty string gives an empty list.
   */
  public static List<String> tokenizeQuotedString(String s, String quoteChars,
                                                  char escapeChar, String delims,
                                                  boolean returnQuotes) {
    List<String> tokens = new ArrayList<String>();
    Character quotingChar = null;
    boolean quoted = false;
    boolean escaped = false;
    StringBuilder buf = new StringBuilder();
    int start = 0;
    int currentEscapePos = -1;
    // With s = "1.'a.b'.2", quotes "'", delimiter "." and returnQuotes true: the dot at index 1
    // closes "1", the dot at index 4 is inside quotes, the dot at index 7 closes "'a.b'", and the
    // last char closes "2".
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == escapeChar) {
        // Two escape chars in a row give one literal escape char.
        if (escaped) {
          escaped = false;
          buf.append(s.substring(start, currentEscapePos)).append(c);
          start = i+1;
        }
        else {
          escaped = true;
          currentEscapePos = i;
        }
      }
      else if (escaped) {
        escaped = false;
        buf.append(s.substring(start, currentEscapePos)).append(c);
        start = i+1;
      }
      else {
        if (quoteChars.indexOf(c) >= 0) {
          if (quotingChar == null) {
            quoted = true;
            quotingChar = c;
            // With returnQuotes false, quote chars are cut out of the token; with true they stay
            // in it, which the index parser relies on to tell quoted values from numbers.
            if (!returnQuotes) {
              buf.append(s.substring(start, i));
              start = i + 1;
            }
          }
          else if (quotingChar == c) {
            quoted = false;
            quotingChar = null;
            if (!returnQuotes) {
              buf.append(s.substring(start, i));
              start = i + 1;
            }
          }
        }
        // The final character ends the last token, which takes all text not yet consumed.
        boolean lastIteration = (i == s.length() - 1);
        if (lastIteration) {
          tokens.add(buf.toString()+s.substring(start));
          buf.setLength(0);
        }
        else {
          if ((delims.indexOf(s.charAt(i)) >= 0) && !quoted) {
            tokens.add(buf.toString()+s.substring(start, i));
            start = i + 1;
            buf.setLength(0);
          }
        }
      }
    }
    return tokens;
  }


  /**
   * Splits the OID into object part and index, then decodes the index with the converters of the
   * table's columns. An entry defined by AUGMENTS uses the index of the entry it augments. Any
   * failure, or an empty index, falls back to the name plus a numeric index.
   */
  private String formatObjectNameAndIndex(ObjectID objectID) {
    try {
      Pair p = mibRepository.getSplittedObjectID(objectID);
      if ((p.second != null) && (((ObjectID) p.second).size() > 0)) {
        ObjectID oi = (ObjectID) p.first;
        ObjectID index = (ObjectID) p.second;
        MIBObject o = mibRepository.getObject(oi);
        MIBObjectType entryType = (MIBObjectType) mibRepository.getParent(o);
        if (entryType != null) {
          if (entryType.getIndexPart().isAugment()) {
            entryType = (MIBObjectType) mibRepository.
                        getObject(entryType.getIndexPart().getIndexPart()[0]);
          }
          IndexStruct[] idxStruct =
              entryType.getIndexPart().getIndexStruct(mibRepository);
          if (idxStruct != null) {
            try {
              ObjectID[] indexParts = mibRepository.getIndexObjectIDs(index,
                  idxStruct);
              ValueConverter[] valConv = getColumnConverters(entryType);
              return o.getName() +
                  "." + IndexConverter.getIndexString(valConv, idxStruct,
                  indexParts);
            }
            catch (NullPointerException npe) {
              npe.printStackTrace();
            }
          }
        }
      }
    }
    catch (Exception ex) {
    }
    return mibRepository.getPathSuffix(objectID);
  }

  /**
   * Same decoding as formatObjectNameAndIndex, but strings are quoted and escaped with the current
   * settings and non-printable bytes use nonPrintableFormat, so parse(String) can rebuild the OID;
   * a null split or missing converters fall back to the numeric index.
   */
  private String formatObjectNameAndRoundTripIndex(ObjectID objectID) {
    try {
      Pair p = mibRepository.getSplittedObjectID(objectID);
      if ((p.second != null) && (((ObjectID) p.second).size() > 0)) {
        ObjectID oi = (ObjectID) p.first;
        ObjectID index = (ObjectID) p.second;
        MIBObject o = mibRepository.getObject(oi);
        MIBObject parent = mibRepository.getParent(o);
        if (parent instanceof MIBObjectType) {
          MIBObjectType entryType = (MIBObjectType) parent;
          if (entryType.getIndexPart().isAugment()) {
            entryType = (MIBObjectType) mibRepository.
                        getObject(entryType.getIndexPart().getIndexPart()[0]);
          }
          IndexStruct[] idxStruct =
              entryType.getIndexPart().getIndexStruct(mibRepository);
          if (idxStruct != null) {
            try {
              ObjectID[] indexParts = mibRepository.getIndexObjectIDs(index,
                  idxStruct);
              ValueConverter[] valConv = getColumnConverters(entryType);
              if ((indexParts != null) && (valConv != null)) {
                return o.getName() +
                    "." + IndexConverter.getIndexString(valConv, idxStruct, indexParts,
                        true, ""+ fixedLengthQuote,
                        "" + variableLengthQuote,
                        fixedLengthQuoteEscape,
                        variableLengthQuoteEscape,
                        IndexConverter.StringFormat.getFormat(nonPrintableFormat.getRadix()));
              }
            }
            catch (NullPointerException npe) {
              npe.printStackTrace();
            }
          }
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return mibRepository.getPathSuffix(objectID);
  }

  public NonPrintableStringFormat getOidFormatNonPrintableStrings() {
    return nonPrintableFormat;
  }

  /**
   * Null is rejected because the radix is read from this value every time a round-trip OID is
   * formatted.
   */
  public void setOidFormatNonPrintableStrings(NonPrintableStringFormat nonPrintableFormat) {
    if (nonPrintableFormat == null) throw new NullPointerException();
    this.nonPrintableFormat = nonPrintableFormat;
  }

  /**
   * tableBase must be the OID of a table entry in memory; anything else, or an entry without an
   * index definition, gives null. An AUGMENTS entry is decoded with the augmented entry's index.
   */
  public Variable[] getIndexVariables(OID tableBase, OID indexOID) {
    MIBObject mibObject = mibRepository.getObject(new ObjectID(tableBase.getValue()));
    if (mibObject instanceof MIBObjectType) {
      MIBObjectType entryType = (MIBObjectType) mibObject;
      if (entryType != null) {
        if (entryType.getIndexPart() != null) {
          if (entryType.getIndexPart().isAugment()) {
            entryType = (MIBObjectType) mibRepository.
                        getObject(entryType.getIndexPart().getIndexPart()[0]);
          }
          IndexStruct[] idxStruct =
              entryType.getIndexPart().getIndexStruct(mibRepository);
          if (idxStruct != null) {
            return IndexConverter.
                getIndexVariables(idxStruct,
                                  mibRepository.getIndexObjectIDs(
                                      new ObjectID(indexOID.getValue()),
                                      idxStruct));
          }
        }
      }
    }
    return null;
  }

  /**
   * Variables are taken in list order and must match the entry's index order; the string uses the
   * same quoting as round-trip formatting, so it can follow a column name for parsing.
   */
  public String getIndexStringFromVariables(OID tableBase, List<VariableBinding> indexVariables) {
    MIBObject mibObject = mibRepository.getObject(new ObjectID(tableBase.getValue()));
    if (mibObject instanceof MIBObjectType) {
      MIBObjectType entryType = (MIBObjectType) mibObject;
      if (entryType != null) {
        if (entryType.getIndexPart() != null) {
          if (entryType.getIndexPart().isAugment()) {
            entryType = (MIBObjectType) mibRepository.
                        getObject(entryType.getIndexPart().getIndexPart()[0]);
          }
          Variable[] idxVariables = new Variable[indexVariables.size()];
          int i=0;
          for (VariableBinding vb : indexVariables) {
            idxVariables[i++] = vb.getVariable();
          }
          return IndexConverter.getIndexValueString(mibRepository, entryType,
              idxVariables, true,
              "" + fixedLengthQuote, "" + variableLengthQuote,
              fixedLengthQuoteEscape, variableLengthQuoteEscape,
              IndexConverter.StringFormat.getFormat(nonPrintableFormat.getRadix()));
        }
      }
    }
    return null;
  }

  /**
   * All find methods need extended features and throw UnsupportedOperationException otherwise.
   */
  public SmiObject findSmiObject(OID objectOID) {
    if (!extendedFeatures) {
      throw new UnsupportedOperationException();
    }
    MIBObject o = mibRepository.getObject(new ObjectID(objectOID.getValue()));
    if (o != null) {
      return createSmiObject(o, objectOID);
    }
    return null;
  }

  public SmiObject findRootSmiObject() {
    if (!extendedFeatures) {
      throw new UnsupportedOperationException();
    }
    // The object following the empty OID is the lowest OID in memory.
    MIBObject o = mibRepository.getNextObject(new ObjectID());
    if (o != null) {
      return createSmiObject(o, new OID(o.getPrintableOid()));
    }
    return null;
  }

  public SmiObject findRootSmiObject(String moduleName) {
    if (!extendedFeatures) {
      throw new UnsupportedOperationException();
    }
    MIBModule mib = mibRepository.getModule(moduleName);
    if (mib != null) {
      Integer modID = mib.getModuleID();
      ObjectID oid = new ObjectID();
      MIBObject nextObject = null;
      // Walks all objects in OID order until the first one from this module, so the time grows
      // with the number of loaded objects; the loop ends with null if the module owns none.
      do {
        nextObject = mibRepository.getNextObject(oid);
        if ((nextObject != null)  && (nextObject.getOid() != null)) {
          oid = nextObject.getOid();
        }
      } while ((nextObject != null) && (!modID.equals(nextObject.getModuleID())));
      if (nextObject != null) {
        return createSmiObject(nextObject, new OID(nextObject.getPrintableOid()));
      }
      return null;
    }
    return null;
  }

  public SmiModule findSmiModule(String moduleName) {
    if (!extendedFeatures) {
      throw new UnsupportedOperationException();
    }
    MIBModule m = mibRepository.getModule(moduleName);
    if (m != null) {
      return new SmiModuleIdentityImpl(m, new OID(m.getPrintableOid()));
    }
    return null;
  }

  public List<SmiModule> findSmiModules(OID moduleOid) {
    if (!extendedFeatures) {
      throw new UnsupportedOperationException();
    }
    // Returns null, not an empty list, when nothing is registered at this OID; several modules can
    // define the same OID, so several can come back.
    MIBObject[] m = mibRepository.getObjectsByOid(new ObjectID(moduleOid.getValue()));
    if ((m != null) && (m.length > 0)) {
      List<SmiModule> list = new ArrayList<SmiModule>(m.length);
      for (MIBObject o : m) {
        MIBModule module = mibRepository.getModule(o.getModuleID());
        if (module != null) {
          list.add(new SmiModuleIdentityImpl(module, new OID(module.getPrintableOid())));
        }
      }
      return list;
    }
    return null;
  }

  public SmiObject findSmiObject(String moduleName, String objectName) {
    if (!extendedFeatures) {
      throw new UnsupportedOperationException();
    }
    MIBObject o = mibRepository.getObject(moduleName, objectName);
    if (o != null) {
      return createSmiObject(o, (o.getOid() != null) ?
                             new OID(o.getPrintableOid()) : null);
    }
    return null;
  }

  /**
   * Follows one level of import only: the object is looked up in the module it is imported from,
   * without searching that module's imports.
   */
  public SmiObject findSmiObject(String moduleName, String objectName,
                                 boolean searchImports) {
    if (!extendedFeatures) {
      throw new UnsupportedOperationException();
    }
    MIBObject o = mibRepository.getObject(moduleName, objectName);
    if (o != null) {
      return createSmiObject(o, (o.getOid() != null) ?
                             new OID(o.getPrintableOid()) : null);
    }
    else if (searchImports) {
      MIBModule mod = mibRepository.getModule(moduleName);
      if (mod != null) {
        String source = mod.getImportSource(objectName);
        if (source != null) {
          return findSmiObject(source, objectName);
        }
      }
    }
    return null;
  }

  /**
   * A null or unknown module name searches every loaded object. Each object is first tested by
   * type, so a wrapper is built only for objects whose type passes, then the wrapper itself is
   * tested.
   */
  public <S extends SmiObject> List<S> findSmiObject(String moduleName,
      SmiObjectFilter<S> filter) {
    if (!extendedFeatures) {
      throw new UnsupportedOperationException();
    }
    List<S> objects = new ArrayList<S>();
    Enumeration<? extends MIBObject> objectsEnum = mibRepository.objects();
    if (moduleName != null) {
      MIBModule module = mibRepository.getModule(moduleName);
      if (module != null) {
        objectsEnum = module.objects();
      }
    }
    while (objectsEnum.hasMoreElements()) {
      MIBObject o = objectsEnum.nextElement();
      SmiType type;
      if (o instanceof MIBObjectType) {
        type = getSmiType((MIBObjectType)o);
      }
      else {
        type = SmiType.fromJasmiType(o.getType());
      }
      if (filter.passesFilter(type)) {
        S obj = (S) createSmiObject(o, (o.getOid() != null) ?
                             new OID(o.getPrintableOid()) : null);
        if (filter.passesFilter(obj)) {
          objects.add(obj);
        }
      }
    }
    return objects;
  }

  /**
   * The error settings below are static in the repository manager, so they apply to every
   * SmiManager in the JVM.
   */
  public void setIncludeUnknownErrorsCause(boolean includeUnknownErrorsCause) {
    DefaultRepositoryManager.setForwardUnknownErrors(includeUnknownErrorsCause);
  }

  public boolean isIncludeUnknownErrorsCause() {
    return DefaultRepositoryManager.isForwardUnknownErrors();
  }

  public void setSmiErrorTextResourceBundle(String resourceBundleName) {
    DefaultRepositoryManager.setResourceClassName(resourceBundleName);
  }

  /**
   * Stored as a system property, so the setting applies JVM-wide and is read back from there.
   */
  public void setStoreFilenamesInRepository(boolean storeFilenameInRepository) {
    System.setProperty("com.taldatec.smi.storeMIBFileName",
        Boolean.toString(storeFilenameInRepository));
  }

  public boolean isStoreFilenamesInRepository() {
    return Boolean.getBoolean("com.taldatec.smi.storeMIBFileName");
  }

  /**
   * The wrapper is chosen by the MIB object's class; textual conventions get no OID, and without
   * extended features null comes back.
   */
  private SmiObject createSmiObject(MIBObject o, OID oid) {
    if (extendedFeatures) {
      if (o instanceof MIBObjectType) {
        return new SmiObjectTypeImpl((MIBObjectType) o, oid);
      }
      else if (o instanceof MIBTextualConvention) {
        return new SmiTextualConventionImpl((MIBTextualConvention) o);
      }
      else if (o instanceof MIBGroup) {
        return new SmiGroupImpl((MIBGroup) o, oid);
      }
      else if (o instanceof MIBModule) {
        return new SmiModuleIdentityImpl((MIBModule) o, oid);
      }
      else if (o instanceof MIBNotifyType) {
        return new SmiNotificationTypeImpl((MIBNotifyType) o, oid);
      }
      else if (o instanceof MIBCompliance) {
        return new SmiModuleComplianceImpl((MIBCompliance) o, oid);
      }
      else if (o instanceof MIBAgentCaps) {
        return new SmiAgentCapabilitiesImpl((MIBAgentCaps) o, oid);
      }
      else {
        return new SmiObjectImpl(o, oid);
      }
    }
    return null;
  }

  /**
   * Only tables get converters; they are built once per entry object and cached in its userObject,
   * so later calls for the same entry reuse them.
   */
  private ValueConverter[] getColumnConverters(MIBObjectType entryType) {
    if (entryType.isTable()) {
      Vector columns = mibRepository.getColumnarObjectsOfTable(entryType,
          true, false);
      ValueConverter[] converter;
      if (entryType.userObject instanceof ValueConverter[]) {
        return (ValueConverter[]) entryType.userObject;
      }
      else {
        converter = new ValueConverter[columns.size()];
        for (int i=0; i<converter.length; i++) {
          MIBObjectType o = (MIBObjectType) columns.elementAt(i);
          MIBTextualConvention tc =
              mibRepository.getEffectiveSyntax(o.getSyntax());
          converter[i] = new ValueConverter(o, tc.getSyntax(), tc.getDisplayHint());
        }
        entryType.userObject = converter;
        return converter; // cache converter
      }
    }
    return null;
  }

  /**
   * Maps a parser syntax code to the SNMP syntax constant; codes not listed give SYNTAX_NULL.
   */
  private static int toSnmpSyntax(int smiSyntax) {
    switch (smiSyntax) {
      case 0:
      case 8: return SMIConstants.SYNTAX_INTEGER;
      case 1: return SMIConstants.SYNTAX_OCTET_STRING;
      case 2: return SMIConstants.SYNTAX_OBJECT_IDENTIFIER;
      case 3:
      case 5: return SMIConstants.SYNTAX_COUNTER32;
      case 4:
      case 7:
      case 13: return SMIConstants.SYNTAX_GAUGE32;
      case 6: return SMIConstants.SYNTAX_COUNTER64;
      case 9:
      case 15: return SMIConstants.SYNTAX_IPADDRESS;
      case 10: return SMIConstants.SYNTAX_OPAQUE;
      case 11: return SMIConstants.SYNTAX_TIMETICKS;
      case 12: return SMIConstants.SYNTAX_OCTET_STRING;
    }
    return SMIConstants.SYNTAX_NULL;
  }

  /**
   * Resolves textual conventions first so the base syntax decides; a null syntax gives 0.
   */
  private int toSnmpSyntax(ISyntax syntax) {
    if (syntax != null) {
      MIBTextualConvention tc = mibRepository.getEffectiveSyntax(syntax);
      return toSnmpSyntax(SMI.smiSyntax(tc.getSyntax().getSyntax()));
    }
    return 0;
  }

  /**
   * Checked in this order, so an object both table and columnar counts as a table entry; anything
   * not matched counts as a scalar.
   */
  private static SmiType getSmiType(MIBObjectType objectType) {
    if (objectType.isTable()) {
      return SmiType.OBJECT_TYPE_TABLE_ENTRY;
    }
    else if (objectType.isColumnarObject()) {
      return SmiType.OBJECT_TYPE_COLUMN;
    }
    if (objectType.isTableSequence()) {
      return SmiType.OBJECT_TYPE_TABLE;
    }
    return SmiType.OBJECT_TYPE_SCALAR;
  }

  /**
   * Enumerations take precedence over ranges; a syntax with neither gives an empty list, which
   * cannot be changed.
   */
  private static List<SmiSyntaxElement> getSyntaxElements(ISyntax syntax) {
    ArrayList<SmiSyntaxElement> sel = new ArrayList<SmiSyntaxElement>();
    if (syntax.hasEnums()) {
      for (IEnum e : syntax.getEnums()) {
        sel.add(new SmiSyntaxElementImpl(SmiSyntaxElement.Type.Enumeration,
            e.getLabel(),
            e.getLongValue(),
            null));
      }
    }
    else if (syntax.hasRanges()) {
      for (IRange r : syntax.getRanges()) {
        sel.add(new SmiSyntaxElementImpl(SmiSyntaxElement.Type.Range,
            null,
            r.getLowerValue(),
            r.getUpper()));
      }
    }
    return Collections.unmodifiableList(sel);
  }

  /**
   * Type codes 0 to 3 map to the four syntax types, anything else to null.
   */
  private static SmiSyntaxType getSyntaxType(ISyntax ms) {
    if (ms == null) return null;
    switch (ms.getType()) {
      case 0: return SmiSyntaxType.SIMPLE;
      case 1: return SmiSyntaxType.APPLICATION;
      case 2: return SmiSyntaxType.SEQUENCE;
      case 3: return SmiSyntaxType.CONVENTION;
    }
    return null;
  }

  /**
   * For a textual convention the result also carries the base syntax as its parent and the
   * convention's display hint; other syntaxes get neither. A null syntax gives null.
   */
  private SmiSyntaxImpl createSmiSyntax(ISyntax syntax) {
    SmiSyntaxType syntaxType = getSyntaxType(syntax);
    SmiSyntaxImpl parentSyntax = null;
    String displayHint = null;
    if (syntax != null) {
      MIBTextualConvention tc = mibRepository.getEffectiveSyntax(syntax);
      // a textual convention also gets the syntax it is based on
      if ((syntaxType == SmiSyntaxType.CONVENTION) && (tc != null)) {
        parentSyntax = new SmiSyntaxImpl(tc.getSyntax().getSyntax(),
            getSyntaxType(tc.getSyntax()),
            toSnmpSyntax(syntax),
            getSyntaxElements(tc.getSyntax()));
        displayHint = tc.getDisplayHint();
      }
      List<SmiSyntaxElement> elements = getSyntaxElements(syntax);
      return new SmiSyntaxImpl(syntax.getSyntax(), syntaxType,
          toSnmpSyntax(syntax), elements, parentSyntax, displayHint);
    }
    return null;
  }

  /**
   * Orders errors by ascending start position; positions are at least -1, so subtracting them
   * cannot overflow.
   */
  static final class SmiErrorComparator implements Comparator
  {
    public int compare(Object o1, Object o2)
    {
      SmiError e1 = (SmiError) o1;
      SmiError e2 = (SmiError) o2;
      return e1.getPosition() - e2.getPosition();
    }
  }

  /**
   * Connects the repository manager to repositoryDriver: with a driver every event is served
   * through RepositoryIO and the defaults are switched off, without one the manager's own
   * directory handling is used.
   */
  final class RepositoryListenerImpl implements ExtRepsitoryListener
  {
    public RepositoryListenerImpl()
    {
    }

    public void writeModule(RepositoryEvent event)
    {
      // Applies the restriction check before anything is written, so a restricted manager cannot
      // store enterprise modules.
      afterReadModule(event);
      RepositoryIO io = new RepositoryIO(this, event.getModuleName());
      if (repositoryDriver != null) {
        repositoryDriver.writeModule(io);
        event.setUseDefaults(false);
        event.setOutputStream(io.getOutputStream());
      }
      else {
        event.setUseDefaults(true);
      }
    }

    public void readModule(RepositoryEvent event)
    {
      RepositoryIO io = new RepositoryIO(this, event.getModuleName());
      if (repositoryDriver != null) {
        repositoryDriver.readModule(io);
        event.setInputStream(io.getInputStream());
        event.setUseDefaults(false);
      }
      else {
        event.setUseDefaults(true);
      }
    }

    public void deleteModule(RepositoryEvent event)
    {
      RepositoryIO io = new RepositoryIO(this, event.getModuleName());
      if (repositoryDriver != null) {
        repositoryDriver.deleteModule(io);
        event.setModuleDeleted(io.isModuleDeleted());
        event.setUseDefaults(false);
      }
      else {
        event.setUseDefaults(true);
      }
    }

    /**
     * Without a driver the names come from the repository directory; an I/O error is logged and
     * gives null.
     */
    public String[] listModuleNames()
    {
      if (repositoryDriver != null) {
        return repositoryDriver.listModuleNames();
      }
      else {
        try {
          return repositoryManager.getModuleNamesFromDirectory();
        }
        catch (IOException e) {
          LOG.error("Unable to read MIB repository: " + e.getMessage(), e);
        }
      }
      return null;
    }

    /**
     * While restricted, a module whose OID text starts with the enterprise prefix "1.3.6.1.4"
     * makes the operation fail with a RuntimeException.
     */
    public void afterReadModule(RepositoryEvent event)
    {
      if (restricted) {
        if (event.getModule().getPrintableOid().startsWith("1.3.6.1.4")) {
          throw new RuntimeException("Please purchase the full SNMP4J-SMI version to use enterprise specific MIB modules");
        }
      }
    }

  }

  /**
   * Read-only view of one IMPORTS clause; toString renders it as SMI text through the in-memory
   * repository.
   */
  final class SmiImportImpl implements SmiImport
  {
    private MIBImport mibImport;

    private SmiImportImpl(MIBImport mibImport)
    {
      this.mibImport = mibImport;
    }

    public String getSourceModuleName()
    {
      return mibImport.getSource();
    }

    public String getAsn1Comment()
    {
      return mibImport.getComment();
    }

    public List<String> getImportedObjectNames() {
      return Collections.unmodifiableList(mibImport.getImportsVector());
    }

    public String toString() {
      return mibImport.toSMI(mibRepository, 1, "\n");
    }

  }

  /**
   * The revision date is read from the unquoted revision string in UTC form; toString returns the
   * raw text, quotes included.
   */
  final class SmiRevisionImpl implements SmiRevision {
    private IRevision revision;

    private SmiRevisionImpl(IRevision revision)
    {
      this.revision = revision;
    }

    public String getRevisionString() {
      return MIBObject.getUnquotedString(revision.getRevision());
    }

    public GregorianCalendar getRevision()
    {
      return MIBModule.getDateAndTimeFromUTC(getRevisionString());
    }

    public String getDescription()
    {
      return MIBObject.getUnquotedString(revision.getDescription());
    }

    public String toString()
    {
      return revision.getRevision();
    }

  }

  /**
   * A variation that is a conditional group is reported as group compliance, anything else as
   * object compliance.
   */
  final class SmiObjectComplianceImpl implements SmiObjectCompliance {

    private IVariation variation;

    protected SmiObjectComplianceImpl(IVariation variation)
    {
      this.variation = variation;
    }

    public String getName()
    {
      return variation.getVariation();
    }

    public SmiComplianceType getComplianceType()
    {
      if (variation instanceof MIBCondGroup) {
        return SmiComplianceType.GroupCompliance;
      }
      else {
        return SmiComplianceType.ObjectCompliance;
      }
    }

    public SmiSyntax getSyntax()
    {
      return createSmiSyntax(variation.getSyntaxDef());
    }

    public SmiSyntax getWriteSyntax()
    {
      return createSmiSyntax(variation.getWriteSyntaxDef());
    }

    public SmiAccess getAccess()
    {
      return SmiAccess.fromSmiValue(variation.getAccess());
    }

    public String getDescription()
    {
      return MIBObject.getUnquotedString(variation.getDescription());
    }

  }

  /**
   * Describes one object variation of an AGENT-CAPABILITIES module; syntaxes are built fresh on
   * each call.
   */
  final class SmiObjectVariationImpl implements SmiObjectVariation {
    private IVariation variation;

    public SmiObjectVariationImpl(IVariation variation)
    {
      this.variation = variation;
    }

    public String getDefaultValue()
    {
      return variation.getDefval();
    }

    public List<String> getCreationRequirements() {
      return Arrays.asList(variation.getCreationRequires());
    }

    public SmiSyntax getSyntax()
    {
      return createSmiSyntax(variation.getSyntaxDef());
    }

    public SmiSyntax getWriteSyntax()
    {
      return createSmiSyntax(variation.getWriteSyntaxDef());
    }

    public SmiAccess getAccess() {
      return SmiAccess.fromSmiValue(variation.getAccess());
    }

    public String getDescription() {
      return MIBObject.getUnquotedString(variation.getDescription());
    }

    public String getName()
    {
      return variation.getVariation();
    }

    public SmiComplianceType getComplianceType()
    {
      return SmiComplianceType.Variation;
    }

  }

  /**
   * The variation list is built once on first use under the instance lock and then returned
   * unchanged.
   */
  final class SmiSupportedModuleImpl implements SmiSupportedModule {
    private MIBSupportedModule supportedModule;
    private List<SmiObjectVariation> variations;

    public SmiSupportedModuleImpl(MIBSupportedModule supportedModule)
    {
      this.supportedModule = supportedModule;
    }

    public String getModuleName() {
      return MIBObject.getUnquotedString(supportedModule.getSupports());
    }

    public List<String> getIncludedGroupNames() {
      return Arrays.asList(supportedModule.getIncludedGroups());
    }

    public synchronized List<SmiObjectVariation> getVariations()
    {
       if (variations == null) {
        variations = new ArrayList<SmiObjectVariation>(supportedModule.getVariationsVector().size());
        for (IVariation v : supportedModule.getVariations()) {
          variations.add(new SmiObjectVariationImpl(v));
        }
      }
      return variations;
    }

  }

  /**
   * Supported modules are wrapped lazily under the instance lock and cached.
   */
  final class SmiAgentCapabilitiesImpl extends SmiObjectImpl
      implements SmiAgentCapabilities
  {
    private List<SmiSupportedModule> supportedModules;

    public SmiAgentCapabilitiesImpl(MIBAgentCaps o, OID oid)
    {
      super(o, oid);
    }

    public String getProductRelease()
    {
      return MIBObject.getUnquotedString(((MIBAgentCaps)mibObject).getProductRelease());
    }

    public synchronized List<SmiSupportedModule> getSupportedModules()
    {
      if (supportedModules == null) {
        MIBAgentCaps caps = (MIBAgentCaps) mibObject;
        supportedModules = new ArrayList<SmiSupportedModule>(caps.getModules().size());
        for (MIBSupportedModule m : (Vector<MIBSupportedModule>)caps.getModules()) {
          supportedModules.add(new SmiSupportedModuleImpl(m));
        }
      }
      return supportedModules;
    }

  }

  /**
   * Group names are resolved in the compliance module's own module; names that are not loaded, or
   * not groups, are left out. Both lazy lists stay null when the underlying vector is null.
   */
  final class SmiComplianceModuleImpl implements SmiComplianceModule {
    private MIBComplianceModule complianceModule;
    private List<SmiGroup> mandatoryGroups;
    private List<SmiObjectCompliance> objectCompliances;

    public SmiComplianceModuleImpl(MIBComplianceModule complianceModule)
    {
      this.complianceModule = complianceModule;
    }

    public List<String> getMandatoryGroupNames() {
      return Collections.unmodifiableList(complianceModule.getMandatoryVector());
    }

    public synchronized List<SmiGroup> getMandatoryGroups()
    {
      if ((mandatoryGroups == null) && (complianceModule.getMandatoryVector() != null)) {
        mandatoryGroups = new ArrayList<SmiGroup>(complianceModule.getMandatoryVector().size());
        for (String g : complianceModule.getMandatory()) {
          SmiObject o = findSmiObject(complianceModule.getModuleName(), g);
          if (o instanceof SmiGroup) {
            mandatoryGroups.add((SmiGroup) o);
          }
        }
      }
      return mandatoryGroups;
    }

    public synchronized List<SmiObjectCompliance> getObjectCompliances()
    {
      if ((objectCompliances == null) && (complianceModule.getVariationsVector() != null)) {
        objectCompliances = new ArrayList<SmiObjectCompliance>(complianceModule.getVariationsVector().size());
        for (IVariation o : complianceModule.getVariations()) {
          objectCompliances.add(new SmiObjectComplianceImpl(o));
        }
      }
      return objectCompliances;
    }

  }

  /**
   * The compliance modules are wrapped on first use and cached.
   */
  final class SmiModuleComplianceImpl extends SmiObjectImpl implements
      SmiModuleCompliance {
    private List<SmiComplianceModule> modules;

    public SmiModuleComplianceImpl(MIBCompliance o, OID oid)
    {
      super(o, oid);
    }

    public synchronized List<SmiComplianceModule> getModules()
    {
      if (modules == null) {
        MIBCompliance compliance = (MIBCompliance) mibObject;
        modules = new ArrayList<SmiComplianceModule>(compliance.getModules().size());
        for (Object o : compliance.getModules()) {
          modules.add(new SmiComplianceModuleImpl((MIBComplianceModule) o));
        }
      }
      return modules;
    }

  }

  /**
   * The name and OID lists are built once with double-checked locking and then returned as views
   * that cannot be changed.
   */
  final class SmiModuleIdentityImpl extends SmiObjectImpl implements
      SmiModuleIdentity {
    private List<String> textualConventionNames;
    private List<String> objectNames;
    private Collection<OID> objectIdentifiers;

    private SmiModuleIdentityImpl(MIBModule o, OID oid)
    {
      super(o, oid);
    }

    public String getOrganization()
    {
      return MIBObject.getUnquotedString(((MIBModule)mibObject).getOrganization());
    }

    public String getContactInfo()
    {
      return MIBObject.getUnquotedString(((MIBModule)mibObject).getContactInfo());
    }

    public String getLastUpdatedString()
    {
      return MIBObject.getUnquotedString(((MIBModule)mibObject).getLastUpdated());
    }

    public GregorianCalendar getLastUpdated() {
      return MIBModule.getDateAndTimeFromUTC(getLastUpdatedString());
    }

    /**
     * Revisions and imports are rebuilt on each call.
     */
    public List<SmiRevision> getRevisions()
    {
      IRevision[] rev = ((MIBModule)mibObject).getRevisions();
      List<SmiRevision> srev = new ArrayList<SmiRevision>(rev.length);
      for (IRevision aRev : rev) {
        srev.add(new SmiRevisionImpl(aRev));
      }
      return Collections.unmodifiableList(srev);
    }

    public List<SmiImport> getImports()
    {
      List<MIBImport> imps = ((MIBModule)mibObject).getImportsVector();
      ArrayList<SmiImport> smiImports = new ArrayList<SmiImport>();
      for (MIBImport i : imps) {
        smiImports.add(new SmiImportImpl(i));
      }
      return Collections.unmodifiableList(smiImports);
    }

    public List<String> getObjectNames() {
      if (objectNames == null) {
        synchronized (this) {
          if (objectNames == null) {
            Vector objvec = ((MIBModule) mibObject).getObjectsVector();
            ArrayList<String> n = new ArrayList<String>(objvec.size());
            for (MIBObject m : (Vector<MIBObject>) objvec) {
              n.add(m.getName());
            }
            objectNames = Collections.unmodifiableList(n);
          }
        }
      }
      return objectNames;
    }

    /**
     * The cached set is in natural OID order; breadth-first order copies it into a new sorted set
     * on every call. Objects with no OID, or one that cannot be converted, are left out.
     */
    public Collection<OID> getObjectIdentifiers(OIDComparator.OIDOrder orderBy) {
      if (objectIdentifiers == null) {
        synchronized (this) {
          if (objectIdentifiers == null) {
            List<MIBObject> objvec = ((MIBModule)mibObject).getObjectsVector();
            TreeSet<OID> n = new TreeSet<OID>();
            for (MIBObject m : objvec) {
              ObjectID oid = m.getOid();
              if ((oid != null) && (oid.size() > 0)) {
                try {
                  n.add(new OID(oid.asIntArray()));
                }
                catch (ObjectIDFormatException ex) {
                }
              }
            }
            objectIdentifiers = Collections.unmodifiableCollection(n);
          }
        }
      }
      if (orderBy == OIDComparator.OIDOrder.breadthFirstOrder) {
        TreeSet<OID> bf = new TreeSet<OID>(
            new OIDComparator(OIDComparator.OIDOrder.breadthFirstOrder));
        bf.addAll(objectIdentifiers);
        return Collections.unmodifiableCollection(bf);
      }
      return objectIdentifiers;
    }

    public List<String> getTextualConventionNames() {
      if (textualConventionNames == null) {
        synchronized (this) {
          if (textualConventionNames == null) {
            Vector tcv = ((MIBModule) mibObject).getTextualConventions();
            ArrayList<String> tcn = new ArrayList<String>(tcv.size());
            for (Object aTcv : tcv) {
              tcn.add(((MIBTextualConvention) aTcv).getName());
            }
            textualConventionNames = Collections.unmodifiableList(tcn);
          }
        }
      }
      return textualConventionNames;
    }

    public String getSourceFilename()
    {
      return ((MIBModule)mibObject).getFileName();
    }

    public String getSmiModuleDefinition() {
      return ((MIBModule)mibObject).toSMI(1, mibRepository, "\n");
    }

    public String getModuleName()
    {
      return ((MIBModule)mibObject).getModuleName();
    }

    public String[] getAsn1Comments() {
      return new String[] {
          ((MIBModule)mibObject).getCopyrightComment(),
          mibObject.getComment(),
          mibObject.getInlineComment(),
          ((MIBModule)mibObject).getCopyrightCommentEnd(),
      };
    }


  }

  /**
   * Any group that is not an object group is reported as a notification group.
   */
  final class SmiGroupImpl extends SmiObjectImpl implements SmiGroup
  {
    public SmiGroupImpl(MIBGroup o, OID oid)
    {
      super(o, oid);
    }

    public SmiGroupType getGroupType()
    {
      if (((MIBGroup)mibObject).isObjectGroup()) {
        return SmiGroupType.OBJECT_GROUP;
      }
      else {
        return SmiGroupType.NOTIFICATION_GROUP;
      }
    }

    public List<String> getObjectNames()
    {
      return Arrays.asList(((MIBGroup)mibObject).getObjects());
    }

  }

  /**
   * Wraps an OBJECT-TYPE; its syntax is resolved once and cached, and the table methods return
   * null for objects that are not table entries.
   */
  class SmiObjectTypeImpl extends SmiObjectImpl implements SmiObjectType {

    private SmiSyntax cachedSyntax;

    private SmiObjectTypeImpl(MIBObjectType o, OID oid)
    {
      super(o, oid);
    }

    public MaxAccess getMaxAccess() {
      return MaxAccess.fromSmiValue(((MIBObjectType) mibObject).getAccess());
    }

    public String getUnits() {
      return MIBObject.getUnquotedString(((MIBObjectType) mibObject).getUnits());
    }

    /**
     * Gives the longest text length of a value: for numeric syntaxes the longest enum label when
     * the global format is MIB and labels exist, otherwise the formatted maximum. Other syntaxes
     * use fixed lengths, -1 for an unknown or missing syntax.
     */
    public int getMaxValueLength() {
      MIBObjectType type = (MIBObjectType) mibObject;
      if (type.getSyntax() != null) {
        MIBTextualConvention tc = mibRepository.getEffectiveSyntax(type.getSyntax());
        MIBSyntax s = tc.getSyntax();
        long maxValue;
        if (s.getSyntax().equals("INTEGER") ||
            s.getSyntax().equals("Integer32") ||
            s.getSyntax().equals("Counter") ||
            s.getSyntax().equals("Counter32") ||
            s.getSyntax().equals("Counter64") ||
            s.getSyntax().equals("UInteger32") ||
            s.getSyntax().equals("Unsigned32") ||
            s.getSyntax().equals("Gauge") ||
            s.getSyntax().equals("Gauge32") ||
            s.getSyntax().equals("TimeTicks") ||
            s.getSyntax().equals("TimeStamp")) {
          if (s.hasEnums() &&
              (OctetStringDefaultFormat.MIB == getOctetStringDisplayHint())) {
            return s.getMaxEnumLabelLength();
          }
          else {
            // Starts from 2^32-1; if the display hint cannot format it, the digit count is used,
            // int(log10(4294967295))+1 = 9+1 = 10.
            maxValue = (long) (Math.pow(2.0, 32) - 1);
            if (s.hasRanges()) {
              maxValue = s.getMaxOfRanges();
            }
            if (tc.hasDisplayHint()) {
              String str = ValueConverter.formatLong(maxValue,
                  MIBObject.getUnquotedString(tc.getDisplayHint()));
              if (str == null) {
                return (int) Math.log10((double)maxValue) + 1;
              }
              return str.length();
            }
            else {
              // Without a display hint the maximum is formatted through SmiManager.format, so the
              // global octet string and OID settings affect the length.
              Variable var = AbstractVariable.createFromSyntax(getSmiSyntax());
              if (var instanceof AssignableFromInteger) {
                ((AssignableFromInteger)var).setValue((int)maxValue);
              }
              else if (var instanceof AssignableFromLong) {
                ((AssignableFromLong)var).setValue(maxValue);
              }
              String str = SmiManager.this.format(getOID(), var, false);
              return str.length();
            }
          }
        }
        else if (s.getSyntax().equals("IpAddress")) {
          // 15 is the length of a dotted address with three digits in each of its four parts.
          return 15;
        }
        else if (s.getSyntax().equals("NetworkAddress")) {
          return 15;
        }
        else if (s.getSyntax().startsWith("OBJECT IDENTIFIER")) {
          switch (getOidFormat()) {
            case ObjectNameNumIndex:
                return 74;
            default:
                return 1279;
          }
        }
        else if (s.getSyntax().startsWith("OCTET") ||
                 s.getSyntax().startsWith("BITS") ||
                 s.getSyntax().startsWith("Opaque")) {
          // For string-like syntaxes the length is a byte count, the range maximum if ranges
          // exist.
          maxValue = 32767;
          if (s.hasRanges()) {
            maxValue = s.getMaxOfRanges();
          }
          return (int) maxValue;
        }
      }
      return -1;
    }

    /**
     * Same rules as getMaxValueLength, with 0 or the range minimum as the numeric start; 7 is the
     * length of the shortest dotted address.
     */
    public int getMinValueLength() {
      MIBObjectType type = (MIBObjectType) mibObject;
      if (type.getSyntax() != null) {
        MIBTextualConvention tc = mibRepository.getEffectiveSyntax(type.getSyntax());
        MIBSyntax s = tc.getSyntax();
        long minValue;
        if (s.getSyntax().equals("INTEGER") ||
            s.getSyntax().equals("Integer32") ||
            s.getSyntax().equals("Counter") ||
            s.getSyntax().equals("Counter32") ||
            s.getSyntax().equals("Counter64") ||
            s.getSyntax().equals("UInteger32") ||
            s.getSyntax().equals("Unsigned32") ||
            s.getSyntax().equals("Gauge") ||
            s.getSyntax().equals("Gauge32") ||
            s.getSyntax().equals("TimeTicks") ||
            s.getSyntax().equals("TimeStamp")) {
          if (s.hasEnums() &&
              (OctetStringDefaultFormat.MIB == getOctetStringDisplayHint())) {
            return s.getMinEnumLabelLength();
          }
          else {
            minValue = 0;
            if (s.hasRanges()) {
              minValue = s.getMinOfRanges();
            }
            if (tc.hasDisplayHint()) {
              String str = ValueConverter.formatLong(minValue,
                  MIBObject.getUnquotedString(tc.getDisplayHint()));
              if (str == null) {
                return 0;
              }
              return str.length();
            }
            else {
              Variable var = AbstractVariable.createFromSyntax(getSmiSyntax());
              if (var instanceof AssignableFromInteger) {
                ((AssignableFromInteger)var).setValue((int)minValue);
              }
              else if (var instanceof AssignableFromLong) {
                ((AssignableFromLong)var).setValue(minValue);
              }
              String str = SmiManager.this.format(getOID(), var, false);
              return str.length();
            }
          }
        }
        else if (s.getSyntax().equals("IpAddress")) {
          return 7;
        }
        else if (s.getSyntax().equals("NetworkAddress")) {
          return 7;
        }
        else if (s.getSyntax().startsWith("OBJECT IDENTIFIER")) {
          return 1;
        }
        else if (s.getSyntax().startsWith("OCTET") ||
                 s.getSyntax().startsWith("BITS") ||
                 s.getSyntax().startsWith("Opaque")) {
          minValue = 0;
          if (s.hasRanges()) {
            minValue = s.getMinOfRanges();
          }
          return (int) minValue;
        }
      }
      return -1;
    }

    public String getDefaultValue() {
      MIBObjectType type = (MIBObjectType) mibObject;
      return type.getDefaultValue();
    }

    public Variable getDefaultVariable() {
      return getVariable(true);
    }

    public Variable createNewVariable() {
      return getVariable(false);
    }

    /**
     * Uses the DEFVAL from the MIB; when none exists, createNewVariable gets a fresh variable of
     * the object's syntax while getDefaultVariable gets null.
     */
    private Variable getVariable(boolean returnNullOnUnspecified) {
      MIBObjectType type = (MIBObjectType) mibObject;
      ValueConverter vc = createValueConverter(type);
      Variable v = ValueConverter.getDefaultValue(mibRepository, type, vc.getEffectiveSyntax());
      if (!returnNullOnUnspecified && (v == null)) {
        v = AbstractVariable.createFromSyntax(
                ValueConverter.getSnmpSyntax(vc.getSMISyntax()));
      }
      return v;
    }

    public SmiType getType() {
      return getSmiType((MIBObjectType) mibObject);
    }

    public SmiSyntax getSyntax() {
      if (cachedSyntax == null) {
        MIBObjectType o = (MIBObjectType) mibObject;
        MIBSyntax msyntax = o.getSyntax();
        cachedSyntax = createSmiSyntax(msyntax);
      }
      return cachedSyntax;
    }

    /**
     * Gets the columns of this table entry. If this object is not a table
     * entry this method returns <code>null</code>.
     * @return
     *    the columns of a table entry, otherwise <code>null</code>.
     */
    public List<SmiObjectType> getColumns() {
      // Only objects with an index part are entries; any other object type gives null.
      MIBObjectType o = (MIBObjectType) mibObject;
      if (o.hasIndexPart()) {
        List<? extends MIBObjectType> columns =
            mibRepository.getColumnarObjectsOfTable(o, false, true);
        List<SmiObjectType> columnTypes =
            new ArrayList<SmiObjectType>(columns.size());
        for (MIBObjectType column : columns) {
          columnTypes.add(
              new SmiObjectTypeImpl(column, new OID(column.getPrintableOid())));
        }
        return Collections.unmodifiableList(columnTypes);
      }
      return null;
    }

    /**
     * Gets the index objects of this table entry. If this object is not a
     * table entry <code>null</code> is returned.
     * @return
     *    the index objects of a table entry, or <code>null</code> if this
     *    object is not a table entry.
     */

    public List<SmiObjectTypeIndex> getIndexObjects() {
      // Index columns and index structures are paired by position, and the shorter of the two
      // lists sets the count.
      MIBObjectType o = (MIBObjectType) mibObject;
      if (o.hasIndexPart()) {
        IndexStruct[] indexStructs = o.getIndexPart().
                                     getIndexStruct(mibRepository);
        List<? extends MIBObjectType> columns =
            mibRepository.getColumnarObjectsOfTable(o, true, false);
        List<SmiObjectTypeIndex> indexTypes =
            new ArrayList<SmiObjectTypeIndex>(columns.size());
        for (int i=0; (i<columns.size() && (i<indexStructs.length)); i++) {
          MIBObjectType column = columns.get(i);
          IndexStruct idx = indexStructs[i];
          indexTypes.add(
              new SmiObjectTypeIndexImpl(this, column, idx,
                  new OID(column.getPrintableOid())));
        }
        return Collections.unmodifiableList(indexTypes);
      }
      return null;
    }
  }

  /**
   * An index column that also keeps a link back to its table entry and the length rules of its
   * index component.
   */
  class SmiObjectTypeIndexImpl extends SmiObjectTypeImpl implements SmiObjectTypeIndex {
    private SmiObjectType tableEntry;
    private SmiIndexInfo indexInfo;

    private SmiObjectTypeIndexImpl(SmiObjectType entry,
                                   MIBObjectType o,
                                   IndexStruct idx, OID oid) {
      super(o, oid);
      this.tableEntry = entry;
      this.indexInfo = new IndexInfoImpl(idx);
    }

    public SmiIndexInfo getIndexInfo() {
      return indexInfo;
    }

    final class IndexInfoImpl implements SmiIndexInfo {
      private IndexStruct indexStruct;

      private IndexInfoImpl(IndexStruct indexStruct) {
        this.indexStruct = indexStruct;
      }

      public boolean hasImpliedLength() {
        return indexStruct.impliedLength;
      }

      public int getMinLength() {
        return indexStruct.minLength;
      }

      public int getMaxLength() {
        return indexStruct.maxLength;
      }

      public int getSnmpSyntax() {
        return ValueConverter.getSnmpSyntax(indexStruct.baseType);
      }

      public SmiObjectType getTableEntry() {
        return tableEntry;
      }
    }

  }

  final class SmiNotificationTypeImpl extends SmiObjectImpl implements
      SmiNotificationType {
    private List<SmiObjectType> objects;

    private SmiNotificationTypeImpl(MIBNotifyType o, OID oid)
    {
      super(o, oid);
    }

    /**
     * Variable names are resolved in the notification's own module and cached; names that are not
     * loaded, or are not object types, are left out.
     */
    public synchronized List<SmiObjectType> getObjects()
    {
      if (objects == null) {
        objects = new ArrayList<SmiObjectType>(
            ((MIBNotifyType)mibObject).getVariablesVector().size());
        Integer moduleID = mibObject.getModuleID();
        MIBModule m = mibRepository.getModule(moduleID);
        if (m != null) {
          for (String o : ((MIBNotifyType) mibObject).getVariables()) {
            SmiObject smiObj = findSmiObject(m.getModuleName(), o);
            if (smiObj instanceof SmiObjectType) {
              objects.add((SmiObjectType) smiObj);
            }
          }
        }
      }
      return objects;
    }

    public List<String> getObjectNames()
    {
      return Arrays.asList(((MIBNotifyType)mibObject).getVariables());
    }

  }

  /**
   * Textual conventions have no OID, and no children or parent.
   */
  final class SmiTextualConventionImpl extends SmiObjectImpl
      implements SmiTextualConvention, SmiValueType
  {
    private SmiSyntax cachedSyntax;

    private SmiTextualConventionImpl(MIBTextualConvention o)
    {
      super(o, null);
    }

    public SmiSyntax getSyntax() {
      if (cachedSyntax == null) {
        MIBSyntax msyntax =
            ((MIBTextualConvention)mibObject).getSyntax();
        if (msyntax != null) {
          cachedSyntax = new SmiSyntaxImpl(
              msyntax.getSyntax(),
              getSyntaxType(msyntax),
              getSmiSyntax(),
              getSyntaxElements(msyntax));
        }
      }
      return cachedSyntax;
    }

    public String getDisplayHint()
    {
      return MIBObject.getUnquotedString(((MIBTextualConvention)mibObject).getDisplayHint());
    }

    public List<SmiObject> getChildren()
    {
      return null; // indicate no children
    }

    public SmiObject getParent()
    {
      return null;
    }

  }

  /**
   * Base wrapper over a MIB object; two wrappers are equal when they have the same class and the
   * same MIB object, whatever OID they carry.
   */
  class SmiObjectImpl implements SmiObject {

    protected MIBObject mibObject;
    private OID oid;
    private Integer smiSyntax;

    private SmiObjectImpl(MIBObject o, OID oid)
    {
      this.mibObject = o;
      this.oid = oid;
    }

    public String getObjectName()
    {
      return mibObject.getName();
    }

    public OID getOID()
    {
      return oid;
    }

    /**
     * Resolved once and cached; objects that are not object types, or have no syntax, report 0.
     */
    public int getSmiSyntax()
    {
      if (smiSyntax == null) {
        if (mibObject instanceof MIBObjectType) {
          MIBObjectType type = (MIBObjectType) mibObject;
          if (type.getSyntax() != null) {
            MIBTextualConvention tc = mibRepository.getEffectiveSyntax(type.getSyntax());
            smiSyntax =
                SmiManager.toSnmpSyntax(SMI.smiSyntax(tc.getSyntax().getSyntax()));
          }
        }
      }
      if (smiSyntax == null) return 0;
      return smiSyntax;
    }

    public String getDescription()
    {
      return MIBObject.getUnquotedString(mibObject.getDescription());
    }

    public SmiType getType()
    {
      return SmiType.fromJasmiType(mibObject.getType());
    }

    public List<SmiObject> getChildren()
    {
      ArrayList<SmiObject> children = new ArrayList<SmiObject>();
      // Each child is wrapped with its own OID through createSmiObject, so its wrapper type
      // follows the child's class.
      for (MIBObject o : mibRepository.getChildren(mibObject)) {
        children.add(createSmiObject(o, new OID(o.getOid().toString())));
      }
      return Collections.unmodifiableList(children);
    }

    public SmiObject getParent()
    {
      ObjectID mybasis = mibObject.getOid();
      // The parent is the nearest ancestor object found in memory by OID, so it can come from
      // another module.
      MIBObject nextParent = mibRepository.getNextParent(mybasis);
      if (nextParent != null) {
        return createSmiObject(nextParent, new OID(nextParent.getPrintableOid()));
      }
      return null;
    }

    public String getReference() {
      return mibObject.getReference();
    }

    public SmiStatus getStatus() {
      return SmiStatus.valueOf(mibObject.getStatus());
    }

    public String[] getAsn1Comments() {
      return new String[] { mibObject.getComment(), mibObject.getInlineComment() };
    }

    @Override
    public String toString()
    {
      return mibObject.toSMI(1, 2, mibRepository,"\n");
    }

    @SuppressWarnings({"SimplifiableIfStatement"})
    @Override
    public boolean equals(Object o)
    {
      if (this == o) {
        return true;
      }
      if ((o == null) || (getClass() != o.getClass())) {
        return false;
      }

      final SmiObjectImpl that = (SmiObjectImpl) o;

      if (mibObject != null ? !mibObject.equals(that.mibObject) :
          that.mibObject != null) {
        return false;
      }

      return true;
    }

    @Override
    public int hashCode()
    {
      return (mibObject != null ? mibObject.hashCode() : 0);
    }

  }

  /**
   * Holds one compile input as bytes so it can be opened twice, once for the header scan and once
   * for compiling; archiveName names the ZIP it came from, or is null.
   */
  static final class CompileSource extends NamedInputStream {
    private byte[] content;
    private String archiveName;

    private CompileSource(final byte[] istreamContent, final String sourceName,
        final String archiveName) {
      super(null, sourceName, ZipFormat.none);
      content = istreamContent;
      this.archiveName = archiveName;
    }

    /**
     * Reads to end of stream in 16 KiB chunks; closing the stream is left to the caller.
     */
    private static byte[] readAll(final InputStream istream) throws IOException {
      BufferedInputStream bis = new BufferedInputStream(istream);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      final int bufferSize = 16*1024;
      byte[] buf = new byte[bufferSize];
      int i = 0;
      while ((i = bis.read(buf, 0, buf.length)) != -1) {
        bos.write(buf, 0, i);
      }
      bos.flush();
      return bos.toByteArray();
    }

    /**
     * A source built without content reads its wrapped stream once on first use; each call returns
     * a new stream over the same bytes.
     */
    public InputStream openStream() throws IOException {
      if (content == null) {
        content = readAll(getInputStream());
      }
      return new ByteArrayInputStream(content);
    }

    /**
     * A ZIP input gives one source per entry, named after the entry and tagged with the archive
     * name; any other input gives a single source.
     */
    static List<CompileSource> expand(NamedInputStream nis) throws IOException {
      if (nis.getZipFormat() == ZipFormat.ZIP) {
        List<CompileSource> els = new ArrayList<CompileSource>();
        ZipEntry e;
        ZipInputStream zis = new ZipInputStream(nis.getInputStream());
        while ((e = zis.getNextEntry()) != null) {
          els.add(new CompileSource(readAll(zis), e.getName(),
                                          nis.getName()));
        }
        return els;
      }
      else {
        byte[] ba = readAll(nis.getInputStream());
        return Collections.singletonList(new CompileSource(ba, nis.getName(), null));
      }
    }
  }
}
