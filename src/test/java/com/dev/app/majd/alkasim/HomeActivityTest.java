/*
 * Checks the home screen: its list holds twelve entries and opens a screen activity by position,
 * and Up on a screen starts HomeActivity and finishes the screen.
 */
package com.dev.app.majd.alkasim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
  @After
  public void tearDown()
  {
    LocalMediaServer.stop();
  }

  @Test
  public void listsTheScreensAndOpensTheOneChosen()
  {
    Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    ListView list = StartApp.findList(home);
    // Position 3 is expected to read "Playlist 4", and clicking it to start Audio473618.
    assertEquals(12, list.getAdapter().getCount());
    assertEquals("Playlist 4", list.getAdapter().getItem(3));

    list.performItemClick(null, 3, 3);
    assertEquals(Audio473618.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void upGoesBackToTheHomeScreen() throws Exception
  {
    Activity screen = new AppRunner().launch(Audio473612.class);
    // Up arrives as the android.R.id.home menu item; the screen must both start HomeActivity and
    // finish itself.
    shadowOf(screen).clickMenuItem(android.R.id.home);
    Intent up = shadowOf(screen).getNextStartedActivity();
    assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }
}
