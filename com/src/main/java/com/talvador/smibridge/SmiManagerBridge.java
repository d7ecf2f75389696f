package com.talvador.smibridge;

import com.taldatec.mib.IndexStruct;
import com.taldatec.mib.MIBEnum;
import com.taldatec.mib.MIBGroup;
import com.taldatec.mib.MIBImport;
import com.taldatec.mib.MIBModule;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBObjectType;
import com.taldatec.mib.MIBRange;
import com.taldatec.mib.MIBRepository;
import com.taldatec.mib.MIBSyntax;
import com.taldatec.mib.MIBTextualConvention;
import com.taldatec.mib.ObjectID;
import com.taldatec.mib.ObjectIDFormatException;
import com.taldatec.mib.util.OIDComparator;
import com.taldatec.repository.DefaultRepositoryManager;
import com.taldatec.smi.IRevision;
import com.taldatec.smi.event.ExtRepsitoryListener;
import com.taldatec.smi.event.RepositoryEvent;
import com.taldatec.smiparser.ModuleInfo;
import com.taldatec.smiparser.ModuleInfoSorter;
import com.taldatec.smiparser.SMI;
import com.taldatec.smiparser.SMIParseException;
import com.taldatec.smiparser.SMIRepository;
import com.taldatec.snmp.IndexConverter;
import com.taldatec.snmp.ValueConverter;
import com.objectspace.jgl.Pair;
import com.talvador.smi.CompilationMonitor;
import com.talvador.smi.CompilationResult;
import com.talvador.smi.NamedInputStream;
import com.talvador.smi.RepositoryDriver;
import com.talvador.smi.RepositoryIO;
import com.talvador.smi.SmiCompiler;
import com.talvador.smi.SmiError;
import com.talvador.smi.SmiGroup;
import com.talvador.smi.SmiGroupType;
import com.talvador.smi.SmiImport;
import com.talvador.smi.SmiIndexInfo;
import com.talvador.smi.SmiManager;
import com.talvador.smi.SmiModule;
import com.talvador.smi.SmiModuleIdentity;
import com.talvador.smi.SmiObject;
import com.talvador.smi.SmiObjectFilter;
import com.talvador.smi.SmiObjectType;
import com.talvador.smi.SmiObjectTypeIndex;
import com.talvador.smi.SmiParseException;
import com.talvador.smi.SmiRevision;
import com.talvador.smi.SmiStatus;
import com.talvador.smi.SmiSyntax;
import com.talvador.smi.SmiSyntaxElement;
import com.talvador.smi.SmiSyntaxImpl;
import com.talvador.smi.SmiSyntaxType;
import com.talvador.smi.SmiTextualConvention;
import com.talvador.smi.SmiType;
import com.talvador.smi.SmiValueType;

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
import java.util.Scanner;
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
 * The <code>SmiManagerBridge</code> implements a SNMP4J variable and OID
 * conversion on the base of the <code>DefaultRepositoryManager</code>.
 */
public class SmiManagerBridge
    implements OIDTextFormat, VariableTextFormat, SmiCompiler, SmiLookupManager {

  public static enum OctetStringDefaultFormat {
    /**
     * MIB is the only format that never overrides a display hint, because callers apply a hint
     * only when its length is above 0. The other values are standard display hints, e.g. "1x:"
     * renders each octet in hex separated by colons.
     */
    MIB(""),
    ASCII("255a"),
    Hexadecimal("1x:"),
    Decimal("1d."),
    Binary("1b:");

    private String displayHint;

    OctetStringDefaultFormat(String displayHint) {
      this.displayHint = displayHint;
    }

    public String getDisplayHint() {
      return displayHint;
    }
  }

  public static enum OIDFormat {
    Numbers,
    ObjectNameNumIndex,
    ObjectNameAndDecodedIndex,
    ObjectNameAndDecodedIndex4RoundTrip
  }

  /**
   * The <code>NonPrintableStringFormat</code> enumeration defines the available
   * format string formats as well as their radix and the separator.
   */
  public enum NonPrintableStringFormat {
    /**
     * The radix is what gets passed to IndexConverter.StringFormat.getFormat when index strings
     * are formatted.
     */
    asIs('\0', 0),
    hex (':', 16),
    decimal ('.', 10),
    octal (':', 8),
    binary (':', 2);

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

  private static final LogAdapter logger =
      LogFactory.getLogger(SmiManager.class);

  private DefaultRepositoryManager repositoryManager;
  private MIBRepository repository = new MIBRepository();
  private OctetStringDefaultFormat octetStringDisplayHint =
      OctetStringDefaultFormat.MIB;
  private OIDFormat oidFormat =
      OIDFormat.ObjectNameAndDecodedIndex4RoundTrip;
  private NonPrintableStringFormat oidFormatNonPrintableStrings =
      NonPrintableStringFormat.asIs;
  private RepositoryDriver repositoryDriver;
  private transient boolean proEdition = true;
  private int fileCount = 1;
  private char oidFixedLengthStringQuote = '\'';
  private char oidVariableLengthStringQuote = '"';
  private String oidFixedLengthStringQuoteEscapeSequence = "\\'";
  private String oidVariableLengthStringQuoteEscapeSequence = "\\\"";
  private char oidStringQuoteEscapeCharacter = '\\';
  private boolean forwardTokenTree;

  private RepositoryAdapter repositoryAdapter;

  public SmiManagerBridge(DefaultRepositoryManager repositoryManager,
                          MIBRepository repository) {
    this(repositoryManager, repository, null);
  }

  public SmiManagerBridge(DefaultRepositoryManager repositoryManager,
                          MIBRepository repository,
                          RepositoryDriver repositoryDriver) {
    if (repository != null) {
      this.repository = repository;
    }

    this.repositoryDriver = repositoryDriver;
    this.repositoryManager = repositoryManager;
    // Without a repository manager, no listener is registered and fileCount stays 1.
    if (repositoryManager != null) {
      repositoryManager.verbose = false;
      repositoryAdapter = new RepositoryAdapter();
      repositoryManager.addRepositoryListener(repositoryAdapter);
      try {
        // Generated names for unnamed streams start counting at the number of stored modules.
        fileCount = repositoryManager.getModuleNames().length;
      }
      catch (IOException iox) {
        fileCount = 1;
      }
    }
  }

  public RepositoryDriver getRepositoryDriver() {
    return repositoryDriver;
  }

  public void setRepositoryDriver(RepositoryDriver repositoryDriver) {
    this.repositoryDriver = repositoryDriver;
  }

  public void close() {
    repositoryManager.removeRepositoryListener(repositoryAdapter);
  }

  public boolean isForwardTokenTree() {
    return forwardTokenTree;
  }

  /**
   * Specifies whether the token tree ({@link SMIRepository}) of parsed MIB
   * modules is forwarded with the compilation results.
   * Default is {@code false}.
   * @param forwardTokenTree
   *    if {@code true} the token tree is forwarded with the compilation
   *    results.
   */
  public void setForwardTokenTree(boolean forwardTokenTree) {
    this.forwardTokenTree = forwardTokenTree;
  }

  /**
   * Get the OID representation format.
   * @return
   *    the OID format.
   */
  public OIDFormat getOidFormat() {
    return oidFormat;
  }

  /**
   * Set the OID representation format.
   * @param oidFormat
   *    the OID format.
   */
  public void setOidFormat(OIDFormat oidFormat) {
    this.oidFormat = oidFormat;
  }

  public OctetStringDefaultFormat getOctetStringDisplayHint() {
    return octetStringDisplayHint;
  }

  /**
   * Set the octet string default format used when formatting values.
   * @param octetStringDisplayHint
   *    either MIB, ASCII, Hexadecimal, Decimal or Binary.
   *    The MIB format uses the display-hint of the related textual
   *    convention defined with the MIB module.
   */
  public void setOctetStringDisplayHint(OctetStringDefaultFormat
                                            octetStringDisplayHint) {
    this.octetStringDisplayHint = octetStringDisplayHint;
  }

  /**
   * Lists all available MIB modules of the underlying repository directory
   * (even if not loaded into the internal repository yet).
   *
   * @return an array of all available MIB module names.
   * @throws IOException if the repository cannot be accessed for other reasons.
   */
  public final  String[] listModules() throws IOException {
    try {
      return repositoryManager.getModuleNames();
    }
    catch (IOException iox) {
      throw new IOException(iox.getMessage());
    }

  }

  public final String[] getLoadedModuleNames() throws IOException {
    List<String> moduleNames = repository.getModuleNames();
    return moduleNames.toArray(new String[moduleNames.size()]);
  }

  /**
   * Loads a MIB module including all its imports.
   *
   * @param moduleName the module name to be loaded. Must be in upper case!
   * @return true if module was loaded.
   */
  public final boolean loadModule(String moduleName) {
    Hashtable<Integer, String> importedModules = new Hashtable<>();
    MIBModule module = null;
    try {
      module = repositoryManager.getModule(moduleName, true);
      // Imported objects are added before the module and its own objects. Only an IOException
      // reports failure.
      MIBObject[] imported =
          repositoryManager.getImportedObjects(moduleName);
      repository.addAllObjects(imported);
      repository.addObject(module);
      repository.addAllObjects(module.getObjects());
      repository.addImportedModuleIDsInverse(importedModules);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Unloads the specified module from the repository.
   *
   * @param moduleName the module name to be unloaded. Must be in upper case!
   * @return true if module was unloaded.
   */
  public final boolean unloadModule(String moduleName) {
    return repository.removeModule(moduleName);
  }

  /**
   * Checks whether the given module is already loaded into the repository.
   *
   * @param moduleName the module name to be checked. Must be in upper case!
   * @return true if module has been loaded already.
   */
  public final boolean isModuleLoaded(String moduleName) {
    return repository.getModule(moduleName) != null;
  }

  /**
   * Deletes the specified MIB module from the underlying file repository.
   *
   * @param moduleName
   *    the module name to be removed (in upper-case).
   * @param forceDeletion
   *    if <code>false</code> all successfully parsed MIB modules in the
   *    repository are checked for module imports of the MIB module to
   *    be deleted. If <code>true</code> then the MIB module with the
   *    supplied name is simply deleted even if there are other MIB
   *    modules in the repository that depend on that MIB module.
   * @return
   *   a list of MIB module names that depend on the module to be deleted,
   *   or the supplied module name if it could not be removed.
   */
  public final List<String> deleteModule(String moduleName,
                                         boolean forceDeletion) {
    List<String> dependentModuleNames = new ArrayList<String>();
    try {
      // The dependency check is skipped on forced deletion. A module importing itself is never
      // listed as its own dependent.
      if (!forceDeletion) {
        ModuleInfo[] moduleInfos = repositoryManager.getModuleInfos();
        for (ModuleInfo info : moduleInfos) {
          if (!moduleName.equals(info.getModuleName())) {
            if (info.importsFrom(moduleName)) {
              dependentModuleNames.add(info.getModuleName());
            }
          }
        }
      }
      // Deletion is attempted only when no dependent was found. An empty returned list therefore
      // means the module was removed.
      if (dependentModuleNames.isEmpty()) {
        if (!repositoryManager.removeModule(moduleName)) {
          dependentModuleNames.add(moduleName);
        }
      }
    }
    catch (IOException iox) {
      logger.error("IO error while deleting MIB module '" +
                       moduleName + "': " + iox.getMessage(), iox);
      // On I/O errors, the module's own name is returned to signal that it was not removed.
      dependentModuleNames.add(moduleName);
    }
    return dependentModuleNames;
  }

  /**
   * Compiles and parses the MIB file or, if a file name ends with ".zip",
   * from all entries of the supplied ZIP file.
   * The parsed modules are added to the repository manager. The internal MIB
   * repository is not updated.
   *
   * The compiled MIB modules are available if the supplied file is compiled
   * to completion (aka the file contains one ore more valid MIB module
   * definitions).
   *
   * @param textOrZipFile
   *        a File with a text or ZIP archive file containing text MIB files.
   * @return an array of module names that have been extracted from the
   *         supplied <code>mibFile</code>. If no module could be extracted
   *         from the file then an array with the length <code>0</code> is
   *         returned.
   * @throws SmiParseException in case of errors.
   * @throws FileNotFoundException if the supplied <code>textOrZipFile</code>
   *        could not be found.
   */
  public final String[] compile(File textOrZipFile)
      throws SmiParseException, FileNotFoundException {
    NamedInputStream namedInputStream =
        createNamedInputStream(textOrZipFile);
    String[] moduleNames;
    try {
      moduleNames = compile(namedInputStream);
    }
    finally {
      try {
        // Only the stream opened by createNamedInputStream is closed here, after compilation.
        namedInputStream.getInputStream().close();
      }
      catch (IOException e) {
        logger.error("IOException while closing FileInputStream in compile(File): ", e);
      }
    }
    return moduleNames;
  }

  /**
   * Resets the OID quoting strings and characters for type <em>Fixed length</em>
   * (<code>'</code>), <em>Variable length</em> (<code>"</code>) and the
   * escape character to default.
   */
  public void resetOidQuoting() {
    oidFixedLengthStringQuote = '\'';
    oidVariableLengthStringQuote = '"';
    oidFixedLengthStringQuoteEscapeSequence = "\\'";
    oidVariableLengthStringQuoteEscapeSequence = "\\\"";
    oidStringQuoteEscapeCharacter = '\\';

  }

  public char getOidFixedLengthStringQuote() {
    return oidFixedLengthStringQuote;
  }

  public void setOidFixedLengthStringQuote(char oidFixedLengthStringQuote) {
    this.oidFixedLengthStringQuote = oidFixedLengthStringQuote;
  }

  /**
   * Gets the OID index representation string quote character for variable
   * length strings (<code>"</code>).
   * @return
   *    the quotation mark character.
   */
  public char getOidVariableLengthStringQuote() {
    return oidVariableLengthStringQuote;
  }

  /**
   * Sets the OID index representation string quote character for variable
   * length strings (<code>"</code>).
   * @param oidVariableLengthStringQuote
   *    the quotation mark character.
   */
  public void setOidVariableLengthStringQuote(char oidVariableLengthStringQuote) {
    this.oidVariableLengthStringQuote = oidVariableLengthStringQuote;
  }

  public String getOidFixedLengthStringQuoteEscapeSequence() {
    return oidFixedLengthStringQuoteEscapeSequence;
  }

  public void setOidFixedLengthStringQuoteEscapeSequence(String oidFixedLengthStringQuoteEscapeSequence) {
    this.oidFixedLengthStringQuoteEscapeSequence = oidFixedLengthStringQuoteEscapeSequence;
  }

  public String getOidVariableLengthStringQuoteEscapeSequence() {
    return oidVariableLengthStringQuoteEscapeSequence;
  }

  public void setOidVariableLengthStringQuoteEscapeSequence(String oidVariableLengthStringQuoteEscapeSequence) {
    this.oidVariableLengthStringQuoteEscapeSequence = oidVariableLengthStringQuoteEscapeSequence;
  }

  public char getOidStringQuoteEscapeCharacter() {
    return oidStringQuoteEscapeCharacter;
  }

  public void setOidStringQuoteEscapeCharacter(char oidStringQuoteEscapeCharacter) {
    this.oidStringQuoteEscapeCharacter = oidStringQuoteEscapeCharacter;
  }

  private NamedInputStream createNamedInputStream(File textOrZipFile) throws FileNotFoundException {
    NamedInputStream.ZipFormat zipFormat = NamedInputStream.ZipFormat.none;
    // A ".zip" suffix, in any letter case, selects ZIP handling; everything else is treated as a
    // single MIB text.
    if (textOrZipFile.getName().toLowerCase().endsWith(".zip")) {
      zipFormat = NamedInputStream.ZipFormat.ZIP;
    }
    FileInputStream fileInputStream = new FileInputStream(textOrZipFile);
    return new NamedInputStream(fileInputStream, textOrZipFile.getPath(), zipFormat);
  }

  public final String[] compile(NamedInputStream mibFile)
      throws SmiParseException {
    // Unnamed input gets a generated name with an increasing counter. The counter also advances
    // when the stream has a name.
    String fileName = "SNMP4J-SMI_" + fileCount++;
    if (mibFile.getName() != null) {
      fileName = mibFile.getName();
    }

    try {
      ModuleInfo[] moduleInfos =
          repositoryManager.addModules(mibFile.getInputStream(), fileName);
      String[] moduleNames = new String[moduleInfos.length];
      for (int i=0; i<moduleInfos.length; i++) {
        moduleNames[i] = moduleInfos[i].getModuleName();
      }
      return moduleNames;
    } catch (SMIParseException parseException) {
      throw createSmiParseException(parseException, fileName);
    }
  }

  public List<CompilationResult> compile(File[] files,
                                         CompilationMonitor compilationMonitor,
                                         boolean loadIntoRepository,
                                         boolean updateExistent,
                                         boolean compileLeniently) throws IOException {
    NamedInputStream[] namedInputStreams = new NamedInputStream[files.length];
    try {
      for (int i = 0; i < files.length; i++) {
        namedInputStreams[i] = createNamedInputStream(files[i]);
      }

      return compile(namedInputStreams, compilationMonitor, loadIntoRepository,
                     updateExistent, compileLeniently);
    }
    catch (IOException iox) {
      throw iox;
    }
    finally {
      // Streams already opened are closed even if opening a later file or compiling fails.
      for (NamedInputStream namedInputStream : namedInputStreams) {
        if ((namedInputStream != null) &&
            (namedInputStream.getInputStream() != null)) {
          namedInputStream.getInputStream().close();
        }
      }
    }
  }

  public List<CompilationResult> compile(File[] files,
                                                CompilationMonitor compilationMonitor,
                                                TargetMode compilerTargetMode,
                                                OverwriteMode overwriteMode,
                                                Strictness strictness)
      throws IOException {

    NamedInputStream[] namedInputStreams = new NamedInputStream[files.length];
    try {
      for (int i = 0; i < files.length; i++) {
        namedInputStreams[i] = createNamedInputStream(files[i]);
      }

      return compile(namedInputStreams, compilationMonitor, compilerTargetMode,
                     overwriteMode, strictness);
    }
    catch (IOException iox) {
      throw iox;
    }
    finally {
      for (NamedInputStream namedInputStream : namedInputStreams) {
        if ((namedInputStream != null) &&
            (namedInputStream.getInputStream() != null)) {
          namedInputStream.getInputStream().close();
        }
      }
    }
  }

  /**
   * Compile one or several files or ZIP files. The compilation progress
   * can be monitored by a supplied {@link CompilationMonitor}.
   *
   * @param files
   *         list of files or ZIP archives to be compiled into the repository.
   *         The supplied stream can be from a single MIB file or ZIP file
   *         containing several MIB files.
   * @param compilationMonitor
   *         an optional {@link CompilationMonitor} that reports the progress
   *         of the compile operation so that applications may interrupt
   *         compilation. A compilation process monitor may be canceled by
   *         the application.
   * @param compilerTargetMode
   *         determines how the compiler can target the parsed result. Refer
   *         to this enumeration for possible values.
   * @param overwriteMode
   *         determines how compiled MIB file content overwrites existent
   *         unloaded MIB modules or loaded MIB modules from the repository.
   * @param strictness
   *         if {@link Strictness#standard} is selected any errors
   *         are reported. If {@link Strictness#lenient} is selected the
   *         compiler tries to interpret the errors and warnings also with a
   *         loose interpretation of SMI rules.
   * @return
   *         a list of compilation results.
   * @throws IOException
   *         if an IO error occurs while reading the supplied file or
   *         ZIP stream.
   *
   */
  @Override
  public List<CompilationResult> compile(NamedInputStream[] files,
                                         CompilationMonitor compilationMonitor,
                                         TargetMode compilerTargetMode,
                                         OverwriteMode overwriteMode,
                                         Strictness strictness)
      throws IOException {

    // Every input is read fully into memory first. Each file is read twice, once to extract module
    // headers for sorting and once for the actual parse, and a plain stream could be read only
    // once. A ZIP input becomes one cached stream per entry.
    List<CachedNamedInputStream> cachedFiles =
          new ArrayList<CachedNamedInputStream>(files.length);
    int n = 1;
    for (NamedInputStream namedInputStream : files) {
      if (compilationMonitor != null) {
        if (!compilationMonitor.loadingProgress(namedInputStream.getName(), n++,
                                                files.length)) {
          // Cancelling during loading only stops reading further inputs. Files already cached are
          // still sorted and compiled.
          break;
        }
      }
      cachedFiles.addAll(CachedNamedInputStream.createCachedStreams(namedInputStream));
    }
    List<CompilationResult> results = new ArrayList<CompilationResult>();

    int total = 0;

    ArrayList<ModuleInfo> moduleInfoList = new ArrayList<ModuleInfo>(cachedFiles.size());
    boolean cancelled = false;
    for (int j = 0; !cancelled && j < cachedFiles.size(); j++) {
      CachedNamedInputStream file = cachedFiles.get(j);
      try {
        if (compilationMonitor != null) {
          // Cancelling during sorting stops after the current file and returns an empty list
          // below, so nothing has been compiled at that point.
          cancelled = !compilationMonitor.sortingProgress(
              file.getName(), j+1, cachedFiles.size());
        }
        ModuleInfo[] info = repositoryManager.getModuleInfo(file.getCachedInputStream(), file.getName());
        for (ModuleInfo moduleInfo : info) {
          moduleInfo.userObject = file;
          moduleInfoList.add(moduleInfo);
        }
      } catch (Exception ex) {
        // A file whose header cannot be read is still scheduled for parsing under a placeholder
        // entry. Its parse errors are then reported in the results instead of the file vanishing
        // silently.
        ModuleInfo invalidInfo = new ModuleInfo("invalid ");
        invalidInfo.path = new File(file.getName());
        invalidInfo.userObject = file;
        moduleInfoList.add(invalidInfo);
      }
    }
    if (cancelled) {
      return Collections.emptyList();
    }
    ModuleInfo[] existent = repositoryManager.getModuleInfos();
    // With overwriteAlways, neither existing modules nor duplicate names in the input are
    // filtered. Every file is compiled and later ones replace earlier ones.
    if (overwriteMode != OverwriteMode.overwriteAlways) {
      for (ModuleInfo anExistent : existent) {
        for (int j = 0; j < moduleInfoList.size(); j++) {
          ModuleInfo candidate = moduleInfoList.get(j);
          if (candidate.getModuleName().equals(anExistent.getModuleName())) {
            // A candidate with an existing module name is dropped unless the mode is
            // overwriteIfNewer, both LAST-UPDATED values are present, and the candidate's is
            // strictly later. Equal or missing dates keep the existing module.
            if ((overwriteMode != OverwriteMode.overwriteIfNewer) ||
                (candidate.getLastUpdated() == null) ||
                ((candidate.getLastUpdated() != null) && ((anExistent.getLastUpdated() == null) ||
                    ((anExistent.getLastUpdated() != null) &&
                        candidate.getLastUpdated().compareTo(anExistent.getLastUpdated()) <= 0)))) {
              // Removing from the list being iterated needs j-- so that the element shifted into
              // position j is not skipped.
              moduleInfoList.remove(j);
              j--;
            }
          }
        }
      }
      // remove duplicates from input list (if not overwriting)
      HashSet<String> seenModuleNames = new HashSet<String>(moduleInfoList.size()+10);
      // The first occurrence of a module name, in input order, wins. Later files declaring the
      // same module are not compiled.
      for (int j = 0; j < moduleInfoList.size(); j++) {
        ModuleInfo candidate = moduleInfoList.get(j);
        if (seenModuleNames.contains(candidate.getModuleName())) {
          moduleInfoList.remove(j);
          j--;
        } else {
          seenModuleNames.add(candidate.getModuleName());
        }
      }
    }
    ModuleInfo[] list = new ModuleInfo[moduleInfoList.size()];
    moduleInfoList.toArray(list);
    moduleInfoList = null;

    // Sorting orders the modules so that imported modules are parsed before their importers.
    // Existing repository modules and built-in module names count as already available imports.
    ModuleInfoSorter sorter = new ModuleInfoSorter(list);
    sorter.setPool(existent);
    sorter.setBackupPool(repositoryManager.getBuiltinModuleNames());
    sorter.sort();
    ModuleInfo[] sorted = sorter.getSortedList();
    ModuleInfo[] failed = sorter.getFailedList();

    List<CachedNamedInputStream> files4Parsing =
        new ArrayList<CachedNamedInputStream>(sorted.length+failed.length);
    for (ModuleInfo sm : sorted) {
      files4Parsing.add((CachedNamedInputStream)sm.userObject);
    }
    // Modules that could not be ordered are still parsed after the sorted ones, so their errors
    // show up in the results.
    for (ModuleInfo fm : failed) {
      files4Parsing.add((CachedNamedInputStream)fm.userObject);
    }
    CachedNamedInputStream currentFile = null;
    // A file that declares several modules appears once per module in the sorted lists but is
    // parsed only once. Skipped repeats still count toward total, so progress reaches
    // files4Parsing.size().
    Set<CachedNamedInputStream> parsed = new HashSet<CachedNamedInputStream>();
    for (CachedNamedInputStream file2Parse : files4Parsing) {
      currentFile = file2Parse;
      if (parsed.contains(file2Parse)) {
        total++;
        continue;
      }
      parsed.add(file2Parse);
      total++;
      try {
        ModuleInfo[] info;
        // Both dry-run modes only check the modules and never add them to the repository manager.
        // The third argument lifts the error limit for dryRunWithoutErrorLimit.
        if ((compilerTargetMode == TargetMode.dryRun) ||
            (compilerTargetMode == TargetMode.dryRunWithoutErrorLimit)) {
          info = repositoryManager.checkModules(file2Parse.getCachedInputStream(),
                                                strictness == Strictness.lenient,
                                                compilerTargetMode == TargetMode.dryRunWithoutErrorLimit);

        }
        else {
          if (strictness == Strictness.lenient) {
            info = repositoryManager.addModulesLeniently(
                file2Parse.getCachedInputStream(), file2Parse.getName());
          }
          else {
            info = repositoryManager.addModules(
                file2Parse.getCachedInputStream(), file2Parse.getName());
          }
        }
        List<String> names = new ArrayList<String>();
        SMIRepository smiRepository = null;
        for (ModuleInfo anInfo : info) {
          if (anInfo.userObject instanceof SMIRepository) {
            smiRepository = (SMIRepository)anInfo.userObject;
          }
          names.add(anInfo.moduleName);
          // include also imported objects
          if (compilerTargetMode == TargetMode.storeIntoRepositoryAndLoad) {
            // With storeIntoRepositoryAndLoad, the module's own objects and the objects it imports
            // are also put into the in-memory repository. They can then be looked up right after
            // compilation.
            MIBObject[] mibObjects = repositoryManager.getObjects(anInfo.moduleName);
            repository.addAllObjects(mibObjects);
            mibObjects = repositoryManager.getImportedObjects(anInfo.moduleName);
            repository.addAllObjects(mibObjects);
          }
        }
        if (compilationMonitor != null) {
          cancelled = !compilationMonitor.compilationProgress(
              names.isEmpty() ? null : names.get(0),
              total, files4Parsing.size());
        }
        // Cancelling during compilation returns the results collected so far. The result of the
        // file just compiled is not included, although that file may already be stored.
        if (cancelled) {
          return results;
        }
        // The token tree is attached only when forwarding is enabled.
        results.add(new ExtCompilationResult(file2Parse.getName(),
                                             names, new ArrayList<SmiError>(), currentFile.getZipFileName(),
                                             (forwardTokenTree ? smiRepository : null)));
      } catch (SMIParseException pex) {
        // A parse failure becomes a result with no module names and the sorted error list. Other
        // exceptions, such as IOException, propagate and discard all collected results.
        pex.freeUnusedTokens();
        results.add(new ExtCompilationResult(currentFile.getName(), null,
                                             createSmiParseException(pex, currentFile.getName()).getErrorList(),
                                             currentFile.getZipFileName(),
                                             (forwardTokenTree ? pex.getSmiRepository() : null)));
      }
      if (cancelled) {
        return results;
      }
    }
    return results;
  }

  /**
   * Compile one or several files or ZIP files. The compilation progress
   * can be monitored by a supplied {@link CompilationMonitor}.
   *
   * @param files
   *         list of files or ZIP archives to be compiled into the repository.
   *         The supplied stream can be from a single MIB file or ZIP file
   *         containing several MIB files.
   * @param compilationMonitor
   *         an optional {@link CompilationMonitor} that reports the progress
   *         of the compile operation so that applications may interrupt
   *         compilation. A compilation process monitor may be canceled by
   *         the application.
   * @param loadIntoRepository
   *         if <code>true</code> successfully compiled MIB modules are
   *         automatically loaded into the repository so that after
   *         compilation the MIB objects can be read immediately.
   * @param updateExistent
   *         if <code>true</code> and a MIB module from a file with the same
   *         MIB module name is already in the repository then the MIB
   *         definitions in <code>file</code> overwrite the definitions
   *         already in the repository.
   * @param compileLeniently  if set to <code>true</code> the compiler
   *                          classifies some errors as warnings and
   *                          tries to compile the module leniently. Note
   *                          that this might lead to incorrect MIB definitions.
   * @return
   *         a list of compilation results.
   * @throws IOException
   *         if an IO error occurs while reading the supplied file or
   *         ZIP stream.
   */
  public List<CompilationResult> compile(NamedInputStream[] files,
                                         CompilationMonitor compilationMonitor,
                                         boolean loadIntoRepository,
                                         boolean updateExistent,
                                         boolean compileLeniently)
      throws IOException {

    // loadIntoRepository=false still stores modules in the repository manager, and
    // updateExistent=false adds only modules that do not exist yet.
    return compile(files, compilationMonitor,
                   (loadIntoRepository ?
                       TargetMode.storeIntoRepositoryAndLoad :
                       TargetMode.storeIntoRepositoryNoLoad),
                   (updateExistent ?
                       OverwriteMode.overwriteAlways :
                       OverwriteMode.addNewOnly),
                   (compileLeniently ?
                       Strictness.lenient :
                       Strictness.standard));
  }


  private ValueConverter createValueConverter(MIBObjectType ot) {
    // The display hint of the effective textual convention wins. The default octet-string format
    // is used only when the convention has none and the default is not MIB.
    MIBTextualConvention tc = repository.getEffectiveSyntax(ot.getSyntax());
    String displayHint = tc.getDisplayHint();
    if (displayHint == null) {
      if ((octetStringDisplayHint != null) &&
          (octetStringDisplayHint.getDisplayHint().length() > 0)) {
        displayHint = octetStringDisplayHint.getDisplayHint();
      }
    }
    return new ValueConverter(ot, tc.getSyntax(), displayHint);
  }

  public static SmiParseException createSmiParseException(SMIParseException parseException, String fileName) {
    return createSmiParseException(parseException, fileName, 0);
  }

  public static SmiParseException createSmiParseException(SMIParseException parseException, String fileName, int lineOffset) {
    List<SMIParseException> parseExceptionList;
    List<SmiError> errorList = new ArrayList<SmiError>();
    // A parse exception may carry a list of collected errors. Only when that list is missing or
    // empty is the exception itself reported as the single error.
    if ((parseException.getErrorList() != null) &&
        (parseException.getErrorList().size() > 0)) {
      parseExceptionList = parseException.getErrorList();
    } else {
      parseExceptionList = Collections.singletonList(parseException);
    }
    for (SMIParseException pex : parseExceptionList) {
      String errorText =  "[" + fileName + "] " +
          DefaultRepositoryManager.getErrorText(pex, true, true, lineOffset);
      String shortErrorText = DefaultRepositoryManager.getErrorText(pex, false, false, lineOffset);
      int row = -1;
      int col = -1;
      int endRow = -1;
      int endCol = -1;
      String offendingText = null;
      int position = -1;
      int errorNumber = pex.errorType;
      String[] expectedText = null;
      if (pex.fileError != null) {
        row = pex.fileError.getLine();
        col = pex.fileError.getColumn();
        endRow = pex.fileError.getEndLine();
        endCol = pex.fileError.getEndColumn();
        errorNumber = pex.fileError.getErrorType();
        offendingText = pex.fileError.getFoundTokenImage() == null ? pex.fileError.getFound() :
            pex.fileError.getFoundTokenImage();
        position = pex.fileError.getEndPosition();
        if (offendingText != null) {
          // The start offset is derived from the end offset and the length of the offending text,
          // clamped at 0. Example: end 120 with offending text "INTEGR" (6 chars) gives 114.
          position = Math.max(0, position - offendingText.length());
        }
        expectedText = pex.fileError.getLastExpectedImages();
      }
      errorList.add(new SmiError(
          fileName, row, col, endRow, endCol, position, errorNumber, errorText, shortErrorText,
          offendingText, expectedText));
    }
    // Errors are ordered by character position. Entries without file position information keep -1
    // and so come first.
    Collections.sort(errorList, new SmiErrorComparator());
    return new SmiParseException(errorList);
  }

  @Override
  public final String format(OID instanceOID, Variable variable, boolean withOID) {
    StringBuilder buf = new StringBuilder();
    if (withOID) {
      buf.append(format(instanceOID.getValue()));
      buf.append(" = ");
    }
    MIBObjectType ot =
        repository.getObjectType(new ObjectID(instanceOID.getValue()));
    ValueConverter vc;
    if (ot != null) {
      vc = createValueConverter(ot);
    }
    else {
      // No object type is known for the OID, so the converter is chosen by the Java class of the
      // value alone.
      vc = new ValueConverter(variable.getClass());
    }
    // Unlike createValueConverter, a non-MIB default format here also replaces a display hint
    // defined by the MIB.
    if ((octetStringDisplayHint != null) &&
        (octetStringDisplayHint.getDisplayHint().length() > 0)) {
      vc.setDisplayHint(octetStringDisplayHint.getDisplayHint());
    }
    // When the converter yields no native value, the variable's own text form is used.
    Object o = vc.toNative(variable, true);
    if (o != null) {
      buf.append(o.toString());
    }
    else {
      buf.append(variable.toString());
    }
    return buf.toString();
  }

  @Override
  public final VariableBinding parseVariableBinding(String text)
      throws ParseException {
    // The first " = " separates OID text and value. A missing separator, or one at position 0, is
    // rejected.
    int assignmentPos = text.indexOf(" = ");
    if (assignmentPos <= 0) {
      throw new ParseException("Could not locate assignment ' = ' string " +
                                  "in '" + text, 0);
    }
    OID oid = new OID(parse(text.substring(0, assignmentPos)));
    // Returns a binding with a null variable when no object type is known for the OID.
    Variable var = parse(oid, text.substring(assignmentPos+3));
    return new VariableBinding(oid, var);
  }

  @Override
  public final Variable parse(OID classOrInstanceOID, String text)
      throws ParseException {
    ValueConverter vc = null;
    MIBObjectType ot =
        repository.getObjectType(new ObjectID(classOrInstanceOID.getValue()));
    if (ot != null) {
      vc = createValueConverter(ot);
    }
    // No converter can be built for an OID without a known object type, so null is returned
    // instead of an exception.
    if (vc == null) {
      return null;
    }
    return vc.fromString(text);
  }

  @Override
  public final Variable parse(int smiSyntax, String text) throws ParseException {
    ValueConverter vc = new ValueConverter(ValueConverter.getSmiSyntax(smiSyntax));
    return vc.fromString(text);
  }

  @Override
  public final String format(int[] value) {
    ObjectID oid = new ObjectID(value);
    // Numbers and any unhandled value fall through to the plain dotted numeric form.
    switch (oidFormat) {
      case ObjectNameNumIndex:
        return repository.getPathSuffix(oid);
      case ObjectNameAndDecodedIndex:
        return getPathSuffixWithIndex(oid);
      case ObjectNameAndDecodedIndex4RoundTrip:
        return getPathSuffixWithIndex4RoundTrip(oid);
    }
    return oid.toString();
  }

  /**
   * Formats an OID in such a way that the format string can be used to
   * re-create the OID via {@link #parse(String)}.
   * @param value
   *    the OID to be formatted.
   * @return
   *    the corresponding OID name string depending on the currently active
   *    {@link OIDFormat}.
   */
  @Override
  public String formatForRoundTrip(int[] value) {
    // The decoded-index text of ObjectNameAndDecodedIndex cannot be parsed back, so that mode uses
    // the numeric index suffix here.
    switch (oidFormat) {
      case ObjectNameNumIndex:
      case ObjectNameAndDecodedIndex:
        return repository.getPathSuffix(new ObjectID(value));
      case ObjectNameAndDecodedIndex4RoundTrip:
        return getPathSuffixWithIndex4RoundTrip(new ObjectID(value));
    }
    return SimpleOIDTextFormat.formatOID(value);
  }

  @Override
  public final int[] parse(String text) throws ParseException {
    String oidText = text;
    if (oidText.length() == 0) {
      return new int[0];
    }
    String moduleName = null;
    // A module prefix is looked for only when the text starts with an upper-case letter, so
    // numeric OIDs and lower-case object names are never split here. A ':' takes precedence over
    // '.', e.g. "IF-MIB:ifDescr.1" gives module IF-MIB and "ifDescr.1".
    if (Character.isUpperCase(oidText.charAt(0))) {
      // search for string with module name prefix ':' or '.';
      int pos = oidText.indexOf(':');
      if (pos < 0) {
        pos = oidText.indexOf('.');
      }
      if (pos > 0) {
        moduleName = oidText.substring(0, pos);
        if (!isModuleLoaded(moduleName)) {
          // A module named in the prefix is loaded on demand. A module that cannot be loaded makes
          // the whole parse fail instead of falling back to an unqualified lookup.
          if (!loadModule(moduleName)) {
            throw new ParseException("MIB module '"+moduleName+"' not found",
                                     0);
          }
        }
        oidText = oidText.substring(pos+1);
      }
    }
    // The decoded-index syntax is accepted only in the round-trip mode. In the other modes the
    // text goes straight to generic OID resolution.
    if (oidFormat == OIDFormat.ObjectNameAndDecodedIndex4RoundTrip) {
      int pos = oidText.indexOf('.') ;
      char c = oidText.charAt(0);
      if ((pos >= 0) && (Character.isLetter(c) ||
          (c == oidFixedLengthStringQuote) || (c == oidVariableLengthStringQuote))) {
        String indexSuffix = oidText.substring(pos+1);
        oidText = oidText.substring(0, pos);
        MIBObject o = (moduleName != null) ?
            repository.getObject(moduleName, oidText) :
            repository.getObject(oidText);
        if (o instanceof MIBObjectType) {
          MIBObjectType ot = (MIBObjectType)o;
          if (ot.isColumnarObject()) {
            MIBObject entry = repository.getParent(ot);
            if (entry instanceof MIBObjectType) {
              MIBObjectType table = (MIBObjectType)entry;
              try {
                OID oid = new OID(ot.getOid().asIntArray());
                IndexStruct[] indexStructs =
                    table.getIndexPart().getIndexStruct(repository);
                // Tokenizes with the same quote and escape characters that the round-trip
                // formatter writes, so quoted strings may contain dots. Changing the quote
                // settings between formatting and parsing breaks round trips.
                List<String> subIndexes = tokenizeQuotedString(indexSuffix,
                    ""+oidVariableLengthStringQuote+oidFixedLengthStringQuote,
                    oidStringQuoteEscapeCharacter, ".", true);
                ValueConverter[] vcs = IndexConverter.getIndexValueConverter(repository, table);
                int i,offset;
                boolean parseComplete = false;
                // Each pass handles one table index. The loop variable i picks the index
                // definition and converter, while i+offset picks the token, because one index can
                // consume several dot-separated tokens. Example: two indexes, a fixed length of 4
                // and a variable-length string, with suffix 10.0.0.1.2.97.98 (seven tokens). For
                // i=0, tokens 0..3 are appended and offset becomes 3. For i=1, token 4 ("2") is
                // read as the length, tokens 4..6 are appended and offset becomes 5. Then i+offset
                // = 7 equals the token count, so nothing is left for parseIndex.
                for (i = 0, offset = 0; (i + offset < subIndexes.size()) && (i < Math.min(vcs.length, indexStructs.length)); i++) {
                  String s = subIndexes.get(i+offset);
                  if ((s.charAt(0) != oidVariableLengthStringQuote) && (s.charAt(0) != oidFixedLengthStringQuote)) {
                    // An IMPLIED index has no length prefix, so it takes every remaining token. No
                    // later index definition can follow it, which is why parsing stops here.
                    if (indexStructs[i].impliedLength) {
                      for (int j = i + offset; j < subIndexes.size(); j++) {
                        oid.append(subIndexes.get(j));
                      }
                      parseComplete = true;
                      break;
                    }
                    else if (indexStructs[i].minLength == indexStructs[i].maxLength) {
                      int j;
                      int count = indexStructs[i].minLength;
                      for (j = i + offset; (j < subIndexes.size()) && (j < i+offset+count); j++) {
                        oid.append(subIndexes.get(j));
                      }
                      // A fixed-length index spans count tokens but the loop advances i by only
                      // one. Adding count-1 to offset makes the next index start after the last
                      // consumed token; a count of 1 leaves offset unchanged.
                      offset += count-1;
                    }
                    else {
                      int j;
                      int count = Integer.parseInt(s);
                      for (j = i + offset; (j < subIndexes.size()) && (j < i+offset+count+1); j++) {
                        oid.append(subIndexes.get(j));
                      }
                      // count+1 tokens were consumed for this index. Adding count, with the loop's
                      // own increment of one, lines the next index up with the token after them.
                      offset += count;
                    }
                  }
                  else {
                    // A quoted token stands for exactly one index value. Removing the surrounding
                    // quote characters leaves the raw text for the index's value converter.
                    s = s.substring(1, s.length()-1);
                    if (s.length() > 2) {
                      // A leading '#' marks an encoded string. Its first two characters select an
                      // IndexConverter.StringFormat, and the rest is decoded with that format's
                      // delimiter and radix into the bytes of the value.
                      if (s.charAt(0) == '#') {
                        IndexConverter.StringFormat format =
                            IndexConverter.StringFormat.getFormat(s.substring(0, 2));
                        OctetString os = OctetString.fromString(s.substring(2, s.length()),
                            format.getDelimiter(), format.getRadix());
                        s = new String(os.getValue(), StandardCharsets.ISO_8859_1);

                      } else if (s.charAt(0) == oidStringQuoteEscapeCharacter) {
                        // A leading escape character is dropped, so quoted text that must begin
                        // with '#' is not taken as a format marker.
                        s = s.substring(1);
                      }
                    }
                    // The converter of this index column turns the text into a typed value. If it
                    // yields null, nothing is appended for this index and the remaining indexes
                    // still follow.
                    Variable variable = vcs[i].fromString(s);
                    if (variable != null) {
                        oid.append(variable.toSubIndex(indexStructs[i].impliedLength ||
                            indexStructs[i].minLength == indexStructs[i].maxLength));
                    }
                  }
                }
                // Tokens that no index definition consumed, for example when fewer converters than
                // tokens exist, are appended verbatim by parseIndex rather than dropped.
                if (!parseComplete && (subIndexes.size() > (i+offset))) {
                  parseIndex(indexSuffix, i+offset, oid);
                }
                return oid.getValue();
              }
              catch (ObjectIDFormatException ex) {
              }
            }
            // A columnar name whose index could not be decoded, or whose parent is not an object
            // type, is turned back into "name.suffix". It is then resolved by the generic name
            // resolution below.
            oidText += "." + indexSuffix;
          }
          else if (ot.isScalar()) {
            // Scalars carry no decoded index, so the suffix (usually ".0") is kept as plain
            // sub-identifiers for the generic resolution.
            oidText += "." + indexSuffix;
          }
        }
        else if (o != null) {
          // A named object that is not an object type, such as an object identity, has only its
          // raw suffix appended. Quoted parts are still converted by parseIndex.
          try {
            OID oid = new OID(o.getOid().asIntArray());
            parseIndex(indexSuffix, 0, oid);
            return oid.getValue();
          } catch (ObjectIDFormatException ex) {
          }
        }
      }
    }
    // Generic fallback: the repository resolves names and numbers in oidText. A null result means
    // the text does not map to any known object.
    ObjectID oid = repository.resolveOID(new ObjectID(oidText));
    if (oid == null) {
      throw new ParseException("Could not resolve OID '"+text+"'", 0);
    }
    try {
      return oid.asIntArray();
    }
    catch (ObjectIDFormatException ex) {
      throw new ParseException("Could not resolve OID '"+oid+"'", 0);
    }
  }

  private void parseIndex(String indexSuffix, int subIndexOffset, OID oid) {
    // Appends the tokens starting at subIndexOffset without any index definition. Unquoted tokens
    // are taken as numeric sub-identifiers, quoted ones as strings.
    List<String> subIndexes = tokenizeQuotedString(indexSuffix,
        ""+oidFixedLengthStringQuote+oidVariableLengthStringQuote,
        oidStringQuoteEscapeCharacter, ".", true);
    String prefix = ""+oidStringQuoteEscapeCharacter+"#";
    for ( ; subIndexOffset < subIndexes.size(); subIndexOffset++) {
      String subIndex = subIndexes.get(subIndexOffset);
      if (subIndex.length() > 0) {
        char sc = subIndex.charAt(0);
        if ((sc != oidFixedLengthStringQuote) &&
            (sc != oidVariableLengthStringQuote)) {
          oid.append(new OID(subIndex));
        } else {
          if (subIndex.length() > 2) {
            // "#" right after the quote selects a string format from the two characters at
            // positions 1..2. The bytes are then decoded with that format's delimiter and radix.
            // The implied-length form is used when the quote is the single quote character.
            if (subIndex.charAt(1) == '#') {
              IndexConverter.StringFormat format =
                  IndexConverter.StringFormat.getFormat(subIndex.substring(1,3));
              OctetString os = OctetString.fromString(subIndex.substring(3, subIndex.length()-1),
                  format.getDelimiter(), format.getRadix());
              oid.append(os.toSubIndex(sc == '\''));
              continue;
            } else if (subIndex.startsWith(prefix, 1)) {
              // An escape character followed by '#' marks literal text: only the escape character
              // and the quotes are removed.
              oid.append(new OctetString(subIndex.substring(2, subIndex.length()-1)).toSubIndex(sc == oidFixedLengthStringQuote));
              continue;
            }
          }
          // A fixed-length quote encodes the string without a length prefix. The variable-length
          // quote produces a length sub-identifier followed by the bytes.
          oid.append(new OctetString(subIndex.substring(1, subIndex.length()-1)).toSubIndex(sc == oidFixedLengthStringQuote));
        }
      }
    }
  }


  /**
   * Tokenizes an OID string that may contain quoted strings.
   * @param text
   *        the text to be tokenized
   * @param quotes
   *        the quotes characters, e.g. <code>"\"'"</code>
   * @param escapeChar
   *        the escape character for escaping quotes, e.g. '\\'
   * @param delimiter
   *        the delimiter string that is used as separation characters, e.g. "."
   * @param includeQuotes
   *        if <code>true</code> the quotes are included in the corresponding token
   * @return
   *        a list of tokens determined by the given <code>delimiter</code>
   */
  public static List<String> tokenizeQuotedString(String text,
                                                  String quotes,
                                                  char escapeChar,
                                                  String delimiter, boolean includeQuotes) {
    List<String> result = new ArrayList<String>();

    int start = 0;
    int posEscape = -1;
    boolean inQuotes = false;
    Character lastQuote = null;
    boolean inEscape = false;
    StringBuilder buffer = new StringBuilder();
    // The scanner state is start (begin of the pending raw text), buffer (text already copied
    // because escapes or removed quotes interrupted it), lastQuote (the quote character that
    // opened the current quoted section) and inEscape. An empty text yields an empty list.
    // Example: with quotes "\"'", delimiter "." and quotes kept, "\"a.b\".5" yields ["\"a.b\"",
    // "5"].
    for (int current = 0; current < text.length(); current++) {
      char c = text.charAt(current);
      // Two escape characters in a row produce one literal escape character.
      if (c == escapeChar) {
        if (inEscape) {
          inEscape = false;
          buffer.append(text.substring(start, posEscape)).append(c);
          start = current+1;
        }
        else {
          inEscape = true;
          posEscape = current;
        }
        continue;
      }
      // The character after an escape is copied literally. It is therefore neither a quote nor a
      // delimiter, even inside or outside quotes.
      if (inEscape) {
        inEscape = false;
        buffer.append(text.substring(start, posEscape)).append(c);
        start = current+1;
        continue;
      }

      // Only the quote character that opened a section can close it. The other quote character
      // inside it is plain text, e.g. "'" inside "\"...\"".
      if (quotes.indexOf(c) >= 0) {
        if (lastQuote == null) {
          inQuotes = true;
          lastQuote = c;
          if (!includeQuotes) {
            buffer.append(text.substring(start, current));
            start = current + 1;
          }
        } else if (lastQuote == c) {
          inQuotes = false;
          lastQuote = null;
          if (!includeQuotes) {
            buffer.append(text.substring(start, current));
            start = current + 1;
          }
        }
      }
      // The last character ends the final token even when it is a delimiter. "1.2." therefore
      // yields ["1", "2."] rather than an empty trailing token.
      boolean atLastChar = (current == (text.length()-1));
      if (atLastChar) {
        result.add(buffer.toString() + text.substring(start));
        buffer.setLength(0);
        continue;
      }
      // A delimiter inside quotes is part of the token, which keeps quoted strings that contain
      // dots in one piece.
      if ((delimiter.indexOf(text.charAt(current)) >= 0) && !inQuotes) {
        result.add(buffer.toString() + text.substring(start, current));
        start = current + 1;
        buffer.setLength(0);
      }
    }
    return result;
  }

  private String getPathSuffixWithIndex(ObjectID oid) {
      try {
          Pair p = repository.getSplittedObjectID(oid);
          if ((p.second != null) && (((ObjectID)p.second)
                  .size() > 0)) {
              ObjectID entry = (ObjectID)p.first;
              ObjectID index = (ObjectID)p.second;
              MIBObject o = repository.getObject(entry);
              MIBObjectType ot = (MIBObjectType)repository.getParent(o);
              if (ot != null) {
                  if (ot.getIndexPart().isAugment()) {
                      ot = (MIBObjectType)repository
                              .getObject(ot.getIndexPart()
                                      .getIndexPart()[0]);
                  }
                  IndexStruct[] ind = ot.getIndexPart().getIndexStruct(
                          repository);
                  if (ind != null) {
                      try {
                          ObjectID[] iIDs = repository.getIndexObjectIDs(index,
                                  ind);
                          ValueConverter[] indexValueConverter =
                                  getIndexValueConverter(ot);
                          return o.getName() + "." + IndexConverter.getIndexString(
                                  indexValueConverter, ind, iIDs);
                      }
                      catch (NullPointerException npex) {
                          npex.printStackTrace();
                      }
                  }
              }
          }
      } catch (Exception e) {
          return repository.getPathSuffix(oid);
      }
      return repository.getPathSuffix(oid);
  }

  private String getPathSuffixWithIndex4RoundTrip(ObjectID oid) {
    try {
      // The OID is split into the object part and its instance suffix. A missing or empty suffix,
      // or any failure, ends in the plain path suffix below.
      Pair p = repository.getSplittedObjectID(oid);
      if ((p.second != null) && (((ObjectID)p.second)
          .size() > 0)) {
        ObjectID entry = (ObjectID)p.first;
        ObjectID index = (ObjectID)p.second;
        MIBObject o = repository.getObject(entry);
        MIBObject parent = repository.getParent(o);
        if (parent instanceof MIBObjectType) {
          MIBObjectType ot = (MIBObjectType)parent;
          // An AUGMENTS row has no INDEX clause of its own, so the index definition of the
          // augmented row is used.
          if (ot.getIndexPart().isAugment()) {
            ot = (MIBObjectType)repository
                .getObject(ot.getIndexPart()
                    .getIndexPart()[0]);
          }
          IndexStruct[] ind = ot.getIndexPart().getIndexStruct(
              repository);
          if (ind != null) {
            try {
              ObjectID[] iIDs = repository.getIndexObjectIDs(index,
                  ind);
              ValueConverter[] indexValueConverter =
                  getIndexValueConverter(ot);
              if ((iIDs != null) && (indexValueConverter != null)) {
                // Quote characters, escape sequences and the non-printable format must match what
                // parse() expects for the text to round trip.
                return o.getName() + "." + IndexConverter.getIndexString(
                    indexValueConverter, ind, iIDs, true,
                    ""+oidFixedLengthStringQuote,
                    ""+oidVariableLengthStringQuote,
                    oidFixedLengthStringQuoteEscapeSequence,
                    oidVariableLengthStringQuoteEscapeSequence,
                    IndexConverter.StringFormat.getFormat(oidFormatNonPrintableStrings.getRadix()));
              }
            }
            catch (NullPointerException npex) {
                           npex.printStackTrace();
            }
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // Falls back to object name plus numeric suffix, which parse() can resolve as well.
    return repository.getPathSuffix(oid);
  }

  /**
   * Get the non-printable string format.
   * @return
   *    the {@link NonPrintableStringFormat} enumeration value.
   */
  public NonPrintableStringFormat getOidFormatNonPrintableStrings() {
    return oidFormatNonPrintableStrings;
  }

  /**
   * Set the non-printable string format for OID string representation.
   * @param oidFormatNonPrintableStrings
   *    the format value for a {@link NonPrintableStringFormat} enumeration.
   */
  public void setOidFormatNonPrintableStrings(NonPrintableStringFormat oidFormatNonPrintableStrings) {
    // A null format is rejected up front because the format is later dereferenced when building
    // index strings.
    if (oidFormatNonPrintableStrings == null) {
      throw new NullPointerException();
    }
    this.oidFormatNonPrintableStrings = oidFormatNonPrintableStrings;
  }

  /**
   * Translates an OID index suffix into an array of index values as
   * {@link Variable}.
   * @param table
   *    the OID of the object type that defines the table index.
   * @param index
   *    the OID suffix of a table instance to get the index variables.
   * @return
   *    the index variable instances constructed from the given {@code index}
   *    suffix according to the index struct information from the definition
   *    of the table identified via the given {@code table} OID.
   */
  public Variable[] getIndexVariables(OID table, OID index) {
    MIBObject o = repository.getObject(new ObjectID(table.getValue()));
    if (o instanceof MIBObjectType) {
      MIBObjectType ot = (MIBObjectType)o;
      if ((ot != null) && (ot.getIndexPart() != null)) {
        // AUGMENTS rows share the index of the augmented row.
        if (ot.getIndexPart().isAugment()) {
          ot = (MIBObjectType)repository
              .getObject(ot.getIndexPart()
                  .getIndexPart()[0]);
        }
        IndexStruct[] ind = ot.getIndexPart().getIndexStruct(
            repository);
        if (ind != null) {
          ObjectID[] iIDs = repository.getIndexObjectIDs(new ObjectID(index.getValue()), ind);
          return IndexConverter.getIndexVariables(ind, iIDs);
        }
      }
    }
    return null;
  }

  /**
   * Translates an list of {@link VariableBinding} instances into an OID index
   * suffix string.
   * @param table
   *    the OID of the object type that defines the table index.
   * @param indexObjects
   *    the variable bindings holding the index values.
   * @return
   *    the corresponding index suffix string, or {@code null} if the
   *    supplied {@code table} OID does not identify an indexed object type.
   */
  public String getIndexStringFromVariables(OID table, List<VariableBinding> indexObjects) {
    MIBObject o = repository.getObject(new ObjectID(table.getValue()));
    if (o instanceof MIBObjectType) {
      MIBObjectType ot = (MIBObjectType)o;
      if ((ot != null) && (ot.getIndexPart() != null)) {
        if (ot.getIndexPart().isAugment()) {
          ot = (MIBObjectType)repository
              .getObject(ot.getIndexPart()
                  .getIndexPart()[0]);
        }
        // Only the variables are used, in list order. The OIDs of the bindings are ignored.
        Variable[] variables = new Variable[indexObjects.size()];
        int i = 0;
        for (VariableBinding vb : indexObjects) {
          variables[i++] = vb.getVariable();
        }
        // Uses the same quoting settings as the round-trip formatter, so the result can be
        // appended to an object name and parsed back.
        return IndexConverter.getIndexValueString(repository, ot, variables, true,
            ""+oidFixedLengthStringQuote,
            ""+oidVariableLengthStringQuote,
            oidFixedLengthStringQuoteEscapeSequence,
            oidVariableLengthStringQuoteEscapeSequence,
            IndexConverter.StringFormat.getFormat(oidFormatNonPrintableStrings.getRadix()));
      }
    }
    return null;
  }

  /**
   * Returns the SMI object that corresponds to the supplied OID.
   * @param oid
   *    an OID, e.g. {@code 1.3.6.1.2.1.1.3.0}.
   * @return
   *    an instance of {@link SmiObject}.
   */
  @Override
  public SmiObject findSmiObject(OID oid) {
    if (!proEdition) {
      throw new UnsupportedOperationException();
    }
    MIBObject mibObject = repository.getObject(new ObjectID(oid.getValue()));
    if (mibObject != null) {
      return createSmiObject(mibObject, oid);
    }
    return null;
  }

  /**
   * Returns the root SMI object of the SMI object tree.
   * @return
   *    the first object in the repository or {@code null} if there is none.
   */
  @Override
  public SmiObject findRootSmiObject() {
    if (!proEdition) {
      throw new UnsupportedOperationException();
    }

    // find root object
    MIBObject mibObject = repository.getNextObject(new ObjectID());

    if (mibObject != null) {
      return createSmiObject(mibObject, new OID(mibObject.getPrintableOid()));
    }
    return null;
  }

  /**
   * Returns the SMI module identity object that matches the supplied module
   * name.
   * @param moduleName
   *    the module name, e.g. "SNMPv2-SMI".
   * @return
   *    an instance of {@link SmiModuleIdentity} or <code>null</code> if a
   *    MIB module with the supplied name has not been loaded.
   */
  @Override
  public SmiModule findSmiModule(String moduleName) {
    if (!proEdition) {
      throw new UnsupportedOperationException();
    }
    MIBModule mibModule = repository.getModule(moduleName);
    if (mibModule != null) {
      return new SmiModuleIdentityImpl(mibModule, new OID(mibModule.getPrintableOid()));
    }
    return null;
  }

  /**
   * Returns an SMI object instance that matches the supplied module and
   * object name.
   * @param moduleName
   *    the MIB module name, e.g. {@code SNMPv2-MIB}.
   * @param objectName
   *    the object name without path prefix, e.g. {@code snmpInPkgs}.
   * @return
   *    an instance of {@link SmiObject} or <code>null</code> if a
   *    matching object is not found.
   */
  @Override
  public SmiObject findSmiObject(String moduleName, String objectName) {
    if (!proEdition) {
      throw new UnsupportedOperationException();
    }
    MIBObject mibObject = repository.getObject(moduleName, objectName);
    if (mibObject != null) {
      return createSmiObject(mibObject,
          (mibObject.getOid() != null ? new OID(mibObject.getPrintableOid()) : null));
    }
    return null;
  }

  /**
   * Finds and returns the SMI objects (of type {@link SmiObject}) of the
   * repository that match the supplied filter criteria.
   * @param moduleName
   *    the MIB module name (not used for the search).
   * @param filter
   *    the filter used to select the found SMI objects by type and object.
   * @param <S>
   *    the filtered sub-type of the SmiObject type.
   * @return
   *    the list of matching SMI objects (empty list if none matched the
   *    filter).
   */
  public <S extends SmiObject> List<S> findSmiObject(String moduleName,
                                                     SmiObjectFilter<S> filter) {
    if (!proEdition) {
      throw new UnsupportedOperationException();
    }
    List<S> result = new ArrayList<S>();
    @SuppressWarnings("unchecked")
    Enumeration<? extends MIBObject> objectEnumeration = repository.objects();
    while (objectEnumeration.hasMoreElements()) {
      MIBObject mibObject = objectEnumeration.nextElement();
      SmiType smiType;
      if (mibObject instanceof MIBObjectType) {
        smiType = getSmiType((MIBObjectType) mibObject);
      }
      else {
        smiType = SmiType.fromJasmiType(mibObject.getType());
      }
      // The type test runs first so that SMI objects are only created for candidates of a matching
      // type. The raw cast below is needed because passesFilter(SmiObject) expects the generic
      // sub-type S.
      if (filter.passesFilter(smiType)) {
        SmiObject smiObject =
            createSmiObject(mibObject,
                (mibObject.getOid() != null ?
                    new OID(mibObject.getPrintableOid()) : null));
        if (((SmiObjectFilter) filter).passesFilter(smiObject)) {
          //noinspection unchecked
          result.add((S)smiObject);
        }
      }
    }
    return result;
  }

  /**
   * Sets whether unknown parse errors are forwarded as causes.
   * @param includeUnknownErrorsCause
   *    if {@code true} unknown errors are forwarded as cause.
   */
  public void setIncludeUnknownErrorsCause(boolean includeUnknownErrorsCause) {
    // This is a static setting of DefaultRepositoryManager, so it affects every bridge in the same
    // JVM.
    DefaultRepositoryManager.setForwardUnknownErrors(includeUnknownErrorsCause);
  }

  public boolean isIncludeUnknownErrorsCause() {
    return DefaultRepositoryManager.isForwardUnknownErrors();
  }

  /**
   * Set the SMI parse error message resource bundle to be used for retrieving
   * error messages.
   * @param resourceBundleClassName
   *    the name of the class to be used to resolve message keys as text.
   */
  public void setSmiErrorTextResourceBundle(String resourceBundleClassName) {
    // Also static and therefore shared by all bridges in the JVM.
    DefaultRepositoryManager.setResourceClassName(resourceBundleClassName);
  }

  private SmiObject createSmiObject(MIBObject mibObject, OID oid) {
    // choose the SMI object implementation by the type of the MIB object
    if (proEdition) {
      // MIBObjectType is tested first; any other MIB object gets the generic implementation.
      if (mibObject instanceof MIBObjectType) {
        return new SmiObjectTypeImpl((MIBObjectType)mibObject, oid);
      } else if (mibObject instanceof MIBTextualConvention) {
        return new SmiTextualConventionImpl((MIBTextualConvention) mibObject);
      } else if (mibObject instanceof MIBGroup) {
        return new SmiGroupImpl((MIBGroup)mibObject, oid);
      } else if (mibObject instanceof MIBModule) {
        return new SmiModuleIdentityImpl((MIBModule)mibObject, oid);
      }
      return new SmiObjectImpl(mibObject, oid);
    }
    return null;
  }

  private String[] getIndexStrings(ObjectID instanceOID) {
    try {
      Pair p = repository.getSplittedObjectID(instanceOID);
      if ((p.second != null) && (((ObjectID)p.second).size() > 0)) {
        ObjectID entry = (ObjectID)p.first;
        ObjectID index = (ObjectID)p.second;
        MIBObject o = repository.getObject(entry);
        MIBObjectType ot = (MIBObjectType)repository.getParent(o);
        if (ot == null) return null;
        if (ot.getIndexPart().isAugment()) {
          ot = (MIBObjectType)repository
              .getObject(ot.getIndexPart().getIndexPart()[0]);
        }
        IndexStruct[] ind = ot.getIndexPart().getIndexStruct(repository);
        if (ind == null) return null;
        try {
          ObjectID[] iIDs = repository.getIndexObjectIDs(index, ind);
          ValueConverter[] indexValueConverter =
              getIndexValueConverter(ot);
          Variable[] variables = IndexConverter.getIndexVariables(ind, iIDs);
          String[] result = new String[variables.length];
          for (int i=0; i<variables.length; i++) {
            result[i] = ""+indexValueConverter[i].toNative(variables[i], true);
          }
          return result;
        }
        catch (NullPointerException npex) {
          npex.printStackTrace();
        }
      }
    } catch (Exception e) {
      return null;
    }
    return null;
  }

  private ValueConverter[] getIndexValueConverter(MIBObjectType table) {
    // Only object types whose isTable() holds have index converters (getSmiType maps them to
    // OBJECT_TYPE_TABLE_ENTRY). All others yield null.
    if (!table.isTable()) return null;
    Vector columns = repository.getColumnarObjectsOfTable(table, true, false);
    // Converters are cached on the MIB object itself. Later calls return the first array built,
    // regardless of any change to this bridge's default formats.
    if (table.userObject instanceof ValueConverter[]) {
      return (ValueConverter[]) table.userObject;
    }
    ValueConverter[] vc = new ValueConverter[columns.size()];
    for (int i = 0; i < vc.length; i++) {
      MIBObjectType ot = (MIBObjectType) columns.elementAt(i);
      MIBTextualConvention tc = repository.getEffectiveSyntax(ot.getSyntax());
      // Built from the MIB display hint only, without the default octet-string format, so index
      // text stays stable across display settings.
      vc[i] = new ValueConverter(ot, tc.getSyntax(),
          tc.getDisplayHint());
    }
    table.userObject = vc;
    return vc;
  }


  private class RepositoryAdapter implements ExtRepsitoryListener {

    public void writeModule(RepositoryEvent repositoryEvent) {
      // afterReadModule is called first and currently does nothing.
      afterReadModule(repositoryEvent);
      RepositoryIO repositoryIO = new RepositoryIO(this, repositoryEvent.getModuleName());
      // With a driver, the driver handles module storage and the repository manager's default file
      // handling is switched off. Without one, the defaults apply.
      if (repositoryDriver != null) {
        repositoryDriver.writeModule(repositoryIO);
        repositoryEvent.setUseDefaults(false);
        repositoryEvent.setOutputStream(repositoryIO.getOutputStream());
      }
      else {
        repositoryEvent.setUseDefaults(true);
      }
    }

    public void afterReadModule(RepositoryEvent repositoryEvent) {
    }

    public void readModule(RepositoryEvent repositoryEvent) {
      RepositoryIO repositoryIO = new RepositoryIO(this, repositoryEvent.getModuleName());
      if (repositoryDriver != null) {
        repositoryDriver.readModule(repositoryIO);
        repositoryEvent.setInputStream(repositoryIO.getInputStream());
        repositoryEvent.setUseDefaults(false);
      }
      else {
        repositoryEvent.setUseDefaults(true);
      }
    }

    public void deleteModule(RepositoryEvent repositoryEvent) {
      RepositoryIO repositoryIO = new RepositoryIO(this, repositoryEvent.getModuleName());
      if (repositoryDriver != null) {
        repositoryDriver.deleteModule(repositoryIO);
        repositoryEvent.setModuleDeleted(repositoryIO.isModuleDeleted());
        repositoryEvent.setUseDefaults(false);
      }
      else {
        repositoryEvent.setUseDefaults(true);
      }
    }

    public String[] listModuleNames() {
      if (repositoryDriver != null) {
        return repositoryDriver.listModuleNames();
      }
      try {
        return repositoryManager.getModuleNamesFromDirectory();
      }
      catch (IOException iox) {
        logger.error("Unable to read MIB repository: "+iox.getMessage(), iox);
      }
      // Returns null when the directory cannot be read; the error is only logged.
      return null;
    }
  }


  public static String convertStreamToString(InputStream is) {
    // the "\\A" (beginning of input) delimiter returns the whole stream as one token
    Scanner s = new Scanner(is).useDelimiter("\\A");
    // An empty stream yields an empty string.
    return s.hasNext() ? s.next() : "";
  }

  /**
   * The <code>CachedNamedInputStream</code> extends a named input stream
   * with a cache feature that is only initialized if necessary.
   */
  private static class CachedNamedInputStream extends NamedInputStream {
    private static final int BUF_SIZE = 16384;

    private static List<CachedNamedInputStream> createCachedStreams(NamedInputStream namedInputStream) throws IOException {
      // For ZIP input, every entry is read completely while iterating, because the ZipInputStream
      // moves on to the next entry afterwards. The archive name is kept for the results.
      if (namedInputStream.getZipFormat() == NamedInputStream.ZipFormat.ZIP) {
        List<CachedNamedInputStream> zipEntries =
            new ArrayList<CachedNamedInputStream>();
        ZipInputStream zipInputStream =
              new ZipInputStream(namedInputStream.getInputStream());
        ZipEntry zipEntry;
        while ((zipEntry = zipInputStream.getNextEntry()) !=null) {
          zipEntries.add(new CachedNamedInputStream(
              getFileContent(zipInputStream), zipEntry.getName(), namedInputStream.getName()));
        }
        return zipEntries;
      }
      else {
        return Collections.singletonList(new CachedNamedInputStream(
            getFileContent(namedInputStream.getInputStream()),
            namedInputStream.getName(), null));
      }
    }

    private byte[] fileContent;

    private String zipFileName;

    private String getZipFileName() {
      return zipFileName;
    }

    private CachedNamedInputStream(InputStream inputStream,
                                   String name,
                                   ZipFormat zipFormat) {
      super(inputStream, name, zipFormat);
    }

    private CachedNamedInputStream(byte[] fileContent,
                                   String name, String zipFileName) {
      super(null, name, ZipFormat.none);
      this.fileContent = fileContent;
      this.zipFileName = zipFileName;
    }

    private static byte[] getFileContent(InputStream inputStream) throws IOException {
      BufferedInputStream bis = new BufferedInputStream(inputStream);
      int read;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] data = new byte[BUF_SIZE];
      while ((read = bis.read(data, 0, data.length)) != -1) {
        buffer.write(data, 0, read);
      }
      buffer.flush();
      return buffer.toByteArray();
    }

    public InputStream getCachedInputStream() throws IOException {
      // Streams built without content are read completely on first use. Every call then returns a
      // new stream positioned at the first byte.
      if (fileContent == null) {
        InputStream is = getInputStream();
        fileContent = getFileContent(is);
      }
      // Each call returns a fresh stream over the cached bytes, so callers may read it
      // independently.
      return new ByteArrayInputStream(fileContent);
    }
  }

  private static int getSnmpSyntax(int smiSyntax) {
    int snmpSyntax = 0;
    switch (smiSyntax) {
      case 0:
      case 8:
        snmpSyntax = SMIConstants.SYNTAX_INTEGER;
        break;
      case 1:
        snmpSyntax = SMIConstants.SYNTAX_OCTET_STRING;
        break;
      case 2:
        snmpSyntax = SMIConstants.SYNTAX_OBJECT_IDENTIFIER;
        break;
      case 3:
      case 5:
        snmpSyntax = SMIConstants.SYNTAX_COUNTER32;
        break;
      case 4:
      case 7:
      case 13:
        snmpSyntax = SMIConstants.SYNTAX_GAUGE32;
        break;
      case 6:
        snmpSyntax = SMIConstants.SYNTAX_COUNTER64;
        break;
      case 9:
      case 15:
        snmpSyntax = SMIConstants.SYNTAX_IPADDRESS;
        break;
      case 10:
        snmpSyntax = SMIConstants.SYNTAX_OPAQUE;
        break;
      case 11:
        snmpSyntax = SMIConstants.SYNTAX_TIMETICKS;
        break;
      case 12:
        snmpSyntax = SMIConstants.SYNTAX_OCTET_STRING;
        break;
      default:
        // Codes not listed map to SYNTAX_NULL.
        snmpSyntax = SMIConstants.SYNTAX_NULL;
    }
    return snmpSyntax;
  }

  private class SmiObjectImpl implements SmiObject {

    protected MIBObject mibObject;
    private OID oid;
    private Integer smiSyntax;

    private SmiObjectImpl(MIBObject mibObject, OID oid) {
      this.mibObject = mibObject;
      this.oid = oid;
    }

    public String getObjectName() {
      return mibObject.getName();
    }

    public OID getOID() {
      return oid;
    }

    public int getSmiSyntax() {
      // Computed once per instance. Only object types with a syntax have one; everything else
      // reports 0.
      if ((smiSyntax == null) && (mibObject instanceof MIBObjectType)) {
        MIBObjectType ot = (MIBObjectType) mibObject;
        if (ot.getSyntax() != null) {
          MIBTextualConvention effectiveSyntax =
              repository.getEffectiveSyntax(ot.getSyntax());
          smiSyntax = getSnmpSyntax(SMI.smiSyntax(effectiveSyntax.getSyntax().getSyntax()));
        }
      }
      return (smiSyntax == null ? 0 : smiSyntax);
    }

    public String getDescription() {
      return MIBObject.getUnquotedString(mibObject.getDescription());
    }

    public SmiType getType() {
      return SmiType.fromJasmiType(mibObject.getType());
    }

    public List<SmiObject> getChildren() {
      ArrayList<SmiObject> children = new ArrayList<SmiObject>();
      // Each child is wrapped again on every call, so callers receive new objects.
      for (MIBObject o : repository.getChildren(mibObject)) {
        children.add(createSmiObject(o, new OID(o.getOid().toString())));
      }
      return Collections.unmodifiableList(children);
    }

    public SmiObject getParent() {
      ObjectID objectID = mibObject.getOid();
      MIBObject parent = repository.getNextParent(objectID);
      if (parent != null) {
        return createSmiObject(parent, new OID(parent.getPrintableOid()));
      }
      return null;
    }

    public String getReference() {
      return mibObject.getReference();
    }

    public SmiStatus getStatus() {
      return (mibObject.getStatus() == null) ? null : SmiStatus.valueOf(mibObject.getStatus());
    }

    public String[] getAsn1Comments() {
      return new String[] {
          mibObject.getComment(),
          mibObject.getInlineComment()
      };
    }

    /**
     * Returns the SMI representation of the object.
     *
     * @return
     * the SMI code block of the object.
     */
    public String toString() {
      return mibObject.toSMI(1, 2, repository, "\n");
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // Instances of different implementation classes are never equal, even for the same MIB
      // object.
      if ((o == null) || (getClass() != o.getClass())) return false;

      SmiObjectImpl smiObject = (SmiObjectImpl) o;

      return !(mibObject != null ? !mibObject.equals(smiObject.mibObject) :
          smiObject.mibObject != null);

    }

    @Override
    public int hashCode() {
      return mibObject != null ? mibObject.hashCode() : 0;
    }
  }


  private class SmiTextualConventionImpl extends SmiObjectImpl
      implements SmiTextualConvention, SmiValueType {

    private SmiSyntax syntax;

    private SmiTextualConventionImpl(
        MIBTextualConvention mibObject) {
      // Textual conventions have no OID and no tree position, so children and parent are null
      // below.
      super(mibObject, null);
    }

    public SmiSyntax getSyntax() {
      if (syntax == null) {
        MIBSyntax mibSyntax = ((MIBTextualConvention) mibObject).getSyntax();
        if (mibSyntax != null) {
          syntax = new SmiSyntaxImpl(mibSyntax.getSyntax(),
                                     getSyntaxType(mibSyntax),
                                     getSmiSyntax(),
                                     getSmiSyntaxElementList(mibSyntax));
        }
      }
      return syntax;
    }

    @Override
    public String getDisplayHint() {
      return MIBObject.getUnquotedString(
          ((MIBTextualConvention)mibObject).getDisplayHint());
    }

    @Override
    public List<SmiObject> getChildren() {
      return null;
    }

    @Override
    public SmiObject getParent() {
      return null;
    }
  }

  private class SmiObjectTypeImpl extends SmiObjectImpl implements SmiObjectType {
    private SmiSyntax syntax;

    private SmiObjectTypeImpl(MIBObjectType mibObject, OID oid) {
      super(mibObject, oid);
    }

    @Override
    public MaxAccess getMaxAccess() {
      return MaxAccess.fromSmiValue(((MIBObjectType)mibObject).getAccess());
    }

    @Override
    public String getUnits() {
      return MIBObject.getUnquotedString(((MIBObjectType)mibObject).getUnits());
    }

    /**
     * Gets the maximum printable string length of an object value
     * using the default octet string
     * format set with {@link SmiManagerBridge#setOctetStringDisplayHint}.
     * If the actual value of the object does not have a predefined maximum
     * length {@code -1} is returned by this method.
     *
     * @return
     * the maximum length of printable format of an object value.
     */
    @Override
    public int getMaxValueLength() {
      MIBObjectType ot = (MIBObjectType)mibObject;
      if (ot.getSyntax() != null) {
        MIBTextualConvention tc =
            repository.getEffectiveSyntax(ot.getSyntax());
        MIBSyntax s = tc.getSyntax();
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
          // With the MIB format, enumerated values print as labels, so the longest label
          // determines the width.
          if (s.hasEnums() &&
              (OctetStringDefaultFormat.MIB == getOctetStringDisplayHint())) {
            return s.getMaxEnumLabelLength();
          }
          // Without ranges, the widest value is taken as 2^32-1 = 4294967295, which prints as 10
          // digits. The same bound is used for every listed numeric syntax.
          long maxValue = (long)(Math.pow(2,32)-1);
          if (s.hasRanges()) {
            maxValue = s.getMaxOfRanges();
          }
          if (tc.hasDisplayHint()) {
            String txt = ValueConverter.formatLong(maxValue,
                MIBObject.getUnquotedString(tc.getDisplayHint()));
            if (txt == null) {
              // Fallback when the display hint cannot format the value: the decimal digit count,
              // e.g. (int) log10(4294967295) + 1 = 9 + 1 = 10.
              return (int) Math.log10(maxValue) + 1;
            }
            return txt.length();
          }
          else {
            Variable value = AbstractVariable.createFromSyntax(getSmiSyntax());
            if (value instanceof AssignableFromInteger) {
              ((AssignableFromInteger)value).setValue((int)maxValue);
            }
            else if (value instanceof AssignableFromLong) {
              ((AssignableFromLong)value).setValue(maxValue);
            }
            // Formats the bound through this bridge's own format(), so the current default
            // octet-string format influences the measured width.
            String txt = format(getOID(), value, false);
            if (txt == null) {
              return (int) Math.log10(maxValue) + 1;
            }
            return txt.length();
          }
        }
        if (s.getSyntax().equals("IpAddress")) {
        return 15;
        }
        if (s.getSyntax().equals("NetworkAddress")) {
          return 15;
        }
        if (s.getSyntax().startsWith("OBJECT IDENTIFIER")) {
          switch (getOidFormat()) {
            case ObjectNameNumIndex:
              // Fixed widths: 74 characters in ObjectNameNumIndex format and 1279 in all other
              // formats.
              return 64+10;
            default:
              return 128*10-1;
          }
        }
        if (s.getSyntax().startsWith("OCTET") ||
            s.getSyntax().startsWith("BITS") ||
            s.getSyntax().startsWith("Opaque")) {
          // Without ranges, string-like syntaxes are bounded at 32*1024-1 = 32767. A range's
          // maximum replaces that bound.
          long maxValue = 32*1024-1;
          if (s.hasRanges()) {
            maxValue = s.getMaxOfRanges();
          }
          return (int)maxValue;
        }
      }
      return -1;
    }

    /**
     * Gets the minimum printable string length of an object value
     * using the default octet string
     * format set with {@link SmiManagerBridge#setOctetStringDisplayHint}.
     * If the actual value of the object does not have a predefined minimum
     * length {@code -1} is returned by this method.
     *
     * @return
     * the minimum length of printable format of an object value.
     */
    @Override
    public int getMinValueLength() {
      MIBObjectType ot = (MIBObjectType)mibObject;
      if (ot.getSyntax() != null) {
        MIBTextualConvention tc =
            repository.getEffectiveSyntax(ot.getSyntax());
        MIBSyntax s = tc.getSyntax();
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
          // Without ranges, the smallest numeric value is taken as 0, which prints as one
          // character in decimal.
          long minValue = 0;
          if (s.hasRanges()) {
            minValue = s.getMinOfRanges();
          }
          if (tc.hasDisplayHint()) {
            String txt = ValueConverter.formatLong(minValue,
                MIBObject.getUnquotedString(tc.getDisplayHint()));
            if (txt == null) {
              return 0;
            }
            return txt.length();
          }
          else {
            Variable value = AbstractVariable.createFromSyntax(getSmiSyntax());
            if (value instanceof AssignableFromInteger) {
              ((AssignableFromInteger)value).setValue((int)minValue);
            }
            else if (value instanceof AssignableFromLong) {
              ((AssignableFromLong)value).setValue(minValue);
            }
            String txt = format(getOID(), value, false);
            if (txt == null) {
              return 0;
            }
            return txt.length();
          }
        }
        if (s.getSyntax().equals("IpAddress")) {
          return 7;
        }
        if (s.getSyntax().equals("NetworkAddress")) {
          return 7;
        }
        if (s.getSyntax().startsWith("OBJECT IDENTIFIER")) {
          return 1;
        }
        if (s.getSyntax().startsWith("OCTET") ||
            s.getSyntax().startsWith("BITS") ||
            s.getSyntax().startsWith("Opaque")) {
          // Without ranges, a string-like value may be empty, so the minimum is 0.
          long minValue = 0;
          if (s.hasRanges()) {
            minValue = s.getMinOfRanges();
          }
          return (int)minValue;
        }
      }
      return -1;
    }

    /**
     * Gets the default value as string. If no default value is specified
     * this method returns <code>null</code>.
     *
     * @return
     *    the default value as string.
     */
    @Override
    public String getDefaultValue() {
      MIBObjectType ot = (MIBObjectType)mibObject;
      return ot.getDefaultValue();
    }

    /**
     * Gets the default value for this object converted to
     * an instance of {@link Variable}. If no default can be mapped
     * this method returns null. Note that this method might be an expensive
     * operation.
     *
     * @return
     *    the default value as instance of {@link Variable}.
     * @see #getDefaultValue
     */
    @Override
    public Variable getDefaultVariable() {
      return getVariable(true);
    }

    /**
     * Creates and returns a new variable instance by the object type of
     * the object, initialized with the default value if one is defined.
     *
     * @return
     *    an instance of {@link Variable} for the raw object type corresponding
     *    to this object.
     */
    @Override
    public Variable createNewVariable() {
      return getVariable(false);
    }

    private Variable getVariable(boolean onlyDefault) {
      MIBObjectType ot = (MIBObjectType)mibObject;
      ValueConverter vc = createValueConverter(ot);
      Variable variable = ValueConverter.
          getDefaultValue(repository, ot, vc.getEffectiveSyntax());
      // createNewVariable falls back to an empty variable of the object's SNMP syntax.
      // getDefaultVariable returns null when the MIB defines no default.
      if (!onlyDefault && (variable == null)) {
        variable = AbstractVariable.createFromSyntax(ValueConverter.getSnmpSyntax(vc.getSMISyntax()));
      }
      return variable;
    }

    public SmiType getType() {
      return getSmiType((MIBObjectType) mibObject);
    }

    public SmiSyntax getSyntax() {
      if (syntax == null) {
        MIBSyntax mibSyntax = ((MIBObjectType) mibObject).getSyntax();
        SmiSyntaxType smiSyntaxType = getSyntaxType(mibSyntax);
        SmiSyntax resolvedSyntax = null;
        String resolvedDisplayHint = null;
        // A missing syntax leaves the cached value null, so it is looked up again on the next
        // call.
        if (mibSyntax != null) {
          final MIBTextualConvention effectiveSyntax =
              repository.getEffectiveSyntax(mibSyntax);
          // For a textual convention, the resolved base syntax and its display hint are kept next
          // to the declared syntax.
          if ((smiSyntaxType == SmiSyntaxType.CONVENTION) &&
              (effectiveSyntax != null)) {
            resolvedSyntax = new SmiSyntaxImpl(
                effectiveSyntax.getSyntax().getSyntax(),
                getSyntaxType(effectiveSyntax.getSyntax()),
                getSmiSyntax(),
                getSmiSyntaxElementList(effectiveSyntax.getSyntax()));
            resolvedDisplayHint = effectiveSyntax.getDisplayHint();
          }
          List<SmiSyntaxElement> elementList = getSmiSyntaxElementList(mibSyntax);
          syntax = new SmiSyntaxImpl(mibSyntax.getSyntax(),
                                     smiSyntaxType,
                                     getSmiSyntax(),
                                     elementList,
                                     resolvedSyntax,
                                     resolvedDisplayHint);
        }
      }
      return syntax;
    }

    @Override
    public List<SmiObjectType> getColumns() {
      MIBObjectType ot = (MIBObjectType)mibObject;
      if (ot.hasIndexPart()) {
        List<? extends MIBObjectType> columns =
            repository.getColumnarObjectsOfTable(ot, false, true);
        ArrayList<SmiObjectType> colSmiObjects =
            new ArrayList<SmiObjectType>(columns.size());
        for (MIBObjectType mibObjectType : columns) {
          colSmiObjects.add(
              new SmiObjectTypeImpl(mibObjectType, new OID(mibObjectType.getPrintableOid())));
        }
        return Collections.unmodifiableList(colSmiObjects);
      }
      return null;
    }

    @Override
    public List<SmiObjectTypeIndex> getIndexObjects() {
      MIBObjectType ot = (MIBObjectType)mibObject;
      if (ot.hasIndexPart()) {
        IndexStruct[] indexStructs =
            ot.getIndexPart().getIndexStruct(repository);
        List<? extends MIBObjectType> columns =
            repository.getColumnarObjectsOfTable(ot, true, false);
        ArrayList<SmiObjectTypeIndex> colSmiObjects =
            new ArrayList<SmiObjectTypeIndex>(columns.size());
        // Index columns and index definitions are paired by position. The shorter of the two lists
        // limits the result.
        for (int i=0; i<columns.size() && (i<indexStructs.length); i++) {
          MIBObjectType mibObjectType = columns.get(i);
          IndexStruct indexStruct = indexStructs[i];
          colSmiObjects.add(
              new SmiObjectTypeIndexImpl(this, mibObjectType, indexStruct, new OID(mibObjectType.getPrintableOid())));
        }
        return Collections.unmodifiableList(colSmiObjects);
      }
      return null;
    }
  }

  private SmiType getSmiType(MIBObjectType mibObject) {
    // The order of these tests determines the classification: isTable() maps to
    // OBJECT_TYPE_TABLE_ENTRY and isTableSequence() to OBJECT_TYPE_TABLE.
    if (mibObject.isTable()) {
      return SmiType.OBJECT_TYPE_TABLE_ENTRY;
    }
    if (mibObject.isColumnarObject()) {
      return SmiType.OBJECT_TYPE_COLUMN;
    }
    if (mibObject.isTableSequence()) {
      return SmiType.OBJECT_TYPE_TABLE;
    }
    return SmiType.OBJECT_TYPE_SCALAR;
  }

  private List<SmiSyntaxElement> getSmiSyntaxElementList(MIBSyntax mibSyntax) {
    ArrayList<SmiSyntaxElement> elements =
        new ArrayList<SmiSyntaxElement>();
    // Enumerations take precedence over ranges. A syntax with neither gives an empty, unmodifiable
    // list.
    if (mibSyntax.hasEnums()) {
      for (MIBEnum e : mibSyntax.getEnumsVector()) {
        elements.add(new SmiSyntaxElementImpl(SmiSyntaxElement.Type.Enumeration,
            e.getLabel(), e.getLongValue(), null));
      }
    }
    else if (mibSyntax.hasRanges()) {
      for (MIBRange mibRange : mibSyntax.getRangesVector()) {
        elements.add(new SmiSyntaxElementImpl(SmiSyntaxElement.Type.Range,
            null, mibRange.getLowerValue(), mibRange.getUpper()));
      }
    }
    return Collections.unmodifiableList(elements);
  }

  private class SmiObjectTypeIndexImpl
      extends SmiObjectTypeImpl
      implements SmiObjectTypeIndex {

    private SmiObjectType tableEntry;
    private SmiIndexInfo indexInfo;

    private SmiObjectTypeIndexImpl(SmiObjectType tableEntry,
                                   MIBObjectType mibObjectType,
                                   IndexStruct indexStruct,
                                   OID oid) {
      super(mibObjectType, oid);
      this.tableEntry = tableEntry;
      this.indexInfo = new SmiIndexInfoImpl(indexStruct);
    }

    public SmiIndexInfo getIndexInfo() {
      return indexInfo;
    }

    private class SmiIndexInfoImpl implements SmiIndexInfo {

      private IndexStruct indexStruct;

      private SmiIndexInfoImpl(IndexStruct indexStruct) {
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


  private class SmiGroupImpl extends SmiObjectImpl implements SmiGroup {

    public SmiGroupImpl(MIBGroup mibObject, OID oid) {
      super(mibObject, oid);
    }

    public SmiGroupType getGroupType() {
      return ((MIBGroup)mibObject).isObjectGroup() ?
          SmiGroupType.OBJECT_GROUP : SmiGroupType.NOTIFICATION_GROUP;
    }

    public List<String> getObjectNames() {
      return Arrays.asList(((MIBGroup)mibObject).getObjects());
    }

  }

  private class SmiModuleIdentityImpl extends SmiObjectImpl
      implements SmiModuleIdentity {

    private List<String> textualConventions;
    private List<String> objectNames;
    private Collection<OID> objectIdentifiers;


    private SmiModuleIdentityImpl(MIBModule mibModule, OID oid) {
      super(mibModule, oid);
    }

    private MIBModule getMIBModule() {
      return (MIBModule)mibObject;
    }

    public String getOrganization() {
      return MIBObject.getUnquotedString(getMIBModule().getOrganization());
    }

    public String getContactInfo() {
      return MIBObject.getUnquotedString(getMIBModule().getContactInfo());
    }

    public String getLastUpdatedString() {
      return MIBObject.getUnquotedString(getMIBModule().getLastUpdated());
    }

    /**
     * Gets the last update of the module definition.
     *
     * @return the date of the last update.
     */
    @Override
    public GregorianCalendar getLastUpdated() {
      return MIBModule.getDateAndTimeFromUTC(getLastUpdatedString());
    }

    public List<SmiRevision> getRevisions() {
      IRevision[] iRevisions = getMIBModule().getRevisions();
      List<SmiRevision> revisionList =
          new ArrayList<SmiRevision>(iRevisions.length);
      for (IRevision revision : iRevisions) {
        revisionList.add(new SmiRevisionImpl(revision));
      }
      return Collections.unmodifiableList(revisionList);
    }

    public List<SmiImport> getImports() {
      ArrayList<SmiImport> smiImports = new ArrayList<SmiImport>();
      for (MIBImport mibImport : getMIBModule().getImportsVector()) {
        smiImports.add(new SmiImportImpl(mibImport));
      }
      return Collections.unmodifiableList(smiImports);
    }

    public List<String> getObjectNames() {
      // Built once per module wrapper. Changes to the module made after the first call are not
      // reflected.
      if (objectNames == null) {
        synchronized (this) {
          if (objectNames == null) {
            List<MIBObject> mibObjects = getMIBModule().getObjectsVector();
            ArrayList<String> smiObjectName =
                new ArrayList<String>(mibObjects.size());
            for (MIBObject mibObject : mibObjects) {
              smiObjectName.add(mibObject.getName());
            }
            objectNames = Collections.unmodifiableList(smiObjectName);
          }
        }
      }
      return objectNames;
    }

    public Collection<OID> getObjectIdentifiers(OIDComparator.OIDOrder orderBy) {
      if (objectIdentifiers == null) {
        synchronized (this) {
          if (objectIdentifiers == null) {
            List<MIBObject> mibObjects = getMIBModule().getObjectsVector();
            TreeSet<OID> oidTreeSet = new TreeSet<OID>();
            for (MIBObject mibObject : mibObjects) {
              ObjectID objectID = mibObject.getOid();
              // Objects without an OID, or whose OID cannot be converted, are left out.
              if (objectID != null && objectID.size() > 0) {
                try {
                  oidTreeSet.add(new OID(objectID.asIntArray()));
                } catch (ObjectIDFormatException e) {
                  // ignore
                }
              }
            }
            objectIdentifiers = Collections.unmodifiableCollection(oidTreeSet);
          }
        }
      }
      // Breadth-first order builds a new sorted copy on every call. The cached set keeps the
      // natural OID order.
      if (orderBy == OIDComparator.OIDOrder.breadthFirstOrder) {
        TreeSet<OID> oidTreeSet = new TreeSet<OID>(new OIDComparator(OIDComparator.OIDOrder.breadthFirstOrder));
        oidTreeSet.addAll(objectIdentifiers);
        return Collections.unmodifiableCollection(oidTreeSet);
      }
      return objectIdentifiers;
    }

    public List<String> getTextualConventionNames() {
      if (textualConventions == null) {
        synchronized (this) {
          if (textualConventions == null) {
            Vector<MIBTextualConvention> mibTextualConventions = getMIBModule().getTextualConventions();
            ArrayList<String> smiTextualConventions =
                new ArrayList<String>(mibTextualConventions.size());
            for (MIBTextualConvention tc : mibTextualConventions) {
              smiTextualConventions.add(tc.getName());
            }
            textualConventions = Collections.unmodifiableList(smiTextualConventions);
          }
        }
      }
      return textualConventions;
    }

    public String getSourceFilename() {
      return getMIBModule().getFileName();
    }

    /**
     * Returns the SMI representation of the MIB module.
     * @return
     *    the SMI representation of the MIB module.
     */
    @Override
    public String getSmiModuleDefinition() {
      return ((MIBModule)mibObject).toSMI(1,
          SmiManagerBridge.this.repository, "\n");
    }

    /**
     * Gets the name of this module.
     *
     * @return
     * the name of the module. This is the same name
     * that can be used with {@link SmiLookupManager#findSmiModule(String)} as
     * module parameter.
     */
    @Override
    public String getModuleName() {
      return getMIBModule().getModuleName();
    }

    @Override
    public String[] getAsn1Comments() {
      return new String[] {
          getMIBModule().getCopyrightComment(),
          getMIBModule().getComment(),
          getMIBModule().getInlineComment(),
          getMIBModule().getCopyrightCommentEnd()
      };
    }


  }

  private static SmiSyntaxType getSyntaxType(MIBSyntax mibSyntax) {
    if (mibSyntax == null) return null;
    switch (mibSyntax.getType()) {
      case 0:
        return SmiSyntaxType.SIMPLE;
      case 1:
        return SmiSyntaxType.APPLICATION;
      case 2:
        return SmiSyntaxType.SEQUENCE;
      case 3:
        return SmiSyntaxType.CONVENTION;
    }
    // Type codes other than the four above map to null, as does a null syntax.
    return null;
  }

  private class SmiRevisionImpl implements SmiRevision {

    private IRevision mibRevision;

    private SmiRevisionImpl(IRevision mibRevision) {
      this.mibRevision = mibRevision;
    }

    public String getRevisionString() {
      return MIBObject.getUnquotedString(mibRevision.getRevision());
    }

    /**
     * Gets the date of this module revision.
     *
     * @return the date of the revision.
     */
    @Override
    public GregorianCalendar getRevision() {
      return MIBModule.getDateAndTimeFromUTC(getRevisionString());
    }

    public String getDescription() {
      return MIBObject.getUnquotedString(mibRevision.getDescription());
    }

    @Override
    public String toString() {
      return mibRevision.getRevision();
    }
  }

  private class SmiImportImpl implements SmiImport {

    private MIBImport mibImport;

    private SmiImportImpl(MIBImport mibImport) {
      this.mibImport = mibImport;
    }

    public String getSourceModuleName() {
      return mibImport.getSource();
    }

    public String getAsn1Comment() {
      return mibImport.getComment();
    }

    public List<String> getImportedObjectNames() {
      return Collections.unmodifiableList(mibImport.getImportsVector());
    }

    @Override
    public String toString() {
      return mibImport.toSMI(repository, 1, "\n");
    }
  }

  private static class SmiErrorComparator implements Comparator<SmiError> {
    @Override
    public int compare(SmiError o1, SmiError o2) {
      // Orders ascending by character position.
      return (o1.getPosition() - o2.getPosition());
    }
  }

}
