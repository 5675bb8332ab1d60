/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.format;

/** A user's money display settings: fraction digits, currency number and the sign put before. */
public class CurrencyFormat extends NumberFormat {
    private String currencyNumber;
    private String currencySymbols;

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
