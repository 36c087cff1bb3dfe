/*
 * Lists one lecture's videos and plays a chosen one in an embedded player. The list comes either
 * from a server JSON array (streaming mode) or from local database rows of downloaded files.
 * Tapping rows toggles a selection that drives a sliding bottom action bar, and every action
 * button goes through onClick to startVideo, download queueing or deleteFiles. Player state
 * changes feed a PlayInfo timer whose total sendPlayTime posts to the server, or saves in the
 * local database when offline or when the post fails. Broadcast receivers for download progress
 * and deletions refresh the shared mItemList, and orientation changes switch between an inline
 * 16:10 player and full screen.
 */
package kr.braronex.app.no1hsk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import kr.braronex.altplusmediaplayer.player.IMediaPlayer;
import kr.braronex.altplusmediaplayer.player.IMediaPlayer.OnCompletionListener;
import kr.braronex.altplusmediaplayer.widget.BookmarkList;
import kr.braronex.altplusmediaplayer.widget.NewMediaController;
import kr.braronex.altplusmediaplayer.widget.NewMediaController.OnHiddenListener;
import kr.braronex.altplusmediaplayer.widget.NewMediaController.OnLockListener;
import kr.braronex.altplusmediaplayer.widget.NewMediaController.OnShownListener;
import kr.braronex.altplusmediaplayer.widget.NewVideoView;
import kr.braronex.altplusmediaplayer.widget.NewVideoView.ErrorLogger;
import kr.braronex.altplusmediaplayer.widget.NewVideoView.OnViewMediaRepeatListener;
import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MLOG;
import kr.braronex.app.no1hsk.libs.MyAsyncHttpClient;
import kr.braronex.app.no1hsk.model.VODListItem;
import kr.braronex.app.no1hsk.network.AltDownloadFileThread;
import kr.braronex.app.no1hsk.player.PlayerUtil;
import kr.braronex.app.no1hsk.service.MoonDownloadService;

import net.hockeyapp.android.metrics.MetricsManager;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so all bottom-bar buttons share one dispatcher, onClick;
 * forcePlayButtonClick and the playlist rows also call it directly to reuse its play path.
 */
public class VideoListFragment extends NetworkBasedFragment implements OnClickListener {
	private final String TAG = getClass().getName();

	public VideoListFragment() {}
	/**
	 * Download-mode constructor: mLecNo picks which downloaded database rows setDOWNList loads.
	 */
	public VideoListFragment(String lec_no) {
		mLecNo = lec_no;
	}
	/**
	 * Streaming-mode constructor: the array is parsed later by setVODList in onCreateView, and
	 * vodIdx is only stored into the last-view preferences when a video starts.
	 */
	public VideoListFragment(JSONArray jsonArray, String vodIdx) {
		mJsonArray = jsonArray;
		mVodIdx = vodIdx;
		mIsStreamingList = true;
	}

	private Typeface mTypeface;

	//Download List
	String mLecNo;
	private String mLecTitle;
	private ListView mListView;
	private VODListAdapter mListAdapter;
	/**
	 * Every list item in display order; it backs both VODListAdapter and PlayerVideoListAdapter
	 * and is searched by vod_no in the download receiver.
	 */
	private ArrayList<VODListItem> mItemList = new ArrayList<VODListItem>();
	/**
	 * Streaming-only subset of mItemList holding items whose raw vodapp field is non-empty and not
	 * "0"; the streaming playlist and its prev/next buttons walk this list instead.
	 */
	private ArrayList<VODListItem> mVodItemList = new ArrayList<VODListItem>();
	/**
	 * Selected items in the order they were tapped; the bottom bar's buttons act on it and most of
	 * them clear it afterwards.
	 */
	private ArrayList<VODListItem> mSelectedItemList = new ArrayList<VODListItem>();
	ImageView ivtutoriallock;
	ImageView ivtutorialmenu;
	LinearLayout llsearch;
	RelativeLayout rltutoriallandscape;
	RelativeLayout rltutorialportraitvideo;
	RelativeLayout rltutorialbottom;
	RelativeLayout rltutorialtop;
	RelativeLayout rltutorialvideo;
	TextView tvclose;

    /**
     * Slide-in playlist laid over the video; it counts as open whenever translationX differs from
     * mPanelHideX.
     */
    View mListPanel;
    /**
     * Measured panel width, used as the translationX that parks the panel just off the right edge;
     * 0 until onCreateView measures it.
     */
    int mPanelHideX;
    /**
     * Shown only while the playlist panel is open; it swallows touches on the video.
     */
    View mBlockOverlay;
	View mCenterLayout;
	View mTopLayout;
	View mBottomLayout;
	View mVideoArea;
	TextView mVodListTitleView;
	TextView mLectureLearnedInfo;
	/**
	 * Cached copy of the progress text so onResume can put it back on the view.
	 */
	private String mLectureLearnedInfoString;
	NewVideoView mVideoView;

	ImageButton mBtnLiveDown;
	ImageButton mBtnLiveLearn;
	ImageButton mBtnLiveRhythm;
	ImageButton mBtnLiveAudio;
	ImageButton mShareButton;

	Button mBtnDownDeleteAll;
	ImageButton mBtnDownDelete;
	ImageButton mBtnDownLearn;

	NewMediaController mMediaController;

	/**
	 * The item that single-item actions use; set when exactly one row is selected or by
	 * forcePlayButtonClick, and reset to null after each action.
	 */
	private VODListItem mSelectedItem;
    /**
     * Both adapters compare rows with equals against this to colour the one now playing; null
     * while nothing plays.
     */
    private VODListItem mPlayingItem;
	/**
	 * Orientation request saved when the search screen opens, restored when onCreateView reuses
	 * the saved view.
	 */
	private int mPrevRequestedOrientationWhenSearch;
	/**
	 * The whole fragment view kept while the search screen is shown; a non-null value tells
	 * onCreateView to reuse it instead of inflating.
	 */
	private View mTemporarySavedViewWhenSearch;

	KPsSharedPreferences pref;

	/**
	 * Caches row child views so getView skips findViewById on reuse.
	 */
	private class VODListItemHolder {
        /**
         * Position the row was built for; getView inflates a fresh row when a recycled view
         * carries another position.
         */
        int position;
		ImageView completeImg;
		ImageView downloadedImg;
		TextView vodID;
		TextView vodTitle;
		TextView vodTime;
		ProgressBar progressBar;
	}

	/**
	 * Adapter for the main lecture list over mItemList, showing number, title, minutes, download
	 * progress, watched mark and selection colour.
	 */
	public class VODListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return mItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			final Context context = parent.getContext();
			final VODListItem item = mItemList.get(position);
            VODListItemHolder holder;

			if (v == null) {
				v = ((LayoutInflater) context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listitem_lecture, parent, false);

                holder = new VODListItemHolder();
                holder.vodID = (TextView) v.findViewById(R.id.downlist_item_vodid);
                holder.vodTitle = (TextView) v.findViewById(R.id.downlist_item_vodtitle);
                holder.vodTime = (TextView) v.findViewById(R.id.downlist_item_vodtime);
                holder.completeImg = (ImageView) v.findViewById(R.id.downlist_item_complete);
				holder.position = position;
				holder.downloadedImg = (ImageView) v.findViewById(R.id.downlist_item_downloaded);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.downlist_item_progress);
                v.setTag(holder);
			}
            else {
                holder = (VODListItemHolder) v.getTag();
                if (v != null && holder.position != position) {
                    v = ((LayoutInflater) context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listitem_lecture, parent, false);
                    holder = new VODListItemHolder();
                    holder.vodID = (TextView) v.findViewById(R.id.downlist_item_vodid);
                    holder.vodTitle = (TextView) v.findViewById(R.id.downlist_item_vodtitle);
                    holder.vodTime = (TextView) v.findViewById(R.id.downlist_item_vodtime);
                    holder.completeImg = (ImageView) v.findViewById(R.id.downlist_item_complete);
                    holder.position = position;
                    holder.downloadedImg = (ImageView) v.findViewById(R.id.downlist_item_downloaded);
                    holder.progressBar = (ProgressBar) v.findViewById(R.id.downlist_item_progress);
                    v.setTag(holder);
                }
            }

			// The playing row is drawn in brown and all others in black; the colour must be reset
			// in both branches because views are reused.
			if (item.equals(mPlayingItem)) {
                holder.vodID.setTextColor(getResources().getColor(R.color.color_Brown));
                holder.vodTime.setTextColor(getResources().getColor(R.color.color_Brown));
                holder.vodTitle.setTextColor(getResources().getColor(R.color.color_Brown));
            }
            else {
                holder.vodID.setTextColor(Color.BLACK);
                holder.vodTime.setTextColor(Color.BLACK);
                holder.vodTitle.setTextColor(Color.BLACK);
            }

			// The lecture number is shown with a unit suffix appended.
			holder.vodID.setText(String.format("%d강", item.getGang_no()));
			// Backticks in titles are shown as apostrophes; the same replacement is used in both
			// playlist adapters.
			holder.vodTitle.setText(item.getVod_title().replace("`", "'"));
			String time = item.getVod_time();
			// A null, empty or "0" duration shows nothing, so a lecture with unknown length has a
			// blank time field rather than a zero.
			if (time == null || time.equals("0") || time.equals("")) {
				holder.vodTime.setText("");
			} else {
				holder.vodTime.setText(String.format("%s분", time));
			}

            // The progress bar appears only while an item is waiting or downloading; otherwise it
            // is hidden and, for the complete state, the downloaded badge is turned on.
            if (item.getDownloadState() == VODListItem.DOWNLOAD_WAIT || item.getDownloadState() == VODListItem.DOWNLOAD_DOWNLOADING) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(item.getDownloadProgress());
            }
            else {
                holder.progressBar.setVisibility(View.GONE);
                if (item.getDownloadState() == VODListItem.DOWNLOAD_COMPLETE) {
                    holder.downloadedImg.setVisibility(View.VISIBLE);
                }
            }

			if (item.getViewComplete()) {
				holder.completeImg.setVisibility(View.VISIBLE);
			} else {
				holder.completeImg.setVisibility(View.GONE);
			}
			// Selected rows get the same lavender colour that onItemClick paints immediately on
			// tap.
			if (item.getSelected()) {
				v.setBackgroundColor(Color.rgb(198, 196, 255));
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}

			return v;
		}
	}

	// Player List
	boolean mIsStreamingList = false;
    /**
     * Set by startVideo when the path ends in mp3; audio keeps playing in onPause and raises a
     * notification instead of pausing.
     */
    boolean mIsAudio = false;
    /**
     * Path of the current media; a local-host URL prefix marks playback through the local player,
     * which getExtraData labels "download" and stopVideo stops via PlayerUtil. Null after
     * stopVideo or deleteFiles removes the playing file.
     */
    String mVideoPath = "";
	/**
	 * Set only when playback was paused by a ringing call or by onPause, so onResume and call end
	 * restart just those pauses and not ones the user made.
	 */
	boolean mAutoPaused = false;

    PhoneStateListener mPhoneCheckListener;

    //Notification
    NotificationManager mNotificationManager;
    /**
     * One fixed id lets setNotificationBar cancel exactly the notification it posted.
     */
    private static final int NOTIFICATION_ID = 1102;

    /**
     * Date as yyyyMMdd, from the server when setToday succeeds, otherwise from the device calendar
     * in GMT+9; sent as begin_localtime in play logs.
     */
    String mToday;
	JSONArray mJsonArray;
	String mVodIdx;
	/**
	 * Set by setVideoLandscape; onBackPressed uses it to decide whether back leaves full screen.
	 */
	boolean mIsVideoViewFullscreen = false;
	/**
	 * Milliseconds for every playlist panel slide.
	 */
	int mPanelAnimDuration = 200;

	/**
	 * Playlist panel adapter for download mode, listing all of mItemList; tapping a row plays it
	 * and slides the panel closed.
	 */
	public class PlayerVideoListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return mItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return mItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			final Context context = parent.getContext();
			if (v == null) {
				v = ((LayoutInflater)context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.player_list_item, parent, false);
			}
			
			TextView gangView = (TextView)v.findViewById(R.id.gang_no);
			TextView titleView = (TextView)v.findViewById(R.id.vod_title);
			final VODListItem item = mItemList.get(position);
			
			gangView.setText(item.getGang_no()+"강");
			titleView.setText(item.getVod_title().replace("`", "'"));

			if (item.equals(mPlayingItem)) {
                gangView.setTextColor(getResources().getColor(R.color.color_Brown));
                titleView.setTextColor(getResources().getColor(R.color.color_Brown));
            }
            else {
                gangView.setTextColor(Color.BLACK);
                titleView.setTextColor(Color.BLACK);
            }
			
			// The listener is set on every bind, replacing the earlier one, so a recycled row
			// always plays the item it now shows.
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					forcePlayButtonClick(item);
                    mListPanel.animate().translationX(mPanelHideX).setDuration(mPanelAnimDuration);
                    mBlockOverlay.setVisibility(View.GONE);
				}
			});
			
			return v;
		}
	}

	/**
	 * Playlist panel adapter for streaming mode; it lists mVodItemList, so items without a
	 * playable source do not appear.
	 */
	public class PlayerStreamingVideoListAdapter extends BaseAdapter{
		@Override
		public int getCount() { return mVodItemList.size(); }

		@Override
		public Object getItem(int position) { return mVodItemList.get(position); }

		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			final Context context = parent.getContext();
			if (v == null) {
				v = ((LayoutInflater)context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.player_list_item, parent, false);
			}
			
			TextView gangView = (TextView)v.findViewById(R.id.gang_no);
			TextView titleView = (TextView)v.findViewById(R.id.vod_title);
			final VODListItem item = mVodItemList.get(position);
			
			gangView.setText(item.getGang_no()+"강");
			titleView.setText(item.getVod_title().replace("`", "'"));
			if (item.equals(mPlayingItem)) {
                gangView.setTextColor(getResources().getColor(R.color.color_Brown));
                titleView.setTextColor(getResources().getColor(R.color.color_Brown));
            }
            else {
                gangView.setTextColor(Color.BLACK);
                titleView.setTextColor(Color.BLACK);
            }
			
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					forcePlayButtonClick(item);
                    mListPanel.animate().translationX(mPanelHideX).setDuration(mPanelAnimDuration);
                    mBlockOverlay.setVisibility(View.GONE);
				}
			});
			
			return v;
		}
	}

	/**
	 * Toggles a row's selection and rebuilds the bottom action bar from the resulting selection.
	 */
	OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			final VODListItem item = mItemList.get(position);
			
			// The new state is the inverse of the stored flag; the contains checks below keep
			// mSelectedItemList free of duplicates.
			Boolean bCheck = !item.getSelected();
			item.setSelected(bCheck);
			if (bCheck) {
				if (mSelectedItemList.contains(item) == false) {
					mSelectedItemList.add(item);
					v.setBackgroundColor(Color.rgb(198, 196, 255));
				}
			}
			else {
				if (mSelectedItemList.contains(item)) {
					mSelectedItemList.remove(item);
					v.setBackgroundColor(Color.TRANSPARENT);
				}
			}

			// The bar slides up only if it is not already at rest, avoiding a restart of the
			// animation on every tap.
			if (mSelectedItemList.size() > 0) {
				if (mBottomLayout.getTranslationY() != 0) {
					mBottomLayout.animate().translationY(0).setDuration(250);
				}
				// Stays true unless a rhythm or audio button is shown, in which case
				// setShowButtonIcon picks the alternate images for the other buttons.
				boolean showButtonIcon = true;

				// Streaming mode: all four buttons are hidden first, then each is turned back on
				// only if its condition holds for the current selection.
				if (mIsStreamingList) {
					mBtnLiveLearn.setVisibility(View.GONE);
					mBtnLiveDown.setVisibility(View.GONE);
					mBtnLiveRhythm.setVisibility(View.GONE);
					mBtnLiveAudio.setVisibility(View.GONE);
					
					// Learn, rhythm and audio need a single item; with two or more selected only
					// the download button can appear.
					if (mSelectedItemList.size() == 1) {
						mSelectedItem = mSelectedItemList.get(0);
						// A source that is empty or "0" means no playable video, matching the
						// check that disables download in setVODList.
						if (!mSelectedItem.getSource().equals("0") && !mSelectedItem.getSource().equals("")) {
							mBtnLiveLearn.setVisibility(View.VISIBLE);
						}
						if (mSelectedItem.getSound_url_1().length() > 0) {
                            showButtonIcon = false;
							mBtnLiveRhythm.setVisibility(View.VISIBLE);
						}
						if (mSelectedItem.getSound_url_2().length() > 0) {
                            showButtonIcon = false;
							mBtnLiveAudio.setVisibility(View.VISIBLE);
						}
					}

					//Download
					for (int i = 0; i < mSelectedItemList.size(); i++) {
						int state = mSelectedItemList.get(i).getDownloadState();
						if (state == VODListItem.DOWNLOAD_NOT_REQUESTED) {
							mBtnLiveDown.setVisibility(View.VISIBLE);
							break;
						}
					}

					// If no button qualifies the bar slides away even though rows stay selected;
					// for example, two selected items that are both already downloaded leave
					// nothing to press.
					if (mBtnLiveLearn.getVisibility() == View.GONE && mBtnLiveDown.getVisibility() == View.GONE
						&& mBtnLiveRhythm.getVisibility() == View.GONE && mBtnLiveAudio.getVisibility() == View.GONE) {
						mBottomLayout.animate().translationY(mBottomLayout.getHeight()).setDuration(250);
					}
				}
				else {
					mBtnDownLearn.setVisibility(View.GONE);
					mBtnDownDelete.setVisibility(View.GONE);
					
					if (mSelectedItemList.size() == 1) {
						mBtnDownLearn.setVisibility(View.VISIBLE);
						mBtnDownDelete.setVisibility(View.VISIBLE);
						mSelectedItem = mSelectedItemList.get(0);
					}
					else {
						mBtnDownLearn.setVisibility(View.GONE);
						mBtnDownDelete.setVisibility(View.VISIBLE);
					}
				}

				setShowButtonIcon(showButtonIcon);
			}
			else {
				// With nothing selected the bar is pushed down by its own height, fully off
				// screen.
				mBottomLayout.animate().translationY(mBottomLayout.getHeight()).setDuration(250);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NanumGothic.ttf");

		mDownloadReceiver =  new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// In streaming mode the broadcast's vod_no is matched against mItemList, and
				// events for lectures not in this list are ignored.
				if (mIsStreamingList) {
					String event = intent.getStringExtra("event");
					String vod_no = intent.getStringExtra("vod_no");

					VODListItem targetItem = null;
					for (int i = 0; i < mItemList.size(); i++) {
						VODListItem item = mItemList.get(i);
						if (item.getVod_no().equals(vod_no)) {
							targetItem = item;
							break;
						}
					}
					if (targetItem == null) return;

					// A "progress" event carries progress_percent as a string parsed with
					// Integer.valueOf, which throws on non-numeric text; any event other than
					// progress or complete puts the item back to not requested.
					if (event.equals("progress")) {
						targetItem.setDownloadState(VODListItem.DOWNLOAD_DOWNLOADING);
						targetItem.setDownloadProgress(Integer.valueOf(intent.getStringExtra("progress_percent")));
						mListAdapter.notifyDataSetChanged();
					}
					else if (event.equals("complete")) {
						targetItem.setDownloadState(VODListItem.DOWNLOAD_COMPLETE);
						mListAdapter.notifyDataSetChanged();
					}
					else {
						targetItem.setDownloadState(VODListItem.DOWNLOAD_NOT_REQUESTED);
						mListAdapter.notifyDataSetChanged();
					}

				}
				else {
					// In download mode only completion matters: the list is reloaded from the
					// database, and setDOWNList's contains check keeps rows already listed from
					// being added twice.
					if (intent.getStringExtra("event").equals("complete")) {
						setDOWNList(mLecNo);
					}
				}
			}
		};

		IntentFilter intfilter = new IntentFilter("kr.braronex.app.no1hsk.DOWNLOAD");
		getActivity().registerReceiver(mDownloadReceiver, intfilter);

		// Delete
		mDeleteReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mItemList.clear();
				mSelectedItemList.clear();
				mSelectedItem = null;
				
				if (mIsStreamingList) {
					setVODList(mJsonArray);
				} else {
					setDOWNList(mLecNo);
				}
			}
		};
		
		IntentFilter intfilter1 = new IntentFilter("kr.braronex.app.no1hsk.DELETE");
		getActivity().registerReceiver(mDeleteReceiver, intfilter1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pref = new KPsSharedPreferences(getActivity());
        // Tutorial flags are persisted, so each tutorial shows until its flag is stored as true.
        isTutorialPortrait = pref.get("isTutorialPortrait",false);
        isTutorialLandscape = pref.get("isTutorialLandscape",false);

		//Notification
		mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

		//InComing Phone
        mPhoneCheckListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if(state == TelephonyManager.CALL_STATE_IDLE) {
                    // the call has ended: a video that the ringing paused plays on
                    if (mAutoPaused) {
                        mAutoPaused = false;
                        mVideoView.start();
                    }
                } else if(state == TelephonyManager.CALL_STATE_RINGING) {
                    if (mVideoView.isPlaying()) {
                        mAutoPaused = true;
                        mVideoView.pause();
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    // the call was answered: the video stays paused until it ends
                }
            }
        };

        TelephonyManager telManager = (TelephonyManager)getActivity().getSystemService(
                Context.TELEPHONY_SERVICE);
        // Registered on every view creation and removed in onDestroyView.
        telManager.listen(mPhoneCheckListener, PhoneStateListener.LISTEN_CALL_STATE);

		View baseView = null;
		// Coming back from the search screen: the saved view is reused as is, so the list,
		// selection and player keep their state, and none of the setup below runs again.
		if (mTemporarySavedViewWhenSearch != null) {
			baseView = mTemporarySavedViewWhenSearch;
			mTemporarySavedViewWhenSearch = null;
			baseView.setVisibility(View.VISIBLE);
			// reset orientation
			getActivity().setRequestedOrientation(mPrevRequestedOrientationWhenSearch);
		}
		else {
            // Rotation is disabled on MoonActivity while the list view is first built.
            if (getActivity().getClass().equals(MoonActivity.class)) ((MoonActivity)getActivity()).setScreenRotation(false);
            mPlayingItem = null;
            baseView = inflater.inflate(R.layout.fragment_videolist, container, false);
            mListView = (ListView) baseView.findViewById(R.id.downlist_list);

            mListAdapter = new VODListAdapter();
            mListView.setAdapter(mListAdapter);
            mListView.setOnItemClickListener(mOnItemClickListener);

            mTopLayout = baseView.findViewById(R.id.downlist_top);
            mCenterLayout = baseView.findViewById(R.id.downlist_center);
            mBottomLayout = baseView.findViewById(R.id.downlist_bottom);
            mVideoArea = baseView.findViewById(R.id.downlist_video);

            //플레이어 영역 고정
            DisplayMetrics metrics = new DisplayMetrics();
            this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            float density = this.getActivity().getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoArea.getLayoutParams();
            int fixheight = (int)(((metrics.widthPixels / 16) * 10) + 0.5f);
            layoutParams.height = fixheight;
            mVideoArea.setLayoutParams(layoutParams);

            mVodListTitleView = (TextView) baseView.findViewById(R.id.downlist_vod_title);
            mLectureLearnedInfo = (TextView) baseView.findViewById(R.id.downlist_live_lec_info);

            // Must run after mVideoArea is found, because initVideoView casts it to a FrameLayout
            // and inflates the playlist panel into it.
            initVideoView(baseView);

            View vDownloadCenter = baseView.findViewById(R.id.downlist_down_center);
            View vLiveCenter = baseView.findViewById(R.id.downlist_live_center);
            View vDownloadBottom = baseView.findViewById(R.id.downlist_down_bottom);
            View vLiveBottom = baseView.findViewById(R.id.downlist_live_bottom);

            mBtnDownDeleteAll = (Button)baseView.findViewById(R.id.downlist_alldelete);
            mBtnDownDeleteAll.setOnClickListener(this);

            mBtnDownLearn = (ImageButton)baseView.findViewById(R.id.downlist_down_learn);
            mBtnDownLearn.setOnClickListener(this);
            mBtnDownDelete = (ImageButton)baseView.findViewById(R.id.downlist_down_delete);
            mBtnDownDelete.setOnClickListener(this);

            mBtnLiveLearn = (ImageButton)baseView.findViewById(R.id.downlist_live_learn);
            mBtnLiveLearn.setOnClickListener(this);
            mBtnLiveDown = (ImageButton)baseView.findViewById(R.id.downlist_live_down);
            mBtnLiveDown.setOnClickListener(this);
            mBtnLiveAudio = (ImageButton)baseView.findViewById(R.id.downlist_live_audio);
            mBtnLiveAudio.setOnClickListener(this);
            mBtnLiveRhythm = (ImageButton)baseView.findViewById(R.id.downlist__live_rhythm);
            mBtnLiveRhythm.setOnClickListener(this);
            // The list is loaded after the title and progress views exist, since both loaders
            // write the lecture title into them.
            if (mIsStreamingList) {
                setVODList(mJsonArray);
                vDownloadCenter.setVisibility(View.GONE);
                vDownloadBottom.setVisibility(View.GONE);
				vLiveCenter.setVisibility(View.VISIBLE);
				vLiveBottom.setVisibility(View.VISIBLE);
            }
            else {
                setDOWNList(mLecNo);
				vLiveCenter.setVisibility(View.GONE);
				vLiveBottom.setVisibility(View.GONE);
                vDownloadCenter.setVisibility(View.VISIBLE);
                vDownloadBottom.setVisibility(View.VISIBLE);
            }

            // Measured with unspecified specs to get the panel's natural width before layout;
            // initVideoView positioned it while mPanelHideX was still 0, so it is moved off screen
            // again here.
            mListPanel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            mPanelHideX = mListPanel.getMeasuredWidth();
            mListPanel.setTranslationX(mPanelHideX);

            mShareButton = (ImageButton) baseView.findViewById(R.id.downlist_vod_share);
            // Share uses the lec_no of the first JSON entry in streaming mode and mLecNo in
            // download mode, then loads the share page into the dialog's web view.
            mShareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String lec_no;
                    if (mIsStreamingList) lec_no = mJsonArray.optJSONObject(0).optString("lec_no", "");
                    else lec_no = mLecNo;
                    String shareURL = "http://www.lecture-server.example/app_api/ajax_app_api.php?mode=sns_layer&lec_no=" + lec_no;
                    final ShareDialog dialog = new ShareDialog(getActivity());
                    dialog.show();
                    dialog.getCloseButton().setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.getWebView().loadUrl(shareURL);
                }
            });
            // The button is left invisible right after its listener is set.
            mShareButton.setVisibility(View.INVISIBLE);

            // hide bottom
            if (mSelectedItemList.size() == 0) {
                mBottomLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int height = mBottomLayout.getMeasuredHeight();
                mBottomLayout.setTranslationY(height);
            }

            rltutorialvideo = (RelativeLayout)baseView.findViewById(R.id.rltutorialvideo);
            ivtutoriallock = (ImageView)baseView.findViewById(R.id.ivtutoriallock);
            rltutorialportraitvideo = (RelativeLayout)baseView.findViewById(R.id.rltutorialportrait);
            rltutorialtop = (RelativeLayout)baseView.findViewById(R.id.rltutorialtop);
            rltutorialbottom = (RelativeLayout)baseView.findViewById(R.id.rltutorialbottom);

            ivtutorialmenu = (ImageView)baseView.findViewById(R.id.ivtutorialmenu);
            llsearch = (LinearLayout)baseView.findViewById(R.id.llsearch);
            rltutoriallandscape = (RelativeLayout)baseView.findViewById(R.id.rltutoriallandscape);
            tvclose = (TextView)baseView.findViewById(R.id.tvclose);
            // Closing the landscape tutorial stores it as seen and resumes the video only if the
            // tutorial was the thing that paused it.
            tvclose.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    isTutorialLandscape = true;
                    pref.put("isTutorialLandscape", true);
                    landscapeTutorialHide();
                    if (isTutorialLandscapeShow) {
                        isTutorialLandscapeShow = false;
                        mVideoView.start();
                    }
                }
            });
            // First visit: the activity shows its own tutorial part and the fragment's portrait
            // overlays appear.
            if (!isTutorialPortrait){
                ((MoonActivity)getActivity()).tutorialShow();
                portraitTutorialShow();
            }
        }

		return baseView;
	}
	
	/**
	 * Returns true when back was handled here and false to let the activity handle it. In full
	 * screen, back first dismisses an unseen landscape tutorial; later presses pause and return to
	 * portrait. With auto-horizontal view on, rotation is locked after that; otherwise the sensor
	 * is re-enabled 2 s later so the user can rotate back. Outside full screen, back is consumed
	 * only while the portrait tutorial has not been completed.
	 */
	public boolean onBackPressed() {
		boolean result = true;
		if (mIsVideoViewFullscreen) {
			if (!isTutorialLandscape) {
				isTutorialLandscape = true;
				pref.put("isTutorialLandscape", true);
				landscapeTutorialHide();
				if (isTutorialLandscapeShow) {
					mVideoView.start();
					isTutorialLandscapeShow = false;
				}
			}
			else {
				if (pref.get("isAutoHorizontalView", false)) {
					mVideoView.pause();
					if (getActivity().getClass().equals(MoonActivity.class)) {
						getActivity().setRequestedOrientation(
								ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						((MoonActivity) getActivity()).setScreenRotation(false);
					}
				} else {
					mVideoView.pause();
					getActivity().setRequestedOrientation(
							ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The delayed task checks isVisible so it does not change the
							// orientation after the fragment has left the screen.
							if (isVisible()) {
								getActivity().setRequestedOrientation(
										ActivityInfo.SCREEN_ORIENTATION_SENSOR);
							}
						}
					}, 2000);
				}
			}
		}
		else {
			if (!isTutorialPortrait) {
				((MoonActivity) getActivity()).tutorialHide();
			}
			else {
				result = false;
			}
		}
		return result;
	}

    /**
     * Builds the media controller and playlist panel inside the video area and wires every player
     * callback: state changes, completion and A-B repeat all feed mPlayInfo. Needs mVideoArea and
     * pref set first.
     */
    private void initVideoView(View root) {
        mVideoView = (NewVideoView) root.findViewById(R.id.downlist_video_view);
        View controlLayout = root.findViewById(R.id.downlist_mediacontrol);
        mMediaController = new NewMediaController(root.getContext(), controlLayout);
        // Each player error is sent as a metrics event carrying the framework and implementation
        // codes as strings.
        mVideoView.setErrorLogger(new ErrorLogger() {
            @Override
            public void onError(int frameworkError, int implError) {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("frameworkError", Integer.toString(frameworkError));
                data.put("implError", Integer.toString(implError));
                MetricsManager.trackEvent("NewVideoPlayer error", data);
            }
        });
        mMediaController.setOnLockListener(new OnLockListener() {
            // One toast per listener, cancelled before the next is shown, so repeated lock taps do
            // not queue messages.
            Toast toast = new Toast(getActivity());
            @Override
            public void onLock(boolean isLock) {
                String msg;
                // Locking pins the orientation the display now has; for example ROTATION_90
                // becomes LANDSCAPE and ROTATION_270 falls to the default reverse landscape.
                // Unlocking hands control back to the sensor.
                if (isLock) {
                    msg = "잠금 상태 입니다.";
                    int curOriRequest = getActivity().getRequestedOrientation();
                    WindowManager windowManager = (WindowManager) getActivity().getSystemService(
                            Context.WINDOW_SERVICE);
                    int rotation = windowManager.getDefaultDisplay().getRotation();
                    int locked = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                    switch (rotation) {
                        case Surface.ROTATION_0: // 폰이 세로상태로 세워져있다.
                            locked = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_180: // 세로상태에서 상하반대
                            locked = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            break;
                        case Surface.ROTATION_90: // 가로상태에서 왼쪽으로 누워있다
                            locked = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        default: // 가로상태에서 오른쪽으로 누워있다
                            locked = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            break;
                    }
                    getActivity().setRequestedOrientation(locked);
                }
                else {
                    msg = "잠금이 해제되었습니다.";
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                toast.cancel();
                toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
        FrameLayout fralayout = (FrameLayout) mVideoArea;
        mBlockOverlay = fralayout.findViewById(R.id.block_overlay);
        // Inflated without attaching and added only if it has no parent, so the panel is added to
        // the video area once.
        mListPanel = ((LayoutInflater)fralayout.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.player_list, fralayout, false);
        final ListView lv = (ListView) mListPanel.findViewById(R.id.player_list);
        if (mIsStreamingList) {
            lv.setAdapter(new PlayerStreamingVideoListAdapter());
        }
        else {
            lv.setAdapter(new PlayerVideoListAdapter());
        }
        if (mListPanel.getParent() == null) fralayout.addView(mListPanel);
        // On first creation mPanelHideX is still 0 here; onCreateView measures the panel and
        // applies the real offset.
        mListPanel.setTranslationX(mPanelHideX);
        View menuBtn = mListPanel.findViewById(R.id.menu_btn);
        menuBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open or closed is judged by exact translation equality; the panel's own menu
                // button and the controller's menu button toggle it the same way.
                if (mListPanel.getTranslationX() == mPanelHideX) {
                    mBlockOverlay.setVisibility(View.VISIBLE);
                    mListPanel.animate().translationX(0).setDuration(mPanelAnimDuration);
                } else {
                    mBlockOverlay.setVisibility(View.GONE);
                    mListPanel.animate().translationX(mPanelHideX).setDuration(mPanelAnimDuration);
                }
            }
        });

        mMediaController.setMenuButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View btn) {
                if (mListPanel.getTranslationX() == mPanelHideX) {
                    mBlockOverlay.setVisibility(View.VISIBLE);
                    mListPanel.animate().translationX(0).setDuration(mPanelAnimDuration);
                } else {
                    mBlockOverlay.setVisibility(View.GONE);
                    mListPanel.animate().translationX(mPanelHideX).setDuration(mPanelAnimDuration);
                }
            }
        });
        // With auto-horizontal view on, back pauses and locks portrait; otherwise it asks for
        // portrait and re-enables the sensor 2 s later, in both cases only under MoonActivity.
        mMediaController.setBackButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.get("isAutoHorizontalView", false)) {
					mVideoView.pause();
                    if (getActivity().getClass().equals(MoonActivity.class)) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        ((MoonActivity)getActivity()).setScreenRotation(false);
                    }
                } else {
	                if (getActivity().getClass().equals(MoonActivity.class)) {
		                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		                final Handler handler = new Handler();
		                handler.postDelayed(new Runnable() {
			                @Override
			                public void run() {
				                if (isVisible()) {
					                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				                }
			                }
		                }, 2000);
	                }
                }
            }
        });

        // Touches on the overlay are consumed and hide the controller, whose onHidden callback
        // then slides the panel shut.
        mBlockOverlay.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mMediaController.hide();
                return true;
            }
        });
        // Search pauses playback, hides this view and saves it together with the current
        // orientation request, then switches to the dictionary fragment 300 ms after asking for
        // portrait; onCreateView restores both when the user returns.
        mMediaController.setOnSearchClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mVideoView.pause();
                getView().setVisibility(View.INVISIBLE);
                mPrevRequestedOrientationWhenSearch = getActivity().getRequestedOrientation();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mTemporarySavedViewWhenSearch = getView();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String url = "http://m.cndic.naver.com/?sLn=ko";
                        ((MoonActivity) getActivity()).ChangeFragment(new EtcLinkFragment(url));
                    }
                }, 300);
            }
        });
        mMediaController.setOnShownListener(new OnShownListener() {
            @Override
            public void onShown() {
                int currentTime = mVideoView.getCurrentPosition();
                int durationTime = mVideoView.getDuration();
                // For example, position 59,700 ms with duration 60,000 ms differs by 300, so the
                // controller is hidden again at the end of a video.
                boolean isComplete = Math.abs(currentTime - durationTime) < 500; // 플레이가 끝난 시점인지 판단
                if (isComplete) {
                    mMediaController.hide();
                }
            }
        });
        mMediaController.setOnHiddenListener(new OnHiddenListener() {
            @Override
            public void onHidden() {
                if (mListPanel != null) {
                    mBlockOverlay.setVisibility(View.GONE);
                    mListPanel.animate().translationX(mPanelHideX).setDuration(mPanelAnimDuration);
                }
            }

            @Override
            public void onHiddenByTimeout() {
                // In full UI mode a timeout also hides the prev/replay/next overlay; if the
                // playlist panel is open the controller is shown again, cancelling the hide so the
                // panel is not left over a bare video.
                if (mMediaController.isFullUIMode()) {
                    mVideoPrev.setVisibility(View.INVISIBLE);
                    mVideoReplay.setVisibility(View.INVISIBLE);
                    mVideoNext.setVisibility(View.INVISIBLE);
                }
                if (mListPanel != null
                        && mListPanel.getTranslationX() != mPanelHideX) {
                    mMediaController.show(); // cancel hide
                }
            }
        });
		View bufferingIndicator = root
				.findViewById(R.id.downlist_buffering_indicator);
		BookmarkList bookmark = (BookmarkList)root.findViewById(R.id.downlist_bookmark_list);
		
		mVideoView.setMediaController(mMediaController);
		mVideoView.setBookmarkList(bookmark);
		mVideoView.linkMediaControllerToBookmarkList(mMediaController, bookmark);
		mVideoView.setMediaBufferingIndicator(bufferingIndicator);
		mVideoView.requestFocus();
		
		// Continue-play comes from preferences, and the skip step is stored in seconds, so the
		// default of 5 becomes 5,000 ms.
		mVideoView.setIsContinuePlay(pref.get("isVodContinue", false));
		int skipTime = (pref.get("vodSkipSec", 5) * 1000);
		mVideoView.setSkipOffset(skipTime);
		
		mVideoView
				.setOnStateChangedListener(new IMediaPlayer.OnStateChangedListener() {
					// These constants name the state codes the switch below expects from the
					// player.
					private static final int STATE_IDLE = 0;
					private static final int STATE_PREPARING = 1;
					private static final int STATE_PREPARED = 2;
					private static final int STATE_PLAYING = 3;
					private static final int STATE_PAUSED = 4;
					private static final int STATE_PLAYBACK_COMPLETED = 5;
					private static final int STATE_SUSPEND = 6;
					private static final int STATE_RESUME = 7;
					private static final int STATE_SUSPEND_UNSUPPORTED = 8;
					private static final int STATE_ERROR = -1;

					@Override
					public void onStateChanged(IMediaPlayer player, int state) {
						Log.d("_player", "state:"+state);
						switch (state) {
						// Timing starts only if no segment is running, so repeated PLAYING
						// callbacks do not reset it; the rhythm flag is set from the item, or from
						// its category when the item flag is false.
						case STATE_PLAYING: {
							MLOG.d(TAG, "-------STATE_PLAY");
							if (mPlayInfo.startTime == 0) {
								mPlayInfo.startTime = System.currentTimeMillis();
								mPlayInfo.is_rhythm = mPlayingItem.isRhythm() ? 1: 0;
								if (mPlayInfo.is_rhythm == 0) {
									mPlayInfo.is_rhythm = mPlayingItem.getCate_kor().equals("놀이중국어" ) ? 1 : 0;
								}
								MLOG.d(TAG, "-------startTime : "+mPlayInfo.startTime);
							}
							// Extra data is rebuilt on every play, because mVideoPath decides its
							// download or streaming label.
							mPlayInfo.extraData = getExtraData(mPlayingItem);

								//auto Rotation
								{
									// The system rotation setting is 1 when auto-rotate is on.
									// With it on and auto-horizontal view enabled, the screen is
									// pushed to landscape and handed back to the sensor 2 s later;
									// without auto-rotate the preference alone picks fixed
									// landscape or portrait.
									int autoRotationState = Settings.System.getInt(
											getActivity().getContentResolver(),
											Settings.System.ACCELEROMETER_ROTATION, 0);
									if (autoRotationState == 1) {
										if (pref.get("isAutoHorizontalView", false)) {
											if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
												getActivity().setRequestedOrientation(
														ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
												final Handler handler = new Handler();
												handler.postDelayed(new Runnable() {
													@Override
													public void run() {
														if (isVisible()) {
															getActivity().setRequestedOrientation(
																	ActivityInfo.SCREEN_ORIENTATION_SENSOR);
														}
													}
												}, 2000);
											}
										}
										else {
											getActivity().setRequestedOrientation(
													ActivityInfo.SCREEN_ORIENTATION_SENSOR);
										}
									}
									//no auto Rotation
									else {
										if (pref.get("isAutoHorizontalView", false)) {
											getActivity().setRequestedOrientation(
													ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
										} else {
											getActivity().setRequestedOrientation(
													ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
										}
									}
								}

							break;
						}
						// Returning to idle ends a play: time is banked, sent and the timer
						// replaced.
						case STATE_IDLE:
							mPlayInfo.save();
							sendPlayTime(mPlayInfo);
							mPlayInfo = new PlayInfo();
							break;
						case STATE_PREPARING:
							break;
						case STATE_PREPARED:
							break;
						case STATE_SUSPEND:
							break;
						case STATE_RESUME:
							break;
						case STATE_SUSPEND_UNSUPPORTED:
							break;
						// PAUSED falls through to PLAYBACK_COMPLETED, so both only bank elapsed
						// time without sending it.
						case STATE_PAUSED:
							MLOG.d(TAG, "-------STATE_PAUSED");
						case STATE_PLAYBACK_COMPLETED:
							mPlayInfo.save();
							break;
						}
					}

				});

		// At the end of a video the time is banked and sent, the audio notification is removed,
		// and the prev/replay/next overlay appears; for audio the audio-only message is hidden
		// instead.
		mVideoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(IMediaPlayer mp) {
				mPlayInfo.save();
				sendPlayTime(mPlayInfo);
				mPlayInfo = new PlayInfo();
				
				setNotificationBar(false);
				if (!mIsAudio) {
					mVideoPrev.setVisibility(View.VISIBLE);
					mVideoReplay.setVisibility(View.VISIBLE);
					mVideoNext.setVisibility(View.VISIBLE);
				} else {
					getView().findViewById(R.id.downlist_player_audio_msg)
							.setVisibility(View.GONE);
				}
				if (mMediaController.isShowingBookmarkList()) {
					mMediaController.hideBookmark();
				}
			}
		});

        // Tracks wall-clock time across A-B repeat; onState receives 0 to cancel, 1 when A is
        // picked and 2 when B is picked.
        mVideoView.setOnViewMediaRepeatListener(new OnViewMediaRepeatListener() {
            long repeatATime;
            long repeatBTime;
            long repeatStep;
            long repeatTime;

            @Override
            public void onState(int nState) {
                // 0:cancel , 1:picka(A), 2:pickb(B)
                if (nState == 0) {
                    Log.d("반복 중지 ", String.format("playTime=%d  /  starttime=%s   /  RepeatStep=%d   /   ReTime=%s", mPlayInfo.playedTime, calMill2Date(mPlayInfo.startTime), repeatStep
                            , calMill2Date(repeatTime)));
                } else if (nState == 1) {
                    repeatStep = 0;
                    repeatTime = 0;
                    repeatATime = System.currentTimeMillis();
                    Log.d("반복 A 설정 ", String.format("playTime=%d  /  starttime=%s   /  RepeatStep=%d   /   ReTime=%s", mPlayInfo.playedTime, calMill2Date(mPlayInfo.startTime)
                            , repeatStep, calMill2Date(repeatTime)));
                } else if (nState == 2) {
                    mPlayInfo.save();
                    repeatBTime = System.currentTimeMillis();
                    // repeatStep is the wall time between picking A and B; for example A at 10,000
                    // ms and B at 25,000 ms gives 15,000 ms.
                    repeatStep = repeatBTime - repeatATime;
                    mPlayInfo.startTime = repeatTime + repeatStep;
                    Log.d("반복 B 설정 ", String.format("playTime=%d  /  starttime=%s   /  RepeatStep=%d   /   ReTime=%s", mPlayInfo.playedTime, calMill2Date(mPlayInfo.startTime)
                            , repeatStep, calMill2Date(repeatTime)));
                }
            }

            @Override
            public void onRepeat(boolean NowRepeat) {
                if (NowRepeat) {
                    repeatTime = System.currentTimeMillis();
                    mPlayInfo.startTime = repeatTime + repeatStep;
                    Log.d("반복 중", String.format("playTime=%d  /  starttime=%s   /  RepeatStep=%d   /   ReTime=%s", mPlayInfo.playedTime, calMill2Date(mPlayInfo.startTime)
                            , repeatStep, calMill2Date(repeatTime)));
                }
            }
        });

		// A stored speed of 60 or 100 is replaced by 80 before the speed is passed to the player.
		int vodSpeed = pref.get("vodSpeed", 0);
		if (vodSpeed == 60 || vodSpeed == 100) {
			pref.put("vodSpeed", 80);
		}
		mVideoView.start(pref.get("vodSpeed", 0));
		mVideoView.setVideoURI(null);
	}
	
	/**
	 * Turns the server array into list items, decoding URL-encoded text fields, rewriting media
	 * hosts and marking items whose file is already on the device. Needs pref, mVodListTitleView
	 * and mLectureLearnedInfo to be set.
	 */
	private void setVODList(JSONArray jsonArray) {
        try {
            int played = 0;
            SQLiteDatabase db = new MoonDatabaseHelper(getActivity().getApplicationContext()).getReadableDatabase();
            String userID = pref.getUserID();
            int gangNo=0;

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.optJSONObject(i);

                VODListItem item = new VODListItem();

                item.setCate(obj.optInt("cate"));
                // A missing "no" field gives -1 as the lecture number.
                gangNo = obj.optInt("no", -1);
                item.setGang_no(gangNo);

                // Stays null if decoding fails, and then the first item's null title goes to the
                // list header.
                String lectitle = null;
                try {
                    lectitle = URLDecoder.decode(obj.optString("title", ""), "UTF-8");
                    item.setLec_title(lectitle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (obj.optString("rhythm_type").equals("Y")) {
                    item.setRhythm(true);
                } else {
                    item.setRhythm(false);
                }

                try {
                    String cateKor = URLDecoder.decode(obj.optString("cate_kor", ""), "UTF-8");
                    item.setCate_kor(cateKor);
                    String subject = URLDecoder.decode(obj.optString("subject", ""), "UTF-8");
                    item.setVod_title(subject);
                    String vod_sum = URLDecoder.decode(obj.optString("lec_sum", ""), "UTF-8");
                    item.setLec_sum(vod_sum);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // vod_time1 is used unless it is empty or "0", in which case vod_time2 is used.
                String vod_time = obj.optString("vod_time1", "");
                if (vod_time.equals("") || vod_time.equals("0")) {
                    vod_time = obj.optString("vod_time2", "");
                }
                item.setVod_time(vod_time);

                try {
                    String source = URLDecoder.decode(obj.optString("vodapp", ""), "UTF-8");
                    item.setSource(source);

                    // Items without a source can never be downloaded; the disabled state keeps
                    // them from counting as not requested.
                    if (source.equals("") || source.equals("0")) {
                        item.setDownloadState(VODListItem.DOWNLOAD_DISABLED);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (obj.optString("view_complete").equals("Y")) {
                    item.setViewComplete(true);
                    played++;
                } else {
                    item.setViewComplete(false);
                }

                item.setLec_no(obj.optString("lec_no", ""));
                item.setVod_no(obj.optString("vod_no", ""));
                item.setOrderNo(obj.optString("order_no", ""));
                // A non-numeric period throws NumberFormatException, which the outer catch takes,
                // so the remaining entries are not parsed.
                item.setPeriod(Integer.parseInt(obj.optString("period", "0")));


                try {
                    String sound_url_1 = URLDecoder.decode(obj.optString("sound_url_1", ""), "UTF-8");
                    item.setSound_url_1(sound_url_1);
                    String sound_url_2 = URLDecoder.decode(obj.optString("sound_url_2", ""), "UTF-8");
                    item.setSound_url_2(sound_url_2);

                    // The image field holds a relative path that is appended to the server base
                    // URL.
                    String lecImg = "http://lecture-server.example/" + URLDecoder.decode(obj.optString("lec_img", ""), "UTF-8");
                    item.setLecImg(lecImg);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Each non-empty media URL has its "//vod" host prefix replaced by "//m.vod".
                if (!TextUtils.isEmpty(item.getSource())) {
                    item.setSource(item.getSource().replace("//vod", "//m.vod"));
                }
                if (!TextUtils.isEmpty(item.getSound_url_1())) {
                    item.setSound_url_1(item.getSound_url_1().replace("//vod", "//m.vod"));
                }
                if (!TextUtils.isEmpty(item.getSound_url_2())) {
                    item.setSound_url_2(item.getSound_url_2().replace("//vod", "//m.vod"));
                }
                // The local file name is the last path segment of the source plus ".MS4"; a source
                // ending in "/abc123" gives "abc123.MS4".
                String sFileName = item.getSource().substring(item.getSource().lastIndexOf("/") + 1) + ".MS4";

                String query = "SELECT save_path FROM vod WHERE user_id=? AND file_name=? AND down_flag=1 ";
                Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(userID), sFileName});
                // If a download record exists and its file is on disk, the item is marked complete
                // and its source becomes the bare file name, so startVideo takes the MS4 branch
                // and plays it from save_path; a record whose file is gone is deleted.
                if (cursor.moveToFirst()) {
                    if (new File(cursor.getString(0) + sFileName).exists()) {
                        item.setDownloadState(VODListItem.DOWNLOAD_COMPLETE);
                        item.setSave_path(cursor.getString(0));
                        item.setSource(sFileName);
                    } else {
                        String sql = "DELETE FROM vod WHERE user_id=? AND file_name=? ;";
                        db.execSQL(sql, new Object[] {String.valueOf(userID), sFileName});
                    }
                }
                cursor.close();

                // Only the first entry sets the header title and the lifetime-member flag and
                // fetches the lecture thumbnail if none is stored; the thumbnail file is lec_no
                // plus the image's extension, so lec_no 77 with a ".jpg" image saves "77.jpg".
                if (i == 0) {
                    mLecTitle = lectitle;
                    mVodListTitleView.setText(mLecTitle);

                    boolean isLifeTime = obj.optString("is_premium", "N").contains("Y");
                    pref.setIsLifeTime(isLifeTime);

                    String lec_no = item.getLec_no();
                    String thumb = MoonCore.getThumbPathOfLecNo(lec_no, getActivity());
                    if (thumb == null) {
                        String fileName = lec_no + item.getLecImg().substring(item.getLecImg().lastIndexOf('.'));
                        AltDownloadFileThread downloadThread = new AltDownloadFileThread(new Handler(), item.getLecImg(), MoonCore.getImageSavingPath(getActivity()), fileName);
                        downloadThread.start();
                    }
                }

                // Duplicates by equals are skipped, and the streaming subset checks the raw vodapp
                // field rather than the decoded source.
                if (!mItemList.contains(item)) {
                    mItemList.add(item);
                    String vodapp = obj.optString("vodapp", "");
                    if (!vodapp.equals("") && !vodapp.equals("0"))
                        mVodItemList.add(item);
                }
            }
            db.close();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

		mListAdapter.notifyDataSetChanged();
		updateLearningPercent();
	}

	/**
	 * Percentage of watched items, rounded up: 3 of 7 gives 42.86, shown as 43. An empty list
	 * divides 0 by 0, and the NaN result casts to 0.
	 */
	private void updateLearningPercent() {
		int played = 0;
		
		for(VODListItem item : mItemList) {
			if(item.getViewComplete()) played++;
		}
		
		int percent = (int) Math.ceil(((double)played / (double)mItemList.size()) * 100.0d);
		
		String lectureInfo = String.format("강좌수 : %d강 | 수강률 : %d%%", mItemList.size(), percent);
		mLectureLearnedInfoString = lectureInfo;
		mLectureLearnedInfo.setText(mLectureLearnedInfoString);
	}

	/**
	 * Loads this lecture's downloaded rows for the current user, ordered by lecture number; the
	 * source is the stored file name, which startVideo joins with save_path.
	 */
	private void setDOWNList(String lec_no) {
        String userID = pref.getUserID();
        SQLiteDatabase db = new MoonDatabaseHelper(getActivity().getApplicationContext()).getReadableDatabase();
        String query = "SELECT cate, cate_kor, lec_no, lec_title, period, vod_no, vod_title, vod_time, file_name, " +
                "gang_no, order_no, is_rhythm, save_path, lec_sum " +
                "FROM vod WHERE user_id=? AND down_flag=1 AND lec_no=? " +
                "ORDER BY gang_no";
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(userID), String.valueOf(lec_no)});
        while (cursor.moveToNext()) {
            VODListItem item = new VODListItem();

            item.setCate(cursor.getInt(0));
            item.setCate_kor(cursor.getString(1));
            item.setLec_no(cursor.getString(2));
            item.setLec_title(cursor.getString(3));
            item.setPeriod(cursor.getInt(4));
            item.setVod_no(cursor.getString(5));
            item.setVod_title(cursor.getString(6));
            item.setVod_time(cursor.getString(7));
            item.setSource(cursor.getString(8));
            item.setGang_no(cursor.getInt(9));
            item.setOrderNo(cursor.getString(10));
            if (cursor.getInt(11) == 1) {
                item.setRhythm(true);
            } else {
                item.setRhythm(false);
            }
            item.setSave_path(cursor.getString(12));
            item.setLec_sum(cursor.getString(13));

            if (!mItemList.contains(item))
                mItemList.add(item);
            // The header title is set only when the first row is added to an empty list.
            if (mItemList.size() == 1) {
                mLecTitle = mItemList.get(0).getLec_title();
                mVodListTitleView.setText(mLecTitle);
            }

        }
        cursor.close();
        db.close();

        mListAdapter.notifyDataSetChanged();

    }
	
	/**
	 * Fetches the date from the server, falling back to the device calendar at GMT+9. Calendar
	 * months start at 0, hence the +1 before formatting as yyyyMMdd.
	 */
	public void setToday() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
        final String todayFromCalendar = String.format("%1$04d%2$02d%3$02d",
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));

        String url = "http://www.lecture-server.example/app_api/ajax_app_api.php?mode=nowtime";
        MyAsyncHttpClient client = new MyAsyncHttpClient();
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    String nowdate = response.optJSONObject(0).optString("nowdate");
                    // An empty or missing nowdate leaves mToday as it was.
                    if (!TextUtils.isEmpty(nowdate)) {
                        mToday = nowdate;
                        Log.d("TODAY", "today from server: "+mToday);
                    }

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    mToday = todayFromCalendar;
                    Log.d("TODAY", "today from calendar: "+mToday);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // response가 JSONArray 가 아닌 String 으로 올 때 호출됨
                mToday = todayFromCalendar;
                Log.d("TODAY", "today from calendar: "+mToday);
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // response 가 JSONArray 로 파싱될 때 호출됨
                mToday = todayFromCalendar;
                Log.d("TODAY", "today from calendar: "+mToday);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // response 가 JSONObject 로 파싱될 때 호출됨
                mToday = todayFromCalendar;
                Log.d("TODAY", "today from calendar: "+mToday);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }
	
	/**
	 * Builds "order|lecture|vod|environment"; for example order 3, lecture 77, vod 501 streamed
	 * gives "3|77|501|streaming". A local-host path counts as a download.
	 */
	private String getExtraData(VODListItem item) {
		String lec_no = item.getLec_no();
		String order_no = item.getOrderNo();
		String vod_no = item.getVod_no();
		String playEnvironment;
		if(mVideoPath.startsWith("http://localhost")) {
			playEnvironment = "download";
		}
		else {
			playEnvironment = "streaming";
		}
		
		return order_no+"|"+lec_no+"|"+vod_no+"|"+playEnvironment;
	}
	
	/**
	 * Banks and sends play time, stops the local player for local-host paths, clears the playing
	 * item, refreshes both lists and stops the video view.
	 */
	private void stopVideo() {
		mPlayInfo.save();
		sendPlayTime(mPlayInfo);
		
		if (mVideoPath.startsWith("http://localhost")) {
			PlayerUtil.stop();
		}

		mVideoPath = null;
		mPlayingItem = null;

		mListAdapter.notifyDataSetChanged();

		final ListView lv = (ListView) mListPanel.findViewById(R.id.player_list);
		if (mIsStreamingList) {
			((PlayerStreamingVideoListAdapter) lv.getAdapter()).notifyDataSetChanged();
		} else {
			((PlayerVideoListAdapter) lv.getAdapter()).notifyDataSetChanged();
		}
		getView().findViewById(R.id.downlist_player_audio_msg).setVisibility(View.GONE);
		mIsAudio = false;

		// Stop Video
		mVideoView.stopPlayback();
	}

	/**
	 * Plays an item from a path. MS4 paths are joined to the item's save_path and decoded through
	 * PlayerUtil; an empty decode result shows a toast and returns before playback. mp3 paths play
	 * as audio in the background; video records the last-viewed lecture, updates the home widgets
	 * and rebinds prev/replay/next to this item's position.
	 */
	private void startVideo(VODListItem item, String path) {
		mVideoPath = path;
		mPlayingItem = item;

		// The check runs on the new path, after mVideoPath has already been replaced.
		if (mVideoView.isPlaying() && mVideoPath.startsWith("http://localhost")) {
			PlayerUtil.stop();
		}

		mIsAudio = false;
		if (mVideoPath != null) {
			if (mVideoPath.endsWith("MS4")) {
				File media = new File(item.getSave_path() +  mVideoPath);
				mVideoPath = media.getPath();
				
				mVideoPath = PlayerUtil.decodeDRM(getActivity(), mVideoPath);
				if (mVideoPath == null || mVideoPath.equals("")) {
					Toast.makeText(getActivity(), getString(R.string.msg_unusual_path), Toast.LENGTH_SHORT).show();
					return;
				}
			}
			else if (mVideoPath.toLowerCase().endsWith("mp3")) {
				mIsAudio = true;
			}
		}
		mListAdapter.notifyDataSetChanged();
		final ListView lv = (ListView) mListPanel.findViewById(R.id.player_list);
		if (mIsStreamingList) {
			((PlayerStreamingVideoListAdapter) lv.getAdapter()).notifyDataSetChanged();
		} else {
			((PlayerVideoListAdapter) lv.getAdapter()).notifyDataSetChanged();
		}

		// A fresh timer is created before start, so the PLAYING callback begins timing this item
		// from zero.
		mPlayInfo = new PlayInfo();
		if (mVideoPath != null) {
			mVideoView.setVideoPath(mVideoPath);
			mVideoView.start();
		}

		View audioOnly = getView().findViewById(R.id.downlist_player_audio_msg);
		if (mIsAudio) {
			mVideoView.setBackgroundColor(Color.BLACK);
			audioOnly.setVisibility(View.VISIBLE);
			mVideoView.setKeepInBackground(true);
		}
		else {
			mVideoView.setBackgroundColor(Color.TRANSPARENT);
			audioOnly.setVisibility(View.GONE);
			mVideoView.setKeepInBackground(false);
			// The subclass type decides which last-view preferences are stored.
			if (this instanceof MyLectureVideoListFragment) {
				pref.put("LastViewType", "streaming");
				pref.put("LastViewVodIdx", mVodIdx);
				pref.put("LastViewLecNo", item.getLec_no());
			}
			else if (this instanceof DownloadVideoListFragment) {
				pref.put("LastViewType", "download");
				pref.put("LastViewLecNo", mLecNo);
			}

			// widget
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());

			RemoteViews remoteViews = new RemoteViews(getActivity().getPackageName(), R.layout.activity_widget);

			String imgPath = MoonCore.getThumbPathOfLecNo(item.getLec_no(), getActivity());
			if (imgPath != null) { remoteViews.setImageViewUri(R.id.ivPreview, Uri.parse(imgPath));
                pref.put("widget_image_Name", imgPath);
            }

			remoteViews.setTextViewText(R.id.tvTitle, item.getLec_title());
			remoteViews.setTextViewText(R.id.tvSubtitle, item.getLec_sum());

			pref.put("widget_title", item.getLec_title());
			pref.put("widget_subtitle", item.getLec_sum());

			//update Widget
			int ids[] = appWidgetManager.getAppWidgetIds(new ComponentName(getActivity(), WidgetActivity.class));
			for (int appWidgetId : ids) {
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
			}
		}

		View btnLayer = mVideoArea.findViewById(R.id.prev_replay_next_btn_layer_fragment);
		mVideoPrev = btnLayer.findViewById(R.id.video_prev_fragment);
		mVideoReplay = btnLayer.findViewById(R.id.video_replay_fragment);
		mVideoNext = btnLayer.findViewById(R.id.video_next_fragment);

		mVideoPrev.setVisibility(View.INVISIBLE);
		mVideoReplay.setVisibility(View.INVISIBLE);
		mVideoNext.setVisibility(View.INVISIBLE);

		// Indexes are captured now, so prev/next step from the item that was playing when these
		// listeners were bound; streaming walks mVodItemList and download mode walks mItemList.
		final int itemIndex = mItemList.indexOf(item);
		final int vodItemIndex = mVodItemList.indexOf(item);
		mVideoPrev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsStreamingList) {
					if (vodItemIndex <= 0) return;
					forcePlayButtonClick(mVodItemList.get(vodItemIndex - 1));
				} else {
					if (itemIndex <= 0) return;
					forcePlayButtonClick(mItemList.get(itemIndex - 1));
				}
				mMediaController.hide();
			}
		});
		mVideoReplay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mVideoView.seekTo(0);
				mVideoView.setContinuePointZero();
				if (mIsStreamingList) {
					forcePlayButtonClick(mVodItemList.get(vodItemIndex));
				}
				else {
					forcePlayButtonClick(mItemList.get(itemIndex));
				}
				mMediaController.hide();
			}
		});
		mVideoNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsStreamingList) {
					// No next item when size is below index + 2; index 4 in a list of 5 gives 5 <
					// 6, so nothing plays.
					if (mVodItemList.size() < vodItemIndex + 2) return;
					forcePlayButtonClick(mVodItemList.get(vodItemIndex + 1));
				} else {
					if (mItemList.size() < itemIndex + 2) return;
					forcePlayButtonClick(mItemList.get(itemIndex + 1));
				}
				mMediaController.hide();
			}
		});

		mVideoPrev.setEnabled(true);
		mVideoNext.setEnabled(true);

		// The buttons are disabled at either end of whichever list is in use.
		if (mIsStreamingList) {
			if (vodItemIndex == 0) {
				mVideoPrev.setEnabled(false);
			}
			if (vodItemIndex == mVodItemList.size() - 1) {
				mVideoNext.setEnabled(false);
			}
		} else {
			if (itemIndex == 0) {
				mVideoPrev.setEnabled(false);
			}
			if (itemIndex == mItemList.size() - 1) {
				mVideoNext.setEnabled(false);
			}
		}
	}
	
	/**
	 * Accumulates wall-clock play time over play segments; a startTime of 0 means no segment is
	 * being timed.
	 */
	private class PlayInfo {
		public long startTime = 0;
		public long playedTime = 0;
		public String extraData = "";
		public int is_rhythm = 0; // false:0, true:1

		/**
		 * Adds the elapsed part of the running segment and zeroes startTime, so a second save adds
		 * nothing; start 1,000 with now 4,500 adds 3,500 ms.
		 */
		public void save() {
			if (startTime > 0) {
				long nowTime = System.currentTimeMillis();
				if (nowTime - startTime > 0) {
					playedTime += (nowTime - startTime);
				}
				startTime = 0;
			}
		}
	}

	PlayInfo mPlayInfo = new PlayInfo();

	BroadcastReceiver mDownloadReceiver;
	BroadcastReceiver mDeleteReceiver;  

	/**
	 * Posts one view-log record with play time in whole seconds and falls back to saveTimeToDB
	 * when offline or when the post fails. The guards read mPlayInfo, which every caller passes
	 * in, and skip a record with no extra data or under 1,000 ms.
	 */
	private void sendPlayTime(final PlayInfo _info) {
		if (TextUtils.isEmpty(mPlayInfo.extraData)) return;
		if (mPlayInfo.playedTime < 1000) return;

		// A streaming item played for at least one second is marked watched and the percent is
		// recomputed.
		if (mIsStreamingList && mPlayingItem != null) {
			mPlayingItem.setViewComplete(true);
			mListAdapter.notifyDataSetChanged();
			updateLearningPercent();
		}

		// Success toasts are only for lifetime members watching a normal lecture, not rhythm or
		// the play-category lectures.
		boolean bShowMessage = pref.getIsLifeTime() && mPlayingItem != null && !mPlayingItem.isRhythm() && !mPlayingItem.getCate_kor().equals("놀이중국어");
		try {
			final PlayInfo info = new PlayInfo();
			info.startTime = _info.startTime;
			// The callbacks work on this copy in seconds, so resetting mPlayInfo afterwards cannot
			// change what is sent; 65,400 ms becomes 65.
			info.playedTime = _info.playedTime / 1000;
			info.extraData = _info.extraData;
			info.is_rhythm = _info.is_rhythm;

			JSONObject jsonParams = new JSONObject();
			JSONArray arrObjects = new JSONArray();
			JSONObject misc = new JSONObject();
			misc.put("played_time", info.playedTime);

			if (TextUtils.isEmpty(mToday)) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
				String todayFromCalendar = String.format("%1$04d%2$02d%3$02d",
						calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
				mToday = todayFromCalendar;
			}

			misc.put("begin_localtime", mToday);
			misc.put("extra_data", info.extraData);
			arrObjects.put(misc);
			jsonParams.put("token_user", pref.get("userToken", ""));
			jsonParams.put("mode", "view_log");
			jsonParams.put("objects", arrObjects);

			StringEntity rawEntity = new StringEntity(jsonParams.toString());
			rawEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

			final Context context = getActivity();

			// A connectivity status of 0 means no network, so the record goes straight to the
			// database and a retry flag is set.
			if (KPsUtils.getConnectivityStatus(getActivity()) == 0) { // no Network
				saveTimeToDB(context, info);
				pref.put("isFailedSendPlaytime", true);
			} else {
				MyAsyncHttpClient client = new MyAsyncHttpClient();
				client.post(context, "http://www.lecture-server.example/app_api/ajax_app_api.php", rawEntity, "application/json", new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						try {
							// Only a "success" result is reported; a response missing result,
							// save_count or save_time throws JSONException and the record is saved
							// offline instead.
							String result = response.getString("result");
							if (result.equals("success")) {
								MLOG.d("JSONObject", response.toString());
								if (bShowMessage) {
									Toast.makeText(context, "평생 회원반 재생시간 서버 전송 성공!\n"+
											"보냄: 1건, "+KPsUtils.formatTime(info.playedTime)+"\n"+
											"받음: "+response.getInt("save_count")+"건, "+KPsUtils.formatTime(response.getLong("save_time")),Toast.LENGTH_LONG).show();
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
							saveTimeToDB(context, info);
							pref.put("isFailedSendPlaytime", true);
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						saveTimeToDB(context, info);
						pref.put("isFailedSendPlaytime", true);
					}


					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						saveTimeToDB(context, info);
						pref.put("isFailedSendPlaytime", true);
					}
				});
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Stores a play record locally with its environment relabelled, so "3|77|501|streaming"
	 * becomes "3|77|501|offline"; playedTime arrives already in seconds. A negative return from
	 * the helper means the insert failed.
	 */
	public void saveTimeToDB(Context context, PlayInfo playInfo) {
		// 시간이 비어있을 경우, 오프라인 체크를 위해 강제로 시간을 가져온다.
		if (TextUtils.isEmpty(mToday)) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
			mToday = String.format("%1$04d%2$02d%3$02d",
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
		}

		String extraDataNew = playInfo.extraData.replace("streaming", "offline").replace("download", "offline");
		boolean bShowMessage = pref.getIsLifeTime() && playInfo.is_rhythm == 0;
		if (MoonDatabaseHelper.saveLifeTime(context, playInfo.playedTime, mToday, playInfo.is_rhythm, extraDataNew) < 0) {
			if (bShowMessage) Toast.makeText(context, "평생 회원반 DB 저장 실패", Toast.LENGTH_SHORT).show();
		} else {
			String debugString = mToday+ " / "+KPsUtils.formatTime(playInfo.playedTime)+"\n";
			if (bShowMessage) Toast.makeText(context, "평생 회원반 재생 시간을 서버에 전송하지 못했습니다.\n"+
					debugString+"인터넷 연결 후 설정에서 다시 전송하실 수 있습니다.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Posts or cancels the audio-playback notification; tapping it brings MoonActivity back as a
	 * single top instance, and it clears itself when tapped. The current time cast to int serves
	 * as the request code.
	 */
	public void setNotificationBar(boolean bActive) {
		if (!bActive) {
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
		else {
			Intent notificationIntent = new Intent(getActivity(), MoonActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pIntent = PendingIntent.getActivity(getActivity(), (int) System.currentTimeMillis(),
							notificationIntent, 0);

			NotificationCompat.Builder builder =  new NotificationCompat.Builder(getActivity());
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setTicker("MP3음원 파일이 재생 중 입니다");
			builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
			builder.setContentTitle("어학강의");
			builder.setContentText("MP3음원 파일이 재생 중 입니다");
			builder.setContentIntent(pIntent);

			Notification notification = builder.build();

			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}
	}
	
	/**
	 * Formats a timestamp with a 12-hour clock for the repeat debug logs.
	 */
	private String calMill2Date(long millisecond){
		return DateFormat.format("yy/MM/dd hh:mm:ss", millisecond).toString();
	}

	/**
	 * Orientation alone decides the layout: portrait gets the inline player and landscape gets
	 * full screen.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setVideoLandscape(false);
			Log.d("orientation","ORIENTATION_PORTRAIT");
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setVideoLandscape(true);
			Log.d("orientation","ORIENTATION_LANDSCAPE");
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Full screen hides the list, header, centre and bottom sections and sizes the video area to
	 * the whole display; the first time, the landscape tutorial is shown, a playing video is
	 * paused and flagged so closing the tutorial resumes it, and the screen is held in landscape.
	 * Leaving full screen restores the sections and the 16:10 height.
	 */
	public void setVideoLandscape(boolean isFullScreen) {
		if (isFullScreen) {
            if (getActivity().getClass().equals(MoonActivity.class)) ((MoonActivity)getActivity()).setFullScreen(true);
			mListView.setVisibility(View.GONE);
			mTopLayout.setVisibility(View.GONE);
			mCenterLayout.setVisibility(View.GONE);
			mBottomLayout.setVisibility(View.GONE);

			DisplayMetrics metrics = new DisplayMetrics();
			this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoArea.getLayoutParams();
			layoutParams.width = metrics.widthPixels;
			layoutParams.height = metrics.heightPixels;
			mVideoArea.setLayoutParams(layoutParams);
			mMediaController.setFullUIMode(true);
			mIsVideoViewFullscreen = true;

			if (!isTutorialLandscape) {
				if (mVideoView.isPlaying()) {
					isTutorialLandscapeShow = true;
					mVideoView.pause();
					mMediaController.hide();
				}
				landscapeTutorialShow();
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		}
		else {
            if (getActivity().getClass().equals(MoonActivity.class)) ((MoonActivity)getActivity()).setFullScreen(false);
			mListView.setVisibility(View.VISIBLE);
			mTopLayout.setVisibility(View.VISIBLE);
			mCenterLayout.setVisibility(View.VISIBLE);
			mBottomLayout.setVisibility(View.VISIBLE);

			DisplayMetrics metrics = new DisplayMetrics();
			this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			float density = this.getActivity().getResources().getDisplayMetrics().density;
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoArea.getLayoutParams();
			int fixheight = (int)(((metrics.widthPixels / 16) * 10) + 0.5f);
			layoutParams.height = fixheight;
			mVideoArea.setLayoutParams(layoutParams);
			mMediaController.setFullUIMode(false);
			mIsVideoViewFullscreen = false;
		}
		// Hiding and then showing the controller redraws it in the new UI mode.
		mVideoView.setVideoLayout(1);
		mMediaController.hide();
		mMediaController.show();
	}

	/**
	 * Refreshes the server date on every resume, removes the audio notification, restores the
	 * header texts and resumes a video that onPause or a ringing call paused.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setToday();

		setNotificationBar(false);
		if (mLecTitle != null) {
			mVodListTitleView.setText(mLecTitle);
		}
		if (mLectureLearnedInfoString != null) {
			mLectureLearnedInfo.setText(mLectureLearnedInfoString);
		}

		if (mAutoPaused) {
			mAutoPaused = false;
			mVideoView.start();
		}
	}

	/**
	 * Video pauses and is flagged for onResume; audio keeps playing and posts the notification
	 * unless the activity is finishing.
	 */
	@Override
	public void onPause() {
    super.onPause();
    if (!mIsAudio) {
        if (mVideoView != null && (mVideoView.isPlaying())) {
            mVideoView.pause();
            mAutoPaused = true;
        }
    }
    else {
        if (mVideoView != null && (mVideoView.isPlaying()) && !getActivity().isFinishing()) {
            setNotificationBar(true);
        }
    }
	}
	
	/**
	 * Stops listening to calls, pauses, then banks and sends play time before the view goes away.
	 */
	@Override
	public void onDestroyView() {
		((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneCheckListener, PhoneStateListener.LISTEN_NONE);
		mVideoView.pause();
		mPlayInfo.save();
		sendPlayTime(mPlayInfo);
		mPlayInfo = new PlayInfo();

		setNotificationBar(false);

		super.onDestroyView();
	}

	/**
	 * Unregisters the receivers registered in onCreate and leaves full screen.
	 */
	@Override
	public void onDestroy() {
        if (getActivity().getClass().equals(MoonActivity.class)) ((MoonActivity)getActivity()).setFullScreen(false);

		getActivity().unregisterReceiver(mDownloadReceiver);
		getActivity().unregisterReceiver(mDeleteReceiver);

		super.onDestroy();
	}

	/**
	 * Playback follows the network error view: it pauses when the view shows and restarts when it
	 * hides.
	 */
	@Override
	protected void showNetworkErrorView() {
		mVideoView.pause();
		super.showNetworkErrorView();
	}

	@Override
	protected void hideNetworkErrorView() {
		mVideoView.start();
		super.hideNetworkErrorView();
	}

	/**
	 * Deletes every listed item or only the selected ones: database rows and files are removed and
	 * the items dropped from mItemList. Playback stops first if its path contains the file name.
	 * Then a delete broadcast triggers a full rebuild, and an empty list makes the activity go
	 * back.
	 */
	void deleteFiles(boolean all) {
		SQLiteOpenHelper helper = new MoonDatabaseHelper(getActivity());
		SQLiteDatabase db = helper.getWritableDatabase();

		if (all) {
			ArrayList<VODListItem> deleteVOD = new ArrayList<VODListItem>();
			for (int i = 0; i < mItemList.size(); i++) {
				VODListItem v = mItemList.get(i);
				String sFileName = v.getSource();

				if (mVideoPath != null && mVideoPath.contains(sFileName)) {
					mVideoView.stopPlayback();
					mVideoView.setBackgroundColor(Color.BLACK);
					mVideoView.invalidate();
					mVideoPath = null;
					PlayerUtil.stop();
				}

				// Delete-all matches rows by user and file name, while selected delete also
				// matches save_path.
				String sql = "DELETE FROM vod WHERE user_id=? AND file_name=?;";
				db.execSQL(sql, new Object[] {String.valueOf(pref.getUserID()), String.valueOf(sFileName)});

				File f = new File(v.getSave_path()+sFileName);
				if (f.exists())
					f.delete();
				deleteVOD.add(v);
			}
			mItemList.removeAll(deleteVOD);
		}
		else {
			ArrayList<VODListItem> deleteVOD = new ArrayList<VODListItem>();
			for (int i = 0; i < mSelectedItemList.size(); i++) {
				VODListItem v = mSelectedItemList.get(i);
				String sFileName = v.getSource();

				if (mVideoPath != null && mVideoPath.contains(sFileName)) {
					mVideoView.stopPlayback();
					mVideoView.setBackgroundColor(Color.BLACK);
					mVideoView.invalidate();
					mVideoPath = null;
					PlayerUtil.stop();
				}

				String sql = "DELETE FROM vod WHERE user_id=? AND save_path=? AND file_name=?;";
				db.execSQL(sql, new Object[] {String.valueOf(pref.getUserID()),
						String.valueOf(v.getSave_path()), String.valueOf(sFileName)});

				File f = new File(v.getSave_path()+sFileName);
				if (f.exists())
					f.delete();
				deleteVOD.add(v);
			}
			mItemList.removeAll(deleteVOD);
			mSelectedItemList.clear();
		}
		db.close();

		// The delete receiver registered in onCreate rebuilds this fragment's list when the
		// broadcast arrives.
		Intent i = new Intent("kr.braronex.app.no1hsk.DELETE");
		getActivity().sendBroadcast(i);

		mListAdapter.notifyDataSetChanged();
		if (mSelectedItemList.size() == 0) {
			mBottomLayout.animate().translationY(mBottomLayout.getHeight()).setDuration(250);
		}

		if (mItemList.size() == 0) {
			((MoonActivity) getActivity()).onBackPressed();
		}
	}

	/**
	 * Dispatches every bottom-bar action; after any case that breaks rather than returns, an empty
	 * selection slides the bar away.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		// Works only under MoonActivity; the video is paused while the confirm dialog shows, and
		// cancel resumes it.
		case R.id.downlist_alldelete: //Delete All
			if (getActivity().getClass().equals(MoonActivity.class) == false)
				break;

			mVideoView.pause();
			String msg = getResources().getString(R.string.msg_vodfragment_all_delete);
			((MoonActivity) getActivity()).showDialog(msg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteFiles(true);
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mVideoView.start();
						}
					});
			break;

		// Stops current playback, clears A-B repeat, plays the selected file and clears the
		// selection; with auto-horizontal view on the screen goes to landscape.
		case R.id.downlist_down_learn: // Learn
			if (mSelectedItem == null)
				break;

			if (mVideoPath != null && !mVideoPath.isEmpty()) {
				mVideoView.pause();
				mVideoView.stopPlayback();
			}
			mVideoView.setKeepInBackground(false);
			mMediaController.clearRepeat();
			startVideo(mSelectedItem, mSelectedItem.getSource());

			for (VODListItem item : mSelectedItemList) {
				item.setSelected(false);
			}
			mSelectedItem = null;
			mSelectedItemList.clear();
			mListAdapter.notifyDataSetChanged();
			if (pref.get("isAutoHorizontalView", false)) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
	        break;

		// Needs a non-empty selection and MoonActivity; confirm deletes just the selection.
		case R.id.downlist_down_delete: { // Delete
			if (mSelectedItemList.size() == 0)
				return;
			if (getActivity().getClass().equals(MoonActivity.class) == false)
				break;

			mVideoView.pause();
			final String msg2 = getResources().getString(R.string.msg_vodfragment_select_delete);
			((MoonActivity) getActivity()).showDialog(msg2,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteFiles(false);
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mVideoView.start();
						}
					});
		}
	        break;
	        
		case R.id.downlist_live_learn: // Learn
			if (mSelectedItemList.size() == 0)
				return;

			// A connectivity status of 1 with mobile data disallowed blocks playback; the
			// preference defaults to allowed.
			if (KPsUtils.getConnectivityStatus(getActivity()) == 1 &&
					!pref.get("isUseData", true)) {
				Toast.makeText(getActivity(), getString(R.string.msg_check_data_usage), Toast.LENGTH_SHORT).show();
				return;
			}

			if (mVideoPath != null && !mVideoPath.isEmpty()) {
				mVideoView.pause();
				mVideoView.stopPlayback();
			}
			mVideoView.setKeepInBackground(false);
			mMediaController.clearRepeat();
			startVideo(mSelectedItem, mSelectedItem.getSource());

			for (VODListItem item : mSelectedItemList) {
				item.setSelected(false);
			}
			mSelectedItem = null;
			mSelectedItemList.clear();
			mListAdapter.notifyDataSetChanged();
			if (pref.get("isAutoHorizontalView", false)) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			break;

		case R.id.downlist_live_down: { // Download
			if (mSelectedItemList.size() == 0)
				return;
			
			// While an old database remains, downloads are refused and the migration dialog is
			// shown.
			if (MigrationHelper.isOldDBExists()) {
				MigrationHelper.showAlertDialog(getActivity(), null, null);
				return;
			}

            if (KPsUtils.getConnectivityStatus(getActivity()) == 1 &&
                    !pref.get("isUseData", true)) {
                Toast.makeText(getActivity(), getString(R.string.msg_check_data_usage), Toast.LENGTH_SHORT).show();
                return;
            }

			// Only items not already queued in the service and not yet requested are set to
			// waiting and added, so duplicate taps do not queue twice.
			for (int i = 0; i < mSelectedItemList.size(); i++) {
				VODListItem item = mSelectedItemList.get(i);
				ArrayList<VODListItem> downloadList = MoonDownloadService.getDownloadItemList();
				if (!downloadList.contains(item) && item.getDownloadState() == VODListItem.DOWNLOAD_NOT_REQUESTED) {
					item.setDownloadState(VODListItem.DOWNLOAD_WAIT);
					MoonDownloadService.addItem(item);
				}
			}
			mListAdapter.notifyDataSetChanged();
			MoonDownloadService.startDownload(getActivity());

			for (VODListItem item : mSelectedItemList) {
				item.setSelected(false);
			}
			mSelectedItem = null;
			mSelectedItemList.clear();
			mListAdapter.notifyDataSetChanged();
		}
			break;

		// Plays sound_url_2; an empty value or the literal text "null" skips playback, but the
		// selection is still cleared.
		case R.id.downlist_live_audio: // Audio
			if (mSelectedItemList.size() == 0)
				return;

			if (KPsUtils.getConnectivityStatus(getActivity()) == 1 &&
					!pref.get("isUseData", true)) {
				Toast.makeText(getActivity(), getString(R.string.msg_check_data_usage), Toast.LENGTH_SHORT).show();
				return;
			}

			if (mVideoPath != null && !mVideoPath.isEmpty()) {
				mVideoView.pause();
				mVideoView.stopPlayback();
			}

			if (!TextUtils.isEmpty(mSelectedItem.getSound_url_2()) &&
					!mSelectedItem.getSound_url_2().equals("null")) {
				mVideoView.setKeepInBackground(false);
				startVideo(mSelectedItem, mSelectedItem.getSound_url_2());
			}

			for (VODListItem item : mSelectedItemList) {
				item.setSelected(false);
			}
			mSelectedItem = null;
			mSelectedItemList.clear();
			mListAdapter.notifyDataSetChanged();
			if (pref.get("isAutoHorizontalView", false)) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			break;

		// Same as the audio case but with sound_url_1.
		case R.id.downlist__live_rhythm: // Rhythm
			if (mSelectedItemList.size() == 0)
				return;

			if (KPsUtils.getConnectivityStatus(getActivity()) == 1 &&
					!pref.get("isUseData", true)) {
				Toast.makeText(getActivity(), getString(R.string.msg_check_data_usage), Toast.LENGTH_SHORT).show();
				return;
			}

			if (mVideoPath != null && !mVideoPath.isEmpty()) {
				mVideoView.pause();
				mVideoView.stopPlayback();
			}

			if (!TextUtils.isEmpty(mSelectedItem.getSound_url_1()) &&
					!mSelectedItem.getSound_url_1().equals("null")) {
				mVideoView.setKeepInBackground(false);
				startVideo(mSelectedItem, mSelectedItem.getSound_url_1());
			}

			for (VODListItem item : mSelectedItemList) {
				item.setSelected(false);
			}
			mSelectedItem = null;
			mSelectedItemList.clear();
			mListAdapter.notifyDataSetChanged();
			if (pref.get("isAutoHorizontalView", false)) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
	        break;
		}

		if (mSelectedItemList.size() == 0) {
			mBottomLayout.animate().translationY(mBottomLayout.getHeight()).setDuration(250);
		}
	}

	/**
	 * Fakes a one-item selection and runs the learn button's case, so playlist taps and
	 * prev/replay/next share its stop, start and clear steps.
	 */
	public void forcePlayButtonClick(VODListItem item) {
		// force selectButton 
		mSelectedItem = item;
		mSelectedItemList.clear();
		mSelectedItemList.add(mSelectedItem);
		if (mIsStreamingList) {
			onClick(mBtnLiveLearn);
		} else {
			onClick(mBtnDownLearn);
		}
	}

    /**
     * The first two mirror stored preferences; isTutorialLandscapeShow marks that the landscape
     * tutorial paused playback.
     */
    boolean isTutorialPortrait = false;
    boolean isTutorialLandscape = false;
	boolean isTutorialLandscapeShow = false;

	public void portraitTutorialShow() {
		rltutorialvideo.setVisibility(View.VISIBLE);
		ivtutoriallock.setVisibility(View.VISIBLE);
		rltutorialportraitvideo.setVisibility(View.VISIBLE);
		rltutorialtop.setVisibility(View.VISIBLE);
		rltutorialbottom.setVisibility(View.VISIBLE);
	}

	public void portraitTutorialHide() {
		rltutorialvideo.setVisibility(View.GONE);
		ivtutoriallock.setVisibility(View.GONE);
		rltutorialportraitvideo.setVisibility(View.GONE);
		rltutorialtop.setVisibility(View.GONE);
		rltutorialbottom.setVisibility(View.GONE);
	}

	public void landscapeTutorialShow() {
		rltutorialvideo.setVisibility(View.VISIBLE);
		ivtutorialmenu.setVisibility(View.VISIBLE);
		llsearch.setVisibility(View.VISIBLE);
		rltutoriallandscape.setVisibility(View.VISIBLE);
	}

	/**
	 * Hiding the landscape tutorial also re-enables screen rotation on MoonActivity.
	 */
	public void landscapeTutorialHide() {
		rltutorialvideo.setVisibility(View.GONE);
		ivtutorialmenu.setVisibility(View.GONE);
		llsearch.setVisibility(View.GONE);
		rltutoriallandscape.setVisibility(View.GONE);
		if (getActivity().getClass().equals(MoonActivity.class)) {
			((MoonActivity) getActivity()).setScreenRotation(true);
		}
	}

	/**
	 * Looked up again on each startVideo; the completion and timeout callbacks change their
	 * visibility.
	 */
	View mVideoPrev;
	View mVideoReplay;
	View mVideoNext;

	/**
	 * Switches the learn and download button images between two drawable sets; onItemClick passes
	 * false when a rhythm or audio button is also visible.
	 */
	private void setShowButtonIcon(boolean show) {
		if (show) {
			mBtnLiveLearn.setImageResource(R.drawable.text_view_02);
			mBtnLiveDown.setImageResource(R.drawable.text_down_02);
			mBtnDownLearn.setImageResource(R.drawable.text_view_02);
		}
		else {
			mBtnLiveLearn.setImageResource(R.drawable.text_view_01);
			mBtnLiveDown.setImageResource(R.drawable.text_down_01);
			mBtnDownLearn.setImageResource(R.drawable.text_view_01);
		}
	}
}
