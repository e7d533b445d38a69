/*
 * Stand-in for a Bluetooth key device (part of the Bluetooth device stand-in, see DeviceStandIn and
 * EleDevice). It holds a user and his keys, and logs each unlock it makes. Frames, once verified:
 * - cmd 02 mark 81, the user: d0..3 user id (low byte first), d4..12 name (GB2312); replaces the
 *   user and drops his old keys. Answer cmd 12 type 81 d0=01.
 * - cmd 02 mark 82, a key: d0 slot, d1..3 start and d4..6 end (minutes since 2015-01-01 00:00
 *   +08:00), d7 kind: 01 = lock code in d8..11, 02 = rule in d8..13. Answer cmd 12 type 82 d0=01.
 * - cmd 01 mark 83, read the unlock log: d0..1 record id, 1 = the newest. Answer cmd 11 type 83.
 * Seeding: unlock(lock, time) opens a RoomLock with a fitting key and logs it in both devices;
 * log.add(new Record(time, userid, lockid)) adds a record (keep the log oldest first).
 */
package standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeMap;

public class KeyDevice extends EleDevice {
	public int userid;
	public String username = "";
	public final TreeMap<Integer, Key> keys = new TreeMap<>(); // by slot

	public static class Key {
		public final Date start;
		public final Date end;
		public final int code;    // lock code, 0 for a rule key
		public final byte[] rule; // 6 rule bytes of a rule key, else null

		public Key(Date start, Date end, int code, byte[] rule) {
			this.start = start;
			this.end = end;
			this.code = code;
			this.rule = rule;
		}

		boolean opens(RoomLock lock, Date time) {
			return (code != 0 ? code == lock.code : Arrays.equals(rule, lock.rule))
					&& !time.before(start) && !time.after(end);
		}
	}

	public KeyDevice(String mac, String name) {
		super(mac, name);
	}

	/** Opens the lock at the given time if a key fits (the lock must be initialised); both log it. */
	public boolean unlock(RoomLock lock, Date time) {
		for (Key key : keys.values()) {
			if (lock.code != 0 && key.opens(lock, time)) {
				log.add(new Record(time, userid, lock.code));
				lock.log.add(new Record(time, userid, lock.code));
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean answer(byte cmd, byte mark, byte[] data) {
		ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		if (cmd == 0x02 && mark == (byte) 0x81) {
			userid = in.getInt(0);
			int length = 0;
			while (length < 9 && data[4 + length] != 0)
				length++;
			username = new String(data, 4, length, Charset.forName("GB2312"));
			keys.clear();
			reply(0x12, 0x81, new byte[] {1});
		} else if (cmd == 0x02 && mark == (byte) 0x82) {
			Date start = minutes(in.getInt(1));
			Date end = minutes(in.getInt(4));
			if (data[7] == 0x01)
				keys.put(data[0] & 0xFF, new Key(start, end, in.getInt(8), null));
			else
				keys.put(data[0] & 0xFF, new Key(start, end, 0, Arrays.copyOfRange(data, 8, 14)));
			reply(0x12, 0x82, new byte[] {1});
		} else if (cmd == 0x01 && mark == (byte) 0x83) {
			int id = id(data);
			record(0x83, id, id >= 1 && id <= log.size() ? log.get(log.size() - id) : null);
		} else {
			return false;
		}
		return true;
	}

	// 3 bytes of minutes (the 4th byte read along belongs to the next field)
	private static Date minutes(int value) {
		return new Date(EPOCH.getTime() + (value & 0xFFFFFF) * 60000L);
	}
}
