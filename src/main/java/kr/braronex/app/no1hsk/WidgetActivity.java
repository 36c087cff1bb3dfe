/*
 * Home-screen widget provider. On an update broadcast it builds one RemoteViews, fills the preview
 * area from saved preferences, and wires six tap targets to broadcasts with custom actions. Those
 * broadcasts return to onReceive, which opens MoonActivity and passes the action along as
 * WidgetState. The other lifecycle callbacks only defer to the base class.
 */
package kr.braronex.app.no1hsk;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;

public class WidgetActivity extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive still dispatches the standard widget actions to onUpdate, onEnabled and
		// the rest; the checks below run in addition to that.
		super.onReceive(context, intent);
		String action = intent.getAction();
		

		if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {

		} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			// The ids are looked up for this provider class rather than read from the intent, so
			// every placed instance is rebuilt.
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			ComponentName componentName = new ComponentName(context,
					getClass());
			initUI(context, appWidgetManager,
					appWidgetManager.getAppWidgetIds(componentName));

		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			

		} else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
		

		} else if ("kr.braronex.app.widget.ACTION_MY_LECTURE"
				.equals(action)) {			
			// Each custom action opens the app with its full action string; a tap on ibSearch
			// arrives as kr.braronex.app.widget.ACTION_SEARCH and becomes that WidgetState.
			callActivity(context, action);
		} else if ("kr.braronex.app.widget.ACTION_APPLY_LECTURE"
				.equals(action)) {			
			callActivity(context, action);
		} else if ("kr.braronex.app.widget.ACTION_HOME"
				.equals(action)) {			
			callActivity(context, action);
		} else if ("kr.braronex.app.widget.ACTION_SETTING"
				.equals(action)) {		
			callActivity(context, action);
		} else if ("kr.braronex.app.widget.ACTION_PREVIEW"
				.equals(action)) {			
			callActivity(context, action);
		} else if ("kr.braronex.app.widget.ACTION_SEARCH"
				.equals(action)) {			
			callActivity(context, action);
		}

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		

	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		

	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		

	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

	}

	/**
	 * Builds the layout once and applies the same RemoteViews to each id in appWidgetIds; an empty
	 * array updates nothing.
	 */
	public void initUI(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.activity_widget);

		// #-----------------------------------------------------------------------#
		// ACTION SETTING
		Intent mylectureIntent = new Intent("kr.braronex.app.widget.ACTION_MY_LECTURE");
		Intent applylectureIntent = new Intent("kr.braronex.app.widget.ACTION_APPLY_LECTURE");
		Intent homeIntent = new Intent("kr.braronex.app.widget.ACTION_HOME");
		Intent settingIntent = new Intent("kr.braronex.app.widget.ACTION_SETTING");
		Intent searchIntent = new Intent("kr.braronex.app.widget.ACTION_SEARCH");
		Intent previewIntent = new Intent("kr.braronex.app.widget.ACTION_PREVIEW");

		// #-----------------------------------------------------------------------#
		// ACTION SETTING
		PendingIntent mylecturePIntent = PendingIntent.getBroadcast(context, 0, mylectureIntent, 0);
		// All six use request code 0, yet they stay separate PendingIntents because their actions
		// differ, and intents with different actions never match.
		PendingIntent applylecturePIntent = PendingIntent.getBroadcast(context, 0, applylectureIntent, 0);
		PendingIntent homePIntent = PendingIntent.getBroadcast(context, 0, homeIntent, 0);
		PendingIntent settingPIntent = PendingIntent.getBroadcast(context, 0, settingIntent, 0);
		PendingIntent searchPIntent = PendingIntent.getBroadcast(context, 0, searchIntent, 0);
		PendingIntent previewPIntent = PendingIntent.getBroadcast(context, 0, previewIntent, 0);

		// #-----------------------------------------------------------------------#
		// LAYOUT CHANGE
		KPsSharedPreferences pref = new KPsSharedPreferences(context);
		// The preview area is filled only once a lecture has been viewed, meaning LastViewLecNo is
		// non-empty; otherwise the layout's own contents stay. A saved image URI is shown when
		// present, else the bundled thumbnail, and a missing title or subtitle falls back to the
		// fixed Korean prompts.
		if (!pref.get("LastViewLecNo", "").equals("")) {
			String imgName = pref.get("widget_image_Name", "");
			if (imgName.equals("")) {
				updateViews.setImageViewResource(R.id.ivPreview, R.drawable.widget_thumbnail);

			} else {
				updateViews.setImageViewUri(R.id.ivPreview, Uri.parse(imgName));
			}
			
			updateViews.setTextViewText(R.id.tvTitle, pref.get("widget_title", "최근 수강한 강좌가 없습니다."));
			updateViews.setTextViewText(R.id.tvSubtitle, pref.get("widget_subtitle", "강좌를 수강해 주시기 바랍니다."));
		}

		// #-----------------------------------------------------------------------#
		// SET PENDING INTETN
		updateViews.setOnClickPendingIntent(R.id.ibMylecture, mylecturePIntent);
		updateViews.setOnClickPendingIntent(R.id.ibApply, applylecturePIntent);
		updateViews.setOnClickPendingIntent(R.id.ibHome, homePIntent);
		updateViews.setOnClickPendingIntent(R.id.ibSetting, settingPIntent);
		updateViews.setOnClickPendingIntent(R.id.ibSearch, searchPIntent);
		// Taps on the middle area send the preview action.
		updateViews.setOnClickPendingIntent(R.id.llMid, previewPIntent);

		// #-----------------------------------------------------------------------#
		// UPDATE
		for (int appWidgetId : appWidgetIds) {
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		}

	}

	/**
	 * MoonActivity 호출 및 전달 bundle 생성
	 * 
	 * @param context
	 * @param state
	 */
	private void callActivity(Context context, String state) {
		// Starting an activity from a non-activity context requires NEW_TASK. SINGLE_TOP hands the
		// intent to a MoonActivity already on top instead of creating another. The bundle carries
		// the triggering action as WidgetState and widget as sender.
		Intent activityIntent = new Intent(context, MoonActivity.class);
		
		//SingleInstanceTask 설정
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		Bundle bd = new Bundle();
		bd.putString("WidgetState", state);
		bd.putString("sender", "widget");
		activityIntent.putExtras(bd);
		context.startActivity(activityIntent);
	}

}
