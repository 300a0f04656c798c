package com.solronia.snap.b;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.solronia.camera.CrashActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ActivityUtils {
    static Context context;

    private ActivityUtils() {
    }

    /**
     * Installs, once, the handler that shows an uncaught exception on CrashActivity. Every call
     * updates the application context the handler starts it from.
     */
    public static synchronized void setup(Activity activity) {
        context = activity.getApplicationContext();
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        }
    }

    /** Starts CrashActivity with the stack trace as extra "com.solronia.snap.error", then kills this process. */
    static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            StringWriter report = new StringWriter();
            error.printStackTrace(new PrintWriter(report));
            Intent intent = new Intent(context, CrashActivity.class);
            intent.putExtra("com.solronia.snap.error", report.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            Process.killProcess(Process.myPid());
        }
    }
}
