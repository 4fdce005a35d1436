/*
 * Four events, as the tests record them: a first sighting, a repeat sighting with a fresh RSSI, a
 * device already connected when the scan starts, and the end of a scan.
 */
package no.nordicsemi.android.nrftoolbox.scanner;

/**
 * Receives what a Scanner finds. An app implements it and hands it to Scanner.setListener.
 */
public interface ScannerListener {

	void onSignalNewDevice(ExtendedBluetoothDevice device);

	void onSignalUpdateDevice(ExtendedBluetoothDevice device);

	void onSignalConnectedDevice(ExtendedBluetoothDevice device);

	/** Called when a scan ends; the Scanner passes null. */
	void onSignalEndScan(ExtendedBluetoothDevice device);
}
