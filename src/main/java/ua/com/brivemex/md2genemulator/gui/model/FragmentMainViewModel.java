package ua.com.brivemex.md2genemulator.gui.model;

import android.app.Activity;
import android.app.Application;
import android.widget.FrameLayout;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import ua.com.brivemex.md2genemulator.business.BusinessController;
import ua.com.brivemex.md2genemulator.business.impl.BusinessImpl;
import ua.com.brivemex.md2genemulator.gui.activity.RetroGameActivity;

/**
 * Ads and subscription state for the main and game screens, the search query of the game tabs,
 * and the start of a game. While its owner is resumed it shows the ads of the places the app
 * announces.
 */
public class FragmentMainViewModel extends AndroidViewModel implements LifecycleObserver {
    private final BusinessImpl business = BusinessImpl.getInstance();
    private final MutableLiveData<String> query = new MutableLiveData<>("");

    public FragmentMainViewModel(@NonNull Application application) {
        super(application);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume(LifecycleOwner owner) {
        Activity activity = activityOf(owner);
        business.addAdPlaceListener(activity, place -> {
            if (place != null) maybeShowAds(place, activity);
        });
        // A full-screen ad is shown once: a new one is loaded for the places still to come.
        if (!isSubscribed()) {
            business.loadInterstitialAd(activity);
            business.loadVideoAd(activity);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void onPause(LifecycleOwner owner) {
        business.removeAdPlaceListener(activityOf(owner));
    }

    private static Activity activityOf(LifecycleOwner owner) {
        return owner instanceof Fragment ? ((Fragment) owner).requireActivity() : (Activity) owner;
    }

    public boolean isSubscribed() {
        return business.isSubscribed();
    }

    /**
     * The ad of leaving a game closes the game screen once it is over.
     */
    public void maybeShowAds(BusinessController.AdPlace place, Activity activity) {
        business.executeAdForPlace(place, activity,
                place == BusinessController.AdPlace.AFTER_PLAY_GAME ? activity::finish : null);
    }

    /**
     * Puts the banner in the frame, for a user without a subscription; a subscriber's frame is
     * emptied and hidden.
     */
    public void prepareAds(FrameLayout frame, Activity activity) {
        frame.removeAllViews();
        if (isSubscribed()) {
            frame.setVisibility(FrameLayout.GONE);
            return;
        }
        business.prepareAds(activity, frame);
    }

    public void maybeStartGame(Activity activity, String fileCrc) {
        business.executeAdForPlace(BusinessController.AdPlace.BEFORE_START_GAME, activity,
                () -> RetroGameActivity.loadGameFile(activity, fileCrc));
    }

    public LiveData<String> getQuery() {
        return query;
    }

    public SearchView.OnQueryTextListener getOnQueryTextListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                query.setValue(text);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                query.setValue(text);
                return true;
            }
        };
    }
}
