/*
 * Loads table resources into a shared singleton: a comma-separated text grid (".cwa") parsed into
 * Integer or String cells, or big-endian short tables (".2d", ".3d") stored in the public table2d
 * and table3d fields. For text, loadResource reads all bytes into rawData. parseHeader then reads
 * the row and column counts and leaves pos at the end of the header line, and parseCells continues
 * from that pos. Both share the pos and mark cursors, so they must run in that order. Callers read
 * results through getCells or the public tables and call reset to drop them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class DataLoader extends GameUtil {
	
	private static DataLoader instance;//unique instance
	
	/**
	 * Scan cursor into rawData; mark is the start of the current unread segment, so a segment is
	 * the bytes from mark to pos-1.
	 */
	private int pos;
	private int mark;
	/**
	 * Grid size read from the header; parseCells sizes cells from these, so data rows and columns
	 * must stay within these counts.
	 */
	private int rows;
	private int cols;
	private Object[][] cells;
	private byte[] rawData;
	/**
	 * Filled by the ".2d" and ".3d" loads and read directly by callers such as
	 * ImageCache.loadLayout.
	 */
	public short[][] table2d;
	public short[][][] table3d;
	
	
	private DataLoader() {}
	
	public static final DataLoader getInstance() {
		if (instance==null) { instance = new DataLoader(); }
		return instance;
	}
	
	/**
	 * Clears the cursors, counts and loaded tables so the next loadResource starts fresh; each
	 * cell is nulled before the grid is dropped, and System.gc only requests a collection.
	 */
	public final void reset() {
		rows = cols = pos = mark = 0;
		if (cells != null) {
			for (int i=0; i<cells.length; i++) {
				for (int j=0; j<cells[i].length; j++) {
					cells[i][j] = null;
				}
			}
			cells = null;
		}
		rawData = null;
		table2d = null;
		table3d = null;
		System.gc();
	}
	
	/**
	 * Copies each row up to its first null cell, so rows shorter than cols come back shorter: with
	 * cols 4 and a row holding 7,"a" the copy has length 2. A null in the middle also cuts the row
	 * there.
	 */
	public final Object[][] getCells() {
		Object[][] buf = new Object[rows][];
		int len;
		for (int i=0; i<rows; i++) {
			len = cols;
			for (int j=0; j<cols; j++) {
				if (cells[i][j]==null) { len = j; break; }
			}
			buf[i] = new Object[len];
			System.arraycopy(cells[i], 0, buf[i], 0, len);
		}
		return buf;
	}
	
	/**
	 * Appends "." and the extension to the path, and returns false for a null path or when any
	 * read or parse throws; an unrecognised extension reads nothing and still returns true.
	 */
	public final boolean loadResource(String path, String extension) {
		if (path==null) { return false; }
		path = path + "." + extension;
		try {
			InputStream inputStream = getClass().getResourceAsStream(path);
			if ("cwa".equals(extension)) {
				// available() and a single read may both fall short of the whole resource.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int b;
				while ((b = inputStream.read()) != -1) { bytes.write(b); }
				// A line end after the last line stores its last cell like any other.
				bytes.write('\n');
				rawData = bytes.toByteArray();
				inputStream.close();
				parseHeader();//load rows and cols
				parseCells();//load cells data
			} else if ("2d".equals(extension)) {
				// ".2d" layout: a short row count, then for each row a short length followed by
				// that many shorts, read big-endian; bytes 00 01 00 02 00 05 00 07 give one row
				// {5, 7}.
				DataInputStream is = new DataInputStream(inputStream);
				short rows = is.readShort();
				if (rows >= 0) {
					table2d = new short[rows][];
				}
				short cols;
				for (int i=0; i<table2d.length; i++) {
					cols = is.readShort();
					table2d[i] = new short[cols];
					for (int j=0; j<table2d[i].length; j++) {
						table2d[i][j] = is.readShort();
					}
				}
				is.close();
			} else if ("3d".equals(extension)) {
				// ".3d" adds one more level: each row gives a column count, and each column its
				// own short length and values.
				DataInputStream is = new DataInputStream(inputStream);
				short rows = is.readShort();
				if (rows >= 0) {
					table3d = new short[rows][][];
				}
				short cols, vlen;
				for (int i=0; i<table3d.length; i++) {
					cols = is.readShort();
					table3d[i] = new short[cols][];
					for (int j=0; j<table3d[i].length; j++) {
						vlen = is.readShort();
						table3d[i][j] = new short[vlen];
						for (int k=0; k<table3d[i][j].length; k++) {
							table3d[i][j][k] = is.readShort();
						}
					}
				}
				is.close();
			}
			return true;
		} catch (Exception e) {
			logError(e, path+" error!!");
			return false;
		}
	}
	
	/**
	 * Returns a copy of rawData from mark up to but not including pos, or null when that span is
	 * empty, which is how callers skip consecutive separators.
	 */
	private byte[] readSegment() {
		int len = pos - mark;
		if (len <= 0) { return null; }
		byte[] tmp = new byte[len];
		int i;
		for (i=0; i<len; i++) {
			tmp[i] = rawData[mark+i];
		}
		return tmp;
	}
	
	/**
	 * Reads "rows,cols" from the first line: the text before the first comma becomes rows, and the
	 * text before the first '\r', '\n' or ';' becomes cols. If rows does not parse, the first
	 * character is dropped and the rest is parsed again.
	 */
	private void parseHeader() throws UnsupportedEncodingException {
		mark = pos = 0;
		
		//scan rows
		while (pos<rawData.length) {
			if (rawData[pos]==',') { 
				byte[] tmp;
				if ( (tmp = readSegment()) != null) {
					String str = new String(tmp, "UTF-8");
					try {
						rows = Integer.parseInt(str.trim());
					} catch (NumberFormatException E) {
						rows = Integer.parseInt(str.trim().substring(1));
					}
					mark = pos + 1;
				} else {
					mark = pos + 1;
				}
			} else
			if (rawData[pos]=='\r' || rawData[pos]=='\n' || rawData[pos]==';') {
				byte[] tmp;
				if ( (tmp = readSegment()) != null) {
					String str = new String(tmp, "UTF-8");
					cols = Integer.parseInt(str.trim());
					//step
					while (rawData[pos] != '\n' && rawData[++pos] != '\r' && rawData[pos] != '\n') {/* STEP */}
					mark = pos + 1;
					return;
				} else {
					System.out.println("script head error!!");
					return;
				}
			}
			pos++;
		}
		
	}
	
	/**
	 * Fills cells row by row: ',' stores a cell and moves right, '\r' or '\n' stores a cell and
	 * starts the next row, and ';' stores a cell, starts the next row and skips the rest of the
	 * line. Each cell becomes an Integer when the trimmed text parses, otherwise the trimmed
	 * String. Empty segments are skipped without using a column, so "1,,2" yields two cells and
	 * blank lines add no row.
	 */
	private void parseCells() throws UnsupportedEncodingException {
		cells = new Object[rows][cols];

		int ox = 0, oy = 0;
		byte[] tmp;
		String str;
		while (pos<rawData.length) {
			if (rawData[pos]==',') {
				if ( (tmp = readSegment()) != null) {
					str = new String(tmp, "UTF-8");
					try {
						cells[oy][ox] = Integer.valueOf(str.trim());
					} catch (NumberFormatException E) {
						cells[oy][ox] = str.trim();
					}
					ox++;
					mark = pos + 1;
				} else {
					mark = pos + 1;
				}
			} else
			if (rawData[pos]=='\r' || rawData[pos]=='\n') {
				if ( (tmp = readSegment()) != null) {
					str = new String(tmp, "UTF-8");
					try {
						cells[oy][ox] = Integer.valueOf(str.trim());
					} catch (NumberFormatException E) {
						cells[oy][ox] = str.trim();
					}
					ox = 0;
					oy++;
					// Step over the '\n' of a "\r\n" pair so mark starts after both.
					if (rawData[pos]=='\r') { pos++; }
					mark = pos + 1;
				} else {
					mark = pos + 1;
				}
			} else
			if (rawData[pos]==';') {
				if ( (tmp = readSegment()) != null) {
					str = new String(tmp, "UTF-8");
					try {
						cells[oy][ox] = Integer.valueOf(str.trim());
					} catch (NumberFormatException E) {
						cells[oy][ox] = str.trim();
					}
					ox = 0;
					oy++;
					//step
					while (rawData[++pos] != '\r' && rawData[pos] != '\n') {/* STEP */}
					mark = pos + 1;
				} else {
					//step
					while (rawData[++pos] != '\r' && rawData[pos] != '\n') {/* STEP */}
					mark = pos + 1;
				}
			}
			pos++;
		}
	}
	
}
