package com.talrilix.android;

import android.app.Application;

import com.androidquery.AQuery;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.orm.SugarContext;

public class GITSApp extends Application {

    public static AQuery AQ;
    public static MixpanelAPI mixpanel;

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);
        AQ = new AQuery(this);
        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        super.onTerminate();
    }

    /**
     * The Google Analytics tracker, made once.
     */
    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }
}
