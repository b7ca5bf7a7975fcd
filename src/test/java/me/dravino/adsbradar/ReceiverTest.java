/*
 * Drives MainActivity under Robolectric through its menu, text fields, spinners and switches, and
 * checks what reaches the Model, the aircraft list, the radar, the map, dialogs and the message
 * statistics. Frames come either from an RtlTcpServer listening on the address and port typed into
 * the fields, or from a JSON recording given to nativeStartPlayback. Reception runs in real time,
 * so run, tick and await sleep in 20 ms steps and idle the main looper between them. tick forces
 * timerCounter to 0 so the periodic hand-over to the model happens. Each test gets a new activity,
 * and tearDown stops a running receiver before destroying it.
 */
package me.dravino.adsbradar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import sdr.RtlTcpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Receiving through MainActivity: live against the SDR device stand-in (sdr.RtlTcpServer),
 * through the driver app intent, the demonstration, and recordings played back with known frames.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest
{
	/**
	 * Upper case, so formatted frames match the constants and the hex that nativeGetRecordedData
	 * writes, which is compared with EVEN.
	 */
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	// KLM1023 identification (4840D6); the CPR pair of 40621D at 38,000 ft, odd and even; velocity of 485020.
	private static final String IDENT = "8D4840D6202CC371C32CE0576098";
	private static final String ODD = "8D40621D58C386435CC412692AD6";
	private static final String EVEN = "8D40621D58C382D690C8AC2863A7";
	private static final String VELOCITY = "8D485020994409940838175B284F";
	// ABCDEF at 5,000 ft (CRC appended by the stand-in's encoder).
	private static final String LOW = crc("8DABCDEF581F02D690C8AC");
	// The stand-in's message file: KLM1023 and the 40621D pair, without CRC.
	private static final List<String> MODES = List.of("8D4840D6202CC371C32CE0", "8D40621D58C382D690C8AC", "8D40621D58C386435CC412");

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private Model model;
	/**
	 * Stays null in tests that only play recordings; tearDown closes it only when set.
	 */
	private RtlTcpServer server;

	@Before
	public void setUp() throws Exception
	{
		// setup() takes the activity through create, start and resume, so views and the menu exist
		// before each test.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// model is private in MainActivity and is read by reflection; tests then call its getters
		// and setters directly.
		model = (Model)field("model").get(activity);
	}

	@After
	public void tearDown()
	{
		// nativeStop is called only while the receiver reports it can stop.
		if(activity.nativeCanStop())
		{
			activity.nativeStop();
		}
		controller.pause().stop().destroy();
		if(server != null)
		{
			server.close();
		}
	}

	@Test
	public void networkServerStart() throws Exception
	{
		// A three-part address is refused before any connection is tried.
		type(R.id.editText_ipAddress, "1.2.3");
		menu(R.id.action_start);
		assertEquals("Invalid IP address.", message());
		type(R.id.editText_ipAddress, "127.0.0.2");
		type(R.id.editText_port, 12004);
		menu(R.id.action_start);
		assertEquals("Failed to start.", message());
		// Where the GPS would put the receiver: the aircraft are then within the radar's rings.
		model.setReceiverLatLon(52.25, 3.92);
		// serve types the same address and port, so this start connects.
		serve("127.0.0.2", 12004, MODES);
		menu(R.id.action_start);
		assertTrue(activity.nativeCanStop());
		// Waits up to about 5 s for both addresses in MODES.
		await(2);
		Map<Integer, Aircraft> planes = planes();
		assertEquals(Set.of(0x4840D6, 0x40621D), planes.keySet());
		assertEquals("KLM1023", planes.get(0x4840D6).getCallsign());
		Aircraft plane = planes.get(0x40621D);
		assertTrue(plane.getLatLonValid());
		assertEquals(2, listCount());
		RadarView radar = activity.findViewById(R.id.radarView);
		// A fixed 300 by 300 layout gives the drawing a known size that matches the bitmap.
		radar.layout(0, 0, 300, 300);
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		radar.draw(new Canvas(bitmap));
		int[] pixels = new int[300 * 300];
		bitmap.getPixels(pixels, 0, 300, 0, 0, 300, 300);
		// Any one yellow pixel is taken as the aircraft symbol.
		assertTrue("aircraft symbol on the radar", java.util.stream.IntStream.of(pixels).anyMatch(p -> p == Color.YELLOW));
		boolean marker = false;
		for(Overlay overlay : ((MapView)activity.findViewById(R.id.mapView)).getOverlays())
		{
			// A marker counts only when titled with the hex address and placed within 1e-6 degrees
			// of the model's latitude.
			marker |= overlay instanceof Marker && "40621D".equals(((Marker)overlay).getTitle()) && Math.abs(((Marker)overlay).getPosition().getLatitude() - plane.getLat()) < 1e-6;
		}
		assertTrue("aircraft marker on the map", marker);
		// A second start while running is refused with a dialog.
		menu(R.id.action_start);
		assertEquals("Already started.", message());
	}

	@Test
	public void driverAppStart() throws Exception
	{
		serve("127.0.0.1", 12005, MODES);
		// The stand-in prints the commands it receives: an external start leaves the sample rate to the driver.
		PrintStream stdout = System.out;
		ByteArrayOutputStream commands = new ByteArrayOutputStream();
		// Autoflush, so each printed command is in the buffer before it is read.
		System.setOut(new PrintStream(commands, true));
		menu(R.id.action_start);
		ShadowActivity shadowActivity = shadowOf(activity);
		// Robolectric only records the intent; nothing is launched, so the driver's answer is fed
		// back by hand.
		Intent intent = shadowActivity.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("iqsrc://-a 127.0.0.1 -p 12005 -s 2000000", intent.getDataString());
		shadowActivity.receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(activity.nativeCanStop());
		await(2);
		// Restored before the assertions so later output goes back to the console.
		System.setOut(stdout);
		assertTrue(commands.toString().contains("set frequency 1090000000") && !commands.toString().contains("sample rate"));
		assertEquals(Set.of(0x4840D6, 0x40621D), planes().keySet());
		// Stop, then start again to get a second intent, answered this time as cancelled.
		menu(R.id.action_stop);
		menu(R.id.action_start);
		intent = shadowActivity.getNextStartedActivityForResult().intent;
		// The driver's detailed_exception_message is shown first, followed by the offer of the
		// demonstration.
		shadowActivity.receiveResult(intent, Activity.RESULT_CANCELED, new Intent().putExtra("detailed_exception_message", "No SDR device found."));
		String message = message();
		assertTrue(message, message.startsWith("No SDR device found.") && message.contains("demonstration"));
	}

	@Test
	public void demonstrationWithoutDriverApp() throws Exception
	{
		// With checkActivities(true), starting an intent that no activity resolves throws, as when
		// no driver app is installed; this leads to the install dialog.
		shadowOf(activity.getApplication()).checkActivities(true);
		menu(R.id.action_start);
		String message = message();
		assertTrue(message, message.contains("requires installation of an SDR driver") && message.contains("demonstration"));
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(message().startsWith("The demonstration lasts for approximately 2 minutes."));
		assertTrue(activity.nativeStartedPlayback());
		await(1);
		// Each address in the model must appear in the raw recording as six upper-case hex digits,
		// e.g. 0x4840D6 as 4840D6.
		String recording = new String(activity.getResources().openRawResource(R.raw.recorded_data).readAllBytes());
		assertFalse(planes().isEmpty());
		for(int address : planes().keySet())
		{
			assertTrue(recording.contains(String.format("%06X", address)));
		}
		// Playback sets the receiver position to these values.
		assertEquals(51.47, model.getReceiverLat(), 1e-9);
		assertEquals(-0.4543, model.getReceiverLon(), 1e-9);
		assertEquals("This is a demonstration.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopClearsAircraft() throws Exception
	{
		// One frame gives one aircraft and one list row.
		play(0, 0, IDENT);
		assertEquals(1, listCount());
		menu(R.id.action_stop);
		assertTrue(activity.nativeCanStart());
		// The model empties at once, but the list changes only after the next tick.
		assertTrue(planes().isEmpty());
		tick();
		assertEquals(0, listCount());
		menu(R.id.action_stop);
		assertEquals("Already stopped.", message());
	}

	@Test
	public void msgStatsAndCrc() throws Exception
	{
		// Reset first so counts from earlier in the run are not included.
		menu(R.id.action_reset_msg_stats);
		// Good: 40621D, 485020, ABCDEF; one bit flipped: KLM1023; two bits flipped: A1B2C3.
		play(0, 0, EVEN, VELOCITY, LOW, flip(IDENT, 50), flip(crc("8DA1B2C3202CC371C32CE0"), 50, 60));
		// 5 frames, 4 valid, 1 of those repaired: 4/5 = 80% and 1/4 = 25%, so Corrected is a share
		// of Valid, not of Total.
		assertEquals("Total: 5   Valid: 4 (80%)   Corrected: 1 (25%)", text(R.id.textView_msgStats));
		// A1B2C3, with two bits flipped, is dropped and not decoded wrongly.
		assertEquals(Set.of(0x4840D6, 0x40621D, 0x485020, 0xABCDEF), planes().keySet());
		assertEquals("KLM1023", planes().get(0x4840D6).getCallsign());
		menu(R.id.action_reset_msg_stats);
		tick();
		// The reset shows only after a tick, and zero totals print 0%, not a division by zero.
		assertEquals("Total: 0   Valid: 0 (0%)   Corrected: 0 (0%)", text(R.id.textView_msgStats));
		menu(R.id.action_stop);
		serve("127.0.0.2", 12009, MODES);
		menu(R.id.action_start);
		// A fixed 1.5 s rather than await, because the check is on the bars, not on aircraft.
		run(1500);
		tick();
		assertTrue(((ProgressBar)activity.findViewById(R.id.progressBar_samplesConsumed)).getProgress() > 0);
		assertTrue(((ProgressBar)activity.findViewById(R.id.progressBar_maxOutput)).getProgress() > 0);
	}

	@Test
	public void jsonTabShowsAircraft() throws Exception
	{
		((TabLayout)activity.findViewById(R.id.tabLayout)).getTabAt(4).select();
		play(0, 0, IDENT);
		// Relies on icao coming before callsign, with no spaces after the colons.
		assertTrue(text(R.id.textView_json).contains("{\"icao\":\"4840D6\",\"callsign\":\"KLM1023\""));
	}

	@Test
	public void hiddenSequenceRecords() throws Exception
	{
		type(R.id.editText_ipAddress, "0.0.0.0");
		type(R.id.editText_port, 0);
		for(int i = 0; i < 5; i++)
		{
			menu(R.id.action_start);
		}
		type(R.id.editText_port, 1);
		for(int i = 0; i < 5; i++)
		{
			menu(R.id.action_stop);
		}
		assertEquals("Recording enabled.", message());
		serve("127.0.0.2", 12014, MODES);
		// Recording applies to the next live start.
		menu(R.id.action_start);
		assertTrue(activity.nativeStartedRecording());
		await(2);
		// A key set of a fresh TreeMap, so later planes() calls leave it unchanged.
		Set<Integer> live = planes().keySet();
		String recorded = activity.nativeGetRecordedData();
		// Recorded frames use the same [time,frequency,"hex"] shape that play builds; here EVEN is
		// at 1090.
		assertTrue(recorded.startsWith("{\"receiverLat\":") && recorded.contains(",1090,\"" + EVEN + "\"]"));
		// The JSON tab shows the recording while it runs, selectable for copying.
		((TabLayout)activity.findViewById(R.id.tabLayout)).getTabAt(4).select();
		tick();
		TextView json = activity.findViewById(R.id.textView_json);
		assertTrue(json.getText().toString().startsWith("{\"receiverLat\":") && json.isTextSelectable());
		menu(R.id.action_stop);
		// Replaying the recording must rebuild the same set of aircraft that was seen live.
		assertTrue(activity.nativeStartPlayback(recorded));
		run(500);
		tick();
		assertEquals(live, planes().keySet());
	}

	@Test
	public void uatOn978MHz() throws Exception
	{
		((Spinner)activity.findViewById(R.id.spinner_frequency)).setSelection(1, false);
		// A short idle lets the selection reach the model.
		run(50);
		assertEquals(978000000, model.getTunedFrequency());
		// Type 1: A1B2C3, 40N 100W, 5,000 ft barometric, N 300 kt E 400 kt, category 3, "UAL123".
		serve("127.0.0.2", 12008, List.of("08A1B2C338E38F71C71C0F1804B4C88000177A836A18840000000000000000000000"));
		menu(R.id.action_start);
		await(1);
		Aircraft plane = planes().get(0xA1B2C3);
		assertEquals("UAL123", plane.getCallsign());
		assertEquals("A3", plane.getWakeVortexCategory());
		assertEquals(40.0, plane.getLat(), 1e-4);
		assertEquals(-100.0, plane.getLon(), 1e-4);
		assertEquals(5000, plane.getAltitude());
		assertEquals(Aircraft.AltitudeType.BAROMETRIC, plane.getAltitudeType());
		// N 300 and E 400 kt give hypot 500 kt and a track of atan2(400, 300) = 53.13 degrees from
		// north.
		assertEquals(500.0, plane.getSpeed(), 1e-6);
		assertEquals(Aircraft.SpeedType.GROUND_SPEED, plane.getSpeedType());
		assertEquals(53.13, plane.getTrack(), 0.01);
	}

	@Test
	public void audioFollowsVolumeAndSwitch() throws Exception
	{
		// Names the file the audio output writes to; new File throws NullPointerException if the
		// variable is unset.
		File output = new File(System.getenv("AAUDIO_STUB_OUTPUT"));
		// Truncates the file so it holds only this test's audio.
		new FileOutputStream(output).close();
		serve("127.0.0.2", 12020, MODES);
		menu(R.id.action_start);
		run(1000);
		double full = rms(output);
		((SeekBar)activity.findViewById(R.id.seekBar_volume)).setProgress(50);
		// Progress 50 maps to exactly 0.5.
		assertEquals(0.5f, model.getVolume(), 0.0f);
		run(200);
		double half = rms(output);
		// A loose band, 30% to 70% of full, around the ideal half.
		assertTrue(full + " / " + half, half > 0.3 * full && half < 0.7 * full);
		((Switch)activity.findViewById(R.id.switch_audio)).setChecked(false);
		run(200);
		// 200 ms lets writes under way finish; after that the length must not grow for 500 ms.
		long length = output.length();
		run(500);
		assertEquals(length, output.length());
	}

	@Test
	public void purgeOldAircraft() throws Exception
	{
		((Spinner)activity.findViewById(R.id.spinner_maxDataAge)).setSelection(0, false);
		Switch purge = activity.findViewById(R.id.switch_purge);
		purge.setChecked(false);
		play(0, 0, IDENT);
		run(11500);
		tick();
		assertEquals(Set.of(0x4840D6), planes().keySet());
		purge.setChecked(true);
		tick();
		assertTrue(planes().isEmpty());
	}

	@Test
	public void altitudeRangeHidesAircraft() throws Exception
	{
		((Switch)activity.findViewById(R.id.switch_altitudeRangeEnabled)).setChecked(true);
		((Spinner)activity.findViewById(R.id.spinner_maxAltitude)).setSelection(1, false);
		// Index 1 keeps LOW at 5,000 ft and 4840D6, which sent only its identification, but hides
		// 40621D at 38,000 ft.
		play(0, 0, EVEN, IDENT, LOW);
		assertEquals(Set.of(0x4840D6, 0xABCDEF), planes().keySet());
		assertEquals(2, listCount());
	}

	@Test
	public void cprGlobalAndLocalDecoding() throws Exception
	{
		// The receiver is too far from 40621D for a local decode, so only the pair can place it. ABCDEF
		// sends one even frame of 48.1N 4.9W, near the receiver.
		play(48.0, -5.0, ODD, EVEN, crc("8DABCDEF58C3801112E93F"));
		Aircraft pair = planes().get(0x40621D), lone = planes().get(0xABCDEF);
		assertEquals(52.2572, pair.getLat(), 1e-4);
		assertEquals(3.9194, pair.getLon(), 1e-4);
		assertEquals(38000, pair.getAltitude());
		assertEquals(48.1, lone.getLat(), 1e-4);
		assertEquals(-4.9, lone.getLon(), 1e-4);
	}

	@Test
	public void uatReedSolomonInMixedRecording() throws Exception
	{
		menu(R.id.action_reset_msg_stats);
		// Basic A4D5E6 (41N 101W, 2,500 ft, N 100 kt E 100 kt) with 3 bytes wrong; long A7B8C9 with 10 wrong.
		String fixable = flip(HEX.formatHex(RtlTcpServer.encode("00A4D5E63A4FA5705B0608D8019432800000")), 10, 100, 200);
		// Ten bits, 40 apart, fall in ten bytes (9>>3 = 1 up to 361>>3 = 45), too many to repair,
		// so A7B8C9 never appears.
		String refused = flip(HEX.formatHex(RtlTcpServer.encode("08A7B8C93BBBBD6EEEEE0A18019432800009D90CFC25040000000000000000000000")), 9, 41, 81, 121, 161, 201, 241, 281, 321, 361);
		play(0, 0, fixable, refused, IDENT);
		assertEquals(Set.of(0xA4D5E6, 0x4840D6), planes().keySet());
		Aircraft plane = planes().get(0xA4D5E6);
		assertEquals(41.0, plane.getLat(), 1e-4);
		assertEquals(-101.0, plane.getLon(), 1e-4);
		assertEquals(2500, plane.getAltitude());
		assertEquals(Math.hypot(100, 100), plane.getSpeed(), 1e-6);
		assertNull(plane.getCallsign());
		MsgStats msgStats = activity.nativeGetMsgStats();
		// The repaired UAT frame counts as both valid and corrected; the refused one counts as
		// neither.
		assertEquals(3, msgStats.getTotal());
		assertEquals(2, msgStats.getValid());
		assertEquals(1, msgStats.getCorrected());
	}

	private static String crc(String hex)
	{
		// Returns the frame with the parity from RtlTcpServer.encode appended, in upper case.
		return HEX.formatHex(RtlTcpServer.encode(hex));
	}

	private static String flip(String hex, int... bits)
	{
		byte[] b = HEX.parseHex(hex);
		for(int bit : bits)
		{
			// Bit 0 is the top bit of byte 0; e.g. bit 50 is byte 50>>3 = 6, mask 0x80>>(50&7) =
			// 0x20.
			b[bit >> 3] ^= 0x80 >> (bit & 7);
		}
		return HEX.formatHex(b);
	}

	private Field field(String name) throws Exception
	{
		// getDeclaredField finds only fields declared on MainActivity itself, not inherited ones.
		Field field = MainActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private void run(long ms) throws InterruptedException
	{
		// Any positive ms gives at least one 20 ms sleep and idle; 0 gives none.
		for(long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Runs one timer tick with the counter at 0, so that every periodic step runs (data, stats, toast).
	 */
	private void tick() throws Exception
	{
		Field counter = field("timerCounter");
		counter.setInt(activity, 0);
		// There is no time limit; it returns only once the timer moves the counter off 0.
		while(counter.getInt(activity) == 0)
		{
			run(20);
		}
	}

	/**
	 * Ticks for up to 5 s until the model holds n aircraft.
	 */
	private void await(int n) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		// At least one round runs even when n aircraft are already present, and the limit is
		// checked only afterwards, so a round may go past 5 s.
		do
		{
			run(200);
			tick();
		}
		while(planes().size() < n && System.currentTimeMillis() < end);
	}

	/**
	 * Plays a recording whose frames all come at time 0.0 (hex with CRC or parity; 978 MHz if longer
	 * than a Mode S frame), then lets one tick hand them to the model.
	 */
	private void play(double lat, double lon, String... frames) throws Exception
	{
		StringBuilder json = new StringBuilder("{\"receiverLat\":" + lat + ",\"receiverLon\":" + lon + ",\"frames\":[");
		for(String frame : frames)
		{
			// Each frame becomes [0.0, frequency, hex]; more than 28 hex digits (14 bytes) selects
			// 978.
			json.append(frame == frames[0] ? "\n[" : ",\n[").append("0.0,").append(frame.length() > 28 ? 978 : 1090).append(",\"").append(frame).append("\"]");
		}
		assertTrue(activity.nativeStartPlayback(json + "\n]}"));
		// 100 ms for playback to take the frames, then one tick hands them to the model.
		run(100);
		tick();
	}

	private void serve(String ipAddress, int port, List<String> messages) throws Exception
	{
		server = new RtlTcpServer(ipAddress, port, messages);
		server.start();
		type(R.id.editText_ipAddress, ipAddress);
		// Typed after the server starts, so the next action_start uses this server.
		type(R.id.editText_port, port);
	}

	private void type(int id, Object text)
	{
		((EditText)activity.findViewById(id)).setText(String.valueOf(text));
	}

	private void menu(int id)
	{
		activity.onOptionsItemSelected(new RoboMenuItem(id));
	}

	private String text(int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private String message()
	{
		// Idles first so a dialog posted to the main looper exists before it is read; throws if no
		// dialog was ever shown.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView)ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private Map<Integer, Aircraft> planes()
	{
		// Keyed by address in ascending order; an address that occurs twice keeps the later
		// aircraft.
		Map<Integer, Aircraft> planes = new TreeMap<Integer, Aircraft>();
		for(Aircraft aircraft : model.getSortedAircraft(Model.SortType.ICAO_ADDRESS, false))
		{
			planes.put(aircraft.getICAOAddress(), aircraft);
		}
		return planes;
	}

	private int listCount()
	{
		return ((ListView)activity.findViewById(R.id.listView_aircraft)).getAdapter().getCount();
	}

	/**
	 * RMS of the 16-bit samples the audio output receives during the next second.
	 */
	private double rms(File output) throws Exception
	{
		// & ~1L rounds down to an even byte count, so the read starts and ends on whole 16-bit
		// samples.
		long start = output.length() & ~1L;
		run(1000);
		long end = output.length() & ~1L;
		// More than 10,000 bytes, i.e. 5,000 samples, must arrive within the second.
		assertTrue("audio written", end - start > 10000);
		byte[] b = new byte[(int)(end - start)];
		try(RandomAccessFile file = new RandomAccessFile(output, "r"))
		{
			file.seek(start);
			file.readFully(b);
		}
		double sum = 0;
		for(int i = 0; i < b.length; i += 2)
		{
			// Little-endian: the low byte is masked to 0..255 and the high byte keeps its sign,
			// e.g. bytes 0x00, 0xFF give -256.
			double s = (short)((b[i] & 255) | b[i + 1] << 8);
			sum += s * s;
		}
		// Divides by the sample count, which the check above keeps above 5,000.
		return Math.sqrt(sum / (b.length / 2));
	}
}
