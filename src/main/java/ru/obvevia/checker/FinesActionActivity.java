/*
 * Shows one fine's details, passed in as string extras of the intent that started this screen: the
 * amount, the decree number with its date, the violation date and the article text. onCreate reads
 * each extra by its key constant into a field, then writes four of them into the text views. Both
 * buttons share one click listener that dispatches on the view id. The Back key, the back button
 * and the pay button all end in finish(), which closes the screen.
 */
package ru.obvevia.checker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

/**
 *  Просмотр выбранного штрафа
 */
public class FinesActionActivity extends Activity {

    /**
     * Extra keys; the sender must store values under these exact strings, because getStringExtra
     * returns null for any key that is absent.
     */
    private static final String I_GID = "ru.obvevia.checker.GID";
    private static final String I_DATE_VIOL = "ru.obvevia.checker.DATE_VIOL";
    private static final String I_DATE_POST = "ru.obvevia.checker.DATE_POST";
    private static final String I_DIVISION = "ru.obvevia.checker.DIVISION";
    private static final String I_SUMMA = "ru.obvevia.checker.SUMMA";
    private static final String I_KOAP_TEXT = "ru.obvevia.checker.KOAP_TEXT";
    private static final String I_KOAP_CODE = "ru.obvevia.checker.KOAP_CODE";
    private static final String I_POST_NUM = "ru.obvevia.checker.POST_NUM";
    private static final String I_UIN = "ru.obvevia.checker.UIN";

    final FinesActionActivity aFinesAction = this;
    private ListView lvFines;
    private SimpleAdapter adapter;
    private Button btnBack, btnPay;
    private TextView resultH1, resultH2, resultH3, textViewKoapText;
    private String gid, dateViol, datePost, division, summa, koapText, koapCode, postNum, uin;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fines_actions);
        lvFines = (ListView) findViewById(R.id.listViewRes);
        resultH1 = (TextView) findViewById(R.id.resultH1);
        resultH2 = (TextView) findViewById(R.id.resultH2);
        resultH3 = (TextView) findViewById(R.id.resultH3);
        textViewKoapText = (TextView) findViewById(R.id.textViewKoapText);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnPay = (Button) findViewById(R.id.btnPay);

        // принимаемые данные
        Intent inputIntent = getIntent();
        gid = inputIntent.getStringExtra(I_GID);
        dateViol = inputIntent.getStringExtra(I_DATE_VIOL);
        datePost = inputIntent.getStringExtra(I_DATE_POST);
        division = inputIntent.getStringExtra(I_DIVISION);
        summa= inputIntent.getStringExtra(I_SUMMA);
        koapText = inputIntent.getStringExtra(I_KOAP_TEXT);
        koapCode = inputIntent.getStringExtra(I_KOAP_CODE);
        postNum = inputIntent.getStringExtra(I_POST_NUM);
        uin = inputIntent.getStringExtra(I_UIN);


        // Only summa, postNum, datePost, dateViol and koapText are displayed; the remaining extras
        // are kept in fields.
        resultH1.setText(summa);
        // Java string concatenation turns a missing postNum or datePost into the literal text
        // null, so this line shows that word rather than an empty string.
        resultH2.setText(postNum+" от "+datePost);
        resultH3.setText("за нарушение "+dateViol);
        textViewKoapText.setText(koapText);

        // Обработчик нажатия кнопок
        View.OnClickListener clickMainButtons = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dispatching on the view id lets one listener serve both buttons; a click from
                // any other view matches no case and does nothing.
                switch (v.getId()) {
                    case R.id.btnBack:
                        returnMain();
                        break;
                    case R.id.btnPay:
                        payFine();
                        break;
                }
            }
        };

        btnBack.setOnClickListener(clickMainButtons);
        btnPay.setOnClickListener(clickMainButtons);


    }




    // переопределяем нажатие кнопки Back
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Если нажатие кнопки Back
        boolean result = false;
        // Back is routed to returnMain instead of the default handler, so super is not called for
        // it; every other key keeps the default handling and its return value.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnMain();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }



    // вернуться на страницу результатов
    private void returnMain(){
        // finish() returns to the results screen that opened this one.
        finish();
    }


    private void payFine(){

        finish();
    }






}
