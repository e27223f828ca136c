// Stand-in for the ad SDK (not available here): the ad an AdListener is told about.
package com.google.ads;

public interface Ad {
}
