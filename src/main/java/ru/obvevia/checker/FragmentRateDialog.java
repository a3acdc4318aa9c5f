/*
 * Offers to rate the app from an inflated layout. The "later" link only removes the fragment and
 * leaves showInviteToRate untouched; the rate button sets showInviteToRate to false in appSettings
 * and asks the host MenuActivity to open the store through marketAppRate.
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

public class FragmentRateDialog extends Fragment {
    private static final String LOG_TAG = "DEBUG";

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private Fragment fragmentRateDialog = this;

    public static FragmentRateDialog newInstance(String param1, String param2) {
        FragmentRateDialog fragment = new FragmentRateDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public FragmentRateDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_app_rate, container, false);

        TextView rateLater = (TextView) v.findViewById(R.id.rateLater);
        rateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes only this fragment through the host's support fragment manager; no
                // preference is written.
                getActivity().getSupportFragmentManager().beginTransaction().remove(fragmentRateDialog).commit();
            }
        });

        Button buttonAppRate = (Button) v.findViewById(R.id.buttonAppRate);
        buttonAppRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    SharedPreferences sPref = getActivity().getSharedPreferences("appSettings",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sPref.edit();
                    ed.putBoolean("showInviteToRate", false);
                    ed.commit();

                    // The cast requires the host to be MenuActivity; any other host throws
                    // ClassCastException here. The fragment stays on screen after this click.
                    MenuActivity parentActivity = ((MenuActivity) getActivity());

                    parentActivity.marketAppRate();

                    Log.d(LOG_TAG, "Переход в МаркетПлейс.");
                }
            }
        });

        return v;
    }

}
