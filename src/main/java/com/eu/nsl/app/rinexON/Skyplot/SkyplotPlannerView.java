/*
 * Draws a polar sky chart of the predicted satellite positions for one time step, read from a
 * SkyplotViewModel. Before the view is drawn, a caller must set the view model, because onDraw
 * reads it without a null check, and should set a time index. Each draw sizes a square chart from
 * the smaller half-dimension of the view. It then places a marker and a two-digit id for each GPS,
 * GLONASS and Galileo satellite whose elevation is not negative, and prints that step's UTC date
 * and time below the chart. hor2pos turns each azimuth and elevation into canvas pixels on the
 * same centre as the chart.
 */
package com.eu.nsl.app.rinexON.Skyplot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.GnssStatus;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.eu.nsl.app.rinexON.R;

import java.util.Locale;

public class SkyplotPlannerView extends View {

    /**
     * Shared by all labels; its text size is set to the icon size for satellite ids and then
     * changed to 40 for the time line on every draw.
     */
    private TextPaint textPaint = new TextPaint();
    private Paint tracePaint = new Paint();
    /**
     * Scratch rectangle filled by getTextBounds so each label can be centred on its point.
     */
    private Rect bounds = new Rect();
    private SkyplotViewModel skyplotViewModel;
    private VectorDrawableCompat skyplotDrawable;
    /**
     * Step of the predicted series that onDraw passes to the view model for azimuth, elevation and
     * time.
     */
    private int timeIndex;

    /**
     * A fixed English locale makes the numbers in the labels format the same on any device locale.
     */
    private static final Locale locale = Locale.ENGLISH;

    public SkyplotPlannerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The polar grid is loaded once here; it is tinted and resized on every draw.
        skyplotDrawable = VectorDrawableCompat.create(context.getResources(), R.drawable.vector_polar_plot, null);
        tracePaint.setColor(Color.WHITE);
    }

    /**
     * Only stores the reference; nothing is redrawn until the view is invalidated.
     */
    public void setSkyplotViewModel(SkyplotViewModel skyplotViewModel) {
        this.skyplotViewModel = skyplotViewModel;

    }

    /**
     * Like the model setter, this only assigns the value; the caller must invalidate the view to
     * show the new step.
     */
    public void setTimeIndex(int timeIndex) {
        this.timeIndex = timeIndex;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The horizontal reference for positioning the view is half of its width
        int xCenter = getMeasuredWidth() / 2;
        int yCenter = getMeasuredHeight() / 2;


        // The radius comes from the smaller half-dimension so the chart fits; for a 1080x1600
        // view, xCenter 540 and yCenter 800 give radius 540 - 40 = 500.
        int padding = 40;
        int radius;
        if (xCenter > yCenter) {
            radius = yCenter - padding;
        } else {
            radius = xCenter - padding;
        }


        /* Draw Background using Vector Drawable */
        skyplotDrawable.setTint(getResources().getColor(R.color.colorWhite, null));
        // The chart spans padding to 2*radius+padding on both axes, 40..1040 for radius 500, so
        // its centre is padding+radius, the same origin hor2pos uses.
        skyplotDrawable.setBounds(padding, padding, radius * 2 + padding, radius * 2 + padding);
        skyplotDrawable.draw(canvas);

        /* Draw Markers using Vector Drawable */
        // Icon size
        int iconSize = Math.round(radius / 15);

        // Text size
        textPaint.setTextSize(iconSize);
        textPaint.setColor(getResources().getColor(R.color.colorWhite, null));
        textPaint.setAntiAlias(true);

        // Only these three constellations are looked up in the prediction.
        int[] constellationTypes = new int[]{GnssStatus.CONSTELLATION_GPS,
                GnssStatus.CONSTELLATION_GLONASS,
                GnssStatus.CONSTELLATION_GALILEO};

        // for each type of GNSS constellation
        for (int k : constellationTypes) {
            int satCountInConstel = skyplotViewModel.getFutureSatelliteSize(k);
            // for each satellite
            for (int satIndex = 0; satIndex < satCountInConstel; satIndex++) {
                // satIndex is only a list position; the returned svid is the key for the azimuth
                // and elevation lookups.
                int satId = skyplotViewModel.getFutureSatelliteSvid(satIndex, k);
                int az = skyplotViewModel.getFutureAzimuth(timeIndex, k, satId);
                int el = skyplotViewModel.getFutureElevation(timeIndex, k, satId);

                // Satellites below the horizon are skipped, and elevation 0 lands on the outer
                // ring.
                if (el >= 0) {
                    // A new marker drawable is created for every visible satellite on every draw.
                    VectorDrawableCompat markerDrawable = VectorDrawableCompat.create(getResources(),
                            getConstellationResourceId(k), null);
                    int[] position = hor2pos(az, el, padding, radius);

                    // The marker is a square 2*iconSize wide centred on the point; radius 500
                    // gives iconSize 33 by integer division, so 66 px.
                    markerDrawable.setBounds(position[0] - iconSize, position[1] - iconSize,
                            position[0] + iconSize, position[1] + iconSize);
                    markerDrawable.draw(canvas);

                    // %02d pads single-digit ids, so 5 becomes "05".
                    String satIdStr = String.format(locale, "%02d", satId);

                    textPaint.getTextBounds(satIdStr, 0, satIdStr.length(), bounds);
                    int w = bounds.width();
                    int h = bounds.height();

                    // drawText takes the baseline, so adding half the text height centres the
                    // label vertically on the marker.
                    canvas.drawText(satIdStr, position[0] - w / 2, position[1] + h / 2, textPaint);
                }
            }
        }

        // The array is read as year, month, day, hour, minute and second at indexes 0 to 5 and
        // printed as day/month/year.
        int[] utcTime = skyplotViewModel.getFutureTime(timeIndex);
        String utcDateTime = String.format(locale, "%02d/%02d/%4d  %02d:%02d:%02d (UTC)",
                utcTime[2], utcTime[1], utcTime[0], utcTime[3], utcTime[4], utcTime[5]);

        textPaint.setTextSize(40);
        textPaint.getTextBounds(utcDateTime, 0, utcDateTime.length(), bounds);
        int w = bounds.width();
        // The text sits at 2*radius+3*padding, two paddings below the chart's bottom edge, which
        // is 1120 for radius 500.
        canvas.drawText(utcDateTime, xCenter - w / 2, radius * 2 + 3 * padding, textPaint);
    }

    /**
     * Elevation 90 maps to the centre and 0 to the rim, linearly in between; azimuth runs
     * clockwise from straight up. For radius 500, padding 40, azimuth 90 and elevation 45: r =
     * 250, x = 250, y = 0, giving (790, 540).
     */
    private int[] hor2pos(float azimuth, float elevation, int padding, int radius) {
        double r = (90.0f - elevation) / 90.0f * radius;
        int x = (int) Math.round(r * Math.sin(azimuth * Math.PI / 180.0));
        int y = (int) Math.round(r * Math.cos(azimuth * Math.PI / 180.0));
        int[] position = new int[2];
        position[0] = padding + radius + x;
        // Canvas y grows downward, so subtracting y puts azimuth 0 above the centre.
        position[1] = padding + radius - y;
        return position;
    }

    private int getConstellationResourceId(int constellationType) {
        // Any constellation not matched below returns 0.
        int resId = 0;
        if (constellationType == GnssStatus.CONSTELLATION_GPS) {
            resId = R.drawable.vector_marker_gps;
        } else if (constellationType == GnssStatus.CONSTELLATION_GLONASS) {
            resId = R.drawable.vector_marker_glonass;
        } else if (constellationType == GnssStatus.CONSTELLATION_GALILEO) {
            resId = R.drawable.vector_marker_galileo;
        } else if (constellationType == GnssStatus.CONSTELLATION_BEIDOU) {
            resId = R.drawable.vector_marker_beidou;
        }
        return resId;
    }
}
