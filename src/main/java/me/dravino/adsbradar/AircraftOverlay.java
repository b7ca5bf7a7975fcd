/*
 * Keeps one osmdroid Marker and one Polyline for an aircraft, adding both to the map's overlays
 * when it is built and removing them in remove. Each update moves the marker and turns it to the
 * track. It switches between an arrow and a dot icon, fills the title and snippet, and extends the
 * route when the position has moved. The route is built hidden, and each update shows or hides it
 * by its routeEnabled argument.
 */
package me.dravino.adsbradar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

import java.util.List;

/**
 * One aircraft on the map: a marker at its position, pointing along its track when known, and the
 * route it has flown.
 */
public class AircraftOverlay
{
	private static final int COLOR = Color.rgb(200, 30, 30);

	private final Marker marker;
	private final Polyline route;
	private final float density;
	/**
	 * Null until the first setIcon, so that first call always builds an icon instead of matching a
	 * value never set.
	 */
	private Boolean arrowIcon;

	public AircraftOverlay(MapView mapView)
	{
		density = mapView.getContext().getResources().getDisplayMetrics().density;
		route = new Polyline();
		route.getOutlinePaint().setColor(Color.argb(160, 200, 30, 30));
		route.getOutlinePaint().setStrokeWidth(3.0f * density);
		// Stays hidden until the first update applies routeEnabled.
		route.setVisible(false);
		marker = new Marker(mapView);
		marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
		// Flat: the rotation is relative to the map, so the icon follows the track when the map is
		// turned.
		marker.setFlat(true);
		marker.setPanToView(false);
		// Starts as a dot, because no track is known before the first update.
		setIcon(false);
		// The route goes into the list before the marker, so the marker is drawn over its own
		// line.
		mapView.getOverlays().add(route);
		mapView.getOverlays().add(marker);
	}

	public Marker getMarker()
	{
		return marker;
	}

	public Polyline getRoute()
	{
		return route;
	}

	public void update(Context context, Aircraft aircraft, boolean altitudeRangeEnabled, boolean routeEnabled)
	{
		GeoPoint position = new GeoPoint(aircraft.getLat(), aircraft.getLon());
		marker.setPosition(position);
		double track = aircraft.getTrack();
		setIcon(!Double.isNaN(track));
		// osmdroid turns a flat marker anticlockwise by its rotation; track is clockwise.
		marker.setRotation(Double.isNaN(track) ? 0.0f : (float)(360.0 - track));

		String callsign = aircraft.getCallsign();
		// Without a callsign, the title falls back to the six-digit hex address, matching the list
		// row's format.
		marker.setTitle(callsign != null ? callsign : String.format("%06X", aircraft.getICAOAddress()));
		StringBuilder snippet = new StringBuilder();
		Aircraft.AltitudeType altitudeType = aircraft.getAltitudeType();
		if(altitudeType == Aircraft.AltitudeType.BAROMETRIC || altitudeType == Aircraft.AltitudeType.GNSS)
		{
			snippet.append(String.format("Altitude: %d ft", aircraft.getAltitude()));
		}
		Aircraft.SpeedType speedType = aircraft.getSpeedType();
		if(speedType != Aircraft.SpeedType.UNDEFINED && speedType != Aircraft.SpeedType.NOT_AVAILABLE)
		{
			// A separator is added only when the altitude part is already present, so a snippet
			// with speed alone does not start with a break.
			if(snippet.length() > 0) snippet.append("<br>");
			snippet.append(String.format("Speed: %.0f kt", aircraft.getSpeed()));
		}
		marker.setSnippet(snippet.toString());

		List<GeoPoint> points = route.getActualPoints();
		// The point is added only when it differs from the last one, so repeated updates at an
		// unchanged position do not pile duplicate points into the route.
		if(points.isEmpty() || !points.get(points.size() - 1).equals(position))
		{
			route.addPoint(position);
		}
		route.setVisible(routeEnabled);
	}

	public void remove(MapView mapView)
	{
		// The info window is closed before the marker leaves the overlays, so no open bubble is
		// left on the map.
		marker.closeInfoWindow();
		mapView.getOverlays().remove(marker);
		mapView.getOverlays().remove(route);
	}

	/**
	 * An arrow pointing north when the track is known, otherwise a dot. Replaced only on change.
	 */
	private void setIcon(boolean arrow)
	{
		// Returning early keeps the current drawable when the icon kind has not changed, so no new
		// drawable is built on every update.
		if(arrowIcon != null && arrowIcon == arrow) return;
		arrowIcon = arrow;
		ShapeDrawable icon;
		if(arrow)
		{
			Path path = new Path();
			// The outline lies in a 24 by 24 box: the tip is at top centre (12, 0), the rear
			// corners are at (21, 24) and (3, 24), and the notch is at (12, 18). PathShape scales
			// this box to the drawable's bounds.
			path.moveTo(12.0f, 0.0f);
			path.lineTo(21.0f, 24.0f);
			path.lineTo(12.0f, 18.0f);
			path.lineTo(3.0f, 24.0f);
			path.close();
			icon = new ShapeDrawable(new PathShape(path, 24.0f, 24.0f));
		}
		else
		{
			icon = new ShapeDrawable(new OvalShape());
		}
		// The arrow is 24 dp and the dot 12 dp; at density 2 that is 48 and 24 pixels.
		int size = Math.round((arrow ? 24.0f : 12.0f) * density);
		icon.setIntrinsicWidth(size);
		icon.setIntrinsicHeight(size);
		icon.getPaint().setColor(COLOR);
		marker.setIcon(icon);
	}
}
