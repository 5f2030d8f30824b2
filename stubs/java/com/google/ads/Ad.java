// Stand-in for the ad service's Ad: the app only passes it to its listeners.
package com.google.ads;

public interface Ad {
}
