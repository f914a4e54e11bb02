/*
 * Draws every home-screen widget kind from the snapshot that MainActivity's "sync" stores.
 * updateWidget parses that JSON, falling back to empty, and builds a context in the snapshot's
 * language. It then derives today's and this week's counts, booked minutes, occupancy and the next
 * appointment. The kind index, found from the layout, decides which of these fill the shared text
 * fields before the tap intent is attached and the views are pushed. Subclasses override only
 * getLayoutId; onUpdate and onAppWidgetOptionsChanged redraw with it, and MainActivity calls
 * updateWidget directly.
 */
package com.obnovio.rezerve;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppRegistry;

public class RezerveAgendaWidget extends AppWidgetProvider {
    @Override
    public final void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            updateWidget(context, manager, id, getLayoutId());
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        updateWidget(context, manager, id, getLayoutId());
    }

    /**
     * Subclasses return their own layout. updateWidget looks the layout up in
     * AppRegistry.widgetLayouts, and an unlisted layout is drawn as kind 0.
     */
    public int getLayoutId() {
        return R.layout.rezerve_widget_agenda;
    }

    public static void updateWidget(Context base, AppWidgetManager manager, int id, int layout) {
        JSONObject snapshot;
        try {
            // A missing snapshot reads as "{}" and unparsable JSON is caught; both leave every
            // flag false, giving the signed-out view.
            snapshot = new JSONObject(base.getSharedPreferences("rezerve_widget", Context.MODE_PRIVATE).getString("snapshot", "{}"));
        } catch (Exception error) {
            snapshot = new JSONObject();
        }
        String languageCode = snapshot.optString("languageCode", "");
        // A missing or empty languageCode falls back to the device default locale.
        Locale locale = languageCode.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(languageCode);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        // Strings resolved through this context, including getString and the day names below,
        // follow the snapshot's locale rather than the system's.
        Context context = base.createConfigurationContext(configuration);
        RemoteViews view = new RemoteViews(context.getPackageName(), layout);
        boolean authenticated = snapshot.optBoolean("authenticated", false) && "business".equals(snapshot.optString("role"));
        boolean hidden = snapshot.optBoolean("hidden", false);
        boolean dark = snapshot.optBoolean("dark", false);
        // Position of this layout among the widget kinds; selects the variant drawn below.
        int kindIndex = 0;
        for (int index = 0; index < 7; index += 1) {
            if (AppRegistry.widgetLayouts[index] == layout) {
                kindIndex = index;
                break;
            }
        }
        // These are the signed-out defaults: dashes, a prompt to open the app, and a tap target of
        // "profile-guest". Signing in changes the target to "b-calendar".
        String placeholder = "—";
        String value = "—";
        String percentage = "—";
        int[] weekDayCounts = new int[7];
        String statistics = context.getString(R.string.widget_statistics, "—", "—");
        String subtitle = context.getString(R.string.widget_open);
        String target = "profile-guest";
        // -1 marks that no capacity entry for today was found; it also stays -1 while hidden.
        int capacity = -1;
        int booked = 0;
        int pending = 0;
        int weekTotal = 0;
        long now = System.currentTimeMillis();
        JSONObject next = null;
        if (authenticated) {
            if (hidden) {
                // Hidden masks every number with "•••" but still opens the calendar on tap.
                value = percentage = placeholder = "•••";
                statistics = context.getString(R.string.widget_statistics, "•••", "•••");
                subtitle = context.getString(R.string.widget_hidden);
                target = "b-calendar";
            } else {
                target = "b-calendar";
                // startMillis is today's local midnight and endMillis the next one. Adding days,
                // rather than 86,400,000 ms, keeps both correct on daylight-saving days.
                Calendar start = Calendar.getInstance();
                start.set(Calendar.HOUR_OF_DAY, 0);
                start.set(Calendar.MINUTE, 0);
                start.set(Calendar.SECOND, 0);
                start.set(Calendar.MILLISECOND, 0);
                long startMillis = start.getTimeInMillis();
                start.add(Calendar.DAY_OF_YEAR, 1);
                long endMillis = start.getTimeInMillis();
                start.add(Calendar.DAY_OF_YEAR, -1);
                // Weeks start on Monday.
                start.add(Calendar.DAY_OF_YEAR, -((start.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                // For example, on a Sunday DAY_OF_WEEK is 1 and (1 + 5) % 7 = 6, so weekStart is
                // the Monday six days earlier and weekEnd, which is exclusive, is seven days
                // later.
                long weekStart = start.getTimeInMillis();
                start.add(Calendar.DAY_OF_YEAR, 7);
                long weekEnd = start.getTimeInMillis();
                JSONArray days = snapshot.optJSONArray("capacity");
                JSONArray items = snapshot.optJSONArray("items");
                if (days != null) {
                    for (int index = 0; index < days.length(); index += 1) {
                        JSONObject day = days.optJSONObject(index);
                        // Matching is by exact millisecond equality with local midnight, and the
                        // last matching entry wins.
                        if (day != null && day.optLong("at") == startMillis) {
                            capacity = day.optInt("minutes", 0);
                        }
                    }
                }
                int todayCount = 0;
                if (items != null) {
                    for (int index = 0; index < items.length(); index += 1) {
                        JSONObject item = items.optJSONObject(index);
                        if (item == null) {
                            continue;
                        }
                        long at = item.optLong("at");
                        if (at >= weekStart && at < weekEnd) {
                            weekTotal += 1;
                            Calendar day = Calendar.getInstance();
                            day.setTimeInMillis(at);
                            // Uses the same Monday-first index, 0 for Monday through 6 for Sunday.
                            weekDayCounts[(day.get(Calendar.DAY_OF_WEEK) + 5) % 7] += 1;
                        }
                        if (at >= startMillis && at < endMillis) {
                            todayCount += 1;
                            // Pending items count toward pending but add no minutes; confirmed
                            // items add their duration, default 30.
                            if (item.optBoolean("pending")) {
                                pending += 1;
                            } else {
                                booked += item.optInt("duration", 30);
                            }
                        }
                        // next is the earliest item at or after now whose "upcoming" is not false,
                        // even if it falls outside this week.
                        if (at >= now && item.optBoolean("upcoming", true) && (next == null || at < next.optLong("at"))) {
                            next = item;
                        }
                    }
                }
                if (capacity >= 0) {
                    value = String.valueOf(todayCount);
                    // Booked minutes as a share of capacity, capped at 100. For example, 90 of 480
                    // gives 18.75, which rounds to 19%. Zero capacity shows "—" and the closed
                    // subtitle.
                    percentage = capacity > 0
                            ? Math.min(100, Math.round(booked * 100f / capacity)) + "%"
                            : "—";
                    statistics = context.getString(R.string.widget_statistics, String.valueOf(weekTotal), String.valueOf(pending));
                    subtitle = context.getString(capacity > 0 ? R.string.widget_no_next : R.string.widget_closed);
                    if (next != null) {
                        subtitle = context.getString(R.string.widget_next) + " "
                                + new SimpleDateFormat("d MMM HH:mm", locale).format(new Date(next.optLong("at")))
                                + " · " + next.optString("label", context.getString(R.string.widget_appointment));
                    }
                } else {
                    // Without today's capacity entry no figures are trusted, and the user is asked
                    // to refresh.
                    value = percentage = "—";
                    subtitle = context.getString(R.string.widget_refresh);
                }
            }
        }
        view.setInt(R.id.widget_root, "setBackgroundResource", dark ? R.drawable.widget_background_dark : R.drawable.widget_background_light);
        view.setImageViewResource(R.id.widget_brand, dark ? R.drawable.widget_brand_dark : R.drawable.widget_brand_light);
        // Colors are ARGB: near-white text on the dark background and near-black on the light one.
        int primaryColor = dark ? 0xfff4f4f4 : 0xff141414;
        int mutedColor = dark ? 0xffb5b5ba : 0xff68686c;
        String eyebrow = context.getString(kindIndex == 1 ? R.string.widget_appointment : R.string.widget_today);
        String primaryLabel = context.getString(R.string.widget_occupancy);
        // Derived values are shown only with a capacity entry for today. Otherwise the placeholder
        // is used.
        boolean ready = authenticated && !hidden && capacity >= 0;
        // Only the signed-in hidden state keeps "•••" as the placeholder; every other state resets
        // it to "—".
        if (!authenticated || !hidden) {
            placeholder = "—";
        }
        // Text for widget_occupancy; each variant rearranges what the two value fields show.
        String primary = percentage;
        // Kind 3 shows today's count in the occupancy field and the week total in the value field.
        if (kindIndex == 3) {
            eyebrow = context.getString(R.string.widget_week);
            primaryLabel = context.getString(R.string.widget_today_word);
            primary = value;
            value = ready ? String.valueOf(weekTotal) : placeholder;
        }
        // Kind 5 shows the week total in the occupancy field and today's pending count in the
        // value field.
        if (kindIndex == 5) {
            eyebrow = context.getString(R.string.widget_pending);
            primaryLabel = context.getString(R.string.widget_this_week);
            primary = ready ? String.valueOf(weekTotal) : placeholder;
            value = ready ? String.valueOf(pending) : placeholder;
        }
        // Kind 6 swaps the two fields and fills a 0..100 bar with the same occupancy formula. The
        // bar shows 0 when data is not ready or capacity is zero.
        if (kindIndex == 6) {
            eyebrow = context.getString(R.string.widget_today_occupancy);
            primaryLabel = context.getString(R.string.widget_appointment);
            primary = value;
            value = percentage;
            view.setProgressBar(R.id.widget_progress, 100,
                    ready && capacity > 0 ? Math.min(100, Math.round(booked * 100f / capacity)) : 0,
                    false);
        }
        // Kind 4 puts the next appointment's time in the value field. Its subtitle gives the date,
        // the label, and an approval note when the appointment is pending.
        if (kindIndex == 4) {
            eyebrow = context.getString(R.string.widget_next);
            primaryLabel = context.getString(R.string.widget_today_word);
            primary = value;
            value = ready && next != null
                    ? new SimpleDateFormat("HH:mm", locale).format(new Date(next.optLong("at"))) : placeholder;
            subtitle = ready ? next == null
                    ? context.getString(R.string.widget_no_upcoming)
                    : new SimpleDateFormat("d MMM", locale).format(new Date(next.optLong("at")))
                    + " · " + next.optString("label", context.getString(R.string.widget_appointment))
                    + (next.optBoolean("pending") ? " · " + context.getString(R.string.widget_approval) : "") : subtitle;
        }
        // getShortWeekdays is 1-based with Sunday at 1, so (index + 1) % 7 + 1 maps index 0 to 2
        // (Monday) and index 6 to 1 (Sunday), matching weekDayCounts.
        if (kindIndex == 3) {
            int[] days = { R.id.widget_day_0, R.id.widget_day_1, R.id.widget_day_2, R.id.widget_day_3,
                    R.id.widget_day_4, R.id.widget_day_5, R.id.widget_day_6 };
            int[] labels = { R.id.widget_day_label_0, R.id.widget_day_label_1, R.id.widget_day_label_2,
                    R.id.widget_day_label_3, R.id.widget_day_label_4, R.id.widget_day_label_5,
                    R.id.widget_day_label_6 };
            for (int index = 0; index < 7; index += 1) {
                view.setTextViewText(days[index], ready ? String.valueOf(weekDayCounts[index]) : placeholder);
                view.setTextColor(days[index], primaryColor);
                view.setTextColor(labels[index], mutedColor);
                view.setTextViewText(labels[index], new DateFormatSymbols(locale).getShortWeekdays()[(index + 1) % 7 + 1]);
            }
        }
        // Only Arabic switches to right to left.
        view.setInt(R.id.widget_root, "setLayoutDirection",
                locale.getLanguage().equals("ar") ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        view.setTextViewText(R.id.widget_title, eyebrow);
        view.setTextViewText(R.id.widget_occupancy_label, primaryLabel);
        // Kinds 1, 2, 5 and 6 use 24sp for the main figure; the others use 32sp.
        view.setTextViewTextSize(R.id.widget_occupancy, TypedValue.COMPLEX_UNIT_SP,
                kindIndex == 1 || kindIndex == 2 || kindIndex == 5 || kindIndex == 6 ? 24f : 32f);
        view.setTextViewText(R.id.widget_value, value);
        view.setTextViewText(R.id.widget_occupancy, primary);
        view.setTextViewText(R.id.widget_statistics, statistics);
        view.setTextViewText(R.id.widget_subtitle, subtitle);
        long updatedAt = snapshot.optLong("updatedAt", 0);
        // The update time appears whenever the user is signed in, hidden or not, and only if the
        // snapshot carries updatedAt.
        view.setTextViewText(R.id.widget_updated, authenticated && updatedAt > 0
                ? context.getString(R.string.widget_updated, new SimpleDateFormat("d MMM HH:mm", locale).format(new Date(updatedAt)))
                : "");
        for (int textId : new int[] { R.id.widget_title, R.id.widget_occupancy_label, R.id.widget_statistics, R.id.widget_updated }) {
            view.setTextColor(textId, mutedColor);
        }
        for (int textId : new int[] { R.id.widget_value, R.id.widget_occupancy, R.id.widget_subtitle }) {
            view.setTextColor(textId, primaryColor);
        }
        // NEW_TASK is needed when starting from outside an activity; CLEAR_TOP with SINGLE_TOP
        // routes the tap to a running MainActivity's onNewIntent.
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("rezerve_widget_target", target)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the widget id as request code gives each widget its own PendingIntent. The intents
        // differ only in extras, so they would otherwise share one, and FLAG_UPDATE_CURRENT
        // refreshes the target extra.
        view.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(
                context,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.updateAppWidget(id, view);
    }
}
