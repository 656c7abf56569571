package com.solsavia.militarynewsfeed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.WebServer;

/** Shared steps of the tests: the stand-in web server, the launcher and waiting for background work. */
public class TestApp {

  /**
   * Set anew by each startWeb call, so serve always writes into the current server's folder.
   */
  public static File sWebDir;

  private static WebServer sServer;

  /** Starts the stand-in web server on an empty folder of documents, as the app's http proxy. */
  public static void startWeb() throws Exception {
    // Only one server runs at a time, so the previous one is stopped before its proxy is replaced.
    if (sServer != null) {
      sServer.stop();
    }
    // A new temporary folder on each call, so nothing served in an earlier test carries over.
    sWebDir = Files.createTempDirectory("web").toFile();
    sServer = new WebServer(sWebDir);
    sServer.useAsProxy();
  }

  public static void serve(String url, String document) throws Exception {
    serve(url, document.getBytes(StandardCharsets.UTF_8));
  }

  public static void serve(String url, byte[] document) throws Exception {
    // The file is named by WebServer.fileName of the URL. It has to be written before the app
    // fetches that URL.
    Files.write(new File(sWebDir, WebServer.fileName(url)).toPath(), document);
  }

  /** Starts the launcher activity that the manifest names. */
  @SuppressWarnings("unchecked")
  public static ActivityController<Activity> launch() throws Exception {
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.solsavia.militarynewsfeed");
    // Unchecked cast. The launcher class is looked up by the name the manifest gives.
    Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
    return Robolectric.buildActivity(launcher, intent).setup();
  }

  /** Runs the main looper until the condition holds, while background threads do their work. */
  public static void waitFor(Callable<Boolean> condition) throws Exception {
    // A 15 s wall-clock limit. Each pass advances the main looper 20 ms, checks the condition,
    // then sleeps 20 ms so background threads can progress.
    long end = System.currentTimeMillis() + 15000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (condition.call()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        fail("timed out");
      }
      Thread.sleep(20);
    }
  }

  /** The database as the app holds it, opened for a look; null while a task of the app has it closed. */
  public static <T> T fromDb(Callable<T> query) {
    try {
      ((USMilitaryNews) RuntimeEnvironment.getApplication()).getDatabase().open();
      return query.call();
    } catch (Exception e) {
      return null;
    }
  }

  /** The item that the app's menu code puts at this index under the given entry. */
  public static MenuItem menuItem(Activity activity, int entryId, int index) {
    Menu menu = new PopupMenu(activity, null).getMenu();
    activity.onCreateOptionsMenu(menu);
    // A negative index selects the entry itself; any other index counts within its submenu.
    return index < 0 ? menu.findItem(entryId) : menu.findItem(entryId).getSubMenu().getItem(index);
  }

  /** A downward pull on a view, as a finger makes it. */
  public static void pull(View view) {
    // Down at y 10, move to y 300, then up: a 290 px pull over 20 ms.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 300, 0));
  }

  /** The shown row of a list at this position. */
  public static View row(ListView list, int position) {
    // 100 ms of looper time lets layout settle. getChildAt counts only shown rows, so the position
    // is offset by the first visible one, and a row off screen gives null.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    return list.getChildAt(position - list.getFirstVisiblePosition());
  }

  /** Clicks an entry of the latest popup menu. */
  public static void clickPopup(int id) {
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    // Calls the listener directly, without the popup ever being shown.
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
  }

  /** Waits until a list screen shows its content or its error, and gives its list. */
  public static ListView waitForList(final Activity activity) throws Exception {
    waitFor(() -> activity.findViewById(R.id.content_container).isShown()
        || activity.findViewById(R.id.error_container).isShown());
    return (ListView) activity.findViewById(R.id.rss_list);
  }

  /** The action mode that a fragment of the activity has open, or null. */
  public static ActionMode actionMode(Activity activity, String tag, Class<?> fragmentClass) throws Exception {
    // Reads the fragment's private mActionMode by reflection, from the fragment found by tag in
    // the support manager.
    Field field = fragmentClass.getDeclaredField("mActionMode");
    field.setAccessible(true);
    return (ActionMode) field.get(((ActionBarActivity) activity).getSupportFragmentManager().findFragmentByTag(tag));
  }

  /** The texts of the shown text views under a view, in order. */
  public static List<String> texts(View view) {
    List<String> texts = new ArrayList<String>();
    // A hidden view and everything under it are skipped.
    if (!view.isShown()) {
      return texts;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return texts;
  }
}
