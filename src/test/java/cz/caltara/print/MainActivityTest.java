/*
 * Drives MainActivity through Robolectric shadows. The tests cover the Bluetooth enable request,
 * the settings and test buttons, choosing a bonded device through SelectDevice and restoring it on
 * the next start, the buy dialog's options, the billing callbacks, and a store link. Each test
 * starts a new activity on the state AppTestCase prepares.
 */
package cz.caltara.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class MainActivityTest extends AppTestCase
{
    @Test
    public void bluetoothOffAsksToEnableItThenRestoresThePrinter()
    {
        // Bluetooth is off before the activity starts, so its startup asks the user to enable it.
        shadowOf(adapter).setEnabled(false);
        // A printer is already saved, so once Bluetooth comes on the activity has a device to
        // restore.
        savePrinter();
        MainActivity main = startMain(null);

        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertFalse(main.findViewById(R.id.button).isEnabled());

        // A cancelled answer shows the bt_cancelled toast and leaves the main button disabled.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.bt_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.button).isEnabled());

        // The same request answered with RESULT_OK brings the saved printer back and enables both
        // buttons.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(main.findViewById(R.id.button).isEnabled());
        assertEquals("Stand-in printer", ((TextView) main.findViewById(R.id.selectedDevice)).getText().toString());
        assertTrue(main.findViewById(R.id.buttonTest).isEnabled());
    }

    @Test
    public void settingsButtonOpensSettingsAndTestButtonNeedsAPrinter()
    {
        // No printer is saved in this test, so the test button starts no service and the progress
        // view stays invisible.
        MainActivity main = startMain(null);

        main.findViewById(R.id.buttonTest).performClick();
        assertNull(shadowOf(main).getNextStartedService());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.pgprint).getVisibility());

        main.findViewById(R.id.buttonPrintSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void choosesABondedPrinterAndRestoresItOnTheNextStart()
    {
        // A second bonded device makes the list hold two rows.
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("Other");
        // The test does not rely on the order in which getBondedDevices returns the set.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(printer, other)));
        MainActivity main = startMain(null);

        main.findViewById(R.id.button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        SelectDevice select = Robolectric.buildActivity(SelectDevice.class, request.intent).setup().get();
        ListView list = select.findViewById(R.id.devices);
        assertEquals(2, list.getAdapter().getCount());
        String second = (String) list.getAdapter().getItem(1);
        // The expected device is picked by the row's address suffix: a row ending in
        // 00:11:22:33:44:55 means the printer, otherwise the other device.
        BluetoothDevice expected = second.endsWith(PRINTER_MAC) ? printer : other;
        // The row label has to match SelectDevice's name, newline, address format.
        assertEquals(expected.getName() + "\n" + expected.getAddress(), second);

        // Clicking row 1 makes SelectDevice finish with RESULT_OK and that row's device under
        // "result".
        shadowOf(list).performItemClick(1);
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(expected, result.getParcelableExtra("result"));

        // SelectDevice's result intent is passed back to MainActivity as the answer to its
        // request.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(expected.getName(), ((TextView) main.findViewById(R.id.selectedDevice)).getText().toString());
        assertTrue(main.findViewById(R.id.buttonTest).isEnabled());
        // The chosen address is stored under "actualBTDevice" in the "ConfFile" preferences, which
        // the next start reads.
        assertEquals(expected.getAddress(), app.getSharedPreferences("ConfFile", 0).getString("actualBTDevice", null));

        // A new activity started with no extras shows the same device, so the choice came back
        // from preferences.
        MainActivity next = startMain(null);
        assertEquals(expected.getName(), ((TextView) next.findViewById(R.id.selectedDevice)).getText().toString());
    }

    @Test
    public void buyOffersCardAndTransferOnlyWithEetInstalled()
    {
        MainActivity main = startMain(null);
        // With that package not installed the dialog offers only card payment.
        main.findViewById(R.id.buttonBuy).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList(main.getString(R.string.cardPay)), Arrays.asList(shadowOf(choice).getItems()));

        // Card payment with no billing service bound shows the notbilling message.
        shadowOf(choice).clickOnItem(0);
        assertEquals(main.getString(R.string.notbilling), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Installing a package under that name adds a second option.
        PackageInfo eet = new PackageInfo();
        eet.packageName = "cz.caltara.eet";
        shadowOf(app.getPackageManager()).installPackage(eet);
        main.findViewById(R.id.buttonBuy).performClick();
        choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, shadowOf(choice).getItems().length);
        // Item 1 opens a VIEW intent with the vendor's web page.
        shadowOf(choice).clickOnItem(1);
        Intent transfer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, transfer.getAction());
        assertEquals("https://receipt-vendor.example/tiskarna-uctenek", transfer.getDataString());
    }

    @Test
    public void billingCallbacksSetTheLicenceAndHideTheBuyButton()
    {
        MainActivity main = startMain(null);

        // Error code 3 shows a dialog with the code and "N/A".
        main.onBillingError(3, null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error 3 N/A", shadowOf(error).getMessage().toString());
        // Code 1 leaves the latest dialog unchanged, so it opens no new one.
        main.onBillingError(1, null);
        assertEquals(error, ShadowAlertDialog.getLatestAlertDialog());

        // A purchase of "yearly" shows the aftersb message, stores XGOK as the licence type, hides
        // the buy button and removes the info text from the layout.
        main.onProductPurchased("yearly", null);
        assertEquals(main.getString(R.string.aftersb), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(MyL.Type.XGOK, MyL.readType(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.buttonBuy).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.textInfo).getVisibility());
    }

    @Test
    public void elementaryPosImageOpensItsStorePage()
    {
        MainActivity main = startMain(null);
        // Clicking the image opens a VIEW intent with a market details URI for that package.
        main.findViewById(R.id.elementaryPOS).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.elementarypos.client", store.getDataString());
    }
}
