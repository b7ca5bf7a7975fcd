/*
 * Robolectric tests that drive MainActivity through its tabs, menus, dialogs, permissions, compass
 * sensor and purchase flow, then check views and the Model. The helpers read private MainActivity
 * fields by reflection (model, timerCounter, aircraftOverlays), wait for timer ticks with tick,
 * set and read widgets by their type, and open the floating buttons' popup menus. Each test begins
 * with start; an end followed by start inside a test restarts the activity, so the test can check
 * what was kept. The @After run of end destroys every activity left alive and resets the store
 * fake.
 */
package me.dravino.adsbradar;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.hardware.*;
import android.location.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.PlayStore;
import com.google.android.material.tabs.TabLayout;

import org.junit.*;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	/**
	 * One denied result for each of the two permissions the activity requests.
	 */
	private static final int[] DENIED = {PERMISSION_DENIED, PERMISSION_DENIED};
	private final List<ActivityController<?>> live = new ArrayList<>();
	private MainActivity a;

	@After
	public void end()
	{
		// Every controller started in the test is destroyed, HelpActivity included, so sensors and
		// location listeners do not outlive their test.
		for(ActivityController<?> c : live)
		{
			c.pause().stop().destroy();
		}
		// Clearing the list lets a test call end itself to restart; the @After call then handles
		// only activities started afterwards.
		live.clear();
		// Clears the fake store's purchases, so a purchase in one test cannot remove adverts in
		// the next.
		PlayStore.reset();
	}

	@Test
	public void startTabsAdvertDisclaimerAnd978Warning() throws Exception
	{
		start();
		assertTrue(message().startsWith("IMPORTANT: PLEASE READ DISCLAIMER"));
		assertEquals(View.VISIBLE, view(R.id.layout_adverts).getVisibility());
		assertEquals("Advert", get(R.id.adView));
		int[] panels = {R.id.scrollView_setup, R.id.layout_radar, R.id.layout_map, R.id.layout_aircraft, R.id.scrollView_json};
		// Visits every tab and returns to the first; each time only the selected tab's panel is
		// VISIBLE and every other is GONE.
		for(int i : new int[]{0, 1, 2, 3, 4, 0})
		{
			tab(i);
			for(int j = 0; j < panels.length; j++)
			{
				assertEquals(i == j ? View.VISIBLE : View.GONE, view(panels[j]).getVisibility());
			}
		}
		// Opening help ends the disclaimer, so after the restart the first dialog is the 978 MHz
		// warning for the frequency chosen here.
		item(R.id.action_help);
		set(R.id.spinner_frequency, 1);
		end();
		start();
		assertTrue(message().startsWith("Warning: 978 MHz is selected."));
	}

	@Test
	public void setupSettingsComeBack() throws Exception
	{
		int[] ids = {R.id.editText_ipAddress, R.id.editText_port, R.id.spinner_frequency, R.id.seekBar_manualTunerGain, R.id.switch_tunerAGC, R.id.switch_audio, R.id.seekBar_volume,
				R.id.switch_purge, R.id.spinner_maxDataAge, R.id.switch_gps, R.id.switch_altitudeRangeEnabled, R.id.spinner_minAltitude, R.id.spinner_maxAltitude};
		// Paired by index with ids: spinner positions and seek bar progress are Integers, switches
		// Booleans and text fields Strings, matching what set and get handle.
		Object[] values = {"192.168.1.20", "70000", 1, 37, true, false, 25, false, 3, false, true, 2, 5};
		start();
		set(R.id.editText_port, "abc");
		// A port that is not a number reaches the model as 0.
		assertEquals(0, model().getPort());
		for(int i = 0; i < ids.length; i++) set(ids[i], values[i]);
		end();
		start();
		// "70000" comes back as "65535" after the restart, so the port is capped there.
		values[1] = "65535";
		for(int i = 0; i < ids.length; i++) assertEquals(values[i], get(ids[i]));
		// Disabled because the AGC switch was turned on in the values above.
		assertFalse(view(R.id.seekBar_manualTunerGain).isEnabled());
	}

	@Test
	public void frequencyCorrectionDialog() throws Exception
	{
		start();
		// Text typed, correction shown, message shown.
		String[][] cases = {{"50", "+50 ppm", ""}, {"200", "+50 ppm", "Invalid frequency correction."}, {"-100", "-100 ppm", ""},
				{"-101", "-100 ppm", "Invalid frequency correction."}, {"100", "+100 ppm", ""}, {"", "+100 ppm", ""}};
		for(String[] c : cases)
		{
			// When the latest dialog is still the correction dialog, no message was raised and ""
			// is expected; otherwise the new dialog's text is compared. Out-of-range input such as
			// 200 keeps the previous correction, and empty text changes nothing.
			assertEquals(c[2], correct(c[0]) == ShadowDialog.getLatestDialog() ? "" : message());
			assertEquals(c[1], get(R.id.textView_frequencyCorrection));
		}
	}

	@Test
	public void radarMenuAndPicture() throws Exception
	{
		start();
		RadarView radar = view(R.id.radarView);
		// Taken before the menu changes, while range rings are still on.
		Bitmap withRings = draw(radar);
		int[] items = {R.id.action_range_5_nm_per_range_ring, R.id.action_range_rings, R.id.action_label_position_se, R.id.action_north_up_on_radar};
		for(int item : items)
		{
			menu(R.id.fab_radar, item);
		}
		// Rings on gives well over 100 green pixels; with rings toggled off there are none.
		assertTrue(green(withRings) > 100);
		assertEquals(0L, green(draw(radar)));
		Menu menu = menu(R.id.fab_radar, 0);
		for(int i = 0; i < items.length; i++)
		{
			// Items at even positions (5 nm rings, label south-east) end up checked; the two
			// toggles at odd positions were switched off.
			assertEquals(i % 2 == 0, menu.findItem(items[i]).isChecked());
		}
	}

	@Test
	public void mapMenuRoutesScalingNorthUpReset() throws Exception
	{
		start();
		Model m = model();
		tab(2);
		MapView map = view(R.id.mapView);
		m.getAircraft(0x4840D6).setLatLon(51.5, -0.5);
		tick(20);
		// Overlays are keyed by ICAO address; this one exists because tick(20) ran the map refresh
		// after the position was set.
		Polyline route = ((Map<Integer, AircraftOverlay>)field("aircraftOverlays", null)).get(0x4840D6).getRoute();
		assertTrue(route.isVisible());
		// With routes limited to the selected aircraft, this unselected one loses its route until
		// it is selected.
		menu(R.id.fab_map, R.id.action_routes_selected_aircraft);
		tick(20);
		assertFalse(route.isVisible());
		m.setSelectedICAOAddress(0x4840D6);
		tick(20);
		assertTrue(route.isVisible());
		menu(R.id.fab_map, R.id.action_routes_off);
		tick(20);
		assertFalse(route.isVisible());
		menu(R.id.fab_map, R.id.action_map_tile_dpi_scaling);
		assertFalse(map.isTilesScaledToDpi());
		m.setCompassBearing(30);
		menu(R.id.fab_map, R.id.action_north_up_on_map);
		// With north-up off, the map turns to minus the compass bearing: 30 gives -30.
		assertEquals(-30.0f, map.getMapOrientation(), 0.01f);
		Menu menu = menu(R.id.fab_map, 0);
		assertTrue(menu.findItem(R.id.action_routes_off).isChecked());
		assertFalse(menu.findItem(R.id.action_map_tile_dpi_scaling).isChecked());
		assertFalse(menu.findItem(R.id.action_north_up_on_map).isChecked());
		map.getController().setZoom(3.0);
		menu(R.id.fab_map, R.id.action_reset_map);
		// Reset returns the zoom to 9 from the 3 set just before.
		assertEquals(9.0, map.getZoomLevelDouble(), 0.01);
	}

	@Test
	public void aircraftListSortAndSelection() throws Exception
	{
		start();
		Model m = model();
		// A..D (ICAO 1..4): callsign, category, latitude (receiver at 0, 0), speed, altitude, ages.
		Object[][] rows = {{"ZZZ", "A3", 1.0, 100, 30000, 5, 3}, {"AAA", "C1", 0.5, 300, 20000, 2, 9}, {"MMM", "A1", 2.0, 200, 10000, 8, 1}, {null, null, 3.0, 0, 0, 0, 2}};
		for(int i = 0; i < 4; i++)
		{
			Object[] r = rows[i];
			Aircraft p = m.getAircraft(i + 1);
			p.setCallsign((String)r[0]);
			p.setWakeVortexCategory((String)r[1]);
			p.setLatLon((Double)r[2], 0.0);
			// Types: 2 ground speed, barometric; 0 undefined.
			p.setSpeed((Integer)r[3], i < 3 ? 2 : 0);
			p.setAltitude((Integer)r[4], i < 3 ? 2 : 0);
			p.setAge((Integer)r[5]);
			p.setLatLonAge((Integer)r[6]);
		}
		int[] items = {R.id.action_sort_type_icao_address, R.id.action_sort_type_callsign, R.id.action_sort_type_wake_vortex_category, R.id.action_sort_type_range,
				R.id.action_sort_type_speed, R.id.action_sort_type_altitude, R.id.action_sort_type_age_of_data, R.id.action_sort_type_age_of_lat_lon};
		// Each order follows the rows above, with D last wherever its value is missing: speed A
		// 100, C 200, B 300 gives "ACBD", and age D 0, B 2, A 5, C 8 gives "DBAC".
		String[] orders = {"ABCD", "BCAD", "CABD", "BACD", "ACBD", "CBAD", "DBAC", "CDAB"};
		tab(3);
		ListView list = view(R.id.listView_aircraft);
		for(int i = 0; i < items.length; i++)
		{
			menu(R.id.fab_aircraft, items[i]);
			tick(20);
			assertEquals(orders[i], order(list));
			assertTrue(menu(R.id.fab_aircraft, 0).findItem(items[i]).isChecked());
		}
		menu(R.id.fab_aircraft, R.id.action_sort_type_callsign);
		menu(R.id.fab_aircraft, R.id.action_reverse_sort);
		tick(20);
		// Reversed, but D (no callsign) stays at the end.
		assertEquals("ACBD", order(list));
		assertTrue(menu(R.id.fab_aircraft, 0).findItem(R.id.action_reverse_sort).isChecked());
		// Row 1 is C in the reversed order: 10000 ft, 200 kt ground speed, and 2 degrees of
		// latitude due north, which is 120.1 nm at bearing 000, with age 8.
		assertEquals("10000 ft   200 kt GS   120.1 nm 000°   8 s", ((TextView)list.getAdapter().getView(1, null, list).findViewById(R.id.textView_aircraftDetails)).getText().toString());
		list.performItemClick(null, 1, 0);
		// Clicking row 1 selects C (address 3); a second click clears the selection back to 0.
		assertEquals(3, m.getSelectedICAOAddress());
		assertNotEquals(Color.TRANSPARENT, background(list, 1));
		list.performItemClick(null, 1, 0);
		assertEquals(0, m.getSelectedICAOAddress());
		assertEquals(Color.TRANSPARENT, background(list, 1));
	}

	@Test
	public void helpPageEndsDisclaimer() throws Exception
	{
		start();
		item(R.id.action_help);
		assertEquals(HelpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		end();
		// Counts the dialogs before the restart; no new one after start shows that the disclaimer
		// no longer appears once help was opened.
		int shown = ShadowDialog.getShownDialogs().size();
		start();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup();
		live.add(help);
		assertTrue(((TextView)help.get().findViewById(R.id.textView_help)).getText().toString().contains("DISCLAIMER\n\nThis app is for entertainment and education only."));
	}

	@Test
	public void purchaseRemovesAdverts() throws Exception
	{
		start();
		item(R.id.action_remove_adverts);
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("Price: \u00a31.99", message());
		// Confirming before the store holds any purchase leaves the same dialog on top and the
		// adverts shown.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(100);
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertEquals(View.VISIBLE, view(R.id.layout_adverts).getVisibility());
		assertTrue(removeAdvertsShown());
		// The fake store reports a purchase of the package name plus ".noadverts"; tick(100) lets
		// the timer step that queries purchases run.
		PlayStore.addPurchase(a.getPackageName() + ".noadverts");
		tick(100);
		assertEquals(View.GONE, view(R.id.layout_adverts).getVisibility());
		assertFalse(removeAdvertsShown());
		// Grace period: none found, adverts stay off, even after a restart.
		PlayStore.reset();
		tick(200);
		end();
		start();
		assertEquals(View.GONE, view(R.id.layout_adverts).getVisibility());
	}

	@Test
	public void noProductDetailsYet()
	{
		// Only create is run, so no product details have arrived, and the remove adverts item
		// answers with a message instead of a price.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		live.add(controller);
		a = controller.get();
		item(R.id.action_remove_adverts);
		assertEquals("No product details.", message());
	}

	@Test
	public void storeLinksOpenStorePages() throws Exception
	{
		start();
		int[] items = {R.id.action_sdr_driver_app, R.id.action_rate_app, R.id.action_fm_radio_app, R.id.action_airband_radio_app, R.id.action_ham_fm_radio_app};
		String[] ids = {"marto.rtl_tcp_andro", "me.dravino.adsbradar", "me.dravino.fmradio", "me.dravino.airbandradio", "me.dravino.hamfmradio"};
		for(int i = 0; i < items.length; i++)
		{
			item(items[i]);
			Intent intent = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("market://details?id=" + ids[i], intent.getDataString());
		}
	}

	@Test
	public void gpsSetsReceiverPosition() throws Exception
	{
		// Granting location before start avoids the permission request, so the GPS fix is used at
		// once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		start();
		Location location = new Location("gps");
		location.setLatitude(51.47);
		location.setLongitude(-0.4543);
		shadowOf((LocationManager)a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		tick(100);
		// Four decimals with hemisphere letters; the longitude is padded to three whole digits, so
		// -0.4543 shows as 000.4543°W.
		assertEquals("51.4700°N   000.4543°W", get(R.id.textView_receiverLatLon));
	}

	@Test
	public void permissionRefusals() throws Exception
	{
		start();
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		// Request code 1 comes at start for GPS; opening the map tab asks again with code 2.
		assertEquals(1, request.requestCode);
		a.onRequestPermissionsResult(1, request.requestedPermissions, DENIED);
		assertTrue(message().startsWith("To enable GPS you must grant permission"));
		// A refusal turns the GPS switch off.
		assertEquals(false, get(R.id.switch_gps));
		tab(2);
		request = shadowOf(a).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		a.onRequestPermissionsResult(2, request.requestedPermissions, DENIED);
		assertEquals("To show map you must grant permission to access this device's precise location.", message());
	}

	@Test
	public void compassTurnsRadarAndMap() throws Exception
	{
		start();
		SensorManager sensorManager = (SensorManager)a.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		// The sensor is added after start; turning north-up off on radar and map below lets the
		// heading turn both.
		shadowOf(sensorManager).addSensor(sensor);
		menu(R.id.fab_radar, R.id.action_north_up_on_radar);
		menu(R.id.fab_map, R.id.action_north_up_on_map);
		RadarView radar = view(R.id.radarView);
		Bitmap before = draw(radar);
		// Turned -90 degrees about the vertical: facing east.
		float h = (float)Math.sqrt(0.5);
		// Values are the quaternion x, y, z, w: a -90 degree turn about the vertical, which the
		// compass turns into a bearing of 90.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{0.0f, 0.0f, -h, h}).build());
		assertEquals(90, model().getCompassBearing());
		assertEquals(-90.0f, ((MapView)view(R.id.mapView)).getMapOrientation(), 0.01f);
		assertFalse(before.sameAs(draw(radar)));
		end();
		// After end, no sensor listener is left registered.
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
	}

	@Test
	public void altitudeLimitsStayOrdered() throws Exception
	{
		start();
		set(R.id.spinner_maxAltitude, 5);
		set(R.id.spinner_minAltitude, 10);
		// Choosing a minimum above the maximum pushes the maximum up to the same position; that
		// last position means no upper limit, stored as Integer.MAX_VALUE.
		assertEquals(10, get(R.id.spinner_maxAltitude));
		assertEquals(Integer.MAX_VALUE, model().getMaxAltitude());
		set(R.id.spinner_maxAltitude, 0);
		// Lowering the maximum below the minimum pulls the minimum down with it.
		assertEquals(0, get(R.id.spinner_minAltitude));
		assertEquals(0, model().getMinAltitude());
	}

	private void start() throws Exception
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		live.add(controller);
		a = controller.get();
		// Waits for the first timer tick, so the model and views are filled before the test
		// begins.
		tick(0);
	}

	private static void run(long ms) throws InterruptedException
	{
		// Sleeping lets real time pass for the timer, then the main looper is drained so posted
		// work runs.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Object field(String name, Integer value) throws Exception
	{
		Field field = MainActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		// Only Integer values can be written; null means read only.
		if(value != null) field.set(a, value);
		return field.get(a);
	}

	// Waits for a tick to run the timer's steps due at this count.
	private void tick(int counter) throws Exception
	{
		// Forcing the counter makes the steps due at that count run on the next tick. Polling
		// stops once the activity moves the counter on, or after 100 polls of about 20 ms, with no
		// failure.
		field("timerCounter", counter);
		for(int i = 0; i < 100 && counter == (Integer)field("timerCounter", null); i++) run(20);
	}

	private Model model() throws Exception
	{
		return (Model)field("model", null);
	}

	private <T extends View> T view(int id)
	{
		return a.findViewById(id);
	}

	private void set(int id, Object value)
	{
		View v = view(id);
		// The order matters: a CompoundButton is also a TextView and a SeekBar is a ProgressBar,
		// so the more specific types must be tested before the TextView fallback.
		if(v instanceof Spinner) ((Spinner)v).setSelection((Integer)value);
		else if(v instanceof CompoundButton) ((CompoundButton)v).setChecked((Boolean)value);
		else if(v instanceof ProgressBar) ((ProgressBar)v).setProgress((Integer)value);
		else ((TextView)v).setText((String)value);
		// Drains the main looper so listeners have updated the model before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Object get(int id)
	{
		View v = view(id);
		if(v instanceof Spinner) return ((Spinner)v).getSelectedItemPosition();
		if(v instanceof CompoundButton) return ((CompoundButton)v).isChecked();
		if(v instanceof ProgressBar) return ((ProgressBar)v).getProgress();
		return ((TextView)v).getText().toString();
	}

	private static String message()
	{
		return ((TextView)ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private void tab(int position)
	{
		((TabLayout)view(R.id.tabLayout)).getTabAt(position).select();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Menu menu(int fab, int item)
	{
		// Clicking the floating button opens its popup; item 0 only opens it, so its menu's
		// checked states can be read.
		view(fab).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		if(item != 0)
		{
			// The listener must report the item as handled.
			assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item)));
		}
		return popup.getMenu();
	}

	private void item(int id)
	{
		a.onOptionsItemSelected(new RoboMenuItem(id));
	}

	private AlertDialog correct(String text) throws Exception
	{
		item(R.id.action_frequency_correction);
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		((TextView)((ViewGroup)dialog.findViewById(R.id.custom)).getChildAt(0)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Gives the dialog's button handling time to run, and to show any message, before the
		// caller checks.
		run(50);
		return dialog;
	}

	private boolean removeAdvertsShown()
	{
		// A fresh menu passed through the activity's own create and prepare calls shows the item's
		// current visibility.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.action_remove_adverts).isVisible();
	}

	private static Bitmap draw(View view)
	{
		// Laid out to 300 by 300, because the view has no size of its own here and onDraw needs
		// one.
		view.layout(0, 0, 300, 300);
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	// Only range rings and their labels are green.
	private static long green(Bitmap bitmap)
	{
		int[] pixels = new int[300 * 300];
		bitmap.getPixels(pixels, 0, 300, 0, 0, 300, 300);
		// A pixel counts when green beats red by 40 and blue by 20: the ring colour (0, 130, 60)
		// and label colour (0, 170, 80) pass, while yellow (255, 255, 0), cyan and the background
		// do not.
		return Arrays.stream(pixels).filter(c -> Color.green(c) > Color.red(c) + 40 && Color.green(c) > Color.blue(c) + 20).count();
	}

	private static String order(ListView list)
	{
		String order = "";
		for(int i = 0; i < list.getCount(); i++)
		{
			int address = ((Aircraft)list.getItemAtPosition(i)).getICAOAddress();
			// Only addresses 1 to 4 count, mapped to A to D; any other aircraft in the list is
			// ignored.
			if(address <= 4) order += (char)('A' + address - 1);
		}
		return order;
	}

	private static int background(ListView list, int position)
	{
		// The row's background is a ColorDrawable, since the adapter sets it with
		// setBackgroundColor.
		return ((ColorDrawable)list.getAdapter().getView(position, null, list).getBackground()).getColor();
	}
}
