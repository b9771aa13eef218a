/*
 * Builds the about dialog: onCreate inflates the layout first, because the two text views only
 * exist after that, then reads each raw resource whole as UTF-8 into its view.
 */
package net.zenretor.afistro;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Shows the about layout with the texts of the raw resources info and legal.
 */
public class AboutDialog extends Dialog {

    public AboutDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        ((TextView) findViewById(R.id.info_text)).setText(readRawText(R.raw.info));
        ((TextView) findViewById(R.id.legal_text)).setText(readRawText(R.raw.legal));
    }

    private String readRawText(int id) {
        InputStream in = getContext().getResources().openRawResource(id);
        // The \A delimiter matches only at the start of input, so one next() returns the entire
        // resource. An empty resource yields no token and gives the empty string. Closing the
        // scanner also closes the resource stream.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return text;
    }
}
