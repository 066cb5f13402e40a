package com.dev.app.majd.alkasim;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it loads no ad. The screens call it where ads were shown; the ad
 * layout stays empty.
 */
public class AdHelper
{
  public static void loadAd(Activity activity, LinearLayout adLayout)
  {
  }

  public static void resume()
  {
  }
}
