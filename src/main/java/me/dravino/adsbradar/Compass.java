package me.dravino.adsbradar;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Feeds the device heading from the rotation vector sensor to the model.
 */
public class Compass implements SensorEventListener
{
	private final SensorManager sensorManager;
	private final float[] rotationMatrix = new float[9];
	private final float[] orientation = new float[3];
	private Model model;
	private boolean started;

	public Compass(SensorManager sensorManager)
	{
		this.sensorManager = sensorManager;
	}

	public void setModel(Model model)
	{
		this.model = model;
	}

	/**
	 * Does nothing when already started or when the device has no rotation vector sensor.
	 */
	public void start()
	{
		if(started || sensorManager == null) return;
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if(sensor != null)
		{
			started = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void stop()
	{
		if(started)
		{
			sensorManager.unregisterListener(this);
			started = false;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
		SensorManager.getOrientation(rotationMatrix, orientation);
		// Azimuth in radians, -pi..pi, becomes whole degrees 0..359.
		int bearing = (int)Math.round(Math.toDegrees(orientation[0]));
		bearing = ((bearing % 360) + 360) % 360;
		if(model != null) model.setCompassBearing(bearing);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
