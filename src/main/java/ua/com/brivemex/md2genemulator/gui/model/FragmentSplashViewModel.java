/*
 * Loads remote resources on a background thread started in the constructor, so it runs once for
 * each view model instance. Results go back through a main-looper Handler, because
 * LiveData.setValue must run on the main thread. On failure the message is stored before ERROR is
 * posted, so an observer of ERROR finds it set. A COMPLETE post always follows.
 */
package ua.com.brivemex.md2genemulator.gui.model;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import ua.com.brivemex.md2genemulator.business.BusinessController;
import ua.com.brivemex.md2genemulator.business.impl.BusinessImpl;
import ua.com.brivemex.md2genemulator.data.remote.Remote;
import ua.com.brivemex.md2genemulator.utils.java.Prefs;

/**
 * Loads the remote resources off the main thread, then reports COMPLETE. When they can't be had it
 * reports ERROR with its message first and goes on with what is stored.
 */
public class FragmentSplashViewModel extends AndroidViewModel {
    public enum State {
        LOADING, ERROR, COMPLETE
    }

    /**
     * Goes from LOADING to COMPLETE on success, or LOADING to ERROR to COMPLETE on failure, each
     * change in its own posted message.
     */
    private final MutableLiveData<State> liveState = new MutableLiveData<>(State.LOADING);
    private final BusinessImpl business = BusinessImpl.getInstance();
    private String msg;

    public FragmentSplashViewModel(@NonNull Application application) {
        super(application);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Remote.loadResources();
            } catch (Exception e) {
                // Written on the worker thread and read on the main thread through getMsg.
                msg = e.getLocalizedMessage();
                mainHandler.post(() -> liveState.setValue(State.ERROR));
            }
            // Posted after the try block, so it runs whether or not loading failed.
            mainHandler.post(() -> liveState.setValue(State.COMPLETE));
        }).start();
    }

    public LiveData<State> getLiveState() {
        return liveState;
    }

    public String getMsg() {
        return msg;
    }

    public boolean needOnboarding() {
        // Onboarding is needed while NOT_FIRST_START_FLAG reads false.
        return !Prefs.getInstance().getBoolean(Prefs.NOT_FIRST_START_FLAG);
    }

    public boolean needRetargeting() {
        return business.needToRetarget();
    }

    public boolean isSubscribed() {
        return business.isSubscribed();
    }

    public void tryToShowAppOpenAd(Activity activity) {
        // Hands the app-start ad place to the business layer; whether an ad shows is decided
        // there.
        business.executeAdForPlace(BusinessController.AdPlace.AFTER_START_APP, activity);
    }
}
