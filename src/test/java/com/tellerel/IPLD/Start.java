/*
 * Runs the app's launch path from start to finish under Robolectric with native graphics.
 * StartTest.launch first builds the splash, and Host.await waits for it to finish. The intent the
 * splash started is then rebuilt into a live activity. Finally that activity's window is drawn
 * into a bitmap. NATIVE mode is what makes decor.draw paint actual pixels into the saved image.
 */
package com.tellerel.IPLD;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tellerel.wolterskluwer_lib.service.LoadHomeListService;
import com.tellerel.wolterskluwer_lib.service.TTSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README: mvn test -Dtest=Start): the app launched from its manifest against the
 * stand-ins; prints the screen the launcher routed to and saves it as target/start.png.
 */
@RunWith(IPLDTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Both services are bound before the launcher is built, which is when the splash first
        // runs.
        Host.bind(LoadHomeListService.class);
        Host.bind(TTSService.class);
        final Activity splash = StartTest.launch().get();
        Host.await(splash::isFinishing);
        // getNextStartedActivity returns the first intent the application recorded, here the
        // splash's route. If the splash finished without starting anything it returns null, and
        // getComponent below then throws.
        Intent routed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(routed.getComponent().getClassName())
                .asSubclass(Activity.class), routed).setup().get();
        Host.await(() -> true);
        View decor = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup() above produced. A width
        // or height of zero would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // The quality argument 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start reached " + screen.getClass().getName() + "; screen saved in target/start.png");
    }
}
