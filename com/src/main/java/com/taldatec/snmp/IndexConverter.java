package com.taldatec.snmp;

import com.taldatec.mib.IndexStruct;
import com.taldatec.mib.MIBObjectType;
import com.taldatec.mib.MIBRepository;
import com.taldatec.mib.MIBTextualConvention;
import com.taldatec.mib.ObjectID;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

/**
 * Converts the index part of table instance OIDs into index values and text.
 * <p>
 * The round trip text form quotes string index values: fixed length and IMPLIED strings with
 * the fixed length quote (<code>'</code>), variable length strings with the variable length
 * quote (<code>"</code>). Inside the quotes the quote character is written with its escape
 * sequence and the escape character is doubled; a value starting with <code>#</code> or the
 * escape character gets an escaped escape character in front. A string whose text would not
 * read back to the same octets is written as <code>#</code>, the format code of a
 * {@link StringFormat} and its octets in that format, e.g. <code>"#x01:1f"</code>, unless the
 * index converter does not read its octets, decoded one character an octet (ISO-8859-1) as the
 * readers do, back to the same value: then it is written as sub-identifiers like all other
 * index values.
 */
public class IndexConverter {

  /**
   * The formats for strings that cannot be written as text. The code after <code>#</code>
   * selects the format when the text is read.
   */
  public enum StringFormat {
    /** Strings are written as text in any case. */
    asIs('\0', 0, '\0'),
    hex(':', 16, 'x'),
    decimal('.', 10, 'd'),
    octal(':', 8, 'o'),
    binary(':', 2, 'b');

    private final char delimiter;
    private final int radix;
    private final char code;

    StringFormat(char delimiter, int radix, char code) {
      this.delimiter = delimiter;
      this.radix = radix;
      this.code = code;
    }

    public char getDelimiter() {
      return delimiter;
    }

    public int getRadix() {
      return radix;
    }

    /**
     * Gets the prefix that marks a string in this format.
     * @return
     *    <code>#</code> and the format code, e.g. <code>#x</code>; <code>null</code> for
     *    {@link #asIs}.
     */
    public String getPrefix() {
      return (code == '\0') ? null : "#" + code;
    }

    /**
     * Gets the format of a prefix.
     * @param prefix
     *    <code>#</code> followed by a format code: <code>#x</code>, <code>#d</code>,
     *    <code>#o</code> or <code>#b</code>.
     * @return
     *    the format or <code>null</code> if the prefix is none of those.
     */
    public static StringFormat getFormat(String prefix) {
      for (StringFormat f : values()) {
        if ((f.code != '\0') && ("#" + f.code).equals(prefix)) {
          return f;
        }
      }
      return null;
    }

    /**
     * Gets the format with a radix.
     * @param radix
     *    0 (as is), 16, 10, 8 or 2.
     * @return
     *    the format or <code>null</code> for other values.
     */
    public static StringFormat getFormat(int radix) {
      for (StringFormat f : values()) {
        if (f.radix == radix) {
          return f;
        }
      }
      return null;
    }
  }

  /**
   * Converts the sub-identifiers of one index value to a variable of the index's base type.
   * The length sub-identifier of a variable length value is dropped.
   * @param indexStruct
   *    the index structure.
   * @param oid
   *    the sub-identifiers of the index value.
   * @return
   *    the index value; the sub-identifiers as OID if they do not fit the base type.
   */
  public static Variable getIndexVariable(IndexStruct indexStruct, ObjectID oid) {
    if (oid == null) {
      return null;
    }
    try {
      boolean variableLength =
          !indexStruct.impliedLength && (indexStruct.minLength != indexStruct.maxLength);
      switch (ValueConverter.getSnmpSyntax(indexStruct.baseType)) {
        case SMIConstants.SYNTAX_INTEGER:
          return new Integer32((int)oid.getLastSubID());
        case SMIConstants.SYNTAX_COUNTER32:
          return new Counter32(oid.getLastSubID());
        case SMIConstants.SYNTAX_GAUGE32:
          return new Gauge32(oid.getLastSubID());
        case SMIConstants.SYNTAX_TIMETICKS:
          return new TimeTicks(oid.getLastSubID());
        case SMIConstants.SYNTAX_COUNTER64:
          return new Counter64(oid.getLastSubID());
        case SMIConstants.SYNTAX_IPADDRESS:
          // a NetworkAddress starts with its CHOICE tag
          return new IpAddress(((oid.size() > 4) ? oid.getSuffix(4) : oid).asByteArray());
        case SMIConstants.SYNTAX_OCTET_STRING:
        case SMIConstants.SYNTAX_OPAQUE:
          if (variableLength) {
            oid = oid.getSuffix(oid.size() - 1);
          }
          return new OctetString(oid.asByteArray());
        default:
          if (variableLength) {
            oid = oid.getSuffix(oid.size() - 1);
          }
          return new OID(oid.asIntArray());
      }
    }
    catch (Exception ex) {
      return new OID(oid.toString());
    }
  }

  /**
   * Converts the index values of an instance OID to variables.
   * @param indexStruct
   *    the index structures of the table.
   * @param indexValue
   *    the sub-identifiers of each index value.
   * @return
   *    one variable per index value, as many as the shorter array has elements.
   */
  public static Variable[] getIndexVariables(IndexStruct[] indexStruct, ObjectID[] indexValue) {
    int l = Math.min(indexStruct.length, indexValue.length);
    Variable[] vb = new Variable[l];
    for (int i=0; i<l; i++) {
      vb[i] = getIndexVariable(indexStruct[i], indexValue[i]);
    }
    return vb;
  }

  /**
   * Formats one index value for display.
   * @param converter
   *    the converter of the index object.
   * @param indexStruct
   *    the index structure.
   * @param objectID
   *    the sub-identifiers of the index value.
   * @return
   *    the formatted value or "?" if it cannot be formatted.
   */
  public static String getIndexString(ValueConverter converter, IndexStruct indexStruct,
                                      ObjectID objectID) {
    Object text = converter.toNative(getIndexVariable(indexStruct, objectID), true);
    return (text == null) ? "?" : text.toString();
  }

  /**
   * Formats the index values of an instance OID for display, separated by dots.
   * @param converters
   *    the converters of the index objects.
   * @param indexStruct
   *    the index structures.
   * @param indexIDs
   *    the sub-identifiers of each index value.
   * @return
   *    the index text.
   */
  public static String getIndexString(ValueConverter[] converters, IndexStruct[] indexStruct,
                                      ObjectID[] indexIDs) {
    StringBuilder result = new StringBuilder();
    int n = Math.min(indexStruct.length, Math.min(indexIDs.length, converters.length));
    for (int i=0; i<n; i++) {
      if (i > 0) {
        result.append('.');
      }
      result.append(getIndexString(converters[i], indexStruct[i], indexIDs[i]));
    }
    return result.toString();
  }

  /**
   * Formats the index values of an instance OID so that they can be parsed back (see the class
   * description).
   * @param converters
   *    the converters of the index objects.
   * @param indexStruct
   *    the index structures.
   * @param indexIDs
   *    the sub-identifiers of each index value.
   * @param quote
   *    if <code>false</code> the display form of
   *    {@link #getIndexString(ValueConverter[], IndexStruct[], ObjectID[])} is returned.
   * @param fixedLengthQuote
   *    the quote for fixed length and IMPLIED strings.
   * @param variableLengthQuote
   *    the quote for variable length strings.
   * @param fixedLengthQuoteEscape
   *    the escape sequence for the fixed length quote; its first character is the escape
   *    character.
   * @param variableLengthQuoteEscape
   *    the escape sequence for the variable length quote.
   * @param nonPrintableFormat
   *    the format for strings that cannot be written as text, <code>null</code> for
   *    {@link StringFormat#asIs}.
   * @return
   *    the index text.
   */
  public static String getIndexString(ValueConverter[] converters, IndexStruct[] indexStruct,
                                      ObjectID[] indexIDs, boolean quote,
                                      String fixedLengthQuote, String variableLengthQuote,
                                      String fixedLengthQuoteEscape,
                                      String variableLengthQuoteEscape,
                                      StringFormat nonPrintableFormat) {
    if (!quote) {
      return getIndexString(converters, indexStruct, indexIDs);
    }
    return formatIndexValues(converters, indexStruct, getIndexVariables(indexStruct, indexIDs),
                             fixedLengthQuote, variableLengthQuote, fixedLengthQuoteEscape,
                             variableLengthQuoteEscape, nonPrintableFormat);
  }

  /**
   * Formats index values given as variables like
   * {@link #getIndexString(ValueConverter[], IndexStruct[], ObjectID[], boolean, String, String,
   * String, String, StringFormat)}.
   * @param repository
   *    the repository the table is loaded in.
   * @param entry
   *    the table entry whose INDEX clause describes the values.
   * @param indexValues
   *    the index values in the order of the INDEX clause.
   * @param quote
   *    if <code>false</code> the values are formatted for display.
   * @param fixedLengthQuote
   *    the quote for fixed length and IMPLIED strings.
   * @param variableLengthQuote
   *    the quote for variable length strings.
   * @param fixedLengthQuoteEscape
   *    the escape sequence for the fixed length quote.
   * @param variableLengthQuoteEscape
   *    the escape sequence for the variable length quote.
   * @param nonPrintableFormat
   *    the format for strings that cannot be written as text.
   * @return
   *    the index text or <code>null</code> if the entry is not a table entry with a resolvable
   *    index.
   */
  public static String getIndexValueString(MIBRepository repository, MIBObjectType entry,
                                           Variable[] indexValues, boolean quote,
                                           String fixedLengthQuote, String variableLengthQuote,
                                           String fixedLengthQuoteEscape,
                                           String variableLengthQuoteEscape,
                                           StringFormat nonPrintableFormat) {
    ValueConverter[] converters = getIndexValueConverter(repository, entry);
    if ((converters == null) || !entry.hasIndexPart()) {
      return null;
    }
    IndexStruct[] indexStruct = entry.getIndexPart().getIndexStruct(repository);
    if (indexStruct == null) {
      return null;
    }
    if (!quote) {
      StringBuilder result = new StringBuilder();
      int n = Math.min(indexStruct.length, Math.min(indexValues.length, converters.length));
      for (int i=0; i<n; i++) {
        Object text = converters[i].toNative(indexValues[i], true);
        result.append((i > 0) ? "." : "").append((text == null) ? "?" : text);
      }
      return result.toString();
    }
    return formatIndexValues(converters, indexStruct, indexValues,
                             fixedLengthQuote, variableLengthQuote, fixedLengthQuoteEscape,
                             variableLengthQuoteEscape, nonPrintableFormat);
  }

  /**
   * Creates the converters of the index objects of a table entry.
   * @param repository
   *    the repository the table is loaded in.
   * @param row
   *    the table entry.
   * @return
   *    one converter per index object, or <code>null</code> if the object is not a table
   *    entry.
   */
  public static ValueConverter[] getIndexValueConverter(MIBRepository repository,
                                                        MIBObjectType row) {
    if (!row.isTable()) {
      return null;
    }
    Vector<? extends MIBObjectType> columns =
        repository.getColumnarObjectsOfTable(row, true, false);
    ValueConverter[] converters = new ValueConverter[columns.size()];
    for (int i=0; i<converters.length; i++) {
      MIBObjectType column = columns.elementAt(i);
      MIBTextualConvention tc = repository.getEffectiveSyntax(column.getSyntax());
      converters[i] = new ValueConverter(column, tc.getSyntax(), tc.getDisplayHint());
    }
    return converters;
  }

  private static String formatIndexValues(ValueConverter[] converters,
                                          IndexStruct[] indexStruct, Variable[] values,
                                          String fixedLengthQuote, String variableLengthQuote,
                                          String fixedLengthQuoteEscape,
                                          String variableLengthQuoteEscape,
                                          StringFormat nonPrintableFormat) {
    StringBuilder result = new StringBuilder();
    int n = Math.min(indexStruct.length, Math.min(values.length, converters.length));
    for (int i=0; (i<n) && (values[i] != null); i++) {
      if (i > 0) {
        result.append('.');
      }
      Variable v = values[i];
      boolean fixed = (indexStruct[i] == null) || indexStruct[i].impliedLength ||
          (indexStruct[i].minLength == indexStruct[i].maxLength);
      if (v.getSyntax() != SMIConstants.SYNTAX_OCTET_STRING) {
        result.append(v.toSubIndex(fixed));
        continue;
      }
      String q = fixed ? fixedLengthQuote : variableLengthQuote;
      String escape = fixed ? fixedLengthQuoteEscape : variableLengthQuoteEscape;
      OctetString os = (OctetString) v;
      Object text = converters[i].toNative(v, true);
      String s = (text == null) ? null : text.toString();
      boolean asText = (s != null) && isPrintable(s) && v.equals(converters[i].fromString(s));
      if (!asText && !v.equals(converters[i].fromString(
          new String(os.getValue(), StandardCharsets.ISO_8859_1)))) {
        // the readers pass decoded octets on as a String the converter would not read back
        result.append(v.toSubIndex(fixed));
        continue;
      }
      result.append(q);
      if (!asText && (nonPrintableFormat != null) && (nonPrintableFormat.getPrefix() != null)) {
        result.append(nonPrintableFormat.getPrefix());
        result.append(os.toString(nonPrintableFormat.getDelimiter(),
                                  nonPrintableFormat.getRadix()));
      }
      else {
        if ((s == null) || !asText) {
          s = new String(os.getValue(), StandardCharsets.ISO_8859_1);
        }
        result.append(escape(s, q, escape));
      }
      result.append(q);
    }
    return result.toString();
  }

  /**
   * Escapes the quote and the escape character in a quoted string and protects a leading
   * <code>#</code> or escape character.
   */
  private static String escape(String s, String quote, String quoteEscape) {
    char escapeChar = ((quoteEscape != null) && (quoteEscape.length() > 1)) ?
        quoteEscape.charAt(0) : '\\';
    if (quoteEscape == null) {
      quoteEscape = escapeChar + quote;
    }
    StringBuilder buf = new StringBuilder(s.length() + 4);
    if ((s.length() > 1) && ((s.charAt(0) == '#') || (s.charAt(0) == escapeChar))) {
      buf.append(escapeChar).append(escapeChar);
    }
    for (int i=0; i<s.length(); i++) {
      char c = s.charAt(i);
      if ((quote != null) && quote.indexOf(c) >= 0) {
        buf.append(quoteEscape);
      }
      else if (c == escapeChar) {
        buf.append(escapeChar).append(escapeChar);
      }
      else {
        buf.append(c);
      }
    }
    return buf.toString();
  }

  private static boolean isPrintable(String s) {
    for (int i=0; i<s.length(); i++) {
      char c = s.charAt(i);
      if ((c < 0x20) || (c > 0x7E)) {
        return false;
      }
    }
    return true;
  }
}
