/*
 * Test helper for the three test classes here. launch gives a MainActivity brought up under
 * Robolectric. call sends one method over the widgets channel from the Dart end and returns the
 * instance whose fields caught the reply. place, text and stored read back what a sync produced,
 * so a sync through call should come before stored reads the snapshot.
 */
package com.obnovio.rezerve;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

import unnamed.AppRegistry;
import unnamed.ChannelResult;

/** Plays the Dart side in the tests: launches the app and calls its widgets channel, keeping the reply. */
final class DartSide implements ChannelResult {
    Object value;
    String error;
    boolean notImplemented;

    static MainActivity launch(Intent intent) {
        // setup() runs onCreate and the rest of start-up, so configureFlutterEngine has already
        // set the channel handlers that call reaches.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static DartSide call(MainActivity activity, String method, Object arguments) {
        DartSide reply = new DartSide();
        // dartSide() addresses the same channel at the peer messenger, so invoke runs
        // MainActivity's handler inside this call; a handler that replies at once has filled reply
        // before it is returned.
        activity.widgetChannel.dartSide().invoke(method, arguments, reply);
        return reply;
    }

    /** Places a widget of that kind, as the launcher would, and gives its drawn view. */
    static View place(int kind) {
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // widgetProviders and widgetLayouts are parallel, so one index picks both the provider and
        // the layout it draws into.
        return widgets.getViewFor(widgets.createWidget(AppRegistry.widgetProviders[kind].asSubclass(AppWidgetProvider.class),
                AppRegistry.widgetLayouts[kind]));
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    static JSONObject signedIn() throws Exception {
        return new JSONObject().put("authenticated", true).put("role", "business");
    }

    static JSONObject stored(Context context) throws Exception {
        // sync saves its snapshot as a JSON string under "snapshot" in the "rezerve_widget"
        // preferences.
        return new JSONObject(context.getSharedPreferences("rezerve_widget", Context.MODE_PRIVATE).getString("snapshot", null));
    }

    /** Local midnight, days from today. */
    static long midnight(int days) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // The time fields are cleared before the day shift, and adding DAY_OF_YEAR lets Calendar
        // roll over month and year ends, so midnight(1) - 1 is the last millisecond of today.
        day.add(Calendar.DAY_OF_YEAR, days);
        return day.getTimeInMillis();
    }

    @Override
    public void success(Object result) {
        value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        // Only the code is kept, since the tests compare codes such as "widget" or "account".
        error = code;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
    }
}
