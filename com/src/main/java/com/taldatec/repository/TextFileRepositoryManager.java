package com.taldatec.repository;

import com.taldatec.mib.MIBModule;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBRepository;
import com.taldatec.smi.IModule;
import com.taldatec.smi.event.ImportModuleListener;
import com.taldatec.smi.event.RepositoryEvent;
import com.taldatec.smiparser.LenientSMI2Java;
import com.taldatec.smiparser.ParseException;
import com.taldatec.smiparser.Parser;
import com.taldatec.smiparser.SMI2Java;
import com.taldatec.smiparser.SMIParseException;
import com.taldatec.smiparser.SMIParser;
import com.taldatec.smiparser.SMIRepository;
import com.taldatec.smiparser.TokenMgrError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * The <code>TextFileRepositoryManager</code> is an implementation of a
 * <code>MIBRepositoryManager</code> that stores into and retrieves data from
 * a directory on the local file system.
 * For each MIB module a text (SMI) file is written on disk and registered
 * in the module index file 'module-index.properties'.
 * Because a text file repository parses these text (MIB) files every time when
 * loading or retrieving MIB modules, this always has some impact on overall
 * performance.
 * If the repository listeners disable the default loading, MIB modules are
 * retrieved from the classpath.
 * Additionally, TextFileRepositoryManager maintains a cache of up to 50 parsed
 * MIBModules for performance reasons.
 */
public class TextFileRepositoryManager
	extends DefaultRepositoryManager
{

	/**
	 * A parsed module together with the time it was cached, used to compare against the file's
	 * modification time.
	 */
	final class CachedModule 
	{
		private long timestamp;
		private MIBModule module;
		public CachedModule(MIBModule m) {
			super();
			this.module = m;
			this.timestamp = System.currentTimeMillis();
		}
	}
	
    /** if lenientParseMode is true the parser runs in lenient mode.
     *  Default is false. 
     *  */
    private boolean lenientParseMode = false;
    
    private int maxCachedModules = 50;
    
    private Map moduleCache = new LinkedHashMap() {
        // Removal starts once the size reaches the limit after an insert, so at most
        // maxCachedModules - 1 entries stay cached, 49 by default. Entries are kept in insertion
        // order, so the oldest insert goes first.
        protected final boolean removeEldestEntry(Map.Entry eldest) {
            if (size() >= maxCachedModules) return true;
            return false;
        }
    };
    
    /**
     * <code>loadModuleFromFile</code> loads an SMI module from the file system.
     * By default the loader loads the module from
     * '<repository path>/<module name>' or, if that file does not exist,
     * from the file given by the module index. If the repository listeners
     * disable the defaults, it tries to find the module in the resource
     * 'modules/<module name>.cmib' of the classpath.
     *
     * @param moduleName String The name of the MIB module.
     * @param moduleOnly not used by this implementation.
     * @return MIBModule The new MIB module
     * @exception IOException
     * @exception ClassNotFoundException
     */
    protected MIBModule loadModuleFromFile(String moduleName, boolean moduleOnly)
        throws IOException, ClassNotFoundException
    {
    	MIBModule result = null;
    	InputStream in = null;
        boolean fromFile = true;
        
        String fileName = moduleName;
        RepositoryEvent ev = new RepositoryEvent(this, moduleName);
        fireReadModule(ev);
        // A listener may supply the stream itself; then the file system, the cache and the
        // classpath fallback are all bypassed.
        if (ev.getInputStream() == null) {
            if (ev.isUseDefaults()) {
                File f = new File(path.getPath(), moduleName);
                if (f.exists()) {
                    in = new FileInputStream(f);
                }
                else {
                    // The index lookup falls back to the bare module name as a path; if that file
                    // is missing either, FileInputStream throws FileNotFoundException.
                    f = getModuleFile(moduleName);
                    in = new FileInputStream(f);
                }
                fileName = f.getPath();
                
                CachedModule cm;
                if ((cm = (CachedModule)moduleCache.get(moduleName)) != null) {
                    // The cache is used only if it was filled strictly after the file was last
                    // modified; an equal timestamp counts as stale and the module is parsed again.
                    if (cm.timestamp > f.lastModified()) {
                        // A clone is returned so callers cannot change the cached instance.
                        result = (MIBModule) cm.module.getClone();
                    }
                    else {
                        if (verbose) {
                            System.out.println("MIB module '" + moduleName
                            		+ "' changed on disk");
                        }
                        moduleCache.remove(moduleName);
                    }
                }
                if (result != null) {
                    // cached copy is still up to date, the file is not parsed
                    try { in.close(); }
                    catch (IOException ioex) { }
                    return result;
                }
            }
            // The classpath is reached only when a listener turned defaults off, because the
            // default branch always opens a file or throws.
            if (in == null) {
            	fromFile = false;
                String path = "modules/" + moduleName + ".cmib";
                if ((in = IModule.class.getResourceAsStream(path)) == null) {
                    throw new FileNotFoundException(moduleName);
                }
            }
        }
        else {
            in = ev.getInputStream();
        }
        try {
			MIBRepository rep = parse(in, fileName, this, lenientParseMode);
            result = rep.getModule(moduleName);
            fireAfterReadModule(ev);
            
            // Modules from the classpath or from a listener's stream are never cached, since there
            // is no file time to check them against. A clone is cached, so callers cannot change
            // the cached instance.
            if (fromFile) {
                moduleCache.put(result.getModuleName(),
                                new CachedModule((MIBModule) result.getClone()));
            }
            return result;
        }
        catch (SMIParseException ex) {
            // Parse failures reach callers as IOException carrying only the message.
            throw new IOException(ex.getMessage());
        }
    }

	/**
	 * Reads an MIB file from a stream and builds an abstract representation
	 * of the MIB file.
	 * @param in the InputStream to read the MIB file from
	 * @param sourceName the name of the MIB source (e.g., the file name, the
	 * resource name, etc.). This should not be null.
    * @param importer the ImportModuleListener used to import modules from
	 * @return MIBRepository the parsed MIB file
	 * @exception SMIParseException
	 */
	private MIBRepository parse(InputStream in, 
							  String sourceName, 
							  ImportModuleListener importer,
							  boolean lenient)
		throws SMIParseException
	{
		if (verbose) {
			System.out.print("Loading MIB file [" + sourceName + "]...");
		}
		Parser parser = new SMIParser(in);
		if (lenient) parser.setLenient(LENIENT_MODE);
		parser.setMaxErrors(this.maxErrors);
		SMIRepository rep;
		try {
			rep = parser.Input(sourceName);
			rep.setImporter(importer);
			rep.createOids();
		}
		catch (ParseException pe) {
			if (verbose) {
				System.out.println(pe.getMessage());
				pe.printStackTrace();
			}
			// The stream is closed on every failure path here and after a successful conversion,
			// so callers must not use it after parse returns.
			try { in.close(); }
			catch (IOException ioex) { if (verbose) ioex.printStackTrace(); }
			if (verbose) System.out.println("failed.");
			SMIParseException spe;
			spe = new SMIParseException(pe.getMessage(), 
											 pe.getShortMessage(), 
											 pe.errorType,
											 pe);
			spe.setErrorList(parser.getErrors());
			throw spe;
		}
		catch (Throwable t) {
			if (verbose) {
				System.out.println(t.getMessage());
				t.printStackTrace();
			}
			try { in.close(); }
			catch (IOException ioex) {}
            if (t instanceof TokenMgrError) {
				if (verbose) System.out.println("failed.");
                // Lexer errors are reported with error type 50; any other unexpected throwable
                // becomes type 1000.
                throw new SMIParseException(t.getMessage(), null, 
                	50, (TokenMgrError)t);
            }
            if (verbose) System.out.println("failed.");
            t.printStackTrace();
			throw new SMIParseException(t.getMessage(), 
                1000);
		}
		
		// Reaching the error limit fails with the first collected error, which carries the whole
		// list; fewer errors are passed on to the converter.
		if (parser.getErrors().size() >= maxErrors) {
			if (verbose) {
				System.out.println("failed.");
			}
			SMIParseException spe = 
				(SMIParseException)parser.getErrors().get(0);
			spe.setErrorList(parser.getErrors());
			throw spe;
		}
		
		if (verbose) System.out.print("parsed");
		MIBRepository result;
		try {
			result = getRepository(rep, parser.getErrors(), lenient);
		}
		catch (SMIParseException sme) {
			if (verbose) {
				System.out.println(sme.getMessage());
				sme.printStackTrace();
				System.out.println(", failed.");
			}
			throw sme;
		}
		catch (Throwable t) {
			t.printStackTrace();
			throw new SMIParseException(t.getMessage(), 0);
		}
		
		if (verbose) {
			System.out.println(", done.");
		}
		try { in.close(); }
		catch (IOException ioex) { }
		return result;		
	}

	/**
	 * Converts a SMIRepository into a MIBRepository containing MIBModules.
	 * It also indicates parse errors by throwing an SMIParseException.
	 * @param rep The SMI repository.
	 * @param parseErrors a List containing SMIParseException objects.
	 * @param lenient true, if this is entered in lenient parse mode.
	 * @return MIBRepository
	 * @exception SMIParseException
	 */
	protected MIBRepository getRepository(SMIRepository rep, 
                                          List parseErrors,
                                          boolean lenient)
		throws SMIParseException
	{
		SMI2Java converter;
		if (lenient) converter = new LenientSMI2Java(rep, options);
		else converter = new SMI2Java(rep, options);
		converter.setErrors(parseErrors);
		converter.setMaxErrors(this.maxErrors);
		Vector userData = new Vector();
		try {
			rep.jjtAccept(converter, userData);
		}
		catch (Exception ex) {
			// If the converter collected errors, the first one is thrown instead of the exception
			// that stopped the walk.
			if (converter.getErrors().size() > 0) {
				SMIParseException spe;
				spe = (SMIParseException)converter.getErrors().get(0);
				spe.setErrorList(converter.getErrors());
				throw spe;
			}
			ex.printStackTrace();
			throw new SMIParseException(ex.getMessage(), 0);
		}

		// Any converter error fails the whole conversion, even in lenient mode.
		if (converter.getErrors().size() > 0) {
			SMIParseException spe;
			spe = (SMIParseException)converter.getErrors().get(0);
			spe.setErrorList(converter.getErrors());
			throw spe;
		}
		
		MIBRepository result = converter.getRepository();
		result.structureChanged();
		if (lenient) {
			Iterator it = result.modulesIterator();
			while (it.hasNext()) {
				MIBModule m = (MIBModule)it.next();
				m.setParseMode(LENIENT_MODE);
			}
		}
		return result;
	}

	/**
	 * Return a <code>File</code> handle for the module requested.
	 * @param moduleName the SMI module name.
	 * @throws IOException for I/O Errors.
	 */
	protected File getModuleFile(String moduleName)
	throws IOException
	{
		Properties p = readModuleIndex();
		// Modules missing from the index are looked up by their name, relative to the working
		// directory.
		String filePath = p.getProperty(moduleName + ".file", moduleName);
		return new File(filePath);
	}

	private Properties readModuleIndex() 
	throws IOException 
	{
		Properties p = new Properties();
		try {
			InputStream in = new FileInputStream(new File(path, 
				"module-index.properties"));
			try (in) {
				p.load(in);
			}
		} catch (FileNotFoundException fnfex) {}
		return p;
	}

	/**
	 * Stores a set of modules, identified by a repository into persistent
	 * storage. 
	 * @param rep the MIBRepository that contains the modules.
	 * @return boolean true, if all modules were saved without overwriting an
	 * existing module file, otherwise false.
	 */
	protected synchronized boolean saveModulesFromRepository(MIBRepository rep)
         throws IOException
	{
		boolean result = true;
		
		MIBModule module;
		Properties props = readModuleIndex();
		Iterator it = rep.modulesIterator();
		while (it.hasNext()) {
			module = (MIBModule)it.next();
			RepositoryEvent ev = new RepositoryEvent(this, 
				module.getModuleName(), module);
			fireWriteModule(ev);
			OutputStream out = ev.getOutputStream();
            // The default target is the repository directory plus the module name, unless the
            // module records its original file name.
            File f = new File(path.getPath()+
                          File.separatorChar + module.getModuleName());
            if (out == null) {
            	if (ev.isUseDefaults()) {
            	    String orgName = module.getFileName();
            	    if (orgName != null) {
            			// Only the last path element of the original file name is used, so the
            			// file always lands inside the repository directory.
            			f = new File(path.getPath(), new File(orgName).getName());	
            	    }
            	    if (f.exists()) {
            	        // An existing file is still overwritten; the false result only reports
            	        // that this happened.
            	        result = false;
            	    }
            	    // The module is cached before the file is written, so the cache timestamp may
            	    // be older than the file and the next load reparses it.
            	    this.moduleCache.put(module.getModuleName(), 
                        new CachedModule(module));                    
            	    out = new FileOutputStream(f);
            	}
            	else {
            		// Stops at once when a listener turns defaults off without giving a stream;
            		// the index is still rewritten for the modules already saved.
            		result = false;
            		break;
            	 }
            }
            else {
                this.moduleCache.put(module.getModuleName(), 
                     new CachedModule(module));                    
            }
			try {
				out.write(module.toSMI(1, rep, MIBObject.getLineSeparator()).getBytes());
				out.flush();
			}
			finally {
				out.close();
			}
			// Entries are written under ".file", which getModuleFile, getModuleNames and
			// isModuleAvailable read.
			props.setProperty(module.getModuleName()+".file", f.getPath());
			props.setProperty(module.getModuleName()+".id", 
			    module.getModuleID()+"");
		}
		OutputStream out = new FileOutputStream(new File(path, 
			"module-index.properties"));
		// The index is rewritten in full from the loaded copy plus the modules saved in this call.
		try (out) {
			props.store(out, "Text MIB Repository - Last Update: " + new Date());
			out.flush();
		}
		
		return result;
	}
    /**
     * Returns an array containing all available module names in the repository.
     * @return String[] The module names.
     * @exception IOException
     */
    public String[] getModuleNames()
    throws IOException
    {
        String[] cached = super.getModuleNames();
        Set modules = new HashSet(Arrays.asList(cached));
		for (Iterator it = readModuleIndex().entrySet().iterator();
			 it.hasNext();) 
		{
			Map.Entry e = (Map.Entry)it.next();
			String name = (String)e.getKey();
			// Only ".file" keys name modules; the five-character suffix is cut off to get the
			// module name.
			if (name.endsWith(".file")) {
				name = name.substring(0, name.length()-5);
				File f = new File((String)e.getValue());
				// Index entries whose file has been deleted or is a directory are left out.
				if (f.exists() && f.isFile()) {
					modules.add(name);
				}
			}
		}
        return (String[])modules.toArray(new String[modules.size()]);
    }

	/**
	 * Checks whether a module is available in this repository, either by
	 * default or through a file listed in the module index.
	 * @param moduleName the SMI module name.
	 * @return boolean true if the module is available.
	 */
	public boolean isModuleAvailable(String moduleName) {
		boolean result = super.isModuleAvailable(moduleName);
		if (!result) {
			try {
				Properties p = readModuleIndex();
				String filePath = p.getProperty(moduleName + ".file");
				if (filePath == null) return false;
				File f = new File(filePath);
				if (f.exists() && f.isFile()) return true;
				return false;
			}
			catch (IOException ex) {
				return false;
			}
		}
		return result;
	}

    /**
     * If lenientParseMode is true the parser runs in lenient mode.
     * Default is false. 
     * @param lenientParseMode The lenientParseMode to set.
     */
    public void setLenientParseMode(boolean lenientParseMode) {
        this.lenientParseMode = lenientParseMode;
    }

	/**
	 * Returns the lenientParseMode.
	 * @return boolean true if lenient parse mode is enabled.
	 */
	public boolean isLenientParseMode() {
		return lenientParseMode;
	}
}
