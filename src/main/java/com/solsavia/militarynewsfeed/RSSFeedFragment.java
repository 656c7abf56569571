/*
 * Shows one feed source's articles in a list, fetches and parses them off the UI thread, and
 * stores read and saved marks in a database. GetRssItems picks a parser from the source's parse
 * type and fills a list in the background. Its onPostExecute passes the result to refresh(), which
 * chooses the error or content layout and pushes a copy into EfficientAdapter. Clicks, long
 * clicks, popup or dialog actions and the multi-select action mode all change flags on mRssItems,
 * call refresh(), and start small AsyncTasks that write the change. mGetRssItems marks a load in
 * flight: it is set when a fetch starts and cleared by refresh().
 */
package com.solsavia.militarynewsfeed;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavia.militarynewsfeed.data.DatabaseHandler;
import com.solsavia.militarynewsfeed.lazylist.ImageLoader;
import com.solsavia.militarynewsfeed.rss.Department;
import com.solsavia.militarynewsfeed.rss.ReadItem;
import com.solsavia.militarynewsfeed.rss.RssItem;
import com.solsavia.militarynewsfeed.rss.Source;
import com.solsavia.militarynewsfeed.rssparser.MilitaryNewsParser;
import com.solsavia.militarynewsfeed.rssparser.MilitaryTwitterParser;
import com.solsavia.militarynewsfeed.rssparser.MilitaryYoutubeParser;
import com.cocosw.undobar.UndoBarController;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * The pull-to-refresh listener lets a pull on any child of the layout call onRefreshStarted; the
 * undo-bar callbacks satisfy the second interface.
 */
public class RSSFeedFragment extends Fragment implements OnRefreshListener,
		UndoBarController.AdvancedUndoListener {

	private static final String TAG = RSSFeedFragment.class.getSimpleName();

	private LinearLayout mContentLayout;
	/**
	 * Non-null only between starting a fetch and the next refresh(). onSaveInstanceState stores it
	 * as "was_loading", and onRefreshStarted and checkForSavedRemoved check it before acting.
	 */
	private GetRssItems mGetRssItems;
	private LinearLayout mLoadingLayout;
	private LinearLayout mErrorLayout;
	/**
	 * True only for loads started by the pull gesture, so onPreExecute shows the pull indicator;
	 * the first load and setNew loads set it false.
	 */
	private boolean mShouldActionbarLoad;

	private Source mSource;
	private Department mDepartment;

	private EfficientAdapter mAdapter;
	private ListView mListView;
	private ActionMode mActionMode;
	private TextView mErrorText;
	private ImageView mErrorImage;

	/**
	 * Null means the last fetch threw, and empty means it returned nothing; refresh() shows the
	 * error layout for both. List positions match adapter positions because refresh() copies the
	 * whole list.
	 */
	private ArrayList<RssItem> mRssItems;

	private ImageLoader mImageLoader;

	private PullToRefreshLayout mPullToRefreshLayout;

	/**
	 * Each write task runs on a background thread, opens this handler if it is closed and closes
	 * it when done.
	 */
	public DatabaseHandler mRssItemDatabase;

	public static RSSFeedFragment newInstance(Source source,
			Department department) {
		// The keys "data" and "department" must match the ones onCreate reads back from the
		// arguments.
		RSSFeedFragment sFragment = new RSSFeedFragment();
		Bundle args = new Bundle();

		args.putParcelable("data", source);
		args.putParcelable("department", department);

		sFragment.setArguments(args);

		return sFragment;
	}

	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Arguments are read only while the field is still null, so a source already assigned
		// through setNew on this instance is kept.
		if (mSource == null) {
			mSource = getArguments().getParcelable("data");
		}
		// The hosting activity's application must be a USMilitaryNews, or this cast throws
		// ClassCastException; the image loader and database come from that shared object.
		mImageLoader = ((USMilitaryNews) this.getActivity().getApplication())
				.getImageLoader();
		if (mDepartment == null) {
			mDepartment = getArguments().getParcelable("department");
		}
		mRssItemDatabase = ((USMilitaryNews) getActivity().getApplication())
				.getDatabase();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreateView, so mListView is already bound here.
		mAdapter = new EfficientAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Outside action mode a tap opens the article. Inside it, a tap toggles the item's
				// check and updates the mode title; reaching zero checked items finishes the mode.
				if (mActionMode == null)
					openArticleInBrowser(position);
				else {
					mRssItems.get(position).checked = !mRssItems.get(position).checked;

					refresh();
					onStartActionMode(getCheckedCount());
				}
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View child,
					int position, long id) {
				// A long click always toggles the check, which is how action mode first starts.
				// Returning true consumes the event, so the plain click handler does not also run.
				mRssItems.get(position).checked = !mRssItems.get(position).checked;
				refresh();
				onStartActionMode(getCheckedCount());
				return true;
			}
		});

		ActionBarPullToRefresh.from(getActivity())
				.allChildrenArePullable()
				.listener(this)
				.setup(mPullToRefreshLayout);

		// A fresh start, or a state saved while a fetch was running, loads again. The old task's
		// result is dropped by the isAdded() check in onPostExecute, so without this the list
		// would stay on the loading layout.
		if (savedInstanceState == null
				|| savedInstanceState.getBoolean("was_loading")) {
			mShouldActionbarLoad = false;
			mGetRssItems = new GetRssItems();
			mGetRssItems.execute();
		} else {
			// Otherwise the saved list is restored, and action mode is reopened with the count of
			// checked items in that list.
			mRssItems = savedInstanceState.getParcelableArrayList("rssItems");

			if (savedInstanceState.getBoolean("actions"))
				onStartActionMode(getCheckedCount());
			refresh();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		UndoBarController.clear(getActivity());
	}

	/**
	 * Stops at the first checked item; mRssItems must be non-null.
	 */
	public boolean isOneChecked() {
		for (int i = 0; i < mRssItems.size(); i++) {
			if (mRssItems.get(i).checked)
				return true;
		}
		return false;
	}

	/**
	 * Counts checked items in one pass; the result feeds the action-mode title.
	 */
	public int getCheckedCount() {
		int count = 0;
		for (int i = 0; i < mRssItems.size(); i++) {
			if (mRssItems.get(i).checked)
				count++;
		}
		return count;
	}

	/**
	 * Only true starts or retitles action mode. onDestroyActionMode depends on false leaving the
	 * mode alone, since it calls this while the mode is ending.
	 */
	public void selectAll(boolean v) {
		for (int i = 0; i < mRssItems.size(); i++) {
			mRssItems.get(i).checked = v;
		}
		refresh();
		if (v) {
			onStartActionMode(mRssItems.size());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.rss_feed_layout, container, false);
		mListView = (ListView) v.findViewById(R.id.rss_list);

		mErrorText = (TextView) v.findViewById(R.id.error_text);
		mErrorLayout = (LinearLayout) v.findViewById(R.id.error_container);
		mContentLayout = (LinearLayout) v.findViewById(R.id.content_container);
		mLoadingLayout = (LinearLayout) v.findViewById(R.id.loading_container);
		mErrorImage = (ImageView) v.findViewById(R.id.error_image);

		mPullToRefreshLayout = (PullToRefreshLayout) v
				.findViewById(R.id.ptr_layout);

		return v;
	}

	/**
	 * Switches this fragment to another source in place. AsyncTask.cancel keeps the old task's
	 * onPostExecute from running, so its result cannot overwrite the new one. Finishing action
	 * mode clears the checks through onDestroyActionMode.
	 */
	public void setNew(Source source, Department department) {
		mSource = source;
		mDepartment = department;

		mShouldActionbarLoad = false;

		if (mGetRssItems != null)
			mGetRssItems.cancel(true);
		if (mActionMode != null)
			mActionMode.finish();

		mGetRssItems = new GetRssItems();
		mGetRssItems.execute();
	}

	public void checkForSavedRemoved() {
		// Acts only when no fetch is running, items exist and the application reports pending
		// removals. For example, with pending ids ["a"], an item whose id equals "a" loses its
		// saved star on refresh(). The id list is then cleared so the same removals are not
		// applied twice.
		if (mGetRssItems == null && mRssItems != null && !mRssItems.isEmpty()
				&& ((USMilitaryNews) this.getActivity().getApplication()).getRefresh()) {
			ArrayList<String> ids = ((USMilitaryNews) this.getActivity().getApplication()).getRefreshIds();
			for (int i = 0; i < mRssItems.size(); i++) {
				for (int j = 0; j < ids.size(); j++) {
					if (mRssItems.get(i).id.equals(ids.get(j)))
						mRssItems.get(i).isSaved = false;
				}
			}

			((USMilitaryNews) this.getActivity().getApplication()).clearRemoveIds();
			refresh();
		}
	}

	/**
	 * The three values written here are the ones onActivityCreated reads to decide between a
	 * reload and a restore.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList("rssItems", mRssItems);
		outState.putBoolean("actions", mActionMode != null);
		outState.putBoolean("was_loading", mGetRssItems != null);
		super.onSaveInstanceState(outState);
	}

	private class GetRssItems extends
			AsyncTask<Void, Integer, ArrayList<RssItem>> {

		@Override
		protected ArrayList<RssItem> doInBackground(Void... params) {
			ArrayList<RssItem> list = new ArrayList<RssItem>();
			try {
				// Twitter sources skip SAX entirely; the parser fills the list directly and the
				// method returns it as is.
				if (mSource.parseType == USMilitaryNews.TWITTER) {
					MilitaryTwitterParser twitterParser = new MilitaryTwitterParser(
							getActivity(), mDepartment);
					twitterParser.parseTwitter(mSource, list);

					return list;
				}

				SAXParserFactory spf = SAXParserFactory.newInstance();
				// Namespace awareness is turned on before the parser is built, so the handler
				// receives namespace URIs with element names.
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// External entity resolution is turned off. A reader that lacks these features
				// throws SAXException, which is ignored so parsing still goes ahead.
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					// reader does not support these features
				}
				URL sourceUrl = new URL(mSource.link);

				DefaultHandler myXMLHandler;
				// YouTube sources get their own handler, and every other parse type uses the
				// general news handler. Both append parsed items into list.
				switch (mSource.parseType) {
				case USMilitaryNews.YOUTUBE:
					myXMLHandler = new MilitaryYoutubeParser(getActivity(),
							list, mSource, mDepartment);
					break;
				default:
					myXMLHandler = new MilitaryNewsParser(getActivity(), list,
							mSource, mDepartment);
					break;
				}

				xr.setContentHandler(myXMLHandler);
				InputStream in = sourceUrl.openStream();
				// The finally block closes the stream whether parse succeeds or throws.
				try {
					xr.parse(new InputSource(in));
				} finally {
					in.close();
				}
			} catch (Exception e) {
				// Any failure in fetching or parsing yields null, which refresh() turns into the
				// error layout.
				list = null;
				if (USMilitaryNews.DEBUG_LOGGING)
					Log.e(TAG, e.getMessage(), e);
			}
			return list;
		}

		/**
		 * Runs on the UI thread before doInBackground. It hides the error and content layouts and
		 * shows the loading layout until refresh() replaces it.
		 */
		protected void onPreExecute() {
			if (mShouldActionbarLoad)
				mPullToRefreshLayout.setRefreshing(true);

			mErrorLayout.setVisibility(View.GONE);
			mContentLayout.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.VISIBLE);

		}

		@Override
		protected void onPostExecute(ArrayList<RssItem> items) {
			// A fragment that left its activity meanwhile has nothing to show the items on; its
			// successor fetches again.
			if (!isAdded())
				return;
			// mRssItems gets its own list object, so later additions or removals do not affect the
			// list the task built.
			if (items != null)
				mRssItems = (ArrayList<RssItem>) items.clone();
			else
				mRssItems = null;
			refresh();
		}
	}

	private void openArticleInBrowser(int index) {
		// The link "no_twitter_link" marks an item with no web address, so a toast is shown
		// instead of starting a view intent.
		if (mRssItems.get(index).link.equals("no_twitter_link"))
			Toast.makeText(getActivity(),
					getString(R.string.no_twitter_link_error),
					Toast.LENGTH_SHORT).show();
		else {
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
					.parse(mRssItems.get(index).link)));

			// An article is marked read and stored only the first time it is opened; the ReadItem
			// holds the item's id and its source.
			if (!mRssItems.get(index).isRead) {
				mRssItems.get(index).isRead = true;
				refresh();
				ReadItem r = new ReadItem();
				r.id = mRssItems.get(index).id;
				r.sourceLink = mRssItems.get(index).source;
				new AddReadItem().execute(r);
			}
		}
	}

	/**
	 * Maps a row of the pre-ICS dialog to the popup menu ids, so the order of R.array.actions_read
	 * must follow cases 0 to 4. Any other index gives -1, which matches no case in
	 * onActionClicked, so nothing happens.
	 */
	public int getIdForActionDialog(int index) {
		int i = -1;
		switch (index) {
		case 0:
			i = R.id.action_share_article;
			break;
		case 1:
			i = R.id.action_open_article;
			break;
		case 2:
			i = R.id.action_save_article;
			break;
		case 3:
			i = R.id.action_mark_as_read;
			break;
		case 4:
			i = R.id.action_more_info;
			break;
		default:
			break;
		}
		return i;
	}

	public void showActions(View v, final int position) {
		// Devices at ICS or later get a PopupMenu anchored to the row's action icon; older ones
		// get a list dialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			showPopupMenu(v, position);
		} else
			showActionsDialog(position);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void showPopupMenu(View v, final int position) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), v);

		MenuInflater menuInflater = popupMenu.getMenuInflater();
		menuInflater.inflate(R.menu.main_action_menu, popupMenu.getMenu());

		// Titles are flipped to match the item's current state, for example "mark as unread" when
		// isRead is true. The dialog path shows fixed strings instead.
		popupMenu
				.getMenu()
				.findItem(R.id.action_mark_as_read)
				.setTitle(
						mRssItems.get(position).isRead ? getString(R.string.action_mark_as_unread)
								: getString(R.string.action_mark_as_read));

		popupMenu.getMenu().findItem(R.id.action_save_article)
				.setTitle(mRssItems.get(position).isSaved ? getString(R.string.delete_article)
						: getString(R.string.save_article));

		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					public boolean onMenuItemClick(MenuItem item) {
						return onActionClicked(item.getItemId(), position);
					}

				});
		popupMenu.show();
	}

	public void showActionsDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		String[] items = getResources().getStringArray(R.array.actions_read);

		String title = getString(R.string.app_name);
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onActionClicked(getIdForActionDialog(which), position);
			}
		}).show();
	}

	/**
	 * Handles actions from both the popup and the dialog. It always returns true, so the popup
	 * treats every click as handled.
	 */
	public boolean onActionClicked(int id, int pos) {
		switch (id) {
		case R.id.action_share_article:
			String message = "";
			String summary, readMore;
			// "none" is the placeholder for a missing description. The message is "title | date",
			// then a blank line and the description if present, then the read-more line and link
			// unless the link is "no_twitter_link".
			if (mRssItems.get(pos).desc.equals("none"))
				summary = "";
			else
				summary = "\n\n" + mRssItems.get(pos).desc;

			if (mRssItems.get(pos).link.equals("no_twitter_link"))
				readMore = "";
			else
				readMore = "\n\n" + getString(R.string.read_more_at) + ": "
						+ mRssItems.get(pos).link;

			message += mRssItems.get(pos).title + " | "
					+ mRssItems.get(pos).date + summary + readMore;

			// When the support_development preference is on (it defaults to true), a fixed footer
			// is added to the shared text.
			if (PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getBoolean("support_development", true))
				message += "\n\n\n\n\nThis article was found using the US Military News Android App by Example Apps:\nhttps://market.android.com/details?id=com.solsavia.militarynewsfeed&feature=search_result";
			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.putExtra(Intent.EXTRA_TEXT, message);
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

			intent.setType("text/plain");
			startActivity(Intent.createChooser(intent, "Share via..."));
			break;
		case R.id.action_open_article:
			openArticleInBrowser(pos);
			break;
		case R.id.action_save_article:
			// The flag is flipped first, and its new value chooses between adding and deleting the
			// stored copy.
			mRssItems.get(pos).isSaved = !mRssItems.get(pos).isSaved;
			if (mRssItems.get(pos).isSaved)
				new AddSavedRssItem().execute(mRssItems.get(pos));
			else
				new DeleteSavedRssItem().execute(mRssItems.get(pos));
			refresh();
			break;
		case R.id.action_mark_as_read:
			// Toggles read state. ReadItem carries the id and source for an insert, while the
			// delete only uses the id.
			mRssItems.get(pos).isRead = !mRssItems.get(pos).isRead;
			ReadItem r = new ReadItem();
			r.id = mRssItems.get(pos).id;
			r.sourceLink = mRssItems.get(pos).source;
			if (mRssItems.get(pos).isRead)
				new AddReadItem().execute(r);
			else
				new DeleteReadItem().execute(r);
			refresh();
			break;
		case R.id.action_more_info:
			// Shows the item's own info view in a dialog; the OK listener does nothing, and the
			// click just closes the dialog.
			new AlertDialog.Builder(getActivity())
					.setView(mRssItems.get(pos).makeMoreInfoLayout(
							getActivity()))
					.setIcon(android.R.drawable.ic_menu_info_details)
					.setTitle(R.string.more_info)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create().show();
			break;
		}
		return true;
	}

	/**
	 * Binds rows from its own copy of the item list and reuses row views through ViewHolder. Its
	 * positions match mRssItems because refresh() copies the whole list.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<RssItem> mAdapterItems;

		private boolean loadImages, useRead;
		private Context mContext;

		/**
		 * Preferences are read here and again in setItems, so a changed image or read setting
		 * takes effect on the next refresh() without recreating the adapter.
		 */
		public EfficientAdapter(Context _context) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			loadImages = prefs.getBoolean("load_images", true);
			useRead = prefs.getBoolean("use_read", true);

			mInflater = LayoutInflater.from(_context);
			mContext = _context;

			mAdapterItems = new ArrayList<RssItem>();
		}

		public void setItems(ArrayList<RssItem> list) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			loadImages = prefs.getBoolean("load_images", true);
			useRead = prefs.getBoolean("use_read", true);

			// ArrayList.clone makes a shallow copy, so both lists share the same RssItem objects.
			// Flag changes are visible here, but rows are only redrawn after notifyDataSetChanged.
			mAdapterItems = (ArrayList<RssItem>) list.clone();
		}

		public int getCount() {
			// No items are reported while the list is null.
			return mAdapterItems == null ? 0 : mAdapterItems.size();
		}

		public Object getItem(int position) {
			// Returns the position rather than the item; callers look items up in mRssItems by
			// position instead.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// A recycled row keeps its holder in the view tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				convertView = mInflater
						.inflate(R.layout.rss_article_list_item, null);
				holder = new ViewHolder();

				holder.favIndic = (ImageView) convertView
						.findViewById(R.id.fav_indicator);
				holder.background = (LinearLayout) convertView;
				holder.titleDisplay = (TextView) convertView
						.findViewById(R.id.article_title_display);
				holder.articleImage = (ImageView) convertView
						.findViewById(R.id.article_image_display);
				holder.dateDisplay = (TextView) convertView
						.findViewById(R.id.article_date_display);
				holder.pop = (ImageView) convertView
						.findViewById(R.id.actions);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each visual property is set in both branches because a recycled row still shows the
			// previous item's checked, saved, image and read state.
			if (mAdapterItems.get(position).checked)
				holder.background
						.setBackgroundResource(R.drawable.app_list_item_background_checked);
			else
				holder.background
						.setBackgroundResource(R.drawable.light_rss_article_item_background);

			holder.titleDisplay.setText(mAdapterItems.get(position).title);
			// The date "none" shows a fixed "Date unavailable"; otherwise the date is followed by
			// the item's timeSence text.
			holder.dateDisplay
					.setText(mAdapterItems.get(position).date
							.equals("none") ? "Date unavailable"
							: (mAdapterItems.get(position).date + " " + mAdapterItems
									.get(position).timeSence));

			if (mAdapterItems.get(position).isSaved) {
				holder.favIndic.setVisibility(View.VISIBLE);
				holder.favIndic.setImageResource(R.drawable.ic_action_purchased);
			} else
				holder.favIndic.setVisibility(View.GONE);

			// The image is shown only when the load_images setting is on and the item has a
			// non-empty image URL.
			if (loadImages && !mAdapterItems.get(position).imageUrl.equals("")) {
				holder.articleImage.setVisibility(View.VISIBLE);
				mImageLoader.DisplayImage(mAdapterItems.get(position).imageUrl,
						holder.articleImage);
			} else {
				holder.articleImage.setVisibility(View.GONE);
			}

			// Read items get strike-through on title and date and a tint on the image when the
			// use_read setting is on. NoSuchMethodError is caught so a platform without that
			// method leaves the image untinted.
			if (useRead && mAdapterItems.get(position).isRead) {
				holder.titleDisplay.setPaintFlags(holder.titleDisplay
						.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.dateDisplay.setPaintFlags(holder.dateDisplay
						.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				try {
					holder.articleImage.setColorFilter(mContext.getResources()
							.getColor(R.color.image_tint),
							PorterDuff.Mode.SRC_ATOP);
				} catch (NoSuchMethodError e) {

				}
				holder.titleDisplay.setPaintFlags(holder.titleDisplay
						.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.dateDisplay.setPaintFlags(holder.dateDisplay
						.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				// Resetting the flags to anti-alias only removes any strike-through left on a
				// recycled row.
				holder.titleDisplay.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
				holder.dateDisplay.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
				holder.articleImage.setColorFilter(null);
			}

			// A new listener is set on every bind so it captures this row's current position, not
			// the one the recycled view last showed.
			holder.pop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showActions(v, position);
				}
			});

			return convertView;
		}

		class ViewHolder {
			TextView titleDisplay;
			ImageView pop;
			ImageView articleImage;
			LinearLayout background;
			ImageView favIndic;
			TextView dateDisplay;
		}
	}

	/**
	 * This is where every fetch ends, so it clears the in-flight marker first. An empty list and a
	 * null list both show the same fetch error; otherwise the adapter gets a fresh copy and the
	 * content layout is shown.
	 */
	public void refresh() {
		mGetRssItems = null;
		if (mRssItems != null && mRssItems.isEmpty()) {
			mErrorLayout.setVisibility(View.VISIBLE);
			mContentLayout.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.GONE);
			mErrorText.setText(getString(R.string.unalbe_to_fetch_rss));
			mErrorImage.setImageResource(R.drawable.ic_error);
		} else if (mRssItems == null) {
			mErrorLayout.setVisibility(View.VISIBLE);
			mContentLayout.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.GONE);
			mErrorText.setText(getString(R.string.unalbe_to_fetch_rss));
			mErrorImage.setImageResource(R.drawable.ic_error);
		} else {
			mAdapter.setItems(mRssItems);
			mAdapter.notifyDataSetChanged();

			mErrorLayout.setVisibility(View.GONE);
			mContentLayout.setVisibility(View.VISIBLE);
			mLoadingLayout.setVisibility(View.GONE);
		}

		// Ends the pull indicator whichever branch ran, including loads started some other way
		// while a pull was showing.
		if (mPullToRefreshLayout.isRefreshing())
			mPullToRefreshLayout.setRefreshComplete();
	}

	/**
	 * Zero with an open mode finishes it; otherwise the mode is started if needed and retitled.
	 * For example, 1 gives "1 Article Selected" and 3 gives "3 Articles Selected".
	 */
	public void onStartActionMode(int size) {
		if (size == 0 && mActionMode != null) {
			mActionMode.finish();
		} else {
			if (mActionMode == null) {
				mActionMode = ((ActionBarActivity)getActivity())
						.startSupportActionMode(new AnActionModeOfEpicProportions());
			}
			mActionMode
					.setTitle(size == 1 ? "1 Article Selected" : size
							+ " Articles Selected");
		}
	}

	/**
	 * Callback for multi-select mode; finishing the mode always ends in onDestroyActionMode, which
	 * clears every check.
	 */
	private final class AnActionModeOfEpicProportions implements
			ActionMode.Callback {
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.multi_main_menu, menu);
			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the mode the menu was not changed after it was created.
			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.action_save_all:
				// Marks every checked item saved and writes them in one background task. Finishing
				// the mode afterwards clears the checks.
				ArrayList<RssItem> forSave = new ArrayList<RssItem>();

				for (int i = 0; i < mRssItems.size(); i++) {
					if (mRssItems.get(i).checked) {
						mRssItems.get(i).isSaved = true;
						forSave.add(mRssItems.get(i));
					}
				}
				new AddSavedRssItems().execute(forSave);
				refresh();
				mode.finish();
				return true;
			case R.id.action_share_all:
				// Builds one message from the checked items in list order, each block laid out
				// like the single share and followed by a blank line.
				String message = "";
				for (int i = 0; i < mRssItems.size(); i++) {
					if (mRssItems.get(i).checked) {
						String summary, readMore;
						if (mRssItems.get(i).desc.equals("none"))
							summary = "";
						else
							summary = "\n\n" + mRssItems.get(i).desc;

						if (mRssItems.get(i).link.equals("no_twitter_link"))
							readMore = "";
						else
							readMore = "\n\n" + getString(R.string.read_more_at)
									+ ": " + mRssItems.get(i).link;

						message += mRssItems.get(i).title + " | "
								+ mRssItems.get(i).date + summary + readMore;

						message += "\n\n";
					}
				}
				if (PreferenceManager.getDefaultSharedPreferences(getActivity())
						.getBoolean("support_development", true))
					message += "\n\n\n\n\nThis article was found using the US Military News Android App:\nhttps://market.android.com/details?id=com.solsavia.militarynewsfeed&feature=search_result";
				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.putExtra(Intent.EXTRA_TEXT, message);
				intent.putExtra(Intent.EXTRA_SUBJECT, "Military News");

				intent.setType("text/plain");
				startActivity(Intent.createChooser(intent, "Share via..."));
				mode.finish();
				return true;
			case R.id.action_mark_as_read:
				// Marks checked items read in memory first, so refresh() draws the strike-through
				// before the background write finishes.
				ArrayList<RssItem> toread = new ArrayList<RssItem>();

				for (int i = 0; i < mRssItems.size(); i++) {
					if (mRssItems.get(i).checked) {
						mRssItems.get(i).isRead = true;
						toread.add(mRssItems.get(i));
					}
				}
				new AddReadRssItems().execute(toread);
				refresh();
				mode.finish();
				return true;
			case R.id.action_mark_as_unread:
				ArrayList<RssItem> toUnread = new ArrayList<RssItem>();

				for (int i = 0; i < mRssItems.size(); i++) {
					if (mRssItems.get(i).checked) {
						mRssItems.get(i).isRead = false;
						toUnread.add(mRssItems.get(i));
					}
				}
				new DeleteReadRssItems().execute(toUnread);
				refresh();
				mode.finish();
				return true;
			// Keeps the mode open and retitles it with the total item count.
			case R.id.action_select_all:
				selectAll(true);
				return true;
			// Just finishing is enough, because onDestroyActionMode unchecks every item.
			case R.id.action_deselect_all:
				mode.finish();
				return true;
			default:
				mode.finish();
			}
			return false;
		}

		/**
		 * Unchecks all items and drops the reference, so the next check starts a new mode rather
		 * than reusing this finished one.
		 */
		public void onDestroyActionMode(ActionMode mode) {
			selectAll(false);
			mActionMode = null;
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		// A pull while a load is running starts nothing new; that load's refresh() still ends the
		// pull indicator.
		if (mGetRssItems == null) {
			mShouldActionbarLoad = true;
			mGetRssItems = new GetRssItems();
			mGetRssItems.execute();
		}
	}

	@Override
	public void onHide(Parcelable token) {

	}

	@Override
	public void onUndo(Parcelable token) {
		if (token != null) {
			Bundle b = (Bundle) token;
			switch (b.getInt("action")) {
			default:
				break;
			}
		}

	}

	public void onClear(Parcelable[] token) {

	}

	/**
	 * Each write task opens the shared handler if needed and closes it when done, all on the
	 * background thread.
	 */
	private class AddSavedRssItem extends AsyncTask<RssItem, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(RssItem... params) {
			if (!mRssItemDatabase.isOpen())
				mRssItemDatabase.open();

			boolean success = mRssItemDatabase.addRssItem(params[0]);

			mRssItemDatabase.close();

			return success;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success != null)
				success.booleanValue();
		}
	}

	/**
	 * The returned flag is only the last item's result; an empty list returns true.
	 */
	private class AddSavedRssItems extends
			AsyncTask<ArrayList<RssItem>, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(ArrayList<RssItem>... params) {
			if (!mRssItemDatabase.isOpen())
				mRssItemDatabase.open();

			boolean success = true;

			for (int i = 0; i < params[0].size(); i++) {
				success = mRssItemDatabase.addRssItem(params[0].get(i));
			}

			mRssItemDatabase.close();

			return success;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success != null)
				success.booleanValue();
		}
	}

	/**
	 * Stores one ReadItem so the item can be shown as read later.
	 */
	private class AddReadItem extends AsyncTask<ReadItem, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(ReadItem... params) {
			if (!mRssItemDatabase.isOpen())
				mRssItemDatabase.open();

			boolean success = mRssItemDatabase.addReadItem(params[0]);

			mRssItemDatabase.close();

			return success;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success != null)
				success.booleanValue();
		}
	}

	/**
	 * Removes the read mark by id only.
	 */
	private class DeleteReadItem extends AsyncTask<ReadItem, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(ReadItem... params) {
			if (!mRssItemDatabase.isOpen())
				mRssItemDatabase.open();

			boolean success = mRssItemDatabase.deleteReadItem(params[0].id);

			mRssItemDatabase.close();

			return success;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success != null)
				success.booleanValue();
		}
	}

	/**
	 * Removes one stored saved item.
	 */
	private class DeleteSavedRssItem extends
			AsyncTask<RssItem, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(RssItem... params) {
			if (!mRssItemDatabase.isOpen())
				mRssItemDatabase.open();

			boolean success = mRssItemDatabase.deleteRssItem(params[0]);

			mRssItemDatabase.close();

			return success;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success != null)
				success.booleanValue();
		}
	}

	/**
	 * Builds one ReadItem from each item's id and source. As in AddSavedRssItems, only the last
	 * write's result is returned.
	 */
	private class AddReadRssItems extends
			AsyncTask<ArrayList<RssItem>, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(ArrayList<RssItem>... params) {
			if (!mRssItemDatabase.isOpen())
				mRssItemDatabase.open();

			boolean success = true;

			for (int i = 0; i < params[0].size(); i++) {
				ReadItem r = new ReadItem();
				r.id = params[0].get(i).id;
				r.sourceLink = params[0].get(i).source;
				success = mRssItemDatabase.addReadItem(r);
			}

			mRssItemDatabase.close();

			return success;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success != null)
				success.booleanValue();
		}
	}

	/**
	 * Deletes read marks by id one at a time; an empty list returns true.
	 */
	private class DeleteReadRssItems extends
			AsyncTask<ArrayList<RssItem>, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(ArrayList<RssItem>... params) {
			if (!mRssItemDatabase.isOpen())
				mRssItemDatabase.open();

			boolean success = true;

			for (int i = 0; i < params[0].size(); i++) {
				success = mRssItemDatabase
						.deleteReadItem(params[0].get(i).id);
			}

			mRssItemDatabase.close();

			return success;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success != null)
				success.booleanValue();
		}
	}
}
