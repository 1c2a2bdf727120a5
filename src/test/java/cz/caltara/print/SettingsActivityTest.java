/*
 * Checks that SettingsActivity shows the values PosCodes holds when it starts and writes the
 * user's edits back into PosCodes. Values are set on PosCodes before the activity is built, and
 * they are read back from PosCodes after the controller pauses and stops the activity.
 */
package cz.caltara.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsActivityTest extends AppTestCase
{
    @Test
    public void preselectsWhatPosCodesHolds()
    {
        // These values are set before buildActivity because the screen is expected to show them
        // right after setup.
        PosCodes codes = PosCodes.getInstance(app);
        codes.setFontType(PosCodes.FONT_C);
        codes.setBigFont(true);
        codes.setCode("1b;40");
        codes.setEncoding("IBM852");

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.radioFontC)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.checkBoxBigSize)).isChecked());
        // Cut paper is never set in this test, so its box stays unchecked.
        assertFalse(((CheckBox) settings.findViewById(R.id.checkBoxCutPaper)).isChecked());
        assertEquals("1b;40", ((EditText) settings.findViewById(R.id.code)).getText().toString());
        assertEquals("IBM852", ((Spinner) settings.findViewById(R.id.encoding)).getSelectedItem());
        // String.valueOf turns a null ANDROID_ID into the text null, which is what the view must
        // then show.
        assertEquals(String.valueOf(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID)),
                ((TextView) settings.findViewById(R.id.adid)).getText().toString());
    }

    @Test
    public void templateFillsCodeAndEncodingAndStoppingSavesTheChoices()
    {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        EditText code = settings.findViewById(R.id.code);
        Spinner encoding = settings.findViewById(R.id.encoding);

        ((Spinner) settings.findViewById(R.id.templates)).setSelection(1);
        // The choice of template 1 takes effect only after the main looper runs the spinner's
        // selection callback, which fills in code and encoding.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1b;74;12", code.getText().toString());
        assertEquals("IBM852", encoding.getSelectedItem());

        settings.findViewById(R.id.radioFontA).performClick();
        settings.findViewById(R.id.checkBoxBigSize).performClick();
        settings.findViewById(R.id.checkBoxCutPaper).performClick();
        code.setText("1b;4d;00");
        encoding.setSelection(0);
        // The asserts below read PosCodes after pause and stop, so the edits must be saved by
        // then.
        controller.pause().stop();

        PosCodes codes = PosCodes.getInstance(app);
        assertEquals(PosCodes.FONT_A, codes.getFontType());
        assertTrue(codes.isBigFont());
        assertTrue(codes.isCutPaper());
        assertEquals("1b;4d;00", codes.getCode());
        // The expected encoding is taken from the spinner's first item, so the check does not
        // depend on the list's order.
        assertEquals(encoding.getItemAtPosition(0), codes.getEncoding());
    }
}
