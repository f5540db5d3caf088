/*
 * Tests DateUtils parsing and formatting in GMT and China time, its handling of empty and
 * malformed input, and the helpers that follow the default time zone.
 */
package vpn.flashapp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import java.util.Date;
import java.util.TimeZone;

public class DateUtilsTest {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Captured at construction and restored after each test, because
     * secondsAndMonthsUseTheDefaultZone changes the JVM-wide default.
     */
    private final TimeZone saved = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void parsesAndFormatsInGmtAndChinaTime() throws Exception {
        // 1704164645000 is 2024-01-02 03:04:05 in GMT. The same text read as China time is an
        // instant 8 hours earlier.
        assertEquals(1704164645000L, DateUtils.parseGMTDate("2024-01-02 03:04:05", FORMAT).getTime());
        assertEquals(1704164645000L - 8 * 3600 * 1000L,
                DateUtils.parseChinaDate("2024-01-02 03:04:05", FORMAT).getTime());
        assertEquals("2024-01-02 03:04:05", DateUtils.formatGMTDate(new Date(1704164645000L), FORMAT));
        // Formatting in China time adds 8 hours, so 03:04:05 GMT prints as 11:04:05.
        assertEquals("2024-01-02 11:04:05", DateUtils.formatChinaDate(new Date(1704164645000L), FORMAT));
    }

    @Test
    public void emptyInputGivesNothingAndBadInputFails() throws Exception {
        // Empty or null text parses to null, and a null date formats as "".
        assertNull(DateUtils.parseGMTDate("", FORMAT));
        assertNull(DateUtils.parseChinaDate(null, FORMAT));
        assertEquals("", DateUtils.formatGMTDate(null, FORMAT));
        assertEquals("", DateUtils.formatChinaDate(null, FORMAT));
        try {
            DateUtils.parseGMTDate("yesterday", FORMAT);
            fail();
        } catch (Exception e) {
            // Text that does not match the pattern throws, and the message must quote the input as
            // shown.
            assertEquals("Unexpected format(yesterday) returned", e.getMessage());
        }
        // A month written with a dash instead of 年 and 月 gives null.
        assertNull(DateUtils.getMinMaxTimestampForMonth("2024-02"));
    }

    @Test
    public void secondsAndMonthsUseTheDefaultZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        // The argument is a count of seconds, so "1" is one second after the epoch in the GMT
        // default zone.
        assertEquals("1970年01月01日00时00分01秒", DateUtils.getStrTime("1"));
        // February 2024 has 29 days.
        assertArrayEquals(new String[] {"1706745600000", "1709164800000"},
                DateUtils.getMinMaxTimestampForMonth("2024年2月"));
    }
}
