/*
 * Shows one onboarding page, chosen by an index given to the constructor. Indices 0 to 2 show a
 * text and image slide, and 3 or more show the paywall group with subscribe and close buttons. The
 * index is saved in the instance state because the framework re-creates fragments through the
 * no-argument constructor, which leaves page at 0. Showing the first slide sets the paywall
 * counter to 1, and showing the third tells the injected repository that the first start is done.
 * Both paywall buttons navigate through the activity's main host, and subscribing also logs an
 * event.
 */
package ua.com.brivemex.build;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import javax.inject.Inject;

import ua.com.brivemex.md2genemulator.MyApplication;
import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.data.repository.Repository;
import ua.com.brivemex.md2genemulator.utils.EventLogger;
import ua.com.brivemex.md2genemulator.utils.java.Prefs;

public class FragmentOnboardPage extends Fragment {
    @Inject
    Repository repository;

    /**
     * Key used both when saving and when restoring the page index, so the two steps must use the
     * same value.
     */
    private final String stateKey = "page_key";
    private final Prefs prefs = Prefs.getInstance();
    private int page;

    /**
     * Used when the framework re-creates the fragment; page starts at 0 and onCreate restores the
     * saved index.
     */
    public FragmentOnboardPage() {
        super(R.layout.fragment_onboarding_page);
    }

    public FragmentOnboardPage (int page) {
        super(R.layout.fragment_onboarding_page);
        this.page = page;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(stateKey, page);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must finish before onViewCreated, because the third page calls repository
        // through confirmFinishOnboarding.
        MyApplication.Companion.getModelComponent().inject(this);

        // Replaces page only when a saved value exists; on first creation the value passed to the
        // constructor stays.
        if (savedInstanceState != null && savedInstanceState.containsKey(stateKey)) {
            page = savedInstanceState.getInt(stateKey);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TextView tv = view.findViewById(R.id.onboard_text);
        ImageView iv = view.findViewById(R.id.onboard_image);

        // Pages 0 and 2 pad the image by this amount on every side, and page 1 shows it with zero
        // padding.
        int padding = view.getResources().getDimensionPixelOffset(R.dimen.on_boarding_padding);
        switch (page) {
            case 0:
                tv.setText(R.string.onboarding_page_1);
                iv.setImageResource(R.drawable.img_page1);
                iv.setPadding(padding, padding, padding, padding);
                // Runs each time this page's view is created, so a re-created view sets the
                // counter back to 1.
                prefs.saveInt(1, Prefs.PAYWALL_COUNTER);
                break;
            case 1:
                tv.setText(R.string.onboarding_page_2);
                iv.setImageResource(R.drawable.img_page2);
                iv.setPadding(0, 0, 0, 0);
                break;
            case 2:
                tv.setText(R.string.onboarding_page_3);
                iv.setImageResource(R.drawable.img_page3);
                iv.setPadding(padding, padding, padding, padding);
                // Called whenever the third page's view is created, so the repository can be told
                // more than once.
                confirmFinishOnboarding();
                break;
        }

        // Pages after the onboarding slides show the paywall
        if (page < 3) {
            view.findViewById(R.id.onboard_group).setVisibility(View.VISIBLE);
            view.findViewById(R.id.paywall_group).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.onboard_group).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.paywall_group).setVisibility(View.VISIBLE);

            // Only paywall pages get click handlers for these buttons.
            view.findViewById(R.id.btn_premium_subscribe).setOnClickListener(this::startPaywall);
            view.findViewById(R.id.iv_close).setOnClickListener(this::closeOnboarding);
        }
    }

    private void confirmFinishOnboarding() {
        repository.confirmFirstStart();
    }

    private void closeOnboarding(View view) {
        // The controller comes from the activity's main host, not from this fragment, so both
        // action ids must belong to that host's graph.
        NavController navController =  Navigation.findNavController(requireActivity(),
                R.id.main_host);

        navController.navigate(R.id.action_fragmentOnboarding2_to_fragmentMain);
    }

    private void startPaywall(View view) {
        NavController navController =  Navigation.findNavController(requireActivity(),
                R.id.main_host);

        navController.navigate(R.id.action_fragmentOnboarding2_to_fragmentBilling2);

        // Sent after navigate returns, so if navigation throws, no event is logged.
        EventLogger.sendEvent(EventLogger.TO_PAYWALL_FROM_ONBOARDING);
    }
}
