package com.dev.app.majd.alkasim;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * Base class of the app's screens: sets the content view and the toolbar before the subclass
 * looks up its views, navigates up to the first parent that resolves, and calls the hooks the
 * screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
  public static class ParentChecker
  {
    /** The "material" style shows the toolbar's up arrow when a parent activity resolves. */
    public boolean isReachable(Activity activity, String style)
    {
      return "material".equals(style) && activity instanceof AndromoActivity
          && ((AndromoActivity)activity).getParentIntent() != null;
    }
  }

  public static void goodToast(Context context, int resId, Object... formatArgs)
  {
    Toast.makeText(context, context.getString(resId, formatArgs), Toast.LENGTH_LONG).show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView();
    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

    if (toolbar != null && isToolbarEnabled())
    {
      setSupportActionBar(toolbar);
      ActionBar actionBar = getSupportActionBar();

      actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    // No swatch image: -1 lets the screen take its colours from the toolbar theme.
    onToolbarSwatchReady(-1, -1);
    onDelayedAdLoad();
  }

  protected void setToolbarTitle(int resId)
  {
    setTitle(resId);
  }

  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result)
  {
    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent parent = getParentIntent();

    if (item.getItemId() == android.R.id.home && parent != null)
    {
      startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** The first of getParentClassNamesArray that is an activity of this app, or null. */
  Intent getParentIntent()
  {
    for (String className : getParentClassNamesArray())
    {
      ComponentName component = new ComponentName(this, className);
      try
      {
        getPackageManager().getActivityInfo(component, 0);
        return new Intent().setComponent(component);
      }
      catch (PackageManager.NameNotFoundException e)
      {
        // try the next one
      }
    }
    return null;
  }

  public void onDelayedAdLoad()
  {
  }

  protected abstract void setContentView();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean getHandleCustomWindowColor();

  protected abstract boolean isParentReachable();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isToolbarEnabled();

  protected abstract void onToolbarSwatchReady(int swatchColor, int titleTextColor);
}
