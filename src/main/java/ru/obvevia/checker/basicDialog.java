package ru.obvevia.checker;

import android.app.DialogFragment;

/**
 * Plain dialog kept by DriverMainActivity; it is created there and not shown.
 */
public class basicDialog extends DialogFragment {
}
