package kz.mobikino.app;

import static kz.mobikino.app.testing.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.util.List;

import kz.mobikino.app.testing.AppHost;

import net.obretro.application.MainActivity;
import net.obretro.application.fragment.HomeFragment;
import net.obretro.application.fragment.VideoInfoFragment;
import net.obretro.player.PlayerActivity;
import net.obretro.player.StandardMediaFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * VOD player jobs (issue 9) from the details screen's Play button against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppHost.server();
        AppHost.idle();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        waitUntil("the home screen", () -> host() instanceof HomeFragment);
    }

    @Test
    public void playOpensPlayerThatPlays() {
        PlayerActivity player = play(1001);
        StandardMediaFragment media = media(player);
        long first = media.getPosition();
        waitUntil("the position to advance", () -> media.getPosition() > first + 1000);
        List<String> streams = AppHost.server().received("/api/stream");
        System.out.println(streams);
    }

    // ---- helpers ----

    private Fragment host() {
        return main.getSupportFragmentManager().findFragmentById(R.id.host);
    }

    /** Opens the details of the video by deep link, taps Play and opens the player it starts. */
    private PlayerActivity play(int id) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obretro://video/" + id)));
        waitUntil("the Play button of " + id, () -> host() instanceof VideoInfoFragment && host().getView() != null
                && host().getView().findViewById(R.id.play).getVisibility() == android.view.View.VISIBLE);
        host().getView().findViewById(R.id.play).performClick();
        return AppHost.next(main, PlayerActivity.class);
    }

    private static StandardMediaFragment media(PlayerActivity player) {
        for (int i = 0; i < 300; i++) { AppHost.idle(); }
        System.out.println("DBG content=" + player.getSupportFragmentManager().findFragmentById(net.obretro.player.core.R.id.content) + " recv=" + AppHost.server().received("/"));
        waitUntil("playback", () -> {
            Fragment content = player.getSupportFragmentManager().findFragmentById(net.obretro.player.core.R.id.content);
            return content instanceof StandardMediaFragment && ((StandardMediaFragment) content).isPlaying();
        });
        return (StandardMediaFragment) player.getSupportFragmentManager().findFragmentById(net.obretro.player.core.R.id.content);
    }
}
