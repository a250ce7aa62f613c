/*
 * Checks the ScanQuota counters kept in SharedPreferences. Scans use up free ones before paid ones
 * and never drop below zero. A first start grants ten free scans. A week-old restore date tops
 * free scans up to five but leaves a higher count as it is.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The scan limit: free scans first, then paid ones, and the weekly top-up of the free ones. */
@RunWith(RobolectricTestRunner.class)
public class ScanQuotaTest {
    private SharedPreferences prefs;
    private ScanQuota quota;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("quota", Context.MODE_PRIVATE);
        quota = new ScanQuota(prefs);
    }

    @Test
    public void scansUseFreeOnesFirstThenPaidOnesAndNeverGoBelowZero() {
        quota.addFreeScans(1);
        quota.addPaidScans(1);
        // With one free and one paid scan, the first scan takes the free one.
        quota.consumeScan();
        assertEquals(0, quota.getFreeScans());
        assertEquals(1, quota.getPaidScans());
        quota.consumeScan();
        assertFalse(quota.hasScansLeft());
        // A scan with nothing left keeps the paid count at zero instead of going negative.
        quota.consumeScan();
        assertEquals(0, quota.getPaidScans());
    }

    @Test
    public void theFirstStartGivesTenAndANewWeekTopsUpToFiveWithoutLoweringMore() {
        quota.checkWeeklyReset();
        assertEquals(10, quota.getFreeScans());

        // The free count is stored under this key, so writing 2 simulates scans already used since
        // the first start.
        prefs.edit().putInt("limit_scan_free_user_to_5", 2).commit();
        quota.checkWeeklyReset();
        assertEquals("no second top-up the same day", 2, quota.getFreeScans());

        // Moving the stored restore day eight days back makes the next check treat it as a new
        // week.
        prefs.edit().putLong("Last_Restore", LocalDate.now().minusDays(8).toEpochDay()).commit();
        quota.checkWeeklyReset();
        assertEquals(5, quota.getFreeScans());
        assertTrue(quota.hasScansLeft());

        // A free count of 8 is above the weekly level of 5, so the top-up leaves it unchanged.
        prefs.edit().putInt("limit_scan_free_user_to_5", 8)
                .putLong("Last_Restore", LocalDate.now().minusDays(8).toEpochDay()).commit();
        quota.checkWeeklyReset();
        assertEquals(8, quota.getFreeScans());
    }
}
