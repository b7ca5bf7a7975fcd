/*
 * Holds the radar app's settings and the live aircraft table, and tells a ModelWatcher about
 * changes. load reads each setting from SharedPreferences, falling back to a default, and reports
 * every value to the watcher whether or not it changed; save writes the same keys back in one
 * editor commit. Most setters store a value and notify the watcher only when it differs, but the
 * IP address and port setters never notify. Aircraft are created on first lookup and removed by
 * the delete methods, with each add and removal reported to the watcher. updateDerivedData fills
 * in range and bearing from the receiver position, and getSortedAircraft builds ordered lists for
 * display.
 */
package me.dravino.adsbradar;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Model
{
	/**
	 * Receives a callback for each setting that load reports or a setter changes, and for each
	 * aircraft that is added or deleted; it is fixed at construction.
	 */
	private final ModelWatcher watcher;
	private boolean helpAccessed;
	private boolean noAdvertsPurchased;
	/**
	 * Wall-clock milliseconds from the last setNoAdvertsPurchased(true) call, or 0 after a false
	 * call or when nothing was stored.
	 */
	private long noAdvertsPurchasedLastSetTime;
	private String ipAddress;
	private int port;
	private int tunedFrequency;
	private int frequencyCorrection;
	private boolean tunerAGCEnabled;
	private float manualTunerGain;
	private boolean audioEnabled;
	private float volume;
	private boolean purgeEnabled;
	private int maxDataAge;
	private boolean gpsEnabled;
	/**
	 * Receiver position in degrees; updateDerivedData measures each aircraft's range and bearing
	 * from here.
	 */
	private double receiverLat;
	private double receiverLon;
	private boolean altitudeRangeEnabled;
	private int minAltitude;
	private int maxAltitude;
	private boolean rangeRingsEnabled;
	private float rangeRingSeparation;
	private boolean compassRoseEnabled;
	private boolean radialsEnabled;
	private boolean labelsEnabled;
	private int labelSize;
	private int labelPosition;
	private boolean northUpOnRadarEnabled;
	private int routesEnabled;
	private boolean mapTileDPIScalingEnabled;
	private boolean northUpOnMapEnabled;
	private SortType sortType;
	private boolean reverseSort;
	private int compassBearing;
	/**
	 * Zero marks a cleared selection: deleting the selected aircraft, or deleting all aircraft,
	 * resets the selection to 0.
	 */
	private int selectedICAOAddress;

	/**
	 * Keyed by ICAO address; because it is a TreeMap, values() iterates in ascending address
	 * order, which getSortedAircraft relies on for its ICAO_ADDRESS case and for the order of
	 * aircraft it cannot rank.
	 */
	private Map<Integer, Aircraft> aircraftMap;

	/**
	 * Only the map and the watcher are set up here, so every setting keeps its Java default
	 * (false, 0, or null for ipAddress and sortType) until load runs.
	 */
	public Model(ModelWatcher watcher)
	{
		aircraftMap = new TreeMap<Integer, Aircraft>();
		
		this.watcher = watcher;
	}
	
	/**
	 * Each value is assigned before its watcher call so the watcher sees the new state. Unlike the
	 * setters, this notifies even when a value matches what the field already held, so the watcher
	 * receives the full set of settings.
	 */
	public void load(SharedPreferences prefs)
	{
		helpAccessed = prefs.getBoolean("helpAccessed", false);
		watcher.helpAccessedChanged(helpAccessed);

		noAdvertsPurchased = prefs.getBoolean("noAdvertsPurchased", false);
		noAdvertsPurchasedLastSetTime = prefs.getLong("noAdvertsPurchasedLastSetTime", 0);
		watcher.noAdvertsPurchasedChanged(noAdvertsPurchased);
		
		ipAddress = prefs.getString("ipAddress", "127.0.0.1");
		watcher.ipAddressChanged(ipAddress);

		port = prefs.getInt("port", 1234);
		watcher.portChanged(port);
		
		tunedFrequency = prefs.getInt("tunedFrequency", 1090000000);
		watcher.tunedFrequencyChanged(tunedFrequency);
		
		frequencyCorrection = prefs.getInt("frequencyCorrection", 0);
		watcher.frequencyCorrectionChanged(frequencyCorrection);
		
		tunerAGCEnabled = prefs.getBoolean("tunerAGCEnabled", false);
		watcher.tunerAGCEnabledChanged(tunerAGCEnabled);
		
		manualTunerGain = prefs.getFloat("manualTunerGain", 1.0f);
		watcher.manualTunerGainChanged(manualTunerGain);
		
		audioEnabled = prefs.getBoolean("audioEnabled", true);
		watcher.audioEnabledChanged(audioEnabled);
		
		volume = prefs.getFloat("volume", 1.0f);
		watcher.volumeChanged(volume);
		
		purgeEnabled = prefs.getBoolean("purgeEnabled", true);
		watcher.purgeEnabledChanged(purgeEnabled);
		
		maxDataAge = prefs.getInt("maxDataAge", 60);
		watcher.maxDataAgeChanged(maxDataAge);

		gpsEnabled = prefs.getBoolean("gpsEnabled", true);
		watcher.gpsEnabledChanged(gpsEnabled);
		
		// SharedPreferences has no double accessor, so coordinates are stored as the raw 64-bit
		// pattern from doubleToLongBits and turned back into doubles here; save uses the matching
		// conversion.
		receiverLat = Double.longBitsToDouble(prefs.getLong("receiverLat", Double.doubleToLongBits(0.0)));
		receiverLon = Double.longBitsToDouble(prefs.getLong("receiverLon", Double.doubleToLongBits(0.0)));
		watcher.receiverLatLonChanged(receiverLat, receiverLon);

		altitudeRangeEnabled = prefs.getBoolean("altitudeRangeEnabled", false);
		watcher.altitudeRangeEnabledChanged(altitudeRangeEnabled);

		minAltitude = prefs.getInt("minAltitude", 0);
		watcher.minAltitudeChanged(minAltitude);

		// With Integer.MAX_VALUE as the default, a fresh install has no effective upper altitude
		// limit.
		maxAltitude = prefs.getInt("maxAltitude", Integer.MAX_VALUE);
		watcher.maxAltitudeChanged(maxAltitude);

		rangeRingsEnabled = prefs.getBoolean("rangeRingsEnabled", true);
		watcher.rangeRingsEnabledChanged(rangeRingsEnabled);
		
		rangeRingSeparation = prefs.getFloat("rangeRingSeparation", 10.0f);
		watcher.rangeRingSeparationChanged(rangeRingSeparation);
		
		compassRoseEnabled = prefs.getBoolean("compassRoseEnabled", true);
		watcher.compassRoseEnabledChanged(compassRoseEnabled);
		
		radialsEnabled = prefs.getBoolean("radialsEnabled", true);
		watcher.radialsEnabledChanged(radialsEnabled);
		
		labelsEnabled = prefs.getBoolean("labelsEnabled", true);
		watcher.labelsEnabledChanged(labelsEnabled);

		labelSize = prefs.getInt("labelSize", 0);
		watcher.labelSizeChanged(labelSize);

		labelPosition = prefs.getInt("labelPosition", 0);
		watcher.labelPositionChanged(labelPosition);

		northUpOnRadarEnabled = prefs.getBoolean("northUpOnRadarEnabled", true);
		watcher.northUpOnRadarEnabledChanged(northUpOnRadarEnabled);

		routesEnabled = prefs.getInt("routesEnabled", 2);
		watcher.routesEnabledChanged(routesEnabled);

		mapTileDPIScalingEnabled = prefs.getBoolean("mapTileDPIScalingEnabled", true);
		watcher.mapTileDPIScalingEnabledChanged(mapTileDPIScalingEnabled);

		northUpOnMapEnabled = prefs.getBoolean("northUpOnMapEnabled", true);
		watcher.northUpOnMapEnabledChanged(northUpOnMapEnabled);

		// Stored numbers map to sort types explicitly, not by enum ordinal, and must stay in step
		// with the switch in save. A stored number outside 0 to 7 matches no case and leaves
		// sortType as it was before this call.
		switch(prefs.getInt("sortType", 0))
		{
		case 0:
			sortType = SortType.ICAO_ADDRESS;
			break;
		case 1:
			sortType = SortType.CALLSIGN;
			break;
		case 2:
			sortType = SortType.WAKE_VORTEX_CATEGORY;
			break;
		case 3:
			sortType = SortType.RANGE;
			break;
		case 4:
			sortType = SortType.SPEED;
			break;
		case 5:
			sortType = SortType.ALTITUDE;
			break;
		case 6:
			sortType = SortType.AGE;
			break;
		case 7:
			sortType = SortType.LAT_LON_AGE;
			break;
		}
		watcher.sortTypeChanged(sortType);

		reverseSort = prefs.getBoolean("reverseSort", false);
		watcher.reverseSortChanged(reverseSort);

		compassBearing = prefs.getInt("compassBearing", 0);
		watcher.compassBearingChanged(compassBearing);
		
		selectedICAOAddress = prefs.getInt("selectedICAOAddress", 0);
		watcher.selectedICAOAddressChanged(selectedICAOAddress);
	}
	
	/**
	 * All keys go through one editor and are written together by the single commit at the end,
	 * using the same key names and defaults that load reads.
	 */
	public void save(SharedPreferences prefs)
	{
		SharedPreferences.Editor edit = prefs.edit();
		
		edit.putBoolean("helpAccessed", helpAccessed);
		edit.putBoolean("noAdvertsPurchased", noAdvertsPurchased);
		edit.putLong("noAdvertsPurchasedLastSetTime", noAdvertsPurchasedLastSetTime);
		edit.putString("ipAddress", ipAddress);
		edit.putInt("port", port);
		edit.putInt("tunedFrequency", tunedFrequency);
		edit.putInt("frequencyCorrection", frequencyCorrection);
		edit.putBoolean("tunerAGCEnabled", tunerAGCEnabled);
		edit.putFloat("manualTunerGain", manualTunerGain);
		edit.putBoolean("audioEnabled", audioEnabled);
		edit.putFloat("volume", volume);
		edit.putBoolean("purgeEnabled", purgeEnabled);
		edit.putInt("maxDataAge", maxDataAge);
		edit.putBoolean("gpsEnabled", gpsEnabled);
		// Stored as raw bits so the full double precision survives the round trip through a long
		// preference.
		edit.putLong("receiverLat", Double.doubleToLongBits(receiverLat));
		edit.putLong("receiverLon", Double.doubleToLongBits(receiverLon));
		edit.putBoolean("altitudeRangeEnabled", altitudeRangeEnabled);
		edit.putInt("minAltitude", minAltitude);
		edit.putInt("maxAltitude", maxAltitude);
		edit.putBoolean("rangeRingsEnabled", rangeRingsEnabled);
		edit.putFloat("rangeRingSeparation", rangeRingSeparation);
		edit.putBoolean("compassRoseEnabled", compassRoseEnabled);
		edit.putBoolean("radialsEnabled", radialsEnabled);
		edit.putBoolean("labelsEnabled", labelsEnabled);
		edit.putInt("labelSize", labelSize);
		edit.putInt("labelPosition", labelPosition);
		edit.putBoolean("northUpOnRadarEnabled", northUpOnRadarEnabled);
		edit.putInt("routesEnabled", routesEnabled);
		edit.putBoolean("mapTileDPIScalingEnabled", mapTileDPIScalingEnabled);
		edit.putBoolean("northUpOnMapEnabled", northUpOnMapEnabled);
		// Same number-to-type table as in load, written out in reverse; change both together.
		switch(sortType)
		{
		case ICAO_ADDRESS:
			edit.putInt("sortType", 0);
			break;
		case CALLSIGN:
			edit.putInt("sortType", 1);
			break;
		case WAKE_VORTEX_CATEGORY:
			edit.putInt("sortType", 2);
			break;
		case RANGE:
			edit.putInt("sortType", 3);
			break;
		case SPEED:
			edit.putInt("sortType", 4);
			break;
		case ALTITUDE:
			edit.putInt("sortType", 5);
			break;
		case AGE:
			edit.putInt("sortType", 6);
			break;
		case LAT_LON_AGE:
			edit.putInt("sortType", 7);
			break;
		}
		edit.putBoolean("reverseSort", reverseSort);
		edit.putInt("compassBearing", compassBearing);
		edit.putInt("selectedICAOAddress", selectedICAOAddress);
		
		// commit writes to storage synchronously before returning, so the saved values are on disk
		// when save returns.
		edit.commit();
	}
	
	/**
	 * Pattern shared by most setters below: compare with the current value, and only on a
	 * difference assign and notify the watcher, so repeating a value causes no callback.
	 */
	public void setHelpAccessed(boolean helpAccessed)
	{
		if(this.helpAccessed != helpAccessed)
		{
			this.helpAccessed = helpAccessed;
			watcher.helpAccessedChanged(helpAccessed);
		}
	}
	
	public boolean getHelpAccessed()
	{
		return helpAccessed;
	}
	
	/**
	 * The timestamp is refreshed on every call, even when the flag is unchanged: calling with true
	 * again updates the time, and calling with false sets it back to 0. The watcher is still
	 * notified only when the flag itself changes.
	 */
	public void setNoAdvertsPurchased(boolean noAdvertsPurchased)
	{
		noAdvertsPurchasedLastSetTime = noAdvertsPurchased ? System.currentTimeMillis() : 0;
		
		if(this.noAdvertsPurchased != noAdvertsPurchased)
		{
			this.noAdvertsPurchased = noAdvertsPurchased;
			watcher.noAdvertsPurchasedChanged(noAdvertsPurchased);
		}
	}
	
	public boolean getNoAdvertsPurchased()
	{
		return noAdvertsPurchased;
	}
	
	public long getNoAdvertsPurchasedLastSetTime()
	{
		return noAdvertsPurchasedLastSetTime;
	}
	
	/**
	 * Stores the new address but does not notify the watcher.
	 */
	public void setIPAddress(String ipAddress)
	{
		if(!this.ipAddress.equals(ipAddress))
		{
			this.ipAddress = ipAddress;
		}
	}
	
	public String getIPAddress()
	{
		return ipAddress;
	}
	
	/**
	 * Clamps to 0 to 65535 before storing, so 70000 is stored as 65535 and -5 as 0. Like
	 * setIPAddress, it does not notify the watcher.
	 */
	public void setPort(int port)
	{
		if(port < 0) port = 0;
		else if(port > 65535) port = 65535;
		if(this.port != port)
		{
			this.port = port;
		}
	}
	
	public int getPort()
	{
		return port;
	}
	
	public void setTunedFrequency(int tunedFrequency)
	{
		if(this.tunedFrequency != tunedFrequency)
		{
			this.tunedFrequency = tunedFrequency;
			watcher.tunedFrequencyChanged(tunedFrequency);
		}
	}
	
	public int getTunedFrequency()
	{
		return tunedFrequency;
	}
	
	public void setFrequencyCorrection(int frequencyCorrection)
	{
		if(this.frequencyCorrection != frequencyCorrection)
		{
			this.frequencyCorrection = frequencyCorrection;
			watcher.frequencyCorrectionChanged(frequencyCorrection);
		}
	}
	
	public int getFrequencyCorrection()
	{
		return frequencyCorrection;
	}
	
	public void setTunerAGCEnabled(boolean tunerAGCEnabled)
	{
		if(this.tunerAGCEnabled != tunerAGCEnabled)
		{
			this.tunerAGCEnabled = tunerAGCEnabled;
			watcher.tunerAGCEnabledChanged(tunerAGCEnabled);
		}
	}
	
	public boolean getTunerAGCEnabled()
	{
		return tunerAGCEnabled;
	}
	
	public void setManualTunerGain(float manualTunerGain)
	{
		if(this.manualTunerGain != manualTunerGain)
		{
			this.manualTunerGain = manualTunerGain;
			watcher.manualTunerGainChanged(manualTunerGain);
		}
	}
	
	public float getManualTunerGain()
	{
		return manualTunerGain;
	}
	
	public void setAudioEnabled(boolean audioEnabled)
	{
		if(this.audioEnabled != audioEnabled)
		{
			this.audioEnabled = audioEnabled;
			watcher.audioEnabledChanged(audioEnabled);
		}
	}
	
	public boolean getAudioEnabled()
	{
		return audioEnabled;
	}
	
	public void setVolume(float volume)
	{
		if(this.volume != volume)
		{
			this.volume = volume;
			watcher.volumeChanged(volume);
		}
	}
	
	public float getVolume()
	{
		return volume;
	}
	
	public void setPurgeEnabled(boolean purgeEnabled)
	{
		if(this.purgeEnabled != purgeEnabled)
		{
			this.purgeEnabled = purgeEnabled;
			watcher.purgeEnabledChanged(purgeEnabled);
		}
	}
	
	public boolean getPurgeEnabled()
	{
		return purgeEnabled;
	}
	
	public void setMaxDataAge(int maxDataAge)
	{
		if(this.maxDataAge != maxDataAge)
		{
			this.maxDataAge = maxDataAge;
			watcher.maxDataAgeChanged(maxDataAge);
		}
	}
	
	public int getMaxDataAge()
	{
		return maxDataAge;
	}
		
	public void setGPSEnabled(boolean gpsEnabled)
	{
		if(this.gpsEnabled != gpsEnabled)
		{
			this.gpsEnabled = gpsEnabled;
			watcher.gpsEnabledChanged(gpsEnabled);
		}
	}
	
	public boolean getGPSEnabled()
	{
		return gpsEnabled;
	}
	
	/**
	 * Treats the position as one value: a change in either coordinate stores both and sends a
	 * single callback with the pair.
	 */
	public void setReceiverLatLon(double receiverLat, double receiverLon)
	{
		if((this.receiverLat != receiverLat) || (this.receiverLon != receiverLon))
		{
			this.receiverLat = receiverLat;
			this.receiverLon = receiverLon;
			watcher.receiverLatLonChanged(receiverLat, receiverLon);
		}
	}
	
	public double getReceiverLat()
	{
		return receiverLat;
	}
	
	public double getReceiverLon()
	{
		return receiverLon;
	}
	
	public void setAltitudeRangeEnabled(boolean altitudeRangeEnabled)
	{
		if(this.altitudeRangeEnabled != altitudeRangeEnabled)
		{
			this.altitudeRangeEnabled = altitudeRangeEnabled;
			watcher.altitudeRangeEnabledChanged(altitudeRangeEnabled);
		}
	}
	
	public boolean getAltitudeRangeEnabled()
	{
		return altitudeRangeEnabled;
	}
	
	/**
	 * Keeps the minimum below the maximum by pushing the other limit to its widest value. Example:
	 * with min 0 and max 10000, setMinAltitude(12000) stores 12000, notifies, then calls
	 * setMaxAltitude(Integer.MAX_VALUE); there MAX_VALUE <= 12000 is false, so the recursion
	 * stops.
	 */
	public void setMinAltitude(int minAltitude)
	{
		if(this.minAltitude != minAltitude)
		{
			this.minAltitude = minAltitude;
			watcher.minAltitudeChanged(minAltitude);
			// Runs after the watcher call, so the watcher sees the new minimum first and then the
			// widened maximum as a separate change.
			if(this.minAltitude >= maxAltitude) setMaxAltitude(Integer.MAX_VALUE);
		}
	}
	
	public int getMinAltitude()
	{
		return minAltitude;
	}
	
	/**
	 * Mirror of setMinAltitude. Example: with min 1000, setMaxAltitude(500) stores 500 and then
	 * calls setMinAltitude(0), which stops because 0 >= 500 is false. With min already 0,
	 * setMaxAltitude(0) calls setMinAltitude(0), which changes nothing, leaving both limits at 0.
	 */
	public void setMaxAltitude(int maxAltitude)
	{
		if(this.maxAltitude != maxAltitude)
		{
			this.maxAltitude = maxAltitude;
			watcher.maxAltitudeChanged(maxAltitude);
			// The mutual calls end because each reset value (0 or Integer.MAX_VALUE) either
			// matches the current field, which makes the other setter return early, or fails the
			// other setter's check.
			if(this.maxAltitude <= minAltitude) setMinAltitude(0);
		}
	}
	
	public int getMaxAltitude()
	{
		return maxAltitude;
	}
	
	public void setRangeRingsEnabled(boolean rangeRingsEnabled)
	{
		if(this.rangeRingsEnabled != rangeRingsEnabled)
		{
			this.rangeRingsEnabled = rangeRingsEnabled;
			watcher.rangeRingsEnabledChanged(rangeRingsEnabled);
		}
	}
	
	public boolean getRangeRingsEnabled()
	{
		return rangeRingsEnabled;
	}
	
	public void setRangeRingSeparation(float rangeRingSeparation)
	{
		if(this.rangeRingSeparation != rangeRingSeparation)
		{
			this.rangeRingSeparation = rangeRingSeparation;
			watcher.rangeRingSeparationChanged(rangeRingSeparation);
		}
	}
	
	public float getRangeRingSeparation()
	{
		return rangeRingSeparation;
	}
	
	public void setCompassRoseEnabled(boolean compassRoseEnabled)
	{
		if(this.compassRoseEnabled != compassRoseEnabled)
		{
			this.compassRoseEnabled = compassRoseEnabled;
			watcher.compassRoseEnabledChanged(compassRoseEnabled);
		}
	}
	
	public boolean getCompassRoseEnabled()
	{
		return compassRoseEnabled;
	}
	
	public void setRadialsEnabled(boolean radialsEnabled)
	{
		if(this.radialsEnabled != radialsEnabled)
		{
			this.radialsEnabled = radialsEnabled;
			watcher.radialsEnabledChanged(radialsEnabled);
		}
	}
	
	public boolean getRadialsEnabled()
	{
		return radialsEnabled;
	}
	
	public void setLabelsEnabled(boolean labelsEnabled)
	{
		if(this.labelsEnabled != labelsEnabled)
		{
			this.labelsEnabled = labelsEnabled;
			watcher.labelsEnabledChanged(labelsEnabled);
		}
	}
	
	public boolean getLabelsEnabled()
	{
		return labelsEnabled;
	}
	
	public void setLabelSize(int labelSize)
	{
		if(this.labelSize != labelSize)
		{
			this.labelSize = labelSize;
			watcher.labelSizeChanged(labelSize);
		}
	}
	
	public int getLabelSize()
	{
		return labelSize;
	}
	
	public void setLabelPosition(int labelPosition)
	{
		if(this.labelPosition != labelPosition)
		{
			this.labelPosition = labelPosition;
			watcher.labelPositionChanged(labelPosition);
		}
	}
	
	public int getLabelPosition()
	{
		return labelPosition;
	}
	
	public void setNorthUpOnRadarEnabled(boolean northUpOnRadarEnabled)
	{
		if(this.northUpOnRadarEnabled != northUpOnRadarEnabled)
		{
			this.northUpOnRadarEnabled = northUpOnRadarEnabled;
			watcher.northUpOnRadarEnabledChanged(northUpOnRadarEnabled);
		}
	}
	
	public boolean getNorthUpOnRadarEnabled()
	{
		return northUpOnRadarEnabled;
	}
	
	public void setRoutesEnabled(int routesEnabled)
	{
		if(this.routesEnabled != routesEnabled)
		{
			this.routesEnabled = routesEnabled;
			watcher.routesEnabledChanged(routesEnabled);
		}
	}
	
	public int getRoutesEnabled()
	{
		return routesEnabled;
	}
	
	public void setMapTileDPIScalingEnabled(boolean mapTileDPIScalingEnabled)
	{
		if(this.mapTileDPIScalingEnabled != mapTileDPIScalingEnabled)
		{
			this.mapTileDPIScalingEnabled = mapTileDPIScalingEnabled;
			watcher.mapTileDPIScalingEnabledChanged(mapTileDPIScalingEnabled);
		}
	}
	
	public boolean getMapTileDPIScalingEnabled()
	{
		return mapTileDPIScalingEnabled;
	}
	
	public void setNorthUpOnMapEnabled(boolean northUpOnMapEnabled)
	{
		if(this.northUpOnMapEnabled != northUpOnMapEnabled)
		{
			this.northUpOnMapEnabled = northUpOnMapEnabled;
			watcher.northUpOnMapEnabledChanged(northUpOnMapEnabled);
		}
	}
	
	public boolean getNorthUpOnMapEnabled()
	{
		return northUpOnMapEnabled;
	}
	
	public void setSortType(SortType sortType)
	{
		if(this.sortType != sortType)
		{
			this.sortType = sortType;
			watcher.sortTypeChanged(sortType);
		}
	}
	
	public SortType getSortType()
	{
		return sortType;
	}
	
	public void setReverseSort(boolean reverseSort)
	{
		if(this.reverseSort != reverseSort)
		{
			this.reverseSort = reverseSort;
			watcher.reverseSortChanged(reverseSort);
		}
	}
	
	public boolean getReverseSort()
	{
		return reverseSort;
	}
	
	public void setCompassBearing(int compassBearing)
	{
		if(this.compassBearing != compassBearing)
		{
			this.compassBearing = compassBearing;
			watcher.compassBearingChanged(compassBearing);
		}
	}
	
	public int getCompassBearing()
	{
		return compassBearing;
	}
	
	public void setSelectedICAOAddress(int selectedICAOAddress)
	{
		if(this.selectedICAOAddress != selectedICAOAddress)
		{
			this.selectedICAOAddress = selectedICAOAddress;
			watcher.selectedICAOAddressChanged(selectedICAOAddress);
		}
	}
	
	public int getSelectedICAOAddress()
	{
		return selectedICAOAddress;
	}
	
	/**
	 * Looking up an address always yields an aircraft: an unknown address creates an entry and
	 * reports aircraftAdded, so callers can fill in decoded data without checking first. Repeat
	 * calls for the same address return the same object and add nothing.
	 */
	public Aircraft getAircraft(int ICAOAddress)
	{
		Aircraft aircraft = aircraftMap.get(ICAOAddress);
		if(aircraft == null)
		{
			aircraft = new Aircraft(ICAOAddress);
			aircraftMap.put(ICAOAddress, aircraft);
			watcher.aircraftAdded(ICAOAddress);
		}
		
		return aircraft;
	}
	
	/**
	 * aircraftDeleted is reported even when the address was not in the map.
	 */
	public void deleteAircraft(int ICAOAddress)
	{
		// Clearing the selection first means the watcher hears about the selection change before
		// the deletion, while the aircraft is still in the map.
		if(selectedICAOAddress == ICAOAddress) setSelectedICAOAddress(0);
		aircraftMap.remove(ICAOAddress);
		watcher.aircraftDeleted(ICAOAddress);
	}
	
	/**
	 * The selection reset only notifies if something was selected; then each address present is
	 * reported in ascending order.
	 */
	public void deleteAllAircraft()
	{
		setSelectedICAOAddress(0);
		// Deletions are only reported inside the loop; removing entries here while iterating the
		// key set would throw ConcurrentModificationException, so the map is emptied afterwards.
		for(Integer ICAOAddress: aircraftMap.keySet())
		{
			watcher.aircraftDeleted(ICAOAddress);
		}
		aircraftMap.clear();
	}

	/**
	 * Must run before a RANGE sort for the ranges being compared to match the current positions.
	 * Aircraft without a valid position are skipped, so their derived range and bearing stay at
	 * whatever they held before.
	 */
	public void updateDerivedData()
	{
		for(Aircraft aircraft: aircraftMap.values())
		{
			if(aircraft.getLatLonValid())
			{
				// Using the Earth's radius in nautical miles makes the haversine result come out
				// in nautical miles.
				final double earthRadius = 3440.06479; // nautical miles
				// Range calculation (haversine)

				double rcLatRad = receiverLat * Math.PI / 180.0;
				double acLatRad = aircraft.getLat() * Math.PI / 180.0;
				double dLatRad = (aircraft.getLat() - receiverLat) * Math.PI / 180.0;
				double dLonRad = (aircraft.getLon() - receiverLon) * Math.PI / 180.0;
				
				// Haversine term. Example: receiver at 0,0 and aircraft at 0,1 give dLon of about
				// 0.017453 rad, a of about 7.615e-5, c of about 0.017453, and a range of about
				// 60.04 nautical miles.
				double a = Math.sin(dLatRad / 2.0) * Math.sin(dLatRad / 2.0) + Math.cos(rcLatRad) * Math.cos(acLatRad) * Math.sin(dLonRad / 2.0) * Math.sin(dLonRad / 2.0);
				double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
				double range = earthRadius * c;
				
				// Bearing calculation

				double y = Math.sin(dLonRad) * Math.cos(acLatRad);

				double x = Math.cos(rcLatRad) * Math.sin(acLatRad) -
				        Math.sin(rcLatRad) * Math.cos(acLatRad) * Math.cos(dLonRad);
				
				// Initial great-circle bearing from receiver to aircraft. atan2 returns -180 to
				// 180 degrees, so adding 360 and taking % 360 maps it to 0 up to 360: -90 becomes
				// 270. For the example above, y is about 0.017452 and x is 0, giving 90 degrees,
				// due east.
				double bearing = (Math.atan2(y, x) * 180.0 / Math.PI + 360.0) % 360; // in degrees
				
				// Range and bearing are written together, so they always come from the same
				// position.
				aircraft.setDerivedRangeAndBearing(range, bearing);
			}
		}
	}
	
	/**
	 * Returns a new list, so callers can change it without touching the map. Aircraft that have
	 * the sort field are sorted ascending, reversed if requested, and then followed by those that
	 * lack it. Example: a reversed RANGE sort with A at 5 nm, B at 20 nm and C without a position
	 * gives B, A, C.
	 */
	public List<Aircraft> getSortedAircraft(SortType sortType, boolean reverse)
	{
		ArrayList<Aircraft> aircraft = new ArrayList<Aircraft>();
		ArrayList<Aircraft> invalidAircraft = new ArrayList<Aircraft>();
		// ICAO_ADDRESS and AGE put every aircraft in the sorted part; the other cases set aside
		// aircraft whose field is null, undefined or not available, so the comparators never see
		// those values.
		switch(sortType)
		{
		case ICAO_ADDRESS:
			aircraft.addAll(aircraftMap.values());
			// Auto-sorted by ICAO address already due to TreeMap
			break;
		case CALLSIGN:
			for(Aircraft a: aircraftMap.values())
			{
				if(a.getCallsign() != null) aircraft.add(a);
				else invalidAircraft.add(a);
			}
			// Collections.sort is stable and the input comes in ascending ICAO order, so aircraft
			// with equal keys stay ordered by address before any reversal.
			Collections.sort(aircraft, new Comparator<Aircraft>() {
				@Override
				public int compare(Aircraft a1, Aircraft a2)
				{
					return a1.getCallsign().compareTo(a2.getCallsign());
				}});
			break;
		case WAKE_VORTEX_CATEGORY:
			for(Aircraft a: aircraftMap.values())
			{
				if(a.getWakeVortexCategory() != null) aircraft.add(a);
				else invalidAircraft.add(a);
			}
			Collections.sort(aircraft, new Comparator<Aircraft>() {
				@Override
				public int compare(Aircraft a1, Aircraft a2)
				{
					return a1.getWakeVortexCategory().compareTo(a2.getWakeVortexCategory());
				}});
			break;
		case RANGE:
			for(Aircraft a: aircraftMap.values())
			{
				if(a.getLatLonValid()) aircraft.add(a);
				else invalidAircraft.add(a);
			}
			Collections.sort(aircraft, new Comparator<Aircraft>() {
				@Override
				public int compare(Aircraft a1, Aircraft a2)
				{
					// Uses the range stored by the last updateDerivedData call, not a fresh
					// calculation.
					return Double.valueOf(a1.getDerivedRange()).compareTo(a2.getDerivedRange());
				}});
			break;
		case SPEED:
			for(Aircraft a: aircraftMap.values())
			{
				Aircraft.SpeedType st = a.getSpeedType();
				// Both UNDEFINED and NOT_AVAILABLE speeds go to the unranked group, which keeps
				// them out of the comparison.
				if((st != Aircraft.SpeedType.UNDEFINED) && (st != Aircraft.SpeedType.NOT_AVAILABLE)) aircraft.add(a);
				else invalidAircraft.add(a);
			}
			Collections.sort(aircraft, new Comparator<Aircraft>() {
				@Override
				public int compare(Aircraft a1, Aircraft a2)
				{
					return Double.valueOf(a1.getSpeed()).compareTo(a2.getSpeed());
				}});
			break;
		case ALTITUDE:
			for(Aircraft a: aircraftMap.values())
			{
				Aircraft.AltitudeType at = a.getAltitudeType();
				if((at != Aircraft.AltitudeType.UNDEFINED) && (at != Aircraft.AltitudeType.NOT_AVAILABLE)) aircraft.add(a);
				else invalidAircraft.add(a);
			}
			Collections.sort(aircraft, new Comparator<Aircraft>() {
				@Override
				public int compare(Aircraft a1, Aircraft a2)
				{
					return Integer.valueOf(a1.getAltitude()).compareTo(a2.getAltitude());
				}});
			break;
		case AGE:
			// Every aircraft has an age, so nothing is set aside here.
			aircraft.addAll(aircraftMap.values());
			Collections.sort(aircraft, new Comparator<Aircraft>() {
				@Override
				public int compare(Aircraft a1, Aircraft a2)
				{
					return Integer.valueOf(a1.getAge()).compareTo(a2.getAge());
				}});
			break;
		case LAT_LON_AGE:
			for(Aircraft a: aircraftMap.values())
			{
				if(a.getLatLonValid()) aircraft.add(a);
				else invalidAircraft.add(a);
			}
			Collections.sort(aircraft, new Comparator<Aircraft>() {
				@Override
				public int compare(Aircraft a1, Aircraft a2)
				{
					return Integer.valueOf(a1.getLatLonAge()).compareTo(a2.getLatLonAge());
				}});
			break;
		}
		// Only the ranked part is reversed; after reversal, ties come out in descending address
		// order.
		if(reverse) Collections.reverse(aircraft);
		// Aircraft without the field always go last, in ascending ICAO order, whatever the sort
		// direction.
		aircraft.addAll(invalidAircraft);
		return aircraft;
	}
	
	/**
	 * load and save convert these constants to and from explicit numbers, so reordering them does
	 * not change the stored values, but a new constant needs a case in both switches.
	 */
	public static enum SortType
	{
		ICAO_ADDRESS,
		CALLSIGN,
		WAKE_VORTEX_CATEGORY,
		RANGE,
		SPEED,
		ALTITUDE,
		AGE,
		LAT_LON_AGE
	}
}
