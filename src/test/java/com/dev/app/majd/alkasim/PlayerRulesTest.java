/*
 * Checks rules beneath the screens: how Playlist advances under repeat and shuffle, and
 * PlaylistLoader's save and load. It covers the statuses Audio473611_PlaylistManager broadcasts,
 * StreamInfoTask's error codes and parsing, and two screen cases. setUp registers a local receiver
 * for the manager's five broadcast actions and appends each intent to broadcasts. Each test calls
 * runner.settle() after starting work, then lastStatus reads the newest broadcast.
 */
package com.dev.app.majd.alkasim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules the jobs rest on: advance, the saved playlist, the manager's statuses, stream info, tag titles. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest
{
  /**
   * Prefix shared by the action, broadcast and extra names; MANAGER extends it with the manager's
   * own prefix.
   */
  private static final String P = "com.dev.app.majd.alkasim.";
  private static final String MANAGER = P + "Audio473611.PlaylistManager.";

  private AppRunner runner;
  /**
   * Filled in arrival order; it starts empty for each test because JUnit builds a new instance per
   * test method.
   */
  private final List<Intent> broadcasts = new ArrayList<Intent>();

  @After
  public void tearDown()
  {
    LocalMediaServer.stop();
  }

  @Before
  public void setUp() throws Exception
  {
    runner = new AppRunner();
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
    {
      filter.addAction(MANAGER + "broadcast." + name);
    }
    // The default category lets intents that carry CATEGORY_DEFAULT still match, since a filter
    // must hold every category an intent lists.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(runner.app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        broadcasts.add(intent);
      }
    }, filter);
  }

  /**
   * Three asset tracks titled A, B and C with empty descriptions, at indices 0 to 2.
   */
  private static Playlist threeTracks()
  {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("rules/playlist", "Rules");
    return builder.addTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
        new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
  }

  @Test
  public void advanceFollowsRepeat()
  {
    Playlist playlist = threeTracks();
    // From the last index under the default repeat mode, completion does not advance: moveToNext
    // returns false and the index stays 2. ONE_TRACK replays index 2 on completion, but a MANUAL
    // step still wraps to 0. Under ALL_TRACKS, previous from 0 wraps to 2 and next from 2 wraps to
    // 0.
    playlist.setCurrentIndex(2);
    assertFalse(playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));
    assertEquals(2, playlist.getCurrentIndex());
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    assertTrue(playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));
    assertEquals(2, playlist.getCurrentIndex());
    assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, playlist.getCurrentIndex());
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    playlist.moveToPrevious();
    assertEquals(2, playlist.getCurrentIndex());
    assertTrue(playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));
    assertEquals(0, playlist.getCurrentIndex());
  }

  @Test
  public void shufflePlaysEachTrackOnceFromTheCurrentOne()
  {
    Playlist playlist = threeTracks();
    playlist.setCurrentIndex(1);
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    Set<Integer> played = new HashSet<Integer>();
    // Three manual steps from index 1 must visit three distinct indices; after the third step the
    // index must be back at 1, so the shuffle order starts and ends on the current track.
    for (int i = 0; i < 3; i++)
    {
      played.add(playlist.getCurrentIndex());
      playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
    }
    assertEquals(3, played.size());
    assertEquals(1, playlist.getCurrentIndex());
  }

  @Test
  public void loaderRoundTripAndMissingFile() throws Exception
  {
    Playlist playlist = threeTracks();
    playlist.ownerClassName = Audio473611.class.getName();
    // A loader built from a playlist saves it and an empty loader reads it back. The rebuilt
    // playlist must match, keep its titles and owner class, and carry a savedTimeMillis from
    // within the last minute.
    new Playlist.PlaylistLoader(playlist).save(runner.app, "rules.json");
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(runner.app, "rules.json");
    Playlist loaded = loader.createPlaylist(runner.app);
    assertTrue(loaded.isSamePlaylist(playlist));
    assertEquals("C", loaded.getItem(2).title);
    assertEquals(playlist.ownerClassName, loaded.ownerClassName);
    assertTrue(System.currentTimeMillis() - loader.savedTimeMillis < 60000);
    try
    {
      // A missing file surfaces as FileNotFoundException from load, not as a null result.
      new Playlist.PlaylistLoader().load(runner.app, "missing.json");
      fail();
    }
    catch (FileNotFoundException expected)
    {
    }
  }

  private Intent manager(String action, String filename)
  {
    return new Intent(MANAGER + "action." + action, null, runner.app, Audio473611_PlaylistManager.class)
        .putExtra(P + "PlaylistManager.extra.FILENAME", filename);
  }

  private String lastStatus(String broadcast)
  {
    // Fails with the full broadcast list when the newest action differs; on an empty list get
    // throws before any assertion.
    Intent last = broadcasts.get(broadcasts.size() - 1);
    assertEquals(broadcasts.toString(), MANAGER + "broadcast." + broadcast, last.getAction());
    return last.getStringExtra(P + "PlaylistManager.extra.STATUS");
  }

  @Test
  public void managerRejectsMissingAndStalePlaylists() throws Exception
  {
    runner.app.startService(manager("LOAD", "none.json"));
    runner.settle();
    assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));

    new Playlist.PlaylistLoader(threeTracks()).save(runner.app, "old.json");
    File file = new File(runner.app.getFilesDir(), "old.json");
    JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    // Backdates the save by 25 hours: 25 × 3600 × 1000 = 90,000,000 ms, past the 86,400,000 ms (24
    // h) limit sent next, so STALE is expected.
    json.put("savedTimeMillis", System.currentTimeMillis() - 25 * 3600 * 1000L);
    Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    runner.app.startService(manager("LOAD", "old.json").putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
    runner.settle();
    assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));

    Files.write(new File(runner.app.getFilesDir(), "bad.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
    runner.app.startService(manager("LOAD", "bad.json"));
    runner.settle();
    assertEquals("ERROR_LOADING", lastStatus("PLAYLIST_NOT_LOADED"));

    // With a maximum age of 0 the same 25-hour-old file loads and the status reads FRESH, so zero
    // is expected to turn the age check off.
    runner.app.startService(manager("LOAD", "old.json").putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L));
    runner.settle();
    assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", broadcasts.get(broadcasts.size() - 1).getAction());
    assertEquals("FRESH", Audio473611_PlaylistManager.getStatus(runner.app).name());
  }

  @Test
  public void managerReportsAFailedExpansion()
  {
    // With the m3u gone the server answers 404, so expanding the playlist-type track has to fail.
    LocalMediaServer.pages.remove("/playlist.m3u");
    Audio473611_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio473611/x", "x").build());
    runner.app.startService(manager("EXPAND", "expanded.json")
        .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio473611_track_files)
        .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio473611_track_titles)
        .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio473611_track_descriptions)
        .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio473611_track_types)
        .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
    runner.settle();
    assertEquals("ERROR_EXPANDING", lastStatus("ERROR"));
    // A failed expansion must leave no file, even with SAVE_AFTER_EXPANDING set.
    assertFalse(new File(runner.app.getFilesDir(), "expanded.json").exists());
  }

  private int streamError(String url)
  {
    // The one-element array lets the anonymous callback store a code the method can return; it
    // stays 0 if onError never runs.
    final int[] code = {0};
    new StreamInfoTask(new StreamInfoTask.Callback()
    {
      @Override
      public void onMetadata(StreamMetadata metadata)
      {
      }

      @Override
      public void onError(String failedUrl, int error)
      {
        code[0] = error;
      }
    }).execute(url);
    runner.settle();
    return code[0];
  }

  @Test
  public void streamInfoErrorCodes()
  {
    // The test expects 0 when the status page at /7.html parses, -1 when the page has no status
    // line, -3 when the page is missing, and -2 when nothing listens on port 1.
    assertEquals(0, streamError(LocalMediaServer.BASE + "/stream"));
    LocalMediaServer.pages.put("/7.html", "<html><body>not a status page</body></html>".getBytes(StandardCharsets.UTF_8));
    assertEquals(-1, streamError(LocalMediaServer.BASE + "/stream"));
    LocalMediaServer.pages.remove("/7.html");
    assertEquals(-3, streamError(LocalMediaServer.BASE + "/stream"));
    assertEquals(-2, streamError("http://localhost:1/stream"));
  }

  @Test
  public void statusPageGivesTheSongAndListeners()
  {
    // The first field is expected as current listeners (3) and the sixth as the bitrate (128);
    // everything after the sixth comma is the title, commas included. A body with no such list
    // gives null.
    StreamMetadata metadata = StreamInfoTask.parse("<html><body>3,1,7,100,2,128,Song, with comma</body></html>");
    assertEquals("Song, with comma", metadata.getSongTitle());
    assertEquals(3, metadata.currentListeners);
    assertEquals(128, metadata.bitrate);
    assertNull(StreamInfoTask.parse("<html><body>offline</body></html>"));
  }

  @Test
  public void downloadAndPlayOfAPlaylistTheManagerCannotLoadTellsTheUser()
  {
    // Playing Audio473625's first row makes "Clip One" current. After the failed download-and-play
    // on Audio473612, it must still be current and a toast must name "Remote Track".
    Activity other = runner.launch(Audio473625.class);
    AppRunner.row(other, 0).performClick();
    runner.settle();
    Activity screen = runner.launch(Audio473612.class);
    screen.onContextItemSelected(runner.contextItem(screen, 2, R.string.audio_context_menu_download_and_play));
    runner.settle();
    assertEquals(runner.app.getString(R.string.audio_service_playlist_not_loaded, "Remote Track"),
        ShadowToast.getTextOfLatestToast());
    assertEquals("Clip One", runner.audioService.getCurrentItem().title);
  }

  private String screen13InfoTitle(Activity screen)
  {
    // Dismissing the dialog and removing managed dialog 2 makes the next call build a new dialog,
    // so each call reads fresh tags.
    screen.onContextItemSelected(runner.contextItem(screen, 2, R.string.audio_context_menu_track_info));
    runner.settle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    dialog.dismiss();
    screen.removeDialog(2);
    return ((TextView)dialog.findViewById(R.id.title_text)).getText().toString();
  }

  @Test
  public void screen13ShowsTheTagTitleOrElseTheItemTitle()
  {
    Activity screen = runner.launch(Audio473613.class);
    DataSource file = DataSource.toDataSource(LocalMediaServer.BASE + "/media/track1.wav");
    // With only an artist tag the dialog falls back to the item's title; once a title tag is
    // added, that tag wins.
    ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
    assertEquals("Remote Track", screen13InfoTitle(screen));
    ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bars Tag Title");
    assertEquals("Bars Tag Title", screen13InfoTitle(screen));
  }
}
