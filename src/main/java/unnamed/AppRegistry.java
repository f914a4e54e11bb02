package unnamed;

import com.obnovio.rezerve.R;
import com.obnovio.rezerve.RezerveAgendaWidget;
import com.obnovio.rezerve.RezerveCompactWidget;
import com.obnovio.rezerve.RezerveNextWidget;
import com.obnovio.rezerve.RezerveOccupancyWidget;
import com.obnovio.rezerve.RezervePendingWidget;
import com.obnovio.rezerve.RezerveTodayWidget;
import com.obnovio.rezerve.RezerveWeekWidget;

/**
 * The app's widget kinds and its plugin registrant. The three arrays are parallel: index i is one
 * kind, and its position picks the variant that RezerveAgendaWidget.updateWidget draws.
 */
public final class AppRegistry {
    public static final Class<?>[] widgetProviders = { RezerveAgendaWidget.class, RezerveCompactWidget.class,
            RezerveTodayWidget.class, RezerveWeekWidget.class, RezerveNextWidget.class,
            RezervePendingWidget.class, RezerveOccupancyWidget.class };

    public static final int[] widgetLayouts = { R.layout.rezerve_widget_agenda, R.layout.rezerve_widget_compact,
            R.layout.rezerve_widget_today, R.layout.rezerve_widget_week, R.layout.rezerve_widget_next,
            R.layout.rezerve_widget_pending, R.layout.rezerve_widget_occupancy };

    // The names the Dart side passes to the widgets channel's "pin" call.
    public static final String[] widgetKinds = { "agenda", "compact", "today", "week", "next", "pending", "occupancy" };

    /** Registers the app's plugins with the engine. The app uses none. */
    public static void registerPlugins(EngineInstance engine) {
    }
}
