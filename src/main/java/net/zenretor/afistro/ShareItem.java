/*
 * Immutable pair of a label and a drawable resource id; the adapter needs nothing beyond toString.
 */
package net.zenretor.afistro;

/**
 * An entry of the share dialog: the text that the dialog's ArrayAdapter shows, through
 * toString, and the drawable drawn beside it.
 */
public class ShareItem {
    public final String text;
    public final int icon;

    public ShareItem(String text, int icon) {
        this.text = text;
        this.icon = icon;
    }

    @Override
    public String toString() {
        return text;
    }
}
