/*
 * Connects to one BLE device and runs a fixed GATT chain, where each step starts from the callback
 * of the one before: connect, discover services, read the battery level, read RSSI, then announce
 * the device ready. Every outcome goes out as a LocalBroadcastManager intent to listeners in the
 * app process, and bond changes of the same device are forwarded too. onStartCommand creates the
 * BluetoothGatt that LocalBinder.disconnect needs. The binder and the GATT callback share flags
 * that tell a link loss from a requested disconnection.
 */
package no.nordicsemi.android.nrftoolbox.profile;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

/**
 * Background service that connects to one BLE device through BluetoothGatt and reports what
 * happens as local broadcasts, which BleProfileServiceReady turns into BleManagerCallbacks calls.
 * A profile extends it and names the GATT services it needs and may use.
 */
public abstract class BleProfileService extends Service {
	private static final String TAG = "BleProfileService";
	private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	private final LocalBinder binder = new LocalBinder();
	private BluetoothGatt gatt;
	private String deviceAddress;
	private boolean connected;
	// set by LocalBinder.disconnect: the next disconnection was asked for, not a link loss
	private boolean userDisconnected;
	/**
	 * Read only when a requested disconnection completes: when true, the service stops itself.
	 * Every start resets it.
	 */
	private boolean stopWhenDisconnected;

	/**
	 * The GATT service that the profile needs: without it the device is not supported.
	 */
	protected abstract UUID getPrimaryServiceUuid();

	/**
	 * A GATT service that the profile uses when the device has it, or null.
	 */
	protected abstract UUID getSecondaryServiceUuid();

	public class LocalBinder extends Binder {
		/**
		 * Returns true while the GATT link is up.
		 */
		public boolean isConnected() {
			return connected;
		}

		/**
		 * Disconnects the device; with stopService the service ends itself once it is gone.
		 */
		public void disconnect(final boolean stopService) {
			// The flags are set before gatt.disconnect, so the callback that reports
			// STATE_DISCONNECTED already treats the drop as requested. This state broadcast goes
			// out ahead of the one that callback sends.
			userDisconnected = true;
			stopWhenDisconnected = stopService;
			sendConnectionState(3);
			gatt.disconnect();
		}
	}

	/**
	 * Registered in onCreate for system-wide bond changes. Only changes for the device last given
	 * to onStartCommand are forwarded, with its bond state, or BOND_NONE when the extra is
	 * missing.
	 */
	private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null && device.getAddress().equals(deviceAddress))
				send(new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE").putExtra(
						"no.nordicsemi.android.nrftoolbox.EXTRA_BOND_STATE",
						intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)));
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
			// A failing status wins over newState: it is reported only as an error, with no link
			// loss, no disconnection event and no stopSelf.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				sendError("Error on connection state change", status);
			} else if (connected) {
				send(connectionState(1).putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS",
						gatt.getDevice().getAddress()));
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// With no LocalBinder.disconnect since the last start, any drop counts as a link
				// loss.
				if (!userDisconnected) {
					sendConnectionState(-1);
				} else {
					sendConnectionState(0);
					if (stopWhenDisconnected)
						stopSelf();
				}
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				sendError("Error on discovering services", status);
				return;
			}
			// Both flags are broadcast even when the primary service is missing; the secondary
			// flag is true whenever that service is found.
			final boolean primary = gatt.getService(getPrimaryServiceUuid()) != null;
			send(new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED")
					.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_PRIMARY", primary)
					.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_SECONDARY",
							gatt.getService(getSecondaryServiceUuid()) != null));
			// Without the primary service the chain stops here, so no battery, RSSI or ready
			// broadcast follows.
			if (!primary)
				return;
			// one GATT request at a time: battery level, then RSSI, then the device is ready
			final BluetoothGattService battery = gatt.getService(BATTERY_SERVICE);
			final BluetoothGattCharacteristic level = battery == null ? null : battery.getCharacteristic(BATTERY_LEVEL);
			// readCharacteristic returns false when the request could not be started. In that
			// case, and when the service or characteristic is absent, the chain goes straight to
			// RSSI.
			if (level == null || !gatt.readCharacteristic(level))
				readRssi(gatt);
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic, final int status) {
			// The first byte is read as unsigned, so a byte of 87 gives 87 and 0xFF gives 255. A
			// failed read sends nothing, but the chain still moves on.
			if (status == BluetoothGatt.GATT_SUCCESS)
				send(new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_BATTERY_LEVEL").putExtra(
						"no.nordicsemi.android.nrftoolbox.EXTRA_BATTERY_LEVEL",
						characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).intValue()));
			readRssi(gatt);
		}

		@Override
		public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				send(new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_RSSI").putExtra(
						"no.nordicsemi.android.nrftoolbox.EXTRA_RSSI", rssi));
			// Sent whatever the RSSI status. readRssi also sends it when its request cannot start,
			// so every chain that gets past the primary check ends in a ready broadcast.
			sendDeviceReady();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		deviceAddress = intent.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS");
		final boolean autoConnect = intent.getBooleanExtra("no.nordicsemi.android.nrftoolbox.EXTRA_AUTO_CONNECT", false);
		final boolean refresh = intent.getBooleanExtra(
				"no.nordicsemi.android.nrftoolbox.EXTRA_REFRESH_DEVICE_CACHE_BEFORE_CONNECT", false);
		Log.d(TAG, "connecting to " + deviceAddress + ", autoConnect: " + autoConnect);

		// a new start replaces the link of the last one
		if (gatt != null)
			gatt.close();
		// Cleared so that a disconnect request or stop flag left from the last link cannot make a
		// link loss on the new link look requested.
		connected = false;
		userDisconnected = false;
		stopWhenDisconnected = false;
		final BluetoothDevice device = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE))
				.getAdapter().getRemoteDevice(deviceAddress);
		// Broadcast before connectGatt, so the connecting event comes before any event from the
		// new link.
		sendConnectionState(2);
		gatt = device.connectGatt(this, autoConnect, gattCallback);
		// The refresh needs the BluetoothGatt that connectGatt just returned, so it must come
		// after that call.
		if (refresh)
			refreshDeviceCache();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(bondStateReceiver);
		if (gatt != null)
			gatt.close();
		gatt = null;
		super.onDestroy();
	}

	/**
	 * Clears the device's cached GATT services through the platform's hidden
	 * BluetoothGatt.refresh().
	 */
	private void refreshDeviceCache() {
		try {
			// A failure is only logged; the connection attempt goes on with the cached services.
			gatt.getClass().getMethod("refresh").invoke(gatt);
		} catch (Exception e) {
			Log.e(TAG, "Refreshing the device cache failed", e);
		}
	}

	private void readRssi(final BluetoothGatt gatt) {
		// readRemoteRssi returns false when the request could not start; the device is then
		// announced ready at once.
		if (!gatt.readRemoteRssi())
			sendDeviceReady();
	}

	private void sendDeviceReady() {
		send(new Intent("no.nordicsemi.android.nrftoolbox.DEVICE_READY"));
	}

	private static Intent connectionState(final int state) {
		return new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE")
				.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", state);
	}

	private void sendConnectionState(final int state) {
		send(connectionState(state));
	}

	private void sendError(final String message, final int errorCode) {
		send(new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR")
				.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_MESSAGE", message)
				.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_CODE", errorCode));
	}

	private void send(final Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
