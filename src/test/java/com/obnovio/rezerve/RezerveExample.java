/*
 * Sends one sync holding three of today's appointments, at 09:00, 11:00 and 23:00, with 480 open
 * minutes for today. It then prints the sync outcome and, one line per kind, every non-empty text
 * the kind's widget shows, in view order.
 */
package com.obnovio.rezerve;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppRegistry;

/**
 * The start (mvn test -Dtest=RezerveExample): launches MainActivity under Robolectric, places one
 * widget of each kind, plays the Dart side by syncing today's appointments, and prints what each
 * widget then shows. Not named like a test, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class RezerveExample {
    @Test
    public void run() throws Exception {
        MainActivity activity = DartSide.launch(null);
        View[] placed = new View[7];
        for (int kind = 0; kind < 7; kind += 1) {
            placed[kind] = DartSide.place(kind);
        }
        long today = DartSide.midnight(0);
        // One hour in milliseconds; each item time is local midnight plus whole hours.
        long hour = 3_600_000L;
        // The third item gives no duration, so it takes the sync's default length, and its pending
        // flag marks it as awaiting approval.
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("at", today + 9 * hour).put("label", "Saç kesimi").put("duration", 45))
                .put(new JSONObject().put("at", today + 11 * hour).put("label", "Boya").put("duration", 90))
                .put(new JSONObject().put("at", today + 23 * hour).put("label", "Manikür").put("pending", true)
                        .put("upcoming", true));
        String sync = DartSide.signedIn().put("languageCode", "tr")
                .put("items", items)
                .put("capacity", new JSONArray().put(new JSONObject().put("at", today).put("minutes", 480)))
                .toString();
        DartSide reply = DartSide.call(activity, "sync", sync);
        System.out.println("sync: " + (reply.error == null ? "ok" : "error " + reply.error));
        for (int kind = 0; kind < 7; kind += 1) {
            // widgetKinds is indexed like the placed views, so each line starts with its kind's
            // name.
            StringBuilder texts = new StringBuilder(AppRegistry.widgetKinds[kind] + ":");
            appendTexts(placed[kind], texts);
            System.out.println(texts);
        }
    }

    private static void appendTexts(View view, StringBuilder texts) {
        // A TextView with empty text is skipped: it fails the first test and, not being a
        // ViewGroup, the second.
        if (view instanceof TextView text && text.length() > 0) {
            texts.append(" | ").append(text.getText());
        } else if (view instanceof ViewGroup group) {
            // Children are visited in order, depth first, so texts come out in layout order.
            for (int index = 0; index < group.getChildCount(); index += 1) {
                appendTexts(group.getChildAt(index), texts);
            }
        }
    }
}
