/*
 * Shows a crash screen whose three buttons all end the process with System.exit. Quit exits at
 * once, reset first clears this activity's preferences and two package-named preference files, and
 * email joins the error text from the launching intent with a dump of the device log and hands the
 * report to a mail chooser.
 */
package com.solronia.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.solronia.snap.cn.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class CrashActivity extends Activity
        implements View.OnClickListener {
    /**
     * Launching intent, stored by onCreate so onClick can read the error extra later.
     */
    private Intent mIntent;

    /**
     * Runs logcat with -d, which dumps the current buffer and exits rather than streaming, and -v
     * time, which prefixes each line with a timestamp. Lines are rejoined with the platform
     * separator. An IOException replaces the whole result with a fixed message, so a string is
     * always returned.
     */
    private static String readLog() {
        String logText;

        StringBuilder stringBuilder = new StringBuilder();
        String newLine = System.getProperty("line.separator");
        try {
            java.lang.Process proc = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(proc.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(newLine);
            }
            logText = stringBuilder.toString();
        } catch (IOException e) {
            logText = "Error getting Log";
        }
        return logText;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.quit) {
            System.exit(0);
        }
        if (id == R.id.reset) {
            // getPreferences is this activity's own file. The other two files are named from the
            // package name plus _0 and _1. Each file is cleared in turn before the process exits.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences settings1 = getSharedPreferences(getPackageName()
                    + "_preferences_0", Context.MODE_PRIVATE);
            SharedPreferences settings2 = getSharedPreferences(getPackageName()
                    + "_preferences_1", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            editor.apply();
            if (settings1 != null) {
                editor = settings1.edit();
                editor.clear();
                editor.apply();
            }
            if (settings2 != null) {
                editor = settings2.edit();
                editor.clear();
                editor.apply();
            }
            System.exit(0);
        }
        if (id == R.id.email) {
            // If the extra is absent this is null, and the concatenation below then starts the
            // report with the text null.
            String report = mIntent.getStringExtra("com.solronia.snap.error");

            report += readLog();

            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            // The chooser starts in a new task, and the process exits right after startActivity
            // returns.
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                    "bugs@camera-app.example"});
            emailIntent.putExtra(Intent.EXTRA_TEXT, report);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Snap Camera Bug Report");
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, "Email:"));
            System.exit(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("Crash", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crash);
        mIntent = getIntent();
        findViewById(R.id.quit).setOnClickListener(this);
        findViewById(R.id.reset).setOnClickListener(this);
        findViewById(R.id.email).setOnClickListener(this);
    }

}
