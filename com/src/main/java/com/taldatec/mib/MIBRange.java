package com.taldatec.mib;

import com.taldatec.smi.ext.SMIRange;
import com.taldatec.smiparser.SMI;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * Container class for a MIB Range
 */
public class MIBRange
    implements SMIRange, Serializable,
               Comparable {
    /**
     * Both bounds stay null after the no-argument constructor, so toSMI, equals, compareTo and the
     * value getters throw until the setters have been called.
     */
    protected Long lower = null;
    protected Long upper = null;
    public static final long serialVersionUID = 1000L;

    public MIBRange() {
    }

    /**
     * The bounds are inclusive; a single value v is stored as low == up == v and written out as
     * just that number.
     */
    public MIBRange(long low, long up) {
        lower = new Long(low);
        upper = new Long(up);
    }

    /**
     * Each bound goes through SMI.parseLongConstant, so the text form may be any constant notation
     * that method accepts rather than only decimal.
     */
    public MIBRange(String lower, String upper) {
        this.lower = new Long(SMI.parseLongConstant(lower));
        this.upper = new Long(SMI.parseLongConstant(upper));
    }

    public Long getLower() {
        return lower;
    }

    public Long getUpper() {
        return upper;
    }

    public void setLower(long value) {
        lower = new Long(value);
    }

    public void setUpper(long value) {
        upper = new Long(value);
    }

    public void setLowerValue(long value) {
        lower = new Long(value);
    }

    public void setUpperValue(long value) {
        upper = new Long(value);
    }

    public long getLowerValue() {
        return lower.longValue();
    }

    public long getUpperValue() {
        return upper.longValue();
    }

    public String toSMI(int mode) {
        StringBuffer toSMI = new StringBuffer();
        // When the bounds are equal only one number is written, so the range (5, 5) becomes "5"
        // while (1, 10) becomes "1..10".
        if (lower.equals(upper)) {
            MIBObject.addNum(mode, toSMI, upper.longValue());
        }
        else {
            MIBObject.addNum(mode, toSMI, lower.longValue());
            toSMI.append("..");
            MIBObject.addNum(mode, toSMI, upper.longValue());
        }
        return toSMI.toString();
    }

    public String toString() {
        return toSMI(1);
    }

    /**
     * Both bounds take part in equality, whereas compareTo looks only at the lower bound, so two
     * ranges can compare as 0 without being equal.
     */
    public boolean equals(Object value) {
        if (value instanceof MIBRange) {
            if (lower.equals(((MIBRange)value).lower) &&
                upper.equals(((MIBRange)value).upper)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    public int hashCode() {
        return java.util.Objects.hash(lower, upper);
    }

    /**
     * Normalizes the specified ranges into a set of disjunct (non-overlaping) ranges in src and stores them in dest.
     * @param src a set of ranges
     * @param dest the normalized ranges
     * @return true if the specified ranges were disjunct
     */
    public static boolean normalizeRanges(Vector src, Vector dest) {
        // The result is false as soon as any source range is merged into, or lies inside, a range
        // already in dest.
        boolean ranges_were_disjunct = true;
        for (Iterator it = src.iterator(); it.hasNext(); ) {
            MIBRange v = (MIBRange)it.next();
            boolean disjunct = true;
            // Each source range is checked against every range in dest. The first range it
            // overlaps is widened, and any further overlapped range is merged into that one and
            // removed. For example, with dest holding 1..2 and 5..6, adding 2..5 gives 1..6.
            MIBRange merged = null;
            for (Iterator it2 = dest.iterator(); it2.hasNext(); ) {
                MIBRange r = (MIBRange)it2.next();
                // v is not completely inside r
                if ((r.getLowerValue() > v.getLowerValue()) ||
                    (r.getUpperValue() < v.getUpperValue())) {
                    // do v and r overlap?
                    if ((r.getUpperValue() < v.getLowerValue()) ||
                        (r.getLowerValue() > v.getUpperValue())) {
                        // no, they can co-exists in one ranges vector
                    }
                    else if (merged != null) {
                        merged.setLowerValue(java.lang.Math.min(merged.getLowerValue(),
                            r.getLowerValue()));
                        merged.setUpperValue(java.lang.Math.max(merged.getUpperValue(),
                            r.getUpperValue()));
                        it2.remove();
                    }
                    else {
                        // The range already in dest is widened in place, so a range taken from
                        // dest at the start is changed by this call.
                        r.setLowerValue(java.lang.Math.min(r.getLowerValue(),
                            v.getLowerValue()));
                        r.setUpperValue(java.lang.Math.max(r.getUpperValue(),
                            v.getUpperValue()));
                        merged = r;
                        disjunct = false;
                    }
                }
                else {
                    disjunct = false;
                }
            }
            if (disjunct) {
                // the current range does not overlap any normalized range
                // => add it to the vector of normalized ranges
                dest.add(new MIBRange(v.getLowerValue(), v.getUpperValue()));
            }
            else {
                // the current range overlapped or was contained in a normalized range
                ranges_were_disjunct = false;
            }
        }
        return ranges_were_disjunct;
    }

    /**
     * Compares two ranges vectors.
     * Both vectors are sorted and their ranges are compared pairwise.
     * @param aRanges a vector of MIBRange objects
     * @param bRanges a vector of MIBRange objects
     * @return the result of the first differing range pair, otherwise
     * aRanges.size() - bRanges.size().
     */
    public static int compareRanges(Vector aRanges, Vector bRanges) {
        // An empty vector sorts after a non-empty one, which is the reverse of the size difference
        // returned at the end.
        if ((aRanges.size() == 0) && (bRanges.size() > 0)) {
            return 1;
        }
        if ((aRanges.size() > 0) && (bRanges.size() == 0)) {
            return -1;
        }
        // Both caller vectors are sorted in place by lower bound only, so ranges that share a
        // lower bound keep their incoming order.
        Collections.sort(aRanges);
        Collections.sort(bRanges);
        for (int i=0; i<Math.min(aRanges.size(), bRanges.size()); i++) {
            final MIBRange a = (MIBRange)aRanges.get(i);
            final MIBRange b = (MIBRange)bRanges.get(i);
            // A higher lower bound counts as smaller, but a higher upper bound counts as larger.
            // For example, 5..10 against 1..10 gives -1, and 1..20 against 1..10 gives 1.
            if (a.getLowerValue() > b.getLowerValue()) {
                return -1;
            }
            else if (a.getLowerValue() < b.getLowerValue()) {
                return 1;
            }
            else if (a.getUpperValue() > b.getUpperValue()) {
                return 1;
            }
            else if (a.getUpperValue() < b.getUpperValue()) {
                return -1;
            }
        }
        // Only reached when the shared prefix matches, so the longer vector compares as larger.
        return aRanges.size() - bRanges.size();
    }

    /**
     * Only the lower bound is used for ordering; anything that is not a MIBRange causes a
     * ClassCastException.
     */
    public int compareTo(Object o) {
        MIBRange o2 = (MIBRange)o;
        if (getLowerValue() == o2.getLowerValue()) {
            return 0;
        }
        else {
            if (getLowerValue() > o2.getLowerValue()) {
                return 1;
            }
            else {
                return -1;
            }
        }
    }

}
