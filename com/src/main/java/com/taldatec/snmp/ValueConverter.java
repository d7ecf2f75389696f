package com.taldatec.snmp;

import com.taldatec.mib.MIBObjectType;
import com.taldatec.mib.MIBRepository;
import com.taldatec.mib.MIBSyntax;
import com.taldatec.mib.ObjectID;
import com.taldatec.smiparser.SMI;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.AssignableFromByteArray;
import org.snmp4j.smi.AssignableFromInteger;
import org.snmp4j.smi.AssignableFromLong;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Opaque;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

/**
 * Converts the values of one MIB object type between SNMP4J variables and text, applying the
 * enumerations and the DISPLAY-HINT of its effective syntax (RFC 2579).
 * <p>
 * The syntax is held as an SMI syntax code, the code space of <code>IndexStruct.baseType</code>:
 * 0 INTEGER (also Integer32), 1 OCTET STRING (also BITS), 2 OBJECT IDENTIFIER, 5 IpAddress,
 * 6 Counter32 (also Counter), 7 Gauge32 (also Gauge, Unsigned32), 8 Counter64, 9 TimeTicks,
 * 10 Opaque, 12 NetworkAddress; -1 stands for an unknown syntax.
 * <p>
 * Display hints may be given as written in the MIB (quoted) or bare, e.g. <code>255a</code>.
 * Integer hints (<code>d</code>, <code>d-2</code>, <code>x</code>, <code>o</code>,
 * <code>b</code>) apply to integer values only and octet hints (<code>255a</code>,
 * <code>1x:</code>, <code>2d-1d-1d,1d:1d:1d.1d</code> ...) to octet strings only; a hint that
 * does not fit the value is ignored. Enumeration labels take precedence over hints.
 */
public class ValueConverter {

  /**
   * The SMI syntax code for each base type name of <code>SMI.SMI_SYNTAX</code>.
   */
  private static final int[] SMI_SYNTAX_CODES = {
      0, 1, 2, 6, 7, 6, 8, 7, 0, 5, 10, 9, 1, 7, 7, 12 };
  private static final int OPAQUE = 10;
  private static final int TIMETICKS = 9;

  private MIBSyntax effectiveSyntax;
  private String displayHint;
  private int smiSyntax = -1;
  private boolean bits;

  /**
   * Creates a converter for an object type.
   * @param objectType
   *    the object type, its syntax is used when no effective syntax is given.
   * @param effectiveSyntax
   *    the effective (base) syntax of the object type with the enumerations and ranges of all
   *    its textual conventions.
   * @param displayHint
   *    the display hint of the effective syntax, quoted or bare, or <code>null</code>.
   */
  public ValueConverter(MIBObjectType objectType, MIBSyntax effectiveSyntax,
                        String displayHint) {
    this.effectiveSyntax =
        ((effectiveSyntax == null) && (objectType != null)) ? objectType.getSyntax() :
            effectiveSyntax;
    if (this.effectiveSyntax != null) {
      smiSyntax = getSmiSyntax(this.effectiveSyntax);
      bits = SMI.SMI_SYNTAX[12].equals(this.effectiveSyntax.getSyntax());
    }
    setDisplayHint(displayHint);
  }

  /**
   * Creates a converter for values of an SNMP4J variable class, without MIB information.
   * @param variableClass
   *    a variable class with a public no-argument constructor, e.g. <code>Counter32.class</code>.
   */
  public ValueConverter(Class<? extends Variable> variableClass) {
    try {
      smiSyntax =
          getSmiSyntax(variableClass.getDeclaredConstructor().newInstance().getSyntax());
    }
    catch (ReflectiveOperationException | RuntimeException ex) {
      smiSyntax = -1;
    }
  }

  /**
   * Creates a converter for an SMI syntax code, without MIB information.
   * @param smiSyntax
   *    an SMI syntax code as returned by {@link #getSmiSyntax(int)}.
   */
  public ValueConverter(int smiSyntax) {
    this.smiSyntax = smiSyntax;
  }

  /**
   * Sets the display hint, replacing the one of the MIB.
   * @param displayHint
   *    a display hint, quoted or bare; <code>null</code> or empty for none.
   */
  public void setDisplayHint(String displayHint) {
    String hint = unquote(displayHint);
    this.displayHint = ((hint == null) || (hint.length() == 0)) ? null : hint;
  }

  /**
   * Gets the effective syntax.
   * @return
   *    the effective syntax or <code>null</code> for a converter without MIB information.
   */
  public MIBSyntax getEffectiveSyntax() {
    return effectiveSyntax;
  }

  /**
   * Gets the SMI syntax code.
   * @return
   *    the SMI syntax code or -1 if the syntax is not known.
   */
  public int getSMISyntax() {
    return smiSyntax;
  }

  /**
   * Converts a variable to a Java value.
   * @param value
   *    a variable of the converter's syntax.
   * @param formatted
   *    if <code>true</code> the value is returned as text with labels and display hint applied;
   *    otherwise as plain Java value: a <code>Long</code> for integer types, a
   *    <code>byte[]</code> for OCTET STRING, BITS and Opaque, the <code>InetAddress</code> of an
   *    IpAddress and the <code>int[]</code> of an OID.
   * @return
   *    the converted value, or <code>null</code> if the variable does not have the converter's
   *    syntax.
   */
  public Object toNative(Variable value, boolean formatted) {
    if (value == null) {
      return null;
    }
    int syntax = getSnmpSyntax(smiSyntax);
    if (syntax == SMIConstants.SYNTAX_NULL) {
      syntax = value.getSyntax();
    }
    else if (value.getSyntax() != syntax) {
      return null;
    }
    switch (syntax) {
      case SMIConstants.SYNTAX_INTEGER:
      case SMIConstants.SYNTAX_COUNTER32:
      case SMIConstants.SYNTAX_GAUGE32:
      case SMIConstants.SYNTAX_TIMETICKS:
      case SMIConstants.SYNTAX_COUNTER64: {
        long l = value.toLong();
        if (!formatted) {
          return l;
        }
        if ((effectiveSyntax != null) && effectiveSyntax.hasEnums()) {
          String label = effectiveSyntax.getLabel(l);
          if (label != null) {
            return label;
          }
        }
        if (displayHint != null) {
          String s = formatLong(l, displayHint);
          if (s != null) {
            return s;
          }
        }
        return value.toString();
      }
      case SMIConstants.SYNTAX_OCTET_STRING:
      case SMIConstants.SYNTAX_OPAQUE: {
        byte[] octets = ((OctetString) value).getValue();
        if (!formatted) {
          return octets;
        }
        if (bits && effectiveSyntax.hasEnums()) {
          return effectiveSyntax.getBitsEnum(octets);
        }
        List<OctetFormat> hint = parseOctetHint(displayHint);
        if (hint != null) {
          return formatOctets(octets, hint);
        }
        return isPrintable(octets) ? new String(octets, StandardCharsets.US_ASCII) :
            ((OctetString) value).toHexString(':');
      }
      case SMIConstants.SYNTAX_IPADDRESS:
        return formatted ? value.toString() : ((IpAddress) value).getInetAddress();
      case SMIConstants.SYNTAX_OBJECT_IDENTIFIER:
        return formatted ? value.toString() : ((OID) value).getValue();
      default:
        return value.toString();
    }
  }

  /**
   * Parses text as a value of the converter's syntax: an enumeration label (also as
   * <code>label(value)</code>) or a number with the display hint applied for integers, the
   * display hint, BITS labels (<code>{a,b}</code>) or the plain characters for octet strings
   * (one octet each if all are at most <code>0xFF</code>, otherwise UTF-8), dotted numbers for
   * IpAddress and OIDs.
   * @param text
   *    the text.
   * @return
   *    the variable or <code>null</code> if the text cannot be parsed.
   */
  public Variable fromString(String text) {
    if (text == null) {
      return null;
    }
    try {
      switch (getSnmpSyntax(smiSyntax)) {
        case SMIConstants.SYNTAX_INTEGER: {
          Long l = parseInteger(text);
          if ((l == null) || (l < Integer.MIN_VALUE) || (l > Integer.MAX_VALUE)) {
            return null;
          }
          return new Integer32(l.intValue());
        }
        case SMIConstants.SYNTAX_COUNTER32:
        case SMIConstants.SYNTAX_GAUGE32:
        case SMIConstants.SYNTAX_TIMETICKS: {
          Long l = parseInteger(text);
          if (l == null) {
            if (smiSyntax != TIMETICKS) {
              return null;
            }
            // the days, hours, minutes and seconds form SNMP4J formats time ticks in
            TimeTicks ticks = new TimeTicks();
            ticks.setValue(text.trim());
            return ticks;
          }
          if ((l < 0) || (l > 0xFFFFFFFFL)) {
            return null;
          }
          switch (getSnmpSyntax(smiSyntax)) {
            case SMIConstants.SYNTAX_COUNTER32:
              return new Counter32(l);
            case SMIConstants.SYNTAX_GAUGE32:
              return new Gauge32(l);
            default:
              return new TimeTicks(l);
          }
        }
        case SMIConstants.SYNTAX_COUNTER64: {
          String hint = integerHint(displayHint);
          if ((hint != null) && !"d".equals(hint)) {
            Long l = parseLong(text, hint);
            return (l == null) ? null : new Counter64(l);
          }
          return new Counter64(Long.parseUnsignedLong(text.trim()));
        }
        case SMIConstants.SYNTAX_OCTET_STRING:
        case SMIConstants.SYNTAX_OPAQUE: {
          byte[] octets;
          List<OctetFormat> hint = parseOctetHint(displayHint);
          if (bits && effectiveSyntax.hasEnums()) {
            octets = effectiveSyntax.getBitsEnum(text);
          }
          else if (hint != null) {
            octets = parseOctets(text, hint);
          }
          else {
            // text of the readers' octets has one character an octet, other text is UTF-8
            octets = text.getBytes(text.chars().allMatch(c -> c <= 0xFF) ?
                StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
          }
          if (octets == null) {
            return null;
          }
          return (smiSyntax == OPAQUE) ? new Opaque(octets) : new OctetString(octets);
        }
        case SMIConstants.SYNTAX_IPADDRESS: {
          String[] parts = text.trim().split("\\.", -1);
          if (parts.length != 4) {
            return null;
          }
          byte[] address = new byte[4];
          for (int i=0; i<4; i++) {
            int b = Integer.parseInt(parts[i]);
            if ((b < 0) || (b > 255)) {
              return null;
            }
            address[i] = (byte)b;
          }
          return new IpAddress(address);
        }
        case SMIConstants.SYNTAX_OBJECT_IDENTIFIER:
          return new OID(text.trim());
        default:
          return null;
      }
    }
    catch (RuntimeException ex) {
      // NumberFormatException and SNMP4J's parse errors
      return null;
    }
  }

  /**
   * Maps an SMI syntax code (also an <code>IndexStruct.baseType</code>) to an SNMP4J syntax.
   * @param smiSyntax
   *    an SMI syntax code (see the class description).
   * @return
   *    one of the {@link SMIConstants} syntax values; <code>SYNTAX_NULL</code> for unknown
   *    codes.
   */
  public static int getSnmpSyntax(int smiSyntax) {
    switch (smiSyntax) {
      case 0: return SMIConstants.SYNTAX_INTEGER;
      case 1: return SMIConstants.SYNTAX_OCTET_STRING;
      case 2: return SMIConstants.SYNTAX_OBJECT_IDENTIFIER;
      case 5:
      case 12: return SMIConstants.SYNTAX_IPADDRESS;
      case 6: return SMIConstants.SYNTAX_COUNTER32;
      case 7: return SMIConstants.SYNTAX_GAUGE32;
      case 8: return SMIConstants.SYNTAX_COUNTER64;
      case 9: return SMIConstants.SYNTAX_TIMETICKS;
      case 10: return SMIConstants.SYNTAX_OPAQUE;
      default: return SMIConstants.SYNTAX_NULL;
    }
  }

  /**
   * Maps an SNMP4J syntax to an SMI syntax code.
   * @param snmpSyntax
   *    one of the {@link SMIConstants} syntax values.
   * @return
   *    the SMI syntax code or -1 if the syntax has none.
   */
  public static int getSmiSyntax(int snmpSyntax) {
    switch (snmpSyntax) {
      case SMIConstants.SYNTAX_INTEGER: return 0;
      case SMIConstants.SYNTAX_OCTET_STRING: return 1;
      case SMIConstants.SYNTAX_OBJECT_IDENTIFIER: return 2;
      case SMIConstants.SYNTAX_IPADDRESS: return 5;
      case SMIConstants.SYNTAX_COUNTER32: return 6;
      case SMIConstants.SYNTAX_GAUGE32: return 7;
      case SMIConstants.SYNTAX_COUNTER64: return 8;
      case SMIConstants.SYNTAX_TIMETICKS: return 9;
      case SMIConstants.SYNTAX_OPAQUE: return 10;
      default: return -1;
    }
  }

  /**
   * Gets the SMI syntax code of a syntax by its base type name.
   * @return the code or -1 if the name is not a base type.
   */
  private static int getSmiSyntax(MIBSyntax syntax) {
    int code = SMI.smiSyntax(syntax.getSyntax());
    return ((code >= 0) && (code < SMI_SYNTAX_CODES.length)) ? SMI_SYNTAX_CODES[code] : -1;
  }

  /**
   * Formats an integer value with an integer display hint: <code>d</code>, <code>d-n</code>
   * (a decimal point before the last n digits), <code>x</code>, <code>o</code> or
   * <code>b</code>.
   * @param value
   *    the value.
   * @param displayHint
   *    the display hint, quoted or bare.
   * @return
   *    the formatted value or <code>null</code> if the hint is not an integer hint.
   */
  public static String formatLong(long value, String displayHint) {
    String hint = integerHint(displayHint);
    if (hint == null) {
      return null;
    }
    switch (hint.charAt(0)) {
      case 'x': return Long.toString(value, 16);
      case 'o': return Long.toString(value, 8);
      case 'b': return Long.toString(value, 2);
      default:
    }
    int decimals = (hint.length() > 2) ? Integer.parseInt(hint.substring(2)) : 0;
    String digits = Long.toString(value);
    if (decimals == 0) {
      return digits;
    }
    String sign = "";
    if (value < 0) {
      sign = "-";
      digits = digits.substring(1);
    }
    StringBuilder buf = new StringBuilder(digits);
    while (buf.length() <= decimals) {
      buf.insert(0, '0');
    }
    buf.insert(buf.length() - decimals, '.');
    return sign + buf;
  }

  /**
   * Gets the DEFVAL of an object type as a variable.
   * @param repository
   *    the repository to resolve the object's syntax and OID values in.
   * @param objectType
   *    the object type.
   * @param effectiveSyntax
   *    the effective syntax of the object type.
   * @return
   *    the default value or <code>null</code> if there is none or it cannot be converted.
   */
  public static Variable getDefaultValue(MIBRepository repository, MIBObjectType objectType,
                                         MIBSyntax effectiveSyntax) {
    if ((objectType == null) || !objectType.hasDefaultValue() ||
        (effectiveSyntax == null)) {
      return null;
    }
    try {
      Object value = MIBObjectType.getDefaultValue(repository, objectType.getSyntax(),
                                                   objectType.getDefaultValue());
      Variable v = AbstractVariable.createFromSyntax(getSnmpSyntax(getSmiSyntax(effectiveSyntax)));
      if ((value instanceof Long) && (v instanceof AssignableFromLong)) {
        ((AssignableFromLong) v).setValue((Long) value);
      }
      else if ((value instanceof Long) && (v instanceof AssignableFromInteger)) {
        ((AssignableFromInteger) v).setValue(((Long) value).intValue());
      }
      else if ((value instanceof byte[]) && (v instanceof AssignableFromByteArray)) {
        ((AssignableFromByteArray) v).setValue((byte[]) value);
      }
      else if ((value instanceof ObjectID) && (v instanceof OID)) {
        ((OID) v).setValue(((ObjectID) value).asIntArray());
      }
      else {
        return null;
      }
      return v;
    }
    catch (Exception ex) {
      // unresolvable names, malformed constants
      return null;
    }
  }

  private Long parseInteger(String text) {
    String s = text.trim();
    if ((effectiveSyntax != null) && effectiveSyntax.hasEnums()) {
      int open = s.indexOf('(');
      if ((open > 0) && s.endsWith(")")) {
        return Long.parseLong(s.substring(open + 1, s.length() - 1).trim());
      }
      int value = effectiveSyntax.getEnumValue(s);
      if (value != Integer.MIN_VALUE) {
        return (long) value;
      }
    }
    String hint = integerHint(displayHint);
    if (hint != null) {
      return parseLong(s, hint);
    }
    try {
      return Long.parseLong(s);
    }
    catch (NumberFormatException ex) {
      return null;
    }
  }

  /**
   * Parses text formatted with an integer hint.
   * @return the value or <code>null</code>.
   */
  private static Long parseLong(String text, String hint) {
    String s = text.trim();
    try {
      switch (hint.charAt(0)) {
        case 'x': return Long.parseLong(s, 16);
        case 'o': return Long.parseLong(s, 8);
        case 'b': return Long.parseLong(s, 2);
        default:
      }
      int decimals = (hint.length() > 2) ? Integer.parseInt(hint.substring(2)) : 0;
      int point = s.indexOf('.');
      if (point < 0) {
        return new BigInteger(s).multiply(BigInteger.TEN.pow(decimals)).longValueExact();
      }
      String fraction = s.substring(point + 1);
      if ((fraction.length() > decimals) || (fraction.indexOf('-') >= 0) ||
          (fraction.indexOf('+') >= 0)) {
        return null;
      }
      StringBuilder digits = new StringBuilder(s.substring(0, point)).append(fraction);
      for (int i=fraction.length(); i<decimals; i++) {
        digits.append('0');
      }
      return new BigInteger(digits.toString()).longValueExact();
    }
    catch (NumberFormatException | ArithmeticException ex) {
      return null;
    }
  }

  /**
   * Returns the unquoted hint if it is an integer hint, otherwise <code>null</code>.
   */
  private static String integerHint(String displayHint) {
    String hint = unquote(displayHint);
    if (hint == null) {
      return null;
    }
    if (hint.equals("x") || hint.equals("o") || hint.equals("b") || hint.equals("d") ||
        hint.matches("d-[0-9]{1,2}")) {
      return hint;
    }
    return null;
  }

  private static String unquote(String s) {
    if (s == null) {
      return null;
    }
    String t = s.trim();
    if ((t.length() >= 2) && (t.charAt(0) == '"') && (t.charAt(t.length() - 1) == '"')) {
      t = t.substring(1, t.length() - 1).trim();
    }
    return t;
  }

  private static boolean isPrintable(byte[] octets) {
    for (byte b : octets) {
      if ((b < 0x20) || (b > 0x7E)) {
        return false;
      }
    }
    return true;
  }

  /**
   * One octet format specification of an octet display hint: an optional repeat indicator
   * '*', the number of octets, the format, an optional separator and, after a repeat
   * indicator, an optional repeat terminator.
   */
  private static final class OctetFormat {
    private boolean repeat;
    private int length;
    private char format;
    private char separator;
    private char terminator;
  }

  /**
   * Parses an octet display hint.
   * @return the specifications or <code>null</code> if the hint is not an octet hint.
   */
  private static List<OctetFormat> parseOctetHint(String hint) {
    if (hint == null) {
      return null;
    }
    List<OctetFormat> specs = new ArrayList<OctetFormat>();
    int i = 0;
    while (i < hint.length()) {
      OctetFormat spec = new OctetFormat();
      if (hint.charAt(i) == '*') {
        spec.repeat = true;
        i++;
      }
      int start = i;
      while ((i < hint.length()) && Character.isDigit(hint.charAt(i))) {
        i++;
      }
      if ((i == start) || (i >= hint.length()) || (i - start > 9) ||
          ("dxoatb".indexOf(hint.charAt(i)) < 0)) {
        return null;
      }
      spec.length = Integer.parseInt(hint.substring(start, i));
      spec.format = hint.charAt(i++);
      if (spec.length == 0) {
        return null;
      }
      if ((i < hint.length()) && isSeparator(hint.charAt(i))) {
        spec.separator = hint.charAt(i++);
        if (spec.repeat && (i < hint.length()) && isSeparator(hint.charAt(i))) {
          spec.terminator = hint.charAt(i++);
        }
      }
      specs.add(spec);
    }
    return specs.isEmpty() ? null : specs;
  }

  private static boolean isSeparator(char c) {
    return (c != '*') && !Character.isDigit(c);
  }

  /**
   * Formats octets as RFC 2579 describes: each specification is applied in turn, the last one
   * until the octets are exhausted. A separator follows every application that is not the last
   * one; the terminator replaces it after the last repetition of a repeated specification.
   */
  private static String formatOctets(byte[] octets, List<OctetFormat> specs) {
    StringBuilder buf = new StringBuilder();
    int pos = 0;
    for (int s = 0; pos < octets.length; s++) {
      OctetFormat spec = specs.get(Math.min(s, specs.size() - 1));
      int repeat = 1;
      if (spec.repeat) {
        repeat = octets[pos++] & 0xFF;
      }
      for (; (repeat > 0) && (pos < octets.length); repeat--) {
        int n = Math.min(spec.length, octets.length - pos);
        byte[] item = new byte[n];
        System.arraycopy(octets, pos, item, 0, n);
        pos += n;
        switch (spec.format) {
          case 'a': buf.append(new String(item, StandardCharsets.ISO_8859_1)); break;
          case 't': buf.append(new String(item, StandardCharsets.UTF_8)); break;
          default:
            String digits = new BigInteger(1, item).toString(radix(spec.format));
            // hexadecimal octets keep two digits each, as in 00:1a
            for (int z = digits.length(); (spec.format == 'x') && (z < 2 * n); z++) {
              buf.append('0');
            }
            buf.append(digits);
        }
        if ((pos < octets.length) && (spec.separator != 0) &&
            !((repeat == 1) && (spec.terminator != 0))) {
          buf.append(spec.separator);
        }
      }
      if ((spec.terminator != 0) && (pos < octets.length)) {
        buf.append(spec.terminator);
      }
    }
    return buf.toString();
  }

  /**
   * Parses text formatted by {@link #formatOctets}.
   * @return the octets or <code>null</code> if the text does not match the hint.
   */
  private static byte[] parseOctets(String text, List<OctetFormat> specs) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int[] pos = { 0 };
    for (int s = 0; pos[0] < text.length(); s++) {
      OctetFormat spec = specs.get(Math.min(s, specs.size() - 1));
      if (spec.repeat) {
        ByteArrayOutputStream group = new ByteArrayOutputStream();
        int count = 0;
        while (pos[0] < text.length()) {
          if ((spec.terminator != 0) && (text.charAt(pos[0]) == spec.terminator)) {
            pos[0]++;
            break;
          }
          if (!parseItem(text, pos, spec, group) || (++count > 255)) {
            return null;
          }
          if ((pos[0] < text.length()) && (spec.separator != 0) &&
              (text.charAt(pos[0]) == spec.separator)) {
            pos[0]++;
          }
          else if ((spec.separator != 0) && (pos[0] < text.length()) &&
                   (text.charAt(pos[0]) != spec.terminator)) {
            return null;
          }
        }
        out.write(count);
        out.write(group.toByteArray(), 0, group.size());
      }
      else {
        if (!parseItem(text, pos, spec, out)) {
          return null;
        }
        if (pos[0] < text.length()) {
          if ((spec.separator != 0) && (text.charAt(pos[0]) == spec.separator)) {
            pos[0]++;
          }
          else if (spec.separator != 0) {
            return null;
          }
        }
      }
    }
    return out.toByteArray();
  }

  /**
   * Parses one application of a format specification at pos[0] and advances pos[0].
   */
  private static boolean parseItem(String text, int[] pos, OctetFormat spec,
                                   ByteArrayOutputStream out) {
    int start = pos[0];
    if (spec.format == 'a') {
      int end = Math.min(text.length(), start + spec.length);
      for (int i = start; i < end; i++) {
        char c = text.charAt(i);
        if (c > 0xFF) {
          return false;
        }
        out.write(c);
      }
      pos[0] = end;
      return end > start;
    }
    if (spec.format == 't') {
      int octets = 0;
      int i = start;
      while (i < text.length()) {
        int cp = text.codePointAt(i);
        int n = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
        if (octets + n > spec.length) {
          break;
        }
        octets += n;
        i += Character.charCount(cp);
      }
      byte[] utf8 = text.substring(start, i).getBytes(StandardCharsets.UTF_8);
      out.write(utf8, 0, utf8.length);
      pos[0] = i;
      return i > start;
    }
    int radix = radix(spec.format);
    int i = start;
    while ((i < text.length()) && (Character.digit(text.charAt(i), radix) >= 0)) {
      i++;
    }
    if (i == start) {
      return false;
    }
    BigInteger value = new BigInteger(text.substring(start, i), radix);
    if (value.bitLength() > 8 * spec.length) {
      return false;
    }
    byte[] b = value.toByteArray();
    for (int k = spec.length; k > 0; k--) {
      int idx = b.length - k;
      out.write((idx >= 0) ? b[idx] : 0);
    }
    pos[0] = i;
    return true;
  }

  private static int radix(char format) {
    switch (format) {
      case 'x': return 16;
      case 'o': return 8;
      case 'b': return 2;
      default: return 10;
    }
  }
}
