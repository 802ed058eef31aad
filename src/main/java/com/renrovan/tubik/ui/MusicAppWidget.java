/*
 * Drives the home-screen player widget through two paths. onUpdate resets every widget so each
 * button opens the app, then sends an in-process broadcast asking for fresh state. The static
 * updateWidget takes cover art and a WidgetData and builds one RemoteViews. It wires the buttons
 * according to whether a title exists, adjusts them by status, and applies the result to every
 * instance of this widget. updateWidget and buildDownloadIntent share the static download URI.
 */
package com.renrovan.tubik.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RemoteViews;

import com.renrovan.tubik.R;
import com.renrovan.tubik.model.WidgetData;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.Logger;

public class MusicAppWidget extends AppWidgetProvider {
	
	/**
	 * Created lazily on the first broadcast from this provider instance and reused after that.
	 */
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * Static so it outlives provider instances; written only by updateWidget when the status is 6
	 * and read by buildDownloadIntent, so the download button targets the last URI seen with that
	 * status.
	 */
	private static String mDownloadURI;
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget is reset to the open-app wiring before any track state is known, so a tap on
        // any button launches the app.
        for (int widgetId : appWidgetIds)
            clearAppWidget(context, appWidgetManager, widgetId);

        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // see the request.
        sendBroadcast(context,"com.renrovan.tubik.player.action.UPDATE_WIDGET");
    }
    
    private void sendBroadcast(Context context,String action) {
    	if (mBroadcastManager==null)
    		mBroadcastManager = LocalBroadcastManager.getInstance(context);
    	
    	mBroadcastManager.sendBroadcast(new Intent(action));
    }
 
    /**
     * Builds a fresh RemoteViews where all five buttons, including the cover image, open the
     * launcher activity, and replaces that single widget's views.
     */
    void clearAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.music_app_widget);

        views.setOnClickPendingIntent(R.id.btnWToggle, buildOpenIntent(context));
        views.setOnClickPendingIntent(R.id.btnWPrev, buildOpenIntent(context));
        views.setOnClickPendingIntent(R.id.btnWNext, buildOpenIntent(context));
        views.setOnClickPendingIntent(R.id.btnWDownload, buildOpenIntent(context));
        views.setOnClickPendingIntent(R.id.btnWLaunch, buildOpenIntent(context));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Explicit launcher-style intent for MainActivity; with request code 0 and no flags every call
     * yields an equal intent, and so the same PendingIntent.
     */
    private static PendingIntent buildOpenIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(
                context.getPackageName(),
                MainActivity.class.getName());
        return PendingIntent.getActivity(context, 0, intent, 0);
    }
    
    /**
     * The action string makes each intent distinct, so toggle, rewind and skip get separate
     * PendingIntents even though all use request code 0.
     */
    private static PendingIntent buildButtonPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, 0, intent, 0);
    }
    
    private static PendingIntent buildDownloadIntent(Context context){
    	Intent intent = new Intent(context, MusicService.class);
    	intent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
    	
    	// With no stored URI the intent carries only the action; with one, the URI also goes into
    	// the data field, which PendingIntent matching compares while it ignores extras.
    	if (mDownloadURI!=null){
    		intent.putExtra("track_uri", mDownloadURI);
    		intent.setData(Uri.parse(mDownloadURI));
    	}
    	
    	return PendingIntent.getService(context, 0, intent, 0);
    }
    
    public static void updateWidget(Context context, Bitmap bitmap,WidgetData widgetData){
    	try{
	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	        
	        if (appWidgetManager!=null){
	        	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.music_app_widget);
	        	// The supplied bitmap goes onto the launch button first; status 8 below replaces
	        	// it with the launcher icon.
	        	views.setImageViewBitmap(R.id.btnWLaunch, bitmap);   
	        	if (widgetData.getStatus() == 6)
	        		mDownloadURI = widgetData.getURI();

	        	// With a title, the three transport buttons send their actions to MusicService and
	        	// download goes through buildDownloadIntent; without one, every button only opens
	        	// the app.
	        	if (widgetData.isTitleExists()){
	        		views.setTextViewText(R.id.title, widgetData.getTitle());

	        		views.setOnClickPendingIntent(R.id.btnWToggle, buildButtonPendingIntent(context,
	        				"com.renrovan.tubik.player.action.TOGGLE_PLAYBACK"));
	                views.setOnClickPendingIntent(R.id.btnWPrev, buildButtonPendingIntent(context,
	                		"com.renrovan.tubik.player.action.REWIND"));
	                views.setOnClickPendingIntent(R.id.btnWNext, buildButtonPendingIntent(context,
	                		"com.renrovan.tubik.player.action.SKIP"));
	                views.setOnClickPendingIntent(R.id.btnWDownload, buildDownloadIntent(context));
	        	}
	        	else{
	        		views.setOnClickPendingIntent(R.id.btnWToggle, buildOpenIntent(context));
		            views.setOnClickPendingIntent(R.id.btnWPrev, buildOpenIntent(context));
		            views.setOnClickPendingIntent(R.id.btnWNext, buildOpenIntent(context));
		            views.setOnClickPendingIntent(R.id.btnWDownload, buildOpenIntent(context));
	        	}
	        	views.setOnClickPendingIntent(R.id.btnWLaunch, buildOpenIntent(context));

	            // INVISIBLE rather than GONE keeps the title's space in the layout.
	            views.setViewVisibility(R.id.title, widgetData.isTitleExists() ? View.VISIBLE : View.INVISIBLE);
	            
	            // Runs after the title-based wiring so it can override it; statuses other than 4,
	            // 6, 7 and 8 leave the views as built above.
	            switch (widgetData.getStatus()){
		            case 4:		            	
		            		views.setImageViewResource(R.id.btnWToggle,android.R.drawable.ic_media_play);
		            	
		            	break;
		            case 6:
	            			views.setImageViewResource(R.id.btnWToggle,android.R.drawable.ic_media_pause);
		            	
		            	break;
		            case 7:
		            	// Sets the text even when isTitleExists is false, though visibility was
		            	// already chosen from that flag.
		            	views.setTextViewText(R.id.title, widgetData.getTitle());
		            	
		            	break;
		            // Undoes the title-based wiring: hides the title, routes all five buttons to
		            // the app and shows the launcher icon instead of the supplied bitmap.
		            case 8:
		            	views.setViewVisibility(R.id.title, View.INVISIBLE);
		            	views.setOnClickPendingIntent(R.id.btnWToggle, buildOpenIntent(context));
				        views.setOnClickPendingIntent(R.id.btnWPrev, buildOpenIntent(context));
				        views.setOnClickPendingIntent(R.id.btnWNext, buildOpenIntent(context));
				        views.setOnClickPendingIntent(R.id.btnWDownload, buildOpenIntent(context));
				        views.setOnClickPendingIntent(R.id.btnWLaunch, buildOpenIntent(context));
				        views.setImageViewBitmap(R.id.btnWLaunch,BitmapFactory
				        		.decodeResource(context.getResources(), R.drawable.ic_launcher));
		        	
		        	break;
	            }

	            ComponentName thisWidget = new ComponentName(context, MusicAppWidget.class);

	            // Every instance of this provider receives the same views, so several widgets on
	            // the home screen show identical state.
	            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
	            
	            appWidgetManager.updateAppWidget(appWidgetIds, views);
	        }
	    } catch (Exception e) {
	    	// Any exception, including one from a null widgetData, is only logged, so a failed
	    	// update leaves the widgets with their previous views.
	    	Logger.debug(context, e);
	    }
    }
}
