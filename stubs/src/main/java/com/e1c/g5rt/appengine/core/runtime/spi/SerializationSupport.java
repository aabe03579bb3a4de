// Stand-in for the platform's extension point through which a module registers serialization supports.
package com.e1c.g5rt.appengine.core.runtime.spi;

import com.e1c.g5rt.serialization.G5TypesSerializationSupportProvider;

public interface SerializationSupport {

	void registerTypes(G5TypesSerializationSupportProvider.Builder builder);
}
