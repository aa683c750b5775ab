/*
 * Equality and hash cover path, line and column together, so two locations are equal only when all
 * three match; a null path equals only another null path and hashes as 0. The setters change the
 * object in place, so clone is the way to keep a copy that later edits don't reach.
 */
package fiber.core.impl;

import fiber.core.api.Location;

/**
 * A path with a line and column, each -1 when unknown; printed as "path:line:column".
 */
public class LocationImpl implements Location {
	private String path;
	private int line;
	private int column;

	/**
	 * Both line and column become -1, so toString prints the path alone.
	 */
	public LocationImpl(String path) {
		this(path, -1, -1);
	}

	public LocationImpl(String path, int line, int column) {
		this.path = path;
		this.line = line;
		this.column = column;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getLine() {
		return line;
	}

	public void setLine(int line) {
		this.line = line;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	@Override
	public Location clone() {
		return new LocationImpl(path, line, column);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LocationImpl))
			return false;
		LocationImpl other = (LocationImpl) obj;
		return line == other.line && column == other.column
				&& (path == null ? other.path == null : path.equals(other.path));
	}

	@Override
	public int hashCode() {
		return (path == null ? 0 : path.hashCode()) * 31 * 31 + line * 31 + column;
	}

	@Override
	public String toString() {
		return path + (line >= 0 ? ":" + line : "") + (column >= 0 ? ":" + column : "");
	}
}
