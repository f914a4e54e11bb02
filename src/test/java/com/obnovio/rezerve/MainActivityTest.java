/*
 * Drives MainActivity through DartSide the way Dart would. Back presses go out on the navigation
 * channel and must finish the activity unless Dart answers true. sync stores a clamped snapshot,
 * with empty lists for accounts that may not see figures, and redraws placed widgets. pin,
 * getLaunchTarget and taps that arrive while running are checked against that snapshot and the
 * launch intent.
 */
package com.obnovio.rezerve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import unnamed.PlatformChannel;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the intent a widget tap starts, with the target under the extra key the widgets set.
     */
    private static Intent tap(String target) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("rezerve_widget_target", target);
    }

    @Test
    public void startsWithItsChannelsSetUp() {
        // A reply that is neither an error nor not implemented shows the widgets channel handler
        // was set during launch.
        DartSide reply = DartSide.call(DartSide.launch(null), "getLaunchTarget", null);
        assertFalse(reply.notImplemented);
        assertNull(reply.error);
    }

    @Test
    public void backPressThatDartHandlesKeepsTheActivity() {
        MainActivity activity = DartSide.launch(null);
        // Dart answers true only to "back", and BackPressHandler keeps the activity only on
        // Boolean.TRUE.
        activity.navigationChannel.dartSide().setCallHandler((call, result) -> result.success("back".equals(call.method)));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backPressThatDartDoesNotHandleFinishes() {
        // Three ways Dart can leave back unhandled: answering false, answering an error, or having
        // no handler, where the null handler makes the messenger answer not implemented. Each must
        // finish a fresh activity.
        for (PlatformChannel.CallHandler dart : Arrays.<PlatformChannel.CallHandler>asList(
                (call, result) -> result.success(false), (call, result) -> result.error("back", null, null), null)) {
            MainActivity activity = DartSide.launch(null);
            activity.navigationChannel.dartSide().setCallHandler(dart);
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void syncStoresTheSnapshotAndRedrawsEveryKind() throws Exception {
        MainActivity activity = DartSide.launch(null);
        View[] placed = new View[7];
        for (int kind = 0; kind < 7; kind += 1) {
            // Widgets are placed before the sync, so their updated text can only come from the
            // redraw that sync triggers.
            placed[kind] = DartSide.place(kind);
        }
        // languageCode tr makes the redrawn texts Turkish, which the prefix check on
        // widget_updated relies on.
        JSONObject sync = DartSide.signedIn().put("languageCode", "tr")
                .put("items", new JSONArray().put(new JSONObject().put("at", DartSide.midnight(0)).put("label", "Saç")));
        assertNull(DartSide.call(activity, "sync", sync.toString()).error);
        JSONObject stored = DartSide.stored(context);
        assertEquals("tr", stored.getString("languageCode"));
        assertEquals("Saç", stored.getJSONArray("items").getJSONObject(0).getString("label"));
        for (View widget : placed) {
            assertTrue(DartSide.text(widget, R.id.widget_updated).startsWith("Güncellendi"));
        }
    }

    @Test
    public void syncClampsItemsAndCapacity() throws Exception {
        JSONObject at = new JSONObject().put("at", DartSide.midnight(0));
        // A 150-character label with zero duration expects a 100-character label and duration 1.
        // Duration 5000 expects 1440, and an entry with no duration expects 30. An entry at 0 and
        // a bare string follow; 5001 entries go in and 4998 are expected back, the first three in
        // order.
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("at", 1).put("label", "x".repeat(150)).put("duration", 0))
                .put(new JSONObject().put("at", 1).put("duration", 5000))
                .put(at).put(new JSONObject().put("at", 0)).put("not an item");
        while (items.length() < 5001) {
            items.put(at);
        }
        // Capacity minutes -5 and 5000 expect 0 and 1440; 36 entries go in and 35 are expected
        // back.
        JSONArray capacity = new JSONArray().put(new JSONObject().put("minutes", -5)).put(new JSONObject().put("minutes", 5000));
        while (capacity.length() < 36) {
            capacity.put(at);
        }
        DartSide.call(DartSide.launch(null), "sync", DartSide.signedIn().put("items", items).put("capacity", capacity).toString());
        JSONObject stored = DartSide.stored(context);
        items = stored.getJSONArray("items");
        assertEquals(4998, items.length());
        assertEquals(100, items.getJSONObject(0).getString("label").length());
        assertEquals(1, items.getJSONObject(0).getInt("duration"));
        assertEquals(1440, items.getJSONObject(1).getInt("duration"));
        assertEquals(30, items.getJSONObject(2).getInt("duration"));
        capacity = stored.getJSONArray("capacity");
        assertEquals(35, capacity.length());
        assertEquals(0, capacity.getJSONObject(0).getInt("minutes"));
        assertEquals(1440, capacity.getJSONObject(1).getInt("minutes"));
    }

    @Test
    public void signedOutHiddenOrNotBusinessStoresNothing() throws Exception {
        MainActivity activity = DartSide.launch(null);
        JSONArray entries = new JSONArray().put(new JSONObject().put("at", DartSide.midnight(0)).put("minutes", 480));
        // Each sync differs from signedIn by one field: signed out, hidden, or role customer. A
        // snapshot is still saved, but both its lists must be empty.
        for (JSONObject sync : new JSONObject[] { DartSide.signedIn().put("authenticated", false),
                DartSide.signedIn().put("hidden", true), DartSide.signedIn().put("role", "customer") }) {
            // put changes sync in place, and one entries array is shared, so every case sends the
            // same items and capacity.
            DartSide.call(activity, "sync", sync.put("items", entries).put("capacity", entries).toString());
            JSONObject stored = DartSide.stored(context);
            assertEquals(0, stored.getJSONArray("items").length() + stored.getJSONArray("capacity").length());
        }
    }

    @Test
    public void syncOfAnythingButAJsonStringAnswersWidgetError() {
        MainActivity activity = DartSide.launch(null);
        // An Integer argument and unparseable text both answer the error code "widget".
        assertEquals("widget", DartSide.call(activity, "sync", 42).error);
        assertEquals("widget", DartSide.call(activity, "sync", "{").error);
    }

    @Test
    public void pinAsksTheLauncherToPinThatKind() throws Exception {
        // Without launcher support for pinning, pin answers false, as the last check of the next
        // test shows.
        Shadows.shadowOf(AppWidgetManager.getInstance(context)).setRequestPinAppWidgetSupported(true);
        MainActivity activity = DartSide.launch(null);
        DartSide.call(activity, "sync", DartSide.signedIn().toString());
        assertEquals(true, DartSide.call(activity, "pin", "occupancy").value);
        ComponentName occupancy = new ComponentName(context, RezerveOccupancyWidget.class);
        // The request is expected to have placed exactly one widget of the occupancy provider.
        assertEquals(1, AppWidgetManager.getInstance(context).getAppWidgetIds(occupancy).length);
    }

    @Test
    public void pinNeedsABusinessAccountAKnownKindAndALauncherThatPins() throws Exception {
        MainActivity activity = DartSide.launch(null);
        // Before any sync, and after a signed-out one, pin answers "account". Once signed in, an
        // unknown kind answers "kind", and a known kind answers false because pin support is not
        // enabled here.
        assertEquals("account", DartSide.call(activity, "pin", "week").error);
        DartSide.call(activity, "sync", DartSide.signedIn().put("authenticated", false).toString());
        assertEquals("account", DartSide.call(activity, "pin", "week").error);
        DartSide.call(activity, "sync", DartSide.signedIn().toString());
        assertEquals("kind", DartSide.call(activity, "pin", "calendar").error);
        assertEquals(false, DartSide.call(activity, "pin", "week").value);
    }

    @Test
    public void launchTargetIsGivenOnce() {
        // The first getLaunchTarget hands out the target and clears it, so the second gets null; a
        // launch with target "settings" gives null at once.
        MainActivity activity = DartSide.launch(tap("b-calendar"));
        assertEquals("b-calendar", DartSide.call(activity, "getLaunchTarget", null).value);
        assertNull(DartSide.call(activity, "getLaunchTarget", null).value);
        assertNull(DartSide.call(DartSide.launch(tap("settings")), "getLaunchTarget", null).value);
    }

    @Test
    public void widgetTapWhileOpenAsksDartToOpenTheTarget() {
        // The activity launches with no intent; newIntent then delivers the tap to the running
        // activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<Object> opened = new ArrayList<>();
        // The handler records each call as its method plus arguments and never replies.
        controller.get().widgetChannel.dartSide().setCallHandler((call, result) -> opened.add(call.method + " " + call.arguments));
        controller.newIntent(tap("profile-guest"));
        assertEquals(List.of("open profile-guest"), opened);
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // refresh is answered as not implemented.
        assertTrue(DartSide.call(DartSide.launch(null), "refresh", null).notImplemented);
    }
}
