// Stand-in for the platform's principal: the identity a request runs as.
package com.e1c.g5rt.appengine.core.variant.shared.identity;

public interface IPrincipal {

	String getName();
}
