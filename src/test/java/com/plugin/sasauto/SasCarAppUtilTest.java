/*
 * Checks getParts splitting and the timestamp helpers with fixed inputs.
 */
package com.plugin.sasauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class SasCarAppUtilTest {

    @Test
    public void getPartsSplitsIntoAtMostThreeRows() {
        assertEquals(Collections.singletonList("the cat sat on the"), SasCarAppUtil.getParts("the cat sat on the"));

        // Each row here is 65 characters, one a followed by 32 " a"; two such rows fill the first
        // two parts and "a b a b" becomes the third.
        final String row = "a" + " a".repeat(32);
        assertEquals(Arrays.asList(row, row, "a b a b"), SasCarAppUtil.getParts(row + " " + row + " a b a b"));

        final String sixtyAs = "a".repeat(60);
        // The 60 a's and " bb" fit together in 63 characters, and "cc" starts a second part.
        assertEquals(Arrays.asList(sixtyAs + " bb", "cc"), SasCarAppUtil.getParts(sixtyAs + " bb cc"));
    }

    @Test
    public void missingOrUnparseableTimestampBecomesTheCurrentTime() {
        assertEquals("21:05:00 07-03-2024", SasCarAppUtil.getFormattedDate("3/7/2024 09:05:00 PM"));
        // Null and unparseable input both fall back to the current time, bounded by clock readings
        // taken around the call.
        for (final String date : new String[]{null, "yesterday"}) {
            final long before = System.currentTimeMillis();
            final long timestamp = SasCarAppUtil.getTimestampFromDate(date);
            assertTrue(before <= timestamp && timestamp <= System.currentTimeMillis());
        }
    }
}
