/*
 * Command-line tool that changes the module ID of serialized MIB modules. readModule loads a file
 * into a module plus its objects, main stamps the new ID on each object and on the module, and
 * saveModule writes the result back gzip-compressed. In the file a leading int is followed by the
 * objects, with the module first. Reader and writer must agree on this layout: the int is either
 * the object count or the compression marker, and after the marker a second stream holds the
 * count.
 */
package com.taldatec.mib.util;

import com.taldatec.mib.MIBModule;
import com.taldatec.mib.MIBObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The class
 * <code>ChangeModuleID</code>
 * provides methods to read and write compiled MIB modules.
 * <p>
 */
public class ChangeModuleID {

  /**
   * Written in place of the object count to signal that a gzip-wrapped object stream follows.
   */
  private static final int COMPRESSION_FLAG = -1;
  private static final int COMPRESSION_MODE_GZIP = 1;

  /**
   * Read a previously saved MIBModule and return it.
   *
   * @param fileName a <code>File</code>.
   * @return a <code>MIBModule</code>.
   * @exception IOException if an I/O exception occurs reading the file.
   * @exception ClassNotFoundException if a serialized class could not be found.
   */
  private static MIBModule readModule(File fileName)
      throws IOException, ClassNotFoundException {
    FileInputStream in = new FileInputStream(fileName);
    try {
      ObjectInputStream oin = new ObjectInputStream(in);
      MIBModule m = null;
      int objCount;
      // In a compressed file the first int is the marker; in an uncompressed file it is the object
      // count itself.
      if ((objCount = oin.readInt()) == COMPRESSION_FLAG) {
        GZIPInputStream zin = new GZIPInputStream(oin);
        ObjectInputStream zipIn = new ObjectInputStream(zin);
        objCount = zipIn.readInt();
        m = readObjects(zipIn, objCount);
      } else {
        m = readObjects(oin, objCount);
      }
      try {
        oin.close();
        in.close();
      } catch (IOException ex1) {
      }
      return m;
    }
    finally {
      in.close();
    }
  }

  private static MIBModule readObjects(ObjectInputStream oin, int objCount)
      throws ClassNotFoundException, IOException {
    MIBModule m = (MIBModule) oin.readObject();
    m.reinit();
    // The count includes the module already read, so a count of 4 reads three more objects and
    // adds each one to the module.
    for (int i = 0; i < objCount - 1; i++) {
      MIBObject o = (MIBObject) oin.readObject();
      m.add(o);
    }
    return m;
  }


  protected static void saveModule(MIBModule m, File fn, boolean compressed)
      throws IOException {
    FileOutputStream f = new FileOutputStream(fn);
    ObjectOutputStream out = new ObjectOutputStream(f);
    if (compressed) {
      // The marker is written uncompressed, ahead of the gzip stream, so readModule can detect it
      // before wrapping the input.
      out.writeInt(COMPRESSION_FLAG);
      GZIPOutputStream zout = new GZIPOutputStream(out);
      ObjectOutputStream zipOut = new ObjectOutputStream(zout);
      writeObjects(m, zipOut);
      zipOut.flush();
      zipOut.close();
    } else {
      writeObjects(m, out);
    }
    out.flush();
    out.close();
  }

  private static void writeObjects(MIBModule m, ObjectOutputStream out)
      throws IOException {
    int len = m.size();
    // The count covers the module too: when the module is not listed under its own name among its
    // objects, one is added so that the reader's count minus one matches the objects written after
    // it.
    if (m.objectsByName().get(m.getName()) == null) {
      len++;
    }
    out.writeInt(len);
    out.writeObject(m);
    Enumeration e = m.objects();
    while (e.hasMoreElements()) {
      MIBObject o = (MIBObject) e.nextElement();
      // Any MIBModule among the objects, including the module itself, is skipped because the
      // module was written first.
      if (!(o instanceof MIBModule)) {
        try {
          out.writeObject(o);
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }
    }
  }

  public static void main(String[] args) {
    // At least two arguments are needed, and three when the mode is -n.
    if ((args.length < 2) || ("-n".equals(args[0]) && (args.length < 3))) {
      System.out.println("Usage: ChangeModuleID [-i <ModuleDir>] [-n <Compiled-MIB-File> <New-Module-ID> [<New-MIB-File>]]");
      return;
    }
    if ("-i".equals(args[0])) {
      File dir = new File(args[1]);

      File[] files = dir.listFiles();
      if (files == null) {
        System.out.println("Not a directory: " + dir);
        return;
      }
      for (int i = 0; i < files.length; i++) {
        try {
          MIBModule m = readModule(files[i]);

          // In -i mode the new ID is the negated old one, so 7 becomes -7, and a second run turns
          // it back into 7.
          Integer newModuleID = new Integer(-m.getModuleID().intValue());

          System.out.println("Converting "+m.getModuleName()+
                             " from "+m.getModuleID()+" to "+newModuleID);

          for (Iterator iter = m.objectsIterator(); iter.hasNext(); ) {
            MIBObject nextObj = (MIBObject) iter.next();
            nextObj.setModuleID(newModuleID);
            System.out.println(nextObj.getName()+"="+
                               nextObj.getOid()+"|"+nextObj.getClass()+
                               "#"+newModuleID);
          }

          m.setModuleID(newModuleID);

          // Overwrites the file it was read from; when a file fails, its stack trace is printed
          // and the loop goes on to the next file.
          saveModule(m, files[i], true);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      System.out.println("Converted "+files.length+" files.");
    }
    else
    if ("-n".equals(args[0])) {
      // Parsed before the try, so a non-numeric ID ends the program with a NumberFormatException.
      Integer newModuleID = new Integer(args[2]);
      try {
        MIBModule m = readModule(new File(args[1]));

        for (Iterator iter = m.objectsIterator(); iter.hasNext(); ) {
          MIBObject nextObj = (MIBObject) iter.next();
          nextObj.setModuleID(newModuleID);
        }

        m.setModuleID(newModuleID);

        // Writes to the optional fourth argument, or back over the input file when that argument
        // is absent.
        saveModule(m, new File(args.length > 3 ? args[3] : args[1]), true);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

}
