/*
 * Stand-in for the Chartboost ad SDK, which is an ad service and is not part of this project:
 * the callbacks that the stand-in Chartboost calls.
 */
package com.chartboost.sdk;

public interface ChartboostDelegate
{
	boolean shouldRequestInterstitial(String location);

	void didFailToLoadInterstitial(String location);

	boolean shouldRequestMoreApps();

	void didFailToLoadMoreApps();
}
