// Stand-in for the platform's TreeSQL host parameters: the values of a statement's named parameters.
package com.e1c.g5.treesql.parameters;

public interface IHostParameterContainer {

	/** The value of the parameter (may be null); a parameter the container lacks is an error. */
	Object getValue(String name);
}
