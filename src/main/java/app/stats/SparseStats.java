/*
 * Summarizes a histogram stored as key-to-count pairs. summarize adds up the counts of the first
 * SparseIntArray into a Counts with the total and the sums for keys above 16 and above 700.
 * Counts.subtract gives the field-wise difference of two such results.
 */
package app.stats;

import android.util.SparseIntArray;

public abstract class SparseStats {
   public static class Counts {
      int total;
      int aboveSixteen;
      int aboveSevenHundred;
      public Counts(int t, int over16, int over700){
         this.total = t;
         this.aboveSixteen = over16;
         this.aboveSevenHundred = over700;
      }

      /**
       * Each field is subtracted on its own with no clamping, so a result can be negative when c
       * holds more.
       */
      public Counts subtract(Counts c) {
         int totalResult = total - c.getTotal();
         int aboveSixteenResult = aboveSixteen - c.getAboveSixteen();
         int aboveSevenHundredResult = aboveSevenHundred - c.getAboveSevenHundred();
         return new Counts(totalResult, aboveSixteenResult, aboveSevenHundredResult);
      }

      public int getAboveSevenHundred() {
         return aboveSevenHundred;
      }

      public int getAboveSixteen() {
         return aboveSixteen;
      }

      public int getTotal() {
         return total;
      }
   }

   // Only the first array is read: its values are summed, and also summed separately
   // for keys above 16 and above 700.
   public static Counts summarize(SparseIntArray[] coordinates) {
      int total = 0;
      int aboveSixteen = 0;
      int aboveSevenHundred = 0;

      // A null array or null first element yields all zeros; an empty array throws on
      // coordinates[0].
      if (coordinates != null && coordinates[0] != null) {
         SparseIntArray baseline = coordinates[0];
         for (int i = 0; i < baseline.size(); i++) {
            int value = baseline.keyAt(i);
            int count = baseline.valueAt(i);
            total += count;
            // Key 800 with count 3 adds 3 to all three sums, while key 16 counts only toward total
            // since both tests are strict.
            if (value > 700) {
               aboveSevenHundred += count;
            }
            if (value > 16) {
               aboveSixteen += count;
            }
         }
      }

      return new Counts(total, aboveSixteen, aboveSevenHundred);
   }
}
