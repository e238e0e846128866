/*
 * Checks that each screen opened from the home list fits its control bar on two phone widths,
 * 320dp and 360dp at xhdpi. For each qualifier and each entry of HomeActivity.SCREENS, the test
 * takes the intent from ScreenHost.openFromHome and builds the activity that intent names. It then
 * measures every visible control in CONTROLS against the window's width. For image buttons, it
 * also checks that the drawn image stays inside the padded content box. Each screen must end with
 * exactly six visible controls.
 */
package com.li.fayrouze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The control bar of music_controls as each screen opened from the launcher lays it out on a phone. */
@RunWith(RobolectricTestRunner.class)
public class ControlBarTest {

    /**
     * There are seven ids, and the count check at the end expects six of them visible on each
     * screen, so exactly one is hidden or gone every time.
     */
    private static final int[] CONTROLS = {R.id.indicator_shuffle_box, R.id.prev, R.id.play, R.id.pause,
            R.id.stop, R.id.next, R.id.indicator_repeat_box};

    /** Both mode boxes and the shown buttons lie on a 320dp and a 360dp screen, each button's image drawn whole. */
    @Test
    public void controlsFitAPhonesWidth() throws Exception {
        for (String phone : new String[] {"w320dp-h640dp-xhdpi", "w360dp-h640dp-xhdpi"}) {
            // The qualifiers are set before the screens are built, so every activity built in the
            // inner loop takes this phone's width and density.
            RuntimeEnvironment.setQualifiers(phone);
            for (int i = 0; i < HomeActivity.SCREENS.length; i++) {
                // The host is created for screen i before openFromHome(i) is asked for its intent,
                // and its lambda accepts every intent.
                new ScreenHost(HomeActivity.SCREENS[i], 1000, intent -> true);
                Intent opened = ScreenHost.openFromHome(i);
                // The class is loaded by the intent's component name, so a screen whose class is
                // absent throws here and fails the test instead of being skipped.
                Activity screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                        .asSubclass(Activity.class), opened).setup().get();
                ScreenHost.idle();
                // This width, in pixels, is the limit a control's right edge must not pass; at
                // xhdpi, 320dp is 640px and 360dp is 720px.
                int width = screen.getWindow().getDecorView().getWidth();
                int shown = 0;
                for (int id : CONTROLS) {
                    View control = screen.findViewById(id);
                    // Controls that are invisible or gone are neither measured nor counted.
                    if (control.getVisibility() != View.VISIBLE) {
                        continue;
                    }
                    shown++;
                    int[] at = new int[2];
                    control.getLocationOnScreen(at);
                    String where = phone + " " + HomeActivity.SCREENS[i] + " " + screen.getResources().getResourceEntryName(id);
                    // A control fails if it starts left of the window, ends past its right edge,
                    // or has no width. For example, x=600 with width 64 in a 640px window ends at
                    // 664 and fails.
                    assertTrue(where + " at " + at[0] + ".." + (at[0] + control.getWidth()),
                            at[0] >= 0 && at[0] + control.getWidth() <= width && control.getWidth() > 0);
                    if (control instanceof ImageButton) {
                        ImageButton button = (ImageButton) control;
                        // The drawable's bounds are mapped through the image matrix to get the
                        // rectangle actually drawn. That rectangle must fit within the button's
                        // size minus its padding, so an image scaled past the content box counts
                        // as cut.
                        RectF image = new RectF(button.getDrawable().getBounds());
                        button.getImageMatrix().mapRect(image);
                        assertTrue(where + " image cut: " + image, image.left >= 0 && image.top >= 0
                                && image.right <= button.getWidth() - button.getPaddingLeft() - button.getPaddingRight()
                                && image.bottom <= button.getHeight() - button.getPaddingTop() - button.getPaddingBottom());
                    }
                }
                assertEquals(phone + " " + HomeActivity.SCREENS[i], 6, shown);
            }
        }
    }
}
