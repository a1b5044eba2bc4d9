/*
 * Plain holder for one archive job: its type, file name, password (null for none), method code and
 * level, plus a log-level check.
 */
package it.medieval.dualfm;

import android.util.Log;

import it.medieval.library.archive.ArchiveType;

public class ArchiveRequest {

	public ArchiveType type;
	public String name;
	public String password;
	public int mode;
	public int level;

	public ArchiveRequest() {
	}

	public ArchiveRequest(ArchiveType type, String name, String password, int mode, int level) {
		this.type = type;
		this.name = name;
		this.password = password;
		this.mode = mode;
		this.level = level;
	}

	/**
	 * WARN and higher levels are always loggable; lower levels defer to Log.isLoggable for the
	 * tag.
	 */
	public static boolean shouldLog(String tag, int type) {
		return (type >= Log.WARN) || Log.isLoggable(tag, type);
	}
}
