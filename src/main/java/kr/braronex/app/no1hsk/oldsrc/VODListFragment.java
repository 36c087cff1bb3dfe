/*
 * Shows one lecture's videos in a list and plays the chosen one in an embedded video view. When
 * isLive is true the list comes as JSON from a web service and the stream, audio and rhythm
 * buttons are shown. Otherwise it is read from the local vod table of downloaded files, and the
 * learn and delete buttons are shown. Row taps keep each item's selected flag and the vlistSelIdx
 * positions in step, and onClick reads mSelectedItem and vlistSelIdx. Playback goes through
 * startVideoView, which resolves local DRM files, and then playVideo. mlec_no and isLive must be
 * set before onViewCreated, because both list loaders read them.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import kr.braronex.altplusmediaplayer.player.IMediaPlayer;
import kr.braronex.altplusmediaplayer.widget.BookmarkList;
import kr.braronex.altplusmediaplayer.widget.NewMediaController;
import kr.braronex.altplusmediaplayer.widget.NewVideoView;
import kr.braronex.app.no1hsk.BaseFragment;
import kr.braronex.app.no1hsk.MoonActivity;
import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MLOG;
import kr.braronex.app.no1hsk.libs.MyAsyncHttpClient;
import kr.braronex.app.no1hsk.libs.MyJsonHttpResponseHandler;
import kr.braronex.app.no1hsk.model.VODListItem;
import kr.braronex.app.no1hsk.player.PlayerUtil;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class VODListFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * mlec_no filters both the SQL query and the web request, and it is also the lec_no used when
	 * deleting rows. isLive chooses which loader and which button panels are used.
	 */
	public int Index = 0;
	public String mlec_no = "", mlec_title = "";
	public Boolean isLive = false;
	public String mCate = "";
	
	private final String TAG = getClass().getName();
	View view;
	private ListView vlist;
	private VODListAdapter listad;
	/**
	 * Holds positions in mlist of the selected rows, in tap order. It must match the items'
	 * selected flags, because deleteVODFiles and the learn buttons rely on it.
	 */
	private ArrayList<Integer> vlistSelIdx = new ArrayList<Integer>();

	/**
	 * The center and bottom areas each have a download variant and a live variant. onViewCreated
	 * shows one pair and hides the other.
	 */
	private View vVideoArea,
				vMediaControl, 
				vControlTop, vControlCenter, vControlBottom,
				vDownloadCenter, vDownloadBottom, 
				vLiveCenter, vLiveBottom;
	
	private NewVideoView mVideoView;
	private BookmarkList mBookmark;
	private NewMediaController mMediaController;
	private View mBufferingIndicator;

	private Button btnDownDeleteAll, btnDownLearn, btnDownDelete, 
			btnLiveDown, btnLiveLearn, btnLiveAudio, btnLiveRhythm;
	private ImageButton btnVODShare;
	private TextView tvVodTitle;
	
	private TextView tvAudioOnly, tvLectureInfo;
	private String mSharePath = "";
	
	/**
	 * The last path given to the player, after any DRM decoding. The handler replays it when the
	 * device check succeeds.
	 */
	public String mVideoPath = "";
	private NotificationManager manager;
	private static final int NOTIFICATION_ID = 1102;
	
	private ArrayList<VODListItem> mlist = new ArrayList<VODListItem>();
	private Intent intent;
	/**
	 * Holds "order|lecture|vod" as built by playVideo.
	 */
	private String mExtraData = "";

	private Boolean bRhythm_class = false;
	private Boolean bAudio = false;
	KPsSharedPreferences pref;
	
	/**
	 * startTime is set only on the first playing state and stays nonzero after that, so later
	 * resumes do not move it.
	 */
	private long startTime, playTime;
	private String today;
	
	/**
	 * These codes are compared with the int passed to onStateChanged. Only PLAYING, PAUSED and
	 * PLAYBACK_COMPLETED have cases.
	 */
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;
	private static final int STATE_SUSPEND = 6;
	private static final int STATE_RESUME = 7;
	private static final int STATE_SUSPEND_UNSUPPORTED = 8;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The adapter is attached while mlist is still empty, so the list stays blank until
		// onViewCreated loads data. The click listeners set here let onClick dispatch by view id.
		view = inflater.inflate(R.layout._fragment_vodlist, container, false);

		pref = new KPsSharedPreferences(view.getContext());

		// This compares the exact runtime class, so a subclass of the activity does not match.
		if(getActivity().getClass().equals(MainActivity.class)) {
			((MainActivity)getActivity()).setScreenRotation(true);
		}

		vlist = (ListView)view.findViewById(R.id.downlist_list);
		vlist.setAdapter(listad = new VODListAdapter());
		vlist.setOnItemClickListener(vodlistItemClick);
		
		btnDownDeleteAll = (Button)view.findViewById(R.id.downlist_alldelete);	
		
		vVideoArea = view.findViewById(R.id.downlist_video);
		
		vMediaControl = view.findViewById(R.id.downlist_mediacontrol);
		vControlTop = view.findViewById(R.id.downlist_top);

		tvVodTitle = (TextView)view.findViewById(R.id.downlist_vod_title);
		btnVODShare = (ImageButton)view.findViewById(R.id.downlist_vod_share);

		vControlCenter = view.findViewById(R.id.downlist_center);
		
			vDownloadCenter = view.findViewById(R.id.downlist_down_center);
			btnDownDeleteAll = (Button)view.findViewById(R.id.downlist_alldelete);
			btnDownDeleteAll.setOnClickListener(this);
			
			vLiveCenter = view.findViewById(R.id.downlist_live_center);
			tvLectureInfo = (TextView)view.findViewById(R.id.downlist_live_lec_info);
				

		vControlBottom = view.findViewById(R.id.downlist_bottom);
		
			vDownloadBottom = view.findViewById(R.id.downlist_down_bottom);
			btnDownLearn = (Button)view.findViewById(R.id.downlist_down_learn);
			btnDownLearn.setOnClickListener(this);
			btnDownDelete = (Button)view.findViewById(R.id.downlist_down_delete);
			btnDownDelete.setOnClickListener(this);
			
			vLiveBottom = view.findViewById(R.id.downlist_live_bottom);
			btnLiveLearn = (Button)view.findViewById(R.id.downlist_live_learn);
			btnLiveLearn.setOnClickListener(this);
			btnLiveDown = (Button)view.findViewById(R.id.downlist_live_down);
			btnLiveDown.setOnClickListener(this);
			btnLiveAudio = (Button)view.findViewById(R.id.downlist_live_audio);
			btnLiveAudio.setOnClickListener(this);
			btnLiveRhythm = (Button)view.findViewById(R.id.downlist__live_rhythm);
			btnLiveRhythm.setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// initVideoView must run after onCreateView, because it reads pref, which is created
		// there.
		initVideoView(view);

		if(isLive) {
			// The live list loads asynchronously, so the refresh below runs before results arrive.
			// The success callback refreshes the list itself.
			setVODList(UserInformation.getUserID());
			vDownloadCenter.setVisibility(View.GONE);
			vDownloadBottom.setVisibility(View.GONE);
			vLiveCenter.setVisibility(View.VISIBLE);
			vLiveBottom.setVisibility(View.VISIBLE);
		} else {
			setDOWNList(UserInformation.getUserID());
			vLiveCenter.setVisibility(View.GONE);
			vLiveBottom.setVisibility(View.GONE);
			vDownloadCenter.setVisibility(View.VISIBLE);
			vDownloadBottom.setVisibility(View.VISIBLE);
		}
		listad.notifyDataSetChanged();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		RelativeLayout.LayoutParams params;
		// Converts dp to pixels. At a density of 2.0, 200 * 2 + 0.5 = 400.5, which truncates to a
		// 400 px high video area in portrait.
		final float scale = getActivity().getResources().getDisplayMetrics().density;

		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			vlist.setVisibility(ListView.VISIBLE);
			vControlTop.setVisibility(View.VISIBLE);
			vControlCenter.setVisibility(View.VISIBLE);
			vControlBottom.setVisibility(View.VISIBLE);
			if(getActivity().getClass().equals(MoonActivity.class)) {
				((MoonActivity)getActivity()).setFullScreen(false);
			}
			params = (RelativeLayout.LayoutParams)vVideoArea.getLayoutParams();
			params.height = (int)(200 * scale + 0.5f);
			vVideoArea.setLayoutParams(params);
		} else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the list and all control panels are hidden, and the video area grows to
			// fill its parent.
			vlist.setVisibility(ListView.GONE);
			vControlTop.setVisibility(View.GONE);
			vControlCenter.setVisibility(View.GONE);
			vControlBottom.setVisibility(View.GONE);
			if(getActivity().getClass().equals(MoonActivity.class)) {
				((MoonActivity)getActivity()).setFullScreen(true);
			}
			params = (RelativeLayout.LayoutParams)vVideoArea.getLayoutParams();
			params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			vVideoArea.setLayoutParams(params);
		}
		// Reapplies video layout mode 1 after the area has been resized in either orientation.
		mVideoView.setVideoLayout(1);
	};
	
	// Toggles the selection of the tapped item and enables "learn" only for a single selection
	AdapterView.OnItemClickListener vodlistItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
			VODListItemHolder vholder = (VODListItemHolder)v.getTag();
			// The selection is stored on the model item, so getView can recolor rows correctly
			// when they are recycled.
			mSelectedIndex = position;
			mSelectedItem = mlist.get(mSelectedIndex);
			Boolean bCheck = !mSelectedItem.getSelected();
			mSelectedItem.setSelected(bCheck);
			if (bCheck) {
				vlistSelIdx.add(mSelectedIndex);
				v.setBackgroundColor(Color.rgb(170, 170, 255));
			} else {
				// The Object cast selects remove-by-value. With [3, 5], deselecting 5 removes the
				// element 5 instead of trying index 5.
				if (vlistSelIdx.contains((Object) mSelectedIndex)) {
					vlistSelIdx.remove((Object) mSelectedIndex);
				}
				v.setBackgroundColor(Color.TRANSPARENT);
			}

			if(isLive) {
				vDownloadBottom.setVisibility(View.GONE);
				vLiveBottom.setVisibility(View.VISIBLE);
			} else {
				vLiveBottom.setVisibility(View.GONE);
				vDownloadBottom.setVisibility(View.VISIBLE);
			}
			// Learning needs exactly one selected row. Zero selections, or two or more, disable
			// both learn buttons.
			if(vlistSelIdx.size() != 1) {
				btnDownLearn.setEnabled(false);
				btnLiveLearn.setEnabled(false);
			} else {
				mSelectedItem = mlist.get(vlistSelIdx.get(0)); // the one still selected, not the last tapped
				btnDownLearn.setEnabled(true);
				btnLiveLearn.setEnabled(true);
			}
		}
	};

	/**
	 * mSelectedIndex is the last tapped position. mSelectedItem is the item the play buttons use.
	 * After a delete they are -1 and null.
	 */
	int mSelectedIndex = -1;
	VODListItem mSelectedItem;

	/**
	 * Only messages with this what code are handled. The "result" string must start with YES, and
	 * the text after the first '#' is the registered device id. For "YES#abc" the id is "abc".
	 * Playback continues only if that id equals this device's id.
	 */
	final Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			if(msg.what == 1315040) {

				Bundle bundle = msg.getData();
				String sMsgResult = bundle.getString("result");

				// Any other result shows an error dialog instead of playing.
				if(sMsgResult.startsWith("YES")) {

					String sRegID = sMsgResult.substring(sMsgResult.indexOf("#")+1);
					String sDeviceID = KPsUtils.getDeviceID(getActivity().getApplicationContext());

					if(sRegID.equals(sDeviceID)) {

						MLOG.i("play path", mVideoPath);
						String cate 	= String.valueOf(mSelectedItem.getCate());
						String lec_no 	= mSelectedItem.getLec_no();
						String orderno 	= mSelectedItem.getOrderNo();
						String vod_no 	= mSelectedItem.getVod_no();
						playVideo(mVideoPath, cate, lec_no, orderno, vod_no);
					} else {
						((MainActivity)getActivity()).makeDialog("다른 기기에 아이디가 등록되어있어서 재생 할 수 없습니다.\n고객센터에 문의해주세요.");
					}

				} else {
					((MainActivity)getActivity()).makeDialog("일시적인 오류입니다. 설정 페이지에서 재로그인해주세요.");
				}
			}
		}
	};
	
	/**
	 * Loads only rows marked downloaded for this user and lecture, ordered by v_no. Column indexes
	 * follow the SELECT list, and cate_title at index 1 is not read. file_name becomes the item
	 * source, a path relative to MoonCore.sVodStorage. Rows are appended to mlist, which is not
	 * cleared first.
	 */
	private void setDOWNList(String user_id) {
		String query =
			"SELECT cate, cate_title, lec_no, lec_title, period, v_no, v_title, v_time, file_name" +
			" FROM vod WHERE user_id=?" + 
			" AND down_flag=1 AND lec_no=?" +
			" ORDER BY v_no";
		SQLiteDatabase db = new MoonDatabaseHelper(getActivity().getApplicationContext()).getReadableDatabase();
		Cursor c = db.rawQuery(query, new String[]{String.valueOf(user_id), String.valueOf(mlec_no)});
		
		VODListItem vodItem = null;
		while (c.moveToNext()) {
			vodItem = new VODListItem();
			vodItem.setCate(c.getInt(0));
			vodItem.setLec_no(c.getString(2));
			vodItem.setLec_title(c.getString(3));
			vodItem.setPeriod(c.getInt(4));
			vodItem.setVod_no(c.getString(5));
			vodItem.setVod_title(c.getString(6));
			vodItem.setVod_time(c.getString(7));
			vodItem.setSource(c.getString(8));
			mlist.add(vodItem);
		}
		listad.notifyDataSetChanged();
		// The header shows the lecture title of the first row.
		if(mlist.size() > 0) tvVodTitle.setText(mlist.get(0).getLec_title());
		c.close();
		db.close();
	}
	
	/**
	 * Requests the user's order list for mlec_no. Each element of the returned JSON array becomes
	 * one list item, appended in array order inside the success callback.
	 */
	private void setVODList(String user_id) {
		String sVodOrderCheckAPI = "http://www.app.example/app_moon/json_myorder_list.php?moonID=%s&moonORDER=%s";
		String query = String.format(sVodOrderCheckAPI, user_id, mlec_no);

		MyAsyncHttpClient client = new MyAsyncHttpClient();

		client.get(query,
			new MyJsonHttpResponseHandler(getActivity().getApplicationContext()) {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
					try {
						JSONObject lastObj = response.optJSONObject(0);
						if (lastObj != null) lastObj.optString("nowdate");
						for(int i = 0; i < response.length(); i++) {
							JSONObject vodObj = response.optJSONObject(i);
							VODListItem vodItem = new VODListItem();
							vodItem.setV_ready(vodObj.optString("vod_ready", ""));
							vodItem.setSource(vodObj.optString("vod1", ""));
							vodItem.setLec_no(vodObj.optString("lecNo", ""));
							vodItem.setVod_no(vodObj.optString("vodNo", ""));
							vodItem.setOrderNo(vodObj.optString("orderNo", ""));
							// A non-numeric period throws NumberFormatException, which is caught
							// outside the loop. Items added before it stay, the rest of the array
							// is dropped, and the list is still refreshed.
							vodItem.setPeriod(Integer.parseInt(vodObj.optString("period", "0")));
							vodItem.setSound_url_1(vodObj.optString("sound_url_1", ""));
							vodItem.setSound_url_2(vodObj.optString("sound_url_2", ""));
							// replace rewrites every "//vod" occurrence, so any host that begins
							// with vod gets an m. prefix. The two sound URLs are changed the same
							// way.
							if(!TextUtils.isEmpty(vodItem.getSource()))
								vodItem.setSource(vodItem.getSource().replace("//vod", "//m.vod"));
							if(!TextUtils.isEmpty(vodItem.getSound_url_1()))
								vodItem.setSound_url_1(vodItem.getSound_url_1().replace("//vod", "//m.vod"));
							if(!TextUtils.isEmpty(vodItem.getSound_url_2()))
								vodItem.setSound_url_2(vodItem.getSound_url_2().replace("//vod", "//m.vod"));
							mlist.add(vodItem);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					listad.notifyDataSetChanged();
					if(mlist.size() > 0) tvVodTitle.setText(mlist.get(0).getLec_title());
				}
				
				// Both failure overloads only defer to the base handler, so on failure mlist stays
				// empty.
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}
			}
		);

	}
	
	/**
	 * Connects the controller, bookmark list and buffering indicator to the video view. Continuous
	 * play comes from the isVodContinue preference and defaults to true.
	 */
	private void initVideoView(View v) {
		mVideoView = (NewVideoView)v.findViewById(R.id.downlist_video_view);
		mMediaController = new NewMediaController(v.getContext(), vMediaControl);
		mBufferingIndicator = v.findViewById(R.id.downlist_buffering_indicator);
		mBookmark = (BookmarkList)v.findViewById(R.id.downlist_bookmark_list);
		mVideoView.setMediaController(mMediaController);
		mVideoView.setBookmarkList(mBookmark);
		mVideoView.linkMediaControllerToBookmarkList(mMediaController, mBookmark);
		mVideoView.setMediaBufferingIndicator(mBufferingIndicator);
		
		mVideoView.requestFocus();
		mVideoView.setIsContinuePlay(pref.get("isVodContinue", true));
		mVideoView.setOnStateChangedListener(mStateChangedListener);
		mVideoView.setOnCompletionListener(mCompletionListener);
		// Repeat and state events from the view are received but ignored.
		mVideoView.setOnViewMediaRepeatListener(new NewVideoView.OnViewMediaRepeatListener() {
			
			@Override
			public void onState(int nState) {
			}

			@Override
			public void onRepeat(boolean bRepeat) {
			}
		});
	}
	
	/**
	 * Any current playback is stopped first. A path ending in MS4 is treated as a local file under
	 * MoonCore.sVodStorage and replaced by PlayerUtil.decodeDRM's result. Other URLs pass through
	 * unchanged.
	 */
	private void startVideoView(VODListItem item, String sUrl) {

		if (mVideoView.isPlaying()) {
			PlayerUtil.stop();
		}

		String cate 	= String.valueOf(item.getCate());
		String lec_no 	= item.getLec_no();
		String orderno 	= item.getOrderNo();
		String vod_no 	= item.getVod_no();

		mVideoPath = sUrl;
		if (mVideoPath.endsWith("MS4")) {
			File new_vod = new File(MoonCore.sVodStorage + mVideoPath);
			mVideoPath = new_vod.getPath();
			mVideoPath = PlayerUtil.decodeDRM(view.getContext(), mVideoPath);
		}

		// Playback starts the same way whatever connectivity status is reported.
		int nNetworType = KPsUtils.getConnectivityStatus(getActivity().getApplicationContext());
		if(nNetworType == 0) {
			playVideo(mVideoPath, cate, lec_no, orderno, vod_no);
		} else {
			playVideo(mVideoPath, cate, lec_no, orderno, vod_no);
		}
	}

	private void playVideo(String sUrl, String cate, String lec_no, String orderno, String vod_no) {
 		// mExtraData is set only when cate is non-empty and is neither "000" nor "009". For
 		// orderno "12", lec_no "7" and vod_no "3" it becomes "12|7|3". If any of the three is
 		// empty, the placeholder triple is used. Downloaded items get cate from
 		// String.valueOf(int), so a cate of 0 arrives as "0", not "000".
 		if (!TextUtils.isEmpty(cate) && !(cate.equals("000") || cate.equals("009"))) {
			if (!TextUtils.isEmpty(orderno) && !TextUtils.isEmpty(lec_no) && !TextUtils.isEmpty(vod_no)) {
				mExtraData = orderno + "|" + lec_no + "|" + vod_no;
			} else {
				mExtraData = "999999|999999|999999";
			}
		}

		// A null path leaves the view untouched and nothing plays.
		if(sUrl != null) {
			mVideoView.setVideoPath(sUrl);
			mVideoView.start();
		}
	}
	
	IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(IMediaPlayer mp) {
			// On completion the view is paused, not released, so the same source stays loaded.
			MLOG.d(TAG, "-------STATE_COMPLETE");

			if (mVideoView != null) {
				mVideoView.pause();
			}
		}
	};
	
	IMediaPlayer.OnStateChangedListener mStateChangedListener = new IMediaPlayer.OnStateChangedListener() {
		
		@Override
		public void onStateChanged(IMediaPlayer iMediaPlayer,
				int state) {
			switch (state) {

				case STATE_PLAYING:
					MLOG.d(TAG, "-------STATE_PLAY");
					if(startTime == 0) {
						startTime = System.currentTimeMillis();
						MLOG.d(TAG, "-------startTime : " + startTime);
					}
					break;
				case STATE_PAUSED:
				case STATE_PLAYBACK_COMPLETED:
					MLOG.d(TAG, "-------STATE_PAUSED");
					break;
				default:
					break;
			}
		}
	};

	/**
	 * position records which list position this row was inflated for, and getView checks it before
	 * reusing the row.
	 */
	private class VODListItemHolder {
		TextView vodID, vodTitle, vodTime;
		ImageView completeImg;
		int position;
	}

	public class VODListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mlist.size();
		}

		@Override
		public Object getItem(int pos) {
			return mlist.get(pos);
		}

		@Override
		public long getItemId(int id) {
			// The item id is simply the list position.
			return id;
		}

		/**
		 * A recycled row is reused only if its holder was built for the same position. Otherwise a
		 * fresh row is inflated and the passed view is discarded.
		 */
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			int pos = position;
			Context context = parent.getContext();
			VODListItem item = mlist.get(pos);

			VODListItemHolder holder = null;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listitem_downloadlist, parent, false);
				holder = new VODListItemHolder();
				holder.vodID = (TextView) v.findViewById(R.id.downlist_item_vodid);
				holder.vodTitle = (TextView) v.findViewById(R.id.downlist_item_vodtitle);
				holder.vodTime = (TextView) v.findViewById(R.id.downlist_item_vodtime);
				holder.completeImg = (ImageView) v.findViewById(R.id.downlist_item_complete);
				holder.position = pos;
				v.setTag(holder);
			} else {
				holder = (VODListItemHolder) v.getTag();

				if (v != null)
					if (holder.position != pos) {
						LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.listitem_downloadlist, parent, false);
						holder = new VODListItemHolder();
						holder.vodID = (TextView) v.findViewById(R.id.downlist_item_vodid);
						holder.vodTitle = (TextView) v.findViewById(R.id.downlist_item_vodtitle);
						holder.vodTime = (TextView) v.findViewById(R.id.downlist_item_vodtime);
						holder.completeImg = (ImageView) v.findViewById(R.id.downlist_item_complete);
						holder.position = pos;
						v.setTag(holder);
					}
			}

			// Shows the vod number and the running time, each followed by a unit suffix.
			holder.vodID.setText(String.format("%s강", item.getVod_no()));
			holder.vodTitle.setText(item.getVod_title());
			holder.vodTime.setText(String.format("%s분", item.getVod_time()));
			// The background is reset from the item's flag each time, so a reused row never keeps
			// another item's highlight.
			if (item.getSelected()) {
				v.setBackgroundColor(Color.rgb(170, 170, 255));
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}

			return v;
		}

	}

	@Override
	public void onClick(View v) {
		// Both delete actions ask for confirmation in a dialog, and only when the host is
		// MainActivity. Otherwise the tap does nothing.
		switch(v.getId()) {
			case R.id.downlist_alldelete:
				if(getActivity().getClass().equals(MainActivity.class)) {
					String msg = getResources().getString(R.string.msg_vodfragment_all_delete);
					((MainActivity)getActivity()).showDialog(msg,
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteVODFiles(UserInformation.getUserID(), true);
							}
						},
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						}
					);
				}
				break;
			case R.id.downlist_down_learn:
				if(mSelectedItem != null) {
					startVideoView(mSelectedItem, mSelectedItem.getSource());
				}
				break;
			case R.id.downlist_down_delete:
				if(getActivity().getClass().equals(MainActivity.class)) {
					String msg = getResources().getString(R.string.msg_vodfragment_select_delete);
					((MainActivity)getActivity()).showDialog(msg,
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteVODFiles(UserInformation.getUserID(), false);
							}
						},
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						}
					);
				}
				break;
			case R.id.downlist_live_learn:
				if(mSelectedItem != null)
					startVideoView(mSelectedItem, mSelectedItem.getSource());
				break;
			case R.id.downlist_live_audio:
				// Audio and rhythm play sound_url_1 and sound_url_2 as the path. They are skipped
				// when the URL is empty or is the literal text null, which optString returns for a
				// JSON null.
				if(mSelectedItem != null && !TextUtils.isEmpty(mSelectedItem.getSound_url_1()) && !mSelectedItem.getSound_url_1().equals("null"))
					startVideoView(mSelectedItem, mSelectedItem.getSound_url_1());
				break;
			case R.id.downlist__live_rhythm:
				if(mSelectedItem != null && !TextUtils.isEmpty(mSelectedItem.getSound_url_2()) && !mSelectedItem.getSound_url_2().equals("null"))
					startVideoView(mSelectedItem, mSelectedItem.getSound_url_2());
				break;
			default:
				break;
		}
	}
	
	/**
	 * Deletes every item when bAll is true, or otherwise the items whose positions are in
	 * vlistSelIdx. Each deleted item loses both its file under MoonCore.sVodStorage and its vod
	 * row. Kept items have their selected flag cleared and become the new mlist.
	 */
	private void deleteVODFiles(String user_id, Boolean bAll) {
		int nSelIdx = -1, nSuccess = 0;
		ArrayList<VODListItem> newlist = new ArrayList<VODListItem>();
		SQLiteDatabase db = new MoonDatabaseHelper(getActivity().getApplicationContext()).getReadableDatabase();

		for(VODListItem item : mlist) {
			nSelIdx = mlist.indexOf(item);
			if (bAll || vlistSelIdx.contains(nSelIdx)) {
				String filePath = item.getSource();
				File del_vod = new File(MoonCore.sVodStorage + filePath);
				del_vod.delete();
				db.delete("vod", "user_id=? AND lec_no=? AND v_no=?",
						new String[]{UserInformation.getUserID(),
								mlec_no,
								item.getVod_no()});
				// The count rises for each matched item whatever File.delete returned, and it is
				// the number reported in the final dialog.
				nSuccess++;
			} else {
				item.setSelected(false);
				newlist.add(item);
			}
		}
		mlist.clear();
		mlist.addAll(newlist);
		listad.notifyDataSetChanged();
		// No row is selected after the rebuild, so learning is disabled until the next tap.
		btnDownLearn.setEnabled(false);
		btnLiveLearn.setEnabled(false);

		// With nothing left, both delete buttons are disabled.
		if(mlist.size() == 0) {
			btnDownDelete.setEnabled(false);
			btnDownDeleteAll.setEnabled(false);
		}

		mSelectedIndex = -1;
		mSelectedItem = null;

		String msg = String.format("%d개 삭제 완료", nSuccess);
		((MainActivity)getActivity()).makeDialog(msg);
		// The old positions no longer fit the rebuilt mlist, so they are dropped.
		vlistSelIdx.clear();
		db.close();
	}
}
