/*
 * Supplies the graph's three bindings. Each one delegates to a getInstance accessor: the context
 * comes from the application, the database from that context, and the Repository from both.
 */
package ua.com.brivemex.md2genemulator.di;

import android.content.Context;

import dagger.Module;
import dagger.Provides;
import ua.com.brivemex.md2genemulator.MyApplication;
import ua.com.brivemex.md2genemulator.data.database.GamesDatabase;
import ua.com.brivemex.md2genemulator.data.repository.Repository;

/**
 * Provides the application context, the games database and the app's Repository.
 */
@Module
public class RepositoryModule {
    @Provides
    Context context() {
        return MyApplication.Companion.getInstance();
    }

    @Provides
    GamesDatabase gamesDatabase(Context context) {
        return GamesDatabase.Companion.getInstance(context);
    }

    @Provides
    Repository repository(Context context, GamesDatabase gdb) {
        return Repository.getInstance(context, gdb);
    }
}
