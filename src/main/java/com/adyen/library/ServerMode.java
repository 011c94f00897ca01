/*
 * Maps a configuration string to a server mode, ignoring case; null or any unmatched name falls
 * back to LIVE.
 */
package com.adyen.library;

public enum ServerMode {
	DEV, TEST, BETA, LIVE;

	public static ServerMode getServerModeByName(String name) {
		if (name != null) {
			if (LIVE.name().equalsIgnoreCase(name))
				return LIVE;
			else if (DEV.name().equalsIgnoreCase(name))
				return DEV;
			else if (TEST.name().equalsIgnoreCase(name))
				return TEST;
			else if (BETA.name().equalsIgnoreCase(name))
				return BETA;
		}
		return LIVE;
	}

}
