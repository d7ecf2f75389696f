package com.taldatec.mib;

import com.taldatec.smi.IEnum;
import com.taldatec.smi.IRange;
import com.taldatec.smi.ISyntax;
import com.taldatec.smi.ext.SMIEnum;
import com.taldatec.smi.ext.SMISyntax;
import com.taldatec.smiparser.SMI;
import com.taldatec.smiparser.SMIRange;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This is helper class for MIBObject to handle syntax, ranges and enums
 * of an OBJECT-TYPE definition.
 *
 */

public class MIBSyntax implements SMISyntax, Serializable {

	/**
	 * Serial version UID
	 */
	public static final long serialVersionUID = 1000L;

	/** The type name. */
	protected String syntax;
	
	/** The type. */
	protected int type;
	
	/** The ranges. */
	protected Vector<MIBRange> ranges = null;
	
	/** The enums. */
	protected Vector<MIBEnum> enums = null;
	
	/** identifier for a user object. can be used by tool to store data */
	public transient Object userObject;

	/**
	 * Instantiates a new empty MIB syntax.
	 */
    public MIBSyntax()
    {
    	syntax = null;
    	type = 0;
    }

	/**
	 * Instantiates a new MIB syntax with a syntax and a type.
	 *
	 * @param syntax the syntax
	 * @param type the type
	 */
    public MIBSyntax(String syntax, int type)
    {
    	this.syntax = syntax;
    	this.type = type;
    }

    /**
     * Instantiates a new MIB syntax based on an SMI syntax.
     *
     * @param syntax the syntax
     */
    public MIBSyntax(ISyntax syntax)
    {
        this.syntax = syntax.getSyntax();
        type = syntax.getType();
        if (syntax.hasEnums()) {
            setEnums((MIBEnum[])syntax.getEnums());
        }
        if (syntax.hasRanges()) {
            setRanges((MIBRange[])syntax.getRanges());
        }
    }

    /**
     * {@inheritDoc}
     */
    public final String getSyntax()
    {
        return syntax;
    }

    /**
     * Sets the syntax attribute.
     *
     * @param syntax the syntax
     */
    public final void setSyntax(String syntax)
    {
        this.syntax = syntax;
    }

    /**
     * {@inheritDoc}
     */
    public final int getType()
    {
        return type;
    }

    /**
     * Sets the type.
     *
     * @param type the new type
     */
    public final void setType (int type)
    {
        this.type = type;
    }

    /**
     * {@inheritDoc}
     */
    public final boolean hasRanges()
    {
    	if (ranges != null && ranges.size() > 0) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }

    /**
     * Adds a new MIB range.
     * 
     * @param range the range
     */
    public final void addRange(MIBRange range)
    {
        if (ranges == null) {
            ranges = new Vector<MIBRange>(5);
        }
        ranges.addElement(range);
    }

    /**
     * {@inheritDoc}
     */
    public IRange[] getRanges() {
        if (ranges == null) {
            return null;
        }
        MIBRange[] r = new MIBRange[ranges.size()];
        ranges.copyInto(r);
        return r;
    }

    /**
     * Sets the Ranges.
     *
     * @param ranges the new ranges
     */
    public void setRanges(MIBRange[] ranges) {
        this.ranges = MIBRepository.buildVector(ranges);
    }

    /**
     * Sets the ranges.
     *
     * @param ranges the new ranges
     */
    public void setRanges(SMIRange[] ranges) {
        Vector<MIBRange> r = new Vector<MIBRange>();
        for (SMIRange smir : ranges) {
            r.add(new MIBRange(smir.getLower(), smir.getUpper()));
        }
        this.ranges = r;
    }

    /**
     * Sets the ranges vector.
     *
     * @param ranges Vector
     */
    final public void setRangesVector(Vector<MIBRange> ranges)
    {
    	this.ranges = ranges;
    }

    /**
     * Gets the ranges vector.
     *
     * @return Vector
     */
    final public Vector<MIBRange> getRangesVector()
    {
    	return ranges;
    }

	/**
	 * Checks if is range is already defined.
	 */
	final public boolean containsRange(MIBRange range)
	{
		if (!hasRanges()) {
			return false;
		}
		return ranges.contains(range);
	}


    /**
     * Check for restrictive range value.
     * 
     * @param r the MIBRange
     * @return true if a defined range covers the given range or the given
     * range does not span all defined ranges.
     */
    final public boolean isRestrictiveRange(MIBRange r)
    {
        // Without ranges any range counts as restrictive.
        if (!hasRanges()) {
            return true;
        }
        // Starts min and max at the opposite extremes so the first range always replaces them.
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        MIBRange gr;
        for (Enumeration<MIBRange> en=ranges.elements(); en.hasMoreElements();) {
            gr = en.nextElement();
            // A defined range that covers r fully makes r restrictive at once.
            if ((gr.getLowerValue() <= r.getLowerValue()) &&
                (gr.getUpperValue() >= r.getUpperValue()) ) {
                return true;
            }
            if (gr.getLowerValue() < min) {
            	min = gr.getLowerValue();
            }
            if (gr.getUpperValue() > max) {
            	max = gr.getUpperValue();
            }
        }
        // Otherwise r is restrictive only if it does not reach from the overall minimum to the
        // overall maximum of all defined ranges; e.g. with 0..10 and 20..30, r = 0..30 is not
        // restrictive but 1..30 is.
        if ((r.getLowerValue() > min) ||
            (r.getUpperValue() < max) ) {
            return true;
        }
        return false;
    }

    /**
     * Check whether the range restrictions are restrictive or a subset of
     * a given set of range restrictions.
     *
     * @param restr a Vector
     * @return true if all range restrictions are restrictive or a subset of
     * the given set of range restrictions. 
     */
    final public boolean isRestrictiveOrSubset(Vector restr)
    {
    	if (!hasRanges()) {
    		return true;
    	}
    	// With own ranges but no given restrictions the result is false.
    	if (restr == null) {
    		return false;
    	}
    	// Normalizes a copy, so the ranges of this syntax stay unchanged.
    	Vector r1 = (Vector)ranges.clone();
    	Vector r2 = new Vector(r1.size()+1);
    	Vector r3 = new Vector(restr.size()+1);
    	MIBRange.normalizeRanges(r1, r2);
    	MIBRange.normalizeRanges(restr, r3);
    	// A compare result of zero or more counts as restrictive or a subset.
    	if (MIBRange.compareRanges(r2, r3) >= 0) {
    		return true;
    	}
    	return false;
    }

    /**
     * Gets the minimum enum.
     *
     * @return the minimum enum
     */
    final public long getMinOfEnums()
    {
    	if (!hasEnums()) {
    		// Without enums the result is Long.MIN_VALUE, the same sentinel getMaxOfEnums returns.
    		return Long.MIN_VALUE;
    	}
        long min = Long.MAX_VALUE;
        MIBEnum me;
        for (Enumeration<MIBEnum> en=enums.elements(); en.hasMoreElements();) {
        	me = en.nextElement();
            if (me.getLongValue() < min) {
            	min = me.getLongValue();
            }
        }
        return min;
    }

    /**
     * Gets the maximum enum.
     *
     * @return the maximum enum
     */
    final public long getMaxOfEnums()
    {
    	if (!hasEnums()) {
    		// Returns Long.MIN_VALUE when empty, so callers can test for a negative value before
    		// sizing from it.
    		return Long.MIN_VALUE;
    	}
        long max = Long.MIN_VALUE;
        MIBEnum me;
        for (Enumeration<MIBEnum> en=enums.elements(); en.hasMoreElements();) {
        	me = en.nextElement();
            if (me.getLongValue() > max) {
            	max = me.getLongValue();
            }
        }
        return max;
    }

    /**
     * Gets the minimum range of a range definition.
     *
     * @return the minimum range
     */
    final public long getMinOfRanges()
    {
    	if (!hasRanges()) {
    		// Without ranges the minimum is Long.MIN_VALUE and the maximum Long.MAX_VALUE, meaning
    		// unbounded.
    		return Long.MIN_VALUE;
    	}
        long min = Long.MAX_VALUE;
        MIBRange mr;
        for (Enumeration<MIBRange> en=ranges.elements(); en.hasMoreElements();) {
        	mr = en.nextElement();
            if (mr.getLowerValue() < min) {
            	min = mr.getLowerValue();
            }
        }
        return min;
    }

    /**
     * Gets the maximum range of a range definition.
     *
     * @return the maximum range
     */
    final public long getMaxOfRanges()
    {
    	if (!hasRanges()) {
    		return Long.MAX_VALUE;
    	}
        long max = Long.MIN_VALUE;
        MIBRange mr;
        for (Enumeration<MIBRange> en=ranges.elements(); en.hasMoreElements();) {
        	mr = en.nextElement();
            if (mr.getUpperValue() > max) {
            	max = mr.getUpperValue();
            }
        }
        return max;
    }

    /**
     * Checks if value is in range.
     *
     * @param value the value
     * @return true, if successful
     */
    public boolean isIncludedInRanges(long value) {
        if (hasRanges()) {
            for (MIBRange range : ranges) {
                if ((value >= range.getLowerValue()) &&
                    (value <= range.getUpperValue())) {
                    return true;
                }
            }
            return false;
        }
        // A syntax without ranges admits every value.
        return true;
    }

    /**
	 * {@inheritDoc}
	 */
	final public boolean hasEnums()
	{
		if (enums != null && enums.size() > 0) {
			return true;
		}
		else {
			return false;
		}
	}

    /**
     * Adds a new MIBEnum.
     *
     * @param me the enum to add
     */
    final public void addEnum(MIBEnum me)
    {
        if (enums == null) {
            enums = new Vector<MIBEnum>(5);
        }
        enums.addElement(me);
    }

    /**
     * Gets the maximum length of an SMI enum label.
     *
     * @return the maximum enum label length
     */
    public int getMaxEnumLabelLength() {
        int length = 0;
        MIBEnum me;
        // Throws NullPointerException when no enum was ever set; labels that are null are skipped.
        for (MIBEnum mibEnum : enums) {
            me = mibEnum;
            if (me.getLabel() != null &&
            		me.getLabel().length() > length) {
            	length = me.getLabel().length();
            }
        }
        return length;
    }

    /**
     * Gets the minimum length of an SMI enum label.
     *
     * @return the min enum label length
     */
    public int getMinEnumLabelLength() {
        // Returns Integer.MAX_VALUE when the enums list is empty or all labels are null.
        int length = Integer.MAX_VALUE;
        MIBEnum me;
        for (MIBEnum mibEnum : enums) {
            me = mibEnum;
            if (me.getLabel() != null &&
            		me.getLabel().length() < length) {
            	length = me.getLabel().length();
            }
        }
        return length;
    }

    /**
	 * {@inheritDoc}
	 */
	public IEnum[] getEnums()
	{
		if (enums == null) {
			return null;
		}
		MIBEnum[] e = new MIBEnum[enums.size()];
		enums.copyInto(e);
		return e;
	}

	/**
	 * Sets the enums.
	 *
	 * @param enums the new enums
	 */
	final public void setEnums(MIBEnum[] enums)
	{
        this.enums = MIBRepository.buildVector(enums);
	}

    /**
     * Sets the enums.
     *
     * @param enums the new enums
     */
    final public void setEnums(SMIEnum[] enums)
    {
        Vector<MIBEnum> e = new Vector<MIBEnum>();
        for (SMIEnum smie : enums) {
            e.add(new MIBEnum(smie));
        }
        this.enums = e;
    }

    /**
     * Sets the enums vector.
     *
     * @param enums Vector
     */
    final public void setEnumsVector(Vector<MIBEnum> enums)
    {
    	this.enums = enums;
    }

    /**
     * Gets the enums vector.
     *
     * @return Vector
     */
    final public Vector<MIBEnum> getEnumsVector()
    {
    	return enums;
    }

    /**
     * Get BIT enum value.
     *
     * @param enum_str String
     * @return bits on/off setting in bytes
     */
    public byte[] getBitsEnum(String enum_str)
    {
    	// Braces, commas and blanks all separate tokens, so "{a, b}" and "a b" give the same
    	// labels.
    	StringTokenizer st = new StringTokenizer(enum_str, "{}, ");
        long maxEnum = getMaxOfEnums();
    	// The array holds one byte per 8 enum values up to the largest one, e.g. a max enum of 9
    	// gives 2 bytes; with no enums getMaxOfEnums returns Long.MIN_VALUE and the array starts
    	// empty.
    	byte[] bits = new byte[ (maxEnum >= 0) ? ((int)(maxEnum/8))+1 : 0];
    	while (st.hasMoreTokens()) {
            String e = st.nextToken();
            MIBEnum me;
            boolean found = false;
            for (Enumeration<MIBEnum> en=enums.elements(); en.hasMoreElements();) {
            	me = en.nextElement();
                if (me.getLabel().equals(e)) {
                	found = true;
                    try {
                        int enumBitNum = (int)Long.parseLong(me.getValue());
                        // Grows the array when an enum value lies beyond the current length,
                        // keeping the bits already set.
                        if (enumBitNum/8 >= bits.length) {
                        	byte[] oldBits = bits;
                        	bits = new byte[(enumBitNum/8)+1];
                        	System.arraycopy(oldBits, 0, bits, 0, oldBits.length);
                        }
                        // Bits are numbered from the most significant bit of each byte, so bit 0
                        // is 0x80 of the first byte and bit 9 is 0x40 of the second.
                        bits[enumBitNum/8] |= (1 << (7-(enumBitNum%8)));
                    }
                    catch (NumberFormatException nfex) {
                    }
                    break;
                }
            }
            if (!found) {
            	// Any token without a matching label makes the whole result null, not a partial
            	// bit set.
            	return null;
            }
        }
    	return bits;
    }

    /**
     * Returns the BITS value from the bits enum sequence as a set
     * {n elements } where n elements are the labels of set bits.
     * 
     * @param enums bytes with bits set
     * @return String bit string literal
     */
    public String getBitsEnum(byte[] enums)
    {
    	StringBuffer b = new StringBuffer(50);
    	b.append('{');
    	boolean addComma = false;
    	for (int i=0; i<(enums.length << 3); i++) {
    		// Reads bits in the same order getBitsEnum(String) writes them: most significant bit
    		// first within each byte.
    		boolean isSet = (enums[i/8] & (1 << (7-(i%8)))) > 0;
    		if (isSet) {
    			String label = getLabel(i);
    			if (addComma) {
    				b.append(',');
    			}
    			else {
    				addComma = true;
    			}
    			if (label != null) {
    				b.append(label);
    			}
    			else {
    				// A set bit without an enum label is written as its bit number.
    				b.append(i);
    			}
    		}
    	}
    	b.append('}');
    	return b.toString();
    }

    /**
     * Gets the enum value.
     *
     * @param label String
     * @return int
     */
	final public int getEnumValue(String label)
	{
        MIBEnum me;
		for (Enumeration<MIBEnum> en=enums.elements(); en.hasMoreElements();) {
			me = en.nextElement();
			// Matches either the label or the enum's string form; the value must parse as an int.
			if (me.getLabel().equals(label) ||
					me.toString().equals(label)) {
				return Integer.parseInt(me.getValue());
			}
		}
		// Integer.MIN_VALUE marks a label that is not found.
		return Integer.MIN_VALUE;
	}

	/**
     * Gets the enum.
     *
     * @param label label of enum definition
     * @return enum value for the given enum label
     */
    public String getEnum(String label) {
        MIBEnum me;
        // For the syntax at SMI_SYNTAX[12] the label is a bit set literal and the result is each
        // byte as "\x" plus two lower case hex digits, e.g. bits 0 and 9 give "\x80\x40".
        if (syntax.equals(SMI.SMI_SYNTAX[12])) {
            byte[] bits = getBitsEnum(label);
            if (bits == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : bits) {
                StringBuilder s = new StringBuilder(Integer.toHexString(b&0xFF));
                // Pads single hex digits with a leading zero; the bound is read again each pass,
                // so at most one zero is inserted.
                for (int j=0; j<2-s.length(); j++) {
                    s.insert(0, "0");
                }
                sb.append("\\x").append(s);
            }
            return sb.toString();
        }
        else {
            for (Enumeration<MIBEnum> en = enums.elements(); en.hasMoreElements();) {
                me = en.nextElement();
                if (me.getLabel().equals(label)) {
                    return me.getValue();
                }
            }
            return null;
        }
    }

    /**
     * Gets the enum label.
     *
     * @param value the enum value
     * @return label String label for the given enum value
     */
    final public String getLabel(long value)
    {
    	MIBEnum e = getEnum(value);
    	if (e == null) {
    		return null;
    	}
        return e.getLabel();
    }

    /**
     * Gets the enum.
     *
     * @param value the enum value
     * @return MIBEnum
     */
    final public MIBEnum getEnum(long value)
    {
        MIBEnum me;
        // Returns the first enum with this value; a value used twice yields only the first match.
        for (Enumeration<MIBEnum> en=enums.elements(); en.hasMoreElements();) {
            me = en.nextElement();
            if (me.getLongValue() == value) {
                return me;
            }
        }
    	return null;
    }

	/**
	 * Returns the SMIv2 equivalent of the syntax identifier.
	 *
	 * @return syntax as defined in SMI v2
	 */
	final protected String getSMIv2Syntax()
	{
		// The syntax at SMI_SYNTAX[0] maps to SMI_SYNTAX[8] only when it has no enums; with enums
		// it is kept.
		if (syntax.equals(SMI.SMI_SYNTAX[0]) &&
			!hasEnums()) {
			return SMI.SMI_SYNTAX[8];
		}
		if (syntax.equals(SMI.SMI_SYNTAX[3])) {
			return SMI.SMI_SYNTAX[5];
		}
		if (syntax.equals(SMI.SMI_SYNTAX[4])) {
			return SMI.SMI_SYNTAX[7];
		}
		return syntax;
	}

	/**
	 * Prints the MIBSyntax to a string using the SMI format.
	 *
	 * @param format int
	 * @param r a MIBRepository used to resolve syntax identifiers.
	 *        This field can be <code>null</code>.
	 * @param compareWith the MIBSyntax to compare this instance with, so both
	 *        ASN.1 structures are formatted non redundantly or <code>null</code>
	 *        of no compare MIBSyntax is known.
	 * @param lineSeparator String to be used for line feeds.
	 * @return the SMI representation of this syntax
	 */
   public String toSMI(int format, MIBRepository r,
                             MIBSyntax compareWith,
                             String lineSeparator)
   {
      StringBuffer b = new StringBuffer();
      String compareWithSyntax = compareWith == null ? null : compareWith.syntax;
      switch (type) {
	      case 0:
	      case 1:
	      case 3:
	         // Format 8 writes the SMIv2 name of the syntax instead of the plain or linked name.
	         if (format == 8) {
	        	 b.append(getSMIv2Syntax());
	         }
	         else {
	            if (r != null) {
	               if (r.getObject(syntax) != null) {
	                  MIBObject.addObjectLink(format, b,
		                                      syntax, compareWithSyntax);
	               }
	               else {
	                  MIBObject.addString(format, b,
			                              syntax, compareWithSyntax);
	               }
	            }
	            else {
	               MIBObject.addString(format, b,
		                               syntax, compareWithSyntax);
	            }
	         }
	         if ((((format & 1) > 0) ||
	            ((format & 2) > 0)) &&
	             hasRanges()) {
	            // SYNTAX SIZE ( ranges )
	            boolean lengthSyntax = false;
	            MIBSyntax s = null;
	            if (r != null) {
	               // Resolves a textual convention to its base syntax so SIZE is chosen by the
	               // base type; falls back to this syntax.
	               s = r.resolveTC(syntax);
	            }
	            if (s == null) {
	               s = this;
	            }

	            // length restricted base types need a SIZE clause
	            if (s.syntax.equals(SMI.SMI_SYNTAX[1]) ||
	                s.syntax.equals(SMI.SMI_SYNTAX[10]) ||
	                s.syntax.equals(SMI.SMI_SYNTAX[12])) {
	               lengthSyntax = true;
	               b.append(" (");
	               MIBObject.addKeyWord(format, b, "SIZE");
	            }
	            b.append(" (");
	            MIBRange compareRange;
	            Enumeration<MIBRange> compareRanges = null;
	            if (compareWith != null) {
	               if (compareWith.hasRanges()) {
	                  compareRanges = compareWith.ranges.elements();
	               }
	               else {
	                  // An empty compare list makes every range differ from the compared syntax.
	                  compareRanges = (new Vector<MIBRange>()).elements();
	               }
	            }
	            for (Enumeration<MIBRange> en=ranges.elements();
	            	 en.hasMoreElements();) {
	               compareRange = null;
	               if (compareRanges != null) {
	                  if (compareRanges.hasMoreElements()) {
	                     compareRange = compareRanges.nextElement();
	                  }
	                  else {
	                     // When the compared syntax has fewer ranges, the rest are compared
	                     // against an empty range 0..-1 so they show as different.
	                     compareRange = new MIBRange(0, -1);
	                  }
	               }
	               MIBObject.addString(format, b,
                           (en.nextElement()).toSMI(format),
                           compareRange == null ? null : compareRange.toSMI(format));
	               if (en.hasMoreElements()) {
	                  b.append(" | ");
	               }
	            }
	            b.append(")");
	            if (lengthSyntax) {
	               b.append(")");
	            }
	         }
	         break;
	      case 2:
	        MIBObject.addKeyWord(format, b, "SEQUENCE OF ");
	        MIBObject.addString(format, b,
	                            syntax, compareWithSyntax);
	        break;
      }
      if (hasEnums()) {
         b.append(" {");
         b.append(lineSeparator);
         b.append("\t\t\t");
         Iterator<MIBEnum> compareEnums = null;
         if (compareWith != null) {
            if (compareWith.hasEnums()) {
               compareEnums = compareWith.enums.iterator();
            }
            else {
               // An empty iterator, unlike null, marks all enums as differing from the compared
               // syntax.
               compareEnums = Collections.emptyIterator();
            }
         }
         toSMIEnums(format, lineSeparator, b, compareEnums, enums);
         b.append("}");
      }
      b.append(lineSeparator);
	  return b.toString();
   }

    /**
     * Appends the SMI representation of the given enums to a buffer.
     *
     * @param format the format
     * @param lineSeparator the line separator
     * @param buf the buf
     * @param compareEnums the compare enums
     * @param o the enums to format
     */
    public static void toSMIEnums(final int format, String lineSeparator, StringBuffer buf, Iterator<MIBEnum> compareEnums, List<MIBEnum> o) {
        MIBEnum me;
        MIBEnum compareEnum;
        int l = MIBObject.getMaxLength(o.iterator());
        for (Iterator<MIBEnum> en = o.iterator(); en.hasNext(); ) {
            compareEnum = null;
            if (compareEnums != null) {
                if (compareEnums.hasNext()) {
                    compareEnum = compareEnums.next();
                }
                else {
                    // Missing compared enums are matched against an empty label with value 0.
                    compareEnum = new MIBEnum("", "0");
                }
            }
            me = en.next();
            MIBObject.addString(format, buf, me.toSMI(format), compareEnum == null ? null : compareEnum.toSMI(format));
            String comment;
            if (me.hasComment()) {
                if (en.hasNext()) {
                    buf.append(",");
                }
                // Pads each comment to start after the longest enum text, so comments line up in
                // one column.
                buf.append(MIBObject.space(l - me.toString().length() + 1));
                String file_comment = me.getComment();
                comment = me.getComment();
                String rest_comment = null;
                int p = comment.indexOf("\n");
                if (p >= 0) {
                    comment = comment.substring(0, p);
                    // The rest starts at the first newline, so it begins with "\n".
                    rest_comment = file_comment.substring(p);
                }
                MIBObject.addComment(format, buf, "\t" + comment, lineSeparator);
                if (rest_comment != null) {
                    // Newlines are returned as tokens too; only the text between them is written,
                    // each on its own indented line.
                    StringTokenizer st = new StringTokenizer(rest_comment, "\n", true);
                    while (st.hasMoreTokens()) {
                        comment = st.nextToken();
                        // Skips the newline tokens themselves.
                        if ("\n".indexOf(comment) < 0) {
                            // Format bit 2 uses a plain "\n" here instead of lineSeparator.
                            if ((format & 2) > 0) {
                                buf.append("\n");
                            }
                            else {
								buf.append(lineSeparator);
                            }
                            buf.append("\t\t\t\t").append(MIBObject.space(l));
                            MIBObject.addComment(format, buf, comment, lineSeparator);
                        }
                    }
                }
                buf.append(lineSeparator);
                buf.append("\t\t\t");
            }
            else if (en.hasNext()) {
                buf.append(",");
                buf.append(lineSeparator);
                buf.append("\t\t\t");
            }
            else {
                // The last enum without a comment is followed by a space before the closing brace.
                buf.append(' ');
            }
        }
    }

	/**
	 * Check whether this syntax is a valid restriction of the provided syntax.
	 * Both syntax
	 * must not necessarily be native data type syntax but can be textual
	 * conventions too.
	 *
	 * @param mr a MIB repository to resolve syntax identifiers
	 * @param that the MIBSyntax to be compared against this syntax
	 * @return boolean true if this syntax is the same shortage of the
	 * 					provided syntax or of one of its ancestor syntax
	 *                 is the shortage of the provided syntax.
	 */
	public boolean isRestrictiveSyntax(MIBRepository mr, MIBSyntax that)
	{
		MIBTextualConvention parent =
				mr.getEffectiveSyntax(this);
		MIBTextualConvention tc =
				mr.getEffectiveSyntax(that);
		// Fails if the base syntax differs, or the effective syntax of this has enums or ranges
		// that that lacks.
		if (!tc.getSyntax().getSyntax().equals(parent.getSyntax().getSyntax()) ||
			(tc.getSyntax().hasEnums() != parent.getSyntax().hasEnums() &&
			  parent.getSyntax().hasEnums()) ||
			(tc.getSyntax().hasRanges() != parent.getSyntax().hasRanges() &&
			  parent.getSyntax().hasRanges())) {
			return false;
		}
		if (that.hasRanges()) {
			MIBRange mr1;
			for (int i=0; i<that.getRangesVector().size(); i++) {
				mr1 = that.getRangesVector().get(i);
				if (!parent.getSyntax().isRestrictiveRange(mr1)) {
					return false;
				}
			}
		}
		else if (that.hasEnums()) {
			if (!parent.getSyntax().hasEnums()) {
				return false;
			}
			// A restriction cannot list more enums than the parent, and each value must exist in
			// the parent.
			if (that.getEnumsVector().size() > parent.getSyntax().getEnumsVector().size()) {
				return false;
			}
			MIBEnum me1;
			for (Iterator<MIBEnum> en = that.getEnumsVector().iterator(); en.hasNext(); ) {
				me1 = en.next();
				if (parent.getSyntax().getEnum(me1.getLongValue()) == null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Check whether this syntax is a valid restriction of the textual
	 * convention it refers to. This method will only check this syntax.
	 *
	 * @param mr a MIB repository to resolve syntax identifiers
	 * @return boolean true if this syntax is the same shortage of the
	 * 					provided syntax.
	 */
   public boolean isRestrictiveSyntax(MIBRepository mr)
   {
	   // Only type 3 is checked against a textual convention; other types always pass.
	   if (getType() != 3) {
	 	 return true;
	   }
	   MIBObject o = mr.getObject(getSyntax());
	   if ((o == null) ||
		   !(o instanceof MIBTextualConvention)) {
		 // An unknown syntax name, or one that is not a textual convention, is not a valid
		 // restriction.
		 return false;
	   }
	   MIBTextualConvention parent = (MIBTextualConvention)o;
	   if (hasRanges()) {
		 if (!parent.getSyntax().isRestrictiveOrSubset(getRangesVector())) {
		   return false;
		 }
	   }
	   if (hasEnums()) {
		   // Enums are only checked when the parent has enums.
		   if (parent.getSyntax().hasEnums()) {
			   if (getEnumsVector().size() > parent.getSyntax().getEnumsVector().size()) {
				   return false;
			   }
			   MIBEnum me;
			   for (Iterator<MIBEnum> en = getEnumsVector().iterator(); en.hasNext(); ) {
				   me = en.next();
				   // search parent enum that has the same enum value
				   me = parent.getSyntax().getEnum(me.getLongValue());
				   if (me == null) {
					   return false;
				   }
			   }
		   }
	   }
	   return true;
   }

   /**
    * Two MIBSyntax instances equal if their syntax, type, ranges and enums
    * compare equal.
    * @param o the MIBSyntax to compare with this instance
    * @return boolean <code>class != null &amp;&amp; syntax.equals(class.syntax) 
    * 		&amp;&amp; type == class.type &amp;&amp; enums.equals(class.enums) 
    * 		&amp;&amp; ranges.equals(class.ranges) </code>
    */
   public boolean equals(Object o)
   {
	   if (!(o instanceof MIBSyntax)) {
		   return false;
	   }
	   MIBSyntax c = (MIBSyntax)o;
	   if (!MIBObject.saveCompare(syntax, c.syntax) ||
		   (type != c.type) ||
		   !MIBObject.saveCompare(enums, c.enums) ||
		   !MIBObject.saveCompare(ranges, c.ranges))
	   {
		   return false;
	   }
	   return true;
   }
   
	/**
	 * Returns the hash code of the syntax identifier.
	 *
	 * @return int
	 */
	public int hashCode() {
	    // Uses only the syntax name, which is consistent with equals since equal objects have
	    // equal names; a null syntax throws here.
	    return syntax.hashCode();
	}

    /**
     * This method sets common identifiers after deserializing.
     * @param in deserialization stream
     * @throws IOException on input error
     * @throws ClassNotFoundException if a deserialized class has not been
     * found
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Replaces the read syntax name with the shared common identifier from SMI.
        syntax  = SMI.getCommonIdentifier(syntax);
    }
}
