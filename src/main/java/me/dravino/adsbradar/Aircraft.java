package me.dravino.adsbradar;

/**
 * One aircraft's latest data. The setters are called by the native library with the decoded values.
 */
public class Aircraft
{
	private final int ICAOAddress;
	private String callsign;
	private String wakeVortexCategory;
	private boolean latLonValid;
	private double lat;
	private double lon;
	private int altitude;
	private AltitudeType altitudeType = AltitudeType.UNDEFINED;
	private double speed;
	private SpeedType speedType = SpeedType.UNDEFINED;
	private double track = Double.NaN;
	private int age;
	private int latLonAge;
	private double derivedRange;
	private double derivedBearing;

	public Aircraft(int ICAOAddress)
	{
		this.ICAOAddress = ICAOAddress;
	}

	public int getICAOAddress()
	{
		return ICAOAddress;
	}

	public void setCallsign(String callsign)
	{
		this.callsign = callsign;
	}

	public String getCallsign()
	{
		return callsign;
	}

	public void setWakeVortexCategory(String wakeVortexCategory)
	{
		this.wakeVortexCategory = wakeVortexCategory;
	}

	public String getWakeVortexCategory()
	{
		return wakeVortexCategory;
	}

	public void setLatLon(double lat, double lon)
	{
		this.lat = lat;
		this.lon = lon;
		latLonValid = true;
	}

	public boolean getLatLonValid()
	{
		return latLonValid;
	}

	public double getLat()
	{
		return lat;
	}

	public double getLon()
	{
		return lon;
	}

	/**
	 * altitudeType is an AltitudeType ordinal; an unknown one counts as UNDEFINED.
	 */
	public void setAltitude(int altitude, int altitudeType)
	{
		AltitudeType[] types = AltitudeType.values();
		this.altitude = altitude;
		this.altitudeType = (altitudeType >= 0 && altitudeType < types.length) ? types[altitudeType] : AltitudeType.UNDEFINED;
	}

	public int getAltitude()
	{
		return altitude;
	}

	public AltitudeType getAltitudeType()
	{
		return altitudeType;
	}

	/**
	 * speedType is a SpeedType ordinal; an unknown one counts as UNDEFINED.
	 */
	public void setSpeed(double speed, int speedType)
	{
		SpeedType[] types = SpeedType.values();
		this.speed = speed;
		this.speedType = (speedType >= 0 && speedType < types.length) ? types[speedType] : SpeedType.UNDEFINED;
	}

	public double getSpeed()
	{
		return speed;
	}

	public SpeedType getSpeedType()
	{
		return speedType;
	}

	public void setTrack(double track)
	{
		this.track = track;
	}

	/**
	 * Degrees clockwise from true north, NaN when unknown.
	 */
	public double getTrack()
	{
		return track;
	}

	public void setAge(int age)
	{
		this.age = age;
	}

	public int getAge()
	{
		return age;
	}

	public void setLatLonAge(int latLonAge)
	{
		this.latLonAge = latLonAge;
	}

	public int getLatLonAge()
	{
		return latLonAge;
	}

	public void setDerivedRangeAndBearing(double derivedRange, double derivedBearing)
	{
		this.derivedRange = derivedRange;
		this.derivedBearing = derivedBearing;
	}

	/**
	 * Nautical miles from the receiver.
	 */
	public double getDerivedRange()
	{
		return derivedRange;
	}

	/**
	 * Degrees clockwise from true north, seen from the receiver.
	 */
	public double getDerivedBearing()
	{
		return derivedBearing;
	}

	/**
	 * The native library passes these as ordinals, so the order is fixed.
	 */
	public static enum SpeedType
	{
		UNDEFINED,
		NOT_AVAILABLE,
		GROUND_SPEED,
		INDICATED_AIRSPEED,
		TRUE_AIRSPEED
	}

	public static enum AltitudeType
	{
		UNDEFINED,
		NOT_AVAILABLE,
		BAROMETRIC,
		GNSS
	}
}
