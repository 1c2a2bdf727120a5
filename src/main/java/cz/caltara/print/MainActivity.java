/*
 * Restores the saved Bluetooth printer, then hands print jobs to SendService. The jobs come from
 * shared text, from the "caltara" extra or from the test button, and a broadcast with the print
 * result hides the progress bar again. Bluetooth must be enabled before afterBluetoothEnabled
 * runs; if it is off, that step waits for the enable request's result in onActivityResult.
 * Subscription state comes from BillingProcessor callbacks. test and onProductPurchased store it
 * through MyL with a timestamp, and refresh reads it back to show or hide the buy button and info
 * text.
 */
package cz.caltara.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.Set;

/**
 * Entry screen: chooses the bonded printer, forwards shared or "caltara" text to SendService, and
 * drives the "yearly" subscription purchase.
 */
public class MainActivity extends Activity implements View.OnClickListener, BillingProcessor.IBillingHandler
{

    /**
     * Preferences file holding the chosen printer's MAC address under the key "actualBTDevice".
     */
    public static final String PREFS_NAME = "ConfFile";

    private static final int RC_BT_ENABLE_REQUEST = 1;

    private static final int RC_BT_SELECT_DEVICE = 2;


    //! Request code for launching purchase flow
    final private static int RC_BUY = 10;

    TextView textInfo;

    Button buyButton;


    private static final String SKU = "yearly";

    private static int cnt = 0;

    private static Long lastCheck;

    Button searchButon;

    Button settingsButton;

    Button testButton;

    TextView selectedDevice;

    ProgressBar pgPrint;

    /**
     * Null until a saved MAC matches a bonded device or the user picks one; the test button is
     * enabled only alongside a non-null value.
     */
    BluetoothDevice actualBTDevice = null;

    /**
     * Action that printStatusReceiver is registered for in onCreate.
     */
    public static final String BROADCAST_NAME = "cz.caltara.print.receiver";

    private Context ctx = this;

    /**
     * Stays null when the billing service is unavailable, so every use outside the billing
     * callbacks checks for null first.
     */
    BillingProcessor bp = null;

    /**
     * Receives the print result broadcast
     */
    public final BroadcastReceiver printStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A broadcast without the "result" extra counts as a failure and shows the error
            // toast.
            boolean result = intent.getBooleanExtra("result", false);
            pgPrint.setVisibility(View.INVISIBLE);
            if (!result)
            {
                Toast.makeText(ctx, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        TextView tw = findViewById(R.id.textView);

        searchButon = findViewById(R.id.button);
        searchButon.setOnClickListener(this);
        // The search and test buttons start disabled: search waits for Bluetooth to be on, and
        // test waits for a printer to be known.
        searchButon.setEnabled(false);

        settingsButton = findViewById(R.id.buttonPrintSettings);
        settingsButton.setOnClickListener(this);

        testButton = findViewById(R.id.buttonTest);
        testButton.setOnClickListener(this);
        testButton.setEnabled(false);

        buyButton = findViewById(R.id.buttonBuy);
        buyButton.setOnClickListener(this);

        pgPrint = findViewById(R.id.pgprint);
        pgPrint.setVisibility(View.INVISIBLE);

        selectedDevice = findViewById(R.id.selectedDevice);

        textInfo = findViewById(R.id.textInfo);

        if (BillingProcessor.isIabServiceAvailable(this))
        {
            bp = new BillingProcessor(this, MyL.getKey(), this);
        }

        ImageView im = findViewById(R.id.elementaryPOS);

        // Opens the store listing through the market scheme and falls back to the web listing
        // through showUrl when no app handles that scheme.
        im.setOnClickListener((View v) ->
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.elementarypos.client"));
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                showUrl(this, "https://play.google.com/store/apps/details?id=com.elementarypos.client", false);
            }
        });


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_NAME);

        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(printStatusReceiver, intentFilter);

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // When Bluetooth is off, the rest of startup moves to onActivityResult, which calls
        // afterBluetoothEnabled only if the user accepts.
        if (!btAdapter.isEnabled())
        {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), RC_BT_ENABLE_REQUEST);
        }
        else
        {
            afterBluetoothEnabled();
        }


    }

    private void afterBluetoothEnabled()
    {
        searchButon.setEnabled(true);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Stops any running device discovery before the saved printer is used.
        bluetoothAdapter.cancelDiscovery();

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // The saved device is loaded first, because both branches below send a job only when
        // actualBTDevice is non-null.
        setupActualBTDevice();

        // Shared plain text and the "caltara" extra both go to SendService and then the activity
        // finishes; without text or a saved device it stays open.
        if (Intent.ACTION_SEND.equals(action) && type != null)
        {
            // An ACTION_SEND with any type other than text/plain is ignored, and the activity
            // stays open.
            if ("text/plain".equals(type))
            {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null && actualBTDevice != null)
                {
                    pgPrint.setVisibility(View.VISIBLE);

                    Intent i = new Intent(this, SendService.class);
                    i.putExtra("device", actualBTDevice);
                    i.putExtra("text", sharedText);
                    startService(i);

                    finish();
                }
            }
        }
        else
        {
            String str = intent.getStringExtra("caltara");
            // The "vip" flag defaults to false and is passed on only in this branch, not with
            // shared text.
            boolean fullLogo = intent.getBooleanExtra("vip", false);
            if (str != null && actualBTDevice != null)
            {
                Intent i = new Intent(this, SendService.class);
                i.putExtra("device", actualBTDevice);
                i.putExtra("text", str);
                i.putExtra("vip", fullLogo);
                startService(i);
                finish();
            }
        }

    }

    /**
     * Matches the stored MAC against bonded devices only. If the printer was unpaired since,
     * actualBTDevice is null and the test button stays disabled, even though the preference is
     * kept.
     */
    private void setupActualBTDevice()
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        String mac = settings.getString("actualBTDevice", null);

        if (mac != null)
        {
            Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            for (BluetoothDevice device : devices)
            {
                if (device.getAddress().equals(mac))
                {
                    actualBTDevice = device;
                    testButton.setEnabled(true);
                    selectedDevice.setText(actualBTDevice.getName());

                    return;
                }
            }
        }
        actualBTDevice = null;
    }

    private void saveActualBTDevice(BluetoothDevice device)
    {
        String mac = device.getAddress();
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("actualBTDevice", mac);
        // commit writes synchronously, so the MAC is stored before the UI is updated.
        editor.commit();

        actualBTDevice = device;

        selectedDevice.setText(actualBTDevice.getName());

        testButton.setEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Billing gets the result first; if it consumes the request code, the Bluetooth handling
        // below is skipped.
        if (bp != null && bp.handleActivityResult(requestCode, resultCode, intent))
            return;

        if (requestCode == RC_BT_ENABLE_REQUEST)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                afterBluetoothEnabled();
            }
            // Any result other than OK or CANCELED produces neither a toast nor a retry.
            if (resultCode == Activity.RESULT_CANCELED)
            {
                Toast.makeText(this, getResources().getString(R.string.bt_cancelled), Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == RC_BT_SELECT_DEVICE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // SelectDevice is expected to return the chosen BluetoothDevice as the "result"
                // parcelable extra.
                BluetoothDevice d = intent.getParcelableExtra("result");
                saveActualBTDevice(d);
            }

        }
        else
        {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onClick(View v)
    {
        // These are separate if statements rather than else-if; each view matches at most one of
        // them.
        if (v == searchButon)
        {
            Intent i = new Intent(this, SelectDevice.class);
            startActivityForResult(i, RC_BT_SELECT_DEVICE);
        }
        if (v == settingsButton)
        {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
        }
        if (v == testButton)
        {
            if (actualBTDevice == null)
            {
                return;
            }

            pgPrint.setVisibility(View.VISIBLE);

            Intent i = new Intent(this, SendService.class);
            i.putExtra("device", actualBTDevice);
            // A fixed test string goes through the same SendService path as real jobs, and
            // printStatusReceiver later hides the progress bar.
            i.putExtra("text", "TEST 123");
            startService(i);
        }
        if (v == buyButton)
        {
            final Resources r = getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            ArrayList<CharSequence> arr = new ArrayList<>();
            arr.add(r.getString(R.string.cardPay));

            // The transfer option is appended only when "cz.caltara.eet" is installed, so index 1
            // exists only then.
            if (isEETInstalled(this))
            {
                arr.add(r.getString(R.string.transferPay));
            }

            CharSequence[] items = arr.toArray(new CharSequence[0]);

            // Index 0 is always the card option. Picking an item does not close the dialog by
            // itself; the Cancel button does.
            builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    if (i == 0)
                    {
                        // The subscription is offered only when billing exists and reports that
                        // subscription updates are supported; otherwise an explanatory message is
                        // shown.
                        if (bp == null || !bp.isSubscriptionUpdateSupported())
                        {
                            message(r.getString(R.string.notbilling));
                            return;
                        }

                        bp.subscribe(MainActivity.this, SKU);
                    }
                    else if (i == 1)
                    {
                        Intent tr = new Intent(Intent.ACTION_VIEW, Uri.parse("https://receipt-vendor.example/tiskarna-uctenek"));
                        startActivity(tr);
                    }
                }
            });

            builder.setNegativeButton(r.getString(R.string.cancelPayment), null);

            builder.setTitle(r.getString(R.string.selectPayment));
            builder.show();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // finally makes sure the receiver is unregistered even if releasing billing throws.
        try
        {
            if (bp != null)
                bp.release();
        }
        finally
        {
            unregisterReceiver(printStatusReceiver);
        }
    }


    @Override
    public void onProductPurchased(String productId, TransactionDetails details)
    {
        message(getResources().getString(R.string.aftersb));
        // Stores XGOK with the current time, and refresh then hides the buy button and info text.
        MyL.setOk(MyL.Type.XGOK, this);
        refresh();
    }

    @Override
    public void onPurchaseHistoryRestored()
    {
        test();
    }

    @Override
    public void onBillingError(int i, Throwable throwable)
    {
        // Error code 1 is skipped without a message; every other code is shown with the
        // throwable's message, or "N/A" when there is none.
        if (i != 1) message("Error " + i + " " + (throwable != null ? throwable.getMessage() : "N/A"));
    }

    @Override
    public void onBillingInitialized()
    {
        // Owned purchases are reloaded before test reads the subscription details, so test works
        // on current data.
        bp.loadOwnedPurchasesFromGoogle();
        test();
    }

    /**
     * Any exception while building or showing the dialog is swallowed, so a failed message leaves
     * no trace.
     */
    private void message(String m)
    {
        try
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);

            dialog.setMessage(m);
            dialog.setNeutralButton("OK", null);
            dialog.create().show();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * MyL.readType falls back to XNONE once the stored type is older than 30 days, so the buy
     * button comes back unless test or a purchase saves the type again.
     */
    private void refresh()
    {

        MyL.Type typ = MyL.readType(this);

        if (typ == MyL.Type.XGOK || typ == MyL.Type.XNETOK)
        {
            buyButton.setVisibility(View.INVISIBLE);
            textInfo.setVisibility(View.GONE);
        }
        else
        {
            buyButton.setVisibility(View.VISIBLE);
            textInfo.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The stored type is updated only when both the listing and a transaction exist. An
     * auto-renewing subscription saves XGOK, and any other transaction saves XGC, which keeps the
     * buy button visible. Each save renews the timestamp. Without a transaction, the stored type
     * is left as it is and refresh uses whatever is still within its 30 days.
     */
    private void test()
    {

        if (bp != null && bp.getSubscriptionListingDetails(SKU) != null)
        {
            TransactionDetails d = bp.getSubscriptionTransactionDetails(SKU);

            if (d != null)
            {
                boolean autoRenewing = false;
                if (d.purchaseInfo != null && d.purchaseInfo.purchaseData != null)
                {
                    autoRenewing = bp.getSubscriptionTransactionDetails(SKU).purchaseInfo.purchaseData.autoRenewing;
                }

                if (autoRenewing)
                {
                    MyL.setOk(MyL.Type.XGOK, this);
                }
                else
                {
                    MyL.setOk(MyL.Type.XGC, this);
                }

                refresh();
                return;
            }
        }

        refresh();
    }

    /**
     * A package is treated as installed when its info can be fetched; NameNotFoundException means
     * it is absent.
     */
    private boolean isEETInstalled(Context c)
    {
        try
        {
            c.getPackageManager().getPackageInfo("cz.caltara.eet", PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * zobraz decides whether the URL is added to the failure toast. A null context makes
     * startActivity throw, and the null check then skips the toast.
     */
    public static void showUrl(Context c, String sUrl, boolean zobraz)
    {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
        try
        {
            c.startActivity(i);
        }
        catch (Exception ex)
        {
            if (c != null)
            {
                Toast.makeText(c, "Cannot open internet browser " + (!zobraz ? "" : sUrl), Toast.LENGTH_LONG).show();
            }
        }
    }

}
