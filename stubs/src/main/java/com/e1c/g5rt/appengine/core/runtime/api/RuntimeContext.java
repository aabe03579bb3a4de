// Stand-in for the platform's runtime context: tells which principal the runtime acts for.
package com.e1c.g5rt.appengine.core.runtime.api;

import com.e1c.g5rt.appengine.core.variant.shared.identity.IPrincipal;

public interface RuntimeContext {

	IPrincipal getCurrentPrincipal();
}
