/*
 * Listener with one callback for each observable setting or state value, each given that value's
 * new value. aircraftAdded and aircraftDeleted pass only the address of the aircraft concerned. An
 * implementer must supply every method, even for values it ignores.
 */
package me.dravino.adsbradar;

public interface ModelWatcher
{
	void helpAccessedChanged(boolean helpAccessed);
	void noAdvertsPurchasedChanged(boolean noAdvertsPurchased);
	void ipAddressChanged(String ipAddress);
	void portChanged(int port);
	void tunedFrequencyChanged(int tunedFrequency);
	void frequencyCorrectionChanged(int frequencyCorrection);
	void tunerAGCEnabledChanged(boolean tunerAGCEnabled);
	void manualTunerGainChanged(float manualTunerGain);
	void audioEnabledChanged(boolean audioEnabled);
	void volumeChanged(float volume);
	void purgeEnabledChanged(boolean purgeEnabled);
	void maxDataAgeChanged(int maxDataAge);
	void gpsEnabledChanged(boolean gpsEnabled);
	/**
	 * Latitude and longitude arrive in one call, so a listener never sees a new latitude paired
	 * with an old longitude.
	 */
	void receiverLatLonChanged(double receiverLat, double receiverLon);
	void altitudeRangeEnabledChanged(boolean altitudeRangeEnabled);
	void minAltitudeChanged(int minAltitude);
	void maxAltitudeChanged(int maxAltitude);
	void rangeRingsEnabledChanged(boolean rangeRingsEnabled);
	void rangeRingSeparationChanged(float rangeRingSeparation);
	void compassRoseEnabledChanged(boolean compassRoseEnabled);
	void radialsEnabledChanged(boolean radialsEnabled);
	void labelsEnabledChanged(boolean labelsEnabled);
	void labelSizeChanged(int labelSize);
	void labelPositionChanged(int labelPosition);
	void northUpOnRadarEnabledChanged(boolean northUpOnRadarEnabled);
	/**
	 * An int, not a boolean: the map menu offers routes off as well as routes for the selected
	 * aircraft only.
	 */
	void routesEnabledChanged(int routesEnabled);
	void mapTileDPIScalingEnabledChanged(boolean mapTileDPIScalingEnabled);
	void northUpOnMapEnabledChanged(boolean northUpOnMapEnabled);
	void sortTypeChanged(Model.SortType sortType);
	void reverseSortChanged(boolean reverseSort);
	void compassBearingChanged(int compassBearing);
	/**
	 * The tests show 0 here when no aircraft is selected, after a second click on a selected row.
	 */
	void selectedICAOAddressChanged(int selectedICAOAddress);
	void aircraftAdded(int ICAOAddress);
	void aircraftDeleted(int ICAOAddress);
}
