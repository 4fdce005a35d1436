/*
 * Robolectric tests of Scanner, through a ScannerListener that records each event as a string, and
 * of ScannerServiceParser.decodeDeviceName. Scan results are fed in by calling the LeScanCallback
 * that Scanner registered on the shadow adapter, with records built by record().
 */
package no.nordicsemi.android.nrftoolbox.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final List<String> events = new ArrayList<>();

	/**
	 * onSignalEndScan logs its argument, so the expected end event reads "end null".
	 */
	private final ScannerListener listener = new ScannerListener() {
		public void onSignalNewDevice(ExtendedBluetoothDevice d) {
			events.add("new " + d.getAddress() + " " + d.getName() + " " + d.getRssi() + " " + d.isBonded());
		}

		public void onSignalUpdateDevice(ExtendedBluetoothDevice d) {
			events.add("update " + d.getAddress() + " " + d.getRssi());
		}

		public void onSignalConnectedDevice(ExtendedBluetoothDevice d) {
			events.add("connected " + d.getDevice().getAddress());
		}

		public void onSignalEndScan(ExtendedBluetoothDevice d) {
			events.add("end " + d);
		}
	};

	private static BluetoothDevice device(String address, String name, int bondState) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bondState);
		return device;
	}

	/**
	 * Builds two fields: a length-2 field first, then the name field, whose length byte counts the
	 * type byte plus the text. For "Th" that is 7 bytes with the name field at index 3, so the
	 * parser must skip a field to reach it.
	 */
	private static byte[] record(int type, String name) {
		byte[] text = name.getBytes(StandardCharsets.UTF_8);
		byte[] record = new byte[text.length + 5];
		record[0] = 2; // flags
		record[1] = 0x01;
		record[2] = 0x06;
		record[3] = (byte) (text.length + 1);
		record[4] = (byte) type;
		System.arraycopy(text, 0, record, 5, text.length);
		return record;
	}

	private Scanner startScanner() {
		Scanner scanner = new Scanner(context, new ArrayList<>(Arrays.asList("thermo")));
		scanner.setListener(listener);
		scanner.startScan();
		ShadowLooper.idleMainLooper();
		return scanner;
	}

	@Test
	public void scanReportsConnectedAllowedAndBondedDevices() {
		BluetoothDevice connected = device("00:00:00:00:00:01", "Thermo", BluetoothDevice.BOND_NONE);
		BluetoothDevice bonded = device("00:00:00:00:00:02", "Scale", BluetoothDevice.BOND_BONDED);
		BluetoothDevice found = device("00:00:00:00:00:03", "THERMO", BluetoothDevice.BOND_BONDED);
		BluetoothDevice other = device("00:00:00:00:00:04", "Lamp", BluetoothDevice.BOND_NONE);
		shadowOf(context.getSystemService(BluetoothManager.class))
				.addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, connected);
		shadowOf(adapter).setBondedDevices(Set.of(bonded));

		Scanner scanner = startScanner();
		// Before any scan result, the device already connected as a GATT server is reported; the
		// bonded device gets no event yet.
		assertEquals(List.of("connected 00:00:00:00:00:01"), events);
		BluetoothAdapter.LeScanCallback radio = shadowOf(adapter).getSingleLeScanCallback();

		// The first sighting is reported as new, with the advertised name, RSSI and bond state;
		// the repeat at -40 below is an update.
		radio.onLeScan(found, -50, record(0x09, "Thermo 1"));
		ShadowLooper.idleMainLooper();
		radio.onLeScan(found, -40, record(0x09, "Thermo 1"));
		// The Lamp is never reported, while the bonded Scale arrives as an update rather than as
		// new.
		radio.onLeScan(other, -60, record(0x09, "Lamp"));
		radio.onLeScan(bonded, -70, record(0x09, "Scale"));
		ShadowLooper.idleMainLooper();
		assertEquals("new 00:00:00:00:00:03 Thermo 1 -50 true", events.get(1));
		assertTrue(events.contains("update 00:00:00:00:00:03 -40"));
		assertFalse(events.toString().contains(":04"));
		assertEquals("update 00:00:00:00:00:02 -70", events.get(events.size() - 1));

		// a new scan forgets the last results
		scanner.stopScan();
		events.clear();
		scanner.startScan();
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(found, -45, record(0x09, "Thermo 1"));
		ShadowLooper.idleMainLooper();
		// After a restart, the connected device is reported again and the found one counts as new
		// again.
		assertEquals(List.of("connected 00:00:00:00:00:01", "new 00:00:00:00:00:03 Thermo 1 -45 true"), events);
	}

	@Test
	public void stopScanOrTheTimerEndsTheScanOnce() {
		Scanner scanner = startScanner();
		// After 10 s the scan still runs; the two stopScan calls give one end event and leave no
		// scan callback.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		scanner.stopScan();
		scanner.stopScan();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertEquals(List.of("end null"), events);

		scanner.startScan();
		// A fresh scan still runs at 29 s and is ended by its timer at 30 s, with one more end
		// event.
		ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertEquals(List.of("end null", "end null"), events);
	}

	@Test
	public void decodeDeviceNameReadsTheAdvertisedName() {
		// The shortened "Th" is read first, then the complete "Ther" at index 4 replaces it and is
		// returned at once.
		byte[] both = new byte[] {3, 0x08, 'T', 'h', 5, 0x09, 'T', 'h', 'e', 'r', 0, 0};
		assertEquals("Ther", ScannerServiceParser.decodeDeviceName(both));
		assertEquals("Th", ScannerServiceParser.decodeDeviceName(record(0x08, "Th")));
		// Only a flags field and zero padding: no name, so the result is null.
		assertNull(ScannerServiceParser.decodeDeviceName(new byte[] {2, 0x01, 0x06, 0, 0}));
		// The field with length 9 runs past the end of the 3-byte array.
		assertThrows(IndexOutOfBoundsException.class,
				() -> ScannerServiceParser.decodeDeviceName(new byte[] {9, 0x09, 'T'}));
	}
}
