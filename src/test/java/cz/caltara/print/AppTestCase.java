/*
 * Base for the app's Robolectric tests. Before each test it clears the PosCodes singleton and
 * turns the shadow Bluetooth adapter on with exactly one bonded device. It also offers helpers to
 * save that device as the chosen printer, start MainActivity, and run SendService while collecting
 * what it writes to the device's socket.
 */
package cz.caltara.print;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Bluetooth on with one bonded stand-in printer, and a fresh PosCodes, for each test and the start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
    /**
     * Address of the one bonded device; savePrinter stores it, and tests compare addresses and
     * list labels against it.
     */
    static final String PRINTER_MAC = "00:11:22:33:44:55";

    Application app;
    BluetoothAdapter adapter;
    BluetoothDevice printer;

    @Before
    public void setUpHost() throws Exception
    {
        // PosCodes keeps its instance in a static field, which outlives a single test; clearing it
        // by reflection makes the next use build a new one.
        Field instance = PosCodes.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled by default; a test that needs Bluetooth off switches it back before starting the
        // activity.
        shadowOf(adapter).setEnabled(true);
        printer = adapter.getRemoteDevice(PRINTER_MAC);
        shadowOf(printer).setName("Stand-in printer");
        // The bonded set holds only this device; a test may replace the set before starting an
        // activity.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    void savePrinter()
    {
        // commit writes synchronously, so an activity started right after already reads the saved
        // address.
        app.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit().putString("actualBTDevice", PRINTER_MAC).commit();
    }

    MainActivity startMain(Intent intent)
    {
        // setup drives the activity through create, start and resume, so its views and startup
        // requests exist when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs SendService on the intent and returns the bytes that reached the printer, read while it writes. */
    byte[] print(Intent send) throws Exception
    {
        // The sink is read from the shadow socket of the printer device, the device the service is
        // expected to write to.
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        // readAllBytes returns only at end of stream, so it runs on its own thread while the
        // service writes.
        FutureTask<byte[]> reader = new FutureTask<>(sink::readAllBytes);
        new Thread(reader).start();
        // handleIntent runs the service's work on this thread instead of a background one.
        Robolectric.buildIntentService(SendService.class, send).create().handleIntent();
        // Runs anything the service posted to the main looper before the bytes are collected.
        shadowOf(Looper.getMainLooper()).idle();
        // The timeout fails the test instead of hanging when the output stream never ends.
        return reader.get(5, TimeUnit.SECONDS);
    }
}
