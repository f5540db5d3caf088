package vpn.flashapp.vpn.android.flashid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Runs in a time zone where it is just past noon, so the windows do not depend on the clock. */
public class NetworkLockTest {

    private final TimeZone saved = TimeZone.getDefault();
    private final NetworkLock lock = NetworkLock.getInstance();
    private int today;

    @Before
    public void setUp() {
        // Milliseconds since UTC midnight. Offsetting by noon minus that puts local time at 12:00;
        // for example, at 03:00 UTC the offset is +9 h.
        int msOfDay = (int) (System.currentTimeMillis() % (24 * 3600 * 1000L));
        TimeZone.setDefault(new SimpleTimeZone(12 * 3600 * 1000 - msOfDay, "noon"));
        // DAY_OF_WEEK is 1 for Sunday, so today runs 0..6 with Sunday as 0.
        today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    }

    @After
    public void tearDown() {
        // The lock is the shared getInstance object, so it is closed after each test to keep state
        // from leaking into the next one.
        lock.closeLock();
        TimeZone.setDefault(saved);
    }

    /** The cycle number that locks on the given day (0 Sunday .. 6 Saturday). */
    private static int cycleOf(int day) {
        // Cycle 1 locks every day and 2 Monday to Friday; 3..8 are Monday to Saturday and 9 is
        // Sunday.
        return day == 0 ? 9 : day + 2;
    }

    @Test
    public void locksInsideTheDailyWindowUntilClosed() {
        lock.setLockTime(11, 0, 13, 0, 1);
        assertTrue(lock.isLock());
        lock.closeLock();
        assertFalse(lock.isLock());
        lock.setLockTime(13, 0, 14, 0, 1);
        assertFalse(lock.isLock());
    }

    @Test
    public void weeklyCyclesLockOnTheirDayOnly() {
        lock.setLockTime(11, 0, 13, 0, cycleOf(today));
        assertTrue(lock.isLock());
        lock.setLockTime(11, 0, 13, 0, cycleOf((today + 1) % 7));
        assertFalse(lock.isLock());
        lock.setLockTime(11, 0, 13, 0, 2);
        assertEquals(today >= 1 && today <= 5, lock.isLock());
    }

    @Test
    public void windowPastMidnightBelongsToTheDayItStarts() {
        // An end before the start runs past midnight. 11:00 to 10:00 covers noon, but 13:00 to
        // 11:30 does not.
        lock.setLockTime(11, 0, 10, 0, 1);
        assertTrue(lock.isLock());
        lock.setLockTime(13, 0, 11, 30, 1);
        assertFalse(lock.isLock());
        // Noon is before the end of a window that began the day before.
        lock.setLockTime(13, 0, 12, 30, cycleOf((today + 6) % 7));
        assertTrue(lock.isLock());
        lock.setLockTime(13, 0, 12, 30, cycleOf(today));
        assertFalse(lock.isLock());
    }
}
