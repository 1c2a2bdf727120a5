package cz.caltara.print;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start, with Robolectric as the host Android would be: Bluetooth on, one paired
 * stand-in printer, the launcher activity resolved from the manifest and started; it prints the
 * screen's texts and writes target/main-screen.png. With -Dtext=... it shares that text as Android
 * does (ACTION_SEND text/plain) with the stand-in as the chosen printer, runs the SendService
 * intent that the activity started and prints the bytes that reached the printer. Run by README's
 * start command, not by the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestCase
{
    @Test
    public void start() throws Exception
    {
        String text = System.getProperty("text");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (text != null)
        {
            savePrinter();
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.getPackageName()).putExtra(Intent.EXTRA_TEXT, text);
        }
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> cls = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + cls.getSimpleName() + ":");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");

        if (text != null)
        {
            byte[] received = print(shadowOf(app).getNextStartedService());
            System.out.println("Printer received " + received.length + " bytes:");
            for (byte b : received)
            {
                System.out.print(b >= 0x20 && b < 0x7f || b == '\n' ? Character.toString(b) : String.format("[%02X]", b));
            }
            System.out.println();
        }
    }

    private static void printTexts(View view)
    {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
        {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
