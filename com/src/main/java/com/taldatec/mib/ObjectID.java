/*
 * Holds an object identifier whose dotted text is the master copy, with the parsed long array,
 * sub-identifier count and hash kept as caches that null or -1 mark as not yet computed. Mutators
 * that change the text reset those caches, and needLongArray refills the array through the static
 * toLongArray parser, which also expands quoted strings into one sub-identifier per character.
 * Equality looks only at the text, while ordering (isLessThan, and compareTo through
 * ObjectIDPredicate) compares parsed arrays element by element. Static helpers convert between
 * dotted text, string arrays, long arrays and SMI brace notation.
 */
package com.taldatec.mib;

import com.taldatec.smi.IObjectID;
import com.taldatec.smi.ext.SMIObjectID;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents an object identifier. The OID can be absolute (3.6.1.2.1.2.2)
 * or relative .1.2.1.2. It is stored internally as a string and is
 * parsed on demand only.
 */
public class ObjectID 
	implements SMIObjectID, Serializable, Comparable
{
	/** serial VUID */
	public static final long serialVersionUID = 1000L;
	
	/**
	 * Master copy; equals compares only this text, so "1.03" and "1.3" differ even though they
	 * parse alike.
	 */
	protected String		oid; // stored as a string raw
	/**
	 * Cached hashCode, -1 when stale; computed values are never negative because intHashCode
	 * reduces by a positive modulus.
	 */
	protected int	hash = -1;
	/**
	 * Cached count, -1 when unknown; after parsing it equals subIDs.length, which exceeds the
	 * token count when quoted strings expand.
	 */
	protected int	size = -1;
	protected long[] subIDs = null;
	
	public ObjectID() {
    oid = "";
    size = 0;
    hash = 0;
  }
	
	public ObjectID(String oid) {
		set(oid);
	}
  
  /**
   * An unparsed source leaves size and hash at -1, so both are recomputed from the copied text on
   * demand.
   */
  public ObjectID(final ObjectID oid) {
    this.oid = oid.oid;
    if (oid.subIDs != null) {
      subIDs = new long[oid.subIDs.length];
      System.arraycopy(oid.subIDs, 0, subIDs, 0, oid.subIDs.length);
      this.size = subIDs.length;
      this.hash = oid.hash;
    }
  }
	
	public ObjectID(IObjectID oid) {
		this(oid.toString());
	}
	
  /**
   * The caller's array is held itself, not copied, so setSubID(int, long) writes into it.
   */
  public ObjectID(long[] oid) {
    this.subIDs = oid;
    this.oid = ObjectID.fromLongArray(oid);
    this.size = oid.length;
  }
  
  /**
   * Widens each int into the cache, then builds the text: {1,3,6} gives "1.3.6".
   */
  public ObjectID(int[] oid) {
    this.subIDs = new long[oid.length];
    for (int i=0; i<oid.length; i++) {
      this.subIDs[i] = oid[i];
    }
    this.oid = ObjectID.fromLongArray(this.subIDs);
    this.size = oid.length;
  }
  
	public String get() {
		return oid;
	}

	public void set(String oid) {
		if (oid == null) {
			this.oid = "";
		} else {
			this.oid = oid;
		}
    // The hash must be invalidated before hashCode() runs, or the old text's value would be
    // returned; the array cache is dropped so the next parse reads the new text.
    hash = -1;
    hashCode();
    size = -1;
    subIDs = null;
	}
	
	public int size() {
		if (size == -1) {
			// Empty tokens from doubled or leading dots are skipped, so ".1..3" counts 2.
			StringTokenizer st = new StringTokenizer(oid, ".", false);
			size = st.countTokens();
		}
		return size;
	}
  
	/**
	 * Parses once and reuses the result, so every change to oid must null subIDs or keep it in
	 * step.
	 */
	private void needLongArray() throws ObjectIDFormatException {
		if (subIDs == null) {
			subIDs = ObjectID.toLongArray(oid);
			size = subIDs.length;
		}
	}

  public void append(long subid) throws ObjectIDFormatException {
    needLongArray();
    if (subIDs != null) {
      // Pre-increment grows size to the new count; "1.3" with subid 6 becomes three elements and
      // "1.3.6".
      long[] tmp = new long[++size];
      System.arraycopy(subIDs, 0, tmp, 0, size-1);
      tmp[size-1] = subid;
      subIDs = tmp;
    }
    if (oid.length() == 0) {
      oid = ""+subid;
    }
    else {
      oid = oid+"."+subid;
    }
    hash = -1;
  }
	
	/**
	 * The arrays are merged only when both sides are already parsed; otherwise only the text is
	 * joined and this side's cached subIDs are dropped, to be parsed again from the text.
	 */
	public void append(ObjectID suffix) {
		if ((suffix == null) || (suffix.size() == 0)) {
			return;
		}
		if ((subIDs != null) && (suffix.subIDs != null)) {
			long[] tmp = new long[size + suffix.subIDs.length];
			System.arraycopy(subIDs, 0, tmp, 0, subIDs.length);
			System.arraycopy(suffix.subIDs, 0, tmp, subIDs.length, suffix.subIDs.length);
      subIDs = tmp;
      size = subIDs.length;
		}
		else {
			// size is set to -1 so size() recounts tokens from the joined text.
			subIDs = null;
			size = -1;
		}
		if (oid.length() == 0) {
			oid = suffix.oid;
		} else {
			oid = oid+"."+suffix.oid;
		}
		hash = -1;
	}

	public ObjectID getPrefix(int length) throws ObjectIDFormatException {
		if (length <= 0) {
			return new ObjectID();
		}
		needLongArray();
		long[] prefix = new long[length];
		System.arraycopy(subIDs, 0, prefix, 0, length);
		return new ObjectID(prefix);
	}
	
	public ObjectID getSuffix(int length) throws ObjectIDFormatException {
		needLongArray();
		// Asking for as many sub-identifiers as exist, or more, yields an empty ObjectID.
		if (subIDs.length-length <= 0) {
			return new ObjectID();
		}
		long[] suffix = new long[length];
		System.arraycopy(subIDs, subIDs.length-length, suffix, 0, length);
		return new ObjectID(suffix);
	}
	
	/**
	 * Rebuilds the text with one token replaced: "1.3.6", position 1, "9" gives "1.9.6"; positions
	 * past the last token are ignored.
	 */
	public void setSubID(int position, String subID) {
		StringTokenizer st = new StringTokenizer(oid, ".", false);
		String[] tmp = new String[st.countTokens()];
		if (position >= tmp.length) {
			return;
		}
		StringBuffer newoid = new StringBuffer();
		for (int i=0; (i<position) && (i<tmp.length); i++) {
			newoid.append(st.nextToken());
			newoid.append(".");
		}
		newoid.append(subID);
		st.nextToken();
		while (st.hasMoreTokens()) {
			newoid.append(".");
			newoid.append(st.nextToken());
		}
		oid = newoid.toString();
		hash = -1;
	}
  
  public void setSubID(int position, long subID) {
    // When parsed, the array changes in place and the text is regenerated; otherwise only the text
    // is edited.
    if (subIDs != null) {
      subIDs[position] = subID;
      oid = ObjectID.fromLongArray(subIDs);
      hash = -1;
    }
    else {
      setSubID(position, ""+subID);
    }
  }
	
	public String getSubID(int position) {
		StringTokenizer st = new StringTokenizer(oid, ".", false);
		if (position >= st.countTokens()) {
			return null;
		}
		for (int i=0; i<position;i++) {
			st.nextToken();
		}
		return st.nextToken();
	}
  
  /**
   * Indexes the parsed array, where each quoted-string character has its own position, so this can
   * differ from getSubID.
   */
  public long getSubIDAsLong(int position) throws ObjectIDFormatException {
    needLongArray();
    return subIDs[position];
  }
	
	/**
	 * Joins with dots: {"1","3"} gives "1.3"; an empty array gives "".
	 */
	public static String fromArray(String[] oid) {
		StringBuffer oidString = new StringBuffer(64);
		for (int i=0; i<oid.length; i++) {
			oidString.append(oid[i]);
			if (i+1 < oid.length) {
				oidString.append(".");
			}
		}
		return oidString.toString();
	}
	
	public static String fromArrayToSMI(String[] oid) {
		StringBuffer oidString = new StringBuffer();
		for (int i=0; i<oid.length; i++) {
			oidString.append(oid[i]);
			if (i+1 < oid.length) {
				oidString.append(" ");
			}
		}
		return oidString.toString();
	}
	
  public static String fromLongArray(long[] oid) {
    StringBuffer oidString = new StringBuffer(oid.length * 3);
    for (int i=0; i<oid.length; i++) {
      oidString.append(oid[i]);
      if (i+1 < oid.length) {
        oidString.append(".");
      }
    }
    return oidString.toString();
  }
  
  
	public long[] toLongArray() throws ObjectIDFormatException {
		return ObjectID.toLongArray(oid);
	}
  
  /**
   * Parses the text anew instead of reading the cache, turning a format error into null.
   */
  public long[] getLongArray() {
    try {
      return toLongArray();
    } catch (ObjectIDFormatException ife) {
      return null;
    }
  }

	public static String[] toArray(String oid) {
		StringTokenizer st = new StringTokenizer(oid, ".", false);
		String[] oidArray = new String[st.countTokens()];
		for (int i=0; i< oidArray.length; i++) {
			oidArray[i] = st.nextToken();
		}		
		return oidArray;
	}

	public static long[] toLongArray(String oid) throws ObjectIDFormatException {
		// Delimiters come back as tokens so dots inside quotes can be rejoined; the token count is
		// thus only an upper bound on the result length.
		StringTokenizer st = new StringTokenizer(oid, ".", true);
		long[] oidArray = new long[st.countTokens()];
    int position = 0;
		StringBuffer aString = null;
    while (st.hasMoreTokens()) {
      String next = st.nextToken();
      // A token both starting and ending with a quote, such as "'ab'", opens and closes in the
      // same pass.
      if ((aString == null) && (next.startsWith("'"))) {
        aString = new StringBuffer();
        next = next.substring(1);
      }
      if ((aString != null) && (next.endsWith("'"))) {
        aString.append(next.substring(0, next.length()-1));
        ObjectID aStringOID = ObjectID.asOID(aString.toString());
        long[] tmp = oidArray;
        // grow array at end
        oidArray = new long[tmp.length+st.countTokens()+aStringOID.size()];
        System.arraycopy(tmp, 0, oidArray, 0, position);
        System.arraycopy(aStringOID.getLongArray(), 0, oidArray, position, aStringOID.size());
        position += aStringOID.size();
        aString = null;
      }
      else if (aString != null) {
        aString.append(next);
      }
      else {
        // Outside quotes, dot tokens are skipped and any other token must parse as a long or the
        // OID is rejected.
        if (!".".equals(next)) {
          try {
            oidArray[position++] = Long.parseLong(next);
          } catch (NumberFormatException nfe) {
            throw new ObjectIDFormatException();
          }
        }
      }
    }
    // a quoted string that is never closed is malformed
    if (aString != null) {
      throw new ObjectIDFormatException();
    }
    // Trims the over-allocated array to the sub-identifiers actually written.
    if (position < oidArray.length) {
      long[] tmp = oidArray;
      oidArray = new long[position];
      System.arraycopy(tmp, 0, oidArray, 0, position);
    }
		return oidArray;
	}
	
	/**
	 * "1.3.6" gives "1.3"; text with no dot gives "".
	 */
	public static String trim(String oid) {
		int l = oid.lastIndexOf(".");
		if (l >= 0) {
			return oid.substring(0, l);
		} else {
			return "";
		}
	}
	
	public static ObjectID trim(ObjectID oid) {
		int l = oid.toString().lastIndexOf('.');
		if (l >= 0) {
			return new ObjectID(oid.toString().substring(0, l));
		} else {
			return new ObjectID();
		}
	}
	
  public IObjectID trim() {
		return trim(this);
  }
  
	/**
	 * Turns each dot into the digit 0 so the OID reads as one number: "1.3.6" gives "10306".
	 */
	public static String toNumSeq(String oid) {
		return new String(oid).replace('.', '0');
	}
  
  /**
   * An empty OID makes the index -1 and throws ArrayIndexOutOfBoundsException.
   */
  public long getLastSubID() throws ObjectIDFormatException {
    needLongArray();
    return subIDs[subIDs.length-1];
  }
  
  public static String getLastSubID(String oid) {
    int l = oid.lastIndexOf('.');
    if (l >= 0) {
      return oid.substring(l+1);
    }
    return oid;
  }
  
  /**
   * Returns the same instance, not a copy, when there is no dot.
   */
  public static ObjectID getLastSubID(ObjectID oid) {
    int l = oid.toString().lastIndexOf('.');
    if (l >= 0) {
      return new ObjectID(oid.toString().substring(l+1));
    }
    return oid;
  }
	
	/**
	 * Non-numeric text fails BigInteger parsing and becomes ObjectIDFormatException.
	 */
	public static long longHashCode(String oid) throws ObjectIDFormatException {
		String seq = toNumSeq(oid);
    if (seq.length() == 0) return 0;
		BigInteger h;
    try {
      h = new BigInteger(toNumSeq(oid));
    } catch (NumberFormatException iae) {
      throw new ObjectIDFormatException();
    }
    return h.mod(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
	}
	
	/**
	 * The result lies in 0 to Integer.MAX_VALUE-1; "1.03" and "10.3" both give 1003, so equal
	 * hashes do not mean equal OIDs.
	 */
	public static int intHashCode(String oid) throws ObjectIDFormatException {
		String seq = toNumSeq(oid);
    if (seq.length() == 0) return 0;
		BigInteger h;
    try {
      h = new BigInteger(toNumSeq(oid));
    } catch (NumberFormatException iae) {
      throw new ObjectIDFormatException();
    }
    return h.mod(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
	}
	
	public int hashCode() {
    if (hash >= 0) {
      return hash;
    }
    // OIDs that fail to hash, such as those with quoted strings, return 0 uncached and recompute
    // on every call.
    try {
      hash = ObjectID.intHashCode(oid);
    } catch (ObjectIDFormatException ex) {
      // cant do anything
      return 0;
    }
    return hash;
	}

	public boolean equals(Object o) {
		if (o instanceof ObjectID) {
			return (this.oid.equals( ((ObjectID)o).oid));
		} else {
			return false;
		}
	}

	/**
	 * The first differing element decides; on a shared prefix the shorter is less, so 1.3 < 1.3.6
	 * < 1.4.
	 */
	public boolean isLessThan(ObjectID b) throws ObjectIDFormatException {
		needLongArray();
		b.needLongArray();
		
		int l = (subIDs.length > b.subIDs.length ? b.subIDs.length : subIDs.length);
		for (int i=0; i<l; i++) {
			if (subIDs[i] != b.subIDs[i]) {
				if (subIDs[i] < b.subIDs[i]) {
					return true;
				} else {
					return false;
				}
			}
		}
		if (subIDs.length < b.subIDs.length) {
			return true;
		} else {
			return false;
		}
	}
  
  public boolean isLessThan(IObjectID oid) {
    try {
      // A non-ObjectID argument fails the cast and, like a format error, counts as not less.
      return isLessThan((ObjectID) oid);
    }
    catch (Exception ex) {
    }
    return false;
  }
  
  public boolean isEmpty() {
    if ((oid.length() == 0) || (oid.equals(".")))
      return true;
    return false;
  }
  
  public boolean isParentOf(IObjectID oid) {
    // Needs exactly one more level and a dot-terminated prefix, so "1.3" is parent of "1.3.6" but
    // not of "1.30".
    if ((oid.size()-1 == size()) && oid.toString().startsWith(this.oid+".")) {
      return true;
    }
    return false;
  }
  
  public boolean isRootOf(IObjectID oid) {
    return oid.toString().startsWith(this.oid+".");
  }
  
  public boolean isDescendantOf(IObjectID oid, int levelDistance) {
    if ((oid.size()+levelDistance == size()) && this.oid.startsWith(oid.toString()+".")) {
      return true;
    }
    return false;
  }

  public boolean isChildOf(IObjectID oid) {
    return isDescendantOf(oid, 1);
  }
  
  public static boolean compare(ObjectID a, ObjectID b) {
    return ObjectIDPredicate.instance.execute(a, b);
  }
  
	/**
	 * Identical text gives 0, otherwise the predicate picks -1 or 1; any other argument type gives
	 * -1.
	 */
	public int compareTo(Object o) {
		if (o instanceof ObjectID) {
      if (oid.equals(((ObjectID)o).oid))
        return 0;
      if (compare(this, (ObjectID)o)) {
				return -1;
      } else {
        return 1;
      }
		} else {
      return -1;
    }
	}
  
  public ObjectID nextPeer() throws ObjectIDFormatException {
    return nextPeer(1);
  }
  
  /**
   * Works on a copy: "1.3.6" with increment 1 gives "1.3.7"; an empty OID throws.
   */
  public ObjectID nextPeer(int increment) throws ObjectIDFormatException {
    needLongArray();
    long[] tmpoid = new long[subIDs.length];
    System.arraycopy(subIDs, 0, tmpoid, 0, subIDs.length);
    tmpoid[subIDs.length-1] += increment;
    return new ObjectID(tmpoid);
  }
  
  /**
   * Digits and dots alone pass without parsing; any other character passes only when a quote is
   * present and the parse succeeds, which also fills the cache.
   */
  public boolean isValid() {
    if ((oid == null) || (oid.trim().length() == 0)) {
      return false;
    }
    for (int i=0; i<oid.length(); i++) {
      if (!Character.isDigit(oid.charAt(i)) && (oid.charAt(i) != '.')) {
        if (oid.indexOf('\'') >= 0) {
          try {
          // check for valid aString syntax
          needLongArray();
          return true;
          }
          catch (ObjectIDFormatException ofe) {
            return false;
          }
        }
        return false;
      }
    }
    return true;
  }
  
  /**
   * First token not beginning with a digit, e.g. "abc" from "1.3.abc.1"; null when all are
   * numeric.
   */
  public String getFirstUnresolvedSubId() {
    StringTokenizer st = new StringTokenizer(oid, ".", false);
    while (st.hasMoreTokens()) {
      String subId = st.nextToken();
      if (subId.length() > 0) {
        if (!Character.isDigit(subId.charAt(0))) {
          return subId;
        }
      }
    }
    return null;
  }
  
  /**
   * Collects leading tokens until Long.parseLong rejects one, so "1.3.abc.1" gives "1.3".
   */
  public ObjectID getValidPrefix() {
    StringTokenizer st = new StringTokenizer(oid, ".", false);
    Vector suboids = new java.util.Vector();
    while (st.hasMoreTokens()) {
      String subId = st.nextToken();
      for (int i=0; i<subId.length(); i++) {
        if (!Character.isDigit(subId.charAt(i))) break;
      }
      try {
        suboids.addElement(new Long(Long.parseLong(subId)));
      }
      catch (NumberFormatException nfe) {
        break;
      }
    }
    long[] prefixOid = new long[suboids.size()];
    for (int i=0; i<prefixOid.length; i++) {
      prefixOid[i] = ((Long)suboids.elementAt(i)).longValue();
    }
    return new ObjectID(prefixOid);
  }
  
  public String toSMI() {
    StringBuffer result = new StringBuffer("{");
    StringTokenizer st = new StringTokenizer(oid, ".", false);
    while (st.hasMoreTokens()) {
      // Each token is padded both sides, so "1.3" becomes "{ 1  3 }".
      result.append(" "+st.nextToken()+" ");
    }
    result.append("}");
    return result.toString();
  }
  
  public String toSMI(String lastObjectName) {
    StringBuffer result = new StringBuffer("{ ");
    result.append(lastObjectName+" ");
    // Keeps only the last sub-identifier: "1.3.6" gives "{ name 6 }".
    result.append(oid.substring(oid.lastIndexOf(".")+1));
    result.append(" }");
    return result.toString();
  }
  
  public String toSMI(MIBRepository rep, int mode, MIBObject parent, String qualifiedName) {
    try {
      needLongArray();
      int parentSize = parent.getOid().size();
      int myLength = (size - parentSize);
      StringBuffer result = new StringBuffer("{ ");
      if (qualifiedName != null) {
        MIBObject.addObjectLink(mode, result, qualifiedName+"."+parent.getName());
      }
      else {
        MIBObject.addObjectLink(mode, result, parent.getName());
      }
      result.append(' ');
      for (int i=size-myLength; i<size; i++) {
        if (i+1 < size) {
          // look up the intermediate object in the repository
          rep.getObjectName(getPrefix(i+1));
        }
        result.append(subIDs[i]);
        result.append(' ');
      }
      result.append('}');
      return result.toString();
    }
    catch (ObjectIDFormatException ofe) {
    }
    return "{ "+oid+" }";
  }
  
  public String toSMI(int mode, MIBObject parent, String qualifiedName) {
    try {
      needLongArray();
      int parentSize = parent.getOid().size();
      int myLength = (size - parentSize);
      StringBuffer result = new StringBuffer("{ ");
      if (qualifiedName != null) {
        MIBObject.addObjectLink(mode, result, qualifiedName+"."+parent.getName());
      }
      else {
        MIBObject.addObjectLink(mode, result, parent.getName());
      }
      result.append(' ');
      for (int i=size-myLength; i<size; i++) {
        result.append(subIDs[i]);
        result.append(' ');
      }
      result.append('}');
      return result.toString();
    }
    catch (ObjectIDFormatException ofe) {
    }
    return "{ "+oid+" }";
  }
  
	public String toString() {
		return oid;
	}
  
	/**
	 * Starts with a letter, has no "--", otherwise letters, digits and single hyphens: "if-Index"
	 * passes, "if--x" and "1abc" fail.
	 */
	public static boolean isIdentifier(String value) {
		if ((value.length() > 0) &&
			Character.isLetter(value.charAt(0)) &&
			(value.indexOf("--") < 0)) {
			char[] chars = value.toCharArray();
			for (int i=1; i<chars.length; i++) {
        // also allow SMIv2 compatible variable names
				if (!Character.isLetterOrDigit(chars[i]) &&
					!((i < chars.length) &&
				      (chars[i] == '-'))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	public static ObjectID asOID(String aString) {
		long[] oid = new long[aString.length()];
		for (int i=0; i<aString.length(); i++) {
			// Each character contributes its low eight bits as one sub-identifier.
			oid[i] = (aString.charAt(i) & 0xFF);
		}
		return new ObjectID(oid);
	}

	public static ObjectID asOID(byte[] aString) {
		long[] oid = new long[aString.length];
		for (int i=0; i<aString.length; i++) {
			oid[i] = (aString[i] & 0xFF);
		}
		return new ObjectID(oid);
	}
  
  public String asString() throws ObjectIDFormatException {
    needLongArray();
    StringBuffer result = new StringBuffer();
    for (int i=0; i<subIDs.length; i++) {
      // Each sub-identifier is cast to a char, keeping its low 16 bits.
      result.append((char) subIDs[i]);
    }
    return result.toString();
  }
  
  public byte[] asByteArray() throws ObjectIDFormatException {
    needLongArray();
    byte[] result = new byte[subIDs.length];
    for (int i=0; i<subIDs.length; i++) {
      // Narrowing keeps only the low eight bits.
      result[i] = (byte) subIDs[i];
    }
    return result;
  }
  
  public int[] asIntArray() throws ObjectIDFormatException {
    needLongArray();
    int[] result = new int[subIDs.length];
    for (int i=0; i<subIDs.length; i++) {
      result[i] = (int) subIDs[i];
    }
    return result;
  }
  
  /**
   * Peers share length and all but the last element, like "1.3.6" and "1.3.9"; equal sizes of 0 or
   * 1 always match, and a parse failure means not peers.
   */
  public boolean isPeerOf(ObjectID oid) {
    if (size() != oid.size()) {
      return false;
    }
    if (size <= 1) {
      return true;
    }
    try {
      needLongArray();
      oid.needLongArray();
    }
    catch (ObjectIDFormatException ofe) {
      return false;
    }
    for (int i=0; i<size-1; i++) {
      if (subIDs[i] != oid.subIDs[i]) {
        return false;
      }
    }
    return true;
  }

  public List getSubIdentifiers() {
    StringTokenizer st = new StringTokenizer(oid, ".");
    List idList = new Vector(st.countTokens()+1);
    while(st.hasMoreTokens()) {
      idList.add(st.nextToken());
    }
    return idList;
  }

  /**
   * Uses the parsed array when cached, else the text after the last dot; null for an empty OID.
   */
  public String getLastSubIdentifier() {
    if (subIDs != null) {
      try {
        return ""+getLastSubID();
      } catch (Exception ex) {
        return null;
      }
    }
    if (size() > 0) {
      return getLastSubID(oid);
    }
    return null;
  }

}
