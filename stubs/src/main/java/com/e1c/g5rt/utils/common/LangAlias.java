// Stand-in for the platform's language aliases used when values are rendered as text.
package com.e1c.g5rt.utils.common;

public enum LangAlias {
	English
}
