/*
 * Draws a radar picture centred in the view: background, radials every 30 degrees, five labelled
 * range rings, compass rose ticks and cardinal letters, the receiver dot, then each aircraft that
 * has a valid position, at its derived range and bearing. Every setting is read from the Model on
 * each onDraw, so a redraw shows changes. The scale fits five ring separations into the outer
 * radius. Unless north-up is on, everything is turned by minus the compass bearing, and point
 * converts range and bearing into screen coordinates.
 */
package me.dravino.adsbradar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plan view around the receiver: range rings, compass rose, radials and the aircraft with known
 * positions. Text stays upright when the picture is turned to the compass heading.
 */
public class RadarView extends View
{
	private static final int BACKGROUND_COLOR = Color.rgb(16, 24, 32);
	/**
	 * Indexed by the model's label size; a value outside 0 to 2 falls back to the smallest size.
	 */
	private static final float[] LABEL_SIZES = {10.0f, 13.0f, 16.0f};
	private static final String[] CARDINALS = {"N", "E", "S", "W"};

	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Built once in pixels and reused for every aircraft, by translating and rotating the canvas
	 * around it.
	 */
	private final Path symbol = new Path();
	private final float density;
	private Model model;

	public RadarView(Context context)
	{
		this(context, null);
	}

	public RadarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(density);
		fillPaint.setStyle(Paint.Style.FILL);
		// An arrow pointing up (north) with its centre at the origin.
		float s = 7.0f * density;
		symbol.moveTo(0.0f, -s);
		symbol.lineTo(0.7f * s, s);
		symbol.lineTo(0.0f, 0.5f * s);
		symbol.lineTo(-0.7f * s, s);
		symbol.close();
	}

	public void setModel(Model model)
	{
		this.model = model;
		// Invalidating at once makes the new model's data appear without waiting for another
		// change.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(BACKGROUND_COLOR);
		// With no model, only the background is drawn.
		if(model == null) return;

		float cx = getWidth() / 2.0f, cy = getHeight() / 2.0f;
		// Leaves a 4 dp margin; outer is zero or less when the view is too small, and then nothing
		// more is drawn.
		float outer = Math.min(cx, cy) - 4.0f * density;
		if(outer <= 0.0f) return;
		float separation = model.getRangeRingSeparation();
		// Example: a 300 by 300 view at density 1 gives cx = cy = 150 and outer = 146; with a 5 nm
		// separation the scale is 146 / 25 = 5.84 px per nm, so an aircraft at 10 nm sits 58.4 px
		// from the centre.
		float scale = outer / (5.0f * separation); // pixels per nm
		// Facing east, the bearing is 90; east (bearing 90) plus -90 becomes 0, the top of the
		// screen.
		float rotation = model.getNorthUpOnRadarEnabled() ? 0.0f : -model.getCompassBearing();
		float[] p = new float[2];

		textPaint.setTextSize(11.0f * density);
		if(model.getRadialsEnabled())
		{
			linePaint.setColor(Color.rgb(60, 70, 80));
			for(int b = 0; b < 360; b += 30)
			{
				point(cx, cy, outer, b + rotation, p);
				canvas.drawLine(cx, cy, p[0], p[1], linePaint);
			}
		}

		if(model.getRangeRingsEnabled())
		{
			linePaint.setColor(Color.rgb(0, 130, 60));
			textPaint.setColor(Color.rgb(0, 170, 80));
			textPaint.setTextAlign(Paint.Align.LEFT);
			for(int i = 1; i <= 5; i++)
			{
				float r = i * separation * scale;
				canvas.drawCircle(cx, cy, r, linePaint);
				// Ring labels sit at a fixed screen bearing of 135, without the rotation, so they
				// stay at lower right while the picture turns. They are nudged 2 dp right and one
				// text height down from where they cross the ring.
				point(cx, cy, r, 135.0f, p);
				canvas.drawText(formatRange(i * separation), p[0] + 2.0f * density, p[1] + textPaint.getTextSize(), textPaint);
			}
		}

		if(model.getCompassRoseEnabled())
		{
			linePaint.setColor(Color.LTGRAY);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextAlign(Paint.Align.CENTER);
			float[] q = new float[2];
			for(int b = 0; b < 360; b += 10)
			{
				// Long ticks every 30 degrees and short ones every 10.
				float tick = (b % 30 == 0 ? 10.0f : 5.0f) * density;
				point(cx, cy, outer, b + rotation, p);
				point(cx, cy, outer - tick, b + rotation, q);
				canvas.drawLine(p[0], p[1], q[0], q[1], linePaint);
			}
			for(int i = 0; i < 4; i++)
			{
				point(cx, cy, outer - 20.0f * density, i * 90 + rotation, p);
				// Ascent is negative, so subtracting half of ascent plus descent centres each
				// letter vertically on its point.
				canvas.drawText(CARDINALS[i], p[0], p[1] - (textPaint.ascent() + textPaint.descent()) / 2.0f, textPaint);
			}
		}

		fillPaint.setColor(Color.WHITE);
		canvas.drawCircle(cx, cy, 3.0f * density, fillPaint);

		boolean labelsEnabled = model.getLabelsEnabled();
		int labelSize = model.getLabelSize();
		textPaint.setTextSize(LABEL_SIZES[(labelSize >= 0 && labelSize < 3) ? labelSize : 0] * density);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.LEFT);
		int selected = model.getSelectedICAOAddress();
		// A fixed ICAO-address order keeps the overlap of symbols steady whatever sort the list
		// uses.
		for(Aircraft aircraft: model.getSortedAircraft(Model.SortType.ICAO_ADDRESS, false))
		{
			if(!aircraft.getLatLonValid()) continue;
			point(cx, cy, (float)aircraft.getDerivedRange() * scale, (float)aircraft.getDerivedBearing() + rotation, p);
			float x = p[0], y = p[1];
			boolean isSelected = aircraft.getICAOAddress() == selected;
			fillPaint.setColor(isSelected ? Color.CYAN : Color.YELLOW);
			double track = aircraft.getTrack();
			if(Double.isNaN(track))
			{
				canvas.drawCircle(x, y, 4.0f * density, fillPaint);
			}
			else
			{
				canvas.save();
				canvas.translate(x, y);
				// The symbol points up, so turning it by the track plus the picture's rotation
				// keeps it along the track on screen.
				canvas.rotate((float)track + rotation);
				canvas.drawPath(symbol, fillPaint);
				canvas.restore();
			}
			if(isSelected)
			{
				linePaint.setColor(Color.CYAN);
				canvas.drawCircle(x, y, 12.0f * density, linePaint);
			}
			if(labelsEnabled) drawLabel(canvas, aircraft, x, y);
		}
	}

	private void drawLabel(Canvas canvas, Aircraft aircraft, float x, float y)
	{
		String callsign = aircraft.getCallsign();
		String[] lines;
		String name = callsign != null ? callsign : String.format("%06X", aircraft.getICAOAddress());
		Aircraft.AltitudeType altitudeType = aircraft.getAltitudeType();
		if(altitudeType == Aircraft.AltitudeType.BAROMETRIC || altitudeType == Aircraft.AltitudeType.GNSS)
		{
			lines = new String[]{name, String.format("%d ft", aircraft.getAltitude())};
		}
		else
		{
			lines = new String[]{name};
		}
		float width = 0.0f;
		for(String line: lines) width = Math.max(width, textPaint.measureText(line));
		float lineHeight = textPaint.getFontSpacing();
		float height = lines.length * lineHeight;

		// Anchor point beside the symbol in the chosen direction, then the block is aligned so it
		// grows away from the symbol.
		double a = Math.toRadians(model.getLabelPosition() * 45.0);
		// The label position counts in 45 degree steps clockwise from up: 0 is above, 2 right and
		// 3 down-right. Step 3 gives dx = dy ≈ 0.707, so the block's top-left corner sits at the
		// anchor.
		float dx = (float)Math.sin(a), dy = (float)-Math.cos(a);
		float gap = 14.0f * density;
		// When dx is within 0.1 of zero the block is centred; when it is negative the block's
		// right edge meets the anchor, so the text grows away from the symbol.
		float left = x + dx * gap - (dx > 0.1f ? 0.0f : dx < -0.1f ? width : width / 2.0f);
		float top = y + dy * gap - (dy > 0.1f ? 0.0f : dy < -0.1f ? height : height / 2.0f);
		for(int i = 0; i < lines.length; i++)
		{
			// drawText places the baseline, so subtracting the negative ascent moves each line's
			// top down to its row.
			canvas.drawText(lines[i], left, top + i * lineHeight - textPaint.ascent(), textPaint);
		}
	}

	/**
	 * Screen point at range r pixels and bearing degrees clockwise from up.
	 */
	private static void point(float cx, float cy, float r, float bearing, float[] p)
	{
		double a = Math.toRadians(bearing);
		p[0] = cx + r * (float)Math.sin(a);
		// Screen y grows downward, so the cosine is subtracted: bearing 0 points straight up and
		// 90 points right.
		p[1] = cy - r * (float)Math.cos(a);
	}

	private static String formatRange(float range)
	{
		// A value within 0.01 of a whole number drops the decimals: 5.0 gives "5 nm", 0.999 gives
		// "1 nm" and 2.5 gives "2.5 nm".
		return (Math.abs(range - Math.round(range)) < 0.01f ? String.format("%.0f", range) : String.format("%.1f", range)) + " nm";
	}
}
