/*
 * Runs the launcher path under Robolectric with native graphics. SplashActivity is built with the
 * replacement server in place, and the test waits until it starts the next activity. It then takes
 * MainActivity from there and polls the window's texts until one equals a video title from
 * data.json. Finally it prints those texts and draws the decor view into a PNG file under target.
 */
package kz.mobikino.app;

import static kz.mobikino.app.testing.AppHost.texts;
import static kz.mobikino.app.testing.AppHost.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import kz.mobikino.app.testing.AppHost;

import net.obretro.application.MainActivity;
import net.obretro.application.activities.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (also the README's start command): the launcher runs the geo check against the
 * replacement server, opens the main screen, and the home rows fill with the server's videos.
 * Prints the texts shown and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void launcherOpensHomeFilledFromServer() throws Exception {
        AppHost.server();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peek leaves the intent queued, so AppHost.next can still take it.
        waitUntil("the geo check to pass", () -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = AppHost.next(splash, MainActivity.class);
        View decor = main.getWindow().getDecorView();
        Set<String> titles = videoTitles();
        waitUntil("home rows with the server's videos",
                () -> texts(decor).stream().anyMatch(titles::contains));

        System.out.println("Shown: " + String.join(" | ", texts(decor)));
        save(decor, "start");
    }

    /** Titles of the videos in the replacement server's data. */
    static Set<String> videoTitles() throws Exception {
        try (InputStream in = StartTest.class.getResourceAsStream("/kz/mobikino/server/data.json")) {
            JSONArray videos = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("videos");
            Set<String> titles = new HashSet<>();
            for (int i = 0; i < videos.length(); i++) {
                // getString throws if a video has no title, failing the test; the set drops
                // duplicate titles.
                titles.add(videos.getJSONObject(i).getString("title"));
            }
            return titles;
        }
    }

    private static void save(View decor, String name) throws Exception {
        // The bitmap takes the decor's laid-out size; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory; the target folder must already exist, or the stream
        // cannot be opened.
        File out = new File("target", name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Saved " + out.getAbsolutePath());
    }
}
