package ua.com.brivemex.md2genemulator;

import androidx.lifecycle.ViewModelProvider;

import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import ua.com.brivemex.md2genemulator.business.ads.impl.GoogleAdMobController;
import ua.com.brivemex.md2genemulator.business.billing.BillingClientLifecycle;
import ua.com.brivemex.md2genemulator.business.impl.BusinessImpl;
import ua.com.brivemex.md2genemulator.data.GamesDataManager;
import ua.com.brivemex.md2genemulator.data.database.GamesDatabase;
import ua.com.brivemex.md2genemulator.data.repository.Repository;
import ua.com.brivemex.md2genemulator.utils.java.Prefs;

/**
 * Robolectric runs every test in one process, and MyApplication is created lazily here: before it
 * is, the app's process-wide singletons are cleared, as a fresh process start would, and the app is
 * pointed at the resource server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {
    @Before
    public void freshProcess() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[]{Picasso.class, Prefs.class, Repository.class, GamesDatabase.class,
                GamesDataManager.class, BusinessImpl.class, GoogleAdMobController.class, BillingClientLifecycle.class,
                ViewModelProvider.AndroidViewModelFactory.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        AppTestSupport.pointAtServer();
    }
}
