package com.taldatec.repository;

import com.taldatec.smi.event.RepositoryEvent;
import com.taldatec.smi.event.RepositoryListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class is a <code>RepositoryListener</code> implementation that can be
 * used to implement in-memory MIB repositories.
 */
public class InMemoryRepository 
	implements RepositoryListener 
{
	/**
	 * Holds the raw bytes of one module as they were written through a ModuleOutputStream.
	 */
	final class ModuleData 
	{
		byte[] bytes;
		ModuleData(byte[] moduleBytes) {
			super();
			bytes = moduleBytes;
		}
	}
	
	final class ModuleOutputStream extends ByteArrayOutputStream 
	{
		/**
		 * The module name.
		 */
		private String moduleName;
		
		ModuleOutputStream(String moduleName) 
		{
			super();
			this.moduleName = moduleName;
		}

		/**
		 * The module is stored only when the stream is closed; bytes written but never closed are
		 * not kept, and closing again replaces the stored copy with the current buffer.
		 */
		public final void close() 
			throws IOException 
		{
			super.close();
			byte[] bytes = super.toByteArray();
			modules.put(moduleName, new ModuleData(bytes));
		}
	}

	private Map modules = new HashMap();
	
	public void deleteModule(RepositoryEvent ev) {
		// Reports whether a module was actually removed, so deleting an unknown name sets the flag
		// to false.
		boolean exists = modules.remove(ev.getModuleName()) != null;
		ev.setModuleDeleted(exists);
	}

	public void readModule(RepositoryEvent ev) {
		ModuleData data;
		// An unknown module turns off default loading, so the manager does not fall back to the
		// file system for it.
		if ((data = (ModuleData) modules.get(ev.getModuleName())) == null) {
			ev.setUseDefaults(false);
		}
		else {
			ev.setInputStream(new ByteArrayInputStream(data.bytes));
		}
	}

	public void writeModule(RepositoryEvent ev) {
		ev.setOutputStream(new ModuleOutputStream(ev.getModuleName()));
	}
	
	/**
	 * Return the names of the modules managed by this repository.
	 * @return a <code>Set</code> of {@link String} objects bearing the
	 * names of the modules.
	 */
	public Set getModuleNames() {
		// This is a live view of the map's keys, not a copy; later writes and deletes show through
		// it.
		return modules.keySet();
	}

	/**
	 * Lists all names of the SMI modules managed by this repository.
	 * @return String[] the module names.
	 * @see com.taldatec.smi.event.RepositoryListener#listModuleNames()
	 */
	public String[] listModuleNames() {
		return (String[])modules.keySet().toArray(new String[modules.size()]);
	}

}
