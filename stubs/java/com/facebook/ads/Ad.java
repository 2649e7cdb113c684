package com.facebook.ads;

/**
 * Stand-in for Audience Network's Ad (the ad network cannot be reached here): any ad of it.
 */
public interface Ad {
}
