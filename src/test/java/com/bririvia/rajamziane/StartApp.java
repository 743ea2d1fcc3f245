/*
 * Collects one intent per screen, the launch intent first and then an explicit intent for each
 * other activity in the package, and starts them one at a time. For each, it waits through
 * device.until for the track list's adapter to hold items, lays the list out, prints the screen
 * title and each row's text, and tears the screen down. A single Device serves every screen and is
 * stopped once at the end.
 */
package com.bririvia.rajamziane;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric, its host here: the launcher screen first, then the other
 * screens the manifest lists, each as the device starts it, and prints what each shows. Run it
 * with the command in README.md; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = packageManager.getLaunchIntentForPackage(packageName);
        List<Intent> screens = new ArrayList<>();
        screens.add(launch);
        // Activities are matched to the launch component by class name so the launcher screen is
        // not started twice.
        for (ActivityInfo activity : packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities) {
            if (!activity.name.equals(launch.getComponent().getClassName())) {
                screens.add(new Intent().setClassName(packageName, activity.name));
            }
        }
        Device device = new Device();
        for (Intent screen : screens) {
            // asSubclass throws ClassCastException if a listed class is not an Activity.
            Class<? extends Activity> screenClass = Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class);
            // Robolectric's setup drives the activity through create, start and resume to visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, screen).setup();
            RecyclerView trackList = controller.get().findViewById(R.id.track_list);
            device.until(() -> trackList.getAdapter() != null && trackList.getAdapter().getItemCount() > 0);
            // Measure specs of 0 are UNSPECIFIED with size 0; the layout at 1080 by 1920 makes the
            // RecyclerView create its row views, without which getChildCount stays 0.
            trackList.measure(0, 0);
            trackList.layout(0, 0, 1080, 1920);
            System.out.println(controller.get().getTitle());
            // Only rows laid out within the 1920-pixel height are printed, not every adapter item.
            for (int i = 0; i < trackList.getChildCount(); i++) {
                System.out.println("  " + ((TextView) trackList.getChildAt(i).findViewById(android.R.id.text1)).getText());
            }
            // Each screen is torn down before the next is built.
            controller.pause().stop().destroy();
        }
        device.stopAll();
    }
}
