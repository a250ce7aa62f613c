package app.util2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The barcode check that decides whether a scanned number is a product code (EAN-8 to EAN-13). */
public class CardNumberValidatorTest {

    @Test
    public void acceptsCodesWithTheRightCheckDigit() {
        assertTrue(CardNumberValidator.isValid(4006381333931L)); // EAN-13
        assertTrue(CardNumberValidator.isValid(96385074L));      // EAN-8
        assertTrue(CardNumberValidator.isValid(725272730706L));  // UPC-A
        assertTrue(CardNumberValidator.isValid(36000291452L));   // UPC-A 036000291452, its leading 0 lost as a number
    }

    @Test
    public void rejectsAWrongCheckDigitAndLengthsOutsideEightToThirteenDigits() {
        assertFalse(CardNumberValidator.isValid(4006381333932L));
        assertFalse(CardNumberValidator.isValid(1234565L));          // 7 digits, check digit right
        assertFalse(CardNumberValidator.isValid(10000000000007L));   // 14 digits, check digit right
    }
}
