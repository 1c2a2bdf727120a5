/*
 * Settings screen that loads the PosCodes values into radio buttons, checkboxes, a code field and
 * an encoding spinner, and writes them all back in onStop. The encoding spinner lists only
 * charsets that can encode and preselects the stored one. A template spinner, with a prompt string
 * as its first entry, fills the code field with the chosen template's codes and selects its
 * encoding. The screen also shows the device's ANDROID_ID. onClick is empty, so edits are kept
 * only when onStop calls save.
 */
package cz.caltara.print;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import cz.caltara.print.template.Template;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

public class SettingsActivity extends Activity implements View.OnClickListener {

	RadioButton fontDefault, fontA, fontB, fontC;
	CheckBox bigFont, cutPaper;
	EditText code;
	Spinner encoding, templates;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		fontDefault = findViewById(R.id.radioDefault);
		fontDefault.setOnClickListener(this);

		fontA = findViewById(R.id.radioFontA);
		fontA.setOnClickListener(this);

		fontB = findViewById(R.id.radioFontB);
		fontB.setOnClickListener(this);

		fontC = findViewById(R.id.radioFontC);
		fontC.setOnClickListener(this);

		bigFont = findViewById(R.id.checkBoxBigSize);
		bigFont.setOnClickListener(this);

		cutPaper = findViewById(R.id.checkBoxCutPaper);
		cutPaper.setOnClickListener(this);

		code = findViewById(R.id.code);
		code.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// This calls the empty onClick, so typing changes nothing until save runs in
				// onStop.
				onClick(null);
			}
		});

		PosCodes pc = PosCodes.getInstance(this);

		encoding = findViewById(R.id.encoding);
		List<String> list = new ArrayList<String>();
		SortedMap<String, Charset> charsets = Charset.availableCharsets();
		// If the stored name is never matched, defaultIndex stays -1 and the spinner keeps its
		// first entry, which save would then store.
		int defaultIndex = -1;
		int index = 0;
		for (String e : charsets.keySet()) {
			Charset ch = charsets.get(e);
			// index grows only for added charsets, so it stays equal to the list position; if the
			// third charset is skipped, the fourth gets index 2.
			if (!ch.canEncode()) continue;
			list.add(ch.name());
			// Compared against the canonical name, so a stored alias finds no match.
			if (ch.name().equals(pc.getEncoding())) defaultIndex = index;
			index++;
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		encoding.setAdapter(dataAdapter);
		if (defaultIndex != -1) encoding.setSelection(defaultIndex);

		// preselect
		int type = pc.getFontType();
		// A stored type outside the four constants leaves every radio unchecked, and save then
		// writes FONT_DEFAULT.
		if (type == PosCodes.FONT_DEFAULT) {
			fontDefault.setChecked(true);
		}
		if (type == PosCodes.FONT_A) {
			fontA.setChecked(true);
		}
		if (type == PosCodes.FONT_B) {
			fontB.setChecked(true);
		}
		if (type == PosCodes.FONT_C) {
			fontC.setChecked(true);
		}

		code.setText(pc.getCode());

		bigFont.setChecked(pc.isBigFont());
		cutPaper.setChecked(pc.isCutPaper());

		String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);

		((TextView) findViewById(R.id.adid)).setText("" + android_id);

		templates = findViewById(R.id.templates);
		List<String> templatesList = Template.getTemplateNames();
		// The prompt sits at position 0, and selecting it is handled like any name, ending at the
		// null checks if no template matches.
		templatesList.add(0, getResources().getString(R.string.settings_national_characters_select));
		ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, templatesList);
		dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		templates.setAdapter(dataAdapter2);

		templates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String templateName = (String) templates.getSelectedItem();
				if (templateName == null) return;
				Template template = Template.getTemplate(templateName);
				if (template == null) return;
				String encodingName = template.getEncoding();
				String escCodes = template.getEscCodes();
				// Setting the text also fires the TextWatcher, which only calls the empty onClick.
				code.setText(escCodes);

				SpinnerAdapter adapter = encoding.getAdapter();
				// Exact-name search, and if no entry matches, the current encoding selection stays
				// unchanged.
				for (int i = 0; i < adapter.getCount(); i++) {
					String encoding = (String) adapter.getItem(i);
					if (encoding.equals(encodingName)) {
						// The local variable encoding shadows the field, hence the qualified
						// access.
						SettingsActivity.this.encoding.setSelection(i);
						return;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	private void save() {
		// A later check wins, so C beats B and B beats A; with none of these checked, including
		// when fontDefault is checked, the type is FONT_DEFAULT.
		int type = fontA.isChecked() ? PosCodes.FONT_A : PosCodes.FONT_DEFAULT;
		type = fontB.isChecked() ? PosCodes.FONT_B : type;
		type = fontC.isChecked() ? PosCodes.FONT_C : type;

		PosCodes pc = PosCodes.getInstance(this);

		pc.setFontType(type);
		pc.setBigFont(bigFont.isChecked());
		pc.setCutPaper(cutPaper.isChecked());
		pc.setCode(code.getText().toString());
		String sel = (String) encoding.getSelectedItem();
		// sel is null only when the spinner has no items, and then "UTF-8" is stored.
		pc.setEncoding(sel == null ? "UTF-8" : sel);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onStop() {
		super.onStop();
		// Runs each time the screen stops, so leaving it persists every field, including changes
		// made by a template.
		save();
	}

}
