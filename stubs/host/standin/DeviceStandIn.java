/*
 * Stand-in for the Bluetooth LE devices the library talks to (key devices, room locks; none can be
 * had here). It plays them under Robolectric's Bluetooth shadows, so the library's own code runs end
 * to end: the devices advertise to a scan started with BluetoothAdapter.startLeScan, accept the
 * GATT connection made by BluetoothDevice.connectGatt, offer the service 6e400001-... with its RX
 * (write) and TX (notify) characteristics and the CCCD, read each frame the phone writes and answer
 * by TX notification from the state they keep.
 * This class is the base: one GATT device of the library's 20-byte frame protocol (AA 5A cmd mark
 * d0..d13 sum A5, bytes 1..19 coded with SecurityEncode's keystream). EleDevice, KeyDevice and
 * RoomLock add the devices BleEleCloset drives; other devices subclass this one alike.
 * Wiring (tests and the app's start alike, on the main thread after the application exists):
 *     DeviceStandIn.install(context);                  the default devices below
 *     DeviceStandIn.install(context, device, ...);     the given devices
 *     KeyDevice key = DeviceStandIn.get(mac);          a device's state
 * Callbacks (scan results, connection, notifications) run on the main looper: tests idle it, e.g.
 * with waitFor(...). The devices advertise once a second while not connected.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lannomex.bluetooth.blehomelibrary.GlobalBle;
import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocol;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBluetoothGatt;

public abstract class DeviceStandIn {
	// Default devices. The key device is user 1's (zhangsan) in stubs/service-seed.txt.
	public static final String KEY_MAC = "C8:FD:19:3A:5B:01";
	public static final String NEW_KEY_MAC = "C8:FD:19:3A:5B:02";
	public static final String LOCK_MAC = "D4:36:39:6E:10:01";       // initialised (lock L0001), with a log
	public static final String NEW_LOCK_MAC = "D4:36:39:6E:10:04";   // never initialised, no authorisation
	public static final String OTHER_LOCK_MAC = "D4:36:39:6E:10:05"; // registered by department 1002
	static final int INTERVAL = 1000; // advertising interval, ms

	static final Map<String, DeviceStandIn> DEVICES = new LinkedHashMap<>();
	static Handler air;

	public final String mac;
	public String name;
	public int rssi = -60;               // the signal strength a scan sees
	public boolean offersService = true; // false: its GATT offers the battery service only, not 6e400001-... (a device of another kind)
	private final BluetoothGattService service = new BluetoothGattService(GlobalBle.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(GlobalBle.TX_CHAR_UUID,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
	private final BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(GlobalBle.CCCD,
			BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
	private BluetoothGatt gatt;            // the phone's link while connected
	private BluetoothGattCallback phone;   // the phone's callback on that link

	protected DeviceStandIn(String mac, String name) {
		this.mac = mac;
		this.name = name;
		service.addCharacteristic(new BluetoothGattCharacteristic(GlobalBle.RX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		tx.addDescriptor(cccd);
		service.addCharacteristic(tx);
	}

	public static void install(Context context) {
		RoomLock lock = new RoomLock(LOCK_MAC, "EleLock-1001");
		lock.auth = department("1001");
		lock.code = 10001;
		lock.rule = rule(2100);
		KeyDevice key = new KeyDevice(KEY_MAC, "张三钥匙");
		key.userid = 1;
		key.username = "张三";
		key.keys.put(1, new KeyDevice.Key(date("2017-03-01 08:00:00"), date("2017-12-31 18:00:00"), 10001, null));
		key.unlock(lock, date("2017-03-02 09:15:20"));
		key.unlock(lock, date("2017-03-06 14:02:41"));
		RoomLock other = new RoomLock(OTHER_LOCK_MAC, "EleLock-1005");
		other.auth = department("1002");
		install(context, key, new KeyDevice(NEW_KEY_MAC, "EleKey-5B02"), lock,
				new RoomLock(NEW_LOCK_MAC, "EleLock-1004"), other);
	}

	public static void install(Context context, DeviceStandIn... devices) {
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		for (DeviceStandIn gone : DEVICES.values())
			shadowOf(adapter.getRemoteDevice(gone.mac)).setGattConnectionInterceptor(null);
		DEVICES.clear();
		for (DeviceStandIn device : devices) {
			DEVICES.put(device.mac, device);
			BluetoothDevice remote = adapter.getRemoteDevice(device.mac);
			shadowOf(remote).setName(device.name);
			shadowOf(remote).setGattConnectionInterceptor(device::connecting);
		}
		if (air != null)
			air.removeCallbacksAndMessages(null);
		air = new Handler(Looper.getMainLooper());
		air.post(new Runnable() {
			@Override
			public void run() {
				for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
					for (DeviceStandIn device : DEVICES.values())
						if (device.gatt == null)
							scan.onLeScan(adapter.getRemoteDevice(device.mac), device.rssi, device.advertisement());
				air.postDelayed(this, INTERVAL);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public static <T extends DeviceStandIn> T get(String mac) {
		return (T) DEVICES.get(mac);
	}

	/** Idles the main looper in 10 ms steps (letting other threads run) until done, at most maxMillis of looper time. */
	public static boolean waitFor(BooleanSupplier done, long maxMillis) throws InterruptedException {
		for (long t = 0; t <= maxMillis; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (done.getAsBoolean())
				return true;
			Thread.sleep(1);
		}
		return false;
	}

	/** The 14-byte authorisation of a department, as the app makes it from the user's departid. */
	public static byte[] department(String departid) {
		return Arrays.copyOf(departid.getBytes(StandardCharsets.UTF_8), 14);
	}

	/** A lock's 6 rule bytes, low byte first, as the app sends them from a rule code. */
	public static byte[] rule(long rulecode) {
		return Arrays.copyOf(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(rulecode).array(), 6);
	}

	static Date date(String text) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException(text);
		}
	}

	// Scan record: flags (general discoverable, LE only), the 128-bit service uuid, the complete name.
	byte[] advertisement() {
		byte[] text = name.getBytes(StandardCharsets.UTF_8);
		ByteBuffer record = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
		record.put(new byte[] {2, 0x01, 0x06, 17, 0x07});
		record.putLong(GlobalBle.RX_SERVICE_UUID.getLeastSignificantBits()).putLong(GlobalBle.RX_SERVICE_UUID.getMostSignificantBits());
		record.put((byte) (text.length + 1)).put((byte) 0x09).put(text);
		return record.array();
	}

	// A phone called connectGatt: offer the service, watch the link, then connect once the call has returned.
	private void connecting(BluetoothGatt link) {
		ShadowBluetoothGatt shadow = shadowOf(link);
		BluetoothGattCallback callback = shadow.getGattCallback();
		shadow.setGattCallback(new Watch(callback));
		shadow.addDiscoverableService(offersService ? service
				: new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
		shadow.allowCharacteristicNotification(tx);
		cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		Thread caller = Thread.currentThread();
		air.post(() -> {
			try {
				if (caller != Looper.getMainLooper().getThread())
					caller.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadow.notifyConnection(mac);
		});
	}

	/** The link went up or down (a new session begins on each connection). */
	protected void linked(boolean up) {
	}

	/** A value the phone wrote to RX: a frame of this protocol. */
	protected void written(byte[] value) {
		if (value == null || value.length != 20)
			return;
		byte[] frame = value.clone();
		byte[] key = SecurityEncode.PrngDecpty(frame);
		frame[1] ^= key[0];
		frame[19] ^= key[1];
		for (int i = 2; i < 19; i++)
			frame[i] ^= key[i];
		if (frame[0] == (byte) 0xAA && frame[1] == 0x5A && frame[19] == (byte) 0xA5)
			received(frame[2], frame[3], Arrays.copyOfRange(frame, 4, 18));
	}

	/** A decoded frame: command, data mark, 14 data bytes. */
	protected abstract void received(byte cmd, byte mark, byte[] data);

	/** Answers with a frame of this protocol. */
	protected void reply(int cmd, int type, byte[] data) {
		notify(new LannomexProtocol((byte) cmd, (byte) type, Arrays.copyOf(data, 14)).ToTargetDevice());
	}

	/** Sends a value by TX notification, once the phone has enabled notifications. */
	protected void notify(byte[] value) {
		air.post(() -> {
			if (gatt != null && Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				tx.setValue(value);
				phone.onCharacteristicChanged(gatt, tx, value);
			}
		});
	}

	// Passes the callbacks the library uses on to the phone's; notes the link state and the RX writes.
	private class Watch extends BluetoothGattCallback {
		private final BluetoothGattCallback callback;

		Watch(BluetoothGattCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
			boolean up = newState == BluetoothProfile.STATE_CONNECTED;
			if (up || link == gatt) {
				gatt = up ? link : null;
				phone = up ? callback : null;
				linked(up);
			}
			callback.onConnectionStateChange(link, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt link, int status) {
			callback.onServicesDiscovered(link, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic characteristic, int status) {
			if (link == gatt && characteristic.getUuid().equals(GlobalBle.RX_CHAR_UUID))
				written(characteristic.getValue());
			callback.onCharacteristicWrite(link, characteristic, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt link, BluetoothGattDescriptor descriptor, int status) {
			callback.onDescriptorWrite(link, descriptor, status);
		}
	}
}
