/*
 * Only the RSSI can change after construction, through setRssi. The address is read from the
 * wrapped BluetoothDevice on each call, and AddressComparator lets a list of these be searched by
 * address alone.
 */
package no.nordicsemi.android.nrftoolbox.scanner;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by the Scanner, with the name it advertised, its last RSSI and whether it is
 * bonded.
 */
public class ExtendedBluetoothDevice {

	private final BluetoothDevice device;
	private final String name;
	private int rssi;
	private final boolean isBonded;

	public ExtendedBluetoothDevice(BluetoothDevice device, String name, int rssi, boolean isBonded) {
		this.device = device;
		this.name = name;
		this.rssi = rssi;
		this.isBonded = isBonded;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public String getAddress() {
		return device.getAddress();
	}

	public String getName() {
		return name;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public boolean isBonded() {
		return isBonded;
	}

	/**
	 * Equal to any ExtendedBluetoothDevice with this address, so that ArrayList.indexOf finds a
	 * device by its address.
	 */
	public static class AddressComparator {
		/**
		 * Set before searching: indexOf(comparator) calls comparator.equals on each element, so it
		 * returns the position of the first device with this address, or -1.
		 */
		public String address;

		@Override
		public boolean equals(Object o) {
			return o instanceof ExtendedBluetoothDevice
					&& ((ExtendedBluetoothDevice) o).getAddress().equals(address);
		}
	}
}
