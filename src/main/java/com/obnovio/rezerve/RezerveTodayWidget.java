/*
 * Reuses RezerveAgendaWidget's drawing, supplying only the today layout.
 */
package com.obnovio.rezerve;

public class RezerveTodayWidget extends RezerveAgendaWidget {
    @Override
    public final int getLayoutId() {
        return R.layout.rezerve_widget_today;
    }
}
