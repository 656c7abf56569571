/*
 * Turns an Atom feed of video entries into RssItem objects as a SAX handler. startDocument opens
 * the shared database if needed and empties the caller's list. startElement raises a flag for the
 * text field being read, starts a new item at each entry inside feed, and takes the link and
 * thumbnail straight from attributes. characters appends text to whichever field's flag is up, and
 * endElement cleans that field. When an entry closes, it gets an id, its read and saved state and
 * the department, and is added to the list.
 */
package com.solsavia.militarynewsfeed.rssparser;

import android.content.Context;

import com.solsavia.militarynewsfeed.USMilitaryNews;
import com.solsavia.militarynewsfeed.data.DatabaseHandler;
import com.solsavia.militarynewsfeed.rss.Department;
import com.solsavia.militarynewsfeed.rss.RssItem;
import com.solsavia.militarynewsfeed.rss.Source;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MilitaryYoutubeParser extends DefaultHandler {
	
	private final String TAG = MilitaryYoutubeParser.class.getSimpleName();
	private boolean inEntry = false;
	private boolean inFeed = false;
	private boolean inDescription = false;
	private boolean inTitle = false;
	private boolean inAuthor = false;
	private boolean inName = false;
	private boolean inPubDate = false;
	
	private RssItem currentItem;
	/**
	 * The caller's list, filled in place and cleared at the start of each document.
	 */
	private ArrayList<RssItem> itemList = null;
	private SimpleDateFormat formater;
	private Source feed;
	
	private DateFormat datef;
	private DateFormat timef;
	/**
	 * Reused by the fallback date parse; fields it does not set, such as milliseconds, keep the
	 * values from when the handler was built.
	 */
	private GregorianCalendar calendar;
	private Department mDepartment;
	private DatabaseHandler mDatabase;
	
	public MilitaryYoutubeParser(Context context, ArrayList<RssItem> items, Source _feed, Department d) {
		itemList = items;
		formater = new SimpleDateFormat(_feed.dateParser, Locale.US);
		feed = _feed;
		datef = android.text.format.DateFormat.getDateFormat(context);
		timef = android.text.format.DateFormat.getTimeFormat(context);
		calendar = new GregorianCalendar();
		mDepartment = d;
		// Throws ClassCastException unless the application object is USMilitaryNews.
		mDatabase = ((USMilitaryNews)context.getApplicationContext()).getDatabase();
	}

	@Override
	public void startDocument() throws SAXException {
		// Opened here, before any entry ends, because endElement queries it for each item.
		if(!mDatabase.isOpen()){
			mDatabase.open();
		}
	    itemList.clear();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equals("feed")) { inFeed = true; }
	    else if (localName.equals("entry") && inFeed) {
	    	inEntry = true;
	    	currentItem = new RssItem();
	    	// A placeholder: endElement replaces it with mDepartment's value when the entry
	    	// closes.
	    	currentItem.department = feed.department;
	    	currentItem.source = feed.name + " - " + feed.link;
	    	
	    }
	    else if (localName.equals("content") && inFeed && inEntry) {
	    	// Only "text" content and titles are captured; one without a type is skipped.
	    	if("text".equals(attributes.getValue("type"))) {
	    		inDescription = true; 
	    	}
	    }
	    else if (localName.equals("title") && inFeed && inEntry) {
	    	if("text".equals(attributes.getValue("type"))) {
	    		inTitle = true;
	    	}
	    }
	    else if(localName.equals("link") && inFeed && inEntry) { 
	    	// The entry link comes from the href attribute of the "alternate" link; a link element
	    	// without rel is skipped.
	    	if("alternate".equals(attributes.getValue("rel"))) {
	    		// If an entry has several alternate links, the last one wins.
	    		currentItem.link = attributes.getValue("href");	    		
	    	}

	    }
	    else if (localName.equals("author") && inFeed && inEntry) { inAuthor = true; }
	    else if(localName.equals("thumbnail") && inFeed && inEntry) { 
	    	// Only a thumbnail with height "90" is kept; with several such thumbnails the last
	    	// wins, and with none imageUrl keeps its default.
	    	if("90".equals(attributes.getValue("height"))) {	    		
		    	currentItem.imageUrl = attributes.getValue("url");
	    	}
	    }
	    else if ((localName.equals("published")) && inFeed && inEntry) { inPubDate = true; }
	    else if (localName.equals("name") && inFeed && inEntry && inAuthor) { inName = true; }
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals("feed")) { inFeed = false; }
	    else if (localName.equals("entry") && inFeed) {
	    		// The id joins title and link with no separator, e.g. title "Drill" and link
	    		// "v/abc" give "Drillv/abc", so two entries with the same title and link share
	    		// read and saved state.
	    		currentItem.id = currentItem.title + currentItem.link;
	        	currentItem.isRead = mDatabase.containsRead(currentItem.id);
	    		currentItem.isSaved = mDatabase.contains(currentItem);
	    	currentItem.department = mDepartment.intDepartment;
	        itemList.add(currentItem);
	    	currentItem = null;
	    	inEntry = false;
	    }
	    else if (localName.equals("content") && inFeed && inEntry) { 
	    	// The joined chunks are cleaned and trimmed once, here, rather than per chunk.
	    	currentItem.desc = replaceEscapeChars(currentItem.desc).trim();
	    	inDescription = false; 
	    }
	    else if (localName.equals("title") && inFeed && inEntry) {
	    	currentItem.title = replaceEscapeChars(currentItem.title).trim();
	    	inTitle = false;
	    }
	    else if (localName.equals("author") && inFeed && inEntry) {  

	    	inAuthor = false; 
	    }
	    else if (localName.equals("name") && inFeed && inEntry && inAuthor) {  

	    	inName = false; 
	    }	    
	    else if ((localName.equals("published")) && inFeed && inEntry) { 
	    	// The raw text is first tried against the source's own pattern.
	    	currentItem.date = replaceEscapeChars(currentItem.date);

	    	try {
				currentItem.time = formater.parse(currentItem.date).getTime();
				currentItem.date = datef.format(currentItem.time) + " " + timef.format(currentItem.time);
				currentItem.setTimeSence();
			} catch (Exception e) {
				// fall back to reading the date fields by position
				try {
					// Reads fields by position, assuming a yyyy-MM-dd date and an HH:mm:ss time
					// around the first colon; with a four-digit year firstDash is 4, so month
					// comes from indices 5–6 and day from 8–9.
					String date = currentItem.date;
					int firstDash = date.indexOf("-");
					int colon = date.indexOf(":");
					
					calendar.set(Calendar.YEAR, Integer.parseInt(date.substring(0, firstDash)));
					
					// Calendar months count from zero, so a text month of 03 is stored as 2.
					calendar.set(Calendar.MONTH, Integer.parseInt(date.substring(firstDash + 1, firstDash + 3)) - 1);
					calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(firstDash + 4, firstDash + 6)));
					
					// With no colon, colon is -1 and substring throws, which lands in the inner
					// catch.
					calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(date.substring(colon - 2, colon)));
					calendar.set(Calendar.MINUTE, Integer.parseInt(date.substring(colon + 1, colon + 3)));
					
					calendar.set(Calendar.SECOND, Integer.parseInt(date.substring(colon + 4, colon + 6)));
					
					// Any zone suffix in the text is ignored; the fields are read in the device's
					// default time zone.
					currentItem.time = calendar.getTimeInMillis();
					currentItem.date = datef.format(currentItem.time) + " " + timef.format(currentItem.time);
					currentItem.setTimeSence();
				} catch (Exception e2) {
					// an unparseable date keeps its raw text
				}
				
			}
	    	
	    	inPubDate = false; 
	    }


	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Description and title chunks are joined as they come and trimmed at their element's end,
		// so text split across characters calls keeps its spaces; the other fields trim each chunk.
		String raw = new String(ch, start, length);
		String chars = raw.trim();
		      // Only the first raised flag gets the text; name text is added only while inside
		      // author, since inName is set only then.
		      if(inDescription) { currentItem.desc = currentItem.desc + raw; }
		      else if(inTitle) { currentItem.title = currentItem.title + raw; }
		      else if(inName) { currentItem.author = currentItem.author + chars; }
		      else if(inPubDate) { currentItem.date = currentItem.date + chars; }
	}

	/**
	 * Turns numeric character references left in the text into their characters; a null argument
	 * throws NullPointerException.
	 */
	public static String replaceEscapeChars(String string) {
		return string.replaceAll("&#8218;", "\u201a") 			// single low-9 quotation mark
				.replaceAll("&#8217;", "\u2019")			// right single quotation mark
				.replaceAll("&#8212;", "\u2014")			// em dash
				.replaceAll("&#8211;", "\u2013")			// en dash
				.replaceAll("&#8216;", "\u2018")			// left single quotation mark
				.replaceAll("&#8240;", "\u2030")			// per mille sign
				.replaceAll("&#8364;", "\u20ac")			// euro sign
				.replaceAll("&#8230;", "\u2026")			// horizontal ellipsis
				.replaceAll("&#8226;", "\u2022")			// bullet
				.replaceAll("&#8222;", "\u201e")			// double low-9 quotation mark
				.replaceAll("&#8221;", "\u201d")			// right double quotation mark
				.replaceAll("&#8220;", "\u201c")			// left double quotation mark
				.replaceAll("&#59;", ";");	// semicolon
	}

}
