package com.adyen.services.payment;

import com.adyen.services.common.Address;
import com.adyen.util.NameValuePair;
import com.adyen.util.Text;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import org.adyen.mvesoap.annotations.Restriction;

/**
 * Represents a credit or debit card.
 *
 */
@XStreamAlias("card")
public class Card implements PaymentDetailsSummary {

    /**
     * The card number.
     */
    @XmlElement(nillable = false)
    @Restriction(maxLength=19, minLength=4)
    private String number;
    /**
     * 3-digit (for MasterCard, Visa) or 4-digit (American Express) code.
     */
    @Restriction(maxLength=20, minLength=1)
    private String cvc;
    /**
     * 2 digits. January is 1, February is 2, etc.
     */
    @XmlElement(nillable = false)
    @Restriction(maxLength=2, minLength=2)
    private String expiryMonth;
    /**
     * Four digits.
     */
    @XmlElement(nillable = false)
    @Restriction(maxLength=4, minLength=4)
    private String expiryYear;
    /**
     * Name as it appears on the card.
     */
    @XmlElement(nillable = false)
    @Restriction(maxLength=50, minLength=1)
    private String holderName;


    /**
     * Only for cards with an issue number.
     */
    @Restriction(maxLength=2, minLength=1)
    private String issueNumber;

    /**
     * Only for cards with a start date.
     */
    @Restriction(maxLength=2, minLength=2)
    private String startMonth;

    /**
     * Only for cards with a start date.
     */
    @Restriction(maxLength=4, minLength=4)
    private String startYear;

    /**
     * Billing address.
     */
    private Address billingAddress;

    /**
     * Card brand, such as "amex", "mc", or "visa".
     */
    private String brand;

    public Card() {
    }

    /**
     * Sets only the five core fields; issue number, start date, billing address and brand stay
     * null.
     */
    public Card(String number, String cvc, String expiryMonth, String expiryYear,
            String holderName) {
        this.number = number;
        this.cvc = cvc;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.holderName = holderName;
    }
    public String getNumber() {
        return number;
    }

    public String getCvc() {
        return cvc;
    }

    public String getHolderName() {
        return holderName;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }

    /**
     * True when any of start year, start month or issue number is set, even to an empty string.
     */
    public boolean switchType() {
        return startYear != null || startMonth != null || issueNumber != null;
    }

    public String getIssueNumber() {
        return issueNumber;
    }
    public String getStartYear() {
        return startYear;
    }
    public String getStartMonth() {
        return startMonth;
    }

    public void setCvc(String cvc) {
        this.cvc = cvc;
    }

    public void setExpiryMonth(String expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public void setExpiryYear(String expiryYear) {
        this.expiryYear = expiryYear;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public void setIssueNumber(String issueNumber) {
        this.issueNumber = issueNumber;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setStartMonth(String startMonth) {
        this.startMonth = startMonth;
    }

    public void setStartYear(String startYear) {
        this.startYear = startYear;
    }

    public Address getBillingAddress() {
        return billingAddress;
    }
    public void setBillingAddress(Address billingAddress) {
        this.billingAddress = billingAddress;
    }

    public String getBrand() {
        return brand;
    }
    public void setBrand(String brand) {
        this.brand = brand;
    }

    @Override
    public List<NameValuePair> createSummary() {
        List<NameValuePair> summary = new ArrayList<NameValuePair>();

        // Only numbers longer than four characters get a masked entry; a null or shorter number
        // leaves card.card_number out of the summary.
        if (number != null && number.length() > 4) {
            StringBuilder sb = new StringBuilder(number.length() -1);
            // Every digit but the last four becomes X, with a space after each fourth X. A
            // 15-digit number gives "XXXX XXXX XXX" plus " " plus the last four, e.g. "XXXX XXXX
            // XXX 1234".
            for (int i = 0; i < number.length() - 4; i++) {
                sb.append('X');
                if (i % 4 == 3) {
                    sb.append(' ');
                }
            }
            summary.add(new NameValuePair("card.card_number", sb.toString() + " " + extractLastFourDigits()));
        }

        // A null expiry field shows as the text "null" here; holderName is added as is, possibly
        // null.
        summary.add(new NameValuePair("card.expiry_date", expiryMonth + "/" + expiryYear));
        summary.add(new NameValuePair("card.card_holder_name", holderName));

        return summary;
    }

    /**
     * Returns null for a null number or one of four characters or fewer; createSummary only calls
     * this after the same check.
     */
    private String extractLastFourDigits() {
        return number != null && number.length() > 4 ? number.substring(number.length() - 4, number.length()) : null;
    }

    /**
     * This method will validate the card object and modify it if necessary to fix simple errors.
     *
     * @return any error String if there was a problem
     */
    public String validateAndNormalise() {
        String s = null;
        // remove non-digit characters from the card number
        number = Text.getDigitsOnly(number);

        // The second pass only strips whitespace, so it leaves a digit-only number unchanged.
        s = validateAndNormaliseWithoutDigitsOnly();

        return s;
    }

    /**
     * This method will validate the card object and modify it if necessary to fix simple errors.
     *
     * @return any error String if there was a problem
     */
    public String validateAndNormaliseWithoutDigitsOnly() {
        // Only space, newline and tab are removed from the number; other separators such as '-'
        // stay.
        String s = null;
        // remove whitespace from the card number
        number = Text.removeChars(number, ' ', '\n', '\t');

        // Checks run in order expiry month, expiry year, start month, start year and return at the
        // first failure. Fields checked before the failing one are already rewritten; later ones
        // are not.
        try {
            //parse the expiry month
            if (expiryMonth == null) {
                return "Expiry month not set";
            }
            int expM = Integer.parseInt(expiryMonth.trim());
            if (expM < 1 || expM > 12) {
                return "Expiry month should be between 1 and 12 inclusive";
            } else {
                // Rewriting drops padding and leading zeros: " 03" becomes "3". The formatExpiry
                // methods bring it back to two characters.
                expiryMonth = String.valueOf(expM);
            }
        } catch (NumberFormatException e) {
            return "Couldn't parse expiry month";
        }
        try {
            //parse the expiry year
            if (expiryYear == null) {
                return "Expiry year not set";
            }
            int expY = Integer.parseInt(expiryYear.trim());
            // Accepts 2000 to 9999; a two-digit year such as "27" is rejected, not expanded.
            if (expY < 2000 || expY > 9999) {
                return "Expiry year should be a 4 digit number greater than 2000";
            } else {
                expiryYear = String.valueOf(expY);
            }
        } catch (NumberFormatException e) {
            return "Couldn't parse expiry year";
        }
        // Start fields are optional. Null or empty values are skipped, and an unparseable value is
        // cleared to null rather than reported. A parsed value that is out of range is still an
        // error.
        if (!Text.isEmptyOrNull(startMonth)) {
            try {
                //parse the start month
                int startM = Integer.parseInt(startMonth.trim());
                if (startM < 1 || startM > 12) {
                    return "Start month should be between 1 and 12 inclusive";
                } else {
                    startMonth = String.valueOf(startM);
                }
            } catch (NumberFormatException e) {
                // this is OK to have it unset
                startMonth = null;
            }
        }
        if (!Text.isEmptyOrNull(startYear)) {
            try {
                //parse the start year
                int startY = Integer.parseInt(startYear.trim());
                // Start year must be 1970 to 9999, a wider range than the expiry year.
                if (startY < 1970 || startY > 9999) {
                    return "Start year should be a 4 digit number greater than 1970";
                } else {
                    startYear = String.valueOf(startY);
                }
            } catch (NumberFormatException e) {
                // this is OK to have it unset
                startYear = null;
            }
        }
        // s is still null here, so reaching this line means every check passed.
        return s;
    }

    @Override
    public String toString() {
        // No card field is ever included in the string form.
        return "Card details can not be printed due to regulations";
    }

    /**
     * Needs non-null fields and a year of at least two characters, or substring throws. Call after
     * validation. For the year "2027", substring(2) gives "27".
     */
    public String formatExpiryDateYYMM() {
        return Text.fixedLength(expiryYear.substring(2), 2, '0', true)
            + Text.fixedLength(expiryMonth, 2, '0', true);
    }

    public String formatExpiryDateMMYY() {
        // Unlike the YYMM form, the month is trimmed before it is brought to two characters.
        return Text.fixedLength(expiryMonth.trim(), 2, '0', true) + Text.fixedLength(expiryYear.substring(2), 2, '0', true);
    }

    public int expiryYYYYMM() throws NumberFormatException {
        // Spaces are removed, the year is fixed to 4 characters and the month to 2, and the joined
        // string is parsed. Non-numeric content throws NumberFormatException.
        return Integer.parseInt(Text.fixedLength(Text.removeChars(expiryYear, ' '), 4, '0', true) + Text.fixedLength(Text.removeChars(expiryMonth, ' '), 2, '0', true));
    }

}
