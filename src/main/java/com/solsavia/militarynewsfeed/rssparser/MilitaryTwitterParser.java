/*
 * Keeps a context, a department and the application's database handle; parseTwitter empties the
 * list it is given and asks for the device's date and time formats, so the list comes back empty.
 */
package com.solsavia.militarynewsfeed.rssparser;

import android.content.Context;
import android.text.format.DateFormat;

import com.solsavia.militarynewsfeed.USMilitaryNews;
import com.solsavia.militarynewsfeed.data.DatabaseHandler;
import com.solsavia.militarynewsfeed.rss.Department;
import com.solsavia.militarynewsfeed.rss.RssItem;
import com.solsavia.militarynewsfeed.rss.Source;

import java.util.ArrayList;

public class MilitaryTwitterParser {

	private Context mContext;
	private Department mDepartment;
	private DatabaseHandler mDatabase;
	
	public MilitaryTwitterParser(Context context, Department d) {
		
		mContext = context;
		mDepartment = d;
		// Throws ClassCastException unless the application object is USMilitaryNews.
		mDatabase = ((USMilitaryNews)context.getApplicationContext()).getDatabase();
		
	}
	
	public void parseTwitter(Source feed, ArrayList<RssItem> rssFeed) {
		
		rssFeed.clear();
		
		
		DateFormat.getDateFormat(mContext);
		DateFormat.getTimeFormat(mContext);
		
	}
	
}
