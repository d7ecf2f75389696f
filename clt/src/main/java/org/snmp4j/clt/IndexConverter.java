/*
 * Turns the sub-identifier groups of a table row's index into SNMP values and readable text.
 * getIndexVariable picks a value class from each index structure's base type, and getIndexString
 * runs those values through one ValueConverter per index and joins the results with dots.
 * getIndexValueConverter builds the converter array from a row's columns in the order the
 * repository lists them.
 */
package org.snmp4j.clt;

import com.taldatec.mib.IndexStruct;
import com.taldatec.mib.MIBObjectType;
import com.taldatec.mib.MIBRepository;
import com.taldatec.mib.MIBTextualConvention;
import com.taldatec.mib.ObjectID;
import com.taldatec.snmp.ValueConverter;

import java.util.Vector;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

public class IndexConverter {

  public static Variable getIndexVariable(IndexStruct indexStruct, ObjectID oid) {
    try {
      // The base type selects the value class; a few codes get a dedicated type, and every other
      // code is kept as an OID.
      switch (indexStruct.baseType) {
        case 0:
          return new Integer32((int)oid.getLastSubID());
        case 1:
          // An octet string with implied or fixed length carries no length sub-identifier, so
          // every sub-identifier is a byte; otherwise the leading length sub-identifier is dropped
          // before the bytes are taken.
          if (indexStruct.impliedLength || (indexStruct.minLength == indexStruct.maxLength)) {
            return new OctetString(oid.asByteArray());
          }
          else {
            oid = oid.getSuffix(oid.size() - 1);
            return new OctetString(oid.asByteArray());
          }
        case 5:
          return new IpAddress(oid.toString());

        case 9:
          return new TimeTicks(oid.getLastSubID());

        case 12:
          // Everything after the first dot becomes the address text, so an OID string 4.10.0.0.1
          // yields the address 10.0.0.1.
          String addrStr = oid.toString();
          return new IpAddress(addrStr.substring(addrStr.indexOf(".") + 1));

        default:
          if (indexStruct.impliedLength || (indexStruct.minLength == indexStruct.maxLength)) {
            // implied or fixed length -> take full oid
            return new OID(oid.toString());
          }
          else {
            // variable length -> strip of first subid
            oid = oid.getSuffix(oid.size() - 1);
            return new OID(oid.toString());
          }
      }
    }
    catch (Exception ex) {
      // Any failure during conversion falls back to the raw index sub-identifiers as an OID, so a
      // value is always returned.
      return new OID(oid.toString());
    }
  }

  public static Variable[] getIndexVariables(IndexStruct[] indexStruct, ObjectID[] indexValue) {
    // Pairs stop at the shorter array; surplus structures or values are ignored.
    int l = Math.min(indexStruct.length, indexValue.length);
    Variable[] vb = new Variable[l];
    for (int i=0; i<l; i++) {
      vb[i] = getIndexVariable(indexStruct[i], indexValue[i]);
    }
    return vb;
  }

  public static String getIndexString(ValueConverter converter, IndexStruct anIndexStruct, ObjectID objectID) {
    Object indexValueStr = converter.toNative(getIndexVariable(anIndexStruct, objectID),true);
    // A converter that cannot render the value yields "?" in its place, so the joined string keeps
    // one part per index.
    if (null == indexValueStr) {
      indexValueStr = "?";
    }
    return indexValueStr.toString();
  }

  public static String getIndexString(ValueConverter[] converters, IndexStruct[] indexStruct,
                                      ObjectID[] indexIDs)
  {
    StringBuffer result = new StringBuffer();
    // Stops at the shortest of the three arrays, and a dot is added only when another element
    // follows: three structures with two IDs give "a.b" with no trailing dot.
    for (int i=0; (i<indexStruct.length) &&
                    (i<indexIDs.length) &&
                    (i<converters.length); i++) {
      result.append(getIndexString(converters[i], indexStruct[i], indexIDs[i]));
      if (i+1 < indexStruct.length &&
          i+1 < indexIDs.length &&
          i+1 < converters.length) {
        result.append(".");
      }
    }
    return result.toString();
  }

  public static ValueConverter[] getIndexValueConverter(MIBRepository repository, MIBObjectType row) {
    // Returns null for a non-table object; otherwise there is one converter per column, each built
    // from the column's effective syntax and display hint.
    if (!row.isTable()) { return null; }
    Vector allCols = repository.getColumnarObjectsOfTable(row, true, false);
    ValueConverter[] converters = new ValueConverter[allCols.size()];

    for (int i=0; i<converters.length; i++) {
      MIBObjectType col = (MIBObjectType)allCols.elementAt(i);
      MIBTextualConvention mibtc = repository.getEffectiveSyntax(col.getSyntax());
      converters[i] =
          new ValueConverter(col, mibtc.getSyntax(), mibtc.getDisplayHint());
    }
    return converters;
  }

}
