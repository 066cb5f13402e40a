/*
 * Builds a launcher list from the class names in a string-array resource. Each name that resolves
 * to a declared activity of this package adds its label as a row, and a tap starts that activity
 * by its component. titles and screens are filled together in the same order, so a row's position
 * indexes both lists. Names with no matching activity are skipped silently.
 */
package com.dev.app.majd.alkasim;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The start: lists the screens by their activity titles and opens the one chosen. */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
  private final List<ComponentName> screens = new ArrayList<ComponentName>();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    PackageManager packageManager = getPackageManager();
    List<CharSequence> titles = new ArrayList<CharSequence>();

    for (String className : getResources().getStringArray(R.array.home_screen_classes))
    {
      ComponentName component = new ComponentName(this, className);
      try
      {
        // The label is looked up before anything is added, so when getActivityInfo throws, neither
        // list grows and the two stay in step.
        titles.add(packageManager.getActivityInfo(component, 0).loadLabel(packageManager));
        screens.add(component);
      }
      catch (PackageManager.NameNotFoundException e)
      {
        // not declared: not listed
      }
    }
    ListView list = new ListView(this);

    list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(this);
    setContentView(list);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // position is valid for screens because the adapter shows titles, which have the same length
    // and order.
    startActivity(new Intent().setComponent(screens.get(position)));
  }
}
