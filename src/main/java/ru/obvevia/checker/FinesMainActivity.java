/*
 * Entry screen for a fines check. The user types a registration number, a region code and a
 * registration certificate number, or fills them from the car list, which is started for a result.
 * startResult checks minimum lengths, optionally stores the three values in this activity's
 * private preferences, and starts FinesResultActivity with them as extras. Two preference
 * switches, read once in onCreate, decide whether the last values are saved and restored and
 * whether a car picked from the list starts the check at once.
 */
package ru.obvevia.checker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.androidquery.AQuery;

/**
 *  Активность для проверки штрафов
 */
public class FinesMainActivity extends FragmentActivity {

    private AQuery aq;
    final FinesMainActivity aFinesMain = this;
    EditText etRegnum, etRegreg, etStsnum;
    ImageButton buttonAutoList;
    SharedPreferences sPref, sp;
    /**
     * Both flags are read only in onCreate, so a change in settings takes effect the next time
     * this activity is created.
     */
    Boolean safeRequest, checkFromList;

    private static final String LOG_TAG = "DEBUG"; // тэг для сообщений

    // список последних проверок
    static final String LAST_REGNUM = "lastRegnum";
    static final String LAST_REGREG = "lastRegreg";
    static final String LAST_STSNUM = "lastStsnum";

    // имённые константы для обмена информацией между активностями
    private static final String I_REGNUM = "ru.obvevia.checker.REGNUM";
    private static final String I_REGREG = "ru.obvevia.checker.REGREG";
    private static final String I_STSNUM = "ru.obvevia.checker.STSNUM";

    static final int REQUEST_LIST = 2;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fines_main);

        aq = new AQuery(this);

        // AQuery binds the button to the method named startResult by its name, so that method must
        // stay public and keep its name for the click to work.
        aq.id(R.id.buttonFindFines).clicked(aFinesMain, "startResult");

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Both switches default to true when the user never set them.
        safeRequest = sp.getBoolean(getString(R.string.prefSafeRequestKey), true);

        checkFromList = sp.getBoolean(getString(R.string.prefCheckFromListKey), true);

        buttonAutoList = (ImageButton) findViewById(R.id.buttonAutoList);
        buttonAutoList.setOnClickListener(showAutoList);

        // поля ввода
        etRegnum = (EditText) findViewById(R.id.etRegnum);
        etRegreg = (EditText) findViewById(R.id.etRegreg);
        etStsnum = (EditText) findViewById(R.id.etStsnum);

        // обработчик на get окончания редактирования а именно нажатие 'enter'
        etRegnum.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // реагируем только на отпускание клавиши
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    etRegreg.requestFocus();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // в первый запуск пеерходим к списку
        if(Settings.getCounterRequest(aFinesMain, "requestCounterFines") == 0){
            buttonAutoList.performClick();
            Settings.incrementCounter(aFinesMain, "requestCounterFines");
        }

        // загружаем поля с позаполненные из предыдущей сессии
        if(safeRequest){
            // Restoring happens after the car list is launched; a result from that list arrives
            // later in onActivityResult and overwrites these fields.
            loadLastRequest();
        }
    }

    /*
     * Переход к списку автомобилей для выбора данных.
     */
    View.OnClickListener showAutoList = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(aFinesMain, LAutoMainActivity.class);
            startActivityForResult(intent, REQUEST_LIST);

        }
    };


    // нажатие кнопки Back
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Если нажатие кнопки Back
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back opens MenuActivity and finishes this screen, instead of returning to whatever
            // screen was underneath.
            returnMain();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    // вернуться к началу
    private void returnMain() {
        Intent intent = new Intent(aFinesMain, MenuActivity.class);
        startActivity(intent);
        finish();
    }

    // начало опроса к серверу
    public void startResult() {
        String regnum = etRegnum.getText().toString();
        String regreg = etRegreg.getText().toString();
        String stsnum = etStsnum.getText().toString();
        // Only lengths are checked, in order, and only the first failing field is reported and
        // focused. Example: regnum "A123" has 4 characters and stops here even if the other fields
        // are empty.
        if (regnum.length() < 5) {
            Toast.makeText( aFinesMain, "Буквенно-цифровой набор должен состоять не менее, чем из 5 русских букв и цифр", Toast.LENGTH_LONG).show();
            aq.id(R.id.etRegnum).getEditText().requestFocus();
        } else if (regreg.length() < 2) {
            Toast.makeText(aFinesMain, "Код региона может состоять из 2 или 3 цифр.", Toast.LENGTH_LONG).show();
            aq.id(R.id.etRegreg).getEditText().requestFocus();
        } else if (stsnum.length() < 10) {
            Toast.makeText(aFinesMain, "Для проверки необходимо ввести серию и номер свидетельства о регистрации", Toast.LENGTH_LONG).show();
            aq.id(R.id.etStsnum).getEditText().requestFocus();
        } else {
            // Values are saved only after all three checks pass.
            if(safeRequest){
                saveLast();
            }
            Intent i = new Intent(aFinesMain, FinesResultActivity.class);
            i.putExtra(I_REGNUM, regnum);
            i.putExtra(I_REGREG, regreg);
            i.putExtra(I_STSNUM, stsnum);
            startActivity(i);
        }
    }

    void saveLast() {
        // getPreferences is private to this activity and separate from the default preferences
        // held in sp.
        sPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(LAST_REGNUM, etRegnum.getText().toString());
        ed.commit();
        ed.putString(LAST_REGREG, etRegreg.getText().toString());
        ed.commit();
        ed.putString(LAST_STSNUM, etStsnum.getText().toString());
        ed.commit();
    }

    void loadLastRequest() {
        sPref = getPreferences(MODE_PRIVATE);
        if (sPref.contains(LAST_REGNUM)) {
            String lastRegnum = sPref.getString(LAST_REGNUM, "");
            etRegnum.setText(lastRegnum);

        }
        if (sPref.contains(LAST_REGREG)) {
            String lastRegreg = sPref.getString(LAST_REGREG, "");
            etRegreg.setText(lastRegreg);

        }
        if (sPref.contains(LAST_STSNUM)) {
            String lastStsnum = sPref.getString(LAST_STSNUM, "");
            etStsnum.setText(lastStsnum);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data, such as the list closed with Back, changes nothing. The request
        // code is not compared, so any RESULT_OK result carrying data is treated as a car
        // selection.
        if (data == null) {
            return;
        }
        String cRegnum = "", cRegreg = "", cStsnum = "";

        if (resultCode == RESULT_OK) {
            cRegnum = data.getStringExtra(I_REGNUM);
            cRegreg = data.getStringExtra(I_REGREG);
            cStsnum = data.getStringExtra(I_STSNUM);


            aq.id(R.id.etRegnum).text(cRegnum);
            aq.id(R.id.etRegreg).text(cRegreg);
            aq.id(R.id.etStsnum).text(cStsnum);

            // переход к проверке
            if(checkFromList) {
                // The picked values go through the same length checks, so an incomplete entry from
                // the list shows a toast instead of starting the check.
                startResult();
            }
        }
    }

}
