/*
 * Shows the fragment_agree layout as a screen of its own; creating the view is all it does.
 */
package ru.obvevia.checker;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen: the about text of the agreement panel, without its button.
 */
public class AboutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_agree);
    }
}
