/*
 * Draws a bar chart of carrier-to-noise density per satellite, rebuilt from scratch on each raw
 * measurement batch, and swaps the placeholder text for the chart on the first batch. Each batch
 * fills the labels and constellationType arrays by bar position, 0 to n-1. During redraw, the
 * custom renderer reads constellationType to colour each bar, and the x-axis format reads labels
 * to print satellite IDs, so both arrays must match the series just added. The other GNSS
 * callbacks leave the chart untouched.
 */
package com.eu.nsl.app.rinexON;

import android.graphics.Color;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidplot.ui.Anchor;
import com.androidplot.ui.HorizontalPositioning;
import com.androidplot.ui.SeriesRenderer;
import com.androidplot.ui.VerticalPositioning;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Locale;

/**
 * Class for creating graphics on statistics screen
 **/
public class GraphicsFragment extends Fragment implements GnssListener {

    private static final Locale locale = Locale.ENGLISH;
    /**
     * Parallel to labels and indexed by bar position; the renderer reads it to pick each bar's
     * colour.
     */
    private int[] constellationType;
    private XYPlot graphView;
    private TextView textView;
    private BarGraphSeries<DataPoint> snrSeries = new BarGraphSeries<>();

    //information for label for x axis
    private String[] labels;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_graphics, container, false);

        graphView = rootView.findViewById(R.id.graphic_view);
        textView = rootView.findViewById(R.id.graphic_text);
        // changing text sizes on labels
        float size = graphView.getGraph().getLineLabelStyle
                (XYGraphWidget.Edge.BOTTOM).getPaint().getTextSize();
        // Labels on both axes shrink to three quarters of the default, e.g. 20 px becomes 15 px.
        size = size * 3 / 4;
        graphView.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM)
                .getPaint().setTextSize(size);
        graphView.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).
                getPaint().setTextSize(size);

        // The chart stays hidden until the first measurement batch arrives.
        graphView.setVisibility(View.INVISIBLE);
        return rootView;
    }

    //  updating the bar chart with the received measurements
    @Override
    public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
        if(textView.getVisibility() != View.GONE){
            textView.setVisibility(View.GONE);
        }
        if(graphView.getVisibility() != View.VISIBLE) {
            graphView.setVisibility(View.VISIBLE);
        }
        int sizeOfData = event.getMeasurements().size();
        Number[] seriesXdata = new Number[sizeOfData];
        Number[] seriesYdata = new Number[sizeOfData];
        // i starts at -1 so the first ++i gives index 0, and x is this index rather than the
        // satellite ID, so bars are evenly spaced.
        int i = -1;
        this.labels = new String[sizeOfData];
        this.constellationType = new int[sizeOfData];
        for (GnssMeasurement measurement : event.getMeasurements()){
            seriesYdata[++i] = measurement.getCn0DbHz();
            seriesXdata[i] = i;
            int svid = measurement.getSvid();
            // The satellite ID becomes the bar's label, padded to two digits, e.g. 7 becomes "07".
            labels[i] = String.format(locale, "%02d", svid);
            constellationType[i] = measurement.getConstellationType();
        }
        SimpleXYSeries dataSeries = new SimpleXYSeries(Arrays.asList(seriesXdata),
                Arrays.asList(seriesYdata), " ");
        // These base colours are replaced per bar by ConstellationBarRenderer.getFormatter.
        ConstellationBarFormatter dataFormatting = new ConstellationBarFormatter(
                Color.argb(200, 100, 150, 100), Color.LTGRAY);
        // The previous batch's series is removed, so only the latest batch is drawn.
        graphView.clear();
        graphView.addSeries(dataSeries, dataFormatting);
        graphView.getRenderer(ConstellationBarRenderer.class);
        // The y range is fixed at 0 to 60 dB-Hz, so bar heights are comparable between batches.
        graphView.setRangeBoundaries(0,60, BoundaryMode.FIXED);
        StepMode stepMode = StepMode.INCREMENT_BY_VAL;
        // The x-axis values are printed as labels entries instead of numbers.
        graphView.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).
                setFormat(new GraphXLabelFormat());
        // A step of 1 gives one tick, and so one satellite label, per bar.
        graphView.setDomainStep(stepMode,1);
        graphView.setDomainLabel("Satellite ID");
        graphView.setRangeLabel("Carrier to noise density [Db-Hz]");

        graphView.getLegend().setVisible(false);


        graphView.getDomainTitle().position(0, HorizontalPositioning.ABSOLUTE_FROM_CENTER,
                0, VerticalPositioning.RELATIVE_TO_BOTTOM, Anchor.BOTTOM_MIDDLE);

        graphView.redraw();
        graphView.getLegend().setVisible(false);

    }

    /**
     * Any other constellation type returns 0, a fully transparent colour, so those bars are not
     * visible.
     */
    private int getSatColor(int constellationType) {
        int color = 0;
        if(constellationType == GnssStatus.CONSTELLATION_GPS) color = Color.parseColor("#fb0000");
        else if (constellationType == GnssStatus.CONSTELLATION_GLONASS) color = Color.parseColor("#0000ff");
        else if (constellationType == GnssStatus.CONSTELLATION_GALILEO) color = Color.parseColor("#00ff00");
        else if (constellationType == GnssStatus.CONSTELLATION_BEIDOU) color = Color.parseColor("#e55300");
        return color;
    }

    /**
     * Engine, fix, status and location events do not change the chart.
     */
    @Override
    public void onStarted(){

    }

    @Override
    public void onStopped(){

    }

    @Override
    public void onFirstFix(int ttffMillis){}

    @Override
    public void onSatelliteStatusChanged(GnssStatus gnssStatus){}

    @Override
    public void onLocationChanged(Location location){}

    // class for changing format in bar chart
    class ConstellationBarFormatter extends BarFormatter{
        public ConstellationBarFormatter(int fillColor, int borderColor){
            super(fillColor, borderColor);
        }

        @Override
        public Class<? extends SeriesRenderer> getRendererClass(){
            // Makes the plot use ConstellationBarRenderer, which colours each bar separately.
            return ConstellationBarRenderer.class;
        }

        @Override
        public SeriesRenderer getRendererInstance(XYPlot p){
            return new ConstellationBarRenderer(p);
        }
    }

    private class ConstellationBarRenderer extends BarRenderer<ConstellationBarFormatter>{

        public ConstellationBarRenderer(XYPlot p){
            super(p);
        }

        @Override
        public ConstellationBarFormatter getFormatter(int index, XYSeries series){
            // index is the bar's position in the series, which matches its slot in
            // constellationType from the latest batch; border colour 0 is transparent.
            int color = getSatColor(constellationType[index]);
            return new ConstellationBarFormatter(color, 0);
        }
    }

    //  class creating string format for barchart
    private class GraphXLabelFormat extends Format {

        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field){
            Number num = (Number) object;
            // Rounds the axis value back to a bar index, e.g. 2.0000001 becomes 2, which then
            // selects the label.
            int i = Math.round(num.floatValue());
            Log.d("test", i+" "+buffer+" "+field);
            buffer.append(labels[i]);
            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position){
            // Reverse lookup from a label to its bar index, giving -1 when the label is not
            // present.
            return Arrays.asList(labels).indexOf(string);
        }
    }

}
