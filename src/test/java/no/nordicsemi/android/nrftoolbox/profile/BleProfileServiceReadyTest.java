/*
 * Robolectric tests that run HeartRateService, a concrete BleProfileService, behind
 * HeartRateProfile and check which BleManagerCallbacks calls reach the app. setUp points the
 * profile's bindService at the real service instance and records every callback as a string.
 * connect starts the service through the profile, then plays the system's part by delivering the
 * start intent and a device with chosen GATT services. The tests idle the main looper so that
 * queued local broadcasts reach the profile before events are checked.
 */
package no.nordicsemi.android.nrftoolbox.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import no.nordicsemi.android.nrftoolbox.scanner.ExtendedBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BleProfileServiceReadyTest {

	private static final String ADDRESS = "00:11:22:33:44:55";
	private static final UUID HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	private static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

	/**
	 * HEART_RATE as primary and DEVICE_INFO as secondary decide which discovered services count.
	 * sendCustom sends an action that only HeartRateProfile's custom filter accepts.
	 */
	public static class HeartRateService extends BleProfileService {
		protected UUID getPrimaryServiceUuid() {
			return HEART_RATE;
		}

		protected UUID getSecondaryServiceUuid() {
			return DEVICE_INFO;
		}

		void sendCustom() {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("test.CUSTOM"));
		}
	}

	/**
	 * Records each custom broadcast it receives; getClassService tells the profile which service
	 * to start and bind.
	 */
	static class HeartRateProfile extends BleProfileServiceReady<BleManagerCallbacks> {
		final List<String> custom = new ArrayList<>();

		HeartRateProfile(Context context) {
			super(context);
		}

		protected BroadcastReceiver createCustomBroadcastReceiver() {
			return new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					custom.add(intent.getAction());
				}
			};
		}

		protected IntentFilter makeCustomIntentFilter() {
			return new IntentFilter("test.CUSTOM");
		}

		protected Class<? extends BleProfileService> getClassService() {
			return HeartRateService.class;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
	private ServiceController<HeartRateService> service;
	private HeartRateProfile profile;

	@Before
	public void setUp() {
		service = Robolectric.buildService(HeartRateService.class).create();
		// Makes the profile's bindService reach this same service instance, so its binder acts on
		// the GATT link the tests drive.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, HeartRateService.class), service.get().onBind(null));
		profile = new HeartRateProfile(app);
		// The proxy logs each callback as its name plus arguments, such as
		// onBatteryValueReceived[87], so a whole run can be compared as one list.
		profile.setBleManagerCallbacks((BleManagerCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {BleManagerCallbacks.class}, (proxy, method, args) -> {
					// Object methods called on the proxy are not logged.
					if (method.getDeclaringClass() == BleManagerCallbacks.class)
						events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
					return null;
				}));
	}

	private static BluetoothGattService gattService(UUID uuid) {
		return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	}

	/** Plays the system: the service gets the started intent; the device then comes in range. */
	private BluetoothGatt deliverStartAndConnect(BluetoothGattService... services) {
		// Under Robolectric, startService only records the intent; handing it to the controller
		// runs onStartCommand, which calls connectGatt.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		shadowOf(app).clearStartedServices(); // bindService's copy of the intent
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// The newest BluetoothGatt is the one this start created; earlier starts leave older ones
		// in the list.
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		for (BluetoothGattService s : services)
			shadowOf(gatt).addDiscoverableService(s);
		// notifyConnection runs the whole chain, so the services and the RSSI of -42 must be set
		// first.
		shadowOf(gatt).setRssi(-42);
		shadowOf(gatt).notifyConnection(ADDRESS);
		ShadowLooper.idleMainLooper();
		return gatt;
	}

	private BluetoothGatt connect(BluetoothGattService... services) {
		profile.startService(new ExtendedBluetoothDevice(device, "HRM", -50, false), true, true);
		return deliverStartAndConnect(services);
	}

	@Test
	public void connectReportsTheDeviceUntilReady() {
		BluetoothGattService battery = gattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
		BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(
				UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
		// One value byte of 87, read as unsigned, comes back as onBatteryValueReceived[87].
		level.setValue(new byte[] {87});
		battery.addCharacteristic(level);

		// DEVICE_INFO makes the secondary flag true, and the battery service lets the chain read a
		// level before RSSI.
		connect(gattService(HEART_RATE), gattService(DEVICE_INFO), battery);
		assertEquals(List.of("onDeviceConnecting", "onDeviceConnected[" + ADDRESS + "]", "onServicesDiscovered[true]",
				"onBatteryValueReceived[87]", "onRssiValueReceived[-42]", "onDeviceReady"), events);
	}

	@Test
	public void deviceWithoutThePrimaryServiceIsNotSupported() {
		// Without HEART_RATE the chain ends after discovery: no battery, RSSI or ready event
		// follows.
		connect(gattService(DEVICE_INFO));
		assertEquals(List.of("onDeviceConnecting", "onDeviceConnected[" + ADDRESS + "]", "onDeviceNotSupported"),
				events);
	}

	@Test
	public void bondChangesLinkLossAndErrorsReachTheCallbacks() {
		BluetoothGatt gatt = connect(gattService(HEART_RATE));
		events.clear();
		// Sent through the application context, which reaches the receiver the service registered
		// in onCreate. BONDING becomes onBondingRequired and BONDED becomes onBonded.
		for (int state : new int[] {BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED})
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
		ShadowLooper.idleMainLooper();
		// Nothing asked for this disconnection, so it is a link loss. The next change has a
		// failing status and is reported only as an error.
		shadowOf(gatt).notifyDisconnection(ADDRESS);
		shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("onBondingRequired", "onBonded", "onLinklossOccur",
				"onError[Error on connection state change, 133]"), events);

		// stop() after the link is gone still unbinds and stops listening
		profile.stop();
		// Unbinding happens only after a wait, so the test idles for 400 ms before checking it.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void stopDisconnectsThenUnbindsAndStopsTheService() {
		BluetoothGatt gatt = connect(gattService(HEART_RATE));
		events.clear();
		profile.stop();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("onDeviceDisconnecting", "onDeviceDisconnected"), events);
		// The service stopped itself, which it does only after a requested disconnection with
		// stopService set.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Unbinding has not happened yet; it follows after the wait below.
		assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());

		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		// A new connection on the old link after unbinding adds no event, so the list stays at the
		// two events above.
		shadowOf(gatt).notifyConnection(ADDRESS);
		ShadowLooper.idleMainLooper();
		assertEquals(2, events.size());
	}

	@Test
	public void reconnectUsesTheLastAddressAndReinitKeepsTheBinding() {
		// With no device given yet, reconnect starts nothing.
		profile.reconnect();
		assertNull(shadowOf(app).getNextStartedService());

		profile.startService(new ExtendedBluetoothDevice(device, "HRM", -50, false), false, false);
		deliverStartAndConnect(gattService(HEART_RATE));
		profile.reconnect();
		profile.reconnect("");
		// Each intent the loop sees carries the device address from startService and asks for a
		// cache refresh.
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			assertEquals(ADDRESS, intent.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS"));
			assertTrue(intent.getBooleanExtra(
					"no.nordicsemi.android.nrftoolbox.EXTRA_REFRESH_DEVICE_CACHE_BEFORE_CONNECT", false));
		}
		assertEquals(4, shadowOf(app).getAllStartedServices().size());
		events.clear();
		deliverStartAndConnect(gattService(HEART_RATE));
		// Index 1 comes after onDeviceConnecting: the profile still relays events after the
		// reconnects.
		assertEquals("onDeviceConnected[" + ADDRESS + "]", events.get(1));

		events.clear();
		// reinit disconnects, but even after a second the binding stays and the service has not
		// stopped itself.
		profile.reinit();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(List.of("onDeviceDisconnecting", "onDeviceDisconnected"), events);
		assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void customBroadcastsArriveOnlyWhileRegistered() {
		connect(gattService(HEART_RATE));
		// Sent on the service's LocalBroadcastManager; the profile's custom receiver gets it while
		// bound.
		service.get().sendCustom();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("test.CUSTOM"), profile.custom);

		profile.stop();
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		// After stop and the unbinding wait, the same broadcast no longer reaches the receiver.
		service.get().sendCustom();
		ShadowLooper.idleMainLooper();
		assertEquals(1, profile.custom.size());
	}

	@Test
	public void bleIsAvailableOnlyWithAdapterFeatureAndBluetoothOn() {
		// BLE counts as available only with the BLE system feature, an enabled adapter and
		// Bluetooth support; each step below turns off one of these.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		adapter.setEnabled(true);
		assertTrue(profile.isBleAvailable());
		adapter.setEnabled(false);
		assertFalse(profile.isBleAvailable());
		adapter.setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertFalse(profile.isBleAvailable());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertFalse(profile.isBleAvailable());
	}
}
