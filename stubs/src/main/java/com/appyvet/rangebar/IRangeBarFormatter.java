// Stand-in for the com.appyvet rangebar library, which is not served; written from its callers.
package com.appyvet.rangebar;

/**
 * Turns a pin value (the tick index as a string) into the text shown for it.
 */
public interface IRangeBarFormatter {
    String format(String value);
}
