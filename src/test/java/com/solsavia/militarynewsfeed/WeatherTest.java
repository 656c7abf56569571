/*
 * Robolectric tests drive the Weather screen end to end. Each test gives a GPS fix through the
 * shadow LocationManager and a fixed geocoder address, and serves a WorldWeatherOnline-style XML
 * forecast for the exact request URL. It then opens Weather from the launcher menu and checks the
 * rendered text. Tests share the static address list in GeocoderWithAddress and the default
 * SharedPreferences. The fix and the served document must be in place before openWeather, because
 * the fetch begins when the menu item is chosen.
 */
package com.solsavia.militarynewsfeed;

import static com.solsavia.militarynewsfeed.TestApp.serve;
import static com.solsavia.militarynewsfeed.TestApp.texts;
import static com.solsavia.militarynewsfeed.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.solsavia.militarynewsfeed.weather.CurrentWeatherDay;
import com.solsavia.militarynewsfeed.weather.WeatherDay;
import com.solsavia.militarynewsfeed.weather.WeatherParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import stubs.WebServer;

/** The Weather screen, opened from the launcher's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherTest.GeocoderWithAddress.class)
public class WeatherTest {

  /** The device's geocoder, answering with the address that the test gives. */
  @Implements(Geocoder.class)
  public static class GeocoderWithAddress {

    /**
     * Static, so every shadowed Geocoder reads what the test set; it starts empty, so a lookup
     * finds no address until giveFix fills it.
     */
    static List<Address> sAddresses = Collections.emptyList();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
      // The coordinates and maxResults are ignored: any lookup gets the same list.
      return sAddresses;
    }
  }

  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

  @Before
  public void setUp() throws Exception {
    // Reset because the field is static and would otherwise carry one test's address into the
    // next.
    GeocoderWithAddress.sAddresses = Collections.emptyList();
    TestApp.startWeb();
  }

  static String url(String lat, String lon) {
    // Served documents are looked up by the full URL, so this must match the app's request
    // exactly; lat and lon stay strings so "-77.25" appears as written, with the comma encoded as
    // %2C.
    return "http://api.worldweatheronline.com/free/v1/weather.ashx?q=" + lat + "%2C" + lon
        + "&format=xml&num_of_days=5&key=YOUR_API_KEY";
  }

  /** A forecast as WeatherParser reads it: current conditions and five days from 2026-10-01. */
  static String forecast(int tempF) {
    // temp_C is fixed at 20 while temp_F follows the argument, so Fahrenheit tests see tempF and
    // Celsius tests always see 20.
    StringBuilder doc = new StringBuilder("<?xml version=\"1.0\"?><data><current_condition>"
        + "<observation_time>10:00 AM</observation_time><temp_C>20</temp_C><temp_F>" + tempF + "</temp_F>"
        + "<humidity>55</humidity><visibility>10</visibility><pressure>1015</pressure></current_condition>");
    for (int day = 1; day <= 5; day++) {
      // Day digits are appended as text. Day 2 gives highs 22 and 72, lows 12 and 52, and "Sunny
      // 2", so day must stay a single digit.
      doc.append("<weather><date>2026-10-0").append(day).append("</date><tempMaxC>2").append(day)
          .append("</tempMaxC><tempMaxF>7").append(day).append("</tempMaxF><tempMinC>1").append(day)
          .append("</tempMinC><tempMinF>5").append(day).append("</tempMinF><windspeedMiles>8</windspeedMiles>")
          .append("<windspeedKmph>13</windspeedKmph><weatherIconUrl>http://img.example/w.png</weatherIconUrl>")
          .append("<weatherDesc><![CDATA[Sunny ").append(day).append("]]></weatherDesc></weather>");
    }
    return doc.append("</data>").toString();
  }

  static void giveFix(double lat, double lon) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(lat);
    fix.setLongitude(lon);
    // The fix is stamped with the current time.
    fix.setTime(System.currentTimeMillis());
    LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).simulateLocation(fix);
    Address address = new Address(Locale.US);
    address.setAddressLine(0, "1 Main St");
    address.setAddressLine(1, "Springfield, VA");
    address.setAddressLine(2, "USA");
    GeocoderWithAddress.sAddresses = Collections.singletonList(address);
  }

  /** Opens Weather from the launcher's menu and waits for its content or error. */
  static ActivityController<Activity> openWeather() throws Exception {
    ActivityController<Activity> controller = TestApp.launch();
    final Activity activity = controller.get();
    activity.onOptionsItemSelected(TestApp.menuItem(activity, R.id.action_weather, -1));
    // Passes once the Weather layout exists and either the content or the error container is
    // shown, so callers assert only after the fetch has ended one way or the other.
    waitFor(() -> activity.findViewById(R.id.address) != null && (activity.findViewById(R.id.content_container).isShown()
        || activity.findViewById(R.id.error_container).isShown()));
    return controller;
  }

  static String text(Activity activity, int id) {
    // Throws if the id is absent from the current layout, because findViewById then gives null.
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void showsForecastForDeviceLocation() throws Exception {
    giveFix(38.5, -77.25);
    serve(url("38.5", "-77.25"), forecast(68));
    Activity activity = openWeather().get();

    assertEquals("Springfield, VA", text(activity, R.id.address));
    // 68 is the tempF passed to forecast.
    assertEquals("Current: 68°", text(activity, R.id.temp));
    // High and low come from the first weather element: 71 and 51.
    assertEquals("H / L: 71° / 51°", text(activity, R.id.temp_high_low));
    assertEquals("Sunny 1", text(activity, R.id.desc));
    assertEquals("Humidity: 55%", text(activity, R.id.humidity));
    assertEquals("Visibility: 10Km", text(activity, R.id.visibility));
    assertEquals("Wind: 8MPH", text(activity, R.id.wind));
    assertEquals("Pressure: 1015", text(activity, R.id.pressure));
    // The day_1 row shows the second weather element (72, 52) and day_4 the fifth (75, 55), so
    // rows are offset by one from the parsed days.
    assertEquals("[Fri, Oct 2, 72°, 52°]", texts(activity.findViewById(R.id.day_1)).toString());
    assertEquals("[Mon, Oct 5, 75°, 55°]", texts(activity.findViewById(R.id.day_4)).toString());
    assertTrue(text(activity, R.id.last_update).startsWith("Last update: "));
    // The coordinates are saved as text under "lat" and "log", the keys the next test reads back.
    assertEquals("38.5", prefs.getString("lat", ""));
    assertEquals("-77.25", prefs.getString("log", ""));

    activity.onBackPressed();
    // Back must return to the feed, whose list view then reappears.
    waitFor(() -> activity.findViewById(R.id.rss_list) != null);
  }

  @Test
  public void celsiusAndKilometresChangeTheUnits() throws Exception {
    // commit writes synchronously, so the units are stored before the screen reads them.
    prefs.edit().putBoolean("use_celsius", true).putBoolean("use_kil", true).commit();
    giveFix(38.5, -77.25);
    serve(url("38.5", "-77.25"), forecast(68));
    Activity activity = openWeather().get();

    // Celsius shows temp_C (20), not a conversion of 68; likewise the wind uses windspeedKmph
    // (13).
    assertEquals("Current: 20°", text(activity, R.id.temp));
    assertEquals("H / L: 21° / 11°", text(activity, R.id.temp_high_low));
    assertEquals("Wind: 13KMH", text(activity, R.id.wind));
    assertEquals("[Fri, Oct 2, 22°, 12°]", texts(activity.findViewById(R.id.day_1)).toString());
  }

  @Test
  public void pullFetchesAgainAndRecreationKeepsTheForecast() throws Exception {
    giveFix(38.5, -77.25);
    serve(url("38.5", "-77.25"), forecast(68));
    ActivityController<Activity> controller = openWeather();

    // Serving a new document at the same URL replaces the old one, so the pull must download again
    // to show 70.
    serve(url("38.5", "-77.25"), forecast(70));
    TestApp.pull(controller.get().findViewById(R.id.ptr_layout));
    waitFor(() -> "Current: 70°".equals(text(controller.get(), R.id.temp)));

    // With the document gone, a new fetch would get 404 and show the error, so content still shown
    // after recreate proves the forecast was kept across recreation.
    new File(TestApp.sWebDir, WebServer.fileName(url("38.5", "-77.25"))).delete();
    Activity recreated = controller.recreate().get();
    waitFor(() -> recreated.findViewById(R.id.content_container) != null && recreated.findViewById(R.id.content_container).isShown());
    assertEquals("Springfield, VA", text(recreated, R.id.address));
  }

  @Test
  public void withoutFixTheSavedLocationIsUsed() throws Exception {
    // No fix is given, so only these stored keys, spelled as the app spells them, can supply the
    // location and address.
    prefs.edit().putString("lat", "40.5").putString("log", "-74.25").putString("weather_adress", "Saved Town").commit();
    serve(url("40.5", "-74.25"), forecast(60));
    Activity activity = openWeather().get();

    assertEquals("Saved Town", text(activity, R.id.address));
    assertEquals("Current: 60°", text(activity, R.id.temp));
  }

  @Test
  public void withNeitherFixNorSavedLocationOrAFailedFetchTheErrorShows() throws Exception {
    // Neither a fix nor saved prefs exist here, so the error text must show.
    Activity activity = openWeather().get();
    assertTrue(activity.findViewById(R.id.error_container).isShown());
    assertEquals(activity.getString(R.string.unable_to_fetch_weather), text(activity, R.id.error_text));

    giveFix(38.5, -77.25);
    // A fix now exists but nothing is served for its URL, so the fetch gets 404 and the error
    // shows again.
    Activity failed = openWeather().get();
    assertTrue(failed.findViewById(R.id.error_container).isShown());

    ArrayList<WeatherDay> days = new ArrayList<WeatherDay>();
    SAXParserFactory spf = SAXParserFactory.newInstance();
    spf.setNamespaceAware(true);
    // An error document has no weather elements, so the parser adds no days.
    spf.newSAXParser().parse(new InputSource(new StringReader("<data><error><msg>No match</msg></error></data>")),
        new WeatherParser(failed, days, new CurrentWeatherDay()));
    assertTrue(days.isEmpty());
  }

  @Test
  public void leavingDuringTheFetchGoesBackToTheFeed() throws Exception {
    giveFix(38.5, -77.25);
    serve(url("38.5", "-77.25"), forecast(68));
    Activity activity = TestApp.launch().get();
    TestApp.waitForList(activity);
    PausedExecutorService fetches = new PausedExecutorService();
    // AsyncTask background work now waits in this executor, so the fetch cannot run before Back is
    // pressed.
    ShadowPausedAsyncTask.overrideExecutor(fetches);
    activity.onOptionsItemSelected(TestApp.menuItem(activity, R.id.action_weather, -1));
    // Idling the main looper lets the screen start and queue its fetch.
    shadowOf(Looper.getMainLooper()).idle();
    activity.onBackPressed();
    // The fetch finishes only after the user has left; once the feed list is back, no day_1 view
    // may appear.
    fetches.runAll();
    TestApp.waitForList(activity);
    assertEquals(null, activity.findViewById(R.id.day_1));
  }

  @Test
  public void forecastDaysGoIntoBundlesWithoutFileDescriptors() {
    ArrayList<WeatherDay> days = new ArrayList<WeatherDay>();
    // Both day types, 16 of each, go into one list, so both must parcel without descriptors.
    for (int i = 0; i < 16; i++) {
      days.add(new WeatherDay());
      days.add(new CurrentWeatherDay());
    }
    Bundle bundle = new Bundle();
    bundle.putParcelableArrayList("days", days);
    // hasFileDescriptors would be true if any parcelled day carried a file descriptor.
    assertFalse(bundle.hasFileDescriptors());
  }

  @Test
  public void weatherIsOfferedOnlyWhileShowWeatherIsOn() throws Exception {
    Activity activity = TestApp.launch().get();
    // With show_weather unset the item is visible; storing false must hide it.
    assertTrue(TestApp.menuItem(activity, R.id.action_weather, -1).isVisible());
    prefs.edit().putBoolean("show_weather", false).commit();
    assertFalse(TestApp.menuItem(activity, R.id.action_weather, -1).isVisible());
  }
}
