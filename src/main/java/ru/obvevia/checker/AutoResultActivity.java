/*
 * Supplies CheckResultActivity with the VIN check: the VIN extra as the only request field, a 'VIN
 * …' title, two lines per record and the car counter.
 */
package ru.obvevia.checker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Результат проверки автомобиля по VIN: ограничения и розыск
 */
public class AutoResultActivity extends CheckResultActivity {

    private static final String I_VIN = "ru.obvevia.checker.VIN";

    @Override
    Map<String, Object> requestParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("vin", getIntent().getStringExtra(I_VIN));
        return params;
    }

    @Override
    String requestTitle() {
        return "VIN " + getIntent().getStringExtra(I_VIN);
    }

    @Override
    String[] recordText(JSONObject record) {
        // DateOgr is converted from DATE_UNIX to DATE_VIEW form, for example '15.01.2016'; OgrText
        // gives the second line.
        return new String[] {
                Settings.dateTransform(record.optString("DateOgr"), Settings.DATE_UNIX, Settings.DATE_VIEW),
                record.optString("OgrText") };
    }

    @Override
    String counterName() {
        return Settings.REQUEST_COUNTER_AUTO;
    }
}
