// Stand-in for the platform's serialization extension point under its other name: the same contract as SerializationSupport.
package com.e1c.g5rt.appengine.core.runtime.spi;

public interface SerializationSupportContributor extends SerializationSupport {
}
