/*
 * Connects the Flutter side to the home-screen widgets. configureFlutterEngine registers plugins
 * only when the engine is not supplied by the host fragment, opens the navigation and widgets
 * channels, and sends every widgets call to handleWidgetCall. A "sync" call clamps the incoming
 * JSON into a snapshot under "snapshot" in the "rezerve_widget" preferences, which
 * RezerveAgendaWidget.updateWidget reads, and then redraws placed widgets. Tap targets travel two
 * ways: Flutter pulls one with "getLaunchTarget", or onNewIntent pushes "open" to an activity that
 * is already running. Both remove the extra after reading it, so each tap is delivered at most
 * once.
 */
package com.obnovio.rezerve;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppRegistry;
import unnamed.BackPressHandler;
import unnamed.ChannelCall;
import unnamed.ChannelResult;
import unnamed.EngineExecutor;
import unnamed.EngineInstance;
import unnamed.FlutterHostActivity;
import unnamed.FlutterHostFragment;
import unnamed.PlatformChannel;

public final class MainActivity extends FlutterHostActivity {
    public PlatformChannel navigationChannel;
    /**
     * Stays null until configureFlutterEngine runs; onNewIntent checks for null before invoking.
     */
    public PlatformChannel widgetChannel;

    // Handles calls arriving on the widgets channel from the Flutter side.
    public static void handleWidgetCall(MainActivity activity, ChannelCall call, ChannelResult result) {
        try {
            // A null method becomes "" and falls through to notImplemented.
            switch (call.method == null ? "" : call.method) {
                case "sync" -> {
                    JSONObject source = new JSONObject((String) call.arguments);
                    // The stored role is always "business", so the widget's own role check only
                    // confirms this flag.
                    boolean authenticated = source.optBoolean("authenticated") && "business".equals(source.optString("role"));
                    boolean hidden = source.optBoolean("hidden");
                    // The Dart side's languageCode is carried over; without it, widgets render in
                    // the device default locale.
                    JSONObject snapshot = new JSONObject()
                            .put("languageCode", source.optString("languageCode", null))
                            .put("authenticated", authenticated)
                            .put("role", "business")
                            .put("hidden", hidden)
                            .put("dark", source.optBoolean("dark"))
                            .put("updatedAt", System.currentTimeMillis());
                    JSONArray items = new JSONArray();
                    JSONArray capacity = new JSONArray();
                    // When the user is signed out or hidden, items and capacity are stored as
                    // empty arrays, so no appointment data is persisted.
                    if (authenticated && !hidden) {
                        JSONArray sourceItems = source.optJSONArray("items");
                        JSONArray itemsInput = sourceItems != null ? sourceItems : new JSONArray();
                        // Keeps at most 5000 items and drops entries whose "at" is missing or not
                        // positive. Labels are cut to 100 characters. Durations are clamped to
                        // 1..1440 and default to 30: a duration of 0 becomes 1, and 2000 becomes
                        // 1440.
                        for (int index = 0, count = Math.min(itemsInput.length(), 5000); index < count; index += 1) {
                            JSONObject item = itemsInput.optJSONObject(index);
                            if (item != null && item.optLong("at") > 0) {
                                items.put(new JSONObject()
                                        .put("at", item.optLong("at"))
                                        .put("label", item.optString("label").substring(0, Math.min(100, item.optString("label").length())))
                                        .put("duration", Math.max(1, Math.min(1440, item.optInt("duration", 30))))
                                        .put("pending", item.optBoolean("pending"))
                                        .put("upcoming", item.optBoolean("upcoming")));
                            }
                        }
                        JSONArray sourceCapacity = source.optJSONArray("capacity");
                        JSONArray capacityInput = sourceCapacity != null ? sourceCapacity : new JSONArray();
                        // Keeps at most 35 days with minutes clamped to 0..1440. "at" is copied
                        // unchecked, and the widget uses an entry only when it equals today's
                        // local midnight.
                        for (int index = 0, count = Math.min(capacityInput.length(), 35); index < count; index += 1) {
                            JSONObject day = capacityInput.optJSONObject(index);
                            if (day != null) {
                                capacity.put(new JSONObject()
                                        .put("at", day.optLong("at"))
                                        .put("minutes", Math.max(0, Math.min(1440, day.optInt("minutes")))));
                            }
                        }
                    }
                    snapshot.put("items", items).put("capacity", capacity);
                    // commit() writes synchronously and returns whether it succeeded, so a failed
                    // write is reported before any widget is redrawn from stale data.
                    boolean saved = activity.getSharedPreferences("rezerve_widget", MODE_PRIVATE)
                            .edit()
                            .putString("snapshot", snapshot.toString())
                            .commit();
                    if (!saved) {
                        result.error("storage", "Widget bilgisi kaydedilemedi.", null);
                        return;
                    }
                    // Redraw every placed widget of every kind with the new snapshot.
                    AppWidgetManager manager = AppWidgetManager.getInstance(activity);
                    // Index i pairs widgetProviders[i] with widgetLayouts[i]. The layout passed
                    // here decides which kind updateWidget draws.
                    for (int index = 0; index < 7; index += 1) {
                        int[] widgetIds = manager.getAppWidgetIds(new ComponentName(activity, AppRegistry.widgetProviders[index]));
                        for (int widgetId : widgetIds) {
                            RezerveAgendaWidget.updateWidget(activity, manager, widgetId, AppRegistry.widgetLayouts[index]);
                        }
                    }
                    result.success(null);
                }
                case "pin" -> {
                    // Pinning is refused until a sync has stored an authenticated business
                    // snapshot.
                    JSONObject snapshot = new JSONObject(activity.getSharedPreferences("rezerve_widget", MODE_PRIVATE).getString("snapshot", "{}"));
                    if (!snapshot.optBoolean("authenticated")) {
                        result.error("account", "İşletme hesabı gerekli.", null);
                        return;
                    }
                    int widgetIndex = -1;
                    for (int index = 0; index < 7; index += 1) {
                        // The argument must be a kind name from widgetKinds. An unknown name
                        // leaves widgetIndex at -1, and a non-String argument throws into the
                        // catch.
                        if (AppRegistry.widgetKinds[index].equals((String) call.arguments)) {
                            widgetIndex = index;
                            break;
                        }
                    }
                    AppWidgetManager manager = AppWidgetManager.getInstance(activity);
                    if (widgetIndex < 0) {
                        result.error("kind", "Geçersiz widget.", null);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.isRequestPinAppWidgetSupported()) {
                        result.success(manager.requestPinAppWidget(new ComponentName(activity, AppRegistry.widgetProviders[widgetIndex]), null, null));
                    } else {
                        result.success(false);
                    }
                }
                case "getLaunchTarget" -> {
                    // Reading the extra and then removing it makes later calls return null. Only
                    // the two known targets are passed on, and anything else yields null.
                    String target = activity.getIntent().getStringExtra("rezerve_widget_target");
                    activity.getIntent().removeExtra("rezerve_widget_target");
                    result.success(target != null && (target.equals("b-calendar") || target.equals("profile-guest")) ? target : null);
                }
                default -> result.notImplemented();
            }
        } catch (Exception error) {
            result.error("widget", "Widget işlemi tamamlanamadı.", null);
        }
    }

    @Override
    public final void configureFlutterEngine(EngineInstance flutterEngine) {
        EngineExecutor executor = flutterEngine.executor;
        FlutterHostFragment fragment = flutterFragment;
        if (fragment == null) {
            fragment = (FlutterHostFragment) getHostFragmentManager().findFragmentByTag("flutter_fragment");
        }
        // Plugins are registered unless a fragment exists whose delegate took its engine from the
        // host.
        if (fragment == null || !fragment.delegate.engineFromHost) {
            AppRegistry.registerPlugins(flutterEngine);
        }
        navigationChannel = new PlatformChannel(executor.messenger, "com.obnovio.rezerve/navigation");
        widgetChannel = new PlatformChannel(executor.messenger, "com.obnovio.rezerve/widgets");
        // The lambda captures this activity, which handleWidgetCall uses for preferences and
        // widget redraws.
        widgetChannel.setCallHandler((call, result) -> handleWidgetCall(this, call, result));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and above, stops the system from drawing a contrast scrim behind the
            // navigation bar.
            getWindow().setNavigationBarContrastEnforced(false);
        }
        getBackDispatcher().addCallback(this, new BackPressHandler(this));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Widget taps use SINGLE_TOP and CLEAR_TOP, so a running activity receives them here. The
        // target is pushed to Flutter as "open", and it is dropped if the widgets channel does not
        // exist yet.
        String target = intent.getStringExtra("rezerve_widget_target");
        intent.removeExtra("rezerve_widget_target");
        if (target != null && (target.equals("b-calendar") || target.equals("profile-guest")) && widgetChannel != null) {
            widgetChannel.invoke("open", target, null);
        }
    }
}
