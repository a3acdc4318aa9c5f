/*
 * Shows a form for one driver record, fills it from the extras of the Intent that started it, and
 * returns the edited name, document number and date as the activity result. Like
 * LAutoEditActivity, the action extra only picks the title and the ID is echoed back. Save fills a
 * blank name or number with placeholder text before finishing with RESULT_OK.
 */
package ru.obvevia.checker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class LDriverEditActivity extends Activity {
	LDriverEditActivity aLDriverEdit = this;

	/**
	 * These keys must match the calling activity's exactly; the number and date travel under the
	 * DOCNUM and DOCDATE keys.
	 */
	private static final String I_ACTION = "ru.obvevia.checker.ACTION";
	private static final String I_ID = "ru.obvevia.checker.ID";
	private static final String I_NAME = "ru.obvevia.checker.NAME";
	private static final String I_NUM = "ru.obvevia.checker.DOCNUM";
	private static final String I_DATE = "ru.obvevia.checker.DOCDATE";

	private int cAction = 0;
	private String cId = null;
	private String cName = null;
	private String cNum = null;
	private String cDate = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_driver_edit);

		final EditText etName = (EditText) findViewById(R.id.etName);
		final EditText etNum = (EditText) findViewById(R.id.etNum);
		final EditText etDate = (EditText) findViewById(R.id.etDate);
		Button btnSave = (Button) findViewById(R.id.buttonSave);

		// Значения, полученные с вызывающей activity
		Intent inputIntent = getIntent();
		// A missing extra gives 0, which matches neither LDriverMainActivity request code and
		// keeps the default title.
		cAction = inputIntent.getIntExtra(I_ACTION, 0);
		cId = inputIntent.getStringExtra(I_ID);
		cName = inputIntent.getStringExtra(I_NAME);
		cNum = inputIntent.getStringExtra(I_NUM);
		cDate = inputIntent.getStringExtra(I_DATE);

		switch (cAction) {
		case LDriverMainActivity.REQUEST_ADD: {
			setTitle(R.string.labelBrandListDriverAdd);
			break;
		}
		case LDriverMainActivity.REQUEST_EDIT: {
			setTitle(R.string.labelBrandListDriverEdit);
			break;
		}
		}

		etName.setText(cName);
		etNum.setText(cNum);
		etDate.setText(cDate);

		// Добавим listener на нажатие "Enter" в поле "Номер документа"
		etNum.setOnKeyListener(new View.OnKeyListener() {
			// Only Enter's key-up is consumed, moving focus to the date field; any other key
			// returns false.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Нажали "Enter"
				if ((event.getAction() == KeyEvent.ACTION_UP)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					etDate.requestFocus();
					return true;
				}
				return false;
			}
		});

		// Выбор даты по считаному значению из базы
		etDate.setOnFocusChangeListener(new DateSetter(aLDriverEdit, etDate));
		// Two separate DateSetter instances are attached, one for focus changes and one for
		// clicks, both bound to etDate.
		etDate.setOnClickListener(new DateSetter(aLDriverEdit, etDate));

		// Обработчик нажатия на кнопку "Сохранить"
		View.OnClickListener saveDriver = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Placeholders go into the views first, so the values read below include them;
				// only an exactly empty field is replaced.
				if (etName.getText().toString().equalsIgnoreCase("")) {
					etName.setText("Неизвестный водитель");
				}

				if (etNum.getText().toString().equalsIgnoreCase("")) {
					etNum.setText("Б/Н");
				}
				if (etDate.getText().toString().equalsIgnoreCase("")) {
					etDate.setText(Settings.dateTransform(
							etDate.getText().toString(), Settings.DATE_VIEW,
							Settings.DATE_VIEW));
				}

				Intent i = new Intent();
				i.putExtra(I_ID, cId);
				i.putExtra(I_NAME, etName.getText().toString());
				// Only the returned extra loses its spaces, so "12 34" is sent as "1234"; the
				// field on screen keeps them.
				i.putExtra(I_NUM, etNum.getText().toString().replace(" ", ""));
				i.putExtra(I_DATE, etDate.getText().toString());

				setResult(RESULT_OK, i);
				finish();
			}
		};

		btnSave.setOnClickListener(saveDriver);

	}

}
