/*
 * A dialog fragment describing one violation, taking all of its data from the arguments bundle. It
 * titles itself with the article code and shows the article text after passing it through
 * Settings.firstUpperCase. onCreateView also URL-encodes six argument values into an
 * ampersand-separated query string stored in params. Its single button dismisses the dialog, and
 * both dismiss and cancel events are logged.
 */
package ru.obvevia.checker;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.URLEncoder;

public class FinesActionDialog extends DialogFragment implements View.OnClickListener {

    private static final String LOG_TAG = "DEBUG";

    private String test="";
    private String params="";
    private String subParams="";
    private TextView tvKoapText;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the DialogFragment places the returned view in its own dialog
        // window.
        View v=inflater.inflate(R.layout.dialog_fine, null);

        tvKoapText = (TextView) v.findViewById(R.id.koapCode);
        v.findViewById(R.id.btnBack).setOnClickListener(this);

        // Each value is percent-encoded as UTF-8, so spaces and Cyrillic letters survive in a
        // query string. A missing key gives null, URLEncoder.encode throws, and the catch logs the
        // error; params then keeps its initial empty value.
        StringBuilder stringBuilder = new StringBuilder();
        try {
            stringBuilder
                    .append("&postdate=")
                    .append(URLEncoder.encode(getArguments().getString("postdate"), "UTF-8"))
                    .append("&postnum=")
                    .append(URLEncoder.encode(getArguments().getString("postnum"), "UTF-8"))
                    .append("&postsum=")
                    .append(URLEncoder.encode(getArguments().getString("postsum"), "UTF-8"))
                    .append("&divid=")
                    .append(URLEncoder.encode(getArguments().getString("divid"), "UTF-8"))
                    .append("&uin=")
                    .append(URLEncoder.encode(getArguments().getString("uin"), "UTF-8"))
                    .append("&reg=")
                    .append(URLEncoder.encode(getArguments().getString("stsnum"), "UTF-8"));

            params = stringBuilder.toString();

        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        // The title and text are set outside the try, so they still appear when encoding failed.
        getDialog().setTitle("О нарушении ("+getArguments().getString("KoAPcode")+")");
        tvKoapText.setText(Settings.firstUpperCase(getArguments().getString("KoAPtext")));



        return v;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                dismiss();
                break;

            default:
                break;
        }
    }
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d(LOG_TAG, "Dialog: onDismiss");
    }
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Log.d(LOG_TAG, "Dialog: onCancel");
    }
}
