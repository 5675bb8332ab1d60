/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.format;

/** A user's money display: a number display with the currency's sign in front. */
public class CurrencyFormatObject extends NumberFormatObject {
    private String currencyNumber;
    private String currencySymbols;

    public CurrencyFormatObject() {
        setMinimumFractionDigits(2);
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getCurrencySymbols() {
        return currencySymbols;
    }

    public void setCurrencySymbols(String currencySymbols) {
        this.currencySymbols = currencySymbols;
    }
}
