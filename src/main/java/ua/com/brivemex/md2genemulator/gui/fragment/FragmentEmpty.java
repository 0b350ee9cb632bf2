package ua.com.brivemex.md2genemulator.gui.fragment;

import androidx.fragment.app.Fragment;

import ua.com.brivemex.md2genemulator.R;

/**
 * The game overlay's start destination: an empty, touch-transparent layer shown while nothing
 * covers the game.
 */
public class FragmentEmpty extends Fragment {

    public FragmentEmpty() {
        super(R.layout.fragment_empty);
    }
}
