/*
 * Shared result screen of the car and driver checks: subclasses supply the request fields, the
 * title, a record's two lines and the counter name, and onCreate adds version and device and posts
 * the request. The callback sends each answer either to showResults, which colours the title and
 * reveals one of three views, or to showError, whose dialog can only finish the screen.
 */
package ru.obvevia.checker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result screen of the driver and car checks: posts the request to the service and shows the
 * records found, none, or that an additional check is needed. Errors of the service end in a
 * message and a return to the form.
 */
public abstract class CheckResultActivity extends FragmentActivity {

    /**
     * Compared with the answer's own error field, never with an HTTP code; the other two constants
     * serve as both.
     */
    private static final int AJAX_NEED_UPDATE = 999;
    private static final int AJAX_SERVICE_OFF = 503;
    private static final int AJAX_SERVER_TIMEOUT = 504;

    private AQuery aq;
    private TextView resultH2;
    /**
     * Set by showResults before it may call showError(AJAX_NEED_UPDATE), which shows this server
     * text as the message.
     */
    private String ajaxMessage = null;

    /** Поля запроса к сервису (без версии и устройства) */
    abstract Map<String, Object> requestParams();

    /** Заголовок с данными запроса */
    abstract String requestTitle();

    /** Две строки для вывода одной записи ответа */
    abstract String[] recordText(JSONObject record);

    /** Счётчик успешных проверок */
    abstract String counterName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_result);

        aq = new AQuery(this);
        resultH2 = (TextView) findViewById(R.id.resultH2);
        resultH2.setText(requestTitle());

        Settings.showFragmentDialog(this);

        Map<String, Object> params = requestParams();
        try {
            // If the package lookup fails, the request goes out without a version field.
            params.put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params.put("device", FinesResultActivity.getDeviceInfo(this));

        // The params go out as POST form fields while the progress bar shows, and the callback
        // runs on the UI thread once the reply arrives.
        aq.progress(R.id.progressBar).ajax("https://service.example/svc/v40/index.php",
                params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // Non-200 HTTP codes, AQuery's network-error code among them, end in the error
                // dialog.
                if (status.getCode() != 200) {
                    showError(status.getCode());
                } else if (json != null) {
                    showResults(json);
                } else {
                    // A 200 reply that did not parse as JSON is reported like a timeout.
                    showError(AJAX_SERVER_TIMEOUT);
                }
            }
        });
    }

    private void showResults(JSONObject json) {
        int status = json.optInt("status");
        ajaxMessage = json.optString("message");
        JSONObject request = json.optJSONObject("request");

        // Order matters: a service-off status wins over everything, then the update error, then
        // any other bad status or a missing request block; only a 200 answer with a request block
        // reaches the result views.
        if (status == AJAX_SERVICE_OFF) {
            showError(status);
        } else if (json.optInt("error") == AJAX_NEED_UPDATE) {
            showError(AJAX_NEED_UPDATE);
        } else if (status != 200 || request == null) {
            showError(AJAX_SERVER_TIMEOUT);
        } else if (request.optInt("error", AJAX_SERVER_TIMEOUT) != 0) { // Требует дополнительной проверки
            resultH2.setTextColor(getResources().getColor(R.color.color_yellow));
            findViewById(R.id.textViewErr).setVisibility(View.VISIBLE);
        } else {
            JSONArray data = request.optJSONArray("data");
            // For example {"status":200,"request":{"error":0,"count":0}} shows the green
            // nothing-found text.
            if (request.optInt("count") == 0 || data == null) { // Ничего не найдено
                resultH2.setTextColor(getResources().getColor(R.color.color_green));
                findViewById(R.id.textViewClearRestricted).setVisibility(View.VISIBLE);
            } else {
                resultH2.setTextColor(getResources().getColor(R.color.color_red));
                ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                for (int i = 0; i < data.length(); i++) {
                    String[] text = recordText(data.optJSONObject(i));
                    Map<String, String> row = new HashMap<String, String>();
                    // Keys text1 and text2 are mapped onto the two text views of
                    // simple_list_item_2 below.
                    row.put("text1", text[0]);
                    row.put("text2", text[1]);
                    rows.add(row);
                }
                ListView lvRes = (ListView) findViewById(R.id.listViewRes);
                lvRes.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                        new String[] { "text1", "text2" }, new int[] { android.R.id.text1, android.R.id.text2 }));
                lvRes.setVisibility(View.VISIBLE);
            }
            // Reached only from the green and red outcomes, so errors and the yellow case leave
            // the counter as it is.
            Settings.incrementCounter(this, counterName());
        }
    }

    private void showError(int code) {
        String message;
        if (code == AJAX_SERVICE_OFF) {
            message = getString(R.string.ajaxServiceOff);
        } else if (code == AJAX_NEED_UPDATE) {
            message = ajaxMessage;
        } else if (code == AJAX_SERVER_TIMEOUT) {
            message = getString(R.string.ajaxServerTimeout);
        } else if (code == AjaxStatus.NETWORK_ERROR) {
            message = getString(R.string.ajaxNetworkError);
        } else {
            // For example an HTTP 404 reads as the generic text followed by ': 404'.
            message = getString(R.string.ajaxOtherError) + ": " + code;
        }
        // Not cancelable, so OK is the only way out, and it finishes this screen to show the form
        // below.
        new AlertDialog.Builder(this)
                .setTitle(R.string.dlg_head_message)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNeutralButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish(); // возврат к форме запроса
                    }
                })
                .setCancelable(false)
                .show();
    }
}
