/*
 * Wraps one Activity for the app's I/O and window settings. Every method but httpReq goes through
 * that Activity, so an instance made with the no-argument constructor throws NullPointerException
 * on them. I/O failures are printed and become null or nothing rather than exceptions, so callers
 * check for null.
 */
package com.example.chengming.churchlifejournal;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * The app's helpers: HTTP requests, its private files, connectivity, the keyboard and text size.
 */
public class BaseUtil {
    private Activity activity;

    public BaseUtil() {
    }

    public BaseUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * GETs the url and gives its body as UTF-8 text, or null when the request fails.
     */
    public String httpReq(String url) {
        // An unreachable host or an error status makes openStream throw IOException, which ends as
        // null.
        try (InputStream in = new URL(url).openStream()) {
            return readAll(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The whole text of the app's private file, or null when it cannot be read.
     */
    public String readFromFile(String name) {
        // A missing file throws FileNotFoundException, an IOException, so it also gives null.
        try (InputStream in = activity.openFileInput(name)) {
            return readAll(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void writeToFile(String name, String data) {
        // MODE_PRIVATE replaces the whole file, so only the latest write survives.
        try (OutputStream out = activity.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Keeps the soft keyboard hidden while the window opens, even when a text field has the focus.
     */
    public void hideSoftKeyboard() {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * A text size in sp that fits a row's fields on the screen: its shorter side in dp over 24.
     */
    public float getBestTextSize() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Float division: a 320x470 dp screen at density 1 gives 320 / 24 ≈ 13.3, and 1080x1920 px
        // at density 3 gives 360 / 24 = 15.
        return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density / 24;
    }

    private static String readAll(InputStream in) {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
