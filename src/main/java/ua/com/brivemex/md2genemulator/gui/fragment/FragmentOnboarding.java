/*
 * Shows onboarding as a ViewPager of four FragmentOnboardPage instances, each built from its page
 * position.
 */
package ua.com.brivemex.md2genemulator.gui.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ua.com.brivemex.build.FragmentOnboardPage;
import ua.com.brivemex.md2genemulator.R;

/**
 * Onboarding: three slides, then the paywall page.
 */
public class FragmentOnboarding extends Fragment {
    /**
     * Positions 0 through 3 are passed to FragmentOnboardPage.
     */
    private static final int PAGE_COUNT = 4;

    public FragmentOnboarding() {
        super(R.layout.fragment_onboarding);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager pager = view.findViewById(R.id.onboarding_pager);
        // Pages are children of this fragment, and only the visible page reaches the resumed
        // state.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return new FragmentOnboardPage(position);
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }
        });
    }
}
