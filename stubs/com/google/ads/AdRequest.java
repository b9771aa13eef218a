/*
 * Stand-in for the ad service's AdRequest, which is not served here: a request with no
 * settings, handed to AdView.loadAd.
 */
package com.google.ads;

/**
 * Has no settings here, unlike the ad SDK's AdRequest, which carries targeting and test options.
 */
public class AdRequest {
}
