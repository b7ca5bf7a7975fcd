/*
 * Main screen of an ADS-B receiver app. It shows five tab panels: setup, radar, map, aircraft list
 * and raw JSON. Setup controls write into a Model, and the Model's change callbacks implemented
 * here push values back into the widgets and into a native decoder reached through the native
 * methods at the end. A 100 ms timer, created in onResume and cancelled in onPause, drives polling
 * of native data, redraws, location requests and billing checks at different multiples of its
 * tick. Settings are loaded from default SharedPreferences in onCreate and saved in onPause, and a
 * one-time in-app purchase decides whether the advert layout is shown.
 */
package me.dravino.adsbradar;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;

public class MainActivity extends AppCompatActivity implements ModelWatcher {

    /**
     * Seven days in milliseconds: 1000 × 60 × 60 × 24 × 7 = 604,800,000, which still fits in an
     * int. When a purchase query finds no matching purchase, handlePurchases clears the no-adverts
     * flag only once more than this has passed since the model last recorded setting it.
     */
    private static final long IAP_GRACE_PERIOD_MS = 1000 * 60 * 60 * 24 * 7;
    /**
     * Request code for the external driver activity started with startActivityForResult;
     * onActivityResult ignores results carrying any other code.
     */
    private static final int ACTIVITY_REQUEST_CODE = 0;
    /**
     * Both permission request codes are handled in onRequestPermissionsResult: success on the GPS
     * code creates the location client, while the map code only reports a refusal.
     */
    private static final int GPS_PERMISSIONS_REQUEST_CODE = 1;
    private static final int MAP_PERMISSIONS_REQUEST_CODE = 2;
    /**
     * Receiver and selection markers are drawn half transparent so aircraft and tiles under them
     * stay visible.
     */
    private static final float RECEIVER_MARKER_ALPHA = 0.5f;
    private static final float SELECTION_MARKER_ALPHA = 0.5f;

    /**
     * Started in onResume when at least one of radar and map is not north-up, toggled by the two
     * north-up callbacks, and stopped in onPause.
     */
    private Compass compass;
    private AdView adView;
    /**
     * Holds settings and aircraft; this activity, as the ModelWatcher, is passed to its
     * constructor, and the *Changed methods below mirror its values into widgets and the native
     * side.
     */
    private Model model;
    /**
     * Null while GPS is off; the timer asks for a position only when this is set, so
     * gpsEnabledChanged assigning null stops receiver position updates.
     */
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Created lazily on the first receiver position other than 0,0 and moved on later updates;
     * resetMap centres on it when it exists.
     */
    private Marker receiverMarker;
    /**
     * One ring marker, added hidden in onCreate, that updateAircraftMarkers and the click handlers
     * place on the selected aircraft's marker.
     */
    private Marker selectionMarker;
    /**
     * Map overlays keyed by ICAO address; entries are created in updateAircraftMarkers once an
     * aircraft has a valid position and removed in aircraftDeleted.
     */
    private Map<Integer, AircraftOverlay> aircraftOverlays = new HashMap<Integer, AircraftOverlay>();
    private BillingClient billingClient;
    /**
     * True after billing setup reports OK, false after a disconnect; each 10 s tick reconnects
     * while it is false and otherwise re-queries purchases.
     */
    boolean billingClientConnected;
    /**
     * Details of the product whose id is the package name plus ".noadverts"; null until the first
     * successful query, so until then the remove-adverts item shows a message and handlePurchases
     * matches no purchase.
     */
    private ProductDetails noAdvertsProductDetails;
    private AircraftArrayAdapter aircraftArrayAdapter;
    /**
     * Recreated on every resume and cancelled on pause so ticks run only while the activity is in
     * the foreground.
     */
    private Timer timer;
    /**
     * Counts 100 ms ticks on the UI thread; work runs when it is a multiple of 10 (1 s), 20 (2 s),
     * 50 (5 s), 100 (10 s) or 300 (30 s), and tick 0 matches them all. It is not reset on resume,
     * so the schedule continues from where it stopped.
     */
    private int timerCounter;
    /**
     * Raised after start, stop or playback so the timer requests a position every tick and the map
     * is zoomed and centred; resetMap lowers it again.
     */
    private boolean resetMapRequested;
    private boolean recordingEnabled;
    private int recordingEnabledCounter;

    static {
        // Runs once when the class is initialised, binding the native methods declared at the end
        // before onCreate can call any of them.
        System.loadLibrary("native-lib");
    }

    /**
     * Builds the whole UI and its listeners in one pass. The model is loaded before any listener
     * is attached, and the billing client is built here but connected later by the timer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Limits ads to the general-audience rating before the SDK starts; the completion callback
        // is empty, so the banner request below does not wait for initialisation.
        RequestConfiguration requestConfiguration = MobileAds.getRequestConfiguration().toBuilder().setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G).build();
        MobileAds.setRequestConfiguration(requestConfiguration);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // The banner is requested on every create; whether it is seen is decided by
        // noAdvertsPurchasedChanged hiding its enclosing layout.
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        compass = new Compass(sensorManager);

        // Settings restored here are written back by model.save in onPause; the compass gets the
        // model only after loading so it starts from the saved state.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        model = new Model(this);
        model.load(sharedPreferences);
        compass.setModel(model);

        // Pending one-time purchases must be enabled for the client to build. Purchases from
        // launchBillingFlow arrive in this listener and, when the result is OK, take the same
        // handlePurchases path as the periodic query.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
        billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    handlePurchases(purchases);
                }
            }
        }).enablePendingPurchases(pendingPurchasesParams).build();

        // Tab positions 0–4 map to setup, radar, map, aircraft and JSON panels; selecting shows a
        // panel and unselecting hides it, so one panel is visible at a time. The timer also tests
        // position 4 to decide whether to fill the JSON text.
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
            @Override
            public void onTabSelected(TabLayout.Tab tab){

                switch(tab.getPosition())
                {
                default:
                    break;
                case 0:
                    findViewById(R.id.scrollView_setup).setVisibility(View.VISIBLE);
                    break;
                case 1:
                    findViewById(R.id.layout_radar).setVisibility(View.VISIBLE);
                    break;
                case 2:
                    findViewById(R.id.layout_map).setVisibility(View.VISIBLE);
                    // Below API 33 the map tab also asks for external storage write permission;
                    // from API 33 only the two location permissions are requested. The request is
                    // made again every time the map tab is selected while any of them is not
                    // granted.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                    {
                        if(ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        {
                            MainActivity.this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MAP_PERMISSIONS_REQUEST_CODE);
                        }
                    }
                    else
                    {
                        if(ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        {
                            MainActivity.this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, MAP_PERMISSIONS_REQUEST_CODE);
                        }
                    }
                    break;
                case 3:
                    findViewById(R.id.layout_aircraft).setVisibility(View.VISIBLE);
                    break;
                case 4:
                    findViewById(R.id.scrollView_json).setVisibility(View.VISIBLE);
                    break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
                switch(tab.getPosition())
                {
                default:
                    break;
                case 0:
                    findViewById(R.id.scrollView_setup).setVisibility(View.GONE);
                    break;
                case 1:
                    findViewById(R.id.layout_radar).setVisibility(View.GONE);
                    break;
                case 2:
                    findViewById(R.id.layout_map).setVisibility(View.GONE);
                    break;
                case 3:
                    findViewById(R.id.layout_aircraft).setVisibility(View.GONE);
                    break;
                case 4:
                    findViewById(R.id.scrollView_json).setVisibility(View.GONE);
                    break;
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }
        });
        // Tab listeners fire only on changes, so the starting visibility of all five panels is set
        // here from the tab selected at creation.
        findViewById(R.id.scrollView_setup).setVisibility(tabLayout.getSelectedTabPosition() == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_radar).setVisibility(tabLayout.getSelectedTabPosition() == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_map).setVisibility(tabLayout.getSelectedTabPosition() == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_aircraft).setVisibility(tabLayout.getSelectedTabPosition() == 3 ? View.VISIBLE : View.GONE);
        findViewById(R.id.scrollView_json).setVisibility(tabLayout.getSelectedTabPosition() == 4 ? View.VISIBLE : View.GONE);

        ((EditText)findViewById(R.id.editText_ipAddress)).addTextChangedListener(new TextWatcher(){

            public void afterTextChanged(Editable s)
            {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Every keystroke is stored, including half-typed addresses; the address is
                // validated only when Start is pressed, in ipAddressValid.
                model.setIPAddress(s.toString());
            }
        });

        ((EditText)findViewById(R.id.editText_port)).addTextChangedListener(new TextWatcher(){

            public void afterTextChanged(Editable s)
            {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                try
                {
                    model.setPort(Integer.valueOf(s.toString()));
                }
                catch(NumberFormatException e)
                {
                    model.setPort(0);
                }
            }
        });

        ((ProgressBar)findViewById(R.id.progressBar_samplesConsumed)).setMax(100);

        ((ProgressBar)findViewById(R.id.progressBar_maxOutput)).setMax(100);

        ((Spinner)findViewById(R.id.spinner_frequency)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 selects 1090 MHz and position 1 selects 978 MHz;
                // tunedFrequencyChanged holds the reverse mapping, so both must follow the
                // spinner's entry order.
                switch(position)
                {
                default:
                    break;
                case 0:
                    model.setTunedFrequency(1090000000);
                    break;
                case 1:
                    model.setTunedFrequency(978000000);
                    break;
                }
                // Hides the soft keyboard and drops focus so the address and port fields stop
                // editing once another control is used.
                removeKeyboardAndFocus();
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        ((Switch)findViewById(R.id.switch_tunerAGC)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                model.setTunerAGCEnabled(isChecked);
                removeKeyboardAndFocus();
            }
        });

        ((SeekBar)findViewById(R.id.seekBar_manualTunerGain)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                   // Progress divided by max gives a fraction from 0 to 1: with max 100 and
                   // progress 25 the gain is 0.25. manualTunerGainChanged reverses this with
                   // round(max × gain).
                   model.setManualTunerGain((float)progress / seekBar.getMax());
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
                removeKeyboardAndFocus();
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        ((Switch)findViewById(R.id.switch_audio)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                model.setAudioEnabled(isChecked);
                removeKeyboardAndFocus();
            }
        });

        ((SeekBar)findViewById(R.id.seekBar_volume)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same fraction mapping as the gain slider: progress 60 of 100 stores a volume of
                // 0.6.
                model.setVolume((float)progress / seekBar.getMax());
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
                removeKeyboardAndFocus();
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        ((Switch)findViewById(R.id.switch_purge)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                model.setPurgeEnabled(isChecked);
                removeKeyboardAndFocus();
            }
        });

        ((Spinner)findViewById(R.id.spinner_maxDataAge)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Positions 0–4 store 10, 60, 300, 600 and 900; maxDataAgeChanged holds the
                // reverse table and must be kept in step with it.
                switch(position)
                {
                default:
                    break;
                case 0:
                    model.setMaxDataAge(10);
                    break;
                case 1:
                    model.setMaxDataAge(60);
                    break;
                case 2:
                    model.setMaxDataAge(300);
                    break;
                case 3:
                    model.setMaxDataAge(600);
                    break;
                case 4:
                    model.setMaxDataAge(900);
                    break;
                }
                removeKeyboardAndFocus();
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        ((Switch)findViewById(R.id.switch_gps)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                model.setGPSEnabled(isChecked);
                removeKeyboardAndFocus();
            }
        });

        ((Switch)findViewById(R.id.switch_altitudeRangeEnabled)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                model.setAltitudeRangeEnabled(isChecked);
                removeKeyboardAndFocus();
            }
        });

        ((Spinner)findViewById(R.id.spinner_minAltitude)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Minimum altitude is position × 5000, from 0 at position 0 to 50000 at position
                // 10; minAltitudeChanged maps the values back to positions.
                switch(position)
                {
                    default:
                        break;
                    case 0:
                        model.setMinAltitude(0);
                        break;
                    case 1:
                        model.setMinAltitude(5000);
                        break;
                    case 2:
                        model.setMinAltitude(10000);
                        break;
                    case 3:
                        model.setMinAltitude(15000);
                        break;
                    case 4:
                        model.setMinAltitude(20000);
                        break;
                    case 5:
                        model.setMinAltitude(25000);
                        break;
                    case 6:
                        model.setMinAltitude(30000);
                        break;
                    case 7:
                        model.setMinAltitude(35000);
                        break;
                    case 8:
                        model.setMinAltitude(40000);
                        break;
                    case 9:
                        model.setMinAltitude(45000);
                        break;
                    case 10:
                        model.setMinAltitude(50000);
                        break;
                }
                removeKeyboardAndFocus();
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        ((Spinner)findViewById(R.id.spinner_maxAltitude)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Maximum altitude is (position + 1) × 5000 up to 50000 at position 9, and
                // position 10 stores Integer.MAX_VALUE rather than a round figure;
                // maxAltitudeChanged has the matching case.
                switch(position)
                {
                default:
                    break;
                case 0:
                    model.setMaxAltitude(5000);
                    break;
                case 1:
                    model.setMaxAltitude(10000);
                    break;
                case 2:
                    model.setMaxAltitude(15000);
                    break;
                case 3:
                    model.setMaxAltitude(20000);
                    break;
                case 4:
                    model.setMaxAltitude(25000);
                    break;
                case 5:
                    model.setMaxAltitude(30000);
                    break;
                case 6:
                    model.setMaxAltitude(35000);
                    break;
                case 7:
                    model.setMaxAltitude(40000);
                    break;
                case 8:
                    model.setMaxAltitude(45000);
                    break;
                case 9:
                    model.setMaxAltitude(50000);
                    break;
                case 10:
                    model.setMaxAltitude(Integer.MAX_VALUE);
                    break;
                }
                removeKeyboardAndFocus();
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        ((RadarView)findViewById(R.id.radarView)).setModel(model);

        // A new popup is built on each tap, so its check marks are set from the model as it is
        // when opened.
        FloatingActionButton fabRadar = findViewById(R.id.fab_radar);
        fabRadar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View anchor)
            {
                PopupMenu popupMenu = new PopupMenu(MainActivity.this, anchor);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        int itemId = menuItem.getItemId();
                        // Each item stores one value and returns true to consume the click.
                        // Separations are nautical miles per ring, matching the item names, and
                        // toggle items flip the model value instead of reading the item's checked
                        // state.
                        if(itemId == R.id.action_range_0_1_nm_per_range_ring)
                        {
                            model.setRangeRingSeparation(0.1f);
                            return true;
                        }
                        if(itemId == R.id.action_range_0_2_nm_per_range_ring)
                        {
                            model.setRangeRingSeparation(0.2f);
                            return true;
                        }
                        if(itemId == R.id.action_range_0_5_nm_per_range_ring)
                        {
                            model.setRangeRingSeparation(0.5f);
                            return true;
                        }
                        if(itemId == R.id.action_range_1_nm_per_range_ring)
                        {
                            model.setRangeRingSeparation(1.0f);
                            return true;
                        }
                        if(itemId == R.id.action_range_2_nm_per_range_ring)
                        {
                            model.setRangeRingSeparation(2.0f);
                            return true;
                        }
                        if(itemId == R.id.action_range_5_nm_per_range_ring)
                        {
                            model.setRangeRingSeparation(5.0f);
                            return true;
                        }
                        if(itemId == R.id.action_range_10_nm_per_range_ring)
                        {
                            model.setRangeRingSeparation(10.0f);
                            return true;
                        }
                        if(itemId == R.id.action_range_20_nm_per_range_ring)
                        {
                            model.setRangeRingSeparation(20.0f);
                            return true;
                        }
                        if(itemId == R.id.action_range_50_nm_per_range_ring)
                        {
                            model.setRangeRingSeparation(50.0f);
                            return true;
                        }
                        if(itemId == R.id.action_range_100_nm_per_range_ring)
                        {
                            model.setRangeRingSeparation(100.0f);
                            return true;
                        }
                        if(itemId == R.id.action_range_rings)
                        {
                            model.setRangeRingsEnabled(!model.getRangeRingsEnabled());
                            return true;
                        }
                        if(itemId == R.id.action_compass_rose)
                        {
                            model.setCompassRoseEnabled(!model.getCompassRoseEnabled());
                            return true;
                        }
                        if(itemId == R.id.action_radials)
                        {
                            model.setRadialsEnabled(!model.getRadialsEnabled());
                            return true;
                        }
                        if(itemId == R.id.action_labels)
                        {
                            model.setLabelsEnabled(!model.getLabelsEnabled());
                            return true;
                        }
                        if(itemId == R.id.action_label_size_small)
                        {
                            // Label sizes are 0 small, 1 medium, 2 large.
                            model.setLabelSize(0);
                            return true;
                        }
                        if(itemId == R.id.action_label_size_medium)
                        {
                            model.setLabelSize(1);
                            return true;
                        }
                        if(itemId == R.id.action_label_size_large)
                        {
                            model.setLabelSize(2);
                            return true;
                        }
                        if(itemId == R.id.action_label_position_n)
                        {
                            // Label positions run 0–7 clockwise: N, NE, E, SE, S, SW, W, NW.
                            model.setLabelPosition(0);
                            return true;
                        }
                        if(itemId == R.id.action_label_position_ne)
                        {
                            model.setLabelPosition(1);
                            return true;
                        }
                        if(itemId == R.id.action_label_position_e)
                        {
                            model.setLabelPosition(2);
                            return true;
                        }
                        if(itemId == R.id.action_label_position_se)
                        {
                            model.setLabelPosition(3);
                            return true;
                        }
                        if(itemId == R.id.action_label_position_s)
                        {
                            model.setLabelPosition(4);
                            return true;
                        }
                        if(itemId == R.id.action_label_position_sw)
                        {
                            model.setLabelPosition(5);
                            return true;
                        }
                        if(itemId == R.id.action_label_position_w)
                        {
                            model.setLabelPosition(6);
                            return true;
                        }
                        if(itemId == R.id.action_label_position_nw)
                        {
                            model.setLabelPosition(7);
                            return true;
                        }
                        if(itemId == R.id.action_north_up_on_radar)
                        {
                            model.setNorthUpOnRadarEnabled(!model.getNorthUpOnRadarEnabled());
                            return true;
                        }

                        return false;
                    }
                });
                popupMenu.inflate(R.menu.menu_radar);
                // The current separation is matched by exact float comparison; this works because
                // the model was set from the same literals above. A stored value outside the list
                // leaves no range item checked.
                float rangeRingSeparation = model.getRangeRingSeparation();
                if(rangeRingSeparation == 0.1f)
                {
                    popupMenu.getMenu().findItem(R.id.action_range_0_1_nm_per_range_ring).setChecked(true);
                }
                else if(rangeRingSeparation == 0.2f)
                {
                    popupMenu.getMenu().findItem(R.id.action_range_0_2_nm_per_range_ring).setChecked(true);
                }
                else if(rangeRingSeparation == 0.5f)
                {
                    popupMenu.getMenu().findItem(R.id.action_range_0_5_nm_per_range_ring).setChecked(true);
                }
                else if(rangeRingSeparation == 1.0f)
                {
                    popupMenu.getMenu().findItem(R.id.action_range_1_nm_per_range_ring).setChecked(true);
                }
                else if(rangeRingSeparation == 2.0f)
                {
                    popupMenu.getMenu().findItem(R.id.action_range_2_nm_per_range_ring).setChecked(true);
                }
                else if(rangeRingSeparation == 5.0f)
                {
                    popupMenu.getMenu().findItem(R.id.action_range_5_nm_per_range_ring).setChecked(true);
                }
                else if(rangeRingSeparation == 10.0f)
                {
                    popupMenu.getMenu().findItem(R.id.action_range_10_nm_per_range_ring).setChecked(true);
                }
                else if(rangeRingSeparation == 20.0f)
                {
                    popupMenu.getMenu().findItem(R.id.action_range_20_nm_per_range_ring).setChecked(true);
                }
                else if(rangeRingSeparation == 50.0f)
                {
                    popupMenu.getMenu().findItem(R.id.action_range_50_nm_per_range_ring).setChecked(true);
                }
                else if(rangeRingSeparation == 100.0f)
                {
                    popupMenu.getMenu().findItem(R.id.action_range_100_nm_per_range_ring).setChecked(true);
                }
                popupMenu.getMenu().findItem(R.id.action_range_rings).setChecked(model.getRangeRingsEnabled());
                popupMenu.getMenu().findItem(R.id.action_compass_rose).setChecked(model.getCompassRoseEnabled());
                popupMenu.getMenu().findItem(R.id.action_radials).setChecked(model.getRadialsEnabled());
                popupMenu.getMenu().findItem(R.id.action_labels).setChecked(model.getLabelsEnabled());
                // Stored codes outside 0–2 for size or 0–7 for position leave that group
                // unchecked.
                switch(model.getLabelSize())
                {
                    case 0:
                        popupMenu.getMenu().findItem(R.id.action_label_size_small).setChecked(true);
                        break;

                    case 1:
                        popupMenu.getMenu().findItem(R.id.action_label_size_medium).setChecked(true);
                        break;

                    case 2:
                        popupMenu.getMenu().findItem(R.id.action_label_size_large).setChecked(true);
                        break;
                }
                switch(model.getLabelPosition())
                {
                    case 0:
                        popupMenu.getMenu().findItem(R.id.action_label_position_n).setChecked(true);
                        break;

                    case 1:
                        popupMenu.getMenu().findItem(R.id.action_label_position_ne).setChecked(true);
                        break;

                    case 2:
                        popupMenu.getMenu().findItem(R.id.action_label_position_e).setChecked(true);
                        break;

                    case 3:
                        popupMenu.getMenu().findItem(R.id.action_label_position_se).setChecked(true);
                        break;

                    case 4:
                        popupMenu.getMenu().findItem(R.id.action_label_position_s).setChecked(true);
                        break;

                    case 5:
                        popupMenu.getMenu().findItem(R.id.action_label_position_sw).setChecked(true);
                        break;

                    case 6:
                        popupMenu.getMenu().findItem(R.id.action_label_position_w).setChecked(true);
                        break;

                    case 7:
                        popupMenu.getMenu().findItem(R.id.action_label_position_nw).setChecked(true);
                        break;
                }
                popupMenu.getMenu().findItem(R.id.action_north_up_on_radar).setChecked(model.getNorthUpOnRadarEnabled());
                popupMenu.show();
            }
        });

        // osmdroid sends this value as the user agent on tile requests; the package name is used,
        // and it is set before the map view is configured.
        Configuration.getInstance().setUserAgentValue(getPackageName());

        MapView mapView = findViewById(R.id.mapView);
        mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        mapView.setMultiTouchControls(true);

        // Scale bar in nautical units, matching the nautical-mile range rings on the radar.
        ScaleBarOverlay scaleBarOverlay = new ScaleBarOverlay(mapView);
        scaleBarOverlay.setAlignRight(true);
        scaleBarOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.nautical);
        mapView.getOverlays().add(scaleBarOverlay);

        // mutate gives this marker its own drawable so the alpha set later does not affect other
        // users of the same resource. Without an info window and with panning off, tapping the
        // ring neither opens a bubble nor moves the map, and it starts hidden.
        selectionMarker = new Marker(mapView);
        selectionMarker.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_circle_black_48dp).mutate());
        selectionMarker.setAnchor(0.5f, 0.5f);
        selectionMarker.setInfoWindow(null);
        selectionMarker.setPanToView(false);
        selectionMarker.setVisible(false);
        mapView.getOverlays().add(selectionMarker);

        FloatingActionButton fabMap = findViewById(R.id.fab_map);
        fabMap.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View anchor)
            {
                PopupMenu popupMenu = new PopupMenu(MainActivity.this, anchor);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        int itemId = menuItem.getItemId();
                        // Route modes: 2 draws routes for every aircraft, 1 only for the selected
                        // one, 0 for none; updateAircraftMarkers applies the mode on the next
                        // refresh.
                        if(itemId == R.id.action_routes_all_aircraft)
                        {
                            model.setRoutesEnabled(2);
                            return true;
                        }
                        if(itemId == R.id.action_routes_selected_aircraft)
                        {
                            model.setRoutesEnabled(1);
                            return true;
                        }
                        if(itemId == R.id.action_routes_off)
                        {
                            model.setRoutesEnabled(0);
                            return true;
                        }
                        if(itemId == R.id.action_map_tile_dpi_scaling)
                        {
                            model.setMapTileDPIScalingEnabled(!model.getMapTileDPIScalingEnabled());
                            return true;
                        }
                        if(itemId == R.id.action_north_up_on_map)
                        {
                            model.setNorthUpOnMapEnabled(!model.getNorthUpOnMapEnabled());
                            return true;
                        }
                        if(itemId == R.id.action_reset_map)
                        {
                            resetMap();
                            return true;
                        }

                        return false;
                    }
                });
                popupMenu.inflate(R.menu.menu_map);
                // Any stored route mode other than 0, 1 or 2 leaves all three route items
                // unchecked.
                switch(model.getRoutesEnabled())
                {
                    case 0:
                        popupMenu.getMenu().findItem(R.id.action_routes_off).setChecked(true);
                        break;
                    case 1:
                        popupMenu.getMenu().findItem(R.id.action_routes_selected_aircraft).setChecked(true);
                        break;
                    case 2:
                        popupMenu.getMenu().findItem(R.id.action_routes_all_aircraft).setChecked(true);
                        break;
                }
                popupMenu.getMenu().findItem(R.id.action_map_tile_dpi_scaling).setChecked(model.getMapTileDPIScalingEnabled());
                popupMenu.getMenu().findItem(R.id.action_north_up_on_map).setChecked(model.getNorthUpOnMapEnabled());
                popupMenu.show();
            }
        });

        ListView listView = findViewById(R.id.listView_aircraft);
        aircraftArrayAdapter = new AircraftArrayAdapter(this, model);
        listView.setAdapter(aircraftArrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tapping the already selected aircraft clears the selection by storing address 0.
                // Tapping another selects it and closes every map info window so no bubble stays
                // open from the previous choice.
                Aircraft aircraft = (Aircraft)listView.getItemAtPosition(position);
                int selectedICAOAddress = aircraft.getICAOAddress();
                if(selectedICAOAddress == model.getSelectedICAOAddress())
                {
                    model.setSelectedICAOAddress(0);
                }
                else
                {
                    model.setSelectedICAOAddress(selectedICAOAddress);
                    for(AircraftOverlay aircraftOverlay : aircraftOverlays.values())
                    {
                        aircraftOverlay.getMarker().closeInfoWindow();
                    }
                }
            }
        });

        FloatingActionButton fabAircraft = findViewById(R.id.fab_aircraft);
        fabAircraft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View anchor)
            {
                PopupMenu popupMenu = new PopupMenu(MainActivity.this, anchor);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        int itemId = menuItem.getItemId();
                        // The sort choice is only stored here; the list is re-sorted the next time
                        // the 2 s tick refills the adapter.
                        if(itemId == R.id.action_sort_type_icao_address)
                        {
                            model.setSortType(Model.SortType.ICAO_ADDRESS);
                            return true;
                        }
                        if(itemId == R.id.action_sort_type_callsign)
                        {
                            model.setSortType(Model.SortType.CALLSIGN);
                            return true;
                        }
                        if(itemId == R.id.action_sort_type_wake_vortex_category)
                        {
                            model.setSortType(Model.SortType.WAKE_VORTEX_CATEGORY);
                            return true;
                        }
                        if(itemId == R.id.action_sort_type_range)
                        {
                            model.setSortType(Model.SortType.RANGE);
                            return true;
                        }
                        if(itemId == R.id.action_sort_type_speed)
                        {
                            model.setSortType(Model.SortType.SPEED);
                            return true;
                        }
                        if(itemId == R.id.action_sort_type_altitude)
                        {
                            model.setSortType(Model.SortType.ALTITUDE);
                            return true;
                        }
                        if(itemId == R.id.action_sort_type_age_of_data)
                        {
                            model.setSortType(Model.SortType.AGE);
                            return true;
                        }
                        if(itemId == R.id.action_sort_type_age_of_lat_lon)
                        {
                            model.setSortType(Model.SortType.LAT_LON_AGE);
                            return true;
                        }
                        if(itemId == R.id.action_reverse_sort)
                        {
                            model.setReverseSort(!model.getReverseSort());
                            return true;
                        }

                        return false;
                    }
                });
                popupMenu.inflate(R.menu.menu_aircraft);
                switch(model.getSortType())
                {
                    case ICAO_ADDRESS:
                        popupMenu.getMenu().findItem(R.id.action_sort_type_icao_address).setChecked(true);
                        break;
                    case CALLSIGN:
                        popupMenu.getMenu().findItem(R.id.action_sort_type_callsign).setChecked(true);
                        break;
                    case WAKE_VORTEX_CATEGORY:
                        popupMenu.getMenu().findItem(R.id.action_sort_type_wake_vortex_category).setChecked(true);
                        break;
                    case RANGE:
                        popupMenu.getMenu().findItem(R.id.action_sort_type_range).setChecked(true);
                        break;
                    case SPEED:
                        popupMenu.getMenu().findItem(R.id.action_sort_type_speed).setChecked(true);
                        break;
                    case ALTITUDE:
                        popupMenu.getMenu().findItem(R.id.action_sort_type_altitude).setChecked(true);
                        break;
                    case AGE:
                        popupMenu.getMenu().findItem(R.id.action_sort_type_age_of_data).setChecked(true);
                        break;
                    case LAT_LON_AGE:
                        popupMenu.getMenu().findItem(R.id.action_sort_type_age_of_lat_lon).setChecked(true);
                        break;
                }
                popupMenu.getMenu().findItem(R.id.action_reverse_sort).setChecked(model.getReverseSort());
                popupMenu.show();
            }
        });

        // The disclaimer shows on each start until Help has been opened once; after that a warning
        // appears only when the saved frequency is 978 MHz.
        if(!model.getHelpAccessed())
        {
            showMessage("IMPORTANT: PLEASE READ DISCLAIMER ON HELP PAGE BEFORE USING THIS APPLICATION.\n\nOnce you have read the help page you can start to receive ADS-B data by pressing the Start button (the play icon).");
        }
        else if(model.getTunedFrequency() == 978000000)
        {
            showMessage("Warning: 978 MHz is selected.\n\n1090 MHz is the international standard.\n\n978 MHz is only used by aircraft that fly below 18,000 ft in the USA.");
        }
    }

    /**
     * Releases the billing connection that the timer opens.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        billingClient.endConnection();
    }

    /**
     * Pausing stops all periodic work and persists settings; onResume undoes each step.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Cancel stops future ticks, though a runnable already posted to the UI thread can still
        // run once.
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }

        compass.stop();

        ((MapView)findViewById(R.id.mapView)).onPause();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        model.save(sharedPreferences);
    }

    /**
     * Restarts the tick loop, the compass when needed, and the map view.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // scheduleAtFixedRate with delay 0 and period 100 ms runs the first tick at once. The
        // timer thread only posts to the UI thread, so every field and view used below is touched
        // from the UI thread.
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    // These views are looked up each time a tick's runnable is created.
                    private ProgressBar samplesConsumedProgressBar = findViewById(R.id.progressBar_samplesConsumed);
                    private ProgressBar maxOutputProgressBar = findViewById(R.id.progressBar_maxOutput);
                    private TextView msgStatsTextView = findViewById(R.id.textView_msgStats);
                    private TabLayout tabLayout = findViewById(R.id.tabLayout);
                    private TextView jsonTextView = findViewById(R.id.textView_json);

                    @Override
                    public void run()
                    {
                        // Every 100 ticks (10 s, and tick 0): open the billing connection if it is
                        // down, otherwise refresh the purchase state.
                        if(timerCounter % 100 == 0)
                        {
                            if(billingClientConnected)
                            {
                                queryPurchasesAsync();
                            }
                            else
                            {
                                billingClient.startConnection(new BillingClientStateListener() {
                                    public void onBillingSetupFinished(BillingResult billingResult) {
                                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                        {
                                            List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
                                            // The product id is the package name followed by
                                            // ".noadverts", queried as a one-time in-app product.
                                            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(getPackageName() + ".noadverts").setProductType(BillingClient.ProductType.INAPP).build());
                                            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();
                                            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                                                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList)
                                                {
                                                    // Only a reply holding exactly one product is
                                                    // accepted; purchases are then queried straight away
                                                    // instead of waiting for the next 10 s tick.
                                                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null && productDetailsList.size() == 1)
                                                    {
                                                        noAdvertsProductDetails = productDetailsList.get(0);
                                                        queryPurchasesAsync();
                                                    }
                                                }
                                            });
                                            // Marked connected as soon as setup succeeds, before
                                            // product details return. A tick in between queries
                                            // purchases while details are still null, so
                                            // handlePurchases matches nothing and the grace-period
                                            // rule decides the flag.
                                            billingClientConnected = true;
                                        }
                                    }

                                    public void onBillingServiceDisconnected()
                                    {
                                        // A disconnect makes the next 10 s tick call
                                        // startConnection again.
                                        billingClientConnected = false;
                                    }
                                });
                            }
                        }

                        if(timerCounter % 10 == 0)
                        {
                            // Once a second the samples consumed are taken as a percentage of
                            // 2000000 and clamped to 100: 1,000,000 gives round(0.5 × 100) = 50,
                            // and 2,400,000 gives 100. The same 2000000 appears as the -s argument
                            // in the external driver URI.
                            samplesConsumedProgressBar.setProgress(Math.min(Math.round(nativeGetSamplesConsumed() / 2000000.0f * 100.0f), 100), true);
                        }

                        // Every tick the native max output is scaled by 100 and clamped: 0.42
                        // shows 42, and 1.3 shows 100.
                        maxOutputProgressBar.setProgress(Math.min(Math.round(nativeGetMaxOutput() * 100.0f), 100), true);

                        if(timerCounter % 50 == 0)
                        {
                            // Every 5 s the message counters are formatted as totals with valid
                            // and corrected percentages.
                            MsgStats msgStats = nativeGetMsgStats();
                            int total = msgStats.getTotal(), valid = msgStats.getValid(), corrected = msgStats.getCorrected();
                            StringBuilder msgStatsStringBuilder = new StringBuilder();
                            msgStatsStringBuilder.append("Total: ");
                            msgStatsStringBuilder.append(total);
                            msgStatsStringBuilder.append("   Valid: ");
                            msgStatsStringBuilder.append(valid);
                            msgStatsStringBuilder.append(" (");
                            int validPercent = 0;
                            // Guarding against a zero total avoids dividing by zero; with no
                            // messages the line reads "Valid: 0 (0%)".
                            if(total > 0)
                            {
                                validPercent = Math.round((float)valid / (float)total * 100.0f) ;
                            }
                            // A nonzero count that rounds to 0% is shown as "<1" so it is not
                            // mistaken for none: total 1000 and valid 3 give 0.3, rounded to 0,
                            // shown as "<1%". A true zero still shows 0.
                            if(validPercent > 0 || valid == 0)
                            {
                                msgStatsStringBuilder.append(validPercent);
                            }
                            else
                            {
                                msgStatsStringBuilder.append("<1");
                            }
                            msgStatsStringBuilder.append("%)");
                            msgStatsStringBuilder.append("   Corrected: ");
                            msgStatsStringBuilder.append(corrected);
                            msgStatsStringBuilder.append(" (");
                            int correctedPercent = 0;
                            if(valid > 0)
                            {
                                // Corrected is a share of valid messages, not of the total: valid
                                // 200 and corrected 5 give 2.5, which Math.round makes 3%.
                                correctedPercent = Math.round((float)corrected / (float)valid * 100.0f);
                            }
                            if(correctedPercent > 0 || corrected == 0)
                            {
                                msgStatsStringBuilder.append(correctedPercent);
                            }
                            else
                            {
                                msgStatsStringBuilder.append("<1");
                            }
                            msgStatsStringBuilder.append("%)");
                            msgStatsTextView.setText(msgStatsStringBuilder);
                        }

                        // Every 10 s, or on every tick while a map reset is pending, a
                        // high-accuracy position is requested if GPS is enabled and both location
                        // permissions are held. During playback no position is requested, so the
                        // receiver position stays as it was.
                        if((timerCounter % 100 == 0 || resetMapRequested) && fusedLocationProviderClient != null &&
                           ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                           ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        {
                            if(!nativeStartedPlayback())
                            {
                                // No cancellation token is given; binding the listener to the
                                // activity lets the task library drop it when the activity stops.
                                fusedLocationProviderClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null).addOnSuccessListener(MainActivity.this, new OnSuccessListener<Location>() {

                                    public void onSuccess(Location location) {

                                        // Playback is tested again because it may have started
                                        // while the request was pending; a null location, meaning
                                        // none was available, is ignored.
                                        if(location != null && !nativeStartedPlayback()) {

                                            model.setReceiverLatLon(location.getLatitude(), location.getLongitude());
                                            // The flag is tested again because setReceiverLatLon
                                            // may already have reset the map through
                                            // receiverLatLonChanged, which clears it.
                                            if(resetMapRequested)
                                            {
                                                resetMap();
                                            }
                                        }
                                    }
                                });
                            }
                        }

                        // Every 2 s: native data is copied into the model, derived values are
                        // recomputed, then the radar, map markers and aircraft list are refreshed
                        // in that order, so each works from the same snapshot.
                        if(timerCounter % 20 == 0)
                        {
                            nativeGetData(model);
                            model.updateDerivedData();

                            findViewById(R.id.radarView).invalidate();

                            updateAircraftMarkers();

                            // The list is rebuilt from scratch with the user's sort each time; the
                            // map keeps its own ICAO-address order.
                            aircraftArrayAdapter.clear();
                            aircraftArrayAdapter.addAll(model.getSortedAircraft(model.getSortType(), model.getReverseSort()));
                            aircraftArrayAdapter.notifyDataSetChanged();

                            // Only the JSON tab pays for fetching text; while another tab is shown
                            // the view is emptied.
                            if(tabLayout.getSelectedTabPosition() == 4)
                            {
                                if(nativeStartedRecording())
                                {
                                    // While recording, the recorded data is loaded only when the
                                    // view is empty, so a text selection is not wiped every 2 s;
                                    // the text is made selectable for copying.
                                    if(jsonTextView.getText().length() == 0)
                                    {
                                        jsonTextView.setText(nativeGetRecordedData());
                                        jsonTextView.setTextIsSelectable(true);
                                    }
                                }
                                else
                                {
                                    // Not recording: the latest native JSON replaces the text on
                                    // every 2 s refresh.
                                    String json = nativeGetJSON();
                                    jsonTextView.setText(json);
                                }
                            }
                            else
                            {
                                // Emptying the view here means returning to the JSON tab during a
                                // recording reloads the recorded data.
                                jsonTextView.setText("");
                            }
                        }

                        // During playback a centred toast appears every 300 ticks (30 s): at
                        // multiples of 600 ticks (60 s) it says the run is a demonstration, and at
                        // the 30 s marks in between that the data is not live.
                        if(nativeStartedPlayback() && timerCounter % 300 == 0)
                        {
                            if(timerCounter % 600 == 0)
                            {
                                Toast toast = Toast.makeText(getApplicationContext(), "This is a demonstration.", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                            }
                            else
                            {
                                Toast toast = Toast.makeText(getApplicationContext(), "This is not live data.", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                            }
                        }

                        // Incremented last so every modulo test above sees the same value within
                        // one tick.
                        timerCounter++;
                    }
                });
            }
        }, 0, 100);

        // The compass is started only when the radar or the map rotates with heading; with both
        // north-up it stays stopped.
        if(!model.getNorthUpOnRadarEnabled() || !model.getNorthUpOnMapEnabled())
        {
            compass.start();
        }

        ((MapView)findViewById(R.id.mapView)).onResume();
    }

    /**
     * Handles the external driver's reply to the iqsrc: request sent by the Start item.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        if(requestCode == ACTIVITY_REQUEST_CODE)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // RESULT_OK means the external driver is ready, so the native side is started with
                // external set to true.
                start(true);
            }
            else if(intent != null)
            {
                // A failed result with an Intent carries the driver's error text, which is shown
                // with an offer to run the demonstration; a null Intent does nothing.
                queryStartPlayback(intent.getStringExtra("detailed_exception_message"));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    /**
     * Called again after invalidateOptionsMenu, which noAdvertsPurchasedChanged triggers, so the
     * item hides as soon as the purchase is recorded.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.action_remove_adverts).setVisible(!model.getNoAdvertsPurchased());

        return true;
    }

    /**
     * Dispatches the main menu; every branch handled here returns true, and unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if(id == R.id.action_start)
        {
            if(model.getIPAddress().equals("0.0.0.0") && model.getPort() == 0 && recordingEnabledCounter < 5)
            {
                recordingEnabledCounter++;
                return true;
            }

            // nativeCanStart false is reported as already started.
            if(nativeCanStart())
            {
                String ipAddress = model.getIPAddress();
                if(ipAddressValid(ipAddress))
                {
                    if(ipAddress.equals("127.0.0.1"))
                    {
                        int port = model.getPort();
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("iqsrc://-a " + ipAddress + " -p " + port + " -s 2000000"));
                        try
                        {
                            startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
                        }
                        catch(ActivityNotFoundException e)
                        {
                            // No installed app handles iqsrc:, so the error is shown with the
                            // offer to run recorded data instead.
                            queryStartPlayback("Connection to " + ipAddress + ":" + port + " requires installation of an SDR driver from Google Play.");
                        }
                    }
                    else
                    {
                        start(false);
                    }
                }
                else
                {
                    showMessage("Invalid IP address.");
                }
            }
            else
            {
                showMessage("Already started.");
            }

            return true;
        }
        else if(id == R.id.action_stop)
        {
            if(model.getIPAddress().equals("0.0.0.0") && model.getPort() == 1 && recordingEnabledCounter >= 5 && recordingEnabledCounter < 10)
            {
                recordingEnabledCounter++;
                if(recordingEnabledCounter == 10)
                {
                    recordingEnabled = true;
                    showMessage("Recording enabled.");
                }
                return true;
            }

            // A successful stop empties the aircraft list and raises resetMapRequested so the map
            // recentres on the next position.
            if(nativeCanStop())
            {
                nativeStop();
                model.deleteAllAircraft();
                resetMapRequested = true;
            }
            else
            {
                // If neither stop nor start is allowed, the driver is in a state the app cannot
                // cycle, and the message says so.
                if(nativeCanStart())
                {
                    showMessage("Already stopped.");
                }
                else
                {
                    showMessage("Currently it is not possible to reliably stop and restart the SDR driver.");
                }
            }

            return true;
        }
        else if(id == R.id.action_help)
        {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);

            // Marking help as accessed stops the startup disclaimer from appearing once model.save
            // in onPause has persisted it.
            model.setHelpAccessed(true);

            return true;
        }
        else if(id == R.id.action_reset_msg_stats)
        {
            nativeResetMsgStats();

            return true;
        }
        else if(id == R.id.action_frequency_correction)
        {
            // Four characters are enough for "-100", the widest accepted value; parsing and the
            // ±100 range check run only when OK is pressed.
            int maxLength = 4;
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(maxLength);
            final EditText editText = new EditText(this);
            editText.setFilters(filters);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            editText.setRawInputType(android.content.res.Configuration.KEYBOARD_12KEY);
            editText.setText(String.valueOf(model.getFrequencyCorrection()));
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Frequency Correction (±100 ppm)");
            alertDialogBuilder.setView(editText);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    try
                    {
                        // Empty or unparsable text such as a lone "-" is silently ignored; a
                        // parsed value outside -100..100 is rejected with a message and leaves the
                        // model unchanged.
                        int frequencyCorrection = Integer.valueOf(editText.getText().toString());
                        if(frequencyCorrection >= -100 && frequencyCorrection <= 100)
                        {
                            model.setFrequencyCorrection(frequencyCorrection);
                        }
                        else
                        {
                            showMessage("Invalid frequency correction.");
                        }
                    }
                    catch(NumberFormatException e)
                    {
                    }
                }
            });
            alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialogInterface, int i) {}
            });
            alertDialogBuilder.show();

            return true;
        }
        else if(id == R.id.action_remove_adverts)
        {
            // Details exist only after the billing client connected and returned the product; the
            // price text comes from its one-time purchase offer.
            if(noAdvertsProductDetails != null)
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Remove Adverts");
                alertDialogBuilder.setMessage("Price: " + noAdvertsProductDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                alertDialogBuilder.setPositiveButton("PURCHASE", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<BillingFlowParams.ProductDetailsParams>();
                        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(noAdvertsProductDetails).build());
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                        // launchBillingFlow only reports whether the flow could open; the purchase
                        // outcome comes back through the PurchasesUpdatedListener set in onCreate.
                        BillingResult billingResult = billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                        {
                            showMessage("Failed to launch billing flow.");
                        }
                    }
                });
                alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialogInterface, int i) {}
                });
                alertDialogBuilder.show();
            }
            else
            {
                showMessage("No product details.");
            }

            return true;
        }
        else if(id == R.id.action_sdr_driver_app)
        {
            // Opens the store listing of an SDR driver app: the market: scheme first, then the web
            // page if no store app resolves it. If neither resolves, nothing happens.
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=marto.rtl_tcp_andro")));
            }
            catch(ActivityNotFoundException e1)
            {
                try
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=marto.rtl_tcp_andro")));
                }
                catch(ActivityNotFoundException e2)
                {
                }
            }

            return true;
        }
        else if(id == R.id.action_rate_app)
        {
            // Same two-step fallback for this app's own listing, built from the package name.
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            }
            catch(ActivityNotFoundException e1)
            {
                try
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                catch(ActivityNotFoundException e2)
                {
                }
            }

            return true;
        }
        else if(id == R.id.action_fm_radio_app)
        {
            // The next three items use the same two-step fallback for listings sharing this app's
            // package prefix.
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=me.dravino.fmradio")));
            }
            catch(ActivityNotFoundException e1)
            {
                try
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=me.dravino.fmradio")));
                }
                catch(ActivityNotFoundException e2)
                {
                }
            }

            return true;
        }
        else if(id == R.id.action_airband_radio_app)
        {
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=me.dravino.airbandradio")));
            }
            catch(ActivityNotFoundException e1)
            {
                try
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=me.dravino.airbandradio")));
                }
                catch(ActivityNotFoundException e2)
                {
                }
            }

            return true;
        }
        else if(id == R.id.action_ham_fm_radio_app)
        {
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=me.dravino.hamfmradio")));
            }
            catch(ActivityNotFoundException e1)
            {
                try
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=me.dravino.hamfmradio")));
                }
                catch(ActivityNotFoundException e2)
                {
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles both of this activity's permission requests; any other request code goes to the
     * superclass.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Success needs every result granted; an empty results array, which the platform returns
        // for an interrupted request, leaves everything unchanged.
        if(requestCode == GPS_PERMISSIONS_REQUEST_CODE || requestCode == MAP_PERMISSIONS_REQUEST_CODE)
        {
            if(grantResults.length > 0)
            {
                boolean success = true;
                for(int grantResult : grantResults)
                {
                    if(grantResult != PackageManager.PERMISSION_GRANTED)
                    {
                        success = false;
                        break;
                    }
                }
                switch(requestCode)
                {
                case GPS_PERMISSIONS_REQUEST_CODE:
                    if(success)
                    {
                        // startGPS only creates the location client; the first position is then
                        // requested by the timer's next 10 s check.
                        startGPS();
                    }
                    else
                    {
                        showMessage("To enable GPS you must grant permission to access this device's precise location.");
                        // GPS is switched off in the model on refusal so the stored setting and
                        // the switch agree.
                        model.setGPSEnabled(false);
                    }
                    break;
                case MAP_PERMISSIONS_REQUEST_CODE:
                    if(!success)
                    {
                        // A map refusal only shows a message; the panel stays visible and
                        // permission is asked again the next time the tab is selected.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                        {
                            showMessage("To show map you must grant permission to access this device's precise location and to write to external storage.");
                        }
                        else
                        {
                            showMessage("To show map you must grant permission to access this device's precise location.");
                        }
                    }
                    break;
                }
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Posting to the main looper lets this run its view and menu changes even when it is invoked
     * from a thread other than the UI thread.
     */
    public void noAdvertsPurchasedChanged(final boolean noAdvertsPurchased)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            public void run()
            {
                findViewById(R.id.layout_adverts).setVisibility(noAdvertsPurchased ? View.GONE : View.VISIBLE);
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * setText fires the address TextWatcher, which stores the same text in the model again.
     */
    public void ipAddressChanged(String ipAddress)
    {
        EditText editText = findViewById(R.id.editText_ipAddress);
        editText.setText(ipAddress);
    }

    /**
     * The port is written as decimal text, which the port TextWatcher parses back into the model.
     */
    public void portChanged(int port)
    {
        EditText editText = findViewById(R.id.editText_port);
        editText.setText(String.valueOf(port));
    }

    public void tunedFrequencyChanged(int tunedFrequency)
    {
        Spinner spinner = findViewById(R.id.spinner_frequency);
        // Only 1090 MHz and 978 MHz have spinner entries; any other value leaves the spinner alone
        // but is still sent to the native tuner. Passing false to setSelection skips the
        // animation.
        switch(tunedFrequency)
        {
        default:
            break;
        case 1090000000:
            spinner.setSelection(0, false);
            break;
        case 978000000:
            spinner.setSelection(1, false);
            break;
        }

        nativeTune(tunedFrequency);
    }

    public void frequencyCorrectionChanged(int frequencyCorrection)
    {
        TextView textView = findViewById(R.id.textView_frequencyCorrection);
        // Zero and positive values get a "+": 0 shows "+0 ppm", 12 shows "+12 ppm" and -5 shows
        // "-5 ppm".
        textView.setText((frequencyCorrection >= 0 ? "+" : "") + frequencyCorrection + " ppm");

        nativeSetFrequencyCorrection(frequencyCorrection);
    }

    public void tunerAGCEnabledChanged(boolean tunerAGCEnabled)
    {
        Switch _switch = findViewById(R.id.switch_tunerAGC);
        _switch.setChecked(tunerAGCEnabled);

        SeekBar seekBar = findViewById(R.id.seekBar_manualTunerGain);
        // The manual gain slider is usable only with AGC off. Turning AGC off also sends the
        // stored manual gain to the native side so it takes effect at once.
        seekBar.setEnabled(!tunerAGCEnabled);

        if(tunerAGCEnabled)
        {
            nativeSetTunerAGCEnabled(true);
        }
        else
        {
            nativeSetTunerAGCEnabled(false);
            nativeSetManualTunerGain(model.getManualTunerGain());
        }
    }

    public void manualTunerGainChanged(float manualTunerGain)
    {
        SeekBar seekBar = findViewById(R.id.seekBar_manualTunerGain);
        // Progress is round(max × gain): with max 100, a gain of 0.254 shows 25. The native gain
        // is sent only while AGC is off; tunerAGCEnabledChanged sends it when AGC is turned off.
        seekBar.setProgress(Math.round(seekBar.getMax() * manualTunerGain));

        if(!model.getTunerAGCEnabled())
        {
            nativeSetManualTunerGain(manualTunerGain);
        }
    }

    public void audioEnabledChanged(boolean audioEnabled)
    {
        Switch _switch = findViewById(R.id.switch_audio);
        _switch.setChecked(audioEnabled);

        nativeSetAudioEnabled(audioEnabled);
    }

    public void volumeChanged(float volume)
    {
        SeekBar seekBar = findViewById(R.id.seekBar_volume);
        // Volume uses the same round(max × value) mapping and goes to the native side whatever its
        // value.
        seekBar.setProgress(Math.round(seekBar.getMax() * volume));

        nativeSetVolume(volume);
    }

    public void purgeEnabledChanged(boolean purgeEnabled)
    {
        Switch _switch = findViewById(R.id.switch_purge);
        _switch.setChecked(purgeEnabled);

        nativeSetPurgeEnabled(purgeEnabled);
    }

    public void maxDataAgeChanged(int maxDataAge)
    {
        Spinner spinner = findViewById(R.id.spinner_maxDataAge);
        // Reverse of the spinner table: 10, 60, 300, 600 and 900 select positions 0–4, and other
        // values leave the selection alone while still reaching the native side.
        switch(maxDataAge)
        {
        default:
            break;
        case 10:
            spinner.setSelection(0, false);
            break;
        case 60:
            spinner.setSelection(1, false);
            break;
        case 300:
            spinner.setSelection(2, false);
            break;
        case 600:
            spinner.setSelection(3, false);
            break;
        case 900:
            spinner.setSelection(4, false);
            break;
        }

        nativeSetMaxDataAge(maxDataAge);
    }

    public void gpsEnabledChanged(boolean gpsEnabled)
    {
        Switch _switch = findViewById(R.id.switch_gps);
        _switch.setChecked(gpsEnabled);

        // Enabling GPS asks for both location permissions if either is missing, and
        // onRequestPermissionsResult then creates the client; with both held the client is created
        // at once.
        if(gpsEnabled)
        {
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
               ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)  != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, GPS_PERMISSIONS_REQUEST_CODE);
            }
            else
            {
                startGPS();
            }
        }
        else
        {
            // Dropping the client is what stops the timer from requesting positions.
            fusedLocationProviderClient = null;
        }
    }

    public void receiverLatLonChanged(double receiverLat, double receiverLon)
    {
        TextView textView = findViewById(R.id.textView_receiverLatLon);
        // Degrees are printed without sign, then a hemisphere letter: %07.4f turns 5.1234 into
        // "05.1234°N" and %08.4f turns -1.5 into "001.5000°W".
        textView.setText(String.format("%07.4f", Math.abs(receiverLat)) + (receiverLat >= 0 ? "°N" : "°S") + "   " + String.format("%08.4f", Math.abs(receiverLon)) + (receiverLon >= 0 ? "°E" : "°W"));

        // An existing marker is moved, and the map recentres only if a reset is pending.
        if(receiverMarker != null)
        {
            receiverMarker.setPosition(new GeoPoint(receiverLat, receiverLon));
            if(resetMapRequested)
            {
                resetMap();
            }
        }
        else if(receiverLat != 0.0 || receiverLon != 0.0)
        {
            MapView mapView = findViewById(R.id.mapView);
            receiverMarker = new Marker(mapView);
            receiverMarker.setIcon(ContextCompat.getDrawable(this, R.drawable.osm_ic_center_map).mutate());
            receiverMarker.setPosition(new GeoPoint(receiverLat, receiverLon));
            receiverMarker.setAnchor(0.5f, 0.5f);
            receiverMarker.setInfoWindowAnchor(0.5f, 0.5f);
            receiverMarker.setAlpha(RECEIVER_MARKER_ALPHA);
            receiverMarker.setTitle("Radar Origin");
            mapView.getOverlays().add(receiverMarker);
            resetMap();
        }

        // The native side gets the new position in every branch, including 0,0.
        nativeSetReceiverLatLon(receiverLat, receiverLon);
    }

    public void altitudeRangeEnabledChanged(boolean altitudeRangeEnabled)
    {
        Switch _switch = findViewById(R.id.switch_altitudeRangeEnabled);
        _switch.setChecked(altitudeRangeEnabled);

        // The native altitude filter is always set with the enable flag and both limits together,
        // so each of the three altitude callbacks sends the full triple.
        nativeSetAltitudeRangeEnabled(altitudeRangeEnabled, model.getMinAltitude(), model.getMaxAltitude());
    }

    public void minAltitudeChanged(int minAltitude)
    {
        Spinner spinner = findViewById(R.id.spinner_minAltitude);
        // Reverse of the minimum table: value / 5000 gives the position for 0..50000 in steps of
        // 5000, and other values leave the spinner unchanged.
        switch(minAltitude)
        {
        default:
            break;
        case 0:
            spinner.setSelection(0, false);
            break;
        case 5000:
            spinner.setSelection(1, false);
            break;
        case 10000:
            spinner.setSelection(2, false);
            break;
        case 15000:
            spinner.setSelection(3, false);
            break;
        case 20000:
            spinner.setSelection(4, false);
            break;
        case 25000:
            spinner.setSelection(5, false);
            break;
        case 30000:
            spinner.setSelection(6, false);
            break;
        case 35000:
            spinner.setSelection(7, false);
            break;
        case 40000:
            spinner.setSelection(8, false);
            break;
        case 45000:
            spinner.setSelection(9, false);
            break;
        case 50000:
            spinner.setSelection(10, false);
            break;
        }

        nativeSetAltitudeRangeEnabled(model.getAltitudeRangeEnabled(), minAltitude, model.getMaxAltitude());
    }

    public void maxAltitudeChanged(int maxAltitude)
    {
        Spinner spinner = findViewById(R.id.spinner_maxAltitude);
        // Reverse of the maximum table: value / 5000 - 1 gives the position for 5000..50000, and
        // Integer.MAX_VALUE selects position 10.
        switch(maxAltitude)
        {
        default:
            break;
        case 5000:
            spinner.setSelection(0, false);
            break;
        case 10000:
            spinner.setSelection(1, false);
            break;
        case 15000:
            spinner.setSelection(2, false);
            break;
        case 20000:
            spinner.setSelection(3, false);
            break;
        case 25000:
            spinner.setSelection(4, false);
            break;
        case 30000:
            spinner.setSelection(5, false);
            break;
        case 35000:
            spinner.setSelection(6, false);
            break;
        case 40000:
            spinner.setSelection(7, false);
            break;
        case 45000:
            spinner.setSelection(8, false);
            break;
        case 50000:
            spinner.setSelection(9, false);
            break;
        case Integer.MAX_VALUE:
            spinner.setSelection(10, false);
            break;
        }

        nativeSetAltitudeRangeEnabled(model.getAltitudeRangeEnabled(), model.getMinAltitude(), maxAltitude);
    }

    /**
     * Radar drawing options need only a redraw, since RadarView was given the model in onCreate.
     */
    public void rangeRingsEnabledChanged(boolean rangeRingsEnabled)
    {
        findViewById(R.id.radarView).invalidate();
    }

    public void rangeRingSeparationChanged(float rangeRingSeparation)
    {
        findViewById(R.id.radarView).invalidate();
    }

    public void compassRoseEnabledChanged(boolean compassRoseEnabled)
    {
        findViewById(R.id.radarView).invalidate();
    }

    public void radialsEnabledChanged(boolean radialsEnabled)
    {
        findViewById(R.id.radarView).invalidate();
    }

    public void labelsEnabledChanged(boolean labelsEnabled) { findViewById(R.id.radarView).invalidate(); }

    public void labelSizeChanged(int labelSize) { findViewById(R.id.radarView).invalidate(); }

    public void labelPositionChanged(int labelPosition) { findViewById(R.id.radarView).invalidate(); }

    /**
     * Keeps the compass running while either view is not north-up.
     */
    public void northUpOnRadarEnabledChanged(boolean northUpOnRadarEnabled)
    {
        // With the map north-up, this setting alone decides whether the compass runs. With the map
        // rotating, the compass is already needed and is left running.
        if(model.getNorthUpOnMapEnabled())
        {
            if(northUpOnRadarEnabled)
            {
                compass.stop();
            }
            else
            {
                compass.start();
            }
        }

        findViewById(R.id.radarView).invalidate();
    }

    public void mapTileDPIScalingEnabledChanged(boolean mapTileDPIScalingEnabled)
    {
        MapView mapView = findViewById(R.id.mapView);
        // Switches tile scaling with screen density and redraws at once.
        mapView.setTilesScaledToDpi(mapTileDPIScalingEnabled);
        mapView.invalidate();
    }

    public void northUpOnMapEnabledChanged(boolean northUpOnMapEnabled)
    {
        // Mirror of the radar rule: with the radar north-up, this setting alone decides whether
        // the compass runs.
        if(model.getNorthUpOnRadarEnabled())
        {
            if(northUpOnMapEnabled)
            {
                compass.stop();
            }
            else
            {
                compass.start();
            }
        }

        ((MapView)findViewById(R.id.mapView)).setMapOrientation(northUpOnMapEnabled ? 0.0f : -model.getCompassBearing());
    }

    /**
     * Only views that follow heading react. The map is rotated by the negated bearing, so a
     * bearing of 90 gives an orientation of -90 and the heading points up.
     */
    public void compassBearingChanged(int compassBearing)
    {
        if(!model.getNorthUpOnRadarEnabled())
        {
            findViewById(R.id.radarView).invalidate();
        }

        if(!model.getNorthUpOnMapEnabled())
        {
            ((MapView)findViewById(R.id.mapView)).setMapOrientation(-compassBearing);
        }
    }

    /**
     * The new sort is applied when the next 2 s refresh refills the adapter, so nothing is needed
     * here.
     */
    public void sortTypeChanged(Model.SortType sortType)
    {
    }

    public void reverseSortChanged(boolean reverseSort)
    {
    }

    /**
     * Redraws the list rows so each can reflect the new selection; map markers pick it up on the
     * next refresh.
     */
    public void selectedICAOAddressChanged(int selectedICAOAddress)
    {
        ((ListView)findViewById(R.id.listView_aircraft)).invalidateViews();
    }

    public void helpAccessedChanged(boolean helpAccessed)
    {
    }

    /**
     * Overlays are created lazily in updateAircraftMarkers once an aircraft has a valid position,
     * so nothing is needed on add.
     */
    public void aircraftAdded(int icaoAddress)
    {
    }

    /**
     * Removes the aircraft's overlay from the map and from the lookup; aircraft that never had a
     * position have no entry and are skipped.
     */
    public void aircraftDeleted(int icaoAddress)
    {
        AircraftOverlay aircraftOverlay = aircraftOverlays.get(icaoAddress);
        if(aircraftOverlay != null)
        {
            MapView mapView = findViewById(R.id.mapView);
            aircraftOverlay.remove(mapView);
            mapView.invalidate();
            aircraftOverlays.remove(icaoAddress);
        }
    }

    /**
     * The route mode is read by updateAircraftMarkers on the next 2 s refresh.
     */
    public void routesEnabledChanged(int routesEnabled)
    {
    }

    /**
     * Asks for the current one-time purchases; an OK reply is passed to handlePurchases, and other
     * replies leave the flag unchanged.
     */
    private void queryPurchasesAsync()
    {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
            {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    handlePurchases(purchases);
                }
            }
        });
    }

    /**
     * Sets the no-adverts flag from a list of purchases. A null list counts as no purchases.
     */
    private void handlePurchases(List<Purchase> purchases)
    {
       boolean noAdvertsPurchased = false;
       if(purchases != null)
       {
           for(Purchase purchase : purchases)
           {
               // Only purchases in the PURCHASED state that contain this product's id count;
               // pending purchases do not, and with null product details nothing matches.
               if(noAdvertsProductDetails != null && purchase.getProducts().contains(noAdvertsProductDetails.getProductId()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
               {
                   // Unacknowledged matching purchases are acknowledged here; the reply is
                   // ignored.
                   if(!purchase.isAcknowledged())
                   {
                       AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                       billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                           public void onAcknowledgePurchaseResponse(BillingResult billingResult) {}
                       });
                   }
                   noAdvertsPurchased = true;
               }
           }
       }
       // A match always sets the flag. Without one, the flag is cleared only after the grace
       // period: last set 3 days ago is 259,200,000 ms, under 604,800,000, so it stays; after 8
       // days it is cleared.
       if(noAdvertsPurchased)
       {
           model.setNoAdvertsPurchased(true);
       }
       else if(System.currentTimeMillis() - model.getNoAdvertsPurchasedLastSetTime() > IAP_GRACE_PERIOD_MS)
       {
           model.setNoAdvertsPurchased(false);
       }
    }

    /**
     * Starts live reception. external is true when an external driver app has already accepted the
     * connection.
     */
    private void start(boolean external)
    {
        // With AGC on, NaN is passed as the gain; with AGC off, the stored manual gain is passed,
        // so the native start gets the gain setting directly.
        float gain = Float.NaN;
        if(!model.getTunerAGCEnabled())
        {
            gain = model.getManualTunerGain();
        }
        // Aircraft from an earlier session are cleared before the new one starts.
        model.deleteAllAircraft();
        // Recording, once enabled by the button sequence, replaces the normal start with the
        // recording entry point using the same arguments.
        if(recordingEnabled ? nativeStartRecording(model.getIPAddress(), model.getPort(), gain, external) : nativeStart(model.getIPAddress(), model.getPort(), gain, external))
        {
            startCommon();
            // Only live starts send the receiver position; the playback path in queryStartPlayback
            // calls startCommon alone.
            nativeSetReceiverLatLon(model.getReceiverLat(), model.getReceiverLon());
        }
        else
        {
            showMessage("Failed to start.");
        }
    }

    /**
     * Offers the recorded demonstration after a start problem, showing the given message first.
     */
    private void queryStartPlayback(String detailedExceptionMessage)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(detailedExceptionMessage + "\n\nWould you like to see a demonstration using recorded data?");
        alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener(){

            public void onClick(DialogInterface dialog, int which)
            {
                String recordedJSON;
                // The bundled recording is read as text; try-with-resources closes the reader,
                // stream reader and stream even when reading fails.
                try(InputStream inputStream = getResources().openRawResource(R.raw.recorded_data);
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader))
                {
                    StringBuilder stringBuilder = new StringBuilder();
                    while(true)
                    {
                        String line = bufferedReader.readLine();
                        if(line != null)
                        {
                            // Each line, including the last, is followed by "\n", so the result
                            // has uniform line endings whatever the resource used.
                            stringBuilder.append(line);
                            stringBuilder.append("\n");
                        }
                        else
                        {
                            break;
                        }
                    }

                    recordedJSON = stringBuilder.toString();
                }
                catch(IOException e)
                {
                    // A read failure shows a message and returns before any aircraft are cleared
                    // or playback starts.
                    showMessage("Failed to load recorded data.");
                    return;
                }

                // The instructions appear before playback begins, so the dialog is up as the first
                // data arrives.
                showMessage("The demonstration lasts for approximately 2 minutes. After that time, press the Stop button (the pause icon). You can then start the demonstration again if required.");

                model.deleteAllAircraft();
                if(nativeStartPlayback(recordedJSON))
                {
                    startCommon();
                }
                else
                {
                    showMessage("Failed to start.");
                }
            }
        });
        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialogInterface, int i) {}
        });
        alertDialogBuilder.show();
    }

    /**
     * Pushes tuning, audio and filter settings to the native side after any successful start, then
     * asks for a map reset. AGC state is not sent here; live starts pass the gain to the native
     * start call instead.
     */
    private void startCommon()
    {
        nativeTune(model.getTunedFrequency());
        nativeSetFrequencyCorrection(model.getFrequencyCorrection());
        nativeSetAudioEnabled(model.getAudioEnabled());
        nativeSetVolume(model.getVolume());
        nativeSetPurgeEnabled(model.getPurgeEnabled());
        nativeSetMaxDataAge(model.getMaxDataAge());
        nativeSetAltitudeRangeEnabled(model.getAltitudeRangeEnabled(), model.getMinAltitude(), model.getMaxAltitude());
        resetMapRequested = true;
    }

    /**
     * Creates the location client once; later calls keep the existing client.
     */
    private void startGPS()
    {
        if(fusedLocationProviderClient == null)
        {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        }
    }

    /**
     * Zooms to level 9 and animates to the receiver marker when one exists; without it only the
     * zoom changes. The pending-reset flag is cleared in either case.
     */
    private void resetMap()
    {
        MapView mapView = findViewById(R.id.mapView);
        IMapController mapController = mapView.getController();
        mapController.setZoom(9.0);
        if(receiverMarker != null)
        {
            mapController.animateTo(receiverMarker.getPosition());
        }
        resetMapRequested = false;
    }

    /**
     * Creates or updates one overlay per aircraft with a position and moves the selection ring to
     * the selected aircraft.
     */
    private void updateAircraftMarkers()
    {
        MapView mapView = findViewById(R.id.mapView);
        int selectedICAOAddress = model.getSelectedICAOAddress();
        int routesEnabled = model.getRoutesEnabled();
        boolean altitudeRangeEnabled = model.getAltitudeRangeEnabled();
        // The ring is hidden at the start of each pass.
        selectionMarker.setVisible(false);
        // ICAO-address order keeps overlay processing independent of the list's user sort.
        List<Aircraft> aircraft = model.getSortedAircraft(Model.SortType.ICAO_ADDRESS, false);
        for(Aircraft plane : aircraft)
        {
            int icaoAddress = plane.getICAOAddress();
            AircraftOverlay aircraftOverlay = aircraftOverlays.get(icaoAddress);
            // Aircraft without a valid position get no overlay until they report one; an existing
            // overlay keeps being updated.
            if(aircraftOverlay == null && plane.getLatLonValid())
            {
                aircraftOverlay = new AircraftOverlay(mapView);
                aircraftOverlays.put(icaoAddress, aircraftOverlay);
                // Marker taps cycle through three states: on the selected aircraft with no bubble,
                // open the bubble; on the selected aircraft with the bubble open, clear the
                // selection and close it; on any other aircraft, select it, move the ring there
                // and open its bubble. Returning true consumes the tap.
                aircraftOverlay.getMarker().setOnMarkerClickListener(new Marker.OnMarkerClickListener(){
                    public boolean onMarkerClick(Marker marker, MapView mapView) {
                        boolean selected = icaoAddress == model.getSelectedICAOAddress();
                        if(selected && !marker.isInfoWindowShown())
                        {
                            marker.showInfoWindow();
                        }
                        else if(selected)
                        {
                            model.setSelectedICAOAddress(0);
                            selectionMarker.setVisible(false);
                            marker.closeInfoWindow();
                        }
                        else
                        {
                            model.setSelectedICAOAddress(icaoAddress);
                            selectionMarker.setPosition(marker.getPosition());
                            selectionMarker.setAlpha(SELECTION_MARKER_ALPHA);
                            marker.showInfoWindow();
                        }
                        return true;
                    }
                });
                final Marker marker = aircraftOverlay.getMarker();
                // Route taps act exactly like taps on the aircraft's marker and use that marker's
                // info window.
                aircraftOverlay.getRoute().setOnClickListener(new Polyline.OnClickListener(){
                    public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos) {
                        boolean selected = icaoAddress == model.getSelectedICAOAddress();
                        if(selected && !marker.isInfoWindowShown())
                        {
                            marker.showInfoWindow();
                        }
                        else if(selected)
                        {
                            model.setSelectedICAOAddress(0);
                            selectionMarker.setVisible(false);
                            marker.closeInfoWindow();
                        }
                        else
                        {
                            model.setSelectedICAOAddress(icaoAddress);
                            selectionMarker.setPosition(marker.getPosition());
                            selectionMarker.setAlpha(SELECTION_MARKER_ALPHA);
                            marker.showInfoWindow();
                        }
                        return true;
                    }
                });
            }
            if(aircraftOverlay != null)
            {
                boolean selected = icaoAddress == selectedICAOAddress;
                // A route is drawn in mode 2 for every aircraft and in mode 1 only for the
                // selected one: with mode 1, an aircraft that is not selected gets false.
                boolean routeEnabled = routesEnabled == 2 || (routesEnabled == 1 && selected);
                aircraftOverlay.update(this, plane, altitudeRangeEnabled, routeEnabled);
                if(selected)
                {
                    // The ring follows the selected aircraft's marker on every refresh, so it
                    // tracks movement without a tap.
                    selectionMarker.setPosition(aircraftOverlay.getMarker().getPosition());
                    selectionMarker.setAlpha(SELECTION_MARKER_ALPHA);
                }
            }
        }
        // One invalidate after all overlays are updated redraws the map once per refresh.
        mapView.invalidate();
    }

    private boolean ipAddressValid(String ipAddress)
    {
        if(ipAddress != null && !ipAddress.isEmpty())
        {
            // A limit of -1 keeps trailing empty fields, so "1.2.3." yields four fields, the last
            // empty, and fails at parsing instead of counting as three.
            String[] fields = ipAddress.split("\\.", -1);
            if(fields.length == 4)
            {
                for(String field : fields)
                {
                    // Leading zeros are rejected, so "01" fails while a lone "0" is allowed.
                    if(field.startsWith("0") && field.length() > 1)
                    {
                        return false;
                    }
                    try
                    {
                        // Each field must parse as a decimal int from 0 to 255; empty or
                        // non-numeric fields make parseInt throw, and that returns false.
                        int f = Integer.parseInt(field);
                        if(f < 0 || f > 255)
                        {
                            return false;
                        }
                    }
                    catch(NumberFormatException e)
                    {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Shows a modal message with a single OK button that just dismisses it.
     */
    private void showMessage(String message)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("OK", null);
        alertDialogBuilder.show();
    }

    /**
     * Does nothing when no view has focus.
     */
    private void removeKeyboardAndFocus()
    {
        View view = getCurrentFocus();
        if(view != null)
        {
            ((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    /**
     * nativeCanStart and nativeCanStop report whether a start or stop is allowed now; the Start
     * and Stop items use both to choose between acting and showing a message.
     */
    public native boolean nativeCanStart();

    public native boolean nativeCanStop();

    /**
     * Writes native data into the given model; called every 2 s and followed by
     * model.updateDerivedData.
     */
    public native void nativeGetData(Model model);

    /**
     * Compared with 2000000 by the timer to fill the samples progress bar.
     */
    public native int nativeGetSamplesConsumed();

    public native float nativeGetMaxOutput();

    /**
     * Text for the JSON tab while not recording, fetched every 2 s only when that tab is selected.
     */
    public native String nativeGetJSON();

    public native boolean nativeStartedRecording();

    /**
     * Recorded text, loaded into the JSON tab once while it is empty.
     */
    public native String nativeGetRecordedData();

    /**
     * gain is NaN with AGC on; external is true when an external driver app accepted the
     * connection.
     */
    public native boolean nativeStart(String ipAddress, int port, float gain, boolean external);

    public native boolean nativeStartRecording(String ipAddress, int port, float gain, boolean external);

    /**
     * Called only when nativeCanStop reports true.
     */
    public native void nativeStop();

    public native void nativeTune(int tunedFrequency);

    public native void nativeSetFrequencyCorrection(int frequencyCorrection);

    public native void nativeSetTunerAGCEnabled(boolean tunerAGCEnabled);

    public native void nativeSetManualTunerGain(float manualTunerGain);

    public native void nativeSetAudioEnabled(boolean audioEnabled);

    public native void nativeSetVolume(float volume);

    public native void nativeSetPurgeEnabled(boolean purgeEnabled);

    public native void nativeSetMaxDataAge(int maxDataAge);

    public native void nativeSetReceiverLatLon(double receiverLat, double receiverLon);

    public native void nativeSetAltitudeRangeEnabled(boolean altitudeRangeEnabled, int minAltitude, int maxAltitude);

    /**
     * Read every 5 s for the total, valid and corrected counts.
     */
    public native MsgStats nativeGetMsgStats();

    public native void nativeResetMsgStats();

    /**
     * Checked before location requests and when choosing the playback toasts.
     */
    public native boolean nativeStartedPlayback();

    /**
     * Takes the whole recorded resource as one string; on success startCommon sends the current
     * settings.
     */
    public native boolean nativeStartPlayback(String json);
}
