/*
 * Draws a polar sky chart of the satellites the SkyplotViewModel currently reports, with a marker
 * and two-digit id for each, and the current UTC time below. Until a model is set, only the empty
 * grid is drawn. Every reported satellite is plotted whatever its elevation. Six constellations
 * have their own marker, and any other gets an empty one. hor2pos maps azimuth and elevation to
 * pixels centred on the chart.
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

/**
 * UI class for displaying a realtime Skyplot.
 */
public class SkyplotRealtimeView extends View {

    /**
     * Reused for satellite ids at icon size and then for the time line at size 40 on each draw.
     */
    private TextPaint textPaint = new TextPaint();
    private Paint tracePaint = new Paint();
    /**
     * Scratch rectangle for measuring labels so they can be centred.
     */
    private Rect bounds = new Rect();
    private SkyplotViewModel skyplotViewModel;
    private VectorDrawableCompat skyplotDrawable;

    private static final Locale locale = Locale.ENGLISH;

    public SkyplotRealtimeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        skyplotDrawable = VectorDrawableCompat.create(context.getResources(), R.drawable.vector_polar_plot, null);
        tracePaint.setColor(Color.WHITE);
    }

    /**
     * Only stores the reference; SkyplotRealtimeFragment calls postInvalidate right after this.
     */
    public void setSkyplotViewModel(SkyplotViewModel skyplotViewModel) {
        this.skyplotViewModel = skyplotViewModel;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The horizontal reference for positioning the view is half of its width
        int xCenter = getMeasuredWidth() / 2;
        int yCenter = getMeasuredHeight() / 2;


        // The radius uses the smaller half-dimension minus padding; a 1600x1080 view gives radius
        // 540 - 40 = 500.
        int padding = 40;
        int radius;
        if (xCenter > yCenter) {
            radius = yCenter - padding;
        } else {
            radius = xCenter - padding;
        }


        /* Draw Background using Vector Drawable */
        skyplotDrawable.setTint(getResources().getColor(R.color.colorWhite, null));
        // The grid is drawn from (padding, padding) to 2*radius+padding on each axis, so its
        // centre matches the origin used by hor2pos.
        skyplotDrawable.setBounds(padding, padding, radius * 2 + padding, radius * 2 + padding);
        skyplotDrawable.draw(canvas);

        /* Draw Markers using Vector Drawable */
        // Icon size
        int iconSize = Math.round(radius / 15);

        // Text size
        textPaint.setTextSize(iconSize);
        textPaint.setColor(getResources().getColor(R.color.colorWhite, null));
        textPaint.setAntiAlias(true);

        // With no model yet, no markers or time are drawn.
        if (skyplotViewModel != null) {
            int satelliteSize = skyplotViewModel.getSatelliteCount();

            for (int i = 0; i < satelliteSize; i++) {
                // Elevations are not filtered here, so a negative one gives r > radius in hor2pos;
                // -10 gives 100/90 of the radius, placing the marker outside the rim.
                float azimuth = skyplotViewModel.getAzimuth(i);
                float elevation = skyplotViewModel.getElevation(i);
                int svid = skyplotViewModel.getSvid(i);
                int constellationType = skyplotViewModel.getConstellationType(i);

                // A new drawable is built for each satellite on each draw.
                VectorDrawableCompat markerDrawable = VectorDrawableCompat.create(getResources(),
                        getConstellationResourceId(constellationType), null);
                int[] position = hor2pos(azimuth, elevation, padding, radius);

                markerDrawable.setBounds(position[0] - iconSize, position[1] - iconSize,
                        position[0] + iconSize, position[1] + iconSize);
                markerDrawable.draw(canvas);

                // %02d pads ids below 10, so 7 becomes "07".
                String satIdStr = String.format(locale, "%02d", svid);

                textPaint.getTextBounds(satIdStr, 0, satIdStr.length(), bounds);
                int w = bounds.width();
                int h = bounds.height();

                // Adding half the text height to the baseline centres the id on the marker.
                canvas.drawText(satIdStr, position[0] - w / 2, position[1] + h / 2, textPaint);
            }

            int[] utcTime = skyplotViewModel.getUtc();
            // The time line is left out until the model has a UTC value.
            if (utcTime != null) {
                String utcDateTime = String.format(locale, "%02d/%02d/%4d  %02d:%02d:%02d (UTC)",
                        utcTime[2], utcTime[1], utcTime[0], utcTime[3], utcTime[4], utcTime[5]);

                textPaint.setTextSize(40);
                textPaint.getTextBounds(utcDateTime, 0, utcDateTime.length(), bounds);
                int w = bounds.width();
                // The line sits two paddings below the chart's bottom edge at 2*radius+padding.
                canvas.drawText(utcDateTime, xCenter - w / 2, radius * 2 + 3 * padding, textPaint);
            }
        }
    }

    /**
     * Elevation 90 maps to the centre and 0 to the rim; for radius 500 and padding 40, azimuth 180
     * at elevation 0 gives x = 0, y = -500 and point (540, 1040).
     */
    private int[] hor2pos(float azimuth, float elevation, int padding, int radius) {
        double r = (90.0f - elevation) / 90.0f * radius;
        int x = (int) Math.round(r * Math.sin(azimuth * Math.PI / 180.0));
        int y = (int) Math.round(r * Math.cos(azimuth * Math.PI / 180.0));
        int[] position = new int[2];
        position[0] = padding + radius + x;
        position[1] = padding + radius - y;
        return position;
    }

    private int getConstellationResourceId(int constellationType) {
        // Starting from the empty marker gives every type outside the six listed a drawable
        // resource.
        int resId = R.drawable.vector_marker_empty;
        if (constellationType == GnssStatus.CONSTELLATION_GPS) {
            resId = R.drawable.vector_marker_gps;
        } else if (constellationType == GnssStatus.CONSTELLATION_GLONASS) {
            resId = R.drawable.vector_marker_glonass;
        } else if (constellationType == GnssStatus.CONSTELLATION_GALILEO) {
            resId = R.drawable.vector_marker_galileo;
        } else if (constellationType == GnssStatus.CONSTELLATION_BEIDOU) {
            resId = R.drawable.vector_marker_beidou;
        } else if (constellationType == GnssStatus.CONSTELLATION_QZSS) {
            resId = R.drawable.vector_marker_qzss;
        } else if (constellationType == GnssStatus.CONSTELLATION_SBAS) {
            resId = R.drawable.vector_marker_sbas;
        }
        return resId;
    }
}
