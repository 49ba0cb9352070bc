package com.zalderix.multylamp.ui.fragment;

/**
 * The lamps' on-time as columns; it shows what TemperatureFragment shows while no lamp reports.
 */
public class ColumnChartFragment extends TemperatureFragment {
}
