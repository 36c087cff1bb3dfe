/*
 * Home-screen widget provider that binds six buttons of the activity_widget layout to broadcasts
 * and turns those broadcasts back into app launches. When an update broadcast arrives, onReceive
 * calls initUI. initUI gives each button a PendingIntent that broadcasts one custom action, then
 * pushes the views to every widget instance of this provider. Tapping a button delivers that
 * action back to onReceive. Five actions open SplashScreenActivity through callActivity, passing
 * the action string as the WidgetState extra, and the search action opens WebViewActivity
 * directly.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import kr.braronex.app.no1hsk.R;

public class WidgetActivity extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class first hands the standard widget broadcasts to onUpdate, onEnabled and the
		// other callbacks, and only then is the action examined here.
		super.onReceive(context, intent);
		
		String intentAction = intent.getAction();
		
		if(AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(intentAction)){
			return;
			
		} else if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intentAction)) {
			// The ids are looked up by this provider's component, so every placed instance is
			// refreshed, not just the ids the intent carries.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName componentName = new ComponentName(context, this.getClass());
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

			initUI(context, appWidgetManager, appWidgetIds);
			
	
		} else if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intentAction)) {
			return;
			
		} else if(AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(intentAction)) {
			return;
			
		} else if("kr.braronex.app.widget.ACTION_MY_LECTURE".equals(intentAction)) { 
			callActivity(context, "kr.braronex.app.widget.ACTION_MY_LECTURE");
			return;
		}
		else if("kr.braronex.app.widget.ACTION_APPLY_LECTURE".equals(intentAction)) {
			callActivity(context, "kr.braronex.app.widget.ACTION_APPLY_LECTURE");
			return;
		}
		else if("kr.braronex.app.widget.ACTION_HOME".equals(intentAction)) {
			callActivity(context, "kr.braronex.app.widget.ACTION_HOME");
			return;
		}
		else if("kr.braronex.app.widget.ACTION_SETTING".equals(intentAction)) {
			callActivity(context, "kr.braronex.app.widget.ACTION_SETTING");
			return;
		}
		else if("kr.braronex.app.widget.ACTION_PREVIEW".equals(intentAction)) {
			callActivity(context, "kr.braronex.app.widget.ACTION_PREVIEW");
			return;
		}
		else if("kr.braronex.app.widget.ACTION_SEARCH".equals(intentAction)) {
			// Search skips the splash screen and carries no WidgetState extra.
			Intent searchIntent = new Intent(Intent.ACTION_VIEW, null);
			searchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cn = new ComponentName("kr.braronex.app.no1hsk", "kr.braronex.app.no1hsk.WebViewActivity");
			searchIntent.setComponent(cn);
			// A receiver context has no activity task to start into, which is why
			// FLAG_ACTIVITY_NEW_TASK is set.
			searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(searchIntent);
			return;
		}
		else {
			return;
		}
	}

	/**
	 * Adds nothing to the base call, because the widget views are built from onReceive through
	 * initUI instead.
	 */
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
	 * Builds one RemoteViews and shares it across all given ids, so an empty id array leaves every
	 * widget untouched.
	 */
	public void initUI(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// widget 에 관한 변수 설정
		RemoteViews widgetRV = new RemoteViews(context.getPackageName(), R.layout.activity_widget);

		Intent mylectureIntent = new Intent("kr.braronex.app.widget.ACTION_MY_LECTURE");
		Intent applylectureIntent = new Intent("kr.braronex.app.widget.ACTION_APPLY_LECTURE");
		Intent homeIntent = new Intent("kr.braronex.app.widget.ACTION_HOME");
		Intent settingIntent = new Intent("kr.braronex.app.widget.ACTION_SETTING");
		Intent expIntent = new Intent("kr.braronex.app.widget.ACTION_SEARCH");
		Intent previewIntent = new Intent("kr.braronex.app.widget.ACTION_PREVIEW");

		// All six PendingIntents use request code 0 yet stay distinct because their intents differ
		// in action; two buttons with the same action would share one PendingIntent.
		widgetRV.setOnClickPendingIntent(R.id.ibMylecture, PendingIntent.getBroadcast(context, 0, mylectureIntent, 0));
		widgetRV.setOnClickPendingIntent(R.id.ibApply, PendingIntent.getBroadcast(context, 0, applylectureIntent, 0));
		widgetRV.setOnClickPendingIntent(R.id.ibHome, PendingIntent.getBroadcast(context, 0, homeIntent, 0));
		widgetRV.setOnClickPendingIntent(R.id.ibSetting, PendingIntent.getBroadcast(context, 0, settingIntent, 0));
		widgetRV.setOnClickPendingIntent(R.id.ibSearch, PendingIntent.getBroadcast(context, 0, expIntent, 0));
		widgetRV.setOnClickPendingIntent(R.id.llMid, PendingIntent.getBroadcast(context, 0, previewIntent, 0));
		
		for (int wId : appWidgetIds) {
			appWidgetManager.updateAppWidget(wId, widgetRV);
		}

	}
	
	/**
	 * Starts the splash screen with a launcher-category main intent and passes opt under the
	 * WidgetState key.
	 */
	private void callActivity(Context context, String opt) {
		
		Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName("kr.braronex.app.no1hsk", "kr.braronex.app.no1hsk.SplashScreenActivity");
		launchIntent.setComponent(cn);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Bundle bd = new Bundle();
		bd.putString("WidgetState", opt);

		launchIntent.putExtras(bd);
		context.startActivity(launchIntent);
		
		return;
	}

	

}//class
