/*
 * Formats a byte count as short text, scaled to the largest unit that keeps the number at 1 or
 * more.
 */
package com.galdatro.infrastructure;

import java.util.Locale;

public class StringHelper {

    /**
     * A byte count in the largest unit that keeps it at 1 or more: with si, units of 1000 (kB,
     * MB, ...), else of 1024 (KiB, MiB, ...). For example 1500000 with si gives "1.5 MB".
     */
    public static String toReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // With bytes at or above unit, exp is at least 1; for 1500000 with si,
        // ln(1500000)/ln(1000) is about 2.06, so exp is 2, charAt(1) picks 'M' and 1500000 / 1000²
        // prints as 1.5.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
