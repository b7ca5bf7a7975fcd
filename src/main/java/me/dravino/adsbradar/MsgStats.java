/*
 * Immutable holder for three message counts, total, valid and corrected, set in the constructor
 * and only read afterwards.
 */
package me.dravino.adsbradar;

public class MsgStats
{
	private final int total;
	private final int valid;
	private final int corrected;

	public MsgStats(int total, int valid, int corrected)
	{
		this.total = total;
		this.valid = valid;
		this.corrected = corrected;
	}

	public int getTotal()
	{
		return total;
	}

	public int getValid()
	{
		return valid;
	}

	public int getCorrected()
	{
		return corrected;
	}
}
