/*
 * A SAX handler that turns the weather feed's XML into the caller's forecast list and current-day
 * object, filling both in place. Boolean flags record which element is open: startElement raises a
 * flag only inside data and inside the matching current_condition or weather section, endElement
 * lowers it, and characters appends text to the field chosen by the raised flag. Each weather
 * element becomes one WeatherDay, added to the list when it closes. When data closes, the first
 * day is copied into the current-day object and removed, so the list keeps only the later days.
 */
package com.solsavia.militarynewsfeed.weather;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WeatherParser extends DefaultHandler
{
    /**
     * This is the caller's own list, so additions and removals here show up directly in the
     * fragment.
     */
    private ArrayList<WeatherDay> dayList = null;
    /**
     * Holds the day being built between the start and end of a weather element, and is null
     * outside one.
     */
    private WeatherDay currentItem;
    /**
     * The section flags (data, current_condition, weather) gate the field flags below: a field
     * flag is raised only while its section flag is set.
     */
    private boolean inCurrentCondition = false;
    private boolean inData = false;
    private boolean inWeather = false;
    /**
     * Field flags: characters() tests them in a fixed order and writes to the first one that is
     * raised.
     */
    private boolean inObserTime = false;
    private boolean inF = false;
    private boolean inC = false;
    private boolean inHumidity = false;
    private boolean inDate = false;
    private boolean inMaxC = false;
    private boolean inMaxF = false;
    private boolean inMinC = false;
    private boolean inMinF = false;
    private boolean inWindSpeedM = false;
    private boolean inWindSpeedK = false;
    private boolean inWindDir = false;
    private boolean inWinDirDegree= false;
    private boolean inWeatherCode= false;
    private boolean inWeatherIconUrl= false;
    private boolean inPrecipMM= false;
    private boolean inWeatherDesc= false;
    private boolean inPressure= false;
    private boolean inVisibility= false;
    private CurrentWeatherDay today;


    public WeatherParser(Context context, ArrayList<WeatherDay> days, CurrentWeatherDay day)
    { 
    	// Keeps references to the caller's objects rather than building new ones, so the results
    	// appear in them directly.
    	today = day;
        dayList = days;
    } 

    @Override 
    public void startDocument() throws SAXException 
    {       
        // Clears the caller's data before any element is read, so a parse that fails partway
        // leaves only what was read up to that point.
        dayList.clear();  
        today.clear();

    }
    @Override 
    public void startElement(String namespaceURI, String localName,  
              String qName, Attributes atts) throws SAXException {
        
        // The branches are tested in order and only the first match acts. A name is recognised
        // only when its enclosing section flags are set.
        if (localName.equals("data")) 
        { 
        	//We found our item start
        	this.inData  = true;
        } 
        //Current condition
        else if (localName.equals("current_condition") && inData) 
        { 
            // Current-condition fields match only between the current_condition tags, so the same
            // element names inside a weather element are not taken for today.
            this.inCurrentCondition  = true;
        } 
        else if (localName.equals("observation_time") && inData && inCurrentCondition)  
        {
        	this.inObserTime  = true;
        }
        else if (localName.equals("humidity") && inData && inCurrentCondition)  
        {
            this.inHumidity = true;
        }
        else if (localName.equals("visibility") && inData && inCurrentCondition)  
        {
            this.inVisibility = true;
        }
        else if (localName.equals("pressure") && inData && inCurrentCondition)  
        {
            this.inPressure = true;
        }
        else if (localName.equals("temp_C") && inData && inCurrentCondition) 
        { 
            this.inC = true; 
        } 
        else if (localName.equals("temp_F") && inData && inCurrentCondition) 
        { 
            this.inF = true; 
        } 
        //five day forcast
        else if (localName.equals("weather") && inData) 
        { 
            // A new WeatherDay is started for each weather element and collects that day's fields.
            this.inWeather  = true;  
            currentItem = new WeatherDay(); 
        } 
        else if (localName.equals("date") && inData && inWeather) 
        { 
            this.inDate = true; 
        } 
        else if (localName.equals("tempMaxC") && inData && inWeather) 
        { 
            this.inMaxC = true; 
        } 
        else if (localName.equals("tempMaxF") && inData && inWeather) 
        { 
            this.inMaxF = true; 
        } 
        else if (localName.equals("tempMinC") && inData && inWeather) 
        { 
            this.inMinC = true; 
        } 
        else if (localName.equals("tempMinF") && inData && inWeather) 
        { 
            this.inMinF = true; 
        } 
        else if (localName.equals("windspeedMiles") && inData && inWeather) 
        { 
            this.inWindSpeedM = true; 
        } 
        else if (localName.equals("windspeedKmph") && inData && inWeather) 
        { 
            this.inWindSpeedK = true; 
        } 
        else if (localName.equals("winddirection") && inData && inWeather) 
        { 
            this.inWindDir = true; 
        } 
        else if (localName.equals("winddirDegree") && inData && inWeather) 
        { 
            this.inWinDirDegree = true; 
        } 
        else if (localName.equals("weatherCode") && inData && inWeather) 
        { 
            this.inWeatherCode = true; 
        } 
        else if (localName.equals("weatherIconUrl") && inData && inWeather) 
        { 
            // The icon and description are read only inside weather elements; the current day gets
            // them from the first day, which is copied in when data closes.
            this.inWeatherIconUrl = true; 
        } 
        else if (localName.equals("weatherDesc") && inData && inWeather) 
        { 
            this.inWeatherDesc = true; 
        } 
        else if (localName.equals("precipMM") && inData && inWeather) 
        { 
            this.inPrecipMM = true;
        }
    } 

    @Override 
    public void endElement(String namespaceURI, String localName, String qName) 
        throws SAXException {
        if (localName.equals("data")) 
        { 
        	//We found our item end, the first day becomes today; a reply without days has none
            this.inData  = false;
            if(!dayList.isEmpty())
            {
                // Example: five weather elements parse into five days; the first is copied into
                // today and removed, leaving four in the list.
                today.copy(dayList.get(0));
                dayList.remove(0);
            }
        } 
        //Current condition
        else if (localName.equals("current_condition") && inData) 
        { 
            // Each closing tag lowers only the flag that its own opening tag raised, and uses the
            // same section conditions, so a stray closing tag outside its section changes nothing.
            this.inCurrentCondition  = false;
        } 
        else if (localName.equals("observation_time") && inData && inCurrentCondition)  
        {
            this.inObserTime  = false;
        }
        else if (localName.equals("humidity") && inData && inCurrentCondition)  
        {
            this.inHumidity = false;
        }
        else if (localName.equals("visibility") && inData && inCurrentCondition)  
        {
            this.inVisibility = false;
        }
        else if (localName.equals("pressure") && inData && inCurrentCondition)  
        {
            this.inPressure = false;
        }
        else if (localName.equals("temp_C") && inData && inCurrentCondition) 
        { 
            this.inC = false; 
        } 
        else if (localName.equals("temp_F") && inData && inCurrentCondition) 
        { 
            this.inF = false; 
        } 
        //five day forcast
        else if (localName.equals("weather") && inData) 
        { 
            this.inWeather  = false;  
            // Days are appended in feed order, so index 0 is the first day listed in the feed.
            dayList.add(currentItem);  
            currentItem = null; 
        } 
        else if (localName.equals("date") && inData && inWeather) 
        { 
            this.inDate = false; 
        } 
        else if (localName.equals("tempMaxC") && inData && inWeather) 
        { 
            this.inMaxC = false; 
        } 
        else if (localName.equals("tempMaxF") && inData && inWeather) 
        { 
            this.inMaxF = false; 
        } 
        else if (localName.equals("tempMinC") && inData && inWeather) 
        { 
            this.inMinC = false; 
        } 
        else if (localName.equals("tempMinF") && inData && inWeather) 
        { 
            this.inMinF = false; 
        } 
        else if (localName.equals("windspeedMiles") && inData && inWeather) 
        { 
            this.inWindSpeedM = false; 
        } 
        else if (localName.equals("windspeedKmph") && inData && inWeather) 
        { 
            this.inWindSpeedK = false; 
        } 
        else if (localName.equals("winddirection") && inData && inWeather) 
        { 
            this.inWindDir = false; 
        } 
        else if (localName.equals("winddirDegree") && inData && inWeather) 
        { 
            this.inWinDirDegree = false; 
        } 
        else if (localName.equals("weatherCode") && inData && inWeather) 
        { 
            this.inWeatherCode = false; 
        } 
        else if (localName.equals("weatherIconUrl") && inData && inWeather) 
        { 
            this.inWeatherIconUrl = false; 
        } 
        else if (localName.equals("weatherDesc") && inData && inWeather) 
        { 
            this.inWeatherDesc = false; 
        } 
        else if (localName.equals("precipMM") && inData && inWeather) 
        { 
            this.inPrecipMM = false;
        }
    } 
    @Override
    public void characters(char ch[], int start, int length) throws SAXException { 
        // SAX may split one text node across several calls, so each piece is trimmed and appended;
        // for example, humidity arriving as "7" and then "2" gives "72". Whitespace between
        // elements trims to an empty string and adds nothing.
        String chars = (new String(ch, start, length)).trim(); 
        // Forecast fields are checked first; current-condition text is read only when no weather
        // element is open.
        if (this.inWeather) 
        {
            if (this.inDate) currentItem.date = currentItem.date + chars; 
            else if (this.inMaxC) currentItem.highTempC = currentItem.highTempC + chars;
            else if (this.inMaxF) currentItem.highTempF = currentItem.highTempF + chars;
            else if (this.inMinC) currentItem.lowTempC = currentItem.lowTempC + chars;
            else if (this.inMinF) currentItem.lowTempF = currentItem.lowTempF + chars;
            else if (this.inWindSpeedM) currentItem.windSpeedM = currentItem.windSpeedM + chars;
            else if (this.inWindSpeedK) currentItem.windspeedK = currentItem.windspeedK + chars;
            else if (this.inWindDir) currentItem.windDirection = currentItem.windDirection + chars;
            else if (this.inWinDirDegree) currentItem.winddirDegree = currentItem.winddirDegree + chars;
            else if (this.inWeatherCode) currentItem.weatherCode = currentItem.weatherCode + chars;
            else if (this.inWeatherIconUrl) currentItem.weatherIconUrl = currentItem.weatherIconUrl + chars;
            else if (this.inPrecipMM) currentItem.precipMM = currentItem.precipMM + chars;
            else if (this.inWeatherDesc) currentItem.desc = currentItem.desc + chars;
        }
        else
        {
            // Text inside current_condition but outside the six captured elements is ignored.
            if(this.inCurrentCondition)
            {
                if (this.inObserTime) today.observeTime = today.observeTime + chars;
                else if (this.inHumidity) today.humidity = today.humidity + chars;
                else if (this.inPressure) today.pressure = today.pressure + chars;
                else if (this.inVisibility) today.visibility = today.visibility + chars;
                else if (this.inC) today.tempC = today.tempC + chars;
                else if (this.inF) today.tempF = today.tempF + chars;
            }
        }
    }
}
