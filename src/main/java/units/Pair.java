/*
 * Captures a file's modification time once, at construction, so sorting orders files by that
 * snapshot even if they change later.
 */
package units;

import java.io.File;

/**
 * A file with its modification time, sorting the newest first.
 */
public class Pair implements Comparable<Pair> {
	public File f;
	private long modified;

	public Pair(File file) {
		f = file;
		modified = file.lastModified();
	}

	@Override
	public int compareTo(Pair other) {
		return modified > other.modified ? -1 : (modified == other.modified ? 0 : 1);
	}
}
