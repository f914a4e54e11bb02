/*
 * Checks what each widget kind draws, with kinds taken by their index in AppRegistry: 0 agenda, 1
 * compact, 2 today, 3 week, 4 next, 5 pending, 6 occupancy. Each draw launches a fresh activity,
 * syncs, and places a new widget that draws from the stored snapshot. Most cases start from day()
 * and change one field, and the expected texts are Turkish.
 */
package com.obnovio.rezerve;

import static com.obnovio.rezerve.DartSide.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RezerveWidgetsTest {
    /**
     * Taken once when the class loads; every fixture places its items relative to it.
     */
    private static final long TODAY = DartSide.midnight(0);

    /** Today: 480 open minutes, a confirmed 90-minute appointment, and a pending upcoming one at 23:59. */
    private static JSONObject day() throws Exception {
        // The first item sits at 00:01. The second is at midnight(1) - 1, the last millisecond of
        // today, so it is both today's and still ahead.
        return DartSide.signedIn()
                .put("items", new JSONArray()
                        .put(new JSONObject().put("at", TODAY + 60_000).put("label", "Saç").put("duration", 90))
                        .put(new JSONObject().put("at", DartSide.midnight(1) - 1).put("label", "Boya").put("duration", 60)
                                .put("pending", true).put("upcoming", true)))
                .put("capacity", new JSONArray().put(new JSONObject().put("at", TODAY).put("minutes", 480)));
    }

    /** Syncs through the launched app, then places a widget of that kind. */
    private static View draw(int kind, JSONObject sync) {
        DartSide.call(DartSide.launch(null), "sync", sync.toString());
        return DartSide.place(kind);
    }

    @Test
    public void agendaCompactAndTodayShowTodaysFigures() throws Exception {
        for (int kind = 0; kind < 3; kind += 1) {
            View widget = draw(kind, day());
            assertEquals(kind == 1 ? "Randevu" : "Bugün", text(widget, R.id.widget_title));
            // 19% matches the confirmed 90 of 480 minutes, 18.75 rounded; counting the pending
            // hour too would give 31%.
            assertEquals("19%", text(widget, R.id.widget_occupancy));
            assertEquals("2", text(widget, R.id.widget_value));
            // Both items fall today and in this week, and one of them is pending.
            assertEquals("Bu hafta 2 · Bekleyen 1", text(widget, R.id.widget_statistics));
            assertTrue(text(widget, R.id.widget_subtitle).matches("Sıradaki .* 23:59 · Boya"));
        }
    }

    @Test
    public void weekCountsEachDayFromMonday() throws Exception {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(TODAY);
        // Steps back to the Monday of today's week; day then moves on to that week's Sunday.
        while (day.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            day.add(Calendar.DAY_OF_YEAR, -1);
        }
        long monday = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_YEAR, 6);
        // One hour before Monday falls in the previous week and must not count. Monday 01:00 and
        // Sunday 01:00 make the week's 2 and land in day columns 0 and 6.
        JSONObject sync = DartSide.signedIn().put("languageCode", "tr")
                .put("items", new JSONArray()
                        .put(new JSONObject().put("at", monday - 3_600_000))
                        .put(new JSONObject().put("at", monday + 3_600_000))
                        .put(new JSONObject().put("at", day.getTimeInMillis() + 3_600_000)))
                .put("capacity", new JSONArray().put(new JSONObject().put("at", TODAY).put("minutes", 480)));
        View widget = draw(3, sync);
        assertEquals("2", text(widget, R.id.widget_value));
        assertEquals("1", text(widget, R.id.widget_day_0));
        assertEquals("0", text(widget, R.id.widget_day_5));
        assertEquals("1", text(widget, R.id.widget_day_6));
        assertEquals("Pzt", text(widget, R.id.widget_day_label_0));
        assertEquals("Paz", text(widget, R.id.widget_day_label_6));
    }

    @Test
    public void nextShowsTheNextAppointmentMarkedWhenItAwaitsApproval() throws Exception {
        View widget = draw(4, day());
        assertEquals("23:59", text(widget, R.id.widget_value));
        // The pending flag adds the approval note after the label.
        assertTrue(text(widget, R.id.widget_subtitle).endsWith(" · Boya · Onay bekliyor"));
        JSONObject past = day();
        // Only the 00:01 item is left, which is no longer upcoming, so the widget shows a dash and
        // the no-upcoming text.
        past.getJSONArray("items").remove(1);
        widget = draw(4, past);
        assertEquals("—", text(widget, R.id.widget_value));
        assertEquals("Yaklaşan randevu yok", text(widget, R.id.widget_subtitle));
    }

    @Test
    public void pendingShowsTheWeeksTotalAndTodaysPending() throws Exception {
        View widget = draw(5, day());
        // The pending kind uses the occupancy id for the week total and the value id for today's
        // pending count.
        assertEquals("2", text(widget, R.id.widget_occupancy));
        assertEquals("1", text(widget, R.id.widget_value));
    }

    @Test
    public void occupancyShowsTodaysCountPercentageAndBar() throws Exception {
        View widget = draw(6, day());
        // Here the occupancy id holds today's count and the value id the percentage, the reverse
        // of the agenda layout.
        assertEquals("2", text(widget, R.id.widget_occupancy));
        assertEquals("19%", text(widget, R.id.widget_value));
        assertEquals(19, ((ProgressBar) widget.findViewById(R.id.widget_progress)).getProgress());
    }

    @Test
    public void todaysCapacityCapsClosesOrAsksForRefresh() throws Exception {
        JSONObject full = day();
        // 90 booked minutes against 60 open would be 150%, so the figure is capped at 100.
        full.getJSONArray("capacity").getJSONObject(0).put("minutes", 60);
        View widget = draw(6, full);
        assertEquals("100%", text(widget, R.id.widget_value));
        assertEquals(100, ((ProgressBar) widget.findViewById(R.id.widget_progress)).getProgress());
        JSONObject closed = day();
        // Zero open minutes reads as closed: no percentage, but the one remaining item is still
        // counted.
        closed.getJSONArray("capacity").getJSONObject(0).put("minutes", 0);
        closed.getJSONArray("items").remove(1);
        widget = draw(0, closed);
        assertEquals("—", text(widget, R.id.widget_occupancy));
        assertEquals("1", text(widget, R.id.widget_value));
        assertEquals("Bugün kapalı", text(widget, R.id.widget_subtitle));
        JSONObject unknown = day();
        // Moving the only capacity entry to yesterday leaves today's capacity unknown, so both
        // figures are dashes and the subtitle asks the user to open the app.
        unknown.getJSONArray("capacity").getJSONObject(0).put("at", TODAY - 86_400_000L);
        widget = draw(0, unknown);
        assertEquals("—", text(widget, R.id.widget_occupancy));
        assertEquals("—", text(widget, R.id.widget_value));
        assertEquals("Yenilemek için uygulamayı açın", text(widget, R.id.widget_subtitle));
    }

    @Test
    public void hiddenAndSignedOutShowNoFigures() throws Exception {
        // Hidden masks every figure with dots, the week's day columns included.
        View widget = draw(3, day().put("hidden", true));
        assertEquals("•••", text(widget, R.id.widget_value));
        assertEquals("•••", text(widget, R.id.widget_day_0));
        assertEquals("Bilgiler gizli", text(widget, R.id.widget_subtitle));
        // Signed out shows a dash and a sign-in prompt instead of figures.
        widget = draw(0, day().put("authenticated", false));
        assertEquals("—", text(widget, R.id.widget_value));
        assertEquals("Giriş için uygulamayı açın", text(widget, R.id.widget_subtitle));
    }

    @Test
    public void tapOpensTheAppAtTheAccountsPlace() throws Exception {
        for (JSONObject sync : new JSONObject[] { day(), day().put("authenticated", false) }) {
            // Clicking the root starts MainActivity, which the shadow application records.
            draw(2, sync).findViewById(R.id.widget_root).performClick();
            Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Signed in opens b-calendar and signed out opens profile-guest, the two targets
            // MainActivityTest shows being handed to Dart.
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(sync.getBoolean("authenticated") ? "b-calendar" : "profile-guest",
                    started.getStringExtra("rezerve_widget_target"));
        }
    }

    @Test
    public void snapshotSetsThemeAndLayoutDirection() throws Exception {
        for (boolean dark : new boolean[] { false, true }) {
            // Dark is paired with ar, so each pass checks theme and layout direction together: ar
            // expects right-to-left, tr left-to-right.
            View widget = draw(1, day().put("dark", dark).put("languageCode", dark ? "ar" : "tr"));
            View root = widget.findViewById(R.id.widget_root);
            assertEquals(dark ? 0xFF1F1F24 : 0xFFFFFFFF, ((GradientDrawable) root.getBackground()).getColor().getDefaultColor());
            // The brand image is checked by the drawable resource it was created from.
            assertEquals(dark ? R.drawable.widget_brand_dark : R.drawable.widget_brand_light,
                    Shadows.shadowOf(((ImageView) widget.findViewById(R.id.widget_brand)).getDrawable()).getCreatedFromResId());
            assertEquals(dark ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR, root.getLayoutDirection());
        }
    }
}
