/*
 * Shows an agreement text chosen by the host activity's local class name and, when the agree
 * button is pressed, stores currentAgreeVersion in the appSettings preferences under that name
 * plus "AgreeVersion", then removes itself. Hosts other than the four named ones keep the layout's
 * default text and store 0.
 */
package ru.obvevia.checker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class FragmentAgreement extends Fragment {
    private static final String LOG_TAG = "DEBUG";

    private String parentActivityName;
    /**
     * Stays 0 for a host that matches none of the names below.
     */
    int currentAgreeVersion = 0;

    // Ссылка на фрагмент
    private FragmentAgreement fragmentAgreement = this;

    /**
     * Only param1 is put into the arguments; param2 is not stored.
     */
    public static FragmentAgreement newInstance(String param1, String param2) {
        FragmentAgreement fragment = new FragmentAgreement();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        fragment.setArguments(args);
        return fragment;
    }
    public FragmentAgreement() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_agree, container, false);

        TextView bodyText = (TextView) v.findViewById(R.id.textViewAbout);

        // Определяем какое окно вызвало
        parentActivityName = getActivity().getLocalClassName();

        if (parentActivityName.equals("MenuActivity")) {
            bodyText.setText(R.string.textViewAbout);
            // Every branch sets the same constant, so the stored values differ only by preference
            // key.
            currentAgreeVersion = 20160312;
        } else if (parentActivityName.equals("AutoResultActivity")) {
            bodyText.setText(R.string.textViewAboutAuto);
            currentAgreeVersion = 20160312;
        } else if (parentActivityName.equals("DriverResultActivity")) {
            bodyText.setText(R.string.textViewAboutDriver);
            currentAgreeVersion = 20160312;
        } else if (parentActivityName.equals("FinesResultActivity")) {
            bodyText.setText(R.string.textViewAboutFines);
            currentAgreeVersion = 20160312;
        }

        Button button = (Button) v.findViewById(R.id.buttonAgree);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is ignored if the fragment is no longer attached to an activity.
                if (getActivity() != null) {
                    SharedPreferences sPref = getActivity().getSharedPreferences("appSettings",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sPref.edit();
                    ed.putInt(parentActivityName+"AgreeVersion", currentAgreeVersion);
                    // commit writes synchronously before the fragment is removed; its success flag
                    // is not checked.
                    ed.commit();
                    Log.d(LOG_TAG, "Соглашение версии для " + parentActivityName + " " + currentAgreeVersion + " принято.");

                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragmentAgreement).commit();
                }
            }
        });

        return v;
    }

}
