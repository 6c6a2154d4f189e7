/*
 * Starts the splash screen and checks that it hands over to the main menu only after a wait. No
 * activity is started at first, and then waitFor picks up the next started intent. By that time
 * the splash is finishing and App holds all ten categories, three of them easter projects, so the
 * categories have been read before the hand-over.
 */
package com.garvarel.pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import units.App;
import units.Host;

public class SplashActivityTest extends Host {

    @Test
    public void opensTheMainMenuOnceCategoriesAreReadAndTheWaitRunsOut() throws Exception {
        SplashActivity splash = start(SplashActivity.class);
        assertTrue(shadowOf(app).peekNextStartedActivity() == null);

        Intent next = waitFor(() -> shadowOf(app).getNextStartedActivity());

        assertEquals(ColoringBookActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(10, App.categoryList.size());
        assertEquals(3, App.getListOfProjectsByCategoryName("easter", false, false).size());
    }
}
