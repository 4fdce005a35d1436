package no.nordicsemi.android.nrftoolbox.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Collects devices for a ScannerListener. Bonded and scan-found devices go in devices,
 * GATT-connected ones in connectedDevices. Only devices is searched for RSSI updates.
 */
public class Scanner {

	private ArrayList<ExtendedBluetoothDevice> devices;
	private ArrayList<ExtendedBluetoothDevice> connectedDevices;
	private final ExtendedBluetoothDevice.AddressComparator addressComparator = new ExtendedBluetoothDevice.AddressComparator();

	private BluetoothAdapter bluetoothAdapter;
	private final BluetoothManager bluetoothManager;
	/**
	 * scanStopHandler runs on the constructing thread's Looper, while mainHandler always posts to
	 * the main thread.
	 */
	private final Handler scanStopHandler = new Handler();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ScannerListener listener;
	private ArrayList<String> allowedNames;

	private boolean scanning = false;

	public Scanner(Context context, ArrayList<String> allowedNames) {
		this.allowedNames = allowedNames;
		bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		devices = new ArrayList<ExtendedBluetoothDevice>();
		connectedDevices= new ArrayList<ExtendedBluetoothDevice>();
		Log.i("Scanner","Gollum BLE Scanner created");
	}

	public void setListener(ScannerListener _listener) {
		listener = _listener;
	}

	public  void startScan() {
		Log.d("Scanner", "startScan()");
		/* clear last scan results */
		devices.clear();
		// Both lists are rebuilt on every scan.
		connectedDevices.clear();
		/* report all the devices already connected */
		addConnectedDevices();
		/* and the devices already paired (bonded) */
		addBondedDevices();
		/* start list for neighbouring devices */
		bluetoothAdapter.startLeScan(leScanCallback);
		scanning = true;

		/* stop the scan after 30 seconds */
		scanStopHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(scanning)
					stopScan();
			}
		}, 30000L);
	}

	public  void stopScan() {
		Log.d("Scanner","stopScan()");
		if(scanning) {
			/* drop the pending 30 s stop, so it cannot end a later scan */
			scanStopHandler.removeCallbacksAndMessages(null);
			bluetoothAdapter.stopLeScan(leScanCallback);
			if(listener != null)
				listener.onSignalEndScan(null);
			scanning = false;
		}
	}

	private void addConnectedDevices() {
		Log.d("Scanner", "Searching for connected devices");
		List<BluetoothDevice> deviceList = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
		for(BluetoothDevice d: deviceList) {
			Log.d("Scanner","New Connected BluetoothDevice added: " + d.getName() + ", " + d.getAddress());
			// Connected and bonded entries start with RSSI -1000 until a scan result updates them.
			final ExtendedBluetoothDevice connectedDevice = new ExtendedBluetoothDevice(d,d.getName(),-1000, true);
			connectedDevices.add(connectedDevice);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if(listener != null)
						listener.onSignalConnectedDevice(connectedDevice);
				}
			});
		}
	}

	private void addBondedDevices() {
		Log.d("Scanner", "Searching for bonded devices");
		Set<BluetoothDevice> deviceList = bluetoothAdapter.getBondedDevices();
		for(BluetoothDevice d: deviceList) {
			Log.d("Scanner", "New Bonded BluetoothDevice added: " + d.getName() + ", " + d.getAddress());
			final ExtendedBluetoothDevice device = new ExtendedBluetoothDevice(d,d.getName(),-1000, true);
			// Bonded devices are listed without notifying the listener. They surface only through
			// later RSSI updates.
			devices.add(device);
		}
	}

	
	private void addOrUpdateDevice(BluetoothDevice bluetoothDevice,
			String name, final int rssi,boolean isBonded) {
		int index = indexOfDevice(bluetoothDevice);

		if(index >= 0) {
			/* device already in list .. simply update */
			final ExtendedBluetoothDevice device = this.devices.get(index); 
			device.setRssi(rssi);
			if(listener != null)
				listener.onSignalUpdateDevice(device);
		} else {
			/* add new device */
			final ExtendedBluetoothDevice device = new ExtendedBluetoothDevice(bluetoothDevice,name,rssi,isBonded);
			devices.add(device);
			Log.d("Scanner","New BluetoothDevice added: " + name + ", " + bluetoothDevice + ", RSSI: " + rssi + " dBm, bonded: " + isBonded );
			
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if(listener != null)
						listener.onSignalNewDevice(device);
				}
			});
		}
	}
	

	/**
	 * Searches for a device in the list
	 * @param d device to find
	 * @return the index in the devices list, or -1 if not found
	 */
	private int indexOfDevice(BluetoothDevice d) {
		for (ExtendedBluetoothDevice e : this.devices)
			if (e.getAddress().compareTo(d.getAddress()) == 0)
				return this.devices.indexOf(e);
		return -1;
	}

	private void updateDeviceRssi(BluetoothDevice bluetoothDevice, int rssi) {
		/* find the device to update it */
		this.addressComparator.address = bluetoothDevice.getAddress();
		// ArrayList.indexOf calls equals on the comparator, so matching depends on
		// AddressComparator.equals with the address set just above.
		int index = this.devices.indexOf(this.addressComparator);

		if (index >= 0) {
			final ExtendedBluetoothDevice device = this.devices.get(index);
			device.setRssi(rssi);
			/* update device rssi */
			if (this.listener != null)
				this.listener.onSignalUpdateDevice(device);
		}
	}

	private boolean isNameAllowed(String deviceName, List<String> allowedNames) {
		/* sometimes device name are null */
		for (String name : allowedNames)
			if (name.equalsIgnoreCase(deviceName))
				return true;
		return false;
	}

	/* Callback created by the android systems. It will be called on device discovery */
	private final BluetoothAdapter.LeScanCallback leScanCallback =
			new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {

			if (device != null) {
				// Runs before the name filter, so any listed device, including a bonded one, gets
				// RSSI updates even when its name is not allowed.
				updateDeviceRssi(device, rssi);
				/* use try-catch in case there is an issue reading advertisement packet or creating the device */
				try {
					/* add device to the list only if it is one of the allowed devices */
					if (allowedNames != null && isNameAllowed(device.getName(), allowedNames)) {

						if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
							// The name stored comes from the advertisement record, not from
							// device.getName(), which was only used for filtering.
							addOrUpdateDevice(device,
									ScannerServiceParser.decodeDeviceName(scanRecord), rssi, true);

						} else {
							addOrUpdateDevice(device,
									ScannerServiceParser.decodeDeviceName(scanRecord), rssi, false);

						}

					} else {
						Log.d("Scanner", "BluetoothDevice not in allowed list: " + device.getName() + ", "
											+ device + ", RSSI: " + rssi + " dBm");
					}
				} catch (Exception e) {
					// Parsing or construction errors drop this one result and leave the scan
					// running.
					Log.e("Scanner","Invalid data in Advertisement packet " + e.toString());
				}
			}
		}

	};	
}
