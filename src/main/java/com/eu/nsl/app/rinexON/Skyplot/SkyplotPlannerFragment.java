package com.eu.nsl.app.rinexON.Skyplot;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.eu.nsl.app.rinexON.R;

/**
 * Planning fragment with interactive planner linked to the model.
 */
public class SkyplotPlannerFragment extends Fragment {

    /* Current planner view and plot variables. */
    private SkyplotPlannerView skyplotView;
    private SkyplotViewModel skyplotViewModel;
    private SeekBar seekBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        /* Connect to the model. */
        skyplotViewModel = ViewModelProviders.of(getParentFragment()).get(SkyplotViewModel.class);

        /* Rootview. */
        View rootView = inflater.inflate(R.layout.fragment_skyplot_planner, container, false);

        /* Create custom view. */
        skyplotView = rootView.findViewById(R.id.skyplot_planner_view);
        // The view reads its satellite data from the model, so it is linked before the first draw.
        skyplotView.setSkyplotViewModel(skyplotViewModel);

        /* Instantiate + setup seek bar. */
        seekBar = rootView.findViewById(R.id.skyplot_planner_seekbar);
        // A maximum of size − 1 lets progress be used directly as an index from 0 to size − 1.
        // This relies on updatePlanner having filled the series before this view is created.
        seekBar.setMax(skyplotViewModel.getTimeSeriesSize() - 1);

        /* Listen for the seek bar going freeform E.g. dragged around the screen. */
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Starts at 0, matching the seek bar's initial progress.
            int timeIndex = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                /* Set the new position and update. */
                timeIndex = progress;
                // Progress is used as the time index without scaling.
                skyplotView.setTimeIndex(timeIndex);
                // Schedules a redraw of the planner at the new time index.
                skyplotView.postInvalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return rootView;
    }
}
