/*
 * Shows preroll adverts before handing off to an external player. The launch intent carries the
 * advert list URL and the external player's intent. loadBlock asks AdlistLoaderService to load
 * prerolls from that URL, and proceed starts the wrapped intent.
 */
package net.obretro.player;

import android.content.Context;
import android.content.Intent;

import net.obretro.player.service.AdlistLoaderService;

public class PrerollPlayerActivity extends AdvertBlockActivity {

    private static final String EXTRA_ADLIST_URI = "extra_adlist_url";
    private static final String EXTRA_EXTERNAL_PLAYER_INTENT = "extra_external_player_intent";


    public static Intent createExternalPlayerWithPrerollsLaunchIntent(Context context, String advertUrl, Intent externalPlayerIntent) {
        Intent prerollPlayerIntent = new Intent(context, PrerollPlayerActivity.class);
        prerollPlayerIntent.putExtra(EXTRA_ADLIST_URI, advertUrl);
        prerollPlayerIntent.putExtra(EXTRA_EXTERNAL_PLAYER_INTENT, externalPlayerIntent);
        return prerollPlayerIntent;
    }

    @Override
    protected void loadBlock() {
        String url = getIntent().getStringExtra(EXTRA_ADLIST_URI);
        AdlistLoaderService.loadPrerollAdverts(this, url);
    }

    @Override
    protected void proceed() {
        Intent externalPlayer = getIntent().getParcelableExtra(EXTRA_EXTERNAL_PLAYER_INTENT);
        startActivity(externalPlayer);
        // Finishing removes this screen from the back stack, so leaving the external player does
        // not return to the adverts.
        finish();
    }

}
