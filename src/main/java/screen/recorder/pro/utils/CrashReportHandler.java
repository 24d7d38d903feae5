package screen.recorder.pro.utils;

import android.app.Activity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the stack trace of an uncaught crash to crash_report.txt in the app's files folder, then
 * hands the throwable on to the handler that was there before.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;
    private final File reportFile;

    private CrashReportHandler(Thread.UncaughtExceptionHandler previous, File reportFile) {
        this.previous = previous;
        this.reportFile = reportFile;
    }

    /** Attaching again, as every new MainActivity does, keeps the handler already attached. */
    public static void attach(Activity activity) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof CrashReportHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashReportHandler(current, new File(activity.getFilesDir(), "crash_report.txt")));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try (PrintWriter writer = new PrintWriter(new FileWriter(reportFile))) {
            throwable.printStackTrace(writer);
        } catch (IOException ignored) {
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
