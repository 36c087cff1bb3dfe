/*
 * Shows a media file's bookmarks in an overlaid list and lets the user jump to, add, rename or
 * delete them through dialogs. A BookmarkManager supplies and saves the bookmark list, and a
 * Bookmarker stores a per-URI bookmark value. User actions are reported to the media controller by
 * sending numbered messages to the Handler passed to setMediaControllerHandler. Other components
 * drive visibility through the Handler returned by getBookmarkHandler. The list, its rebuilt
 * adapters and the edit dialogs all share m_nBookmarkVisibleItemPos, the row scrolled back to
 * whenever the adapter is rebuilt.
 */
package kr.braronex.altplusmediaplayer.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import kr.braronex.altplusmediaplayer.R;
import kr.braronex.altplusmediaplayer.player.pragma.DebugLog;

/**
 * Hosts the inflated bookmark frame as a child; show and hide change the visibility of that frame,
 * not of this view itself.
 */
public class BookmarkList extends RelativeLayout
{
	private static final String TAG = BookmarkList.class.getSimpleName();

	/**
	 * Selects which buttons the edit dialog offers: ADD gets a single confirm button, EDIT gets
	 * delete and modify.
	 */
	private enum BookmarkCommand { ADD, EDIT }

	private Context mContext;

	/**
	 * Receives every numbered message this view sends. Set it through setMediaControllerHandler
	 * before any row is clicked, a key pressed or a dialog button used, because those paths call
	 * it without a null check; only play and pause guard against null.
	 */
	private Handler mMediaControllerHandler;

	private BookmarkManager m_BookmarkManager;
	private Bookmarker m_Bookmarker;
	private ListView m_viewBookmarkList;

	/**
	 * Adapter position restored by refreshBookmarkList. It is updated on scroll, selection, click,
	 * long click and after a successful add, so a rebuilt list reopens at the last row the user
	 * reached.
	 */
	private int m_nBookmarkVisibleItemPos = 0;

	RelativeLayout bookmarkLayout;
	RelativeLayout bookmarkFrame;
	/**
	 * Read by toggleBookmark to choose between show and hide; only show and hide change it.
	 */
	boolean isShow = false;

	public BookmarkList( Context context )
	{
		super( context );
		initBookmarkList( context );
	}

	public BookmarkList( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		initBookmarkList( context );
	}

	/**
	 * The frame must be added before findViewById, because the ListView lives inside that frame
	 * and the lookup searches this view's children. Always returns true.
	 */
	private boolean initBookmarkList( Context context )
	{
		mContext = context;

		LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		bookmarkFrame = (RelativeLayout)mInflater.inflate( R.layout.bookmark_list, null );
		initBookmarkControls( bookmarkFrame );
 
		addView( bookmarkFrame );

		requestFocus();

		// Bookmarker backs setBookmarkInfo and getBookmarkInfo; BookmarkManager owns the list
		// shown in the ListView.
		m_Bookmarker = new Bookmarker( context );
		m_BookmarkManager = new BookmarkManager( mContext );

		m_viewBookmarkList = (ListView)findViewById( R.id.bookmark_listview );
		m_viewBookmarkList.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
		m_viewBookmarkList.setFocusable( false );
		m_viewBookmarkList.setLongClickable( true );

		// Starts hidden with isShow false, so the first toggleBookmark call goes through show.
		hide();

		m_viewBookmarkList.setOnScrollListener( new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged( AbsListView view, int scrollState )
			{
			}

			@Override
			public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
			{
				// Only the first visible row is kept; refreshBookmarkList later scrolls back to
				// it.
				m_nBookmarkVisibleItemPos = firstVisibleItem;
			}
		} );		
		
		m_viewBookmarkList.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int pos, long id) {
				 
				Log.v("Bookmark list long clicked", "pos " + pos); 
				m_nBookmarkVisibleItemPos = pos;
				// A long press opens the edit dialog for that row using the bookmark_edit layout
				// variant.
				newchangeBookmark( pos ); 
				return true;
			}
		} );
	 
		// Makes D-pad navigation wrap. With five rows, DOWN on row 4 jumps to row 0 and UP on row
		// 0 jumps to row 4. Returning true consumes the key so the ListView does not also move the
		// selection; other keys return false and keep their default handling.
		m_viewBookmarkList.setOnKeyListener( new OnKeyListener() {
			@Override
			public boolean onKey( View v, int keyCode, KeyEvent event )
			{
				boolean w_bRet = false;

				int w_nSelectedItemPos = m_viewBookmarkList.getSelectedItemPosition();

				if ( event.getAction() == KeyEvent.ACTION_DOWN )
				{
					switch ( keyCode )
					{
					// BACK is consumed only while the list is on screen, and is then reported as
					// message 1 instead of reaching the activity.
					case KeyEvent.KEYCODE_BACK:
						if ( m_viewBookmarkList.isShown() == true )
						{
							mMediaControllerHandler.sendMessage( mMediaControllerHandler.obtainMessage( 1 ) );
							w_bRet = true;
						}
						break;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						if ( w_nSelectedItemPos == m_viewBookmarkList.getCount() - 1 )
						{
							m_viewBookmarkList.setSelection( 0 );
							w_bRet = true;
						}
						break;
					case KeyEvent.KEYCODE_DPAD_UP:
						if ( w_nSelectedItemPos == 0 )
						{
							m_viewBookmarkList.setSelection( m_viewBookmarkList.getCount() - 1 );
							w_bRet = true;
						}
						break;								
					}
				}

				return w_bRet;
			}
		} );
		
		m_viewBookmarkList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView< ? > parent, View view, int position, long id )
			{
				if ( position == parent.getChildCount() - 1 )
				{
				}

				onBookmarkSelected( position );
				m_nBookmarkVisibleItemPos = position;
				
				// Message 1 follows the jump; the BACK key sends the same message.
				mMediaControllerHandler.sendMessage( mMediaControllerHandler.obtainMessage( 1 ) );
			}
		} );

		m_viewBookmarkList.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			public void onItemSelected( AdapterView< ? > parent, View selectedView, int position, long id )
			{
				// Bolds the focused row and resets its neighbours, which keeps D-pad focus
				// visible.
				highlightListSelectedItem( parent, selectedView, position );
				m_nBookmarkVisibleItemPos = position;
			}

			public void onNothingSelected( AdapterView< ? > arg0 )
			{
			}
		} );
		
		return true;
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}
	
	private void initBookmarkControls(View v) {
	}

	/**
	 * Sends message 16, then message 6 with the bookmark time in arg1, then the play message. The
	 * long time is cast to int, so times above Integer.MAX_VALUE would wrap. itemPos must index
	 * getBookmarkData(), or get() throws.
	 */
	public void onBookmarkSelected( int itemPos )
	{
		Message hideBookmarkMsg = mMediaControllerHandler.obtainMessage( 16 );
		mMediaControllerHandler.sendMessage( hideBookmarkMsg );

		// seek to the bookmarked time
		Message msg = mMediaControllerHandler.obtainMessage( 6, (int)(m_BookmarkManager.getBookmarkData().get( itemPos )
				.getTime()), 0 );
		mMediaControllerHandler.sendMessage( msg );		

		play();
	}
	
	/**
	 * Reloads the data and rebuilds the adapter, then reports whether any bookmark exists, without
	 * changing visibility or isShow.
	 */
	public boolean checkBookmark()
	{
		m_BookmarkManager.refreshBookmarkDataList();
		refreshBookmarkList();

		return !m_BookmarkManager.getBookmarkDataList().isEmpty();
	}

	/**
	 * Reloads before checking, so the emptiness test sees current data. An empty list gives a
	 * toast and leaves visibility and isShow untouched.
	 */
	public void show()
	{
		m_BookmarkManager.refreshBookmarkDataList();
		refreshBookmarkList();

		if ( m_BookmarkManager.getBookmarkDataList().isEmpty())
		{
			Toast.makeText( mContext, mContext.getResources().getString( R.string.bookmark_empty ), Toast.LENGTH_SHORT ).show();
		} else
		{
			bookmarkFrame.setVisibility( View.VISIBLE );
			isShow = true;
		}
	}

	public void hide()
	{
		bookmarkFrame.setVisibility( View.GONE );
		isShow = false;
	}

	public void toggleBookmark()
	{
		if (isShow) {
			hide();
		} else {
			show();
		}
	}
	
	/**
	 * Lets other components request hide (8), show (9) or toggle (4) by message; other codes are
	 * ignored. Built with the no-argument constructor, it runs on the looper of the thread that
	 * creates this view.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage( Message msg )
		{
			switch ( msg.what )
			{
			case 8:
				hide();
				break;				
			case 9:
				show();
				break;
			case 4:
				toggleBookmark();
				break;
			}
		}
	};

	/**
	 * show and checkBookmark reload from the manager, so set the path before calling them.
	 */
	public void setBookmarkPath( String path )
	{
		m_BookmarkManager.setDataSource( path );
	}

	/**
	 * Target for the 8, 9 and 4 messages handled above.
	 */
	public Handler getBookmarkHandler()
	{
		return mHandler;
	}

	public void setMediaControllerHandler( Handler handler )
	{
		mMediaControllerHandler = handler;
	}

	
	/**
	 * Delegates to Bookmarker keyed by URI; the list shown here is not touched.
	 */
	public void setBookmarkInfo( Uri uri, int bookmark, int duration )
	{
		m_Bookmarker.setBookmark( uri, bookmark, duration );

		DebugLog.i( TAG, "ES browser bookmark[SET] : " + bookmark );
	}

	/**
	 * Reads back through the same Bookmarker that setBookmarkInfo writes to.
	 */
	public Integer getBookmarkInfo( Uri uri )
	{
		return m_Bookmarker.getBookmark( uri );
	}

	/**
	 * Builds a fresh adapter over the manager's current data on every call rather than notifying
	 * the old one, then scrolls so the remembered row sits at the top.
	 */
	private void refreshBookmarkList()
	{
		ClaBookmarkAdapter w_BookmarkAdapter = new ClaBookmarkAdapter( mContext, m_BookmarkManager.getBookmarkData() );
		m_viewBookmarkList.setAdapter( w_BookmarkAdapter );
		m_viewBookmarkList.setSelectionFromTop( m_nBookmarkVisibleItemPos, 0 );
	}

	/**
	 * The bookmark starts with an empty title, so the add dialog opens with its confirm button
	 * disabled until the user types.
	 */
	public void newcreateBookmark( long time )
	{
		ClaSubtitleData bookmark = new ClaSubtitleData( time, "", true );
		String timeString = mContext.getResources().getString( R.string.bookmark_time ) + String.format( " : %s", bookmark.getTimeString() );

		newdisplayBookmarkEdit( mContext, R.string.bookmark_add, timeString, BookmarkCommand.ADD, bookmark );
	}

	/**
	 * Same as newcreateBookmark but opens displayBookmarkEdit, which uses the bookmark_edit2
	 * layout and a white title.
	 */
	public void createBookmark( long time )
	{
		ClaSubtitleData bookmark = new ClaSubtitleData( time, "", true );
		String timeString = mContext.getResources().getString( R.string.bookmark_time ) + String.format( " : %s", bookmark.getTimeString() );

		displayBookmarkEdit( mContext, R.string.bookmark_add, timeString, BookmarkCommand.ADD, bookmark );
	}

	/**
	 * Rebuilds the adapter first so pos indexes the current data; a pos outside that list makes
	 * get() throw.
	 */
	public void newchangeBookmark( int pos )
	{
		refreshBookmarkList();

		ClaSubtitleData bookmark = m_BookmarkManager.getBookmarkData().get( pos );
		String time = mContext.getResources().getString( R.string.bookmark_time ) + String.format( " : %s", bookmark.getTimeString() );

		newdisplayBookmarkEdit( mContext, R.string.bookmark_modify, time, BookmarkCommand.EDIT, bookmark );
	}

	/**
	 * EDIT counterpart that opens displayBookmarkEdit instead.
	 */
	public void changeBookmark( int pos )
	{
		refreshBookmarkList();

		ClaSubtitleData bookmark = m_BookmarkManager.getBookmarkData().get( pos );
		String time = mContext.getResources().getString( R.string.bookmark_time ) + String.format( " : %s", bookmark.getTimeString() );

		displayBookmarkEdit( mContext, R.string.bookmark_modify, time, BookmarkCommand.EDIT, bookmark );
	}

	/**
	 * Assumes each row is a LinearLayout whose children are all TextViews; the casts throw
	 * otherwise. Neighbours are looked up by child index, and getChildAt returns null for an index
	 * outside the visible children, which the null checks skip.
	 */
	public static void highlightListSelectedItem( AdapterView parent, View selectedView, int position )
	{
		int w_nSelectViewPos = parent.indexOfChild( selectedView );

		// These are child indices, not adapter positions: once the list is scrolled, child 0 can
		// be any item.
		int w_nPrevSelectViewPos = w_nSelectViewPos - 1;
		int w_nNextSelectViewPos = w_nSelectViewPos + 1;

		LinearLayout viewItem;
		TextView view;

		viewItem = (LinearLayout)selectedView;

		for ( int i = 0; i < viewItem.getChildCount(); i++ )
		{
			view = (TextView)viewItem.getChildAt( i );
			if ( view != null )
			{
				view.setTypeface( null, Typeface.BOLD );
				// FAKE_BOLD_TEXT_FLAG adds synthetic bolding on top of the bold typeface;
				// neighbours only get their typeface reset.
				view.setPaintFlags( view.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG );
			}
		}

		// neighbours wrap around the ends of the list
		if ( w_nPrevSelectViewPos < 0 )
			w_nPrevSelectViewPos = parent.getCount() - 1;

		// Example: selected child 0 in a six-item list gives previous index 5; if only four rows
		// are visible, getChildAt(5) is null and nothing is reset.
		viewItem = (LinearLayout)parent.getChildAt( w_nPrevSelectViewPos );

		if ( viewItem != null )
		{
			for ( int i = 0; i < viewItem.getChildCount(); i++ )
			{
				view = (TextView)viewItem.getChildAt( i );
				if ( view != null )
				{
					view.setTypeface( null, Typeface.NORMAL );
				}
			}
		}

		// Mirror case: an index at or past the adapter count wraps to child 0.
		if ( w_nNextSelectViewPos >= parent.getCount() )
			w_nNextSelectViewPos = 0;

		viewItem = (LinearLayout)parent.getChildAt( w_nNextSelectViewPos );

		if ( viewItem != null )
		{
			for ( int i = 0; i < viewItem.getChildCount(); i++ )
			{
				view = (TextView)viewItem.getChildAt( i );
				if ( view != null )
				{
					view.setTypeface( null, Typeface.NORMAL );
				}
			}
		}
	}

	/**
	 * Shows a non-cancelable one-button alert. When isActivityFinish is true the context must be
	 * an Activity, because the click casts it and finishes it; otherwise the click sends the play
	 * message.
	 */
	public void showAlertDialog( Context context, int titleId, int iconid, int msgId, int btnId, final boolean isActivityFinish )
	{
		AlertDialog ad = new AlertDialog.Builder( context ).create();
		ad.setCancelable( false );

		TextView title = new TextView( context );
		title.setText( context.getResources().getText( titleId ) );
		title.setPadding( 10, 10, 10, 10 );
		title.setGravity( Gravity.CENTER_HORIZONTAL );
		title.setTextColor( Color.BLACK );
		title.setTextSize( 20 );
		ad.setIcon( iconid );
		ad.setTitle( context.getResources().getText( titleId ) );

		// A null result leaves the dialog without a message.
		CharSequence msg = context.getResources().getText( msgId );
		if ( msg != null )
			ad.setMessage( msg );

		ad.setButton( DialogInterface.BUTTON_POSITIVE, context.getResources().getText( btnId ), new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				dialog.dismiss();
				if ( isActivityFinish == true )
					( (Activity)context ).finish();
				else
					play();
			}
		} );

		ad.show();
	}

	/**
	 * Builds the add or edit dialog with the bookmark_edit layout and a black title;
	 * displayBookmarkEdit repeats this with bookmark_edit2 and a white title. The pause message is
	 * sent once the dialog is shown, and every button sends the play message before dismissing.
	 */
	public void newdisplayBookmarkEdit( Context context, int titleId, String msg, final BookmarkCommand command, final ClaSubtitleData bookmark )
	{
		AlertDialog.Builder builder;

		// Final copies let the button listeners read the original bookmark after this method
		// returns.
		final ClaSubtitleData m_bookmark = bookmark;
		final EditText m_editTitle;

		builder = new AlertDialog.Builder( context );
		builder.setCancelable( false );

		TextView title = new TextView( context );
		title.setText( context.getResources().getText( titleId ) );
		title.setPadding( 10, 10, 10, 10 );
		title.setGravity( Gravity.CENTER_HORIZONTAL );
		title.setTextColor( Color.BLACK );
		title.setTextSize( 20 );

		builder.setCustomTitle( title );

		LinearLayout layout = (LinearLayout)View.inflate( context, R.layout.bookmark_edit, null );

		TextView bookmark_time = (TextView)layout.findViewById( R.id.bookmark_time );
		bookmark_time.setText( msg );

		m_editTitle = (EditText)layout.findViewById( R.id.bookmark_edit_title );
		m_editTitle.setText( bookmark.getText() );
		m_editTitle.requestFocus();

		builder.setView( layout );

		// The positive slot holds Cancel and the negative slot holds the confirming action, so
		// BUTTON_NEGATIVE below is the button the text watcher toggles.
		builder.setPositiveButton( context.getResources().getText( android.R.string.cancel ), new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				play();
				dialog.dismiss();
			}
		} );

		if ( command == BookmarkCommand.ADD )
		{
			builder.setNegativeButton( context.getResources().getText( android.R.string.ok ), new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					// A new object is built from the original time and the edited text; the
					// bookmark passed in is not changed.
					ClaSubtitleData bookmark = new ClaSubtitleData( m_bookmark.getTime(), m_editTitle.getText().toString(), true );

					// The result is used as the row to scroll to. Only a value above zero triggers
					// the adapter refresh and scroll, while the file is exported either way.
					int w_nRes = m_BookmarkManager.addSubTtile( bookmark );

					m_BookmarkManager.exportSubtitleFile();

					if ( w_nRes > 0 )
					{
						BaseAdapter adapter = (BaseAdapter)m_viewBookmarkList.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();

						m_nBookmarkVisibleItemPos = w_nRes;
						m_viewBookmarkList.setSelectionFromTop( m_nBookmarkVisibleItemPos, 0 );
					}

					play();
					dialog.dismiss();
				}
			} );
		} else
		{
			// Delete sits in the neutral slot, which the text watcher never disables, so it works
			// even with an empty title.
			builder.setNeutralButton( context.getResources().getText( R.string.btn_bookmark_delete ), new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					m_BookmarkManager.removeSubTtile( m_bookmark );

					m_BookmarkManager.exportSubtitleFile();

					( (BaseAdapter)m_viewBookmarkList.getAdapter() ).notifyDataSetChanged();

					// Message 16 is sent only when no bookmark remains after the removal.
					if ( m_BookmarkManager.getBookmarkData().size() == 0 )
					{
						Message hideBookmarkMsg = mMediaControllerHandler.obtainMessage( 16 );
						mMediaControllerHandler.sendMessage( hideBookmarkMsg );
					}

					play();
					dialog.dismiss();
				}
			} );

			builder.setNegativeButton( context.getResources().getText( R.string.btn_bookmark_modify ), new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					// The flag is false here and true for add; changeSubTtile receives a new
					// object carrying the original time and the edited text.
					ClaSubtitleData bookmark = new ClaSubtitleData( m_bookmark.getTime(), m_editTitle.getText().toString(), false );

					m_BookmarkManager.changeSubTtile( bookmark );

					m_BookmarkManager.exportSubtitleFile();

					( (BaseAdapter)m_viewBookmarkList.getAdapter() ).notifyDataSetChanged();

					play();
					dialog.dismiss();
				}
			} );
		}

		builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog )
			{
				// Sends the same message as play().
				mMediaControllerHandler.sendMessage( mMediaControllerHandler.obtainMessage( 12 ) );
			}
		} );

		// getButton must follow show(), because the dialog creates its buttons only when shown and
		// returns null before that.
		AlertDialog ad = builder.create();
		ad.show();

		// the confirm button stays disabled while the title is empty
		final Button m_btnConfirm = ad.getButton( AlertDialog.BUTTON_NEGATIVE );
		TextWatcher m_TextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count )
			{
				if ( m_editTitle.getText().toString().isEmpty() )
					m_btnConfirm.setEnabled( false );
				else
					m_btnConfirm.setEnabled( true );
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after )
			{
			}

			@Override
			public void afterTextChanged( Editable s )
			{
			}
		};

		m_editTitle.addTextChangedListener( m_TextWatcher );
		// The watcher fires only on edits, so the initial text is checked once here.
		if ( m_editTitle.getText().toString().isEmpty() )
			m_btnConfirm.setEnabled( false );

		// Sent last, after the dialog is on screen, so it pairs with the play message each button
		// sends.
		pause();
	}
	
	/**
	 * Same flow as newdisplayBookmarkEdit; only the layout and the title colour differ.
	 */
	public void displayBookmarkEdit( Context context, int titleId, String msg, final BookmarkCommand command, final ClaSubtitleData bookmark )
	{
		AlertDialog.Builder builder;

		final ClaSubtitleData m_bookmark = bookmark;
		final EditText m_editTitle;

		builder = new AlertDialog.Builder( context );
		builder.setCancelable( false );

		TextView title = new TextView( context );
		title.setText( context.getResources().getText( titleId ) );
		title.setPadding( 10, 10, 10, 10 );
		title.setGravity( Gravity.CENTER_HORIZONTAL );
		title.setTextColor( Color.WHITE );
		title.setTextSize( 20 );

		builder.setCustomTitle( title );

		// bookmark_edit2 must contain the bookmark_time and bookmark_edit_title ids, or
		// findViewById returns null and the setText calls below throw.
		LinearLayout layout = (LinearLayout)View.inflate( context, R.layout.bookmark_edit2, null );

		TextView bookmark_time = (TextView)layout.findViewById( R.id.bookmark_time );
		bookmark_time.setText( msg );

		m_editTitle = (EditText)layout.findViewById( R.id.bookmark_edit_title );
		m_editTitle.setText( bookmark.getText() );
		m_editTitle.requestFocus();

		builder.setView( layout );

		builder.setPositiveButton( context.getResources().getText( android.R.string.cancel ), new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				play();
				dialog.dismiss();
			}
		} );

		if ( command == BookmarkCommand.ADD )
		{
			builder.setNegativeButton( context.getResources().getText( android.R.string.ok ), new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					ClaSubtitleData bookmark = new ClaSubtitleData( m_bookmark.getTime(), m_editTitle.getText().toString(), true );

					// As in the other dialog, a result above zero becomes the remembered row,
					// while the export happens regardless.
					int w_nRes = m_BookmarkManager.addSubTtile( bookmark );

					m_BookmarkManager.exportSubtitleFile();

					if ( w_nRes > 0 )
					{
						BaseAdapter adapter = (BaseAdapter)m_viewBookmarkList.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();

						m_nBookmarkVisibleItemPos = w_nRes;
						m_viewBookmarkList.setSelectionFromTop( m_nBookmarkVisibleItemPos, 0 );
					}

					play();
					dialog.dismiss();
				}
			} );
		} else
		{
			builder.setNeutralButton( context.getResources().getText( R.string.btn_bookmark_delete ), new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					m_BookmarkManager.removeSubTtile( m_bookmark );

					m_BookmarkManager.exportSubtitleFile();

					( (BaseAdapter)m_viewBookmarkList.getAdapter() ).notifyDataSetChanged();

					// Message 16 is sent once the last bookmark is gone.
					if ( m_BookmarkManager.getBookmarkData().size() == 0 )
					{
						Message hideBookmarkMsg = mMediaControllerHandler.obtainMessage( 16 );
						mMediaControllerHandler.sendMessage( hideBookmarkMsg );
					}

					play();
					dialog.dismiss();
				}
			} );

			builder.setNegativeButton( context.getResources().getText( R.string.btn_bookmark_modify ), new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					ClaSubtitleData bookmark = new ClaSubtitleData( m_bookmark.getTime(), m_editTitle.getText().toString(), false );

					m_BookmarkManager.changeSubTtile( bookmark );

					m_BookmarkManager.exportSubtitleFile();

					( (BaseAdapter)m_viewBookmarkList.getAdapter() ).notifyDataSetChanged();

					play();
					dialog.dismiss();
				}
			} );
		}

		builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog )
			{
				mMediaControllerHandler.sendMessage( mMediaControllerHandler.obtainMessage( 12 ) );
			}
		} );

		AlertDialog ad = builder.create();
		ad.show();

		// the confirm button stays disabled while the title is empty
		final Button m_btnConfirm = ad.getButton( AlertDialog.BUTTON_NEGATIVE );
		TextWatcher m_TextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count )
			{
				if ( m_editTitle.getText().toString().isEmpty() )
					m_btnConfirm.setEnabled( false );
				else
					m_btnConfirm.setEnabled( true );
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after )
			{
			}

			@Override
			public void afterTextChanged( Editable s )
			{
			}
		};

		m_editTitle.addTextChangedListener( m_TextWatcher );
		if ( m_editTitle.getText().toString().isEmpty() )
			m_btnConfirm.setEnabled( false );

		// Pause is sent after the dialog appears; each button path sends play before dismiss.
		pause();
	}
	
	/**
	 * Sends message 12; does nothing when no controller handler has been set.
	 */
	private void play()
	{
		if ( mMediaControllerHandler != null )
			mMediaControllerHandler.sendMessage( mMediaControllerHandler.obtainMessage( 12 ) );
	}

	/**
	 * Sends message 10, with the same null guard as play().
	 */
	private void pause()
	{
		if ( mMediaControllerHandler != null )
			mMediaControllerHandler.sendMessage( mMediaControllerHandler.obtainMessage( 10 ) );
	}
}
