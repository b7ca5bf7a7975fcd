/*
 * Turns each Aircraft into one list row: a title of the address as six hex digits, with callsign
 * and category added when present, and a detail line of altitude, speed, range and bearing, and
 * data age. Parts whose type is UNDEFINED or NOT_AVAILABLE, or whose position is not valid, are
 * left out. The Model is read only for the selected address, which picks the row's background.
 */
package me.dravino.adsbradar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the aircraft list: identity on the first line, the latest data on the second. The
 * selected aircraft's row is highlighted.
 */
public class AircraftArrayAdapter extends ArrayAdapter<Aircraft>
{
	/**
	 * Blue at alpha 80 of 255, so the row's text stays readable under the highlight.
	 */
	private static final int SELECTED_COLOR = Color.argb(80, 0, 150, 255);

	private final Model model;

	public AircraftArrayAdapter(Context context, Model model)
	{
		super(context, R.layout.list_item_aircraft);
		this.model = model;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// A recycled row is reused as it is; every text and the background are set below on each
		// call, so no stale values carry over from another aircraft.
		if(view == null)
		{
			view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_aircraft, parent, false);
		}
		Aircraft aircraft = getItem(position);

		// %06X pads to six upper-case hex digits: 0x4840D6 gives "4840D6" and 1 gives "000001".
		StringBuilder title = new StringBuilder(String.format("%06X", aircraft.getICAOAddress()));
		if(aircraft.getCallsign() != null) title.append("   ").append(aircraft.getCallsign());
		if(aircraft.getWakeVortexCategory() != null) title.append("   ").append(aircraft.getWakeVortexCategory());

		StringBuilder details = new StringBuilder();
		switch(aircraft.getAltitudeType())
		{
		// UNDEFINED and NOT_AVAILABLE land here and add nothing to the line.
		default:
			break;
		case BAROMETRIC:
			details.append(String.format("%d ft   ", aircraft.getAltitude()));
			break;
		case GNSS:
			details.append(String.format("%d ft GNSS   ", aircraft.getAltitude()));
			break;
		}
		switch(aircraft.getSpeedType())
		{
		default:
			break;
		case GROUND_SPEED:
			details.append(String.format("%.0f kt GS   ", aircraft.getSpeed()));
			break;
		case INDICATED_AIRSPEED:
			details.append(String.format("%.0f kt IAS   ", aircraft.getSpeed()));
			break;
		case TRUE_AIRSPEED:
			details.append(String.format("%.0f kt TAS   ", aircraft.getSpeed()));
			break;
		}
		if(aircraft.getLatLonValid())
		{
			// The bearing is rounded before the modulo, so 359.6 rounds to 360 and prints as "000"
			// rather than "360"; %03d pads 45 to "045".
			details.append(String.format("%.1f nm %03d°   ", aircraft.getDerivedRange(), Math.round(aircraft.getDerivedBearing()) % 360));
		}
		// Age always ends the line and has no trailing spaces; each earlier part ends with three
		// spaces as its separator.
		details.append(String.format("%d s", aircraft.getAge()));

		((TextView)view.findViewById(R.id.textView_aircraftTitle)).setText(title);
		((TextView)view.findViewById(R.id.textView_aircraftDetails)).setText(details);
		// Both branches set a colour, so a reused row never keeps an earlier selection highlight.
		view.setBackgroundColor(aircraft.getICAOAddress() == model.getSelectedICAOAddress() ? SELECTED_COLOR : Color.TRANSPARENT);
		return view;
	}
}
