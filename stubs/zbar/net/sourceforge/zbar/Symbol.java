/*
 * Stand-in for ZBar's Java binding (net.sourceforge.zbar): one decoded code.
 */
package net.sourceforge.zbar;

public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    /** The text the code holds. */
    public String getData() {
        return data;
    }
}
