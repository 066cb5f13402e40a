/*
 * Checks the offline audio cache under Robolectric. A cache map is saved and loaded again by file
 * name. When a screen starts, a sync pass clears the downloaded flag of an entry whose file is
 * gone and completes a queued download. Choosing cancel on a queued row sends a cancel request to
 * the downloader service. Each test gets a fresh AppRunner and stops the local media server
 * afterward.
 */
package com.dev.app.majd.alkasim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The offline cache's rules: the map's file, the sync pass, cancel. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest
{
  /**
   * The remote address of the track under test, served by LocalMediaServer with the bytes of
   * clip1.wav; it is the key of the playlist row at position 2.
   */
  private static final String URI = LocalMediaServer.BASE + "/media/track1.wav";

  private AppRunner runner;

  @Before
  public void setUp() throws Exception
  {
    runner = new AppRunner();
  }

  @After
  public void tearDown()
  {
    LocalMediaServer.stop();
  }

  @Test
  public void mapIsSavedAndLoaded() throws Exception
  {
    // A map built with null is enough to save; loading a name that was never saved is expected to
    // return null rather than throw.
    AudioCacheMap map = new AudioCacheMap(null);
    map.setPath(URI, "a-track1.wav");
    map.setDownloaded(URI, true);
    map.save(runner.app, "rules_cache.dat");
    AudioCacheMap loaded = AudioCacheMap.load(runner.app, "rules_cache.dat");
    assertTrue(loaded.getItem(URI).downloaded);
    assertEquals(map.getPath(URI), loaded.getPath(URI));
    assertNull(AudioCacheMap.load(runner.app, "missing_cache.dat"));
  }

  /** On a screen whose playlist is built at once, so the pass has rows when the cache connects. */
  @Test
  public void syncClearsAMissingFileAndRequeuesAQueuedDownload()
  {
    runner.launch(Audio473612.class);
    // Marking the entry downloaded without writing its file sets up the mismatch that the next
    // launch must correct.
    runner.cacheService.setDownloaded(URI, true);
    assertFalse(new File(runner.cacheService.getPath(URI)).exists());
    // Launching again is what runs the sync pass; the flag is expected to fall back to false
    // because the file does not exist.
    runner.launch(Audio473612.class);
    assertFalse(runner.cacheService.getItem(URI).downloaded);

    // A QUEUED status makes the next pass download the track, so both the flag and the file are
    // expected afterward.
    runner.cacheService.setStatus(URI, CacheItem.CacheState.QUEUED);
    runner.launch(Audio473612.class);
    assertTrue(runner.cacheService.getItem(URI).downloaded);
    assertTrue(new File(runner.cacheService.getPath(URI)).exists());
  }

  @Test
  public void aQueuedDownloadIsCancelledAtTheDownloader()
  {
    Activity screen = runner.launch(Audio473611.class);
    runner.cacheService.setStatus(URI, CacheItem.CacheState.QUEUED);
    // While the track is queued, the row's menu offers cancel in place of download.
    assertNull(runner.contextItem(screen, 2, R.string.audio_context_menu_download));
    MenuItem cancel = runner.contextItem(screen, 2, R.string.audio_context_menu_cancel_download);
    screen.onContextItemSelected(cancel);
    // The cancel is sent as a started service intent: its action is ACTION_CANCEL and its FROM_URI
    // extra holds the queued track's address.
    Intent request = shadowOf(runner.app).getNextStartedService();
    assertEquals(FileDownloader.ACTION_CANCEL, request.getAction());
    assertEquals(URI, request.getStringExtra("com.dev.app.majd.alkasim.extra.FROM_URI"));
  }
}
