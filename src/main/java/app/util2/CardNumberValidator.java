package app.util2;

/**
 * Range check for example: 10,000,000 is the smallest 8-digit number and 9,999,999,999,999 the
 * largest 13-digit one.
 */
public abstract class CardNumberValidator {

    /**
     * Checks that the number has 8 to 13 digits and a matching check digit.
     */
    public static boolean isValid(long cardNumber) {
        if (cardNumber < 10000000L) return false;
        if (cardNumber > 9999999999999L) return false;
        return passesLuhnCheck(cardNumber);
    }

    /**
     * Check digit test with digits weighted alternately 3 and 1 from the right.
     * @param cardNumber to be checked, its last digit being the check digit.
     * @return      true if the check digit matches.
     */
    private static boolean passesLuhnCheck(long cardNumber) {
        int checkDigit = (int)(cardNumber % 10L);
        cardNumber /= 10L;
        int sum = 0;
        while (cardNumber != 0) {
            // Example for 12345670: check digit 0. From the right, 7*3+6+5*3+4+3*3+2+1*3 = 60, and
            // 60+0 is a multiple of 10.
            sum += 3 * (int)(cardNumber % 10L);
            cardNumber /= 10L;
            sum += cardNumber % 10L;
            cardNumber /= 10L;
        }
        return (sum + checkDigit) % 10 == 0;
    }
}
