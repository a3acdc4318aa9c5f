/*
 * Shows a form for one vehicle record, fills it from the extras of the Intent that started it, and
 * returns the edited values as the activity result. The caller's action code only picks the window
 * title. The ID is sent back unchanged. On save, blank fields get fixed placeholder texts before
 * the activity finishes with RESULT_OK.
 */
package ru.obvevia.checker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class LAutoEditActivity extends Activity {
	LAutoEditActivity aLAutoEdit = this;

	/**
	 * These keys must match LAutoMainActivity's exactly, because extras are looked up by exact
	 * string and the same keys carry data both in and out.
	 */
	private static final String I_ACTION = "ru.obvevia.checker.ACTION";
	private static final String I_ID = "ru.obvevia.checker.ID";
	private static final String I_NAME = "ru.obvevia.checker.NAME";
	private static final String I_REGNUM = "ru.obvevia.checker.REGNUM";
	private static final String I_REGREG = "ru.obvevia.checker.REGREG";
	private static final String I_STSNUM = "ru.obvevia.checker.STSNUM";
	private static final String I_VIN = "ru.obvevia.checker.VIN";

	private int cAction = 0;
	/**
	 * cId is only echoed back, so the caller knows which row was edited; it stays null when
	 * adding.
	 */
	private String cId = null;
	private String cName = null;
	private String cRegnum = null;
	private String cRegreg = null;
	private String cStsnum = null;
	private String cVin = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_auto_edit);

		final EditText etName = (EditText) findViewById(R.id.etName);
		final EditText etRegnum = (EditText) findViewById(R.id.etRegnum);
		final EditText etRegreg = (EditText) findViewById(R.id.etRegreg);
		final EditText etStsnum = (EditText) findViewById(R.id.etStsnum);
		final EditText etVin = (EditText) findViewById(R.id.editTextVin);
		Button btnSave = (Button) findViewById(R.id.buttonSave);

		// Значения, полученные с вызывающей activity
		Intent inputIntent = getIntent();
		// A missing action extra gives 0, which matches neither case below and keeps the layout's
		// default title.
		cAction = inputIntent.getIntExtra(I_ACTION, 0);
		cId = inputIntent.getStringExtra(I_ID);
		cName = inputIntent.getStringExtra(I_NAME);
		cRegnum = inputIntent.getStringExtra(I_REGNUM);
		cRegreg = inputIntent.getStringExtra(I_REGREG);
		cStsnum = inputIntent.getStringExtra(I_STSNUM);
		cVin = inputIntent.getStringExtra(I_VIN);

		switch (cAction) {
		case LAutoMainActivity.REQUEST_ADD: {
			setTitle(R.string.labelBrandListAutoAdd);
			break;
		}
		case LAutoMainActivity.REQUEST_EDIT: {
			setTitle(R.string.labelBrandListAutoEdit);
			break;
		}
		}

		// setText with a null extra leaves the field empty, so an add request opens a blank form.
		etName.setText(cName);
		etRegnum.setText(cRegnum);
		etRegreg.setText(cRegreg);
		etStsnum.setText(cStsnum);
		etVin.setText(cVin);

		// Добавим listener на нажатие "Enter" в поле "Гос. номер"
		etRegnum.setOnKeyListener(new View.OnKeyListener() {
			// Only Enter's key-up is consumed, moving focus to the region field; any other key
			// returns false and is handled normally.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Нажали "Enter"
				if ((event.getAction() == KeyEvent.ACTION_UP)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					etRegreg.requestFocus();
					return true;
				}
				return false;
			}
		});

		// Обработчик нажатия на кнопку "Сохранить"
		View.OnClickListener saveCar = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Placeholders go into the views before the values are read below, so the result
				// carries them; only an exactly empty field is replaced, and the region field has
				// no placeholder and may come back empty.
				if (etName.getText().toString().equalsIgnoreCase("")) {
					etName.setText("Пока никак не назвал");
				}
				if (etVin.getText().toString().equalsIgnoreCase("")) {
					etVin.setText("отсутствует");
				}
				if (etRegnum.getText().toString().equalsIgnoreCase("")) {
					etRegnum.setText("Б/Н");
				}
				if (etStsnum.getText().toString().equalsIgnoreCase("")) {
					etStsnum.setText("не знаю");
				}

				Intent i = new Intent();
				i.putExtra(I_ID, cId);
				i.putExtra(I_NAME, etName.getText().toString());
				i.putExtra(I_REGNUM, etRegnum.getText().toString());
				i.putExtra(I_REGREG, etRegreg.getText().toString());
				i.putExtra(I_STSNUM, etStsnum.getText().toString());
				i.putExtra(I_VIN, etVin.getText().toString());

				setResult(RESULT_OK, i);
				finish();
			}
		};

		btnSave.setOnClickListener(saveCar);

	}

}
