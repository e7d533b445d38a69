/*
 * Stand-in for a room lock (电房锁) (part of the Bluetooth device stand-in, see DeviceStandIn and
 * EleDevice). It holds a department's authorisation, its code and rule once initialised, and an
 * internal log of its openings. A lock holding another department's authorisation refuses
 * verification with error 7 (not allowed to initialise this lock). Frames:
 * - cmd 02 mark 52, the authorisation (d0..13), also before verification: the lock takes it and
 *   the session counts as verified. Answer cmd 12 type 52 d0=01.
 * - cmd 02 mark 06, initialise: d0..3 lock code (low byte first), d4..9 rule. Answer cmd 12 type 06 d0=01.
 * - cmd 01 mark 30, read the internal log: d0..1 record id, 1 = the oldest. Answer cmd 11 type 30.
 * Seeding: auth = DeviceStandIn.department("1002") makes it registered by department 1002;
 * KeyDevice.unlock(lock, time) or log.add(...) fill the log.
 */
package standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class RoomLock extends EleDevice {
	public int code;    // 0 = not initialised
	public byte[] rule; // 6 bytes once initialised

	public RoomLock(String mac, String name) {
		super(mac, name);
		refusal = 7;
	}

	@Override
	protected boolean answer(byte cmd, byte mark, byte[] data) {
		if (cmd == 0x02 && mark == 0x52) {
			auth = data.clone();
			verified = true;
			reply(0x12, 0x52, new byte[] {1});
		} else if (cmd == 0x02 && mark == 0x06) {
			code = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
			rule = Arrays.copyOfRange(data, 4, 10);
			reply(0x12, 0x06, new byte[] {1});
		} else if (cmd == 0x01 && mark == 0x30) {
			int id = id(data);
			record(0x30, id, id >= 1 && id <= log.size() ? log.get(id - 1) : null);
		} else {
			return false;
		}
		return true;
	}
}
