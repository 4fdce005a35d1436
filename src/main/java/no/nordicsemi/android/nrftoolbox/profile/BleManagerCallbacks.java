/*
 * Each method stands for one connection event: BleProfileService broadcasts the event, and
 * BleProfileServiceReady calls the matching method, so the tests can record the calls as one
 * ordered list.
 */
package no.nordicsemi.android.nrftoolbox.profile;

/**
 * The events of a profile's connection, which BleProfileServiceReady delivers from the broadcasts
 * of its BleProfileService. The app implements it.
 */
public interface BleManagerCallbacks {

	void onDeviceConnecting();

	void onDeviceConnected(String address);

	void onDeviceDisconnecting();

	void onDeviceDisconnected();

	/**
	 * Called when the link drops without a LocalBinder.disconnect request since the last start.
	 */
	void onLinklossOccur();

	/** The device has the profile's primary service; the flag tells if it has the secondary one. */
	void onServicesDiscovered(boolean secondaryService);

	/** The device lacks the profile's primary service. */
	void onDeviceNotSupported();

	void onDeviceReady();

	void onBondingRequired();

	void onBonded();

	void onBatteryValueReceived(int value);

	void onRssiValueReceived(int rssi);

	void onError(String message, int errorCode);
}
