/*
 * Hosts the realtime skyplot view and feeds it the SkyplotViewModel owned by the parent fragment.
 * onCreateView must run before updateRealtimePlot, which hands the model to the view and requests
 * a redraw.
 */
package com.eu.nsl.app.rinexON.Skyplot;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eu.nsl.app.rinexON.R;

/**
 * Fragment class for displaying a realtime Skyplot.
 */
public class SkyplotRealtimeFragment extends Fragment {

    private SkyplotViewModel skyplotViewModel;
    private SkyplotRealtimeView skyplotView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Scoping the model to the parent fragment lets other children of that parent share this
        // same instance.
        skyplotViewModel = ViewModelProviders.of(getParentFragment()).get(SkyplotViewModel.class);

        View view = inflater.inflate(R.layout.fragment_skyplot_realtime, container, false);

        skyplotView = view.findViewById(R.id.skyplot_realtime_view);
        return view;
    }

    /**
     * Passing the model on every update covers the first call, since the view draws only the grid
     * until it has one. postInvalidate can be called from a thread other than the UI thread.
     */
    public void updateRealtimePlot() {
        skyplotView.setSkyplotViewModel(skyplotViewModel);
        skyplotView.postInvalidate();
    }
}
