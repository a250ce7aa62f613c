/*
 * Counts a user's remaining scans in SharedPreferences as two balances, free and paid, plus the
 * date of the last weekly restore. checkWeeklyReset should run before reading balances so that a
 * new week's free scans are granted. consumeScan spends free scans before paid ones, and
 * hasScansLeft and getTotalScans add the two together.
 */
package app.ui;

import android.content.SharedPreferences;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

public final class ScanQuota {
    private SharedPreferences sharedPreferences;
    private final String freeLimitKey;
    private final String paidScanKey;
    private final String lastRestoreKey;
    /**
     * The weekly floor: a reset raises free scans to at least this many.
     */
    private int degreesFreeFirstUser;

    public ScanQuota(SharedPreferences iPreferences) {
        freeLimitKey = "limit_scan_free_user_to_5";
        paidScanKey = "paidScan";
        sharedPreferences = iPreferences;
        lastRestoreKey = "Last_Restore";
        degreesFreeFirstUser = 5;
    }

      private void resetWeeklyScans() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(lastRestoreKey, LocalDate.now().toEpochDay());
        // A reset never lowers the balance: 2 free scans become 5, while 8 stay 8.
        editor.putInt(freeLimitKey, Math.max(getFreeScans(), degreesFreeFirstUser));
        editor.apply();
    }

    public final void addFreeScans(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(freeLimitKey, getFreeScans() + count);
        editor.apply();
    }

    public final void addPaidScans(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int total = getPaidScans() + count;
        // Writes under the same key that paidScanKey holds.
        editor.putInt("paidScan", total);
        editor.apply();
    }

    public final boolean hasScansLeft() {
        return getTotalScans() > 0;
    }

    public final int getFreeScans() {
        return sharedPreferences.getInt(freeLimitKey, 0);
    }

    public final int getPaidScans() {
        return sharedPreferences.getInt(paidScanKey, 0);
    }

    /**
     * next() is strictly after today, so this gives "7" on a Monday and "1" on a Sunday.
     */
    public final String getDaysUntilNextWeek() {
        LocalDate today = LocalDate.now();
        LocalDate nextMonday = today.with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        return String.valueOf(ChronoUnit.DAYS.between(today, nextMonday));
    }

    /**
     * No stored date (0) counts as a first run: the reset brings 0 up to 5, then 5 more are added,
     * giving 10. On other days, the Monday before the last restore is compared with the Monday
     * before today. For example, a restore on a Tuesday and a check on the next week's Wednesday
     * are 7 days apart, so a reset happens.
     */
    public final void checkWeeklyReset() {
        DayOfWeek resetDay = DayOfWeek.MONDAY;
        LocalDate now = LocalDate.now();
        LocalDate previousResetDate = now.with(TemporalAdjusters.previous(resetDay));
        long lastRestoreEpoch = sharedPreferences.getLong(lastRestoreKey, 0L);
        LocalDate lastRestoreDate = LocalDate.ofEpochDay(lastRestoreEpoch);
        LocalDate lastRestoreWeekStart = lastRestoreDate.with(TemporalAdjusters.previous(resetDay));
        DayOfWeek nowDay = now.getDayOfWeek();
        if (lastRestoreEpoch == 0L) {
            resetWeeklyScans();
            addFreeScans(5);
        } else if (nowDay == resetDay) {
            long daysSinceRestore = ChronoUnit.DAYS.between(lastRestoreDate, now);
            if (daysSinceRestore > 0L) {
                resetWeeklyScans();
            }
        } else {
            long daysSinceWeekStart = ChronoUnit.DAYS.between(lastRestoreWeekStart, previousResetDate);
            if (daysSinceWeekStart > 0L) {
                resetWeeklyScans();
            }
        }
    }

    /**
     * Free scans are spent first, and paid scans only once free scans reach 0. Both balances are
     * clamped at 0, so consuming with nothing left changes nothing.
     */
    public final void consumeScan() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (getFreeScans() > 0) {
            int newFreeScans = getFreeScans() - 1;
            editor.putInt(freeLimitKey, Math.max(newFreeScans, 0)).apply();
        } else {
            int newPaidScans = getPaidScans() - 1;
            editor.putInt(paidScanKey, Math.max(newPaidScans, 0)).apply();
        }
    }

    /**
     * previous() is strictly before today, so on a Saturday this stores the Saturday one week
     * earlier.
     */
    public final void setLastRestoreToSaturday() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        LocalDate previousSaturday = LocalDate.now().with(TemporalAdjusters.previous(DayOfWeek.SATURDAY));
        editor.putLong(lastRestoreKey, previousSaturday.toEpochDay());
        editor.apply();
    }

    public final int getTotalScans() {
        return getFreeScans() + getPaidScans();
    }

}
