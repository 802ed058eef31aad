/*
 * Shows the equalizer screen: it sets the layout, adds the equalizer fragment on first creation
 * only, and inflates the menu whose preset spinner the fragment fills.
 */
package com.renrovan.tubik.ui;

import android.os.Bundle;
import android.view.Menu;

import com.renrovan.tubik.R;
import com.renrovan.tubik.ui.fragment.PlayerEqualizerFragment;

/**
 * Hosts the equalizer. Its menu holds the preset spinner that the fragment fills.
 */
public class PlayerEqualizer extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_equalizer);

        // On recreation the saved state already restores the added fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            replaceFragment(PlayerEqualizerFragment.newInstance());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player_equalizer, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
