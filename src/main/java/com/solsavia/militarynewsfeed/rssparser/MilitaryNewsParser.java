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
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns RSS channel items into RssItem objects and fills the list passed to the
 * constructor, replacing its contents on each parse.
 */
public class MilitaryNewsParser extends DefaultHandler {
	
	private final String TAG = MilitaryNewsParser.class.getSimpleName();
	private boolean inItem = false;
	private boolean inChannel = false;
	private boolean inDescription = false;
	private boolean inTitle = false;
	private boolean inLink = false;
	private boolean inAuthor = false;
	private boolean inImageUrl = false;
	private boolean inPubDate = false;
	
	private RssItem currentItem;
	private ArrayList<RssItem> itemList = null;
	private SimpleDateFormat formater;
	private Source feed;
	
	private DateFormat datef;
	private DateFormat timef;
	
	private Department department;
	private DatabaseHandler mDatabase;
	
	public MilitaryNewsParser(Context context, ArrayList<RssItem> items, Source _feed, Department dep) {
		itemList = items;
		formater = new SimpleDateFormat(_feed.dateParser, Locale.US);
		feed = _feed;
		datef = android.text.format.DateFormat.getDateFormat(context);
		timef = android.text.format.DateFormat.getTimeFormat(context);
		department = dep;
		mDatabase = ((USMilitaryNews)context.getApplicationContext()).getDatabase();
	}

	@Override
	public void startDocument() throws SAXException {
		// The shared database must be open before endElement queries it for read and saved state.
		if(!mDatabase.isOpen()){
			mDatabase.open();
		}
	    // Clearing at document start means a reused list holds only this feed's items.
	    itemList.clear();
	    
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equals("channel")) { inChannel = true; }
	    else if (localName.equals("item") && inChannel) {
	    	inItem = true;
	    	currentItem = new RssItem();
	    	currentItem.department = feed.department;
	    	currentItem.source = feed.name + " - " + feed.link;
	    	
	    }
	    else if ((localName.equals("description") || localName.equals("summary") || localName.equals("subject")) && inChannel && inItem) { inDescription = true; }
	    else if (localName.equals("title") && inChannel && inItem) { inTitle = true; }
	    else if(localName.equals("link") && inChannel && inItem) { inLink = true; }
	    else if ((localName.equals("creator") || localName.equals("author") || localName.equals("publisher")) && inChannel && inItem) { inAuthor = true; }
	    else if(localName.equals("image") && inChannel && inItem) { inImageUrl = true; }
	    else if ((localName.equals("pubDate") || localName.equals("date")) && inChannel && inItem) { inPubDate = true; }
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals("channel")) { inChannel = false; }
	    else if (localName.equals("item") && inChannel) {
	    	
	    	// The department given to the parser overrides the feed department set when the item
	    	// started.
	    	currentItem.department = department.intDepartment;
	    	// the item id is the tail of its link
	    	int size = currentItem.link.length();
	    	// Both branches drop the last character of the link; a link shorter than 25 keeps all
	    	// but its last character, a longer one keeps the 24 characters before it. An empty
	    	// link gives an empty id.
	    	if(size < 25) {
	    		currentItem.id = currentItem.link.substring(0, Math.max(size-1, 0));
	    	} else {
	    		currentItem.id = currentItem.link.substring(size-25, size-1);
	    	}
	    	// Read and saved state are looked up by this id, so changing how it is cut from the
	    	// link would lose those marks for items already stored.
	    	currentItem.isRead = mDatabase.containsRead(currentItem.id);
	    	currentItem.isSaved = mDatabase.contains(currentItem);

	        itemList.add(currentItem);
	    	currentItem = null;
	    	inItem = false;
	    }
	    else if ((localName.equals("description") || localName.equals("summary") || localName.equals("subject")) && inChannel && inItem) { 
	    	currentItem.desc = replaceEscapeChars(currentItem.desc).trim();
	    	inDescription = false; 
	    }
	    else if (localName.equals("title") && inChannel && inItem) {
	    	
	    	// For parse type 0 the title is split on its last " - ": "Army wins - Jane Doe" gives
	    	// title "Army wins" and author "Jane Doe". A title with no " - " makes substring(0,
	    	// -1) throw, and the catch keeps the whole trimmed title.
	    	if (feed.parseType == USMilitaryNews.GOOGLE_NEWS) {
	    		// title has the form "title - author"
	    		try {
	    			String titleAndAuthor = replaceEscapeChars(currentItem.title).trim();
		    		currentItem.title = titleAndAuthor.substring(0, titleAndAuthor.lastIndexOf(" - "));
					currentItem.author = titleAndAuthor.substring(titleAndAuthor.lastIndexOf(" - ") + 3, titleAndAuthor.length());
				} catch (Exception e) {
					currentItem.title = replaceEscapeChars(currentItem.title).trim();
				}	  		
	    	}else {
	    		currentItem.title = replaceEscapeChars(currentItem.title).trim();
	    	}
	    	
	    	inTitle = false;
	    }
	    else if(localName.equals("link") && inChannel && inItem) { 

	    	inLink = false; 
	    }
	    else if ((localName.equals("creator") || localName.equals("author") || localName.equals("publisher")) && inChannel && inItem) { 

	    	inAuthor = false; 
	    }
	    else if (localName.equals("image") && inChannel && inItem) { 
	    	inImageUrl = false; 
	    }
	    else if ((localName.equals("pubDate") || localName.equals("date")) && inChannel && inItem) { 
	    	// Entities are replaced before parsing so the pattern from the feed sees plain text.
	    	currentItem.date = replaceEscapeChars(currentItem.date);
	    	try {
				currentItem.time = formater.parse(currentItem.date).getTime();
				// On success the raw date text is replaced by the device's short date and time
				// format for display.
				currentItem.date = datef.format(currentItem.time) + " " + timef.format(currentItem.time);
				currentItem.setTimeSence();
			} catch (Exception e) {
				// an unparseable date keeps its raw text
			}
	    	inPubDate = false; 
	    }


	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one text node into several chunks. Description and title chunks are joined
		// as they come and trimmed at their element's end; the other fields trim each chunk.
		String raw = new String(ch, start, length);
		String chars = raw.trim();
		      if(inDescription) { currentItem.desc = currentItem.desc + raw; }
		      else if(inTitle) { currentItem.title = currentItem.title + raw; }
		      else if(inLink) { currentItem.link = currentItem.link + chars; }
		      else if(inAuthor) { currentItem.author = currentItem.author + chars; }
		      else if(inImageUrl) { currentItem.imageUrl = currentItem.imageUrl + chars; }
		      else if(inPubDate) { currentItem.date = currentItem.date + chars; }
	}

	/**
	 * Replaces a fixed set of numeric character references with their characters. Each pattern is
	 * literal text for replaceAll since it holds no regex metacharacters; other references pass
	 * through unchanged.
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
