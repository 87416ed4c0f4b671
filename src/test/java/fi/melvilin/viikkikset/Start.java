package fi.melvilin.viikkikset;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a phone would, under Robolectric: the stand-ins on free loopback ports, the
 * app's HTTPS routed to them, the location permission granted and a location given. Prints the
 * text of the screen and of a dialog that is showing, and saves the screen to target/screen.png.
 * Its name keeps it out of a plain `mvn test`; run it with
 * mvn -B -q test -Dtest=Start [-Dlatitude=61.4978 -Dlongitude=23.7610] [-Dmetrix.data=FILE] [-Dweather.data=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp-hdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Phone.locate(Double.parseDouble(System.getProperty("latitude", "60.1699")),
            Double.parseDouble(System.getProperty("longitude", "24.9384")));
        MainActivity activity = Phone.launch().get();
        View screen = activity.getWindow().getDecorView();
        System.out.println("=== Melvilin Viikkikset ===");
        for (String text : Phone.texts(screen)) System.out.println(text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== Dialog ===");
            for (String text : Phone.texts(dialog.getWindow().getDecorView())) System.out.println(text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream output = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("=== Saved target/screen.png ===");
    }
}
