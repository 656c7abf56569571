/*
 * Drives the Saved screen under Robolectric through its list, sort menu, undo bar, swipe, row
 * popups and multi-select action mode, checking both what the list shows and what the database
 * holds. Most tests start from openSaved, which writes three known articles and opens the screen
 * from the launcher's menu. titles reads the adapter directly, while dbTitles and waitForDb poll
 * the database, because the app writes it on background threads and the list may change before the
 * rows do. The delete tests also check the application's refresh ids and whether a refresh is
 * pending, and undo clicks the bar in the window's decor view.
 */
package com.solsavia.militarynewsfeed;

import static com.solsavia.militarynewsfeed.TestApp.clickPopup;
import static com.solsavia.militarynewsfeed.TestApp.fromDb;
import static com.solsavia.militarynewsfeed.TestApp.row;
import static com.solsavia.militarynewsfeed.TestApp.texts;
import static com.solsavia.militarynewsfeed.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.solsavia.militarynewsfeed.data.DatabaseHandler;
import com.solsavia.militarynewsfeed.rss.RssItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The Saved screen, opened from the launcher's menu. */
@RunWith(RobolectricTestRunner.class)
public class SavedTest {

  /**
   * The application's own handler, so rows written here are the ones the screen loads and the ones
   * it deletes.
   */
  private final DatabaseHandler db = ((USMilitaryNews) RuntimeEnvironment.getApplication()).getDatabase();

  /** Saves articles B (read, newest), A and C, then opens Saved from the launcher's menu. */
  private Activity openSaved() throws Exception {
    // Titles are out of alphabetical order and times fall as i rises (B 1000, A 999, C 998), so
    // the name sorts and the date sorts each give a different order.
    String[] titles = {"B", "A", "C"};
    db.open();
    for (int i = 0; i < titles.length; i++) {
      RssItem item = new RssItem();
      item.title = titles[i];
      item.link = "http://s.example/" + titles[i];
      item.id = titles[i];
      item.date = "day " + i;
      item.time = 1000 - i;
      item.department = USMilitaryNews.NAVY;
      // Only B, at i = 0, is read; clearing the read articles removes just that one.
      item.isRead = i == 0;
      db.addRssItem(item);
    }
    TestApp.startWeb();
    Activity main = TestApp.launch().get();
    // Index -1 makes menuItem give the top-level entry rather than an item of its submenu.
    main.onOptionsItemSelected(TestApp.menuItem(main, R.id.action_saved, -1));
    Intent intent = shadowOf(main).getNextStartedActivity();
    // The launcher only records the intent it would start, so Saved is built from that same intent
    // to see what the launcher passes along.
    Activity saved = Robolectric.buildActivity(SavedActivity.class, intent).setup().get();
    TestApp.waitForList(saved);
    return saved;
  }

  private static List<String> titles(Activity saved) {
    ListView list = (ListView) saved.findViewById(R.id.rss_list);
    List<String> titles = new ArrayList<String>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      titles.add(((RssItem) list.getAdapter().getItem(i)).title);
    }
    return titles;
  }

  private List<String> dbTitles() throws Exception {
    List<String> titles = new ArrayList<String>();
    for (RssItem item : waitForDb()) {
      titles.add(item.title);
    }
    // Sorted so the result does not depend on the order in which the database returns its rows.
    java.util.Collections.sort(titles);
    return titles;
  }

  private ArrayList<RssItem> waitForDb() throws Exception {
    final List<ArrayList<RssItem>> found = new ArrayList<ArrayList<RssItem>>();
    // found.add always returns true, so the condition rests on the last query; fromDb gives null
    // while an app task has the database closed, and the loop then retries.
    waitFor(() -> found.add(fromDb(() -> db.getAllRssItems())) && found.get(found.size() - 1) != null);
    return found.get(found.size() - 1);
  }

  private static void undo(Activity activity) {
    activity.getWindow().getDecorView().findViewById(R.id.undobar_button).performClick();
  }

  private static ActionMode actionMode(Activity saved) throws Exception {
    return TestApp.actionMode(saved, "fragment", SavedFragment.class);
  }

  private static boolean checked(Activity saved, int id) {
    // A fresh menu built by onCreateOptionsMenu shows which sort item the activity currently marks
    // as checked.
    Menu menu = new PopupMenu(saved, null).getMenu();
    saved.onCreateOptionsMenu(menu);
    return menu.findItem(id).isChecked();
  }

  @Test
  public void rotationDuringLoadShowsTheSavedOnce() throws Exception {
    PausedExecutorService loads = new PausedExecutorService();
    ShadowPausedAsyncTask.overrideExecutor(loads);
    // Background loads are held in the paused executor, so the activity is recreated before either
    // load runs.
    Activity saved = Robolectric.buildActivity(SavedActivity.class).setup().recreate().get();
    // Both queued loads now finish after the recreation, and the surviving activity must end up
    // with exactly one empty-state message.
    loads.runAll();
    TestApp.waitForList(saved);
    assertEquals(saved.getString(R.string.saved_rss_items_empty), ((TextView) saved.findViewById(R.id.error_text)).getText().toString());
  }

  @Test
  public void listsSavedWithCountAndSortsFourWays() throws Exception {
    Activity saved = openSaved();
    // The count sits in the action bar's custom view and covers all three saved articles.
    assertEquals("3", ((TextView) ((ActionBarActivity) saved).getSupportActionBar().getCustomView()
        .findViewById(R.id.count_text)).getText().toString());
    assertEquals("[A, B, C]", titles(saved).toString());
    assertTrue(checked(saved, R.id.action_sort_name_ace));

    // Sort submenu index 1 is name descending; indices 2 and 3 sort by time, so ascending gives C
    // (998), A (999), B (1000), and descending gives the reverse.
    saved.onOptionsItemSelected(TestApp.menuItem(saved, R.id.action_sort, 1));
    assertEquals("[C, B, A]", titles(saved).toString());
    assertTrue(checked(saved, R.id.action_sort_name_dec));
    saved.onOptionsItemSelected(TestApp.menuItem(saved, R.id.action_sort, 2));
    assertEquals("[C, A, B]", titles(saved).toString());
    assertTrue(checked(saved, R.id.action_sort_date_ace));
    saved.onOptionsItemSelected(TestApp.menuItem(saved, R.id.action_sort, 3));
    assertEquals("[B, A, C]", titles(saved).toString());
    assertTrue(checked(saved, R.id.action_sort_date_dec));
  }

  @Test
  public void clearReadRemovesReadArticlesUntilUndo() throws Exception {
    Activity saved = openSaved();
    saved.onOptionsItemSelected(TestApp.menuItem(saved, R.id.action_clear_read, -1));
    assertEquals("[A, C]", titles(saved).toString());
    // The list updates at once, but the database delete runs in the background, so the test polls
    // for it.
    waitFor(() -> dbTitles().size() == 2);
    USMilitaryNews app = (USMilitaryNews) saved.getApplication();
    // The cleared article's id is recorded in the application's refresh ids.
    assertEquals("[B]", app.getRefreshIds().toString());
    assertEquals("1 article deleted", ((TextView) saved.getWindow().getDecorView()
        .findViewById(R.id.undobar_message)).getText().toString());

    undo(saved);
    assertEquals("[A, B, C]", titles(saved).toString());
    waitFor(() -> dbTitles().size() == 3);
    // After undo, the test expects the row at index 2 of the database to be the restored B, still
    // marked as read; the pending refresh is dropped as well.
    assertTrue(waitForDb().get(2).isRead);
    assertFalse(app.getRefresh());
  }

  @Test
  public void deleteRemovesArticlesUntilUndoneOneByOne() throws Exception {
    Activity saved = openSaved();
    ListView list = (ListView) saved.findViewById(R.id.rss_list);
    // Row 2 is C under the default name sort; after it is deleted, row 0 is A.
    row(list, 2).findViewById(R.id.actions).performClick();
    clickPopup(R.id.action_delete_article);
    waitFor(() -> "[A, B]".equals(titles(saved).toString()));
    row(list, 0).findViewById(R.id.actions).performClick();
    clickPopup(R.id.action_delete_article);
    waitFor(() -> "[B]".equals(titles(saved).toString()));
    waitFor(() -> "[B]".equals(dbTitles().toString()));
    USMilitaryNews app = (USMilitaryNews) saved.getApplication();
    // The ids are kept in the order they were deleted: C first, then A.
    assertEquals("[C, A]", app.getRefreshIds().toString());

    // The bar undoes the deletes one at a time, the first one first, into the shorter list.
    undo(saved);
    assertEquals("[B, C]", titles(saved).toString());
    // The bar has to be shown again before the second click can undo A.
    waitFor(() -> saved.getWindow().getDecorView().findViewById(R.id.undobar_button).isShown());
    undo(saved);
    assertEquals("[A, B, C]", titles(saved).toString());
    waitFor(() -> "[A, B, C]".equals(dbTitles().toString()));
    assertFalse(app.getRefresh());
  }

  /** A touch event at a point of the list, with the screen coordinates that a finger gives it. */
  private static void touch(ListView list, int action, int x, int y) {
    // The list's position on screen turns the local point into raw screen coordinates.
    int[] screen = new int[2];
    list.getLocationOnScreen(screen);
    // The event time is set to x, so each later move carries a later timestamp and the swipe has a
    // speed.
    MotionEvent event = MotionEvent.obtain(0, x, action, screen[0] + x, screen[1] + y, 0);
    // Shifting the event back leaves getX and getY relative to the list while the raw coordinates
    // stay on screen.
    event.offsetLocation(-screen[0], -screen[1]);
    list.dispatchTouchEvent(event);
  }

  @Test
  public void swipeRemovesArticleUntilUndo() throws Exception {
    Activity saved = openSaved();
    ListView list = (ListView) saved.findViewById(R.id.rss_list);
    // Half a row's height puts every event on the first row, which is A.
    int y = row(list, 0).getHeight() / 2;
    touch(list, MotionEvent.ACTION_DOWN, 10, y);
    // Moves in 20-pixel steps across the whole width, ending with the lift 10 pixels short of the
    // right edge.
    for (int x = 30; x < list.getWidth(); x += 20) {
      touch(list, MotionEvent.ACTION_MOVE, x, y);
    }
    touch(list, MotionEvent.ACTION_UP, list.getWidth() - 10, y);
    // The list animates the removal by posting a step after step, each reading the clock: one task a frame.
    for (int i = 0; i < 100 && !"[B, C]".equals(titles(saved).toString()); i++) {
      // The sleep moves the clock that the animation reads; 100 frames of 16 ms allow about 1.6
      // seconds for the removal.
      SystemClock.sleep(16);
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    assertEquals("[B, C]", titles(saved).toString());
    waitFor(() -> "[B, C]".equals(dbTitles().toString()));
    // A swipe must not open the article the way a click on the row would.
    assertEquals(null, shadowOf(saved).getNextStartedActivity());

    undo(saved);
    assertEquals("[A, B, C]", titles(saved).toString());
  }

  @Test
  public void popupSharesOpensMarksAndShowsInfo() throws Exception {
    Activity saved = openSaved();
    ListView list = (ListView) saved.findViewById(R.id.rss_list);

    row(list, 0).findViewById(R.id.actions).performClick();
    clickPopup(R.id.action_share_article);
    Intent share = shadowOf(saved).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    // A was saved with the date "day 1", so the shared text begins with its title and date.
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("A | day 1"));

    row(list, 0).findViewById(R.id.actions).performClick();
    clickPopup(R.id.action_open_article);
    assertEquals("http://s.example/A", shadowOf(saved).getNextStartedActivity().getDataString());
    // Opening the article marks it as read; the test takes the database row at index 1 to be A.
    waitFor(() -> waitForDb().get(1).isRead);

    row(list, 0).findViewById(R.id.actions).performClick();
    clickPopup(R.id.action_mark_as_read);
    // The mark entry turns an already read article back to unread.
    waitFor(() -> !waitForDb().get(1).isRead);

    row(list, 0).findViewById(R.id.actions).performClick();
    clickPopup(R.id.action_more_info);
    assertTrue(texts(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).contains("http://s.example/A"));
  }

  @Test
  public void actionModeMarksSharesAndDeletesSelected() throws Exception {
    Activity saved = openSaved();
    ListView list = (ListView) saved.findViewById(R.id.rss_list);

    // A long click opens the action mode with row 0 selected, and select all then takes in all
    // three rows.
    list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
    actionMode(saved).getMenu().performIdentifierAction(R.id.action_select_all, 0);
    assertEquals("3 Articles Selected", actionMode(saved).getTitle());
    actionMode(saved).getMenu().performIdentifierAction(R.id.action_mark_as_read, 0);
    waitFor(() -> waitForDb().get(0).isRead && waitForDb().get(1).isRead && waitForDb().get(2).isRead);

    // Each menu action ends the mode, so every step opens it again with another long click.
    list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
    actionMode(saved).getMenu().performIdentifierAction(R.id.action_mark_as_unread, 0);
    waitFor(() -> !waitForDb().get(1).isRead);

    list.getOnItemLongClickListener().onItemLongClick(list, row(list, 2), 2, 2);
    actionMode(saved).getMenu().performIdentifierAction(R.id.action_share_all, 0);
    Intent share = shadowOf(saved).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    // Only C is selected, so the shared text starts with C and its date, "day 2".
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("C | day 2"));

    list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
    // While the mode is open, a plain click adds C to the selection alongside B.
    list.getOnItemClickListener().onItemClick(list, row(list, 2), 2, 2);
    assertEquals("2 Articles Selected", actionMode(saved).getTitle());
    actionMode(saved).getMenu().performIdentifierAction(R.id.action_delete_all, 0);
    assertEquals("[A]", titles(saved).toString());
    waitFor(() -> "[A]".equals(dbTitles().toString()));
    // One undo brings back both articles that were deleted together.
    undo(saved);
    assertEquals("[A, B, C]", titles(saved).toString());
    waitFor(() -> "[A, B, C]".equals(dbTitles().toString()));

    list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
    actionMode(saved).getMenu().performIdentifierAction(R.id.action_deselect_all, 0);
    // Clearing the selection closes the mode, and the fragment's field then holds null.
    assertEquals(null, actionMode(saved));
  }
}
