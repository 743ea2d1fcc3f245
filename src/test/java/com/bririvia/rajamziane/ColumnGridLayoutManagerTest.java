/*
 * One Robolectric test of the span count ColumnGridLayoutManager picks in landscape, and of its
 * picking it again when the list is attached anew.
 */
package com.bririvia.rajamziane;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    // 1920 x 1080 pixels: the portrait width is 1080.
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void inLandscapeTakesTheCountWhoseColumnsComeClosestToThePortraitOnes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        // Three columns are asked for. At the portrait width of 1080 each would be 360 px. In
        // landscape, 1920/5 = 384 is 24 away from that and 1920/6 = 320 is 40 away, so 5 is
        // expected.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(layoutManager);

        activity.setContentView(list);
        // Idling runs the layout pass that gives the list its width.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1920, list.getWidth());
        assertEquals(5, layoutManager.getSpanCount());

        // Attached again, it adjusts from the count asked for, not from its last result.
        activity.setContentView(new View(activity));
        // Detaching and attaching again makes the manager recompute from the same screen.
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, layoutManager.getSpanCount());
    }
}
