/*
 * Application class that installs MultiDex, wraps the default uncaught-exception handler with one
 * that offers to email a crash report, and starts AppMetrica analytics and push. It also exposes
 * build-time feature switches and a lazily created single-thread executor that callers share until
 * shutdownExecutor discards it.
 */
package bririrel.blogspot.com.visionsender;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.metrica.push.YandexMetricaPush;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class app extends Application {

    /**
     * Compile-time constants, so code branching on them is fixed when built.
     */
    public final static boolean useRelevanssiApi = true;

    public final static boolean ascend_order = false;

    public final static boolean changeDate = true;

    public final static boolean showCamera = false;

    public final static boolean showTime = false;

    public final static boolean showTags = false;

    public final static boolean debugSqlQueries = false;

    private static ExecutorService executorService = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before classes in secondary dex files are loaded.
        MultiDex.install(getBaseContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Flushes buffered analytics events before the database helper singleton is closed.
        YandexMetrica.sendEventsBuffer();
        dataBaseHelper.closeInstance();
    }

    public static ExecutorService getExecutorService() {
        if(executorService == null) {
            // Created on first use; submitted tasks run one at a time in submission order.
            executorService = Executors.newSingleThreadExecutor();
        }
        return executorService;
    }

    public static void shutdownExecutor() {
        if(executorService != null) {
            executorService.shutdown();
            // Cleared so the next getExecutorService call builds a new executor instead of
            // returning a shut-down one.
            executorService = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Skips wrapping when a catcher is already installed, which would otherwise chain two
        // catchers and build the report twice.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionCatcher)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionCatcher(Thread.getDefaultUncaughtExceptionHandler()));
        }

        // An empty builder installs a VM policy with no checks, replacing any earlier one.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .build());

        final @NonNull YandexMetricaConfig config =
                YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build();
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(this);
        YandexMetricaPush.init(getApplicationContext());
    }

    /**
     * Inner class so it can use the application's context and strings; the wrapped handler is
     * called only when the mail chooser cannot be started.
     */
    public final class ExceptionCatcher implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler handler = null;

        public ExceptionCatcher(Thread.UncaughtExceptionHandler handler) {
            this.handler = handler;
        }

        @Override
        public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
            // Fallback header kept if the package lookup below throws.
            String stringReport = "version: 1.2 version code: 2\n";

            try {
                final PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                // versionCode is used below API 28, getLongVersionCode from 28 on.
                stringReport = "version: " + packageInfo.versionName + " version code: " + (Build.VERSION.SDK_INT < 28 ? packageInfo.versionCode : packageInfo.getLongVersionCode()) + '\n';
            } catch (Exception ignored) {}

            stringReport += "version of android " + Build.VERSION.SDK_INT + "\n";

            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            e.printStackTrace(new PrintStream(buffer));

            stringReport += "thread " + t.toString() + " and problems are:\n" + buffer.toString();

            // SENDTO with a bare mailto: Uri limits the chooser to mail apps.
            final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"crash-reports@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "crash of opishi mne");
            intent.putExtra(Intent.EXTRA_TEXT, stringReport);
            final Intent chooser = Intent.createChooser(intent, getString(R.string.select_email_application_for_sending_of_crash_report));
            // Needed because the activity is started from the application context, not from an
            // activity.
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(chooser);
                // The process ends once the chooser is opened, leaving the mail app to finish the
                // report.
                System.exit(0);
            } catch(Exception ex) {
                // The chooser could not open, so the previous handler gets the original crash.
                handler.uncaughtException(t, e);
            }
        }

        public final Thread.UncaughtExceptionHandler getHandler() {
            return handler;
        }

        public final void setHandler(Thread.UncaughtExceptionHandler handler) {
            this.handler = handler;
        }
    }
}
