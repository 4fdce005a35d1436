/*
 * Finds the advertised device name in a raw scan record.
 */
package no.nordicsemi.android.nrftoolbox.scanner;

import java.nio.charset.StandardCharsets;

/**
 * Reads the advertising record of a scan result: a run of length-type-data fields.
 */
public class ScannerServiceParser {

	private static final int SHORTENED_LOCAL_NAME = 0x08;
	private static final int COMPLETE_LOCAL_NAME = 0x09;

	/**
	 * Returns the Complete Local Name of the record, else its Shortened Local Name, else null. A
	 * field that runs past the end of the record throws IndexOutOfBoundsException.
	 */
	public static String decodeDeviceName(byte[] scanRecord) {
		String name = null;
		int index = 0;
		while (index < scanRecord.length) {
			final int length = scanRecord[index] & 0xFF;
			// a zero length ends the significant part; the rest is padding
			if (length == 0)
				break;
			final int type = scanRecord[index + 1] & 0xFF;
			// The first shortened name is kept, but a complete name found anywhere later replaces
			// it and is returned at once; the text is the length - 1 bytes after the type byte.
			if (type == COMPLETE_LOCAL_NAME || (type == SHORTENED_LOCAL_NAME && name == null)) {
				name = new String(scanRecord, index + 2, length - 1, StandardCharsets.UTF_8);
				if (type == COMPLETE_LOCAL_NAME)
					return name;
			}
			// The length byte counts the type and data bytes but not itself. In {3, 0x08, 'T',
			// 'h', 5, 0x09, ...} the second field starts at 0 + 3 + 1 = 4.
			index += length + 1;
		}
		return name;
	}
}
