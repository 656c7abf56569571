/*
 * Shows the current conditions and a four-day forecast for the device's location, fetched as XML
 * from a weather web service. On a fresh start the location comes from saved preferences; on
 * re-creation the data comes from the saved instance bundle. Once the activity exists, a location
 * client connects, and either its connected or its failed callback starts one background task.
 * That task reverse-geocodes the last known position, downloads the feed, and parses it into the
 * forecast list and current-day object this fragment owns. refresh() then draws that data or an
 * error panel, and disconnects the client so that a pull-to-refresh reconnects and repeats the
 * cycle.
 */
package com.solsavia.militarynewsfeed.weather;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsavia.militarynewsfeed.R;
import com.solsavia.militarynewsfeed.USMilitaryNews;
import com.solsavia.militarynewsfeed.lazylist.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Serves as the location client's connection and failure listener and as the pull-to-refresh
 * listener, so all three callbacks land in this class.
 */
public class WeatherFragment  extends Fragment implements
GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, OnRefreshListener
{
    private final String TAG = WeatherFragment.class.getSimpleName();    
    /**
     * Filled in place by WeatherParser. After a parse it holds only the days after today, so a
     * feed with five days leaves four entries for day_1 to day_4.
     */
    private ArrayList<WeatherDay> mForcast;
    private CurrentWeatherDay mCurrentDay;
    private WeatherLocation mLocation;
    /**
     * Also acts as a guard: it is non-null from the start of a fetch until refresh() clears it, so
     * repeated connection callbacks start no second task.
     */
    private GetWeatherData mGetWeatherData;
    private PullToRefreshLayout mPullToRefreshLayout;
    private TextView errorText, lastRefresh;
    private LocationClient mLocationClient;
    private LinearLayout mErrorLayout, mContentLayout, mLoadingLayout;
    private ImageLoader mImageLoader;
    /**
     * Set to true by onRefreshStarted and set back to false by both connection callbacks just
     * before they start a task; onPreExecute reads it.
     */
    private boolean mShouldActionbarLoad;
    private ImageView mErrorImage;

    public static WeatherFragment newInstance()
    {
        WeatherFragment f = new WeatherFragment();
        return f;
    }

    /**
     * Build the URL string to fetch the weather
     * @return
     */
    public String getWeatherFeedUrl()
    {
        String url = "";

        // The query holds latitude and longitude joined by an encoded comma, then asks for XML and
        // five days; for example, lat 40.5 and lon -74.2 give q=40.5%2C-74.2.
        url += "http://"+"api.worldweatheronline.com/free/v1/weather.ashx?q=";
        url += mLocation.lat+"%2C"+mLocation.lon;
        url += "&format=xml";
        url += "&num_of_days=5"+"&key=";
        url += "YOUR_API_KEY";
        return url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The image loader comes from the application object, so it is shared with the rest of the
        // app rather than created per fragment.
        mImageLoader = ((USMilitaryNews)getActivity().getApplication()).getImageLoader();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A null bundle means a fresh start: the data is rebuilt empty and the last location
        // written by getAdressFromLatLon is read back. A missing key reads as "0", so a latitude
        // of 0 later means no saved location. Longitude is stored under the key "log" in both
        // places.
        if(savedInstanceState == null)
        {
            mForcast = new ArrayList<WeatherDay>();
            mCurrentDay = new CurrentWeatherDay();
            mLocation = new WeatherLocation();
            mLocation.lat = Double.parseDouble(prefs.getString("lat", "0"));
            mLocation.lon = Double.parseDouble(prefs.getString("log", "0"));
            mLocation.city = prefs.getString("city", "");
            mLocation.zipCode = prefs.getString("zip_code", "");
            mLocation.state = prefs.getString("state", "");
            mLocation.country = prefs.getString("country", "");
            mLocation.address = prefs.getString("weather_adress", "");
        }
        else
        {
            // These are the same keys that onSaveInstanceState writes, so a restored fragment
            // keeps its forecast without fetching again.
            mForcast = savedInstanceState.getParcelableArrayList("forcast");
            mCurrentDay = savedInstanceState.getParcelable("today");
            mLocation = savedInstanceState.getParcelable("location");
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
    	outState.putParcelableArrayList("forcast", mForcast);
    	outState.putParcelable("today", mCurrentDay);
    	outState.putParcelable("location", mLocation);
    	super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // The views are kept in fields because refresh() and the task's onPreExecute switch
        // between the error, content and loading panels.
        View v = inflater.inflate(R.layout.weather_location, null);
        errorText = (TextView)v.findViewById(R.id.error_text);
        mErrorLayout  = (LinearLayout)v.findViewById(R.id.error_container);
        mContentLayout  = (LinearLayout)v.findViewById(R.id.content_container);
        mLoadingLayout  = (LinearLayout)v.findViewById(R.id.loading_container);
        mErrorImage  = (ImageView)v.findViewById(R.id.error_image);
        lastRefresh = (TextView)v.findViewById(R.id.last_update);
        mPullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.ptr_layout);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The fragment handles both the connected and the failed callbacks. If a forecast already
        // exists, for example one restored from a bundle, it is drawn at once without locating the
        // device again; otherwise connecting leads to onConnected or onConnectionFailed, and
        // either one starts the fetch.
        mLocationClient = new LocationClient(getActivity(), this, this);

        //Set up the refresh layout
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(this)
                .setup(mPullToRefreshLayout);
        
        //If we already have weather then don't relocate
        if(mForcast.size() > 0)
            refresh();
        else
        {
	        //Request the current location of the device on the earth
	        if(!mLocationClient.isConnected() && !mLocationClient.isConnecting())
	            mLocationClient.connect();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        // After disconnect() is called, the client is considered "dead".
        if(mLocationClient != null && mLocationClient.isConnected())
            mLocationClient.disconnect();
        // The client is disconnected before super.onStop(). A later pull-to-refresh calls
        // connect() on the same client object again.
        super.onStop();
    }

    /**
     * Display the data on the UI
     */
    public void refresh()
    {   
        // Cleared first, so that the next connection callback is allowed to start a new task.
        mGetWeatherData = null;
        // A missing or empty forecast, for example after a failed download or when no location is
        // known, shows the error panel instead of the content.
        if(mForcast == null || mForcast.isEmpty())
        {
            mErrorLayout.setVisibility(View.VISIBLE);
            mContentLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            errorText.setText(getString(R.string.unable_to_fetch_weather));
            mErrorImage.setImageResource(R.drawable.ic_error);
        }
        else
        {
            ((WeatherDayLayout)getView().findViewById(R.id.day_1)).setWeatherDay(mForcast.get(0), mImageLoader);
            ((WeatherDayLayout)getView().findViewById(R.id.day_2)).setWeatherDay(mForcast.get(1), mImageLoader);
            ((WeatherDayLayout)getView().findViewById(R.id.day_3)).setWeatherDay(mForcast.get(2), mImageLoader);
            ((WeatherDayLayout)getView().findViewById(R.id.day_4)).setWeatherDay(mForcast.get(3), mImageLoader);

            // use_celsius switches the current, high and low temperatures between C and F, and
            // use_kil switches the wind speed between km/h and mph; both default to false, so a
            // new user sees F and MPH.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean useCelsius = prefs.getBoolean("use_celsius", false);

            ((TextView)getView().findViewById(R.id.address)).setText(mLocation.address);
            ((TextView)getView().findViewById(R.id.humidity)).setText("Humidity: "+mCurrentDay.humidity+"%");
            ((TextView)getView().findViewById(R.id.visibility)).setText("Visibility: "+mCurrentDay.visibility+"Km");
            ((TextView)getView().findViewById(R.id.wind)).setText("Wind: "+(prefs.getBoolean("use_kil", false) ? mCurrentDay.windspeedK : mCurrentDay.windSpeedM)+(prefs.getBoolean("use_kil", false) ? "KMH" : "MPH"));
            ((TextView)getView().findViewById(R.id.pressure)).setText("Pressure: "+mCurrentDay.pressure);
            ((TextView)getView().findViewById(R.id.desc)).setText(mCurrentDay.desc);
            ((TextView)getView().findViewById(R.id.temp)).setText("Current: "+(useCelsius ? mCurrentDay.tempC : mCurrentDay.tempF)+"°");
            ((TextView)getView().findViewById(R.id.temp_high_low)).setText("H / L: "+(useCelsius ? mCurrentDay.highTempC : mCurrentDay.highTempF)+"°" +" / "+(useCelsius ? mCurrentDay.lowTempC : mCurrentDay.lowTempF)+"°");
            mImageLoader.DisplayImage(mCurrentDay.weatherIconUrl, (ImageView)getView().findViewById(R.id.main_weather_image));
            
            // The timestamp shows when the screen was drawn, not when the data was downloaded.
            lastRefresh.setText(giveDate());
            
            mErrorLayout.setVisibility(View.GONE);
            mContentLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
        }
        
        // Ends the pull-to-refresh indicator whether the data or the error panel was shown.
        if(mPullToRefreshLayout.isRefreshing())
            mPullToRefreshLayout.setRefreshComplete();
        
		// Disconnecting lets the next pull trigger a fresh connect() and therefore a fresh
		// onConnected callback, because onRefreshStarted connects only when the client is neither
		// connected nor connecting.
		if(mLocationClient != null && mLocationClient.isConnected())
			mLocationClient.disconnect();
    }

    /**
     * Get the device date and time
     */ 
    public String giveDate()
    {
        // Shows both date and time with abbreviated names, in the device's locale and format.
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL;
        String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), flags);
        return "Last update: "+label;
    }

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) 
	{
		//Well that did not workout, lets use the saved adress
        if(mGetWeatherData == null)
        {
            // The task itself decides between the device position and the saved one, so connection
            // failure starts it the same way success does.
            mShouldActionbarLoad = false;
            mGetWeatherData = new GetWeatherData();
            mGetWeatherData.execute();
        }
	}
    
	@Override
	public void onConnected(Bundle connectionHint) 
	{
		//Now get the weather data
        if(mGetWeatherData == null)
        {
            // The null check keeps a second connection callback from starting another task while
            // one is still running.
            mShouldActionbarLoad = false;
            mGetWeatherData = new GetWeatherData();
            mGetWeatherData.execute();
        }
	}
	
    @Override
    public void onDisconnected() {
    }
    
    /**
     * Runs on a background thread and writes to the fragment's mLocation, mForcast and
     * mCurrentDay. Its Boolean parameter is not read.
     */
    protected class GetWeatherData extends AsyncTask<Boolean, String, Void> 
    {
        @Override
        protected void onPreExecute()
        {
            mErrorLayout.setVisibility(View.GONE);
            mContentLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.VISIBLE);
            // The fragment shows the loading panel before the download starts, and sets the
            // action-bar indicator only when asked and not already shown.
            if(mShouldActionbarLoad && !mPullToRefreshLayout.isRefreshing())
                mPullToRefreshLayout.setRefreshing(true);
        }

        @Override
        protected void onProgressUpdate(String... values) 
        {
        	
        }
        
        @Override
        protected Void doInBackground(Boolean... force)
        {
	        //Get the address
	    	try
	    	{
	    		// getAdressFromLatLon stores the new coordinates before its lookup, so even when
	    		// it returns false, mLocation already holds the device position, and the lat check
	    		// only matters if that position is 0.
	    		if(!getAdressFromLatLon(mLocationClient.getLastLocation().getLatitude(), mLocationClient.getLastLocation().getLongitude()))
	    		{
	    			// A latitude of 0, the default read in onCreate when nothing was saved, is
	    			// treated as no location: the task ends without downloading, and refresh()
	    			// shows whatever the forecast already holds. Any exception while reading the
	    			// location falls back to this same check.
	    			if(mLocation.lat == 0)
	    				return null;
	    		}
	    	}
	    	catch (Exception e)
	    	{
	    		//Checking for Saved Adress
	    		if(mLocation.lat == 0)
					return null;
			}
	    	
            //Build up the data
            try 
            {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // WeatherParser matches elements by localName, which a parser that is not
                // namespace-aware may leave empty, so this setting is required.
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();        
                XMLReader xr = sp.getXMLReader();        
                URL sourceUrl = new URL(getWeatherFeedUrl());
                // The parser receives the fragment's own list and current-day object and fills
                // them directly, with no copy step afterwards.
                WeatherParser myXMLHandler = new WeatherParser(getActivity(), mForcast, mCurrentDay);
                xr.setContentHandler(myXMLHandler);        
                InputStream in = sourceUrl.openStream();
                // The finally block closes the stream even when parsing throws.
                try {
                    xr.parse(new InputSource(in));
                } finally {
                    in.close();
                }
            } 
            catch (Exception e) 
            {
                // Logging happens only in debug builds. Either way the task ends early, and
                // refresh() shows the error panel if the forecast was left empty.
                if(USMilitaryNews.DEBUG_LOGGING)
                    Log.e(TAG, e.getMessage(), e);
                return null;
            }
	    	
			// A screen left meanwhile has no activity to keep the refresh time with.
			Activity activity = getActivity();
			// The refresh time is recorded only after a successful parse.
			if(activity != null)
				PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("last_weather_refresh", System.currentTimeMillis()).commit();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) 
        {
           // A screen left meanwhile has no view to show the weather on.
           if(isAdded())
               refresh();
        }
    }
    
    /**
     * Get the address from the latitude and longitude
     * @param latitude
     * @param longitude
     * @return
     */
    public boolean getAdressFromLatLon(double latitude, double longitude)
    {
        // The coordinates are stored first, so a failed address lookup still leaves the new
        // position in mLocation for building the feed URL.
        boolean didWork = true;
        mLocation.lat = latitude;
        mLocation.lon = longitude;
        try
        {
            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
            List<Address> addresses;
            try 
            {
                // Asks for a single match; its address lines fill the address, city and country
                // below.
                addresses = geocoder.getFromLocation(
                        latitude,
                        longitude,
                        // Get just a single address.
                        1);
            } catch (IOException ioException) {
                // Catch network or other I/O problems.
                if(USMilitaryNews.DEBUG_LOGGING)
                	Log.e(TAG, ioException.getMessage(), ioException);
                // An I/O failure returns false before anything is written to preferences.
                return false;
            }

            mLocation.address = (addresses.get(0).getAddressLine(1));
            mLocation.city = (addresses.get(0).getAddressLine(1));
            mLocation.country = (addresses.get(0).getAddressLine(2));
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

            // The keys and string forms match what onCreate parses back; for example, lat 40.5 is
            // saved as "40.5".
            prefs.putString("lat", ""+mLocation.lat);
            prefs.putString("log", ""+mLocation.lon);
            prefs.putString("city", mLocation.city);
            prefs.putString("zip_code", mLocation.zipCode);
            prefs.putString("state", mLocation.state);
            prefs.putString("country", mLocation.country);
            prefs.putString("weather_adress", mLocation.address);

            prefs.commit();
        }
        catch (Exception e) 
        {
            // Any other exception while reading the result or saving it returns false; fields
            // already assigned stay in mLocation.
            didWork = false;
        }
        
        return didWork;
    }

    @Override
    public void onRefreshStarted(View view) 
    {
        // Marks this load as user-started and then connects. If the client is already connected or
        // connecting, no new task starts from here.
        mShouldActionbarLoad = true;
        if(!mLocationClient.isConnected() && !mLocationClient.isConnecting())
            mLocationClient.connect();
    }
}
