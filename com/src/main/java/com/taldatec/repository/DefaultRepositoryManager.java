package com.taldatec.repository;

import com.taldatec.mib.LexicographicPredicate;
import com.taldatec.mib.MIBModule;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBObjectType;
import com.taldatec.mib.MIBRepository;
import com.taldatec.mib.MIBTextualConvention;
import com.taldatec.smi.IModule;
import com.taldatec.smi.event.ExtRepsitoryListener;
import com.taldatec.smi.event.ImportModuleEvent;
import com.taldatec.smi.event.ImportModuleListener;
import com.taldatec.smi.event.RepositoryEvent;
import com.taldatec.smi.event.RepositoryListener;
import com.taldatec.smiparser.FileError;
import com.taldatec.smiparser.FindImportsVisitor;
import com.taldatec.smiparser.LenientSMI2Java;
import com.taldatec.smiparser.ModuleInfo;
import com.taldatec.smiparser.ParseException;
import com.taldatec.smiparser.Parser;
import com.taldatec.smiparser.SMI2Java;
import com.taldatec.smiparser.SMIParseException;
import com.taldatec.smiparser.SMIParser;
import com.taldatec.smiparser.SMIRepository;
import com.taldatec.smiparser.SemanticError;
import com.taldatec.smiparser.TokenMgrError;
import com.objectspace.jgl.OrderedMap;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class DefaultRepositoryManager implements RepositoryManager {
  public final static DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
      DateFormat.MEDIUM, Locale.US);
  protected static String resClassName = "com.taldatec.repository.DefaultRepositoryManagerRes";

  /**
   * Repository manager used for storing and loading imported modules. It defaults to this
   * instance.
   */
  protected RepositoryManager rm = this;
  protected File path = null;
  protected static ResourceBundle res = null;
  public boolean verbose = false;
  /**
   * Parser options passed to the SMI to Java converter.
   * @see com.taldatec.smiparser.SMI2Java
   */
  protected int options = 4;

  private transient Vector listeners;
  private boolean importTableDependencies = false;
  private int moduleIDCounter = 0;

  /**
   * Creates a new, not yet opened repository manager.
   */
  public DefaultRepositoryManager() {
    // The starting module ID can be set with the system property com.taldatec.smi.initialModuleID.
    // A non-numeric value is printed and leaves the counter at 0.
    try {
      this.moduleIDCounter = Integer.parseInt(
          System.getProperty("com.taldatec.smi.initialModuleID", "0"));
    }
    catch (NumberFormatException ex) {
      ex.printStackTrace();
    }
  }

  public static final int DEFAULT_MODE = 0;
  public static final int LENIENT_MODE = 1;
  public static final int LENIENT_MODE_MODULE_INFO = Integer.MAX_VALUE;

  /**
   * Set the class name of the resources to be used for error message lookup.
   * @param resourceClassName name of the resource class
   * @see java.util.ResourceBundle
   */
  public static void setResourceClassName(String resourceClassName) {
    resClassName = resourceClassName;
  }

  /**
   * Get the currently set resource class name.
   * @return currently set resource class name
   */
  public static String getResourceClassName() {
    return resClassName;
  }

  /**
   * Opens this repository.
   * @param path the path to the file directory which containes the stored
   * MIB information files.
   * @throws IOException if the repository path could not be opened
   */
  public void open(File path) throws IOException {
    // The cache is emptied so that modules from a previously opened directory cannot be returned
    // for this one.
    moduleCache.clear();
    this.path = path;
    if (!this.path.exists() || !this.path.isDirectory()) {
      throw new IOException("Repository path is not a directory");
    }
  }

  /**
   * Get the root directory of the repository.
   * @return the directory to the repository
   */
  public File getRepositoryDirectory() {
    return this.path;
  }

  /**
   * Closes this repository. This method should be called to release locks
   * and free all allocated resources
   * @throws IOException if a problem occured while closing the repository
   * manager
   */
  public void close() throws IOException {

  }

  /**
   * Converts a parsed module, stores it and updates all dependencies automatically.
   * @param in the parsed SMI repository
   * @param errors a list to which and parse errors can be added
   * @param lenient <code>true</code> if the module should be parsed lenient,
   * otherwise <code>false</code>
   * @param path the module source path
   * @return ModuleInfo an initialized ModuleInfo structure
   * @throws SMIParseException if the module could not be parsed or its
   * content is corrupt
   */
  protected ModuleInfo[]
      updateRepository(SMIRepository in, List errors, boolean lenient, String path)
         throws SMIParseException {
    SMI2Java convert;
    if (lenient) {
      convert = new LenientSMI2Java(in, options);
    }
    else {
      convert = new SMI2Java(in, options);
    }
    convert.setErrors(errors);
    convert.setMaxErrors(this.maxErrors);

    Vector imports = new Vector();
    try {
      in.jjtAccept(convert, imports);
    }
    catch (Exception ex) {
      // If conversion failed after recording errors, the first recorded error is thrown with the
      // whole list attached, instead of the raw exception.
      if (convert.getErrors().size() > 0) {
        SMIParseException pe = (SMIParseException) convert.getErrors().get(0);
        pe.setErrorList(convert.getErrors());
        throw pe;
      }
      ex.printStackTrace();
      throw new SMIParseException(ex.getMessage(), 0);
    }
    if (convert.getErrors().size() > 0) {
      SMIParseException pe = (SMIParseException) convert.getErrors().get(0);
      pe.setErrorList(convert.getErrors());
      throw pe;
    }
    MIBRepository mib = convert.getRepository();
    mib.structureChanged();
    // Source file names are stored in modules only when the system property
    // com.taldatec.smi.storeMIBFileName is "true". Only the last path element is kept.
    boolean storeFileName = Boolean.getBoolean("com.taldatec.smi.storeMIBFileName");
    if (lenient) {
      for (Iterator it=mib.modulesIterator(); it.hasNext(); ) {
        MIBModule module = (MIBModule)it.next();
        // Lenient modules are marked with Integer.MAX_VALUE as their parse mode, the same value as
        // LENIENT_MODE_MODULE_INFO, unlike createRepository, which marks them with LENIENT_MODE.
        module.setParseMode(Integer.MAX_VALUE);
        if (storeFileName && (path != null)) {
          module.setFileName(new File(path).getName());
        }
      }
    }
    else if (storeFileName && (path != null)) {
      for (Iterator it=mib.modulesIterator(); it.hasNext(); ) {
        MIBModule module = (MIBModule)it.next();
        module.setFileName(new File(path).getName());
      }
    }
    try {
      // Modules are written only after conversion reported no errors, so a failing source file
      // leaves the repository files unchanged.
      saveModulesFromRepository(mib);
    }
    catch (IOException iox) {
      iox.printStackTrace();
      throw new SMIParseException(
          "Could not write to repository: "+iox.getMessage(),
          20);
    }
    ModuleInfo[] infos = new ModuleInfo[imports.size()];
    imports.toArray(infos);
    // When extended parser info is enabled, the first ModuleInfo carries the parse tree so that
    // errors can be located later. The other entries carry none.
    if (extendedParserInfo && !imports.isEmpty()) {
      infos[0].userObject = in;
    }
    return infos;
  }


  /**
   * Get a repository without storing it.
   * @param in the parsed SMI repository
   * @param errors a list to which and parse errors can be added
   * @param lenient <code>true</code> if the module should be parsed lenient,
   * otherwise <code>false</code>
   * @return MIBRepository an initialized MIBRepository
   * @throws SMIParseException if the module could not be parsed or its
   * content is corrupt
   */
  protected MIBRepository
      createRepository(SMIRepository in, List errors, boolean lenient, boolean disableMaxErrorCheck)
         throws SMIParseException {
    SMI2Java convert;
    if (lenient) {
      convert = new LenientSMI2Java(in, options);
    }
    else {
      convert = new SMI2Java(in, options);
    }
    convert.setErrors(errors);
    convert.setMaxErrors(this.maxErrors);

    in.jjtAccept(convert, new Vector());
    MIBRepository mib = convert.getRepository();
    // User objects, such as parse-tree links from conversion, are dropped before the repository is
    // returned.
    mib.freeUserObjects();
    mib.structureChanged();

    // Errors above maxErrors abort. At or below it, the repository is returned even though some
    // errors were recorded.
    if (!disableMaxErrorCheck && (convert.getErrors().size() > maxErrors)) {
      SMIParseException pe = (SMIParseException) convert.getErrors().get(0);
      pe.setErrorList(convert.getErrors());
      throw pe;
    }
    if (lenient) {
      for (Iterator it=mib.modulesIterator(); it.hasNext(); ) {
        MIBModule module = (MIBModule)it.next();
        module.setParseMode(LENIENT_MODE);
      }
    }
    return mib;
  }

  /**
   * Gets the module import information from a parsed SMI repository.
   * @param in the parsed SMI repository
   * @return ModuleInfo module import information
   * @throws SMIParseException if the module could not be parsed or its
   * content is corrupt
   */
  protected ModuleInfo[] getModuleInfo(SMIRepository in) throws SMIParseException {
    FindImportsVisitor find = new FindImportsVisitor(in);
    Vector imports = new Vector();
    in.jjtAccept(find, imports);
    ModuleInfo[] infos = new ModuleInfo[imports.size()];
    imports.toArray(infos);
    if (extendedParserInfo && !imports.isEmpty()) {
      infos[0].userObject = in;
    }
    return infos;
  }

  /**
   * Checks a module.
   * @param in an open input stream to the module
   * @throws SMIParseException if the module could not be parsed or its
   * content is corrupt
   */
  public synchronized void checkModules(InputStream in)
      throws SMIParseException {
    checkModules(in, false, false);
  }

  /**
   * Checks a module.
   * @param in an open input stream to the module
   * @param lenient if <code>true</code> the module is checked semi lenient else not
   * @param disableMaxErrorCheck if <code>true</code> the maximum error limit check
   * is disabled (ignored)
   * @return the module info
   * @throws SMIParseException if the module could not be parsed or its
   * content is corrupt
   */
  public synchronized ModuleInfo[] checkModules(InputStream in, boolean lenient,
                                                boolean disableMaxErrorCheck)
      throws SMIParseException {
    SMIParser parser = new SMIParser(in);
    if (lenient) {
      parser.setLenient(LENIENT_MODE);
    }
    if (!disableMaxErrorCheck) {
      parser.setMaxErrors(maxErrors);
    }
    SMIRepository repository = null;
    try {
      repository = parser.Input("");
      repository.setImporter(this);
      repository.createOids();
    }
    catch (ParseException pex) {
      if (verbose) {
        pex.printStackTrace();
      }
      try {
        in.close();
      }
      catch (IOException e) {
      }
      if (verbose) {
        System.out.println("failed.");
      }
      SMIParseException pe = new SMIParseException(pex.getMessage(),
                                                   pex.getShortMessage(),
                                                   pex.errorType, pex);
      pe.setErrorList(parser.getErrors());
      if (extendedParserInfo) {
        pe.setSmiRepository(repository);
      }
      throw pe;
    }
    catch (Throwable tex) {
      if (verbose) {
        tex.printStackTrace();
      }
      try {
        in.close();
      }
      catch (IOException e) {
      }
      if (tex instanceof TokenMgrError) {
        if (verbose) {
          System.out.println("failed.");
        }
        TokenMgrError tme = (TokenMgrError) tex;
        throw new SMIParseException(tex.getMessage(),
                                    null,
                                    50,
                                    tme);
      }
      if (verbose) {
        System.out.println("failed.");
      }
      throw new SMIParseException(tex.getMessage(), 1000);
    }

    // With maxErrors of 0 or less the limit is not applied here. Reaching the limit throws the
    // first recorded error, carrying the full list.
    if ((maxErrors > 0) && (parser.getErrors().size() >= maxErrors)) {
      if (verbose) {
        System.out.println("failed.");
      }
      SMIParseException pex = (SMIParseException) parser.getErrors().get(0);
      if (extendedParserInfo) {
        pex.setSmiRepository(repository);
      }
      pex.setErrorList(parser.getErrors());
      throw pex;
    }
    if (verbose) {
      System.out.print("parsed");
    }
    SMI2Java convert;
    try {
      if (lenient) {
        convert = new LenientSMI2Java(repository, options);
      }
      else {
        convert = new SMI2Java(repository, options);
      }
      convert.setErrors(parser.getErrors());
      if (!disableMaxErrorCheck) {
        convert.setMaxErrors(maxErrors);
      }
      repository.jjtAccept(convert, new Vector());
    }
    catch (SMIParseException pex) {
      pex.setSmiRepository(repository);
      throw pex;
    }
    if (convert.getErrors().size() > 0) {
      SMIParseException pex = (SMIParseException) convert.getErrors().get(0);
      pex.setErrorList(parser.getErrors());
      pex.setSmiRepository(repository);
      throw pex;
    }
    return getModuleInfo(repository);
  }

  /**
   * Get just the module import informaton for a source file.
   * @param file the source file
   * @return ModuleInfo ([])null
   * @throws SMIParseException if the file could not be parsed or its content
   * is corrupt
   */
  public ModuleInfo[] getModuleInfo(File file) throws SMIParseException {
    FileInputStream in;
    try {
      in = new FileInputStream(file);
    }
    catch (FileNotFoundException ex) {
      throw new SMIParseException(file.getPath(), 10);
    }
    if (verbose) {
      System.out.print("Loading IMPORTS from file [" + file.getPath() + "]...");
    }
    return getModuleInfo(in, file.getPath());
  }

  /**
   * Get just the module import informaton for a source file.
   * @param zip the zip file
   * @return ModuleInfo ([])null
   * @throws SMIParseException if the file could not be parsed or its content
   * is corrupt
   */
  public ModuleInfo[] getModuleInfo(ZipFile zip) throws SMIParseException {
    try {
      ModuleInfo[] importInfos;
      Vector result = new Vector();
      Enumeration e = zip.entries();
      while (e.hasMoreElements()) {
        ZipEntry ze = (ZipEntry)e.nextElement();
        InputStream zin = zip.getInputStream(ze);
        if (verbose) {
          System.out.print("Loading IMPORTS from file [" + ze.getName() + "]...");
        }
        try {
          importInfos = getModuleInfo(zin, ze.getName());
        }
        catch (SMIParseException pex) {
          // A file that fails to parse is kept in the result as a placeholder named "invalid "
          // with its entry path, so that callers can list it instead of losing it.
          importInfos = new ModuleInfo[1];
          importInfos[0] = new ModuleInfo("invalid ");
          importInfos[0].path = new File(ze.getName());
          importInfos[0].userObject = new Object[] { zip,
                                      ze };
        }
        // Archive and entry are attached to every info, replacing any parse-tree user object set
        // by getModuleInfo when extended parser info is enabled.
        for (int i=0; i<importInfos.length; i++) {
          // remember archive
          importInfos[i].userObject = new Object[] { zip,
                                      ze };
        }
        result.addAll(Arrays.asList(importInfos));
      }
      importInfos = new ModuleInfo[result.size()];
      result.toArray(importInfos);
      return importInfos;
    }
    catch (IOException iox) {
      throw new SMIParseException(iox.getMessage(), 20);
    }
  }

  /**
   * Get just the module import informaton for a source file.
   * @param zin the zip file
   * @return ModuleInfo ([])null
   * @throws SMIParseException if the file could not be parsed or its content
   * is corrupt
   */
  public ModuleInfo[] getModuleInfo(ZipInputStream zin) throws SMIParseException {
    try {
      ModuleInfo[] importInfos;
      List result = new ArrayList();
      ZipEntry ze;
      while ((ze = zin.getNextEntry()) != null) {
        if (verbose) {
          System.out.print("Loading IMPORTS from file [" + ze.getName() + "]...");
        }
        try {
          // The parser reads a copy of the current entry, because it closes the stream it reads.
          // The entries are processed strictly in order.
          importInfos = getModuleInfo(new ByteArrayInputStream(zin.readAllBytes()), ze.getName());
        }
        catch (SMIParseException pex) {
          importInfos = new ModuleInfo[1];
          importInfos[0] = new ModuleInfo("invalid ");
          importInfos[0].path = new File(ze.getName());
          importInfos[0].userObject = new Object[] { zin,
                                      ze};
        }
        for (int i=0; i<importInfos.length; i++) {
          // remember archive
          importInfos[i].userObject = new Object[] { zin,
                                      ze };
        }
        result.addAll(Arrays.asList(importInfos));
      }
      importInfos = new ModuleInfo[result.size()];
      result.toArray(importInfos);
      return importInfos;
    }
    catch (IOException iox) {
      throw new SMIParseException(iox.getMessage(), 20);
    }
  }


  /**
   * Get just the module import informaton for a source file.
   * @param fi the input stream
   * @param path the system ID of the streamed content
   * @return ModuleInfo ([])null
   * @throws SMIParseException if the file could not be parsed or its content
   * is corrupt
   */
  public ModuleInfo[] getModuleInfo(InputStream fi, String path)
      throws SMIParseException {
    // parse module to get module info
    SMIParser parser = new SMIParser(fi);
    // Import scanning uses the most lenient parser mode, so modules with semantic problems still
    // report their imports.
    parser.setLenient(LENIENT_MODE_MODULE_INFO);
    SMIRepository repository;
    try {
      repository = parser.Input(path);
      repository.setImporter(this);
      repository.createOids();
    }
    catch (ParseException pex) {
      if (verbose) {
        pex.printStackTrace();
      }
      try {
        fi.close();
      }
      catch (IOException e) {
      }
      if (verbose) {
        System.out.println("failed.");
      }
      throw new SMIParseException(pex.getMessage(), pex.errorType);
    }
    catch (Throwable tex) {
      try {
        fi.close();
      }
      catch (IOException e) {
      }
      if (tex instanceof TokenMgrError) {
        if (verbose) {
          System.out.println("failed.");
        }
        TokenMgrError tme = (TokenMgrError) tex;
        throw new SMIParseException(tex.getMessage(), tex.getMessage(),
                                    50,
                                    tme);
      }
      if (verbose) {
        System.out.println("failed.");
      }
      throw new SMIParseException(tex.getMessage(), 1000);
    }
    if (verbose) {
      System.out.print("parsed");
    }
    ModuleInfo[] importInfos;
    try {
      importInfos = getModuleInfo(repository);
    }
    catch (SMIParseException smx) {
      if (verbose) {
        System.out.println(", failed.");
      }
      throw smx;
    }
    catch (Throwable tex) {
      tex.printStackTrace();
      throw new SMIParseException(tex.getMessage(), 0);
    }
    if (verbose) {
      System.out.println(", done.");
    }
    try {
      fi.close();
    }
    catch (IOException e) {
    }
    // Every returned ModuleInfo records the source path. When parsing fails, no infos are returned
    // and the stream has already been closed.
    for (int i = 0; i < importInfos.length; i++) {
      // remember file
      importInfos[i].path = new File(path);
    }
    return importInfos;
  }

  /**
   * Create a repository using the specified import module listener.
   * @param fi an open input stream to a file or URL containing the source code
   * @param l an object implementing the ImportModuleListener interface
   * @return MIBRepository a valid and semantic checked MIBRepository instance
   * with all imports resolved
   * @throws SMIParseException if the source file could not be parsed or its content
   * is corrupt
   */
  public synchronized MIBRepository
       createRepository(InputStream fi, ImportModuleListener l)
         throws SMIParseException {
    return createRepository(fi, l, false);
  }

  /**
   * Create a repository using the specified import module listener and error-limit-ignoring
   * flag.
   * @param fi an open input stream to a file or URL containing the source code
   * @param l an object implementing the ImportModuleListener interface
   * @param disableMaxErrorCheck <code>true</code> if the maximum error check should
   * be disabled
   * @return MIBRepository a valid and semantic checked MIBRepository instance
   * with all imports resolved
   * @throws SMIParseException SMIParseException if the source file could not be parsed or its content
   * is corrupt
   */
  public synchronized MIBRepository
      createRepository(InputStream fi, ImportModuleListener l, boolean disableMaxErrorCheck)
         throws SMIParseException {
    SMIParser parser = new SMIParser(fi);
    parser.setMaxErrors(disableMaxErrorCheck ? Integer.MAX_VALUE : maxErrors);
    SMIRepository repository;
    try {
      // The stream's toString() serves as the source name given to the parser, because no path is
      // known here.
      repository = parser.Input(fi.toString());
      repository.setImporter(l);
      repository.createOids();
    }
    catch (ParseException pex) {
      if (verbose) {
        pex.printStackTrace();
      }
      try {
        fi.close();
      }
      catch (IOException e) {
      }
      if (verbose) {
        System.out.println("failed.");
      }
      SMIParseException pe = new SMIParseException(pex.getMessage(),
                                                   pex.getShortMessage(),
                                                   pex.errorType, pex);
      pe.setErrorList(parser.getErrors());
      throw pe;
    }
    catch (Throwable tex) {
      try {
        fi.close();
      }
      catch (IOException e) {
      }
      if (tex instanceof TokenMgrError) {
        if (verbose) {
          System.out.println("failed.");
        }
        TokenMgrError tme = (TokenMgrError) tex;
        throw new SMIParseException(tex.getMessage(), null, 50,
                                    tme);
      }
      if (verbose) {
        System.out.println("failed.");
      }
      throw new SMIParseException(tex.getMessage(), 1000);
    }
    if (verbose) {
      System.out.print("parsed");
    }
    MIBRepository mib;
    try {
      mib = createRepository(repository, parser.getErrors(), false, disableMaxErrorCheck);
    }
    catch (SMIParseException smx) {
      if (verbose) {
        System.out.println(", failed.");
      }
      throw smx;
    }
    catch (Throwable tex) {
      tex.printStackTrace();
      throw new SMIParseException(tex.getMessage(), 0);
    }
    // This second check uses >= maxErrors on the parser's list, which by now also holds the
    // conversion errors added through createRepository.
    if (!disableMaxErrorCheck && (parser.getErrors().size() >= maxErrors)) {
      if (verbose) {
        System.out.println("failed.");
      }
      SMIParseException pe = (SMIParseException) parser.getErrors().get(0);
      pe.setErrorList(parser.getErrors());
      throw pe;
    }
    if (verbose) {
      System.out.println(", done.");
    }
    try {
      fi.close();
    }
    catch (IOException e) {
    }
    return mib;
  }

  /**
   * Parses a module file and stores all information contained in it into
   * this repository. This method handles all updates necessary for a newly
   * added module and should be always called when really adding a module
   * to a repository. All modules expected by this new module to be present
   * are added automatically as well.
   * @param file the module file
   * @return ModuleInfo[] a ModuleInfo[] instance which contains all module information
   * such as name, dependencies, source file name etc.
   * @throws SMIParseException if the parser encountered an error during parsing
   */
  public ModuleInfo[] addModules(File file) throws SMIParseException {
    return addModules(file, this);
  }

  public synchronized ModuleInfo[] addModules(File file, ImportModuleListener importer)
       throws SMIParseException {
    FileInputStream fi;
    try {
      fi = new FileInputStream(file);
    }
    catch (FileNotFoundException ex) {
      throw new SMIParseException(file.getPath(), 10);
    }
    return addModules(fi, file.getPath(), importer);
  }

  /**
   * Parses a module from the specified input stream and adds the parsed
   * modules to the repository
   * @param fi an open input stream from which the file content can be read
   * by the parser
   * @param path the path of the file
   * @return ModuleInfo an initialized module information which is updated
   * columns to the database information
   * @throws SMIParseException if the parser encountered an error during parsing
   */
  public ModuleInfo[] addModules(InputStream fi, String path)
      throws SMIParseException {
    return addModules(fi, path, this);
  }

  public synchronized ModuleInfo[] addModules(InputStream fi, String path,
                                              ImportModuleListener importer)
      throws SMIParseException {
    return addModulesInternal(fi, path, importer, false);
  }

  private ModuleInfo[] addModulesInternal(InputStream fi, String path,
                                          ImportModuleListener importer, boolean lenient)
      throws SMIParseException {
    if (verbose) {
      System.out.print("Loading MIB file [" + path + "]...");
    }
    Parser parser =  new SMIParser(fi);
    if (lenient) {
      parser.setLenient(LENIENT_MODE);
    }
    parser.setMaxErrors(maxErrors);
    SMIRepository repository = null;
    try {
      repository = parser.Input(path);
      repository.setImporter(importer);
      repository.createOids();
    }
    catch (ParseException pex) {
      if (verbose) {
        pex.printStackTrace();
      }
      try {
        fi.close();
      }
      catch (IOException e) {
      }
      if (verbose) {
        System.out.println("failed.");
      }
      SMIParseException pe = new SMIParseException(pex.getMessage(),
                                                   pex.getShortMessage(),
                                                   pex.errorType, pex);
      if (extendedParserInfo) {
        pe.setSmiRepository(repository);
      }
      pe.setErrorList(parser.getErrors());
      throw pe;
    }
    catch (Throwable tex) {
      if (verbose) {
        tex.printStackTrace();
      }
      try {
        fi.close();
      }
      catch (IOException e) {
      }
      if (tex instanceof TokenMgrError) {
        if (verbose) {
          System.out.println("failed.");
        }
        TokenMgrError tme = (TokenMgrError) tex;
        throw new SMIParseException(tex.getMessage(), null, 50,
                                    tme);
      }
      if (verbose) {
        System.out.println("failed.");
      }
      tex.printStackTrace();
      throw new SMIParseException(tex.getMessage(), 1000);
    }
    // The parser already collects up to maxErrors recoverable errors. Reaching that count aborts
    // before anything is converted or stored.
    if (parser.getErrors().size() >= maxErrors) {
      if (verbose) {
        System.out.println("failed.");
      }
      SMIParseException pe = (SMIParseException) parser.getErrors().get(0);
      if (extendedParserInfo) {
        pe.setSmiRepository(repository);
      }
      pe.setErrorList(parser.getErrors());
      throw pe;
    }
    if (verbose) {
      System.out.print("parsed");
    }
    ModuleInfo[] imports;
    try {
      imports = updateRepository(repository, parser.getErrors(), lenient, path);
    }
    catch (SMIParseException smx) {
      if (verbose) {
        System.out.println(", failed.");
      }
      if (extendedParserInfo) {
        smx.setSmiRepository(repository);
      }
      throw smx;
    }
    catch (Throwable tex) {
      tex.printStackTrace();
      throw new SMIParseException(tex.getMessage(), 0);
    }
    if (verbose) {
      System.out.println(", done.");
    }
    try {
      fi.close();
    }
    catch (IOException e) {
    }
    return imports;
  }

// implementation of the RepositoryManager interface:

  /**
   * Parses a module from the specified input stream and adds the parsed
   * modules to the repository leniently (more allowed issues), useful for updating repository with
   * modules out of own environment.
   * @param fi an open input stream from which the file content can be read
   * by the parser
   * @param source the source of the module
   * @return ModuleInfo[] an array of module informations which are updated
   * with the database information
   * @throws SMIParseException if the parser encountered an error during parsing
   */
  public synchronized ModuleInfo[] addModulesLeniently(InputStream fi, String source)
      throws SMIParseException {
    return addModulesInternal(fi, source, this, true);
  }

  /**
   * Parses a module file and stores all information contained in it into
   * this repository. This method handles all updates necessary for a newly
   * added module and should be always called when really adding a module
   * to a repository. All modules expected by this new module to be present
   * are added automatically as well. The module is added leniently (more allowed issues), useful
   * for updating repository with modules out of own environment.
   * @param file the module file
   * @return ModuleInfo[] a ModuleInfo[] instance which contains all module information
   * such as name, dependencies, source file name etc.
   * @throws SMIParseException if the parser encountered an error during parsing
   */
  public synchronized ModuleInfo[] addModulesLeniently(File file) throws SMIParseException {
    FileInputStream fi;
    try {
      fi = new FileInputStream(file);
    }
    catch (FileNotFoundException ex) {
      throw new SMIParseException(file.getPath(), 10);
    }
    return addModulesInternal(fi, file.getPath(), this, true);
  }

  public void freeModuleID(Integer moduleID, String moduleName) {
    try {
      freeModuleID(moduleID);
    }
    catch (IOException iox) {
      // ignore
    }
  }

  public boolean removeModule(String moduleName) throws IOException {
    try {
      MIBModule m = loadModuleFromFile(moduleName, true);
      if (m != null) {
        // A listener may delete the module itself (return true) or veto deletion by clearing
        // use-defaults (return false). Otherwise the module ID is freed and the file is deleted.
        RepositoryEvent evt = new RepositoryEvent(this, moduleName);
        fireDeleteModule(evt);
        if (evt.isModuleDeleted()) {
          return true;
        }
        if (!evt.isUseDefaults()) {
          return false;
        }
        freeModuleID(m.getModuleID(), moduleName);
      }
    }
    catch (Exception ex) {

    }
    // default behaviour
    File f = new File(path.getPath()+File.separatorChar+moduleName);
    return f.delete();
  }

  public Integer createModuleID(String moduleName) {
    try {
      return createModuleID();
    }
    catch (IOException iox) {

    }
    return null;
  }

  /**
   * Get a unique module ID
   * @return Integer the unique ID
   * @throws IOException if the file operation failed
   */
  public synchronized Integer createModuleID() throws IOException {
    // Layout of MODULE.IDS: one serialized Integer holding the last ID handed out, then a Vector
    // of freed IDs. Freed IDs are reused first, in the order they were freed.
    Integer result = moduleIDCounter;
    Integer nextModuleID = result;
    try {
      if (path != null) {
        File f_freeIDs = new File(path.getPath() +
                                  File.separatorChar + "MODULE.IDS");
        Vector freeModuleIDs = new Vector();
        if (f_freeIDs.exists()) {
          // file already there
          try (FileInputStream fi = new FileInputStream(f_freeIDs)) {
            ObjectInputStream in = new ObjectInputStream(fi);
            nextModuleID = (Integer) in.readObject();
            freeModuleIDs = (Vector) in.readObject();
            in.close();
          }
        }
        if (freeModuleIDs.size() > 0) {
          result = (Integer) freeModuleIDs.firstElement();
          freeModuleIDs.removeElementAt(0);
        }
        else {
          // Example: with a stored next ID of 41 and no free IDs, this returns 42 and stores 42.
          nextModuleID = new Integer(nextModuleID.intValue() + 1);
          // On int overflow the sequence restarts at the configured initial ID instead of going
          // negative.
          if (nextModuleID.intValue() < 0) {
            // reset
            nextModuleID = moduleIDCounter;
          }
          result = nextModuleID;
        }
        FileOutputStream fo = new FileOutputStream(f_freeIDs);
        ObjectOutputStream out = new ObjectOutputStream(fo);
        out.writeObject(nextModuleID);
        out.writeObject(freeModuleIDs);
        out.flush();
        // free resources
        out.close();
      }
      else {
        // Without an opened repository directory, IDs come only from the in-memory counter and are
        // not persisted. Post-increment returns the current value, then advances it.
        result = new Integer(moduleIDCounter++);
      }
      return result;
    }
    catch (Exception ex) {
      // Any failure, including a corrupt or foreign-format index file, is reported as an
      // IOException. The ClassNotFoundException and ClassCastException cases are folded in here as
      // well.
      throw new IOException("Could not create unique module id: "+ex.getMessage());
    }
  }

  /**
   * Free an ID.
   * @param freedID the to be freed ID
   * @throws IOException if the module id could not be freed due to a file operation
   * failure
   */
  public synchronized void freeModuleID(Integer freedID) throws IOException {
    // IDs at or below the initial ID are never recorded as free. Example: with initial ID 0,
    // freeing 0 does nothing, while freeing 12 appends 12.
    if (freedID.intValue() <= moduleIDCounter) {
      // ignore
      return;
    }
    try {
      if (path != null) {
        File f_freeIDs = new File(path.getPath() +
                                  File.separatorChar + "MODULE.IDS");
        Integer nextModuleID = moduleIDCounter;
        Vector freeModuleIDs = new Vector();
        // A freed ID is recorded only when the index file already exists. With no index yet,
        // nothing is written.
        if (f_freeIDs.exists()) {
          // file already there
          try (FileInputStream fi = new FileInputStream(f_freeIDs)) {
            ObjectInputStream in = new ObjectInputStream(fi);
            nextModuleID = (Integer) in.readObject();
            freeModuleIDs = (Vector) in.readObject();
            in.close();
          }

          freeModuleIDs.addElement(freedID);

          FileOutputStream fo = new FileOutputStream(f_freeIDs);
          ObjectOutputStream out2 = new ObjectOutputStream(fo);
          out2.writeObject(nextModuleID);
          out2.writeObject(freeModuleIDs);
          out2.flush();
          // free resources
          out2.close();
        }
      }
    }
    catch (Exception ex) {
      throw new IOException("Could not free module id: "+ex.getMessage());
    }
  }

  static final class NoDotNameFilter
      implements FilenameFilter {

    public NoDotNameFilter() {
    }

    public final boolean accept(File f, String name) {
      // Module files are stored under the bare module name. Names containing a dot, such as
      // MODULE.IDS, are not listed as modules.
      if (name.indexOf('.') < 0) {
        return true;
      }
      return false;
    }
  }

  /**
   * Get the list of SnmpObjects which are imported from a given module.
   * In addition all necessary textual conventions are resolved.
   * @param visitedModules used internally
   * @param module the module name
   * @return SnmpObject[] all objects imported by the module
   * @throws IOException if a module could not be loaded
   */
  public MIBObject[] getImportedObjects(Hashtable visitedModules, String module)
      throws IOException {
    return getImportedObjects(visitedModules, module, false, false);
  }

  public MIBObject[] getImportedObjects(Map visitedModules, String module,
                                         boolean includingModule, boolean transitiveImports)
      throws IOException {
    try {
      MIBModule m = loadModuleFromFile(module, true);
      // Marks this module as visited before it recurses, so cyclic imports end instead of looping.
      visitedModules.put(m.getModuleName(), m.getModuleID());
      ArrayList result = new ArrayList();
      if (m.getImports() == null) {
        return new MIBObject[0];
      }
      if (includingModule) {
        result.add(m);
      }
      for (int i = 0; i < m.getImports().length; i++) {
        Map imports = new HashMap();
        Map tableImports = new HashMap();
        for (int j = 0; j < m.getImports()[i].getImports().length; j++) {
          imports.put(m.getImports()[i].getImports()[j],
                      m.getImports()[i].getImports()[j]);
        }
        MIBObject[] objs = getObjects(m.getImports()[i].getSource());
        if (transitiveImports && objs != null && objs.length > 0) {
          result.add(objs[0]); // add module
        }
        // Objects of the source module are looked up by name, so that table dependencies can be
        // resolved after the scan.
        Map visited = new HashMap(objs.length+10); // objects of the source module by name
        for (int j = 0; j < objs.length; j++) {
          MIBObject o = objs[j];
          visited.put(o.getName(), o);
          // Textual conventions of every source module are included even when they are not named
          // in IMPORTS, because imported objects may depend on them.
          if (imports.get(o.getName()) != null ||
              (o instanceof MIBTextualConvention)) {
            result.add(o);
            // import table dependencies automatically?
            MIBObjectType t;
            // With table dependency import enabled, the index objects and column entries of an
            // imported table are gathered too. They are added only if they are defined in the same
            // source module.
            if (isImportTableDependencies() && (o instanceof MIBObjectType) &&
                (t = (MIBObjectType) o).isTable()) {
              String[] ss = t.getIndexPart().getIndexPart();
              for (int k=0; k<ss.length; k++) {
                tableImports.put(ss[k], ss[k]);
              }
              ss = t.getTableEntries();
              for (int k=0; k<ss.length; k++) {
                tableImports.put(ss[k], ss[k]);
              }
            }
          }
        }
        // import table dependencies automatically?
        for (Iterator it = tableImports.keySet().iterator(); it.hasNext(); ) {
          String oname = (String) it.next();
          Object o = visited.get(oname);
          if (o != null) {
            result.add((MIBObject) o);
          }
        }
        // the following is necessary to resolve indirect imports:
        String modName = m.getImports()[i].getSource();
        // Each source module is followed only once per call tree. From the indirect results, only
        // textual conventions and table dependencies are kept.
        if (visitedModules.get(modName) == null) {
          // get imports of import
          visitedModules.put(modName, modName);
          // When transitive imports are requested, the nested call also includes each module
          // object and its source modules' module objects.
          MIBObject[] objs2 = getImportedObjects(visitedModules, modName, transitiveImports, transitiveImports);
          for (int j = 0; j < objs2.length; j++) {
            // only add indirect TCs and table dependencies
            if ((objs2[j] instanceof MIBTextualConvention) ||
                (tableImports.get(objs2[j].getName()) != null)) {
              result.add(objs2[j]);
            }
          }
        }
      }
      return (MIBObject[]) result.toArray(new MIBObject[result.size()]);
    }
    catch (ClassNotFoundException ex) {
      throw new IOException("Incompatible repository format: "+ex.getMessage());
    }
  }

  /**
   * Get the list of SnmpObjects which are imported from a given module.
   * In addition all necessary textual conventions are resolved.
   * @param module the module name
   * @return SnmpObject[] all objects imported by the module
   * @throws IOException if a module could not be loaded
   */
  public MIBObject[] getImportedObjects(String module) throws IOException {
    return getImportedObjects(new Hashtable(), module);
  }

  /**
   * Add or replace the specified module in this repository. The contained
   * objects in the module are used to update the dependencies and check
   * the referenced objects of a module.
   * @param m the module object instance
   * @throws IOException if the module could not be stored to this repository
   */
  public void saveModule(MIBModule m) throws IOException {
    m.setLastChange(new Date(System.currentTimeMillis()));
    // write main module
    saveModulesFromRepository(new MIBRepository(m.getObjects()));
  }

  /**
   * Write all loaded or created modules from a given repository.
   * @param rep the repository to write module contents from
   * @return <code>true</code> if no existing module file was overwritten, <code>false</code> if
   * a module file was overwritten or a listener refused the default action without providing
   * the necessary MIB file output stream
   * @throws IOException if an I/O error occured
   */
  protected boolean saveModulesFromRepository(MIBRepository rep) throws IOException {
    boolean result = true;
    for (Iterator it = rep.modulesIterator(); it.hasNext(); ) {
      MIBModule m = (MIBModule) it.next();
      RepositoryEvent evt = new RepositoryEvent(this, m.getModuleName(), m);
      fireWriteModule(evt);
      ObjectOutputStream out;
      // A listener may take over storage by supplying an output stream. If it supplies none and
      // also clears use-defaults, writing stops here and later modules in the repository are not
      // written.
      if (evt.getOutputStream() == null) {
        if (!evt.isUseDefaults()) {
          // no default action, then break here
          return false;
        }
        File objFile = new File(path.getPath(), m.getModuleName());
        // Overwriting an existing module file is still done, but it is reported through a false
        // result.
        if (objFile.exists()) {
          result = false;
        }
        FileOutputStream objOut = new FileOutputStream(objFile.getPath());
        out = new ObjectOutputStream(objOut);
      }
      else {
        out = new ObjectOutputStream(evt.getOutputStream());
      }
      // Compressed layout is the -1 tag on the outer stream, then a GZIP stream that holds its own
      // ObjectOutputStream with the count, module and objects. loadModuleFromFile and main both
      // depend on this exact nesting.
      if (useCompression) {
        out.writeInt(-1);
        GZIPOutputStream gzOut = new GZIPOutputStream(out);
        ObjectOutputStream cout = new ObjectOutputStream(gzOut);
        writeModule(rep, m, cout);
        cout.flush();
        // Closing the inner stream finishes the GZIP trailer before the outer stream is flushed
        // and closed.
        cout.close();
      }
      else {
        writeModule(rep, m, out);
      }
      out.flush();
      out.close();
      // The cache holds a clone, so later changes to m by the caller do not reach cached copies.
      // The cache entry's timestamp is taken now, which is after the file was written, so the next
      // load treats it as current.
      moduleCache.put(m.getModuleName(), new CachedModule((MIBModule) m.getClone()));
    }
    return result;
  }

  /**
   * Writes a MIB module to an output stream (in binary format). This enables to save mult
   * iple modules to a single file.
   * @param rep a {@link MIBRepository} which resolves the dependencies between multiple modules
   * @param m the {@link MIBModule} to be written.
   * @param out an open {@link ObjectOutputStream}
   * @throws IOException if a serialization error occured
   */
  private static void writeModule(MIBRepository rep, MIBModule m, ObjectOutputStream out) throws
      IOException {
    // The count covers the module object itself plus its contained objects. If the module's own
    // name is not among its objects, one is added so that the reader, which reads the module and
    // then n - 1 further objects, stays in step. Example: a module with 7 objects not containing
    // itself writes n = 8, and readModule reads the module plus 7 objects.
    int n = m.size(); // number of written objects
    if ((m.getName() != null) && (m.objectsByName().get(m.getName()) == null)) {
      n++;
    }
    out.writeInt(n);
    out.writeObject(m);
    for (Enumeration e = m.objects(); e.hasMoreElements(); ) {
      MIBObject o = (MIBObject) e.nextElement();
      if (!(o instanceof MIBModule)) {
        try {
          out.writeObject(o);
        }
        catch (Exception ex) {
          System.err.println("Failed to serialize object: " + o.toSMI(1, m.getSMIVersion(), rep, "\n"));
          throw new RuntimeException(ex);
        }
      }
    }
  }

  final static class CachedModule {
    private long timestamp;
    private MIBModule module;

    public CachedModule(MIBModule module) {
      this.module = module;
      this.timestamp = System.currentTimeMillis();
    }
  }

  int cacheSize = 20;
  /**
   * Access-ordered LinkedHashMap, so get() moves an entry to the end and eviction drops the least
   * recently used one. Because an entry is removed once size reaches cacheSize after an insert, at
   * most cacheSize - 1 entries (19 by default) remain. Wrapped as synchronized because loads run
   * outside the synchronized add methods.
   */
  private Map moduleCache = Collections.synchronizedMap(new LinkedHashMap(cacheSize,
      0.75F, true) {
    protected final boolean removeEldestEntry(Map.Entry eldest) {
      if (size() >= cacheSize) {
        return true;
      }
      return false;
    }
  });

  /**
   * Load the specified module from the specified file.
   * @param module the module's name
   * @param topLevelOnly if <code>false</code> the internal objects of the module are also read
   * @return the loaded module
   * @throws IOException if no file was found whith the specified module's name
   * @throws ClassNotFoundException if the module object has been serialized with a version
   * not compatible with this platform
   */
  protected MIBModule loadModuleFromFile(String module, boolean topLevelOnly)
      throws IOException, ClassNotFoundException {
    RepositoryEvent evt = new RepositoryEvent(this, module);
    fireReadModule(evt);
    InputStream fi;
    MIBModule m = null;
    boolean isFromFileSystem = true;
    if (evt.getInputStream() == null) {
      long timestamp = 0;
      File file = null;
      // The file system is consulted only when listeners leave use-defaults set. Otherwise, or
      // when no file exists, the built-in module resource on the class path is tried.
      if (evt.isUseDefaults() && (file = new File(path.getPath(), module)).exists()) {
        timestamp = file.lastModified();
        CachedModule cm;
        if ((cm = (CachedModule) moduleCache.get(module)) != null) {
          // check for outdated of dirty entries
          if (cm.timestamp >= timestamp) {
            // This returns a clone of the cached full module even when only the top level was
            // requested, so callers may receive the contained objects as well.
            m = (MIBModule) cm.module.getClone();
          }
          else {
            if (verbose) {
              System.out.println("MIB module '" + module + "' changed on disk");
            }
            // remove outdated module from cache
            moduleCache.remove(module);
            m = null;
          }
        }
        if (m != null) {
          return m;
        }
        fi = new FileInputStream(file);
      }
      else {
        fi = null;
      }
      if (fi == null) {
        isFromFileSystem = false;
        // Built-in modules come from "modules/<name>.cmib" next to IModule. These are never
        // cached, because isFromFileSystem is false.
        String resource = "modules/" + module + ".cmib";
        if ((fi = IModule.class.getResourceAsStream(resource)) == null) {
          throw new FileNotFoundException(module);
        }
      }
    }
    else {
      fi = evt.getInputStream();
    }
    ObjectInputStream in;
    int n = -1;
    in = new ObjectInputStream(fi);
    // The first int of a module file is either the object count or the tag -1; a -1 means a GZIP
    // stream follows that wraps a second ObjectInputStream, which starts with the real count. This
    // mirrors saveModulesFromRepository, so the two must change together.
    if ((n = in.readInt()) == -1) {
      // compress tag
      GZIPInputStream gzIn = new GZIPInputStream(in);
      in = new ObjectInputStream(gzIn);
      n = in.readInt();
    }
    m = readModule(topLevelOnly, in, n);
    try {
      in.close();
      fi.close();
    }
    catch (IOException ex1) {
    }
    // Listeners implementing ExtRepsitoryListener see every module after it is read, whether it
    // came from a listener stream, disk or a class path resource.
    fireAfterReadModule(new RepositoryEvent(this, module, m));
    // Only complete modules read from disk are cached. A header-only load must never populate the
    // cache, since a later full request would get a module without its objects.
    if (!topLevelOnly && isFromFileSystem) {
      // cache whole module
      moduleCache.put(module, new CachedModule(m));
    }
    return m;
  }

  @Override
  public String[] getBuiltinModuleNames() {
    InputStream in = IModule.class.getResourceAsStream("modules/builtin-modules.properties");
    if (in != null) {
      Properties p = new Properties();
      try (in) {
        p.load(in);
        return p.values().toArray(new String[0]);
      } catch (IOException e) {
      }
    }
    return new String[0];
  }

  private static MIBModule readModule(boolean topLevelOnly, ObjectInputStream in, int n) throws
      ClassNotFoundException, IOException {
    MIBModule m;
    m = (MIBModule) in.readObject();
    m.reinit();
    if (!topLevelOnly) {
      // read entire module
      for (int i = 0; i < n - 1; i++) {
        try {
          m.add((MIBObject) in.readObject());
        }
        catch (EOFException eofe) {
          // module potentially corrupt
          if ((i + 1) < n - 1) {
            System.err.println("MIB module " + m.getModuleName() + " should have had " + n +
                " MIB objects, but actually has only " + (i + 1));
          }
        }
      }
    }
    return m;
  }

  /**
   * Initialize a new (empty) repository. This method deletes all files
   * in the repository directory and sets it back to an empty state.
   * @throws IOException if the initialization failed
   */
  public void initialize() throws IOException {
    // remove all previous files/contents
    String[] files = path.list();
    // delete all files
    for (int i = 0; i < files.length; i++) {
      File tmpFile = new File(path.getPath() + File.separator + files[i]);
      tmpFile.delete();
    }
  }

  // default implementation - load each module header and return its info
  public ModuleInfo[] getModuleInfos() throws IOException {
    return getModuleInfos(null);
  }

  public ModuleInfo[] getModuleInfos(ProgressCallback callback) throws IOException {
    MIBModule[] modules = getModules(true, callback);
    if (modules == null) {
      return null;
    }
    ModuleInfo[] mis = new ModuleInfo[modules.length];
    for (int i = 0; i < modules.length; i++) {
      mis[i] = new ModuleInfo(modules[i].getModuleName(), modules[i].getImportSources());
      String lud = modules[i].getLastUpdated();
      if (lud != null) {
        try {
          mis[i].setLastUpdated(MIBModule.getDateFromUTC(MIBObject.getUnquotedString(lud)));
        }
        catch (Exception ex) {
        }
      }
    }
    return mis;
  }

  public MIBModule[] getModules(boolean topLevelOnly, ProgressCallback callback) throws IOException {
    MIBModule[] result = null;
    OrderedMap mibModules;
    String[] names = null;
    if (listeners != null) {
      names = fireListModules();
    }
    // Listener-supplied names take precedence. The directory is listed only if listeners return
    // none and a repository is open.
    if ((names == null) || (names.length == 0)) {
      if (path != null) {
        names = getModuleNames();
      }
    }
    // The result is sorted by module name. Loading the same name twice keeps a single entry.
    mibModules = new OrderedMap(LexicographicPredicate.instance);
    for (int i = 0; i < names.length; i++) {
      try {
        // A callback returning true cancels the listing, and null is returned.
        if ((callback != null) && callback.progressEvent(i, names.length, names[i])) {
          return null;
        }
        MIBModule m = loadModuleFromFile(names[i], topLevelOnly);
        mibModules.add(m.getModuleName(), m);
      }
      catch (ClassNotFoundException ex) {

      }
    }
    result = new MIBModule[mibModules.size()];
    int i = 0;
    for (Enumeration e = mibModules.elements(); e.hasMoreElements(); i++) {
      result[i] = (MIBModule) e.nextElement();
    }
    return result;
  }

  /**
   * Get all module contents
   * @return MIBModule[] all modules in a list
   * @throws IOException if the repository access is corrupt
   */
  public MIBModule[] getModules() throws IOException {
    return getModules(true, null);
  }

  /**
   * Get the module with its objects for the given module name.
   * @param moduleName the name of the MIB module
   * @param includingObjects if <code>true</code> additional to the module definition metadata
   *                         also the objects of a module are returned
   * @return MIBModule the module itself with its objects inside
   * @throws IOException if the module could not be load for another reason than not being
   * a module object from this or a newer version
   */
  public MIBModule getModule(String moduleName, boolean includingObjects) throws IOException {
    try {
      return loadModuleFromFile(moduleName, !includingObjects);
    }
    catch (ClassNotFoundException cnfe) {
      return null;
    }
  }

  /**
   * @see #getModule(String, boolean)
   */
  public MIBModule getModule(String moduleName) throws IOException {
    try {
      return loadModuleFromFile(moduleName, true);
    }
    catch (ClassNotFoundException cnfe) {
      return null;
    }
  }

  /**
   * Get the objects from the repository (used internally for symbol table creation)
   * @param moduleName the name of the module
   * @return SnmpObject[]
   * @throws IOException if the access to the repository failed
   */
  public MIBObject[] getObjects(String moduleName) throws IOException {
    try {
      MIBModule module = loadModuleFromFile(moduleName, false);
      // Index 0 holds the module itself, and its contained objects follow from index 1. The array
      // length is module.size() + 1.
      MIBObject[] objs = new MIBObject[module.size() + 1];
      objs[0] = module;
      int i = 1;
      for (Enumeration e = module.objects(); e.hasMoreElements(); i++) {
        objs[i] = (MIBObject) e.nextElement();
      }
      return objs;
    }
    catch (ClassNotFoundException ex) {
      throw new IOException("File format error while loading objects from " + moduleName + ": " +
                            ex.getMessage());
    }
  }

  /**
   * Get a list of known module names
   * @return String[] all module names in an array
   * @throws IOException if the list operation failed in some way
   */
  public String[] getModuleNames() throws IOException {
    if ((listeners != null) && (!listeners.isEmpty())) {
      return fireListModules();
    }
    return getModuleNamesFromDirectory();
  }

  public String[] getModuleNamesFromDirectory() throws IOException {
    return path.list(new NoDotNameFilter());
  }

  /**
   * Set the repository manager used for storing imported modules. If a
   * module is read from another repository manager the default is to
   * store the imported module in this repository. This method allows the
   * changing of this behaviour.
   * @param mgr the RepositoryManager used for storing/loading imported
   * modules. By default this is the repository manager itself.
   */
  public void setRepManForImports(RepositoryManager mgr) {
    this.rm = mgr;
  }


  /**
   * Get the localized error text from an SNMP parse exception.
   * @param pex SMIParseException
   * @return String
   */
  public static String getErrorText(SMIParseException pex) {
    return getErrorText(pex, true, true);
  }

  public static String getErrorText(SMIParseException pex, boolean addNumber) {
    return getErrorText(pex, addNumber, true);
  }

  public static String getErrorText(SMIParseException pex, boolean addNumber, boolean addParserInfo) {
    return getErrorText(pex, addNumber, addParserInfo, 0);
  }

  /**
   * Returns an error text for the specified parser exception.
   * @param pex SMIParseException the parser exception to report
   * @param addNumber boolean <code>true</code> if an error number
   * should be added to the error text, otherwise <code>false</code>
   * @param addParserInfo boolean <code>true</code> if additional information
   * from the parser's view should be added to the error text, otherwise <code>false</code>
   * @param offset the line offset
   * @return String the error text
   */
  public static String getErrorText(SMIParseException pex, boolean addNumber, boolean addParserInfo, int offset) {
    // The resource bundle is loaded once, for the default locale at the first call, and is shared
    // by all instances. Changing the resource class name later has no effect once it is loaded.
    if (res == null) {
      Locale l = Locale.getDefault();
      res = ResourceBundle.getBundle(resClassName,
                                     new Locale(l.getLanguage(),
                                                l.getCountry(), l.getVariant()));
    }
    String txt1 = null;
    String errorMsg = addParserInfo ? pex.getMessage() : pex.getShortMessage();
    if (errorMsg == null) {
      errorMsg = "";
    }
    String txt2 = null;
    switch (pex.errorType) {
      // Code 0 marks unexpected failures. With forwarding enabled, the variant of the text that
      // includes the original message is used.
      case 0: {
        if (isForwardUnknownErrors()) {
          txt1 = res.getString("errUnknownWithMessageText");
        }
        else {
          txt1 = res.getString("errUnknown");
        }
        break;
      }
      case 10:
        txt1 = res.getString("errFileOpenError");
        break;
      case 50:
        txt1 = res.getString("errLexical");
        break;
      case 1000:
        txt1 = res.getString("errParser");
        break;
      case 1001:
        txt1 = res.getString("errParserDisplayHint");
        break;
      case 1002:
        txt1 = res.getString("errParserUTCTime");
        break;
      case 1010: { // identifier specifies length limit
        txt1 = res.getString("errIdentifierTooLong");
        break;
      }
      case 1020:
        txt1 = res.getString("errDuplicateIdentifier");
        break;
      case 1050: {
        txt1 = res.getString("errIllegalClause");
        break;
      }
      case 1100: {
        txt1 = res.getString("errImportUnknown");
        break;
      }
      case 1101: {
        txt1 = res.getString("errImportCyclic");
        break;
      }
      case 1102: {
        txt1 = res.getString("errDuplicateImportSource");
        break;
      }
      case 1110: {
        txt1 = res.getString("errWrongImport");
        break;
      }
      case 1111: {
        txt1 = res.getString("errMissingImport");
        break;
      }
      case 1112: {
        txt1 = res.getString("errInconsistentImport");
        break;
      }
      case 1113: {
        txt1 = res.getString("errDuplicateImport");
        break;
      }
      case 1114: {
        txt1 = res.getString("errIllegalImport");
        break;
      }
      case 1150: {
        txt1 = res.getString("errModuleOrder");
        break;
      }
      case 1200: {
        txt1 = res.getString("errInconsistentSyntax");
        break;
      }
      case 1201: {
        txt1 = res.getString("errInconsistentStatus");
        break;
      }
      case 1202: {
        txt1 = res.getString("errInconsistentAccess");
        break;
      }
      case 1210: {
        txt1 = res.getString("errCondGroupIsAlsoManadatory");
        break;
      }
      case 1211: {
        txt1 = res.getString("errVariationNotInGroup");
        break;
      }
      case 1212: {
        txt1 = res.getString("errIllegalAccessForNotifyVariation");
        break;
      }
      case 1220: {
        txt1 = res.getString("errCreationRequiresNotAllowed");
        break;
      }
      case 1221: {
        txt1 = res.getString("errCreationRequiresReadCreateCols");
        break;
      }
      case 1500: {
        txt1 = res.getString("errUndefSyntax");
        break;
      }
      case 1501: {
        txt1 = res.getString("errUndefObject");
        break;
      }
      case 1502: {
        txt1 = res.getString("errUndefName");
        break;
      }
      case 1600: {
        txt1 = res.getString("errRefIsNotATable");
        break;
      }
      case 1601: {
        txt1 = res.getString("errRefIsNotAGroup");
        break;
      }
      case 1602: {
        txt1 = res.getString("errRefIsNotObjectType");
        break;
      }
      case 1700: {
        txt1 = res.getString("errWrongType");
        break;
      }
      case 1800: {
        txt1 = res.getString("errInconsistentTable");
        break;
      }
      case 1801: {
        txt1 = res.getString("errInconsistentTableDef");
        break;
      }
      case 1810: {
        txt1 = res.getString("errInvalidIndex");
        break;
      }
      case 1811: {
        txt1 = res.getString("errMissingIndex");
        break;
      }
      case 1812: {
        txt1 = res.getString("errInvalidIndexLength");
        break;
      }
      case 1813: {
        txt1 = res.getString("errInvalidImpliedLengthIndex");
        break;
      }
      case 1820: {
        txt1 = res.getString("errNegativeIndex");
        break;
      }
      case 1850: {
        txt1 = res.getString("errScalarIndex");
        break;
      }
      case 1851: {
        txt1 = res.getString("errScalarWithIndex");
        break;
      }
      case 2000: // duplicate registration
        txt1 = res.getString("errDuplicateRegistration");
        break;
      case 2010: // illegal registration
        txt1 = res.getString("errIllegalRegistration");
        break;
      case 3000: {
        txt1 = res.getString("errDefaultValueOutOfRange");
        break;
      }
      case 3001: {
        txt1 = res.getString("errDefaultValueSizeOutOfRange");
        break;
      }
      case 3002: {
        txt1 = res.getString("errDefaultValueInvalid");
        break;
      }
      case 3003: {
        txt1 = res.getString("errDefaultValueIllegal");
        break;
      }
      case 4000: {
        txt1 = res.getString("errInvalidSyntaxRefinement");
        break;
      }
      case 4010: {
        txt1 = res.getString("errInvalidRange");
        break;
      }
      case 4100: {
        txt1 = res.getString("errInvalidSyntax4DisplayHint");
        break;
      }
      case 4101: {
        txt1 = res.getString("errDisplayHintWrongType");
        break;
      }
      case 5000: {
        txt1 = res.getString("errNotInGroup");
        break;
      }
      case 5100: {
        txt1 = res.getString("errNoAccessInGroup");
        break;
      }
      case 5101: {
        txt1 = res.getString("errNoAccessInNotification");
        break;
      }
      case 6000: {
        txt1 = res.getString("errPibIndexNotInstanceId");
        break;
      }
      case 6001: {
        txt1 = res.getString("errInvalidPibTag");
        break;
      }
      case 6002: {
        txt1 = res.getString("errInvalidPibReference");
        break;
      }
      case 6003: {
        txt1 = res.getString("errMissingPibTag");
        break;
      }
      case 6004: {
        txt1 = res.getString("errMissingPibReference");
        break;
      }
      case 6005: {
        txt1 = res.getString("errUniquenessContainsPibIndex");
        break;
      }
      case 6006: {
        txt1 = res.getString("errUniquenessDuplicateAttribute");
        break;
      }
      case 6007: {
        txt1 = res.getString("errInstallErrorNumberOutofRange");
        break;
      }
      default:
        txt1 = res.getString("errUnknown");
        break;
    }
    txt2 = res.getString("txtLocation");
    Object[] args;
    if (pex.objects == null) {
      args = new Object[1];
      args[0] = errorMsg;
      // For semantic errors, argument 0 is the found token, optionally formatted with its line
      // (shifted by offset) and column, and the expected tokens follow as arguments 1 to n.
      if (pex.fileError instanceof SemanticError) {
        FileError fe = pex.fileError;
        args = new Object[1 + fe.getExpected().length];
        if (addParserInfo) {
          args[0] = MessageFormat.format(txt2, new Object[] {
                                         fe.getFound(),
                                         new Integer(fe.getLine()+offset),
                                         new Integer(fe.getColumn())});

        }
        else {
          args[0] = fe.getFound();
        }
        for (int i = 0; i < fe.getExpected().length; i++) {
          args[i + 1] = fe.getExpected()[i];
        }
      }
    }
    else {
      args = new Object[pex.objects.size()];
      pex.objects.toArray(args);
      if (pex.fileError instanceof SemanticError) {
        FileError fe = pex.fileError;
        // A semantic error with no arguments still needs slot 0 for the location text.
        if (args.length <= 0) {
          args = new Object[1];
        }
        if (addParserInfo) {
          args[0] = MessageFormat.format(txt2, new Object[] {
                                         fe.getFound(),
                                         new Integer(fe.getLine()+offset),
                                         new Integer(fe.getColumn())});

        }
        else {
          args[0] = fe.getFound();
        }
      }
    }
    // The error number is zero-padded to four digits, for example 50 becomes "0050".
    String errNum = new DecimalFormat("0000").format(pex.errorType);
    String resultMsg = "";
    if (addNumber) {
      String txt3 = res.getString("txtErrNum");
      resultMsg += (MessageFormat.format(txt3, new Object[] { errNum}));
    }
    resultMsg += MessageFormat.format(txt1, args);
    return resultMsg;
  }

  public void setOptions(int options) {
    this.options = options;
  }

  public int getOptions() {
    return options;
  }

  /**
   * Receive notification to import a module in order to fulfill a dependency
   * from a pending module. The objects of the requested module are loaded
   * from this repository.
   * @param e the event object which defines the request
   */
  public void importModule(ImportModuleEvent e) {
    // An unloadable module leaves the event without objects, so the importer decides how to report
    // the missing import.
    try {
      e.setObjects(getObjects(e.getModuleName()));
    }
    catch (IOException ex) {

    }
  }

  /**
   * True only for a regular file named after the module in the repository directory.
   * Listener-provided modules and built-in modules are not considered.
   */
  public boolean isModuleAvailable(String moduleName) {
    File f = new File(path, moduleName);
    if (f.exists() && f.isFile()) {
      return true;
    }
    return false;
  }

  /**
   * Remove the supplied listener from the receiver's list
   */
  public synchronized void removeRepositoryListener(RepositoryListener l) {
    if (listeners != null && listeners.contains(l)) {
      // Copy-on-write: listener changes replace the vector, so fire methods iterating over an
      // earlier reference are unaffected.
      Vector v = (Vector) listeners.clone();
      v.removeElement(l);
      listeners = v;
    }
  }

  /**
   * Add the supplied listener to the receiver's list
   */
  public synchronized void addRepositoryListener(RepositoryListener l) {
    Vector v = (listeners == null ? new Vector(2) : (Vector) listeners.clone());
    if (!v.contains(l)) {
      v.addElement(l);
      listeners = v;
    }
  }

  /**
   * Notify all interested listeners about a writeModule event
   * @param evt RepositoryEvent
   */
  protected void fireWriteModule(RepositoryEvent evt) {
    if (listeners != null) {
      // Iterates a snapshot. Listeners added or removed during notification take effect with the
      // next event.
      Vector nList = listeners;
      int count = nList.size();
      for (int i = 0; i < count; i++) {
        RepositoryListener l = (RepositoryListener) nList.elementAt(i);
        l.writeModule(evt);
      }
    }
  }

  /**
   * Notify all interested listeners about a readModule event
   * @param evt RepositoryEvent
   */
  protected void fireReadModule(RepositoryEvent evt) {
    if (listeners != null) {
      Vector nList = listeners;
      int count = nList.size();
      for (int i = 0; i < count; i++) {
        RepositoryListener l = (RepositoryListener) nList.elementAt(i);
        l.readModule(evt);
      }
    }
  }

  /**
   * Inform interested listeners after a read-module event
   * @param evt RepositoryEvent containing the read module
   */
  protected void fireAfterReadModule(RepositoryEvent evt) {
    if (listeners != null) {
      Vector nList = listeners;
      int count = nList.size();
      for (int i = 0; i < count; i++) {
        RepositoryListener l = (RepositoryListener) nList.get(i);
        if (l instanceof ExtRepsitoryListener) {
          ((ExtRepsitoryListener)l).afterReadModule(evt);
        }
      }
    }
  }

  /**
   * Notify all interested listeners for a removed module.
   * @param evt RepositoryEvent
   */
  protected void fireDeleteModule(RepositoryEvent evt) {
    if (listeners != null) {
      Vector nList = listeners;
      int count = nList.size();
      for (int i = 0; i < count; i++) {
        RepositoryListener l = (RepositoryListener) nList.elementAt(i);
        l.deleteModule(evt);
      }
    }
  }

  /**
   * Notify all interested listeners to return their set of stored
   * module names.
   * @return String[] the list of module names
   */
  protected String[] fireListModules() {
    Set s = new HashSet();
    if (listeners != null) {
      Vector nList = listeners;
      int count = nList.size();
      for (int i = 0; i < count; i++) {
        RepositoryListener l = (RepositoryListener) nList.get(i);
        String[] ss = l.listModuleNames();
        if (ss != null) {
          s.addAll(Arrays.asList(ss));
        }
      }
    }
    // The union of all listener lists, with duplicates removed. The order of the array is not
    // defined.
    return (String[]) s.toArray(new String[s.size()]);
  }

  public void setImportTableDependencies(boolean importTableDependencies) {
    this.importTableDependencies = importTableDependencies;
  }

  /**
   * Error limit shared by the parser and converter. Its exact meaning (> or >=, and whether 0
   * disables it) differs between the methods that use it.
   */
  protected int maxErrors = 20;

  public void setMaxErrors(int maxErrors) {
    this.maxErrors = maxErrors;
  }

  public void setUseCompression(boolean useCompression) {
    this.useCompression = useCompression;
  }

  private boolean useCompression;
  private static boolean forwardUnknownErrorsEnabled = false;

  public static void setForwardUnknownErrors(boolean forwardUnknownErrors) {
    DefaultRepositoryManager.forwardUnknownErrorsEnabled = forwardUnknownErrors;
  }

  public boolean isImportTableDependencies() {
    return importTableDependencies;
  }

  public int getMaxErrors() {
    return maxErrors;
  }

  public boolean isUseCompression() {
    return useCompression;
  }

  public static boolean isForwardUnknownErrors() {
    return forwardUnknownErrorsEnabled;
  }

  /**
   * Supplies non-interactive functions for verifying a repository and extracting module files.
   * @param args an array of command line arguments:
   * <ul>
   * <li>&lt;path-to-repository&gt; verifies the repository</li>
   * <li>&lt;path-to-repository&gt; &lt;module-file&gt; &lt;target-file&gt; writes the
   * (decompressed) content of a module file to the target file</li>
   * </ul>
   */
  public static void main(String[] args) {
    // args[0] = <path to repository>
    // args[1] = [<source module>]
    // args[2] = [<target file>]
    DefaultRepositoryManager rm = new DefaultRepositoryManager();
    try {
      rm.open(new File(args[0]));
      if (args.length != 1) {
        if (args.length >= 3) {
          // save module source as target module
          String source = args[1];
          String target = args[2];
          InputStream in = null;
          File objFile = new File(rm.path, source);
          long totalBytes = 0;
          if (objFile.exists()) {
            in = new FileInputStream(objFile);
          }
          else {
            throw new FileNotFoundException(objFile.getPath());
          }
          // Copies the stored bytes of a module file as they are, after the count or compression
          // tag. A compressed file yields its decompressed serialized content.
          ObjectInputStream oIn = new ObjectInputStream(in);
          int n = oIn.readInt();
          if (n == -1) {
            // compressed content follows the tag
            in = new GZIPInputStream(oIn);
          }
          FileOutputStream out = new FileOutputStream(target);
          ReadableByteChannel inCh = Channels.newChannel(in);
          // Copies in chunks of up to 4 MiB at increasing file positions until the input is
          // exhausted.
          for (final long BUFSIZE = 4 * 1024 * 1024; true; ) {
           long bytes = out.getChannel().transferFrom(inCh, totalBytes, BUFSIZE);
           if (bytes <= 0) {
             break;
           }
           totalBytes += bytes;
          }
          out.flush();
          out.close();
          in.close();
          System.out.println("Written "+totalBytes+" bytes to "+target);
        }
        return;
      }
      // With only a repository path given, the repository is verified. An exit code of 1 means
      // invalid files were found, and 2 means the repository could not be opened.
      String[] errors = rm.verifyRepository(null);
      if (errors.length == 0) {
        System.out.println("Repository '"+args[0]+"' is OK.");
      }
      else {
        for (int i=0; i<errors.length; i++) {
          System.out.println("File '"+errors[i]+"' is invalid.");
        }
        System.exit(1);
      }

    }
    catch (IOException iox) {
      System.err.println("Failed to open repository: "+iox.getMessage());
      System.exit(2);
    }
  }

  public MIBObject parseObject(String text, String objectName,
                               MIBModule contextModule,
                               boolean expectModuleIdentity, int mode)
      throws SMIParseException {
    StringReader in = new StringReader(text);
    SMIParser parser = new SMIParser(in);
    // Only mode 2 turns on lenient parsing here. Other mode values parse strictly.
    boolean lenient = mode == 2;
    if (lenient) {
      parser.setLenient(LENIENT_MODE);
    }
    parser.setMaxErrors(maxErrors);
    SMIRepository repository = null;
    try {
      Set expectedSymbols = new HashSet(contextModule.size());
      MIBObject obj = null;
      for (Iterator it=contextModule.objectsIterator(); it.hasNext(); ) {
        MIBObject contextObj = (MIBObject)it.next();
        String symbol = contextObj.getName();
        // The symbol being re-parsed is excluded from the expected symbols so that its new
        // definition does not clash with the old one in the context module.
        if (objectName.equals(symbol)) {
          obj = contextObj;
        }
        else {
          expectedSymbols.add(symbol);
        }
      }
      // parser input flags: SMI version, module identity and table context
      int options = 0;
      // Parser input flags: 1 for SMIv1, 16 for a context module with SMI version -1, otherwise 2
      // (SMIv2). 4 is added when a MODULE-IDENTITY is expected, and 8 when the object being
      // replaced is a table. Example: an SMIv2 table with a module identity gives 2 | 4 | 8 = 14.
      options |= (contextModule.getSMIVersion() == 1) ? 1 :
          (contextModule.getSMIVersion() == -1) ? 16 : 2;
      if (expectModuleIdentity) {
        options |= 4;
      }
      if (obj instanceof MIBObjectType) {
        if (((MIBObjectType)obj).isTable()) {
          options |= 8;
        }
      }
      repository = parser.InputObject(options, expectedSymbols);
      repository.addScope(contextModule.getName());
      repository.setImporter(this);
      repository.createOids();
    }
    catch (ParseException pex) {
      if (verbose) {
        pex.printStackTrace();
      }
      SMIParseException pe = new SMIParseException(pex.getMessage(),
                                                   pex.getShortMessage(),
                                                   pex.errorType, pex);
      if (extendedParserInfo) {
        pe.setSmiRepository(repository);
      }
      pe.setErrorList(parser.getErrors());
      throw pe;
    }
    catch (Throwable tex) {
      if (verbose) {
        tex.printStackTrace();
      }
      if (tex instanceof TokenMgrError) {
        TokenMgrError tme = (TokenMgrError) tex;
        throw new SMIParseException(tex.getMessage(),
                                    null,
                                    50,
                                    tme);
      }
      throw new SMIParseException(tex.getMessage(), 1000);
    }
    // Unlike checkModules, this threshold applies even when maxErrors is 0, so a maximum of 0
    // rejects any input that produced no parse errors only.
    if (parser.getErrors().size() >= maxErrors) {
      SMIParseException pe = (SMIParseException) parser.getErrors().get(0);
      if (extendedParserInfo) {
        pe.setSmiRepository(repository);
      }
      pe.setErrorList(parser.getErrors());
      throw pe;
    }
    try {

      SMI2Java convert;
      if (lenient) {
        convert = new LenientSMI2Java(repository, options);
      }
      else {
        // For a single object, the strict converter only resolves syntaxes and skips the
        // whole-module checks, which would otherwise run against an incomplete module.
        convert = new SMI2Java(repository, options) {
          public final void checkModule() {
            // resolve syntaxes only
            smiRep.resolveSyntaxes();
          }
        };
      }

      convert.setErrors(parser.getErrors());
      convert.setMaxErrors(maxErrors);
      // The converter also receives errors reported while the repository resolves, so they end up
      // in the same error list.
      repository.setErrorHandler(convert);

      Set objectSymbols = new HashSet(1);
      objectSymbols.add(objectName);
      convert.setParseContext(contextModule, objectSymbols);

      repository.jjtAccept(convert, new Vector());
      convert.checkModule();

      if (convert.getErrors().size() > 0) {
        SMIParseException pe = (SMIParseException) convert.getErrors().get(0);
        pe.setErrorList(parser.getErrors());
        throw pe;
      }
      convert.getRepository().structureChanged();
      MIBObject retObject = convert.getCurrentObject();
      if (retObject != null) {
        // The parsed object is checked again after structureChanged(), once its OIDs and
        // references within the context are established. Errors from this pass are raised below.
        convert.recheckObject(retObject);
      }
      if (convert.getErrors().size() > 0) {
        SMIParseException pe = (SMIParseException) convert.getErrors().get(0);
        pe.setErrorList(parser.getErrors());
        throw pe;
      }
      // set SMI repository as user object (optionally done for error locator to work)
      if (extendedParserInfo) {
        if (retObject != null) {
          retObject.userObject = repository;
        }
      }
      return retObject;
    }
    catch (SMIParseException smx) {
      if (extendedParserInfo) {
        smx.setSmiRepository(repository);
      }
      throw smx;
    }
    catch (Throwable tex) {
      tex.printStackTrace();
      throw new SMIParseException(tex.getMessage(), 0);
    }
  }

  /**
   * Loads all modules, corrects the module ID index if needed, and returns the names of the
   * files that failed verification (for example because their module IDs are not unique).
   * @param progressCallback an optional notification object (set to {@code null} if not needed)
   * @return the names of the invalid files, or {@code null} if aborted or the module names
   * could not be listed
   */
  public String[] verifyRepository(ProgressCallback progressCallback) {
    // Collects the paths of invalid files. An empty result means every module loaded and had a
    // unique ID.
    List invalidFiles = new LinkedList();
    File f_freeIDs = new File(path.getPath() +
                              File.separatorChar + "MODULE.IDS");
    // Verification starts from the stored next ID and free list. If the index cannot be read, its
    // path is listed among the invalid files, and checking goes on with the initial ID and an
    // empty free list.
    Integer nextModuleID = moduleIDCounter;
    Vector freeModuleIDs = new Vector();
    try {
      if (f_freeIDs.exists()) {
        // file already there
        try (FileInputStream fi = new FileInputStream(f_freeIDs)) {
          ObjectInputStream in = new ObjectInputStream(fi);
          nextModuleID = (Integer) in.readObject();
          freeModuleIDs = (Vector) in.readObject();
          in.close();
        }
      }
    }
    catch (Exception ex) {
      invalidFiles.add(f_freeIDs.getPath());
    }
    boolean rewriteIDs = false;
    try {
      String[] moduleNames = getModuleNames();
      Set usedIDs = new HashSet(moduleNames.length);
      for (int i=0; i<moduleNames.length; i++) {
        try {
          if (progressCallback != null) {
            if (progressCallback.progressEvent(i, moduleNames.length, moduleNames[i])) {
              // aborted
              return null;
            }
          }
          MIBModule m = loadModuleFromFile(moduleNames[i], false);
          // The next ID is raised to the largest module ID found, so createModuleID cannot hand
          // out an ID that is already on disk.
          if (m.getModuleID().intValue() > nextModuleID.intValue()) {
            if (progressCallback == null) {
              System.out.println("Warning: Module ID "+m.getModuleID()+" of MIB file "+moduleNames[i]+
                                 " is greater than next module ID "+nextModuleID+" (will be corrected)");
            }
            nextModuleID = m.getModuleID();
            rewriteIDs = true;
          }
          // An ID that is in use must not stay in the free list. It is removed here and the module
          // counts as valid.
          if (freeModuleIDs.contains(m.getModuleID())) {
            freeModuleIDs.remove(m.getModuleID());
            usedIDs.add(m.getModuleID());
            rewriteIDs = true;
            if (progressCallback == null) {
              System.out.println("Verification of "+moduleNames[i]+" with ID "+m.getModuleID()+" OK, but using using free ID (will be corrected)");
            }
          }
          else if (usedIDs.contains(m.getModuleID())) {
            invalidFiles.add(moduleNames[i]);
            if (progressCallback == null) {
              System.out.println
                  ("Verification of " + moduleNames[i] + " failed, because its module ID " + m.getModuleID() +
                   " is alread used by another MIB module (rebuild of the MIB repository is needed)");
            }
          }
          else {
            usedIDs.add(m.getModuleID());
            if (progressCallback == null) {
              System.out.println
                  ("Verified " + moduleNames[i] +
                   " with ID " + m.getModuleID());
            }
          }
        }
        catch (Exception ex) {
          invalidFiles.add(moduleNames[i]);
          if (progressCallback == null) {
            System.out.println("Verification of " + moduleNames[i] + " failed: " + ex.getMessage());
          }
        }
        // Once a correction has been made, the index is rewritten after every following module,
        // not just once at the end.
        if (rewriteIDs) {
          // update the module ID index
          try {
            FileOutputStream fo = new FileOutputStream(f_freeIDs);
            ObjectOutputStream out2 = new ObjectOutputStream(fo);
            out2.writeObject(nextModuleID);
            out2.writeObject(freeModuleIDs);
            out2.flush();
            // free resources
            out2.close();
          }
          catch (Exception ex1) {
            if (progressCallback == null) {
              System.err.println("Failed to adjust free module ID list: " + ex1.getMessage());
            }
          }
        }
      }
    }
    catch (IOException iox) {
      if (progressCallback == null) {
        System.err.println("Failed to verify repository: " + iox.getMessage());
      }
      return null;
    }
    return (String[]) invalidFiles.toArray(new String[invalidFiles.size()]);
  }

  /**
   * Refresh the specified repository using the content from this repository.
   * @param repository the MIB repository to update/refresh (which is out of sync)
   * @param updatedModules returns a list of updated module names (which have been replaced in the passed repository)
   * @param removedModules optional list of MIB module names which are present in the passed repository, but not present in
   * this repository anymore. If {@code null}, such modules are neither listed nor removed.
   * @param simulateOnly if {@code true} then no update to the passed repository is done and the content of {@code updatedModules}
   * contains the modules which would have been changed.
   * @return {@code true} if at least one updated or removed module has been identified, {@code false} otherwise
   */
  public boolean
      refresh(MIBRepository repository, List updatedModules, List removedModules, boolean simulateOnly) {
    Vector names = repository.getModuleNames();
    for (Iterator it= names.iterator(); it.hasNext(); ) {
      String moduleName = (String)it.next();
      MIBModule repositoryModule = repository.getModule(moduleName);
      if (repositoryModule != null) {
        Date repositoryLastChange = repositoryModule.getLastChange();
        // cannot access repositories directly, need to know if module has updates on disk...
        MIBModule fileModule = null;
        try {
          fileModule = loadModuleFromFile(moduleName, true);
        }
        catch (Exception ex) {
          // ignore
        }
        // A module that cannot be loaded from this repository counts as removed, but only when a
        // removal list is supplied.
        if (fileModule == null) {
          if (removedModules != null) {
            removedModules.add(moduleName);
            if (!simulateOnly) {
              repository.remove(repositoryModule);
            }
          }
          continue;
        }
        // A module is refreshed only if its file copy changed after the copy held in the given
        // repository. Equal times count as up to date.
        if ((fileModule != null) && (!repositoryLastChange.before(fileModule.getLastChange()))) {
          continue;
        }
        updatedModules.add(moduleName);
        if (!simulateOnly && (fileModule != null)) {
          // The old module is removed first. If reloading its full content then fails, the module
          // stays out of the given repository.
          repository.remove(repositoryModule);
          try {
            fileModule = null;
            fileModule = loadModuleFromFile(moduleName, false);
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
          if (fileModule != null) {
            repository.addObject(fileModule);
            repository.addAllObjects(fileModule.getObjects());
          }
        }
      }
    }
    // structureChanged() runs once for all replacements, and only if something was actually
    // replaced.
    if (!simulateOnly && (updatedModules.size() > 0)) {
      repository.structureChanged();
    }
    return updatedModules.size() > 0 || (removedModules != null && removedModules.size() > 0);
  }

  private boolean extendedParserInfo;
  public void setExtendedParserInfoEnabled(boolean extendedParserInfo) {
    this.extendedParserInfo = extendedParserInfo;
  }

  public boolean isExtendedParserInfoEnabled() {
    return extendedParserInfo;
  }
}
