/*
 * Shows the fines found for the registration number, region and certificate passed in the
 * launching Intent. onCreate wires the views and calls requestData, which either posts the query
 * plus a device string to the server through AQuery or reuses the JSON kept across a configuration
 * change; both paths end in showResults. showResults picks a header colour and which views to show
 * from the response's status and error codes, fills arrFines through fillFinesData and binds it to
 * a FinesAdapter. Tapping a row sends that Fine's fields to FinesActionActivity, and errors and
 * server notices appear as managed dialogs whose buttons mostly lead back to FinesMainActivity.
 */
package ru.obvevia.checker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FinesResultActivity extends FragmentActivity {

    private static final String LOG_TAG = "DEBUG";

    // Константы результата
    private static final int OFFER_TO_COMMENT = 800; // Выводим сообщение о предложении оставить отзыв
    /**
     * Compared against the JSON "error" field in showResults, not against an HTTP code.
     */
    private static final int AJAX_NEED_UPDATE = 999; // Требуется обновление программы
    /**
     * Compared against the JSON "status" field, and also reached when the HTTP status itself is
     * 503.
     */
    private static final int AJAX_SERVICE_OFF = 503; // Сервис не активен...
    /**
     * Also used as the catch-all dialog id for any reply that cannot be shown, and as the default
     * for a missing request.error, so it does not only mean a real timeout.
     */
    private static final int AJAX_SERVER_TIMEOUT = 504; // Таймаут ответа сервера

    // Константы Intent
    private static final String I_REGNUM = "ru.obvevia.checker.REGNUM";
    private static final String I_REGREG = "ru.obvevia.checker.REGREG";
    private static final String I_STSNUM = "ru.obvevia.checker.STSNUM";
    /**
     * The keys from here down carry one fine's fields to FinesActionActivity; a value only arrives
     * if the receiver reads the same key string.
     */
    private static final String I_UIN = "ru.obvevia.checker.UIN";
    private static final String I_GID = "ru.obvevia.checker.GID";
    private static final String I_SUMMA = "ru.obvevia.checker.SUMMA";
    private static final String I_POST_NUM = "ru.obvevia.checker.POST_NUM";
    private static final String I_DATE_POST = "ru.obvevia.checker.DATE_POST";
    private static final String I_DATE_VIOL = "ru.obvevia.checker.DATE_VIOL";
    private static final String I_KOAP_CODE = "ru.obvevia.checker.KOAP_CODE";
    private static final String I_KOAP_TEXT = "ru.obvevia.checker.KOAP_TEXT";
    private static final String I_DIVISION = "ru.obvevia.checker.DIVISION";

    private static final String SITE_PAGE = "http://www.gibdd.ru/check/fines/"; // Сайт для проверки штрафов

    /**
     * Kept so anonymous listeners can name the activity, since inside them this refers to the
     * listener.
     */
    final FinesResultActivity aFinesResult = this;

    private AQuery aq;

    private FinesAdapter finesAdapter;

    /**
     * Stays 0 if the package lookup fails, and 0 is then sent to the server as "version".
     */
    private int curVersion = 0;

    private ArrayList<Map<String, String>> resList;

    private ListView lvFines;
    private TextView resultH2;
    private TextView resultH3;
    private TextView tvErr;
    private TextView tvClearRestricted;
    private TextView linkToSite;

    /**
     * Set by showResults from the "message" field and read by onCreateDialog for the update
     * dialog, so it must be assigned before showDialog(AJAX_NEED_UPDATE).
     */
    private String ajaxMessage = null;
    private String regnum = null;
    private String regreg = null;
    private String stsnum = null;

    /**
     * Cleared and refilled by fillFinesData; the row click handler indexes it by list position, so
     * the adapter must show this list in the same order.
     */
    private ArrayList<Fine> arrFines = new ArrayList<Fine>();

    /**
     * jsonCache is what the previous instance kept (null on a first start); responseJson is the
     * latest good reply, handed to the next instance by onRetainCustomNonConfigurationInstance.
     */
    private JSONObject jsonCache;
    private JSONObject responseJson;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fines_result);

        Log.d(LOG_TAG, "Вызван FinesResultActivity::onCreate()");

        aq = new AQuery(this);

        lvFines = (ListView) findViewById(R.id.listViewRes);
        resultH2 = (TextView) findViewById(R.id.resultH2);
        resultH3 = (TextView) findViewById(R.id.resultH3);
        tvErr = (TextView) findViewById(R.id.textViewErr);
        tvClearRestricted = (TextView) findViewById(R.id.textViewClearRestricted);
        linkToSite = (TextView) findViewById(R.id.linkToSite);

        // Non-null only when the activity is recreated after a configuration change such as
        // rotation, which lets requestData skip the network call.
        jsonCache = (JSONObject) getLastCustomNonConfigurationInstance();

        Intent inputIntent = getIntent();
        // Missing extras come back as null, and string concatenation in the header then shows the
        // text null.
        regnum = inputIntent.getStringExtra(I_REGNUM);
        regreg = inputIntent.getStringExtra(I_REGREG);
        stsnum = inputIntent.getStringExtra(I_STSNUM);

        // Get the version of ObveVia
        try {
            // On NameNotFoundException curVersion keeps its initial 0.
            curVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        linkToSite.setOnTouchListener(linkToSiteTouchListener);

        // по нажатию на штраф открываем его подробности
        lvFines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position maps straight into arrFines because the adapter is built from that same
                // list.
                Fine fine = arrFines.get(position);
                Intent intent = new Intent(aFinesResult, FinesActionActivity.class);
                intent.putExtra(I_GID, fine.id);
                intent.putExtra(I_DATE_VIOL, fine.DateDecis);
                intent.putExtra(I_DATE_POST, fine.DatePost);
                intent.putExtra(I_DIVISION, fine.Division);
                intent.putExtra(I_SUMMA, fine.Summa);
                intent.putExtra(I_KOAP_TEXT, fine.KoAPtext);
                intent.putExtra(I_KOAP_CODE, fine.KoAPcode);
                intent.putExtra(I_POST_NUM, fine.NumPost);
                intent.putExtra(I_UIN, fine.SupplierBillID);
                startActivity(intent);
            }
        });

        // Заполняем данные запроса
        resultH2.setText(regnum+regreg+" с "+stsnum);

        Settings.showFragmentDialog(aFinesResult);

        // Запускаем запрос
        requestData();
    }

    // ответ сервера переживает поворот экрана и читается в onCreate как jsonCache
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns null until a successful reply or cache replay has set responseJson, so after a
        // failed request the next instance queries the server again.
        return responseJson;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(LOG_TAG, "Вызван FinesResultActivity::onDestroy().");
    }

    public void requestData() {

        // The parameters are built even when the cache is used; they are only sent on the network
        // branch.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("regnum", regnum);
        params.put("regreg", regreg);
        params.put("stsnum", stsnum);
        params.put("version", curVersion);
        params.put("device", getDeviceInfo(this));

        if (jsonCache == null) {
            Log.d(LOG_TAG, "Отправка запроса серверу.");
            // The progress bar with id progressBar is shown while the request runs; the callback
            // runs later on the main thread.
            aq.progress(R.id.progressBar).ajax("https://service.example/svc/v40/index.php",
                        params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    // Every non-200 code, including AQuery's own negative codes such as
                    // NETWORK_ERROR, becomes a dialog id; a code with no case, for example HTTP
                    // 500, falls to the default dialog showing ": 500".
                    if(status.getCode()!= 200) {
                        showDialog(status.getCode());
                    } else if (json != null) {
                        // Only a successful reply is stored, so failures are never kept across
                        // rotation.
                        responseJson = json;
                        showResults(json);
                    } else {
                        showDialog(AJAX_SERVER_TIMEOUT);
                    }
                }
            });
        } else {
            Log.d(LOG_TAG, "Загрузка штрафов из кеша.");
            // Re-storing the cached reply keeps it alive for any further configuration change.
            responseJson = jsonCache;
            showResults(jsonCache);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back does not simply close this screen: it starts FinesMainActivity and finishes
            // this one.
            case KeyEvent.KEYCODE_BACK:
                returnMain(); // Возврат в главное меню
                break;
            default: return super.onKeyDown(keyCode, event);
        }
        // The handled back key is still reported as not consumed; returnMain has already done the
        // navigation.
        return false;
    }

    /**
     * Возврат в главное окно программы.
     *
     */
    private void returnMain() {
        // No Intent flags are set, so a new FinesMainActivity instance is started each time.
        Intent intent = new Intent(aFinesResult, FinesMainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Регистрационные данные устройства.
     *
     */
    static String getDeviceInfo(Context context) {
        // The TelephonyManager getters need phone-state permission on Android and may return null,
        // which concatenation turns into the text null.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        String sim_sn = tm.getSimSerialNumber();
        String net_operator = tm.getNetworkOperatorName();
        String sim_operator = tm.getSimOperatorName();

        // Produces one line such as "IMEI: x, Network: y, SIM: z, SIM_SN: w", sent as the "device"
        // request parameter.
        return "IMEI: "+imei+", Network: "+net_operator+", SIM: "+sim_operator+", SIM_SN: "+sim_sn;
    }

    /**
     * Вывод результатов запроса.
     *
     */
    private void showResults(JSONObject json) {
        // optInt returns 0 for a missing key; the Integer values are unboxed when compared with
        // the int constants, so == compares values.
        Integer status = json.optInt("status");
        Integer count = 0;
        Integer finesCount = 0;
        Integer resErr = json.optInt("error");
        ajaxMessage = json.optString("message");

        // Order matters: a status of 503 wins even when error is also 999.
        if (status == AJAX_SERVICE_OFF) { // Сервис недоступен
            showDialog(status);
        } else if (resErr == AJAX_NEED_UPDATE) { // Требуется обновление программы
            showDialog(resErr);
        } else if (status == 200) {

            JSONObject request = json.optJSONObject("request");
            JSONObject divList = request.optJSONObject("cacheDiv");
            JSONArray arrDecis = request.optJSONArray("data");
            JSONArray cafapList = request.optJSONArray("cafapList");
            count = request.optInt("count");
            // Defaults to 504 so a missing error key counts as nonzero and the yellow "needs extra
            // check" branch is taken.
            Integer error = request.optInt("error", AJAX_SERVER_TIMEOUT);

            // Branch order: error first, then count, then data. For example, error 0, count 3 and
            // no data array gives the timeout dialog.
            if (error!=0) { // Требует дополнительной проверки
                resultH2.setTextColor(getResources().getColor(R.color.color_yellow));
                tvErr.setVisibility(View.VISIBLE);
            } else if (count==0) { // Нет штрафов
                resultH2.setTextColor(getResources().getColor(R.color.color_green));
                tvClearRestricted.setVisibility(View.VISIBLE);
                linkToSite.setVisibility(View.VISIBLE);
            } else if (arrDecis != null) { // Найдены штрафы

                Log.d(LOG_TAG, "Найдены штрафы, выводим результат.");

                resultH2.setTextColor(getResources().getColor(R.color.color_red));

                // The total is summed from the fines' Summa values, and the count shown is the
                // array length, not the count field. For two fines of 500 and 300 the header reads
                // "Итого: 2 на 800 р.".
                Integer finesSum = fillFinesData(arrDecis, divList);
                finesCount = arrDecis.length();
                finesAdapter = new FinesAdapter(this, arrFines, cafapList);
                finesAdapter.setParentActivity(aFinesResult);
                resultH3.setText("Итого: " + finesCount + " на " + finesSum + " р.");

                lvFines.setAdapter(finesAdapter);
                lvFines.setVisibility(View.VISIBLE);

                linkToSite.setVisibility(View.VISIBLE);

                // Runs on every call of showResults that finds fines, including a replay from the
                // kept reply.
                Settings.incrementCounter(aFinesResult, "requestCounterFines");
            } else {
                showDialog(AJAX_SERVER_TIMEOUT);
            }
        } else {
            // Any other status, including 0 when the field is missing, is shown as a timeout.
            showDialog(AJAX_SERVER_TIMEOUT);
        }
    }

    /**
     * Заполнение массива штрафов.
     *
     */
    int fillFinesData(JSONArray arrDecis, JSONObject divList) {
        Integer finesSum = 0;
        Integer finesCount = 0;

        JSONObject c;

        finesCount = arrDecis.length();
        arrFines.clear();

        for(int i=0;i<finesCount;i++) {
            c = arrDecis.optJSONObject(i);

            // DateDecis is converted as a date-time and DatePost as a date only, using formats
            // defined in Settings.
            String cDateDecis = Settings.dateTransform(c.optString("DateDecis"), Settings.DATETIME_UNIX, Settings.DATETIME_VIEW_SHORT);
            String cDatePost = Settings.dateTransform(c.optString("DatePost"), Settings.DATE_UNIX, Settings.DATE_VIEW);

            String cDivision;
            // A null division map, or a code missing from it, gives the same fallback text from
            // msgDivCodeNotExists.
            if (divList == null) {
                cDivision = aFinesResult.getString(R.string.msgDivCodeNotExists);
            } else {
                cDivision = divList.optString(c.optString("Division"),
                        aFinesResult.getString(R.string.msgDivCodeNotExists));
            }

            // optInt returns 0 for a missing or non-numeric Summa, so such a fine adds nothing to
            // the total while cSumma keeps the raw text.
            finesSum += c.optInt("Summa");

            // Код и текст статьи КоАП
            String cKoapCode = c.optString("KoAPcode");
            String cKoAPText = c.optString("KoAPtext");

            // Формируем выводимые поля
            cKoapCode = cKoapCode.replaceAll("-", " ");
            cKoapCode = cKoapCode.replace("Ч", " ч");
            cKoAPText = Settings.firstUpperCase(cKoAPText);
            String cSumma = c.optString("Summa");
            // The null fallback passes null to Fine when the key is absent, rather than an empty
            // string.
            String dateDiscount = c.optString("DateDiscount", null);

            // Both the raw division code and its resolved name are passed; the raw code is what
            // the click handler sends as I_DIVISION.
            arrFines.add(
                new Fine(
                    regnum,
                    regreg,
                    stsnum,
                    c.optString("id"),
                    cDateDecis,
                    cDatePost,
                    c.optString("Division"),
                    cDivision,
                    cSumma,
                    cKoAPText,
                    c.optString("NumPost"),
                    c.optString("SupplierBillID"),
                    cKoapCode,
                    dateDiscount
                )
            );
        }

        return finesSum;
    }


    /*
    * Обработчики нажатий кнопок
    * */

    /*
    * Обработчик нажатия на ссылку
    * */
    View.OnTouchListener linkToSiteTouchListener = new View.OnTouchListener(){
        // onTouch is called for each motion event of a touch, not only for a tap, and each call
        // builds the address and starts the view Intent.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append(SITE_PAGE);
            try {
                // Builds SITE_PAGE#regnum+regreg+stsnum with each part URL-encoded. For example
                // "A123BC", "77" and "1234" give ".../fines/#A123BC+77+1234".
                stringBuilder.append("#").append(URLEncoder.encode(regnum, "UTF-8")).
                        append("+").append(URLEncoder.encode(regreg, "UTF-8")).append("+").
                        append(URLEncoder.encode(stsnum, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported on Java, so this path is not expected; if reached, the
                // address holds whatever was appended before the failure.
                Log.d(LOG_TAG, e.getMessage());
            }

            Log.d(LOG_TAG, "Переход на сайт ГИБДД для перепроверки штрафов");

            Uri address = Uri.parse(stringBuilder.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, address);
            startActivity(intent);
            return false;
        }
    };

    /*
    * Работа с диалоговыми окнами
    * */

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed-dialog API: showDialog(id) calls this once per id and Android reuses the built
        // dialog, so the update dialog keeps the ajaxMessage from its first display. Every dialog
        // is non-cancelable, so a button must be pressed.
        Dialog dialog = null;
        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        switch (id) {
            case OFFER_TO_COMMENT: // Предложение оставить отзыв
                adb.setTitle(R.string.dlg_head_message);
                adb.setMessage(R.string.msgOfferToComment);
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                adb.setPositiveButton(R.string.dlg_offer, alertNotifyClickListener);
                adb.setNegativeButton(R.string.dlg_notnow, alertNotifyClickListener);
                adb.setCancelable(false);
                dialog = adb.create();
                break;
            case 1: // Сетевая ошибка
                adb.setTitle(R.string.dlg_head_error);
                adb.setMessage(R.string.ajaxNetError);
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                adb.setNeutralButton(R.string.dlg_ok, alertErrClickListener);
                adb.setCancelable(false);
                dialog = adb.create();
                break;
            case AJAX_NEED_UPDATE: // Сообщение от сервера о необходимости проверить обновление
                adb.setTitle(R.string.dlg_head_message);
                adb.setMessage(ajaxMessage);
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                adb.setPositiveButton(R.string.dlg_update, alertErrClickListener);
                adb.setNeutralButton(R.string.dlg_notnow, alertErrClickListener);
                adb.setCancelable(false);
                dialog = adb.create();
                break;
            // AQuery's negative status codes arrive here directly from the request callback.
            case AjaxStatus.NETWORK_ERROR: // Ошибка сети
                adb.setTitle(R.string.dlg_head_error);
                adb.setMessage(R.string.ajaxNetworkError);
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                adb.setNeutralButton(R.string.dlg_ok, alertErrClickListener);
                adb.setCancelable(false);
                dialog = adb.create();
                break;
            case AjaxStatus.AUTH_ERROR: // Ошибка авторизации
                adb.setTitle(R.string.dlg_head_error);
                adb.setMessage(R.string.ajaxAuthError);
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                adb.setNeutralButton(R.string.dlg_ok, alertErrClickListener);
                adb.setCancelable(false);
                dialog = adb.create();
                break;
            case AjaxStatus.TRANSFORM_ERROR: // Ошибка парсинга JSON
                adb.setTitle(R.string.dlg_head_error);
                adb.setMessage(R.string.ajaxTransformError);
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                adb.setNeutralButton(R.string.dlg_ok, alertErrClickListener);
                adb.setCancelable(false);
                dialog = adb.create();
                break;
            case AJAX_SERVICE_OFF: // Сервис на периоде обновления. Повторить запрос позже.
                adb.setTitle(R.string.dlg_head_message);
                adb.setMessage(R.string.ajaxServiceOff);
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                adb.setNeutralButton(R.string.dlg_ok, alertErrClickListener);
                adb.setCancelable(false);
                dialog = adb.create();
                break;
            case AJAX_SERVER_TIMEOUT: // Таймаут ответа сервера
                adb.setTitle(R.string.dlg_head_message);
                adb.setMessage(R.string.ajaxServerTimeout);
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                adb.setNeutralButton(R.string.dlg_ok, alertErrClickListener);
                adb.setCancelable(false);
                dialog = adb.create();
                break;
            default:
                adb.setTitle(R.string.dlg_head_error);
                // Shows the raw code, e.g. a 404 response gives the ajaxOtherError text followed
                // by ": 404".
                adb.setMessage(aFinesResult.getString(R.string.ajaxOtherError)+": "+id);
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                adb.setNeutralButton(R.string.dlg_ok, alertErrClickListener);
                adb.setCancelable(false);
                dialog = adb.create();
                break;
        }

        return dialog;
    }

    // Обработчик нажатия кнопки в окне уведомление
    DialogInterface.OnClickListener alertNotifyClickListener = new DialogInterface.OnClickListener() {
        // Positive returns to the main screen and then opens the store page; finish() only
        // schedules teardown, so the second startActivity still runs. Negative just dismisses and
        // stays on the results.
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    returnMain();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=ru.obvevia.checker"));
                    startActivity(intent);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    // Обработчик нажатия кнопки в окне ошибки
    DialogInterface.OnClickListener alertErrClickListener = new DialogInterface.OnClickListener() {
        // Neutral buttons return to the main screen. Positive exists only on the update dialog and
        // also opens the store page; no dialog built here gives this listener a negative button.
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    returnMain();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=ru.obvevia.checker"));
                    startActivity(intent);
                    break;
                case Dialog.BUTTON_NEUTRAL: // Просто проигнорировать
                    returnMain();
                    break;
            }
        }
    };


}
