/*
 * Drives MainActivity and SendService under Robolectric and checks the bytes that print returns
 * for the SendService intent the activity started, along with the progress bar and toasts. Tests
 * that need control bytes around the text set them on PosCodes first.
 */
package cz.caltara.print;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class PrintTest extends AppTestCase
{
    @Test
    public void testPrintReachesThePrinterWithTheNoticeAndHidesTheProgress() throws Exception
    {
        savePrinter();
        MainActivity main = startMain(null);
        main.findViewById(R.id.buttonTest).performClick();
        // The progress bar becomes visible when the click starts the service, and it is hidden
        // again once print has run.
        assertEquals(View.VISIBLE, main.findViewById(R.id.pgprint).getVisibility());
        Intent send = shadowOf(main).getNextStartedService();
        assertEquals("TEST 123", send.getStringExtra("text"));

        // The text gets a trailing space and a line feed, then the MyL value line, then three
        // blank lines. A successful print shows no toast.
        assertEquals("TEST 123 \n" + MyL.getValue() + " \n \n \n", new String(print(send), UTF_8));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.pgprint).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writeFailureToastsTheError() throws Exception
    {
        savePrinter();
        MainActivity main = startMain(null);
        main.findViewById(R.id.buttonTest).performClick();
        // Closing the sink of the socket's output stream makes the service's write fail, and that
        // failure must produce the error toast.
        shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink().close();

        // handleIntent runs the service on the test thread. Idling the main looper then lets
        // anything it posted there, such as the toast, run before the asserts.
        Robolectric.buildIntentService(SendService.class, shadowOf(main).getNextStartedService()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.pgprint).getVisibility());
    }

    @Test
    public void sharedAndCaltaraTextIsForwardedOnlyWithAPrinter() throws Exception
    {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared");
        MainActivity main = startMain(share);
        // Without a saved printer the shared text is not forwarded: the activity stays open and
        // starts no service.
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedService());

        savePrinter();
        main = startMain(share);
        assertTrue(main.isFinishing());
        assertEquals("shared", shadowOf(main).getNextStartedService().getStringExtra("text"));

        main = startMain(new Intent().putExtra("caltara", "receipt").putExtra("vip", true));
        assertTrue(main.isFinishing());
        Intent send = shadowOf(main).getNextStartedService();
        assertTrue(send.getBooleanExtra("vip", false));
        // Text sent as caltara is printed without the MyL value line that the first test expects.
        assertEquals("receipt \n \n \n", new String(print(send), UTF_8));
    }

    @Test
    public void chosenFontSizeCutAndEncodingWrapTheLicensedText() throws Exception
    {
        PosCodes codes = PosCodes.getInstance(app);
        codes.setFontType(PosCodes.FONT_B);
        codes.setBigFont(true);
        codes.setCutPaper(true);
        codes.setEncoding("IBM852");
        MyL.setOk(MyL.Type.XGOK, app);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The expected bytes are a prefix for the chosen font and big size, then the text in
        // IBM852 with its padding lines, then a suffix for the cut.
        expected.write(new byte[] {0x1b, 0x40, 0x1b, 0x4d, 0x01, 0x1d, 0x21, 0x11});
        expected.write("čaj \n \n \n".getBytes("IBM852"));
        expected.write(new byte[] {0x1d, 0x56, 0x42, 0x00});
        Intent send = new Intent(app, SendService.class).putExtra("device", printer).putExtra("text", "čaj");
        assertArrayEquals(expected.toByteArray(), print(send));
    }

    @Test
    public void userCodeReplacesTheFontCodes()
    {
        PosCodes codes = PosCodes.getInstance(app);
        codes.setFontType(PosCodes.FONT_A);
        codes.setCode("1b;zz;40");
        // The user code alone forms the prefix, with no font A bytes, and the unparseable zz
        // becomes 0x00.
        assertArrayEquals(new byte[] {0x1b, 0x00, 0x40}, codes.getControlCodesPrefix().getBytes(UTF_8));
    }
}
