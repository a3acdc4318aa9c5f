/*
 * Supplies CheckResultActivity with the licence check: number and issue date as request fields and
 * as the 'number от date' title, one row per decision, and the driver counter.
 */
package ru.obvevia.checker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Результат проверки водительского удостоверения: решения о лишении права управления
 */
public class DriverResultActivity extends CheckResultActivity {

    /**
     * Both keys must match the extras the driver form sends, or both request fields are null.
     */
    private static final String I_NUM = "ru.obvevia.checker.DOCNUM";
    private static final String I_DATE = "ru.obvevia.checker.DOCDATE";

    @Override
    Map<String, Object> requestParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("docnum", getIntent().getStringExtra(I_NUM));
        params.put("docdate", getIntent().getStringExtra(I_DATE));
        return params;
    }

    @Override
    String requestTitle() {
        return getIntent().getStringExtra(I_NUM) + " от " + getIntent().getStringExtra(I_DATE);
    }

    @Override
    String[] recordText(JSONObject decision) {
        // The first line fills driverDecision with the converted date and Srok, giving for example
        // '01.06.2015, срок 18 мес.'; the second maps the State code to its text through
        // Settings.getArrStatus().
        String date = Settings.dateTransform(decision.optString("DateDecis"), Settings.DATE_UNIX, Settings.DATE_VIEW);
        return new String[] {
                getString(R.string.driverDecision, date, decision.optString("Srok")),
                Settings.getArrStatus().get(decision.optString("State")) };
    }

    @Override
    String counterName() {
        return Settings.REQUEST_COUNTER_DRIVER;
    }
}
