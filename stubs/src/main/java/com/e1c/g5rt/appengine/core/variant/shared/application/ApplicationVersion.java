// Stand-in for the platform's application version: major.minor.build, ordered by toLong.
package com.e1c.g5rt.appengine.core.variant.shared.application;

public final class ApplicationVersion {
	private final int major;
	private final int minor;
	private final int build;

	private ApplicationVersion(int major, int minor, int build) {
		if (major < 0 || minor < 0 || minor > 999 || build < 0 || build > 999_999)
			throw new IllegalArgumentException("Invalid application version " + major + "." + minor + "." + build);
		this.major = major;
		this.minor = minor;
		this.build = build;
	}

	public static ApplicationVersion of(int major, int minor, int build) {
		return new ApplicationVersion(major, minor, build);
	}

	/**
	 * One number that orders versions: 2.0.52 gives 2000000052.
	 */
	public long toLong() {
		return (major * 1000L + minor) * 1_000_000L + build;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ApplicationVersion && ((ApplicationVersion) o).toLong() == toLong();
	}

	@Override
	public int hashCode() {
		return Long.hashCode(toLong());
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + build;
	}
}
