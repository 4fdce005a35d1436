package no.nordicsemi.android.nrftoolbox.profile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import no.nordicsemi.android.nrftoolbox.scanner.ExtendedBluetoothDevice;

/**
 * Client-side helper that starts and binds a BleProfileService subclass and forwards its local
 * broadcasts to the T callbacks. The broadcast receivers are registered at most once at a time,
 * tracked by receiversRegistered.
 */
public abstract class BleProfileServiceReady<T extends BleManagerCallbacks> {
	// 400 ms delay before unbinding the service
	public static final int UNBIND_SERVICE_DELAY_MILLIS = 400;
	// Debugging TAG
	private static final String TAG = "BleProfileServiceReady";
	// The context of the service, based on who is the creator
	public Context context;
	// The Callback that the creator must implement
	public T bleManagerCallbacks;
	// the last MAC Address from which we connect to the device
	private String lastDeviceAddress;
	// boolean indicating if the auto-connect mode is on
	private boolean autoConnect;
	// boolean indicating if we have already registered the Bluetooth Event
	// Receivers or not
	private boolean receiversRegistered = false;
	// The Custom Broadcast Receiver that must be created by the service that
	// extends this class
	private final BroadcastReceiver customReceiver = createCustomBroadcastReceiver();
	// The Bluetooth Event Broadcast Receiver
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		// Events that arrive while no callbacks are set are dropped, not queued.
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (bleManagerCallbacks == null) {
				Log.d(TAG, "bleManagerCallbacks is null");
				return;
			}

			if (action.equals("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE")) {
				// A missing state extra defaults to 0, so it is reported as a disconnect.
				final int state = intent.getIntExtra(
						"no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE",
						0);
				// State codes: 1 connected, 0 disconnected, 2 connecting, 3 disconnecting, -1 link
				// loss. Any other value is only logged.
				switch (state) {
				case 1:
					final String deviceAddress = intent
					.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS");
					bleManagerCallbacks.onDeviceConnected(deviceAddress);
					break;
				case 0:
					bleManagerCallbacks.onDeviceDisconnected();
					break;
				case 2:
					bleManagerCallbacks.onDeviceConnecting();
					break;
				case 3:
					bleManagerCallbacks.onDeviceDisconnecting();
					break;
				case -1:
					bleManagerCallbacks.onLinklossOccur();
					break;
				default:
					Log.d(TAG, "unknown: " + state);
					// there should be no other states
					break;
				}
			} else if (action
					.equals("no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED")) {
				final boolean primaryService = intent.getBooleanExtra(
						"no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_PRIMARY", false);
				final boolean secondaryService = intent.getBooleanExtra(
						"no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_SECONDARY", false);

				// The device counts as supported only when the primary service was found. The
				// secondary flag is passed on but does not affect support.
				if (primaryService)
					bleManagerCallbacks.onServicesDiscovered(secondaryService);
				else
					bleManagerCallbacks.onDeviceNotSupported();
			} else if (action.equals("no.nordicsemi.android.nrftoolbox.DEVICE_READY")) {
				bleManagerCallbacks.onDeviceReady();
			} else if (action.equals("no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE")) {
				// A missing extra defaults to BOND_NONE, which, like any state other than bonded
				// or bonding, triggers no callback.
				final int state = intent.getIntExtra(
						"no.nordicsemi.android.nrftoolbox.EXTRA_BOND_STATE",
						BluetoothDevice.BOND_NONE);
				switch (state) {
				case BluetoothDevice.BOND_BONDED:
					bleManagerCallbacks.onBonded();
					break;
				case BluetoothDevice.BOND_BONDING:
					bleManagerCallbacks.onBondingRequired();
					break;
				}
			} else if (action.equals("no.nordicsemi.android.nrftoolbox.BROADCAST_BATTERY_LEVEL")) {
				final int value = intent.getIntExtra(
						"no.nordicsemi.android.nrftoolbox.EXTRA_BATTERY_LEVEL", -1);
				// The default of -1 means a missing extra is ignored. Only values of 0 or more are
				// forwarded.
				if (value >= 0)
					bleManagerCallbacks.onBatteryValueReceived(value);
			} else if (action.equals("no.nordicsemi.android.nrftoolbox.BROADCAST_RSSI")) {
				// A missing RSSI extra defaults to 0 and is still forwarded.
				final int rssi = intent.getIntExtra(
						"no.nordicsemi.android.nrftoolbox.EXTRA_RSSI", 0);
				bleManagerCallbacks.onRssiValueReceived(rssi);
			} else if (action.equals("no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR")) {
				final String message = intent
				.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_MESSAGE");
				final int errorCode = intent.getIntExtra(
						"no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_CODE", 0);
				// The message is null when the extra is absent.
				bleManagerCallbacks.onError(message, errorCode);
			}
		}
	};
	// The variables responsible for handling the service connection
	private BleProfileService.LocalBinder service;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			// The bound service must return a LocalBinder, or this cast throws ClassCastException.
			BleProfileServiceReady.this.service = (BleProfileService.LocalBinder) service;
			Log.d(TAG, "Connection to the Service has been established");

			// Registering here too means a rebind after onServiceDisconnected resumes event
			// delivery.
			registerBleEventReceivers();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			Log.d(TAG, "Connection to the Service has been lost");

			// Clearing the binder makes stop() and reinit() treat the service as unbound.
			BleProfileServiceReady.this.service = null;

			unregisterBleEventReceivers();
		}

		@Override
		public void onBindingDied(final ComponentName name) {
			// Only logs. The binder field and the receivers are left as they are.
			Log.d(TAG, "Binding to this connection is dead");
		}
	};

	/**
	 * Stores the context used to start, bind and broadcast to the service.
	 */
	public BleProfileServiceReady(final Context context) {
		this.context = context;
	}

	/**
	 * Returns an intent filter containing Bluetooth actions
	 * 
	 * @return Intent filter with BT event actions
	 */
	private static final IntentFilter makeIntentFilter() {
		// Every action handled in broadcastReceiver must be listed here, or it is never delivered.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
		intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED");
		intentFilter.addAction("no.nordicsemi.android.nrftoolbox.DEVICE_READY");
		intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE");
		intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_BATTERY_LEVEL");
		intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_RSSI");
		intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR");
		return intentFilter;
	}

	/**
	 * Creates and returns a custom broadcast receiver which will receive
	 * message from the service. <b>Do not implement any BLE related actions
	 * here! </b>All BLE related actions MUST be implemented in the
	 * {@link #broadcastReceiver}. In here only implement eventual implementing
	 * logic or error messages.
	 */
	protected abstract BroadcastReceiver createCustomBroadcastReceiver();

	/**
	 * Creates and returns an intent filter for your custom Broadcast Receiver.
	 * 
	 * @see #makeIntentFilter()
	 * @see #customReceiver
	 */
	protected abstract IntentFilter makeCustomIntentFilter();

	/**
	 * This method must return the class referring to the Service that will run
	 * in the background
	 */
	protected abstract Class<? extends BleProfileService> getClassService();

	/**
	 * Returns the handler to the service
	 */
	public final BleProfileService.LocalBinder getService() {
		return service;
	}

	/**
	 * Connect to peripheral
	 * 
	 * @param device
	 *            - device to connect
	 * @param autoConnect
	 *            - connecting with autoConnect flag
	 * @param refreshDeviceCacheBeforeConnect
	 *            - Refresh cache to get discovered services
	 */
	public final void startService(final ExtendedBluetoothDevice device,
			final boolean autoConnect,
			final boolean refreshDeviceCacheBeforeConnect) {
		Log.d(TAG, "startService: device: " + device.getAddress()
				+ ", autoConnect: " + autoConnect
				+ ", refreshDeviceCacheBeforeConnect: "
				+ refreshDeviceCacheBeforeConnect);

		// If a service is already bound, disconnect it before connecting again
		if (service != null) {
			// Disconnects the current device without unbinding before the new address is sent.
			reinit();
		}

		// Registered before the service starts, so its first broadcasts are not missed.
		registerBleEventReceivers();

		final Intent serviceIntent = new Intent(context, getClassService());
		serviceIntent.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS",
				device.getAddress());
		serviceIntent.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_AUTO_CONNECT", autoConnect);
		serviceIntent.putExtra(
				"no.nordicsemi.android.nrftoolbox.EXTRA_REFRESH_DEVICE_CACHE_BEFORE_CONNECT",
				refreshDeviceCacheBeforeConnect);

		// startService must come before bindService. With flag 0 the bind does not create the
		// service, and a started service outlives the later unbind.
		context.startService(serviceIntent);
		context.bindService(serviceIntent, serviceConnection, 0); // we pass 0 as a
		// flag so the service
		// will not be created
		// if not exists

		// If we are starting connect to another device we need to set those
		// values to proper ones
		lastDeviceAddress = device.getAddress();
		// Kept for reconnect(), which reuses both the address and the autoConnect flag.
		this.autoConnect = autoConnect;
	}

	/**
	 * Registers the broadcast receivers
	 */
	private void registerBleEventReceivers() {
		Log.d(TAG, "registerBleEventReceivers: " + receiversRegistered);
		// The flag keeps each receiver registered only once, so repeated calls from startService,
		// reconnect and onServiceConnected are harmless.
		if (!receiversRegistered) {
			LocalBroadcastManager.getInstance(context).registerReceiver(
					broadcastReceiver, makeIntentFilter());
			LocalBroadcastManager.getInstance(context).registerReceiver(
					customReceiver, makeCustomIntentFilter());
			receiversRegistered = true;
		}
	}

	/**
	 * Unregisters broadcast receivers
	 */
	private void unregisterBleEventReceivers() {
		Log.d(TAG, "unRegisterBleEventReceivers: " + receiversRegistered);
		// The flag makes a second call a no-op, so the delayed unbind and onServiceDisconnected
		// can both run.
		if (receiversRegistered) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(
					broadcastReceiver);
			LocalBroadcastManager.getInstance(context).unregisterReceiver(
					customReceiver);
			receiversRegistered = false;
		}
	}

	/**
	 * If the service is bound, disconnects it when it is connected and, after
	 * {@link #UNBIND_SERVICE_DELAY_MILLIS}, unbinds from it and unregisters
	 * the broadcast receivers.
	 */
	public final void stop() {
		Log.d(TAG, "Stop");
		if (service != null) {
			Log.d(TAG, "Stop: mService != NULL");
			// If the service is bound but not connected, it is only unbound and the receivers
			// unregistered.
			if (service.isConnected()) {
				Log.d(TAG, "Stop: Service connected");
				service.disconnect(true);
			}
			Log.v(TAG, "Unbind service in " + UNBIND_SERVICE_DELAY_MILLIS
					+ " ms");
			// The no-argument Handler uses the calling thread's Looper, so stop() must be
			// called from a Looper thread. The delay lets the disconnect broadcasts arrive
			// before the receivers are removed.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "unbindService now...");
					try {
						context.unbindService(serviceConnection);
					} catch (IllegalArgumentException e) {
						// the service may already be unbound
						e.printStackTrace();
					}
					unregisterBleEventReceivers();
				}
			}, UNBIND_SERVICE_DELAY_MILLIS);
		}
	}

	/**
	 * Reconnects to the last connected device. This method may not be called
	 * before {@link #startService(ExtendedBluetoothDevice, boolean, boolean)}.
	 */
	public final void reconnect() {
		Log.d(TAG, "reconnect to last address: " + lastDeviceAddress);
		// If no device was ever started, lastDeviceAddress is null and reconnect(String) aborts.
		reconnect(lastDeviceAddress);
	}

	/**
	 * Reconnects to the device with the given address. If the address is
	 * empty, we will try to reconnect to the last address.
	 * 
	 * @param address
	 *            - re-connect address
	 */
	public final void reconnect(String address) {
		Log.d(TAG, "reconnect to address: " + address);

		// Both null and an empty address fall back to the last address.
		if (address == null || address.equals("")) {
			Log.i(TAG, "Attempt to reconnect to last address");
			if (lastDeviceAddress == null || lastDeviceAddress.equals("")) {
				Log.e(TAG, "Last BLE address is null, abort");
				return;
			} else {
				Log.d(TAG, "reconnect to last address: " + lastDeviceAddress);
				address = lastDeviceAddress;
			}
		}
		registerBleEventReceivers();

		final Intent newService = new Intent(context, getClassService());
		newService.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS", address);
		newService.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_AUTO_CONNECT", autoConnect);
		// Reconnects always refresh the device cache, unlike startService, which uses the caller's
		// flag.
		newService
		.putExtra(
				"no.nordicsemi.android.nrftoolbox.EXTRA_REFRESH_DEVICE_CACHE_BEFORE_CONNECT",
				true);

		context.startService(newService);
		context.bindService(newService, serviceConnection, 0); // we pass 0 as a
		// flag so the
		// service will not
		// be created if not
		// exists

		lastDeviceAddress = address;
	}

	/**
	 * Registers the broadcast receivers and disconnects the service if it is
	 * connected, without unbinding from it.
	 */
	public void reinit() {
		Log.d(TAG, "reinit");
		registerBleEventReceivers();

		if (service == null) {
			// With no bound service, only the receivers are registered.
			Log.w(TAG, "reinit: Service null, use stop() instead");
		} else {
			Log.d(TAG, "reinit: mService != NULL");
			if (service.isConnected()) {
				Log.d(TAG, "reinit: Service connected");
				service.disconnect(false);
			}
		}
	}

	/**
	 * Sets the {@link BleManagerCallbacks} used to send events based on
	 * Bluetooth events.
	 * 
	 * @param bleManagerCallback
	 */
	public final void setBleManagerCallbacks(T bleManagerCallback) {
		Log.d(TAG, "setBleManagerCallbacks: " + bleManagerCallback);
		// May be null, in which case broadcastReceiver drops every event.
		bleManagerCallbacks = bleManagerCallback;
	}

	/**
	 * Returns true if Bluetooth LE is supported by the phone and Bluetooth is
	 * enabled.
	 * 
	 * @return returns True is BLE is available
	 */
	public final boolean isBleAvailable() {
		// BLE classes were added in API 18 (Android 4.3)
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return false;
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			Log.d(TAG, "bluetoothManager is null");
			return false;
		}

		final BluetoothAdapter bluetoothAdapter = bluetoothManager
				.getAdapter();
		if (bluetoothAdapter == null) {
			Log.d(TAG, "bluetoothAdapter is null");
			return false;
		}

		// An adapter can exist without LE hardware, so the feature is checked separately.
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.d(TAG, "BLE hardware is missing!");
			return false;
		}

		if (!bluetoothAdapter.isEnabled()) {
			Log.d(TAG, "BT is disabled");
			return false;
		}

		return true;
	}

	/**
	 * Returns true if the connection has already been made to some device.
	 */
	public boolean hasAlreadyBeenConnected() {
		// Stays true after stop(), because this class never resets lastDeviceAddress to null.
		return lastDeviceAddress != null;
	}
}
