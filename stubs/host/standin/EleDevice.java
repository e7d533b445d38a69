/*
 * Stand-in for a device driven by the library's BleEleCloset (part of the Bluetooth device stand-in,
 * see DeviceStandIn): what key devices and room locks share.
 * - cmd 09 mark 80, verification: the 14 bytes must equal the authorisation the device holds (a
 *   device holding none accepts any); answer cmd 19 type 80 d0=01, else the device's refusal, an
 *   error frame (type FF, d0 = code). Until verified, a session gets error 3 for other commands.
 * - cmd 02 mark 02, the Bluetooth name (d0.. up to the first 0, the phone's default charset UTF-8):
 *   answer cmd 12 type 02 d0=01; the device advertises under the new name.
 * - cmd 03, the time: never answered (no clock is kept here).
 * - anything else: error 1 (command not known).
 * Log records (cmd 11): d0..1 id, d2..5 time as seconds since 2015-01-01 00:00 +08:00, d6..9 user
 * id, d10..13 lock id, all low byte first; past the last record the id with time FF FF FF FF.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocolOperate;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class EleDevice extends DeviceStandIn {
	static final Date EPOCH = new Date(1420041600000L); // 2015-01-01 00:00 +08:00

	public byte[] auth;                                // the authorisation held, null = none
	public final List<Record> log = new ArrayList<>(); // oldest first
	byte refusal = 3;                                  // error code of a failed verification
	boolean verified;

	public static class Record {
		public final Date time;
		public final int userid;
		public final int lockid;

		public Record(Date time, int userid, int lockid) {
			this.time = time;
			this.userid = userid;
			this.lockid = lockid;
		}
	}

	protected EleDevice(String mac, String name) {
		super(mac, name);
	}

	@Override
	protected void linked(boolean up) {
		verified = false;
	}

	@Override
	protected void received(byte cmd, byte mark, byte[] data) {
		if (cmd == 0x03)
			return;
		if (cmd == 0x09 && mark == (byte) 0x80) {
			verified = auth == null || Arrays.equals(auth, data);
			if (verified)
				reply(0x19, 0x80, new byte[] {1});
			else
				error(cmd, refusal);
		} else if (!verified && !(cmd == 0x02 && mark == 0x52)) {
			error(cmd, 3);
		} else if (cmd == 0x02 && mark == 0x02) {
			int length = 0;
			while (length < 14 && data[length] != 0)
				length++;
			name = new String(data, 0, length, StandardCharsets.UTF_8);
			shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setName(name);
			reply(0x12, 0x02, new byte[] {1});
		} else if (!answer(cmd, mark, data)) {
			error(cmd, 1);
		}
	}

	/** A verified session's frame; false if the device does not know it. */
	protected abstract boolean answer(byte cmd, byte mark, byte[] data);

	void error(byte cmd, int code) {
		reply(cmd + 0x10, 0xFF, new byte[] {(byte) code});
	}

	// Answers the read of record id (1..): the record, or the end marker for null.
	void record(int type, int id, Record record) {
		ByteBuffer data = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
		data.putShort((short) id);
		if (record == null) {
			data.putInt(-1);
		} else {
			data.put(LannomexProtocolOperate.GetTimeByte(EPOCH, record.time));
			data.putInt(record.userid).putInt(record.lockid);
		}
		reply(0x11, type, data.array());
	}

	static int id(byte[] data) {
		return (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
	}
}
