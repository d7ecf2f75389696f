/*
 * Places a repository manager behind a license check and forwards nearly every call to one
 * DefaultRepositoryManager. The constructor decrypts the license with the given key, derives
 * read-only mode, expiration and level, and terminates the JVM when the license is rejected. While
 * read-only, the methods that change the repository return null, false or nothing, whereas reads
 * pass through regardless. The manager also listens to the delegate's storage events and re-fires
 * each one, with itself as source, to its own listeners, then copies back the stream or deletion
 * flag they set.
 */
package com.taldatec.smi;

import com.taldatec.mib.MIBModule;
import com.taldatec.mib.MIBRepository;
import com.taldatec.smi.event.ImportModuleListener;
import com.taldatec.smi.event.RepositoryEvent;
import com.taldatec.smi.event.RepositoryListener;
import com.taldatec.smiparser.SMIParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The <code>SMIRepositoryManager</code> class implements
 * <code>IRepositoryManager</code> by delegating to a
 * <code>DefaultRepositoryManager</code>. Module storage events are forwarded
 * to registered <code>RepositoryListener</code> instances.
 */
public final class SMIRepositoryManager
    implements IRepositoryManager, RepositoryListener {
    /**
     * The constructor registers this manager as its listener, so the delegate's storage events
     * arrive at writeModule, readModule and deleteModule.
     */
    private com.taldatec.repository.DefaultRepositoryManager repositoryManager = new com.taldatec.repository.
            DefaultRepositoryManager();
    /**
     * Starts true; only an accepted license whose first byte is not 0x01 clears it.
     */
    private boolean readOnly = true;
    /**
     * Null means no expiry; otherwise set from bytes 4 to 6 of an accepted license.
     */
    private GregorianCalendar expiration = null;
    /**
     * Taken from byte 3 of an accepted license.
     */
    private byte licenseLevel = 0;
    /**
     * Copy-on-write list: add and remove replace it with a modified clone, so firing can walk the
     * current Vector without locking; being transient, it is not serialized.
     */
    private transient Vector listeners;

    public SMIRepositoryManager(String license, String k) {
        super();
        // test license
        try {
            // The hex string is decoded to bytes and decrypted with the key's characters; a
            // malformed license or key that throws here ends in the catch below.
            byte[] l = com.taldatec.snmp.Val.fromHexString(license);
            byte[] key = k.getBytes();
            byte[] keyFile = com.taldatec.snmp.Val.decrypt(l, new String(key).
                    toCharArray());
            boolean check = false;
            // At least seven bytes are needed because indexes 0 to 6 are read; a null or shorter
            // result leaves check false.
            if ((keyFile != null) && (keyFile.length >= 7)) {
                if (((keyFile[0] == (byte) 0x10) && (keyFile[1] == 0x03))
                    ||
                    ((keyFile[0] == (byte) 0x01) && (keyFile[1] == 0x03))
                    ||
                    ((keyFile[0] == (byte) 0x50) && (keyFile[1] == 0x03))
                    ||
                    ((keyFile[0] == (byte) 0x00) && (keyFile[1] == 0x03))) {
                    check = true;
                    // Of the four accepted header pairs, only a first byte of 0x01 keeps the
                    // manager read-only.
                    if (keyFile[0] != 0x01) {
                        readOnly = false;
                    }
                    // Bytes 4, 5 and 6 give the year as an offset from 2000, a one-based month and
                    // the day; the month is lowered by one because GregorianCalendar months start
                    // at zero, and the time is midnight of that day.
                    GregorianCalendar exp =
                            new GregorianCalendar(2000 + keyFile[4], keyFile[5] - 1,
                                                  keyFile[6]);
                    GregorianCalendar now = new GregorianCalendar();
                    // All three bytes zero means no expiration; otherwise the license is accepted
                    // only while that midnight is not before now, so it stops being accepted once
                    // the expiry day has begun.
                    if (((keyFile[4] == 0) && (keyFile[5] == 0) &&
                         (keyFile[6] == 0)) ||
                        (!exp.getTime().before(now.getTime()))) {
                        if ((keyFile[4] == 0) && (keyFile[5] == 0) &&
                            (keyFile[6] == 0)) {
                                expiration = null;
                            } else {
                                expiration = exp;
                            }
                        licenseLevel = keyFile[3];
                    } else {
                        check = false;
                    }
                } else {
                    check = false;
                }
            }
            // A rejected license waits ten seconds, prints an error and ends the whole process
            // with status 1, so the constructor never returns in that case.
            if (!check) {
                try {
                    Thread.sleep(10000);
                } catch (Exception ex1) {}
                System.err.println("Invalid license, aborting!");
                System.exit(1);
            }
        } catch (Exception ex) {
            System.err.println("Invalid license, aborting!");
            System.exit(1);
        }
        // Reached only once the license is accepted.
        repositoryManager.verbose = false;
        repositoryManager.addRepositoryListener(this);
    }

    public final void open(File directory) throws IOException {
        repositoryManager.open(directory);
    }

    public final IModuleInfo[] addModules(File file) throws
        SMIParseException {
        // Read-only mode reports that nothing was added by returning null instead of throwing.
        if (readOnly) {
            return null;
        }
        return repositoryManager.addModules(file);
    }

    public final void addModule(IModule module) throws IOException {
        // Saving is silently skipped in read-only mode.
        if (readOnly) {
            return;
        }
        MIBModule mibModule = null;
        if (module instanceof MIBModule) {
            mibModule = (MIBModule) module;
        } else {
            // A module from another implementation is copied into a new MIBModule before it is
            // saved.
            mibModule = new MIBModule(module);
        }
        repositoryManager.saveModule(mibModule);
    }

    public final IModule[] getModules(InputStream in,
                                      ImportModuleListener importModuleListener) throws
        SMIParseException {
        if (readOnly) {
            return null;
        }
        // Parses the stream into a fresh repository whose modules are copied into an array sized
        // by moduleCount, so the iterator must yield exactly that many.
        MIBRepository savedModules = repositoryManager.createRepository(in,
                importModuleListener);
        IModule[] modules = new IModule[savedModules.moduleCount()];
        int i = 0;
        for (Iterator it = savedModules.modulesIterator(); it.hasNext(); ) {
            IModule m = (IModule) it.next();
            modules[i++] = m;
        }
        return modules;
    }

    public final void checkModules(InputStream in) throws SMIParseException {
        repositoryManager.checkModules(in);
    }

    public final IModuleInfo[] checkModules(InputStream in,
                                            boolean resolvePath) throws
        SMIParseException {
        return repositoryManager.checkModules(in, resolvePath, false);
    }

    public final IModuleInfo[] checkModules(InputStream in,
                                            boolean resolvePath,
                                            boolean ignorePathErrors) throws
        SMIParseException {
        return repositoryManager.checkModules(in, resolvePath, ignorePathErrors);
    }

    public final IModuleInfo[] getModuleInfo(File file) throws
        SMIParseException {
        return repositoryManager.getModuleInfo(file);
    }

    public final IModuleInfo[] getModuleInfo(InputStream in,
                                             String fileDescription) throws
        SMIParseException {
        return repositoryManager.getModuleInfo(in, fileDescription);
    }

    public final IModuleInfo[] getModuleInfos() throws IOException {
        return repositoryManager.getModuleInfos();
    }

    public final boolean removeModule(String moduleName) throws IOException {
        if (readOnly) {
            return false;
        }
        return repositoryManager.removeModule(moduleName);
    }

    public final void initialize() throws IOException {
        if (!readOnly) {
            repositoryManager.initialize();
        }
    }

    public final IModule[] getModules() throws IOException {
        return repositoryManager.getModules();
    }

    public final IModule getModule(String name) throws IOException {
        return repositoryManager.getModule(name, true);
    }

    public final String[] getModuleNames() throws IOException {
        return repositoryManager.getModuleNames();
    }

    public final IObject[] getObjects(String moduleName) throws IOException {
        return repositoryManager.getObjects(moduleName);
    }

    public final IObject[] getImportedObjects(String moduleName) throws
        IOException {
        return repositoryManager.getImportedObjects(moduleName);
    }

    public final IObject[] getImportedObjects(String moduleName,
                                              Hashtable modules) throws
        IOException {
        // The delegate takes the module table first and the name second, the reverse of this
        // method's parameters.
        return repositoryManager.getImportedObjects(modules, moduleName);
    }

    public final boolean isReadOnly() {
        return readOnly;
    }

    public final String getErrorText(SMIParseException exception) {
        return com.taldatec.repository.DefaultRepositoryManager.
                getErrorText(exception);
    }

    public final String getErrorText(int errorCode, String file) {
        // Wraps the code and file in an SMIParseException so the same text lookup as the other
        // overload is used.
        return com.taldatec.repository.DefaultRepositoryManager.
                getErrorText(new SMIParseException(file, errorCode));
    }

    public final void setParserOptions(int options) {
        repositoryManager.setOptions(options);
    }

    public final int getParserOptions() {
        return repositoryManager.getOptions();
    }

    public final File getRepositoryDirectory() {
        return repositoryManager.getRepositoryDirectory();
    }

    public final synchronized void removeRepositoryListener(RepositoryListener l) {
        // Removing a listener that is not registered, or when none are, leaves the list untouched.
        if ((listeners != null) && listeners.contains(l)) {
            Vector v = (Vector) listeners.clone();
            v.removeElement(l);
            listeners = v;
        }
    }

    public final synchronized void addRepositoryListener(RepositoryListener l) {
        // A listener already present is not added twice, and the field is replaced only when the
        // list actually changed.
        Vector v = (listeners == null) ? new Vector(2) : (Vector) listeners.
                clone();
        if (!v.contains(l)) {
            v.addElement(l);
            listeners = v;
        }
    }

    protected final void fireWriteModule(RepositoryEvent event) {
        if (listeners != null) {
            // The field is read once into a local, so listeners added or removed during firing
            // take effect from the next event on.
            Vector listeners = this.listeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                (
                        (RepositoryListener) listeners.elementAt(i)).
                        writeModule(event);
            }
        }
    }

    protected final void fireReadModule(RepositoryEvent event) {
        if (listeners != null) {
            Vector listeners = this.listeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                (
                        (RepositoryListener) listeners.elementAt(i)).readModule(event);
            }
        }
    }

    protected final void fireDeleteModule(RepositoryEvent event) {
        if (listeners != null) {
            Vector listeners = this.listeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                (
                        (RepositoryListener) listeners.elementAt(i)).
                        deleteModule(event);
            }
        }
    }

    public final void writeModule(RepositoryEvent e) {
        // The delegate's event is not passed on; a new event with this manager as source goes to
        // the listeners, and the output stream left on it is copied back to the delegate's event,
        // which with no listeners is whatever a new RepositoryEvent holds.
        RepositoryEvent event = new RepositoryEvent(this, e.getModuleName());
        fireWriteModule(event);
        e.setOutputStream(event.getOutputStream());
    }

    public final void readModule(RepositoryEvent e) {
        RepositoryEvent event = new RepositoryEvent(this, e.getModuleName());
        fireReadModule(event);
        // Same relay for reading: the input stream a listener set on the new event is copied back
        // to the delegate's event.
        e.setInputStream(event.getInputStream());
    }

    public final void deleteModule(RepositoryEvent e) {
        RepositoryEvent event = new RepositoryEvent(this, e.getModuleName());
        fireDeleteModule(event);
        // Same relay for deletion: the flag a listener set on the new event is copied back to the
        // delegate's event.
        e.setModuleDeleted(event.isModuleDeleted());
    }

    public final void setMaxErrors(int maxErrorCount) {
        repositoryManager.setMaxErrors(maxErrorCount);
    }

    public final int getMaxErrors() {
        return repositoryManager.getMaxErrors();
    }

    public final Integer createModuleID() throws IOException {
        return repositoryManager.createModuleID();
    }

    public final String[] listModuleNames() {
        try {
            // An IOException from scanning the directory becomes null, which main reports as no
            // repository.
            return repositoryManager.getModuleNamesFromDirectory();
        } catch (IOException io) {
            return null;
        }
    }

    /**
     * Main can be used to search for and list all modules in a repository.
     *
     * @param args String[]
     */
    public static void main(String[] args) {
        // License, key and directory are all required; the constructor itself ends the process if
        // the license is rejected.
        if (args.length < 3) {
            System.out.println(
                    "Usage: SMIRepositoryManager <license> <key> <mibrepository-dir>");
            System.exit(1);
        }
        SMIRepositoryManager mibrepositoryManager = new SMIRepositoryManager(args[
                0], args[1]);
        try {
            mibrepositoryManager.open(new File(args[2]));
            String list[] = mibrepositoryManager.listModuleNames();
            if (list != null) {
                System.out.println("Modules in '" + args[2] + "' are: " +
                                   java.util.Arrays.asList(list));
            } else {
                System.out.println("No MIB repository in '" + args[2] + "'");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
