// Stand-in for the Google Mobile Ads SDK: the ad request configuration (only the maximum content rating).
package com.google.android.gms.ads;

public class RequestConfiguration
{
	public static final String MAX_AD_CONTENT_RATING_G = "G";

	private String maxAdContentRating = "";

	public Builder toBuilder()
	{
		return new Builder().setMaxAdContentRating(maxAdContentRating);
	}

	public static class Builder
	{
		private final RequestConfiguration requestConfiguration = new RequestConfiguration();

		public Builder setMaxAdContentRating(String maxAdContentRating)
		{
			requestConfiguration.maxAdContentRating = maxAdContentRating;
			return this;
		}

		public RequestConfiguration build()
		{
			return requestConfiguration;
		}
	}
}
