/*
 * Harness that plays Android's part around the app under Robolectric. The constructor resets
 * process-wide state, makes AsyncTask work run inline and registers one AudioService and one
 * AudioCacheService whose binders every bindService call gets. launch builds a screen and then
 * settle drains the main looper and runs, in order, each service start the screen queued until
 * both are empty. rows, row and contextItem lay out a screen's RecyclerView without a window so a
 * test can read rows and pick context menu items.
 */
package com.dev.app.majd.alkasim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app under Robolectric as Android joins it: the services a screen binds are created
 * and handed to bindService, started services run their commands, IntentServices their work.
 */
public final class AppRunner
{
  public final Application app = RuntimeEnvironment.getApplication();
  public AudioService audioService;
  public AudioCacheService cacheService;
  /** The last launched screen's controller, to stop, start or recreate it. */
  public ActivityController<? extends Activity> controller;

  public AppRunner() throws Exception
  {
    LocalMediaServer.start();
    // the support library keeps one LocalBroadcastManager for the process: each test gets its own
    Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
    // Every data source reports a 1000 ms duration and prepares with no delay, so playback can
    // prepare without real media.
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    // AsyncTask background work runs inline on the calling thread; the results still pass through
    // the main looper, which settle drains.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    AudioCacheService.registerCache("audio_cache.dat", null);
    audioService = Robolectric.buildService(AudioService.class).create().get();
    cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    // Registered by component, so any bind to AudioService gets this instance's binder and tests
    // see the same service the screens use.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    // the screens bind the cache with this intent, and the player with any other
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.dev.app.majd.alkasim.AudioCache.action.START", null, app, AudioCacheService.class),
        new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
  }

  public <T extends Activity> T launch(Class<T> screen, Intent intent)
  {
    // setup() runs create, start, post-create, resume and visible; settle then handles what those
    // callbacks queued.
    ActivityController<T> launched = Robolectric.buildActivity(screen, intent).setup();
    controller = launched;
    settle();
    return launched.get();
  }

  public <T extends Activity> T launch(Class<T> screen)
  {
    return launch(screen, new Intent(app, screen));
  }

  /** Runs posted work, started services and IntentServices until nothing is left. */
  public void settle()
  {
    // After 50 rounds it returns even if work remains, so a service start that keeps queuing more
    // cannot loop forever.
    for (int round = 0; round < 50; round++)
    {
      // Runs everything posted to the main looper first, since that work can start services.
      shadowOf(Looper.getMainLooper()).idle();
      // getNextStartedService removes the intent from the queue, so each start runs once.
      Intent started = shadowOf(app).getNextStartedService();
      if (started == null)
      {
        // Idles once more and only peeks, so a start queued by that late work keeps the loop going
        // without being taken off the queue.
        shadowOf(Looper.getMainLooper()).idle();
        if (shadowOf(app).peekNextStartedService() == null)
        {
          return;
        }
        continue;
      }
      run(started);
    }
  }

  @SuppressWarnings("unchecked")
  private void run(Intent intent)
  {
    try
    {
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      if (type == AudioService.class)
      {
        audioService.onStartCommand(intent, 0, 1);
      }
      else if (type == AudioCacheService.class)
      {
        cacheService.onStartCommand(intent, 0, 1);
      }
      else if (IntentService.class.isAssignableFrom(type))
      {
        // A fresh IntentService per intent; onHandleIntent is protected, so it is invoked by
        // reflection, synchronously on this thread.
        IntentService service = Robolectric.buildIntentService((Class<IntentService>)type, intent).create().get();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
      }
      else
      {
        Robolectric.buildService((Class<Service>)type, intent).create().startCommand(0, 1);
      }
    }
    catch (Exception e)
    {
      // Wraps any failure, exceptions thrown inside onHandleIntent included, so the test fails
      // naming the intent that caused it.
      throw new AssertionError("running " + intent, e);
    }
  }

  /** The rows' texts, title then description. */
  public static List<String> rows(Activity screen)
  {
    RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
    // An exact 480 by 4000 px measure and layout make the RecyclerView create row views without a
    // window; only rows that fit in 4000 px become children.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 4000);
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < list.getChildCount(); i++)
    {
      View row = list.getChildAt(i);
      // Only each child's title text is collected, in child order.
      rows.add(((TextView)row.findViewById(R.id.row_title)).getText().toString());
    }
    return rows;
  }

  public static View row(Activity screen, int position)
  {
    // Called for its layout; findViewByPosition gives null for a position that was not laid out.
    rows(screen);
    return ((RecyclerView)screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
  }

  /** Opens the row's context menu as a long press does and chooses the item with that title. */
  public MenuItem contextItem(Activity screen, int position, int titleRes)
  {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    // Runs the row's context-menu listener, which the adapter's holder forwards with the row's
    // position.
    row(screen, position).createContextMenu(menu);
    String title = screen.getString(titleRes);
    for (int i = 0; i < menu.size(); i++)
    {
      if (title.contentEquals(menu.getItem(i).getTitle()))
      {
        return menu.getItem(i);
      }
    }
    return null;
  }
}
