/*
 * Robolectric checks of the launcher's feed. Each test calls TestApp.startWeb and serves feed
 * documents built with rss and item, whose dates are set relative to now so the "ago" text is
 * predictable. Tests launch the activity, wait for the list, and read row texts, images and
 * markers. Saves and read marks are written asynchronously, so database effects are polled with
 * waitFor over fromDb. Covered are parsing of each feed type, refetching after an error, rotation
 * during a fetch, menu switches, opening and sharing articles, the item popup, the multi-select
 * action mode, and the saved mark after a deletion on the Saved screen.
 */
package com.solsavia.militarynewsfeed;

import static com.solsavia.militarynewsfeed.TestApp.clickPopup;
import static com.solsavia.militarynewsfeed.TestApp.fromDb;
import static com.solsavia.militarynewsfeed.TestApp.menuItem;
import static com.solsavia.militarynewsfeed.TestApp.row;
import static com.solsavia.militarynewsfeed.TestApp.serve;
import static com.solsavia.militarynewsfeed.TestApp.texts;
import static com.solsavia.militarynewsfeed.TestApp.waitFor;
import static com.solsavia.militarynewsfeed.TestApp.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solsavia.militarynewsfeed.data.DatabaseHandler;
import com.solsavia.militarynewsfeed.rss.Department;
import com.solsavia.militarynewsfeed.rss.ReadItem;
import com.solsavia.militarynewsfeed.rss.RssItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The launcher's feed, opening articles, the item popup and the action mode. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

  /**
   * These are the feed addresses the app requests for four sources: the default army source, army
   * source index 2, army source index 3, and navy source index 2. serve maps each address to a
   * response body.
   */
  static final String GOOGLE_ARMY = "http://news.google.com/news?pz=1&cf=all&ned=us&hl=en&q=us+army&cf=all&output=rss";
  static final String ARMY_TIMES = "http://www.armytimes.com/rss_news.php";
  static final String ARMY_YOUTUBE = "http://gdata.youtube.com/feeds/api/users/soldiersmediacenter/uploads?orderby=updated";
  static final String NAVY_TIMES = "http://www.navytimes.com/rss_news.php";
  /**
   * Base64 image bytes that rssFeedListsItemsWithDateAgoAndImage serves as an article image.
   */
  static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

  /**
   * The application's database, which the checks query through fromDb.
   */
  private final DatabaseHandler db = ((USMilitaryNews) RuntimeEnvironment.getApplication()).getDatabase();

  @Before
  public void setUp() throws Exception {
    TestApp.startWeb();
  }

  /**
   * Formats a publish time hoursAgo hours before now in the RSS date pattern. US month and day
   * names keep the text independent of the default locale. For example, 2 gives a time two hours
   * back, which a row shows as "2 hours ago".
   */
  static String rfc822(long hoursAgo) {
    return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
        .format(System.currentTimeMillis() - hoursAgo * 3600000L);
  }

  /**
   * Wraps each item body in item tags inside one channel that declares the dc namespace.
   */
  static String rss(String... items) {
    StringBuilder doc = new StringBuilder("<?xml version=\"1.0\"?><rss xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>t</title>");
    for (String item : items) {
      doc.append("<item>").append(item).append("</item>");
    }
    return doc.append("</channel></rss>").toString();
  }

  /**
   * Builds one item body with a title, link, date and a description derived from the title. Tests
   * that need a missing element pass raw text instead.
   */
  static String item(String title, String link, long hoursAgo) {
    return "<title>" + title + "</title><link>" + link + "</link><pubDate>" + rfc822(hoursAgo)
        + "</pubDate><description>About " + title + "</description>";
  }

  /** Serves a Google News feed with two articles and starts the launcher on it. */
  static ActivityController<Activity> launchOnGoogleNews() throws Exception {
    // Titles here end with a dash and a name, which the list is expected to split off and keep out
    // of the shown title.
    serve(GOOGLE_ARMY, rss(item("Army wins - Jane Doe", "http://a.example/news/army-wins", 2),
        item("Band plays - Post", "http://a.example/news/band-plays", 5)));
    ActivityController<Activity> controller = TestApp.launch();
    waitForList(controller.get());
    return controller;
  }

  /**
   * Reads the title text of the list row at a position.
   */
  static String title(ListView list, int position) {
    return ((TextView) row(list, position).findViewById(R.id.article_title_display)).getText().toString();
  }

  static String date(ListView list, int position) {
    return ((TextView) row(list, position).findViewById(R.id.article_date_display)).getText().toString();
  }

  static ActionMode actionMode(Activity activity) throws Exception {
    // Looks up the action mode kept by the fragment tagged "feed", which is the tag MainActivity
    // uses; the result is null once the mode has ended.
    return TestApp.actionMode(activity, "feed", RSSFeedFragment.class);
  }

  @Test
  public void googleNewsFeedSplitsTitleAndAuthor() throws Exception {
    Activity activity = launchOnGoogleNews().get();
    ListView list = (ListView) activity.findViewById(R.id.rss_list);

    // With no preferences stored, the army department and its first source are chosen.
    assertEquals("U.S. Army", ((ActionBarActivity) activity).getSupportActionBar().getTitle());
    assertEquals("Google News", ((ActionBarActivity) activity).getSupportActionBar().getSubtitle());
    assertEquals(2, list.getAdapter().getCount());
    assertEquals("Army wins", title(list, 0));
    assertTrue(date(list, 0), date(list, 0).endsWith("- 2 hours ago"));
    assertTrue(activity.findViewById(R.id.adView).isShown());

    // The row's actions popup leads to a more-info dialog that shows the split-off name and the
    // source name with its feed address.
    row(list, 0).findViewById(R.id.actions).performClick();
    clickPopup(R.id.action_more_info);
    List<String> info = texts(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());
    assertTrue(info.toString(), info.contains("Jane Doe"));
    assertTrue(info.contains("Google News - " + GOOGLE_ARMY));
  }

  @Test
  public void googleNewsKeepsEntitiesAndLinklessItemsInAnyLocale() throws Exception {
    // A German default locale checks that entity decoding and date parsing do not depend on it.
    // The locale is set back to US before asserting.
    Locale.setDefault(Locale.GERMANY);
    // The second item has only a title, yet it must still be listed.
    serve(GOOGLE_ARMY, rss(item("Army &amp; Navy game - Wire", "http://a.example/game", 2), "<title>No link - Wire</title>"));
    ListView list = waitForList(TestApp.launch().get());
    Locale.setDefault(Locale.US);

    assertEquals(2, list.getAdapter().getCount());
    assertEquals("Army & Navy game", title(list, 0));
    assertTrue(date(list, 0), date(list, 0).endsWith("- 2 hours ago"));
    assertEquals("No link", title(list, 1));
  }

  @Test
  public void rotationDuringFetchShowsTheFeedOnce() throws Exception {
    serve(GOOGLE_ARMY, rss(item("Army wins - Jane Doe", "http://a.example/news/army-wins", 2)));
    // Fetches are held in a paused executor until after recreate. The fetch started before
    // recreation then finishes, and the recreated activity must show its result.
    PausedExecutorService fetches = new PausedExecutorService();
    ShadowPausedAsyncTask.overrideExecutor(fetches);
    Activity recreated = TestApp.launch().recreate().get();
    fetches.runAll();
    ListView list = waitForList(recreated);
    assertEquals("Army wins", title(list, 0));
  }

  @Test
  public void articlesSourcesAndDepartmentsGoIntoBundlesWithoutFileDescriptors() throws Exception {
    ArrayList<Parcelable> all = new ArrayList<Parcelable>();
    // Sixteen rounds of i % 6 cover department indexes 0 to 5 repeatedly. Each round adds a
    // department, all its sources, one empty article and one empty read item.
    for (int i = 0; i < 16; i++) {
      Department department = Utils.makeDefaultDepartment(i % 6, RuntimeEnvironment.getApplication());
      all.add(department);
      all.addAll(department.sources);
      all.add(new RssItem());
      all.add(new ReadItem());
    }
    Bundle bundle = new Bundle();
    bundle.putParcelableArrayList("all", all);
    assertFalse(bundle.hasFileDescriptors());
  }

  @Test
  public void rssFeedListsItemsWithDateAgoAndImage() throws Exception {
    // Selects army source index 2 before launch.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("army_index", 2).commit();
    // The first item carries an image element. The second has no date and no image, so its image
    // view must be gone.
    serve(ARMY_TIMES, rss(item("Range opens", "http://t.example/range", 3) + "<image>http://img.example/a.png</image>",
        "<title>No date</title><link>http://t.example/nodate</link>"));
    // The image address is served the decoded bytes so the first row's image can load.
    serve("http://img.example/a.png", Base64.decode(PNG, Base64.DEFAULT));
    final Activity activity = TestApp.launch().get();
    ListView list = waitForList(activity);

    assertEquals("Range opens", title(list, 0));
    assertTrue(date(list, 0).endsWith("- 3 hours ago"));
    assertEquals("No date", title(list, 1));
    final ImageView image = (ImageView) row(list, 0).findViewById(R.id.article_image_display);
    // The image is set after an asynchronous download, so the check waits for a drawable.
    waitFor(() -> image.getDrawable() != null);
    assertEquals(View.GONE, row(list, 1).findViewById(R.id.article_image_display).getVisibility());
  }

  @Test
  public void youtubeFeedListsEntriesWithTheirDayAfterADatabaseTask() throws Exception {
    Activity activity = launchOnGoogleNews().get();
    ListView list = (ListView) activity.findViewById(R.id.rss_list);
    // Saving an article and waiting for the database to close comes before the source switch, and
    // the video feed must still load afterwards.
    row(list, 0).findViewById(R.id.actions).performClick();
    clickPopup(R.id.action_save_article);
    waitFor(() -> !db.isOpen());

    // Three days and ten minutes back, so the row reads "3 days ago" and shows that day's date.
    long published = System.currentTimeMillis() - 3 * 24 * 3600000L - 600000L;
    // An Atom document with one full entry and one entry lacking date, link and typed text; both
    // entries must be listed.
    serve(ARMY_YOUTUBE, "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
        + "<entry><published>" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'").format(published) + "</published>"
        + "<title type=\"text\">Soldiers train</title><content type=\"text\">A video</content>"
        + "<link rel=\"alternate\" href=\"http://y.example/watch?v=1\"/><author><name>Army</name></author>"
        + "<media:thumbnail url=\"http://img.example/t.jpg\" height=\"90\"/></entry>"
        + "<entry><title>Untyped</title><content>Untyped</content><media:thumbnail url=\"http://img.example/u.jpg\"/></entry></feed>");
    // Item 3 of the army source submenu selects the video feed.
    activity.onOptionsItemSelected(menuItem(activity, R.id.action_source, 3));
    waitFor(() -> "Soldiers train".equals(title(list, 0)));
    assertEquals(2, list.getAdapter().getCount());

    // The row starts with the date in the device's short date format, followed by a space.
    String day = android.text.format.DateFormat.getDateFormat(activity).format(published);
    assertTrue(date(list, 0), date(list, 0).startsWith(day + " "));
    assertTrue(date(list, 0), date(list, 0).endsWith("- 3 days ago"));
  }

  @Test
  public void failedFetchShowsErrorAndPullFetchesAgain() throws Exception {
    // No feed has been served yet, so the first fetch fails and the error text shows.
    Activity activity = TestApp.launch().get();
    waitForList(activity);
    assertTrue(activity.findViewById(R.id.error_container).isShown());
    assertEquals(activity.getString(R.string.unalbe_to_fetch_rss),
        ((TextView) activity.findViewById(R.id.error_text)).getText().toString());

    serve(GOOGLE_ARMY, rss(item("Back - Wire", "http://a.example/back", 1)));
    // Pulling the refresh layout fetches again, this time with a feed served, and the content
    // replaces the error.
    TestApp.pull(activity.findViewById(R.id.ptr_layout));
    waitFor(() -> activity.findViewById(R.id.content_container).isShown());
    assertEquals("Back", title((ListView) activity.findViewById(R.id.rss_list), 0));
  }

  @Test
  public void menuSwitchesSourceAndDepartment() throws Exception {
    Activity activity = launchOnGoogleNews().get();
    serve(ARMY_TIMES, rss(item("Times story", "http://t.example/times", 1)));
    // Item 2 of the army source submenu; the subtitle follows the stored choice.
    activity.onOptionsItemSelected(menuItem(activity, R.id.action_source, 2));
    ListView list = waitForList(activity);
    assertEquals("Army Times", ((ActionBarActivity) activity).getSupportActionBar().getSubtitle());
    assertEquals("Times story", title(list, 0));

    serve(NAVY_TIMES, rss(item("Navy story", "http://n.example/navy", 1)));
    // After the department switch, the source submenu is rebuilt with the navy sources, so item 2
    // there selects the navy feed.
    activity.onOptionsItemSelected(menuItem(activity, R.id.action_department, USMilitaryNews.NAVY));
    activity.onOptionsItemSelected(menuItem(activity, R.id.action_source, 2));
    waitFor(() -> "Navy story".equals(title(list, 0)));
    assertEquals("U.S. Navy", ((ActionBarActivity) activity).getSupportActionBar().getTitle());
    assertEquals("Navy Times", ((ActionBarActivity) activity).getSupportActionBar().getSubtitle());
    // The rebuilt source submenu holds the navy department's five sources.
    assertEquals(5, menuItem(activity, R.id.action_source, -1).getSubMenu().size());
  }

  @Test
  public void openingArticleSendsViewAndStoresRead() throws Exception {
    serve(GOOGLE_ARMY, rss(item("Army wins - Jane Doe", "http://a.example/news/army-wins", 2),
        "<title>Tweet - X</title><link>no_twitter_link</link>"));
    Activity activity = TestApp.launch().get();
    ListView list = waitForList(activity);

    // Clicking a row starts a view intent for its link and stores the article as read, which then
    // shows as a strikethrough title.
    list.performItemClick(row(list, 0), 0, 0);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("http://a.example/news/army-wins", view.getDataString());
    // The database is polled because the read mark is written asynchronously.
    waitFor(() -> Boolean.TRUE.equals(fromDb(() -> db.containsRead("/a.example/news/army-win"))));
    TextView title = (TextView) row(list, 0).findViewById(R.id.article_title_display);
    assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

    list.performItemClick(row(list, 1), 1, 1);
    assertEquals(activity.getString(R.string.no_twitter_link_error), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void popupSavesAndMarksRead() throws Exception {
    Activity activity = launchOnGoogleNews().get();
    ListView list = (ListView) activity.findViewById(R.id.rss_list);

    row(list, 0).findViewById(R.id.actions).performClick();
    clickPopup(R.id.action_save_article);
    // The saved marker shows on the row at once, before the database write is confirmed.
    assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.fav_indicator).getVisibility());
    waitFor(() -> Integer.valueOf(1).equals(fromDb(() -> db.getAllRssItems().size())));

    row(list, 1).findViewById(R.id.actions).performClick();
    clickPopup(R.id.action_mark_as_read);
    waitFor(() -> Boolean.TRUE.equals(fromDb(() -> db.containsRead("a.example/news/band-play"))));
    // Mark as read toggles on the same row: choosing it a second time removes the read mark.
    row(list, 1).findViewById(R.id.actions).performClick();
    clickPopup(R.id.action_mark_as_read);
    waitFor(() -> Boolean.FALSE.equals(fromDb(() -> db.containsRead("a.example/news/band-play"))));

    row(list, 0).findViewById(R.id.actions).performClick();
    clickPopup(R.id.action_share_article);
    // Share starts a chooser whose wrapped intent carries the title followed by " | ".
    Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Army wins | "));
  }

  @Test
  public void actionModeSavesSharesAndMarksSelected() throws Exception {
    Activity activity = launchOnGoogleNews().get();
    ListView list = (ListView) activity.findViewById(R.id.rss_list);

    // A long click starts the action mode with one article selected, and select all then counts
    // both rows.
    list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
    assertEquals("1 Article Selected", actionMode(activity).getTitle());
    actionMode(activity).getMenu().performIdentifierAction(R.id.action_select_all, 0);
    assertEquals("2 Articles Selected", actionMode(activity).getTitle());
    // Save all writes both articles, marks both rows and ends the action mode.
    actionMode(activity).getMenu().performIdentifierAction(R.id.action_save_all, 0);
    waitFor(() -> Integer.valueOf(2).equals(fromDb(() -> db.getAllRssItems().size())));
    assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.fav_indicator).getVisibility());
    assertEquals(null, actionMode(activity));

    // A fresh long click selects only row 1 before each following action.
    list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
    actionMode(activity).getMenu().performIdentifierAction(R.id.action_share_all, 0);
    Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Band plays | "));

    list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
    // Mark as read and mark as unread set and then clear the same read entry.
    actionMode(activity).getMenu().performIdentifierAction(R.id.action_mark_as_read, 0);
    waitFor(() -> Boolean.TRUE.equals(fromDb(() -> db.containsRead("a.example/news/band-play"))));
    list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
    actionMode(activity).getMenu().performIdentifierAction(R.id.action_mark_as_unread, 0);
    waitFor(() -> Boolean.FALSE.equals(fromDb(() -> db.containsRead("a.example/news/band-play"))));
  }

  @Test
  public void articleDeletedOnSavedScreenLosesItsMarkOnResume() throws Exception {
    ActivityController<Activity> main = launchOnGoogleNews();
    ListView list = (ListView) main.get().findViewById(R.id.rss_list);
    row(list, 0).findViewById(R.id.actions).performClick();
    clickPopup(R.id.action_save_article);
    waitFor(() -> Integer.valueOf(1).equals(fromDb(() -> db.getAllRssItems().size())));

    // Opens Saved from the menu, then pauses and stops the launcher the way leaving it would.
    main.get().onOptionsItemSelected(menuItem(main.get(), R.id.action_saved, -1));
    main.pause().stop();
    Intent intent = shadowOf(main.get()).getNextStartedActivity();
    Activity saved = Robolectric.buildActivity(SavedActivity.class, intent).setup().get();
    ListView savedList = waitForList(saved);
    row(savedList, 0).findViewById(R.id.actions).performClick();
    // Deleting on the Saved screen empties the saved articles.
    clickPopup(R.id.action_delete_article);
    waitFor(() -> Integer.valueOf(0).equals(fromDb(() -> db.getAllRssItems().size())));

    // Resuming the launcher re-checks the saved articles, which hides the marker on the deleted
    // one.
    main.restart().resume();
    assertEquals(View.GONE, row(list, 0).findViewById(R.id.fav_indicator).getVisibility());
  }
}
