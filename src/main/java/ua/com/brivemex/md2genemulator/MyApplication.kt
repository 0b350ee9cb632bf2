/*
 * Sets up process-wide services when the app starts: the download manager, a static handle to the
 * application, a crash handler, the ad provider and a shared Picasso image loader. The crash
 * handler turns any uncaught throwable into a stack-trace string, sends it to an error screen and
 * ends the process. The companion object sets JNA system properties once, when the class is
 * loaded.
 */
package ua.com.brivemex.md2genemulator

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.work.Worker
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import dagger.android.DispatchingAndroidInjector
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer
import java.util.concurrent.Executors
import javax.inject.Inject
import kotlin.system.exitProcess
import ua.com.brivemex.md2genemulator.business.billing.BillingClientLifecycle
import ua.com.brivemex.md2genemulator.business.impl.BusinessImpl
import ua.com.brivemex.md2genemulator.di.DaggerModelComponent
import ua.com.brivemex.md2genemulator.di.ModelComponent
import ua.com.brivemex.md2genemulator.downloader.DownloadManager
import ua.com.brivemex.md2genemulator.gui.activity.ErrorActivity

class MyApplication : Application() {
    @Inject
    lateinit var workerInjector: DispatchingAndroidInjector<Worker>

    override fun onCreate() {
        super.onCreate()

        DownloadManager.init(this)

        // `instance` must be assigned before the Picasso builder below, which reads it; reading an
        // unassigned lateinit property throws.
        instance = this

        Thread.setDefaultUncaughtExceptionHandler { thread, e -> handleUncaughtException(thread, e) }
        BusinessImpl.getInstance().initAdProvider(this)

        // Picasso gets a 5,000,000-byte disk cache in `cacheDir` and one worker thread, so image
        // loads run one at a time.
        Picasso.Builder(instance)
            .downloader(OkHttp3Downloader(cacheDir, 5000000))
            .executor(Executors.newSingleThreadExecutor()).build()
            .apply { Picasso.setSingletonInstance(this) }
    }

    /**
     * Wraps the throwable in an Exception, starts the error screen, then exits with status 1.
     */
    private fun handleUncaughtException(thread: Thread, e: Throwable) {
        showErrorActivity(Exception(e))
        exitProcess(1)
    }

    val billingClientLifecycle: BillingClientLifecycle
        get() = BillingClientLifecycle.getInstance(this)

    private fun showErrorActivity(e: Exception) {
        val writer: Writer = StringWriter()
        val printWriter = PrintWriter(writer)
        e.printStackTrace(printWriter)
        // The activity is found by action string, not by class. NEW_TASK is set because the start
        // comes from the application context, not from an activity.
        val intent = Intent("com.hankuper.adlock.player.SEND_STACKTRACE")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(ErrorActivity.EXTRA_ERROR, writer.toString())
        startActivity(intent)
    }

    companion object {
        lateinit var instance: MyApplication

        fun get(context: Context): MyApplication {
            return context.applicationContext as MyApplication
        }

        /**
         * Each call builds a new component, so nothing is shared between calls.
         */
        fun getModelComponent(): ModelComponent {
            return DaggerModelComponent.create()
        }

        init {
            System.setProperty("jna.debug_load", "true")
            System.setProperty("jna.debug_load.jna", "true")
            System.setProperty("jna.dump_memory", "true")
            System.setProperty("jna.nosys", "false")
            System.setProperty("jna.noclasspath", "true")
        }
    }
}
