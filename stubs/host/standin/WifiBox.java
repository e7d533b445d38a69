/*
 * Stand-in for a WiFi box set up over Bluetooth by the library's BleWifiBox (part of the Bluetooth
 * device stand-in, see DeviceStandIn). Its frames are not coded: CC, cmd<<4|mark, length, 16 data
 * bytes, checksum (low byte of (cmd<<4|mark) + length + the data bytes); frames with a wrong
 * checksum are dropped. cmd 1 writes the setting named by the mark with the first length bytes:
 * 01 apartment, 02 server IP, 03 server port, 04 SSID, 05 WiFi password, 06 WiFi security type,
 * 08 box name (16 bytes, 0-padded), 0A/0B/0C backup SSID, password, type. Each write is stored and
 * answered with the same cmd and mark flagged as an answer (bit 7 of byte 1) carrying the stored
 * value. Mark 0F restarts the box: the settings take effect (it advertises under its box name).
 * Other frames get no answer.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeMap;

public class WifiBox extends DeviceStandIn {
	public final TreeMap<Integer, byte[]> settings = new TreeMap<>(); // by mark
	public int restarts;

	public WifiBox(String mac, String name) {
		super(mac, name);
	}

	/** A setting as text (up to the first 0). */
	public String setting(int mark) {
		byte[] value = settings.getOrDefault(mark, new byte[0]);
		int length = 0;
		while (length < value.length && value[length] != 0)
			length++;
		return new String(value, 0, length, StandardCharsets.UTF_8);
	}

	@Override
	protected void written(byte[] value) {
		if (value == null || value.length != 20 || value[0] != (byte) 0xCC || value[2] < 0 || value[2] > 16
				|| value[19] != sum(value))
			return;
		received((byte) (value[1] >> 4 & 0x07), (byte) (value[1] & 0x0F), Arrays.copyOfRange(value, 3, 3 + value[2]));
	}

	@Override
	protected void received(byte cmd, byte mark, byte[] data) {
		if (cmd != 1)
			return;
		switch (mark) {
		case 0x01: case 0x02: case 0x03: case 0x04: case 0x05: case 0x06: case 0x08: case 0x0A: case 0x0B: case 0x0C:
			settings.put((int) mark, data);
			break;
		case 0x0F:
			restarts++;
			if (!setting(0x08).isEmpty()) {
				name = setting(0x08);
				shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setName(name);
			}
			break;
		default:
			return;
		}
		byte[] answer = new byte[20];
		answer[0] = (byte) 0xCC;
		answer[1] = (byte) (0x80 | cmd << 4 | mark);
		answer[2] = (byte) data.length;
		System.arraycopy(data, 0, answer, 3, data.length);
		answer[19] = sum(answer);
		notify(answer);
	}

	private static byte sum(byte[] frame) {
		int sum = frame[1] & 0xFF;
		for (int i = 2; i < 19; i++)
			sum += frame[i];
		return (byte) sum;
	}
}
