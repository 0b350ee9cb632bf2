/*
 * Hosts a three-page ViewPager (all games, downloaded games, billing) and keeps it in step with a
 * bottom navigation bar. As pages change, it shows or hides the search bar, ad banner frame and
 * share button. While the fragment is resumed, broadcasts are routed to game start, the premium
 * screen, error toasts or ad re-preparation through FragmentMainViewModel, which is scoped to the
 * activity and observes this fragment's lifecycle. Creation may ask for notification permission,
 * schedules a reminder alarm when exact alarms are permitted, and makes Back finish the activity.
 * The share button builds an image on a worker thread and opens a chooser.
 */
package ua.com.brivemex.md2genemulator.gui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import ua.com.brivemex.build.BuildHelper;
import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.business.BusinessController;
import ua.com.brivemex.md2genemulator.gui.model.FragmentMainViewModel;
import ua.com.brivemex.md2genemulator.gui.paywall.fragments.FragmentBilling;
import ua.com.brivemex.md2genemulator.notifications.Constants;
import ua.com.brivemex.md2genemulator.notifications.Push;
import ua.com.brivemex.md2genemulator.notifications.alarm.AlarmItem;
import ua.com.brivemex.md2genemulator.utils.java.Prefs;

public class FragmentMain extends Fragment {

    public static final String ACTION_MAYBE_START_GAME = "action_make_choice_and_start_game";
    public static final String ACTION_SHOW_PREMIUM = "action_show_premium_suggestion";
    public static final String ACTION_SHOW_ERROR = "action_show_error_message";
    public static final String NAME_HASH = "name_file_hash";
    public static final String KEY_MESSAGE = "key_message";
    private final Prefs prefs = Prefs.getInstance();
    private ViewPager viewPager;
    private BottomNavigationView bottomNavigationView;
    private SearchView searchView;
    private FrameLayout bannerFrame;
    private FragmentMainViewModel viewModel;
    /**
     * Keeps the bottom bar's checked item matching the page when the user swipes. Pages 0 and 1
     * show search, banner and share, and page 2 hides them. maybeShowAds runs on every page
     * change, including the billing page.
     */
    private final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The listener can fire after the view is destroyed, and returning here avoids calling
            // findViewById on a null view.
            View v = getView();
            if (v == null) return;
            switch (position) {
                case 0:
                    bottomNavigationView.getMenu().findItem(R.id.navigation_demo).setChecked(true);
                    showSearchBar();
                    maybeShowBanner();
                    maybeShowAds();
                    v.findViewById(R.id.fabShare).setVisibility(View.VISIBLE);
                    break;
                case 1:
                    bottomNavigationView.getMenu().findItem(R.id.navigation_downloaded).setChecked(true);
                    showSearchBar();
                    maybeShowBanner();
                    maybeShowAds();
                    v.findViewById(R.id.fabShare).setVisibility(View.VISIBLE);
                    break;
                case 2:
                    bottomNavigationView.getMenu().findItem(R.id.navigation_premium).setChecked(true);
                    v.findViewById(R.id.fabShare).setVisibility(View.GONE);
                    hideSearchBar();
                    maybeShowAds();
                    hideBanner();
                    break;
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    /**
     * Each action has its own string, so each broadcast reaches only its own branch.
     */
    private final BroadcastReceiver eventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_MAYBE_START_GAME)) {
                if (intent.hasExtra(NAME_HASH)) {
                    maybeStartGame(intent.getStringExtra(NAME_HASH));
                } else {
                    showError("Error! Not enough data to start the game");
                }
            } else if (intent.getAction().equals(ACTION_SHOW_PREMIUM)) {
                // Stores false under SHOW_SECOND_PAYWALL before navigating to billing.
                prefs.saveBoolean(false, Prefs.SHOW_SECOND_PAYWALL);
                showPremium();
            } else if (intent.getAction().equals(ACTION_SHOW_ERROR)) {
                // A missing KEY_MESSAGE extra leaves msg null, which showError replaces with a
                // generic text.
                String msg;
                if (intent.hasExtra(KEY_MESSAGE)) {
                    msg = intent.getStringExtra(KEY_MESSAGE);
                } else msg = null;
                showError(msg);
            } else if ("purchase_status_updated".equals(intent.getAction()))
                viewModel.prepareAds(bannerFrame, requireActivity());
        }
    };

    /**
     * Registered as a field initializer so the launcher exists before the fragment is created, as
     * registerForActivityResult requires. Both outcomes store 1 under NOTIFY_ALLOW, so onCreate
     * does not run the permission check again.
     */
    public ActivityResultLauncher<String> requestPermissionLauncherNotification =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    prefs.saveInt(1, Prefs.NOTIFY_ALLOW);
                } else {
                    prefs.saveInt(1, Prefs.NOTIFY_ALLOW);
                }
            });

    public FragmentMain() {
        // Passing the layout to the superclass lets Fragment inflate it without an onCreateView
        // override.
        super(R.layout.fragment_main_tabbed);
    }

    private void maybeStartGame(String filenameHash) {
        viewModel.maybeStartGame(requireActivity(), filenameHash);
    }

    private void showPremium() {
        // Navigates only while fragmentMain is the current destination. The action is defined from
        // that destination, so navigating from any other one would throw IllegalArgumentException,
        // for example on a repeated broadcast while billing is already open.
        NavController navController = Navigation.findNavController(requireActivity(), R.id.main_host);
        if (navController.getCurrentDestination() != null
                && navController.getCurrentDestination().getId() == R.id.fragmentMain) {
            navController.navigate(R.id.action_fragmentMain_to_fragmentBilling2);
        }
    }

    private void showError(String msg) {
        Toast.makeText(requireActivity(), msg == null ? "ERROR!" : msg, Toast.LENGTH_LONG).show();
    }

    private void hideSearchBar() {
        searchView.setVisibility(View.GONE);
    }

    private void hideBanner() {
        bannerFrame.setVisibility(View.GONE);
    }

    /**
     * For subscribers the frame's visibility is left unchanged rather than hidden.
     */
    private void maybeShowBanner() {
        if (viewModel.isSubscribed()) {
            return;
        }
        bannerFrame.setVisibility(View.VISIBLE);
    }

    private void maybeShowAds() {
        if (viewModel.isSubscribed()) {
            return;
        }
        viewModel.maybeShowAds(BusinessController.AdPlace.ACTION_CHANGE_SECTION, requireActivity());
    }

    private void showSearchBar() {
        searchView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the activity as the ViewModelStoreOwner, so every fragment in this activity that
        // asks the same way gets the same instance. Adding it as a lifecycle observer lets it
        // react to this fragment's lifecycle events.
        viewModel = new ViewModelProvider(requireActivity()).get(FragmentMainViewModel.class);
        getLifecycle().addObserver(viewModel);
        // NOTIFY_ALLOW defaults to 0, and any value other than 1 triggers the permission check.
        int notifyAllow = prefs.getInt(Prefs.NOTIFY_ALLOW, 0);
        if (notifyAllow != 1) {
            Push.checkPermission(requestPermissionLauncherNotification, getContext());
        }

        // The reminder is scheduled only when the exact-alarm permission is granted. Otherwise no
        // alarm is set here.
        int permissionCheck = requireContext().checkCallingOrSelfPermission("android.permission.SCHEDULE_EXACT_ALARM");
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            makeNotification();
        }

        // The callback is bound to this fragment's lifecycle, so Back finishes the activity only
        // while this fragment is at least started. On other screens, normal back navigation
        // applies.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                requireActivity().finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts are handled only while this
        // fragment is in the foreground.
        unregisterEventReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerEventReceiver();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    private void makeNotification() {
        String text = requireContext().getResources().getString(R.string.notification_alert_text);
        String title = requireContext().getResources().getString(R.string.notification_alert_title);
        // The fire time is the current time in milliseconds plus six times Constants.HOUR.
        long fireTime = System.currentTimeMillis() + (6L * Constants.HOUR);
        AlarmItem item = new AlarmItem(fireTime, text, title, R.drawable.splash_icon, getActivity());
        Push.cancelAlarm(item, getContext());
        Push.setAlarm(item, getContext());
    }

    private void registerEventReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_MAYBE_START_GAME);
        intentFilter.addAction(ACTION_SHOW_PREMIUM);
        intentFilter.addAction(ACTION_SHOW_ERROR);
        intentFilter.addAction("purchase_status_updated");
        if (getContext() != null) {
            try {
                // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. A
                // registration failure is only logged, which leaves the receiver inactive until
                // the next onResume.
                ContextCompat.registerReceiver(getContext(), eventsReceiver, intentFilter,
                        ContextCompat.RECEIVER_NOT_EXPORTED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void unregisterEventReceiver() {
        if (getContext() != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException.
                // The catch keeps that from crashing onPause.
                getContext().unregisterReceiver(eventsReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initUI(View v) {
        viewPager = v.findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(onPageChangeListener);
        viewPager.setAdapter(getPagerAdapter());

        bottomNavigationView = v.findViewById(R.id.bottom_navigation);
        // handleItem returns true for every item, so the tapped item is shown as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(this::handleItem);

        searchView = v.findViewById(R.id.search);

        bannerFrame = v.findViewById(R.id.ad_frame);
        // bannerFrame must be assigned before this call, because ad preparation receives it as the
        // container.
        viewModel.prepareAds(bannerFrame, requireActivity());

        v.findViewById(R.id.fabShare)
                .setOnClickListener(view -> {
                    try {
                        share(getMarketUrl(), requireActivity());
                    } catch (IOException e) {
                        // share declares IOException, so it is wrapped unchecked to fit the click
                        // listener's signature.
                        throw new RuntimeException(e);
                    }
                });

        searchView.setOnQueryTextListener(viewModel.getOnQueryTextListener());
    }

    private void share(String shortUrl, FragmentActivity context) throws IOException {

        // Runs off the main thread because the fallback opens a network connection, which Android
        // forbids on the main thread. The built-in drawable is tried first. Any exception there,
        // including a null path passed to shareImg, moves on to downloading BuildHelper.IMAGE_URL.
        // A failure of both is only logged.
        Thread thread = new Thread(() -> {
            try {
                Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.motivation_image)).getBitmap();
                // insertImage stores the bitmap in the shared image collection and returns its
                // content URI as a string, or null if the insert fails.
                String path = MediaStore.Images.Media.insertImage(requireContext().getContentResolver(),
                        b, "title", null);
                shareImg(path);

            } catch (Exception e) {
                // Fall back to downloading the share image
                try {
                    URL url = new URL(BuildHelper.IMAGE_URL);
                    Bitmap imgBitmap;
                    try (InputStream in = url.openConnection().getInputStream()) {
                        imgBitmap = BitmapFactory.decodeStream(in);
                    }
                    String path1 = MediaStore.Images.Media.insertImage(requireContext().getContentResolver(),
                            imgBitmap, "title", null);

                    shareImg(path1);
                } catch (Exception i) {
                    i.printStackTrace();
                }
            }
        });

        thread.start();
    }

    private void shareImg(String uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        String type = "image/png";
        // The message is SHARE_TEXT, a newline, then a store link whose "#0#" placeholder is
        // replaced below.
        String text = BuildHelper.SHARE_TEXT + "\n" +
                "https://play.google.com/store/apps/details?id=#0#&referrer=utm_source%3Dappshare%26utm_medium%3Dbanner%26utm_content%3Dslide%26utm_campaign%3DShare";
        // Fills the placeholder with this app's package name, or with an empty string when the
        // fragment is detached from its activity.
        text = text.replace("#0#", (getActivity() != null ? getActivity().getPackageName() : ""));
        intent.putExtra(Intent.EXTRA_TEXT, text);

        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        intent.setType(type);
        // The image goes in EXTRA_STREAM with a PNG type. A null chooser title leaves the system's
        // default title.
        startActivity(Intent.createChooser(intent, null));
    }

    private PagerAdapter getPagerAdapter() {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach RESUMED, while
        // the others stop at STARTED. Positions 0 to 2 must match the indices used in
        // onPageSelected and handleItem. The default branch is unreachable while getCount is 3.
        return new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new FragmentAllGames();
                    case 1:
                        return new FragmentDownloadedGames();
                    case 2:
                        return new FragmentBilling();
                    default:
                        return new Fragment();
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        };
    }

    private boolean handleItem(MenuItem item) {
        if (item.getItemId() == R.id.navigation_demo) {
            // smoothScroll false jumps straight to the page. onPageSelected still fires and
            // re-checks the same menu item.
            viewPager.setCurrentItem(0, false);
        } else if (item.getItemId() == R.id.navigation_downloaded) {
            viewPager.setCurrentItem(1, false);
        } else if (item.getItemId() == R.id.navigation_premium) {
            viewPager.setCurrentItem(2, false);
        }
        return true;
    }

    private String getMarketUrl() {
        return "https://play.google.com/store/apps/details?id=com.retro.games.emulator.nostalgia";
    }
}
