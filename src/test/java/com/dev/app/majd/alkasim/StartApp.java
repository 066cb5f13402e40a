/*
 * Runs the app from a main method. main hands an optional screen name to the test through a system
 * property, runs the single JUnit test here under Robolectric, prints failures and exits with 0 or
 * 1. The test launches the package's launcher activity and prints its title and each home-list
 * entry with a simple class name from home_screen_classes. Given a name, it clicks that entry and
 * prints the opened screen's title and rows. HomeActivityTest also uses findList.
 */
package com.dev.app.majd.alkasim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start (README): launches the launcher activity under Robolectric and prints the home list;
 * given a screen's name, opens it from the list and prints its title and track rows. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
  public static void main(String[] args)
  {
    // the test runs in Robolectric's class loader: a system property reaches it, a static field not
    System.setProperty("start.screen", args.length > 0 ? args[0] : "");
    Result result = new JUnitCore().run(StartApp.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception
  {
    String screen = System.getProperty("start.screen", "");
    AppRunner runner = new AppRunner();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(runner.app.getPackageName());
    // Takes the first launcher match; with none, get(0) throws IndexOutOfBoundsException.
    ResolveInfo launcher = runner.app.getPackageManager().queryIntentActivities(main, 0).get(0);
    Activity home = runner.launch(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class),
        main.setClassName(runner.app, launcher.activityInfo.name));
    System.out.println(home.getTitle());
    ListView list = findList(home);
    int chosen = -1;
    for (int i = 0; i < list.getAdapter().getCount(); i++)
    {
      // List entry i is paired with index i of home_screen_classes; a given name matches by its
      // suffix after the last dot, so "Audio473612" matches
      // "com.dev.app.majd.alkasim.Audio473612".
      String name = home.getResources().getStringArray(R.array.home_screen_classes)[i];
      System.out.println("  " + list.getAdapter().getItem(i) + "  (" + name.substring(name.lastIndexOf('.') + 1) + ")");
      if (name.endsWith("." + screen))
      {
        chosen = i;
      }
    }
    // With no name given, only the home list is printed; a name not on the list is an error.
    if (screen.isEmpty())
    {
      return;
    }
    if (chosen < 0)
    {
      throw new IllegalArgumentException("no screen " + screen + " on the home list");
    }
    // The click only records the started intent in the shadow, so that intent is launched
    // explicitly.
    list.performItemClick(null, chosen, chosen);
    Intent opened = shadowOf(home).getNextStartedActivity();
    Activity activity = runner.launch(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened);
    System.out.println();
    System.out.println(activity.getTitle());
    List<String> rows = AppRunner.rows(activity);
    for (String row : rows)
    {
      System.out.println("  " + row);
    }
  }

  static ListView findList(Activity home)
  {
    // Relies on the list being the first child of the content view.
    return (ListView)((android.view.ViewGroup)home.findViewById(android.R.id.content)).getChildAt(0);
  }
}
