/*
 * Shows the articles the user saved, read from a local database, in a drag-to-remove list, and
 * lets the user open, share, mark, inspect and delete them. A background task loads the list into
 * mRssItems, and refresh() re-sorts that same list, hands it to the adapter and picks between the
 * list, empty and error views. Each change to an item is made to the in-memory list first and then
 * written by a one-shot background task that opens and closes the shared database. Deletions post
 * an undo bar whose Bundle token records an action code and the removed items, which onUndo uses
 * to put them back. Long presses toggle a per-item checked flag and a contextual action mode,
 * whose title tracks the checked count and whose actions apply to every checked item.
 */
package com.solsavia.militarynewsfeed;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.text.format.DateUtils;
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
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavia.militarynewsfeed.data.DatabaseHandler;
import com.solsavia.militarynewsfeed.lazylist.ImageLoader;
import com.solsavia.militarynewsfeed.rss.RssItem;
import com.cocosw.undobar.UndoBarController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;

public class SavedFragment extends Fragment implements UndoBarController.AdvancedUndoListener {
    private static final String TAG = SavedFragment.class.getSimpleName();

    // The listView, DslAdapter, adapterItems, and ArrayList of RssItem are required
    private DragSortListView mDslv;
    /**
     * After refresh() this holds a reference to mRssItems itself, not a copy, so edits to
     * mRssItems reach the rows at the next notifyDataSetChanged.
     */
    private EfficientAdapter mAdapter;
    /**
     * Stays null until the load task finishes; refresh() treats a null list as the error state and
     * an empty one as the empty state. Indices here match list rows.
     */
    private ArrayList<RssItem> mRssItems;

    // Handles hiding and showing UI elements
    private TextView mErrorText;
    private ImageView mErrorImage;
    private LinearLayout mErrorLayout;
    private LinearLayout mContentLayout;
    private LinearLayout mLoadingLayout;

    /**
     * Owned by the application; every background task opens it if it is closed and closes it when
     * done.
     */
    private DatabaseHandler mRssItemDatabase;
    private ImageLoader mImageLoader;
    /**
     * Non-null while the selection action mode is shown; item taps then toggle selection instead
     * of opening the article, and onDestroyActionMode resets it to null.
     */
    private ActionMode mActionMode;

    // The remove listener for the DragSortList, deletes the removed article and offers an undo
    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
	// Runs for swipe removals and for the delete action, with which being the row index, the same
	// index as in mRssItems because the adapter shows that very list.
	@Override
	public void remove(int which) {
	    // Delete the RssItem right away and keep it in the undo token so it can be restored
	    Bundle b = new Bundle();
	    // Action code 0 tells onUndo to restore one item at this index; 1 is a bulk delete and 2 a
	    // reload.
	    b.putInt("index", which);
	    b.putInt("action", 0);
	    b.putParcelable("item", mRssItems.get(which));

	    ((USMilitaryNews) getActivity().getApplication()).addRemoveId(mRssItems.get(which).id);
	    // The id is registered with the application through addRemoveId before the database delete
	    // starts, and onUndo withdraws it with removeRemoveId. The item leaves mRssItems before
	    // refresh() so the row disappears at once.
	    new DeleteRssItem().execute(mRssItems.get(which));
	    mRssItems.remove(which);
	    refresh();
	    if (mActionMode != null) {
		// The removed row may have been checked, so the title is recounted; a count of 0 ends the
		// open mode.
		int checked = getCheckedCount();
		onStartActionMode(checked);
	    }

	    // The token Bundle travels with the bar and comes back to onUndo if the user taps undo.
	    new UndoBarController.UndoBar(getActivity()).message(getString(R.string.article_deleted)).listener(SavedFragment.this).token(b).show();
	}
    };

    /**
     * Returns a new instance of this Fragment
     */
    public static SavedFragment newInstance() {
	SavedFragment f = new SavedFragment();
	return f;
    }
    
    @Override
    public void onStart(){
	super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Both objects are obtained from the application object, so this fragment uses them but does
	// not create them.
	mImageLoader = ((USMilitaryNews) getActivity().getApplication()).getImageLoader();
	mRssItemDatabase = ((USMilitaryNews) getActivity().getApplication()).getDatabase();
    }

    /**
     * Initializes the ContentView and UI elements
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// Inflated without a parent; views are only looked up here, and the adapter and listeners are
	// attached in onActivityCreated.
	View v = inflater.inflate(R.layout.saved_rss_feed_layout, null);

	mErrorText = (TextView) v.findViewById(R.id.error_text);
	mErrorLayout = (LinearLayout) v.findViewById(R.id.error_container);
	mContentLayout = (LinearLayout) v.findViewById(R.id.content_container);
	mDslv = (DragSortListView) v.findViewById(R.id.rss_list);
	mLoadingLayout = (LinearLayout) v.findViewById(R.id.loading_container);
	mErrorImage = (ImageView) v.findViewById(R.id.error_image);

	return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);

	// The adapter starts empty; rows appear once refresh() passes it the loaded list.
	mAdapter = new EfficientAdapter(getActivity());
	mDslv.setAdapter(mAdapter);
	mDslv.setRemoveListener(onRemove);

	mDslv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> parent, final View child, int position, long id) {
		// Outside action mode a tap opens the article; inside it a tap toggles the item's checked
		// flag and updates the title count.
		if (mActionMode == null) {
		    openArticleInBrowser(position);
		} else {
		    mRssItems.get(position).checked = !mRssItems.get(position).checked;
		    refresh();
		    onStartActionMode(getCheckedCount());
		}
	    }

	});

	mDslv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

	    @Override
	    public boolean onItemLongClick(AdapterView<?> parent, final View child, int position, long id) {
		// A long press toggles selection and starts the action mode if none is active, returning
		// true so no click follows.
		mRssItems.get(position).checked = !mRssItems.get(position).checked;
		refresh();
		onStartActionMode(getCheckedCount());
		return true;
	    }

	});

	// After recreation the saved list and action mode state are reused without touching the
	// database; a missing list, or a fresh start, loads from the database instead.
	if (savedInstanceState != null) {
	    mRssItems = savedInstanceState.getParcelableArrayList("mRssItems");
	    if (mRssItems == null) {
		new LoadRssItems().execute();
	    } else {
		// refresh() re-sorts and rebinds the restored items; actions set to true reopens the mode
		// with the restored count.
		refresh();
		if (savedInstanceState.getBoolean("actions")) {
		    onStartActionMode(getCheckedCount());
		}
	    }
	} else {
	    new LoadRssItems().execute();
	}
    }

    private void openArticleInBrowser(int index) {
	// The link value no_twitter_link marks items without a web address; they get a toast instead
	// of a browser.
	if (mRssItems.get(index).link.equals("no_twitter_link")) {
	    Toast.makeText(getActivity(), getString(R.string.no_twitter_link_error), Toast.LENGTH_SHORT).show();
	} else {
	    // Opening an unread article marks it read in memory and in the database before the browser
	    // starts.
	    if (!mRssItems.get(index).isRead) {
		mRssItems.get(index).isRead = true;
		new UpdateRssItem().execute(mRssItems.get(index));
		refresh();
	    }
	    // The link is parsed as a URI and handed to whatever app handles ACTION_VIEW.
	    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mRssItems.get(index).link)));
	}
    }

    /**
     * Shows the list, the empty state or the error state depending on the loaded items
     */
    public void refresh() {
	// Three states: an empty list shows the empty message, a loaded list is sorted and shown, and
	// a null list shows an error plus a retry bar. Each branch also reports the item count to the
	// hosting SavedActivity.
	if ((mRssItems != null) && mRssItems.isEmpty()) {
	    mErrorLayout.setVisibility(View.VISIBLE);
	    mContentLayout.setVisibility(View.GONE);
	    mLoadingLayout.setVisibility(View.GONE);
	    mErrorText.setText(getString(R.string.saved_rss_items_empty));
	    mErrorImage.setImageResource(R.drawable.ic_saved_rss_empty);
	    ((SavedActivity) getActivity()).setCount(mRssItems.size());
	} else if (mRssItems != null) {
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

	    for (int i = 0; i < mRssItems.size(); i++) {
		// The saved_sort preference, a numeric string defaulting to 0, is copied into every item
		// so the next sort uses RssItem's ordering for that mode; parseInt throws if the stored
		// value is not numeric.
		mRssItems.get(i).sortMethod = Integer.parseInt(pref.getString("saved_sort", "0"));
	    }

	    // Sorting is done in place on mRssItems, so positions taken before a refresh may point to
	    // other items afterwards.
	    Collections.sort(mRssItems);
	    mAdapter.setItems(mRssItems);
	    mAdapter.notifyDataSetChanged();

	    ((SavedActivity) getActivity()).setCount(mRssItems.size());

	    mErrorLayout.setVisibility(View.GONE);
	    mContentLayout.setVisibility(View.VISIBLE);
	    mLoadingLayout.setVisibility(View.GONE);
	} else {
	    mErrorLayout.setVisibility(View.VISIBLE);
	    mContentLayout.setVisibility(View.GONE);
	    ((SavedActivity) getActivity()).setCount(0);
	    mLoadingLayout.setVisibility(View.GONE);
	    mErrorText.setText(getString(R.string.unable_to_get_all_saved_articles));
	    mErrorImage.setImageResource(R.drawable.ic_error);

	    // Action code 2 turns the bar's button into a retry that reruns LoadRssItems.
	    Bundle b = new Bundle();
	    b.putInt("action", 2);
	    new UndoBarController.UndoBar(getActivity()).message(getString(R.string.reloading_list_may_fix)).listener(this).style(UndoBarController.RETRYSTYLE).token(b).show();
	}
    }

    /**
     * Clears the UndoBar when the activity pauses
     */
    @Override
    public void onPause() {
	super.onPause();
	// The deletes were already sent to the database, so once the bar is cleared they can no longer
	// be undone from it.
	UndoBarController.clear(getActivity());
    }

    /**
     * @return Whether or not any item is checked
     */
    public boolean isOneChecked() {
	// Stops at the first checked item and returns false for an empty list; mRssItems must already
	// be loaded.
	for (int i = 0; i < mRssItems.size(); i++) {
	    if (mRssItems.get(i).checked) {
		return true;
	    }
	}
	return false;
    }

    /**
     * @return The number of checked values
     */
    public int getCheckedCount() {
	// Counts checked items in one pass, e.g. three items with two checked give 2.
	int i = 0;
	for (int j = 0; j < mRssItems.size(); j++) {
	    if (mRssItems.get(j).checked) {
		i++;
	    }
	}
	return i;
    }

    /**
     * Selects/deselects all items
     * @param select whether to select or deselect all
     */
    public void selectAll(boolean select) {
	// Deselecting does not end the action mode here; onDestroyActionMode calls this with false
	// while the mode is already ending.
	for (int i = 0; i < mRssItems.size(); i++) {
	    mRssItems.get(i).checked = select;
	}
	refresh();
	if (select) {
	    onStartActionMode(mRssItems.size());
	}
    }

    /**
     * Saves the state of the fragment on rotation
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
	// The list is stored as parcelables so its read and checked flags survive recreation, and
	// actions records whether selection mode was open.
	outState.putParcelableArrayList("mRssItems", mRssItems);
	outState.putBoolean("actions", mActionMode == null ? false : true);
	super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
    }

    /**
     * Removes all of the articles from the adapter that have been read
     */
    public void clearRead() {
	// Read items are collected, removed from the list, deleted in one task and offered back in one
	// undo token.
	ArrayList<RssItem> forDelete = new ArrayList<RssItem>();
	ArrayList<Integer> positions = new ArrayList<Integer>();
	for (int i = 0; i < mRssItems.size(); i++) {
	    if (mRssItems.get(i).isRead) {
		forDelete.add(mRssItems.get(i));
		((USMilitaryNews) getActivity().getApplication()).addRemoveId(mRssItems.get(i).id);
		// Each position is the index in the list as it shrinks; with B and C read in [A,B,C,D],
		// the recorded positions are 1 and 1.
		positions.add(i);
		mRssItems.remove(i);
		// Stepping back keeps the item that slid into index i from being skipped.
		i--;
	    }
	}
	// With nothing read, no task runs and no undo bar appears.
	if (positions.size() > 0) {

	    new DeleteMultipleRssItems().execute(forDelete);

	    Bundle b = new Bundle();
	    b.putInt("action", 1);
	    b.putParcelableArrayList("items", forDelete);
	    b.putIntegerArrayList("positions", positions);

	    refresh();

	    // The count picks the string, e.g. 1 gives article_deleted and 3 gives articles_deleted.
	    new UndoBarController.UndoBar(getActivity()).message((forDelete.size() + " " + getString(forDelete.size() != 1 ? R.string.articles_deleted : R.string.article_deleted))).listener(SavedFragment.this).token(b).show();
	}
    }

    /**
     * Popup menu for API 14+ up the three dot overflow button that pops up a menu
     * @param v The view that called for the menu and is used to anchor the menu
     * @param position The current position in the adapter
     */
    @SuppressLint("NewApi")
    private void showPopupMenu(View v, final int position) {
	// For read items the mark-as-read title becomes mark-as-unread, since the same id toggles the
	// flag either way.
	PopupMenu popupMenu = new PopupMenu(getActivity(), v);
	popupMenu.getMenuInflater().inflate(R.menu.saved_action_menu, popupMenu.getMenu());
	popupMenu.getMenu().findItem(R.id.action_mark_as_read).setTitle(mRssItems.get(position).isRead ? getString(R.string.action_mark_as_unread) : getString(R.string.action_mark_as_read));
	popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

	    @Override
	    public boolean onMenuItemClick(MenuItem item) {
		return handlePopUpAction(item.getItemId(), position);
	    }
	});
	popupMenu.show();
    }

    /**
     * Shows the pop-up menu depending on api level and is called from the adapter
     * @param v The view that called for the menu
     * @param position The current position in the adapter
     */
    public void showActions(View v, final int position) {
	// PopupMenu needs API 14, so older devices get a list dialog offering the same actions.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    showPopupMenu(v, position);
	} else {
	    showActionsDialog(position);
	}
    }

    /**
     * Pre-API 14 compatible way of showing action menu
     * @param position The position of the current item
     */
    public void showActionsDialog(final int position) {
	final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	// Separate string arrays label the dialog for read and unread items; their row order must
	// match the index map in getIdForActionDialog.
	final String[] items = getResources().getStringArray(mRssItems.get(position).isRead ? R.array.actions_saved_read : R.array.actions_saved_unread);

	String title = getString(R.string.app_name);
	builder.setTitle(title);
	builder.setItems(items, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int item) {
		handlePopUpAction(getIdForActionDialog(item, mRssItems.get(position).isRead), position);
	    }
	}).show();
    }

    /**
     * Gives the related id to an int selected from the alert dialog
     * @param index The int selected from the array
     * @return The id of an item for the action menu
     */
    public int getIdForActionDialog(int index, boolean isRead) {
	// Maps dialog rows 0 to 4 to share, open, delete, mark read and more info; any other index
	// gives -1, which handlePopUpAction ignores. Row 3 maps to action_mark_as_read for both arrays
	// because that action toggles.
	int id = -1;
	switch (index) {
	    case 0:
		id = R.id.action_share_article;
		break;
	    case 1:
		id = R.id.action_open_article;
		break;
	    case 2:
		id = R.id.action_delete_article;
		break;
	    case 3:
		id = R.id.action_mark_as_read;
		break;
	    case 4:
		id = R.id.action_more_info;
		break;
	}
	return id;
    }

    /**
     * @see android.text.format.DateUtils
     * @param milliSeconds The time to format as a numeric date with time
     * @return The formatted date String
     */
    public String getDate(long milliSeconds) {
	// Formats milliseconds since the epoch as a numeric date plus time of day for the device's
	// locale.
	return DateUtils.formatDateTime(getActivity(), milliSeconds, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
    }

    /**
     * Click handler for pop-up/ dialog menu
     * @param id The Id of the menu item that was clicked
     * @param position The current position in the adapter of the item
     * @return Whether or not the clicked item was applicable
     */
    public boolean handlePopUpAction(int id, final int position) {
	// Every branch returns true, including unknown ids, which do nothing.
	switch (id) {
	    case R.id.action_share_article:
		String message = "";
		// A desc of none and a link of no_twitter_link are left out, so the text is the title, a
		// pipe and the date, then any summary and link, each after a blank line.
		String summary = mRssItems.get(position).desc.equals("none") ? "" : "\n\n" + mRssItems.get(position).desc;
		String link = mRssItems.get(position).link.equals("no_twitter_link") ? "" : "\n\n" + getString(R.string.read_more_at) + ": " + mRssItems.get(position).link;
		message += mRssItems.get(position).title + " | " + mRssItems.get(position).date + summary + link;
		// The support_development preference, on by default, appends a store link to the message.
		if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("support_development", true)) {
		    message += "\n\n\n\n\nThis article was found using the US Military News Android App:\nhttps://market.android.com/details?id=com.solsavia.militarynewsfeed&feature=search_result";
		}
		// A plain-text ACTION_SEND is offered through a chooser titled Share via...
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Military News");
		intent.setType("text/plain");
		startActivity(Intent.createChooser(intent, "Share via..."));
		break;
	    case R.id.action_open_article:
		openArticleInBrowser(position);
		break;
	    case R.id.action_mark_as_read:
		// Toggles the read state in either direction, then saves it in the background and redraws.
		mRssItems.get(position).isRead = !mRssItems.get(position).isRead;
		new UpdateRssItem().execute(mRssItems.get(position));
		refresh();
		break;
	    case R.id.action_more_info:
		// The dialog body comes from the item's own makeMoreInfoLayout.
		new AlertDialog.Builder(getActivity()).setView(mRssItems.get(position).makeMoreInfoLayout(getActivity())).setIcon(android.R.drawable.ic_menu_info_details).setTitle(R.string.more_info).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		    }
		}).create().show();
		break;
	    case R.id.action_delete_article:
		// Deletion goes through the list's own removal, whose remove listener onRemove does the
		// delete and offers undo.
		mDslv.removeItem(position);
		break;
	}
	return true;
    }

    /**
     * Starts the action mode if items are selected
     * @param checked The number of checked items
     */
    @SuppressLint("NewApi")
    public void onStartActionMode(int checked) {
	// A count of 0 ends an open mode; otherwise the mode is started if needed and titled from a
	// fresh count, e.g. 1 gives 1 Article Selected and 4 gives 4 Articles Selected.
	if (checked == 0 && mActionMode != null) {
	    mActionMode.finish();
	} else {
	    if (mActionMode == null) {
		mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(new AnActionModeOfEpicProportions());
	    }
	    mActionMode.setTitle(getCheckedCount() == 1 ? "1 Article Selected" : getCheckedCount() + " Articles Selected");
	}
    }

    /**
     * When the user presses, undo via undo bar, the object is restored to the position it was removed or cleared
     * @param token The token containing the object affected
     */
    @Override
    public void onUndo(Parcelable token) {
	// The token is the Bundle built at delete time; its action code picks a single restore, a bulk
	// restore or a reload.
	if (token != null) {

	    switch (((Bundle) token).getInt("action")) {
		case 0:
		    RssItem item = ((Bundle) token).getParcelable("item");
		    // A restored item comes back unselected, as in action 1.
		    item.checked = false;
		    // Reinserts at the recorded index, or at the end when later deletes shortened the list.
		    // refresh() then re-sorts.
		    mRssItems.add(Math.min(((Bundle) token).getInt("index"), mRssItems.size()), item);
		    ((USMilitaryNews) getActivity().getApplication()).removeRemoveId(item.id);
		    // The restored item is written back to the database in the background after it is back
		    // in the list.
		    new AddSavedRssItem().execute(item);
		    refresh();
		    break;
		case 1:
		    ArrayList<Integer> positions = ((Bundle) token).getIntegerArrayList("positions");
		    ArrayList<RssItem> items = ((Bundle) token).getParcelableArrayList("items");
		    // Each item is unchecked and inserted at its recorded position in removal order;
		    // refresh() then re-sorts, so the final order comes from the sort.
		    for (int i = 0; i < items.size(); i++) {
			((USMilitaryNews) getActivity().getApplication()).removeRemoveId(items.get(i).id);
			items.get(i).checked = false;
			mRssItems.add(positions.get(i), items.get(i));
		    }
		    new AddSavedRssItems().execute(items);
		    refresh();
		    break;
		case 2:
		    new LoadRssItems().execute();
		    break;
	    }
	}
    }

    @Override
    public void onHide(Parcelable token) {

    }

    @Override
    public void onClear(Parcelable[] token) {

    }

    /**
     * Opens the database and adds the RssItem, then closes it
     */
    @SuppressLint("NewApi")
    private class AddSavedRssItem extends AsyncTask<RssItem, Integer, Boolean> {

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(RssItem... params) {
	    // Opens on demand and closes after the single insert; the result is what addRssItem
	    // reported.
	    if (!mRssItemDatabase.isOpen()) {
		mRssItemDatabase.open();
	    }
	    boolean added = mRssItemDatabase.addRssItem(params[0]);
	    mRssItemDatabase.close();
	    return added;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    if (result != null) {
		result.booleanValue();
	    }
	}
    }

    /**
     * Opens the database and adds the RssItem objects, then closes it
     */
    @SuppressLint("NewApi")
    private class AddSavedRssItems extends AsyncTask<ArrayList<RssItem>, Integer, Boolean> {

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(ArrayList<RssItem>... params) {
	    if (!mRssItemDatabase.isOpen()) {
		mRssItemDatabase.open();
	    }
	    // added keeps only the result of the last insert; an empty list returns true.
	    boolean added = true;
	    for (int i = 0; i < params[0].size(); i++) {
		added = mRssItemDatabase.addRssItem(params[0].get(i));
	    }
	    mRssItemDatabase.close();
	    return added;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    if (result != null) {
		result.booleanValue();
	    }
	}
    }

    /**
     * Opens the database and updates the RssItem, then closes it
     */
    private class UpdateRssItem extends AsyncTask<RssItem, Integer, Boolean> {

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(RssItem... params) {
	    // Success means exactly one row was updated.
	    boolean updated = true;
	    if (!mRssItemDatabase.isOpen()) {
		mRssItemDatabase.open();
	    }
	    if (mRssItemDatabase.updateRssItem(params[0]) != 1) {
		updated = false;
	    }
	    mRssItemDatabase.close();
	    return updated;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    if (result != null) {
		result.booleanValue();
	    }
	}
    }

    private class UpdateMultipleRssItems extends AsyncTask<ArrayList<RssItem>, Integer, Boolean> {

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(ArrayList<RssItem>... params) {
	    // Any update that does not touch exactly one row makes the whole result false.
	    boolean updated = true;
	    if (!mRssItemDatabase.isOpen()) {
		mRssItemDatabase.open();
	    }
	    for (int i = 0; i < params[0].size(); i++) {
		if (mRssItemDatabase.updateRssItem(params[0].get(i)) != 1) {
		    updated = false;
		}
	    }
	    mRssItemDatabase.close();
	    return updated;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    if (result != null) {
		result.booleanValue();
	    }
	}
    }

    /**
     * Opens the database and deletes the RssItem, then closes it
     */
    private class DeleteRssItem extends AsyncTask<RssItem, Integer, Boolean> {

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(RssItem... params) {
	    if (!mRssItemDatabase.isOpen()) {
		mRssItemDatabase.open();
	    }
	    // deleteRssItem's result is returned unchanged.
	    boolean deleted = mRssItemDatabase.deleteRssItem(params[0]);
	    mRssItemDatabase.close();
	    return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    if (result != null) {
		result.booleanValue();
	    }
	}
    }

    /**
     * Opens the database and deletes the RssItem objects, then closes it
     */
    private class DeleteMultipleRssItems extends AsyncTask<ArrayList<RssItem>, Integer, Boolean> {

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(ArrayList<RssItem>... params) {
	    if (!mRssItemDatabase.isOpen()) {
		mRssItemDatabase.open();
	    }
	    // One failed delete makes the result false, but the remaining deletes are still attempted.
	    boolean deleted = true;
	    for (int i = 0; i < params[0].size(); i++) {
		if (!mRssItemDatabase.deleteRssItem(params[0].get(i))) {
		    deleted = false;
		}
	    }
	    mRssItemDatabase.close();
	    return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    if (result != null) {
		result.booleanValue();
	    }
	}
    }

    /**
     * Loads the saved fragment's items in a background task
     */
    private class LoadRssItems extends AsyncTask<Void, Void, ArrayList<RssItem>> {

	@Override
	protected void onPreExecute() {
	    // Hides the list and error views, zeroes the activity's count and shows the loading view
	    // until onPostExecute calls refresh().
	    mContentLayout.setVisibility(View.GONE);
	    mErrorLayout.setVisibility(View.GONE);
	    ((SavedActivity) getActivity()).setCount(0);
	    mLoadingLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected ArrayList<RssItem> doInBackground(Void... params) {
	    if (!mRssItemDatabase.isOpen()) {
		mRssItemDatabase.open();
	    }
	    // Runs off the main thread; the list returned here becomes mRssItems, and a null result
	    // leads refresh() to the error state.
	    ArrayList<RssItem> historyRssItems = mRssItemDatabase.getAllRssItems();
	    mRssItemDatabase.close();

	    return historyRssItems;
	}

	@Override
	protected void onPostExecute(ArrayList<RssItem> result) {
	    // A fragment that left its activity meanwhile has nothing to show the items on.
	    if (!isAdded()) {
		return;
	    }
	    mRssItems = result;
	    refresh();
	}
    }

    /**
     * Callback type for passing a clicked RssItem to a listener.
     */
    public interface OnHistoryItemClickListener {
	public void onHistoryItemClicked(RssItem link);
    }

    /**
     * Contains the action mode and it's methods
     * Implements ActionMode.Callback to allow the activity to handle action mode events
     */
    private final class AnActionModeOfEpicProportions implements ActionMode.Callback {

	/**
	 * Called when the action mode is created; startActionMode() was called
	 */
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	    // The contextual menu comes from multi_saved_menu.
	    MenuInflater inflater = mode.getMenuInflater();
	    inflater.inflate(R.menu.multi_saved_menu, menu);
	    return true;
	}

	/**
	 * Called to refresh an action mode's action menu whenever it is invalidated
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	    // Returns false because the menu is not changed after creation.
	    return false;
	}

	/**
	 * Called to report a user click on an action button
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    boolean returnVal = true;

	    ArrayList<RssItem> forDelete;
	    ArrayList<Integer> positions;

	    // Each action works on the items whose checked flag is set; the mode finishes after every
	    // action except select all, and finishing unchecks all items.
	    switch (item.getItemId()) {
		case R.id.action_mark_as_read:
		    ArrayList<RssItem> toread = new ArrayList<RssItem>();
		    for (int i = 0; i < mRssItems.size(); i++) {
			if (mRssItems.get(i).checked) {
			    mRssItems.get(i).isRead = true;
			    toread.add(mRssItems.get(i));
			}
		    }
		    // All changed items are saved in one background task rather than one task per item.
		    new UpdateMultipleRssItems().execute(toread);
		    refresh();
		    mode.finish();
		    break;
		case R.id.action_mark_as_unread:
		    ArrayList<RssItem> toUnread = new ArrayList<RssItem>();
		    for (int i = 0; i < mRssItems.size(); i++) {
			if (mRssItems.get(i).checked) {
			    mRssItems.get(i).isRead = false;
			    toUnread.add(mRssItems.get(i));
			}
		    }
		    new UpdateMultipleRssItems().execute(toUnread);
		    refresh();
		    mode.finish();
		    break;
		case R.id.action_select_all:
		    selectAll(true);
		    break;
		case R.id.action_deselect_all:
		    // Finishing alone is enough, since onDestroyActionMode deselects everything.
		    mode.finish();
		    break;
		case R.id.action_delete_all:

		    forDelete = new ArrayList<RssItem>();
		    positions = new ArrayList<Integer>();
		    // Same shrinking-index scheme as clearRead: the item is removed, its index stored, and
		    // i stepped back.
		    for (int i = 0; i < mRssItems.size(); i++) {
			if (mRssItems.get(i).checked) {
			    forDelete.add(mRssItems.get(i));
			    ((USMilitaryNews) getActivity().getApplication()).addRemoveId(mRssItems.get(i).id);
			    mRssItems.remove(i);
			    positions.add(i);
			    i--;
			}
		    }

		    new DeleteMultipleRssItems().execute(forDelete);

		    Bundle b = new Bundle();
		    b.putInt("action", 1);
		    b.putParcelableArrayList("items", forDelete);
		    b.putIntegerArrayList("positions", positions);

		    new UndoBarController.UndoBar(getActivity()).message((forDelete.size() + " " + getString(forDelete.size() != 1 ? R.string.articles_deleted : R.string.article_deleted))).listener(SavedFragment.this).token(b).show();

		    refresh();
		    mode.finish();
		    break;
		case R.id.action_share_all:
		    String message = "";
		    // Each checked item adds its title, date, summary and link as in a single share, then
		    // a blank line, so all of them go out in one message.
		    for (int i = 0; i < mRssItems.size(); i++) {
			if (mRssItems.get(i).checked) {
			    String summary = mRssItems.get(i).desc.equals("none") ? "" : "\n\n" + mRssItems.get(i).desc;
			    String link = mRssItems.get(i).link.equals("no_twitter_link") ? "" : "\n\n" + getString(R.string.read_more_at) + ": " + mRssItems.get(i).link;
			    message += mRssItems.get(i).title + " | " + mRssItems.get(i).date + summary + link;
			    message += "\n\n";
			}
		    }
		    if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("support_development", true)) {
			message += "\n\n\n\n\nThis article was found using the US Military News Android App:\nhttps://market.android.com/details?id=com.solsavia.militarynewsfeed&feature=search_result";
		    }
		    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		    intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Military News");
		    intent.setType("text/plain");
		    startActivity(Intent.createChooser(intent, "Share via..."));
		    mode.finish();
		    break;
		default:
		    returnVal = false;
		    mode.finish();
		    break;
	    }
	    return returnVal;

	}

	/**
	 * Called when an action mode is about to be exited and destroyed
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode) {
	    // selectAll(false) runs first so the rows redraw unchecked; mActionMode is cleared
	    // afterwards so later taps open articles again.
	    selectAll(false);
	    mActionMode = null;
	}
    };

    /**
     * Adapter for the list of saved RssItem objects
     */
    private class EfficientAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<RssItem> adapterRssItems;
	private boolean loadImages;
	private boolean useRead;

	public EfficientAdapter(Context _context) {
	    // Starts with an empty list so getCount is 0 before the first refresh.
	    mInflater = LayoutInflater.from(_context);
	    adapterRssItems = new ArrayList<RssItem>();

	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    // load_images and use_read both default to true.
	    loadImages = prefs.getBoolean("load_images", true);
	    useRead = prefs.getBoolean("use_read", true);
	}

	public void setItems(ArrayList<RssItem> items) {
	    // Preferences are read again on every refresh, so changes made in settings apply at the
	    // next redraw.
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    loadImages = prefs.getBoolean("load_images", true);
	    useRead = prefs.getBoolean("use_read", true);

	    adapterRssItems = items;
	}

	@Override
	public int getCount() {
	    return adapterRssItems == null ? 0 : adapterRssItems.size();
	}

	@Override
	public Object getItem(int position) {
	    return adapterRssItems.get(position);
	}

	@Override
	public long getItemId(int position) {
	    // Row ids are plain positions, so they change when the list is re-sorted.
	    return position;
	}

	/**
	 * Holds the views of a list row
	 */
	class ViewHolder {
	    TextView titleDisplay;
	    ImageView articleImage;
	    TextView dateDisplay;
	    ImageView pop;
	    ImageView depIndicator;
	    LinearLayout background;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	    ViewHolder holder;
	    // Recycled rows keep their ViewHolder in the tag, so the view lookups happen once per row
	    // view.
	    if (convertView == null) {
		convertView = mInflater.inflate(R.layout.saved_rss_article_list_item, null);
		holder = new ViewHolder();

		holder.titleDisplay = (TextView) convertView.findViewById(R.id.article_title_display);
		holder.articleImage = (ImageView) convertView.findViewById(R.id.article_image_display);
		holder.dateDisplay = (TextView) convertView.findViewById(R.id.article_date_display);
		holder.pop = (ImageView) convertView.findViewById(R.id.actions);
		holder.depIndicator = (ImageView) convertView.findViewById(R.id.dep_indicator);

		holder.background = (LinearLayout) convertView;

		convertView.setTag(holder);
	    } else {
		// Get the ViewHolder back to get fast access to the TextView
		// and the ImageView.
		holder = (ViewHolder) convertView.getTag();
	    }

	    // Bind the article and it's image.
	    holder.titleDisplay.setText(adapterRssItems.get(position).title);
	    // A date of none shows Date unavailable; otherwise the date is followed by the item's
	    // timeSence text.
	    holder.dateDisplay.setText(adapterRssItems.get(position).date.equals("none") ? "Date unavailable" : (adapterRssItems.get(position).date + " " + adapterRssItems.get(position).timeSence));
	    holder.depIndicator.setImageResource(Utils.getDepartmentSeal(adapterRssItems.get(position).department));
	    // The image view is hidden when images are turned off or the item has no image URL, so a
	    // recycled row shows no earlier picture.
	    if (loadImages && !adapterRssItems.get(position).imageUrl.equals("")) {
		holder.articleImage.setVisibility(View.VISIBLE);
		mImageLoader.DisplayImage(adapterRssItems.get(position).imageUrl, holder.articleImage);
	    } else {
		holder.articleImage.setVisibility(View.GONE);
	    }

	    // With use_read on, read items get a struck-through title and date plus an image tint; a
	    // NoSuchMethodError from setColorFilter is swallowed so the strike-through still applies.
	    if (useRead) {
		if (adapterRssItems.get(position).isRead) {
		    holder.titleDisplay.setPaintFlags(holder.titleDisplay.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		    holder.dateDisplay.setPaintFlags(holder.dateDisplay.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		    try {
			holder.articleImage.setColorFilter(getResources().getColor(R.color.image_tint), PorterDuff.Mode.SRC_ATOP);
		    } catch (NoSuchMethodError e) {

		    }

		    holder.titleDisplay.setPaintFlags(holder.titleDisplay.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		    holder.dateDisplay.setPaintFlags(holder.dateDisplay.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
		    // Paint flags are reset to anti-alias only, which removes a strike-through left over
		    // from a recycled row.
		    holder.titleDisplay.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
		    holder.dateDisplay.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
		    holder.articleImage.setColorFilter(null);
		}
	    } else {
		holder.titleDisplay.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
		holder.dateDisplay.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
		holder.articleImage.setColorFilter(null);
	    }

	    // The checked flag drives the row background, which is how selection shows on screen.
	    if (adapterRssItems.get(position).checked) {
		holder.background.setBackgroundResource(R.drawable.app_list_item_background_checked);
	    } else {
		holder.background.setBackgroundResource(R.drawable.light_rss_article_item_background);
	    }

	    // The listener is set on every bind because a recycled row may now stand for a different
	    // position.
	    holder.pop.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    showActions(v, position);
		}
	    });
	    return convertView;
	}
    }
}
