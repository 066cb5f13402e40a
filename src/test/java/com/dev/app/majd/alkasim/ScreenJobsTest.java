/*
 * Runs every test once for each of twelve screen activities; setUp loads each one by its simple
 * name. Each test drives the screen through its views, options menu and row context menus, calling
 * runner.settle() after each action. It then checks the audio service, the cache service, the
 * local media server or Robolectric shadows. Rows 0 and 1 are "Clip One" and "Clip Two", row 2 is
 * the remote track and row 3 the live stream.
 */
package com.dev.app.majd.alkasim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.media.RingtoneManager;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** One test a job of the plan, on every screen, through the screen as the app joins it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest
{
  /**
   * The name labels each run, so a failure shows which screen it came from.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> screens()
  {
    return Arrays.asList(new Object[][] {{"Audio473611"}, {"Audio473612"}, {"Audio473613"}, {"Audio473618"}, {"Audio473623"}, {"Audio473625"}, {"Audio473627"}, {"Audio473628"}, {"Audio473629"}, {"Audio473630"}, {"Audio473632"}, {"Audio473633"}});
  }

  private final String name;
  private AppRunner runner;
  private Activity screen;

  public ScreenJobsTest(String name)
  {
    this.name = name;
  }

  @After
  public void tearDown()
  {
    LocalMediaServer.stop();
  }

  @Before
  public void setUp() throws Exception
  {
    runner = new AppRunner();
    // An unknown name throws ClassNotFoundException, and a class that is not an Activity fails in
    // asSubclass.
    screen = runner.launch(Class.forName("com.dev.app.majd.alkasim." + name).asSubclass(Activity.class));
  }

  /**
   * True when the screen's <name>_track_types array holds "playlist"; only then are the remote
   * m3u's tracks expected as rows.
   */
  private boolean expandable()
  {
    return Arrays.asList(screen.getResources().getStringArray(
        screen.getResources().getIdentifier(name + "_track_types", "array", screen.getPackageName()))).contains("playlist");
  }

  private void click(int id)
  {
    screen.findViewById(id).performClick();
    runner.settle();
  }

  private void menu(int id)
  {
    shadowOf(screen).clickMenuItem(id);
    runner.settle();
  }

  private void playRow(int position)
  {
    AppRunner.row(screen, position).performClick();
    runner.settle();
  }

  private void contextItem(int position, int titleRes)
  {
    MenuItem item = runner.contextItem(screen, position, titleRes);
    // Fails with the item's title when the row's menu lacks it, rather than passing null on.
    assertNotNull(screen.getString(titleRes), item);
    screen.onContextItemSelected(item);
    runner.settle();
  }

  private String nowPlaying()
  {
    return runner.audioService.getCurrentItem().title;
  }

  @Test
  public void showsThePlaylistOfItsArrays()
  {
    List<String> rows = AppRunner.rows(screen);
    assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Clip One", "Clip Two", "Remote Track", "Live Stream")));
    assertEquals(expandable(), rows.contains("Remote One"));
    // The playlist-type entry never appears as a row itself, only as the tracks it expands to.
    assertFalse(rows.contains("Remote Playlist"));
  }

  @Test
  public void playsPausesAndStops()
  {
    playRow(0);
    assertTrue(runner.audioService.isPlaying());
    assertEquals("Clip One", nowPlaying());
    assertTrue(((TextView)screen.findViewById(R.id.track_title)).getText().toString().contains("Clip One"));

    click(R.id.pause);
    assertTrue(runner.audioService.isPaused());
    click(R.id.play);
    assertTrue(runner.audioService.isPlaying());
    menu(R.id.stop);
    assertTrue(runner.audioService.isStopped());
  }

  @Test
  public void movesToNextAndPrevious()
  {
    playRow(0);
    click(R.id.next);
    assertEquals("Clip Two", nowPlaying());
    click(R.id.prev);
    assertEquals("Clip One", nowPlaying());
  }

  @Test
  public void seeksWithTheSeekBar()
  {
    playRow(0);
    SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
    // Calls the listener directly, as a user drag (fromUser true) to 600, which the service's
    // position must then report.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
    runner.settle();
    assertEquals(600, runner.audioService.getCurrentPosition());
  }

  @Test
  public void shuffleAndRepeatReachTheService()
  {
    playRow(0);
    click(R.id.indicator_shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, runner.audioService.getShuffleMode());
    // From the state after the first click, two more clicks are expected to step ONE_TRACK and
    // then ALL_TRACKS; the menu items then turn both modes off directly.
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, runner.audioService.getRepeatMode());
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, runner.audioService.getRepeatMode());
    menu(R.id.repeat_mode_off);
    menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.RepeatMode.OFF, runner.audioService.getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, runner.audioService.getShuffleMode());

    // kept in preferences: a new instance of the screen starts with them
    menu(R.id.shuffle_mode_on);
    // Clearing the service's playlist makes the new instance supply its own, so the shuffle mode
    // cannot simply carry over inside the service.
    runner.audioService.setPlaylist(null);
    Activity again = runner.launch(screen.getClass());
    AppRunner.row(again, 0).performClick();
    runner.settle();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, runner.audioService.getShuffleMode());
  }

  @Test
  public void showsTrackInfoOfAFileAndOfAStream()
  {
    // The tag is registered for row 2's remote address before the dialog's retriever reads it.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(LocalMediaServer.BASE + "/media/track1.wav"),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
    contextItem(2, R.string.audio_context_menu_track_info);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("Artist A", ((TextView)dialog.findViewById(R.id.artist_text)).getText().toString());
    ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Robolectric's showDialog prepares only a dialog it creates; a device prepares it every time
    screen.removeDialog(2);
    runner.settle();

    // The stream's song title may sit in the title or in the stream text, so both are joined
    // before the check.
    contextItem(3, R.string.audio_context_menu_track_info);
    dialog = ShadowDialog.getLatestDialog();
    String shown = ((TextView)dialog.findViewById(R.id.title_text)).getText() + " "
        + ((TextView)dialog.findViewById(R.id.shoutcast_text)).getText();
    assertTrue(shown, shown.contains("Morning Song"));
  }

  @Test
  public void trackInfoOfAClipOutlivesARotation()
  {
    // the progress dialog is up and its result not yet delivered when the screen is recreated;
    // an expandable playlist is then still loading
    screen.onContextItemSelected(runner.contextItem(screen, 0, R.string.audio_context_menu_track_info));
    // The screen is recreated before settle, so the info result arrives while only the new
    // instance is alive.
    runner.controller.recreate();
    // Android restores the progress dialog (3) here; Robolectric's showDialog keeps no managed dialogs
    runner.controller.get().showDialog(3);
    runner.settle();
    TextView title = (TextView)ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
    assertEquals("Clip One", title.getText().toString());
  }

  @Test
  public void setsARingtoneButNotALiveStream()
  {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // With the permission denied, choosing the sound only asks for it; no default notification
    // sound may be set until a grant is delivered.
    shadowOf(runner.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    contextItem(0, R.string.audio_context_menu_notification_sound);
    ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

    shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    runner.settle();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

    contextItem(3, R.string.audio_context_menu_alarm_sound);
    // A live stream cannot become a sound, and the toast names the alarm kind.
    assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());
  }

  private String sent()
  {
    Intent started = shadowOf(screen).getNextStartedActivity();
    // Unwraps the send intent if the screen wrapped it in a chooser.
    Intent send = Intent.ACTION_CHOOSER.equals(started.getAction())
        ? (Intent)started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void sharesATrack()
  {
    contextItem(1, R.string.audio_context_menu_share);
    assertTrue(sent().contains("Clip Two"));
    playRow(0);
    menu(R.id.share);
    assertTrue(sent().contains("Clip One"));
  }

  @Test
  public void refreshesAnExpandablePlaylist() throws Exception
  {
    if (!expandable())
    {
      assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
      return;
    }
    // The count after the first launch; unboxing throws if the m3u was never fetched.
    int fetches = LocalMediaServer.requests.get("/playlist.m3u");
    // a second start loads the saved playlist instead of fetching it again
    runner.launch(screen.getClass());
    assertEquals(fetches, (int)LocalMediaServer.requests.get("/playlist.m3u"));

    // New content without the #EXTM3U header line; refresh must fetch again and replace Remote One
    // with Remote Three.
    LocalMediaServer.pages.put("/playlist.m3u", ("#EXTINF:1,Remote Three\n" + LocalMediaServer.BASE
        + "/media/track3.wav\n").getBytes("UTF-8"));
    menu(R.id.refresh);
    List<String> rows = AppRunner.rows(screen);
    assertTrue(rows.toString(), rows.contains("Remote Three"));
    assertFalse(rows.contains("Remote One"));
  }

  @Test
  public void cachesATrackForOffline()
  {
    String uri = LocalMediaServer.BASE + "/media/track1.wav";
    contextItem(2, R.string.audio_context_menu_download);
    assertTrue(runner.cacheService.getItem(uri).downloaded);
    File file = new File(runner.cacheService.getPath(uri));
    assertTrue(file.exists());

    // After the delete, download-and-play must still play the track, and not as a stream.
    runner.cacheService.delete(uri);
    runner.settle();
    contextItem(2, R.string.audio_context_menu_download_and_play);
    assertTrue(runner.audioService.isPlaying());
    assertEquals("Remote Track", nowPlaying());
    assertFalse(runner.audioService.isStreaming());

    menu(R.id.stop);
    contextItem(2, R.string.audio_context_menu_delete_from_cache);
    assertFalse(file.exists());
  }

  @Test
  public void goesToTheCurrentTrack()
  {
    playRow(3);
    // Toasts are cleared so the check sees only what the menu item shows; none is expected.
    ShadowToast.reset();
    menu(R.id.goto_current_track);
    assertNull(ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void theNotificationOpensTheScreen()
  {
    playRow(1);
    PendingIntent open = shadowOf(runner.audioService).getLastForegroundNotification().contentIntent;
    Intent intent = shadowOf(open).getSavedIntent();
    assertEquals(screen.getClass().getName(), intent.getComponent().getClassName());
    // The notification's intent carries the playing row (1) as AutoPlayTrack and sets
    // fromNotification.
    assertEquals(1, intent.getIntExtra("AutoPlayTrack", -1));
    assertTrue(intent.getBooleanExtra("fromNotification", false));

    Activity opened = runner.launch(screen.getClass(), intent);
    assertTrue(runner.audioService.isPlaying());
    assertEquals("Clip Two", nowPlaying());

    // a rotation reads the notification's track no more: a paused track stays paused
    opened.findViewById(R.id.pause).performClick();
    // Recreation hands the new instance the same launch intent, with AutoPlayTrack still in it.
    runner.controller.recreate();
    runner.settle();
    assertTrue(runner.audioService.isPaused());
  }
}
