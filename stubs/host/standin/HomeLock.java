/*
 * Stand-in for a home (apartment) lock driven by the library's BleDevice, with its access-control
 * module (part of the Bluetooth device stand-in, see DeviceStandIn). It keeps its apartment key,
 * the lock key written at initialisation, the administrator's password, the users with their
 * passwords, door passwords, cards and periods, its own clock, battery, version, building/floor/
 * room and a log of its openings, and answers each frame from that state.
 * Frames (cmd mark: data -> answer, cmd+10 and the same mark; d0=01 done, 00 refused). Passwords
 * travel as bytes 0..11 of their MD5; times as seconds since 2015-01-01 00:00 +08:00; numbers
 * low byte first. A session counts from the link going up.
 * - 09 63 apartment check: d2.. key -> d0=01/00. Until it passes every other frame gets error 3.
 * - 09 60 login: d0 user number (FA = administrator), d2..13 password -> d0=01/00; a user out
 *   of his period gets error 5.
 * - 01 06 lock key -> d0..11; 01 10 number of the user named in d1.. (GB2312) -> d0 (00 none);
 *   01 01 time -> d0..3; 01 03 battery -> d0; 01 51 version -> d0..11; 01 04 users -> d0 count,
 *   d1 first number; 02 02 door name (d0..) -> d0=01; 02 07 access control: d0 building, d1 floor,
 *   d2..3 room (high byte first) -> d0=01.
 * - logged in: 06 00 open the door -> 16 00 (logged); 01 30 log slot d0..1 (1 = oldest) -> d0 type
 *   (11 phone, 14 door password: d5..13 name; 03 card: d5..8 number), d1..4 time; 00 = empty slot.
 * - on the user in d0 (himself, or any for the administrator): 02 60 password d2..13 (FA = the
 *   administrator's); 02 22 door password d1.. (sent reversed); 05 20 clear his cards; 04 20 add a
 *   card -> 14 50 d0=06 "put the card", then swipe(card) -> 03 50 d0=08 added / 07 known already.
 * - administrator only: 02 06 lock key d0..; 04 11 add user named d1.. -> 14 11 d0 new number
 *   (00 if the name exists or the lock is full); 05 10 delete user d0 (FB = all); 02 40 period: d1=80,
 *   d2..5 start, d6..9 end; 01 12 user d0 -> d0 number, d1..9 name, d11 cards, d13 next number;
 *   01 40 period of user d0 -> d1=80, d2..5 start, d6..9 end (d1=00: none).
 * - 03 01 time d0..3: set, not answered. Anything else: error 1 (type FF, d0 = code).
 * Seeding: new HomeLock(mac, name, apartKey, adminPass); lockKey = ...; add(name).pass = hash(...).
 * The lock's outside: swipe(card) and keypad(password) open the door as a card or password would.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocolOperate;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class HomeLock extends DeviceStandIn {
	static final Date EPOCH = new Date(1420041600000L); // 2015-01-01 00:00 +08:00
	static final Charset GB2312 = Charset.forName("GB2312");
	static final int ADMIN = 0xFA; // the administrator's number
	static final int ALL = 0xFB;   // delete: every user
	static final int MAX_USERS = 100;

	public final String apartKey;
	public String lockKey = "";
	public byte[] adminPass;
	public final TreeMap<Integer, User> users = new TreeMap<>(); // by number
	public final List<Entry> log = new ArrayList<>();            // oldest first
	public int battery = 90;
	public String version = "HL-V2.0.3";
	public int build, floor, room;
	private long clock;        // lock time minus phone time, ms
	private boolean apart;     // session: apartment checked
	private int login = -1;    // session: number logged in
	private int cardUser = -1; // user waiting for a card

	public static class User {
		public final int number;
		public final String name;
		public byte[] pass = new byte[12];
		public String openPass = "";
		public Date start, end; // period, none if null
		public final List<Long> cards = new ArrayList<>();

		User(int number, String name) {
			this.number = number;
			this.name = name;
		}

		boolean valid(Date time) {
			return start == null || !time.before(start) && !time.after(end);
		}
	}

	public static class Entry {
		public final int type; // 0x11 phone, 0x14 door password (with name), 0x03 card (with number)
		public final Date time;
		public final String name;
		public final long card;

		Entry(int type, Date time, String name, long card) {
			this.type = type;
			this.time = time;
			this.name = name;
			this.card = card;
		}

		byte[] record() {
			ByteBuffer out = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
			out.put((byte) type).put(seconds(time));
			if (name != null)
				out.put(Arrays.copyOf(name.getBytes(GB2312), 9));
			else
				out.putInt((int) card);
			return out.array();
		}
	}

	public HomeLock(String mac, String name, String apartKey, String adminPass) {
		super(mac, name);
		this.apartKey = apartKey;
		this.adminPass = hash(adminPass);
	}

	/** Bytes 0..11 of a password's MD5, as the phone sends them. */
	public static byte[] hash(String pass) {
		try {
			return Arrays.copyOf(MessageDigest.getInstance("MD5").digest(pass.getBytes()), 12);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds a user under the lowest free number; null if the name exists or the lock is full. */
	public User add(String name) {
		for (User user : users.values())
			if (user.name.equals(name))
				return null;
		for (int number = 1; number <= MAX_USERS; number++) {
			if (!users.containsKey(number)) {
				User user = new User(number, name);
				users.put(number, user);
				return user;
			}
		}
		return null;
	}

	public Date now() {
		return new Date(System.currentTimeMillis() + clock);
	}

	/** A card held to the reader: taken for the user waiting for one, else it opens for its valid owner. */
	public boolean swipe(long card) {
		User owner = null;
		for (User user : users.values())
			if (user.cards.contains(card))
				owner = user;
		if (cardUser >= 0) {
			if (owner == null)
				users.get(cardUser).cards.add(card);
			cardUser = -1;
			reply(0x03, 0x50, new byte[] {(byte) (owner == null ? 8 : 7)});
			return owner == null;
		}
		if (owner == null || !owner.valid(now()))
			return false;
		log.add(new Entry(0x03, now(), null, card));
		return true;
	}

	/** A door password typed on the lock: opens for the valid user it belongs to. */
	public boolean keypad(String pass) {
		for (User user : users.values()) {
			if (!pass.isEmpty() && pass.equals(user.openPass) && user.valid(now())) {
				log.add(new Entry(0x14, now(), user.name, 0));
				return true;
			}
		}
		return false;
	}

	@Override
	protected void linked(boolean up) {
		apart = false;
		login = -1;
		cardUser = -1;
	}

	@Override
	protected void received(byte cmd, byte mark, byte[] data) {
		int op = (cmd & 0xFF) << 8 | mark & 0xFF;
		int id = data[0] & 0xFF;
		int need = need(op);
		if (op == 0x0301)
			clock = time(data, 0).getTime() - System.currentTimeMillis();
		else if (need < 0)
			error(cmd, 1);
		else if (op != 0x0963 && !apart || need > 0 && login < 0)
			error(cmd, 3);
		else if (need == 2 && login != ADMIN || need == 3 && login != ADMIN && id != login)
			error(cmd, 4);
		else
			answer(op, id, data);
	}

	// What a frame needs: 0 the apartment checked, 1 a login, 2 the administrator, 3 the user in d0 or the administrator; -1 unknown.
	private static int need(int op) {
		switch (op) {
		case 0x0963: case 0x0960: case 0x0106: case 0x0110: case 0x0101: case 0x0103: case 0x0151: case 0x0104:
		case 0x0202: case 0x0207:
			return 0;
		case 0x0600: case 0x0130:
			return 1;
		case 0x0206: case 0x0411: case 0x0510: case 0x0240: case 0x0112: case 0x0140:
			return 2;
		case 0x0260: case 0x0222: case 0x0420: case 0x0520:
			return 3;
		default:
			return -1;
		}
	}

	private void answer(int op, int id, byte[] data) {
		User user = users.get(id);
		switch (op) {
		case 0x0963:
			apart = text(data, 2, 12, StandardCharsets.UTF_8).equals(apartKey);
			reply(0x19, 0x63, flag(apart));
			break;
		case 0x0960:
			byte[] pass = Arrays.copyOfRange(data, 2, 14);
			boolean known = id == ADMIN ? Arrays.equals(adminPass, pass) : user != null && Arrays.equals(user.pass, pass);
			if (known && user != null && !user.valid(now())) {
				error(0x09, 5);
				break;
			}
			login = known ? id : -1;
			reply(0x19, 0x60, flag(known));
			break;
		case 0x0106:
			reply(0x11, 0x06, Arrays.copyOf(lockKey.getBytes(StandardCharsets.UTF_8), 12));
			break;
		case 0x0110:
			String name = text(data, 1, 13, GB2312);
			int found = 0;
			for (User each : users.values())
				if (each.name.equals(name))
					found = each.number;
			reply(0x11, 0x10, new byte[] {(byte) found});
			break;
		case 0x0101:
			reply(0x11, 0x01, seconds(now()));
			break;
		case 0x0103:
			reply(0x11, 0x03, new byte[] {(byte) battery});
			break;
		case 0x0151:
			reply(0x11, 0x51, Arrays.copyOf(version.getBytes(StandardCharsets.UTF_8), 12));
			break;
		case 0x0104:
			reply(0x11, 0x04, new byte[] {(byte) users.size(), (byte) (users.isEmpty() ? 0 : users.firstKey())});
			break;
		case 0x0202:
			this.name = text(data, 0, 14, StandardCharsets.UTF_8);
			shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setName(this.name);
			reply(0x12, 0x02, flag(true));
			break;
		case 0x0207:
			build = data[0] & 0xFF;
			floor = data[1] & 0xFF;
			room = (data[2] & 0xFF) << 8 | data[3] & 0xFF;
			reply(0x12, 0x07, flag(true));
			break;
		case 0x0600:
			log.add(new Entry(0x11, now(), login == ADMIN ? "管理员" : users.get(login).name, 0));
			reply(0x16, 0x00, new byte[0]);
			break;
		case 0x0130:
			int slot = id | (data[1] & 0xFF) << 8;
			reply(0x11, 0x30, slot >= 1 && slot <= log.size() ? log.get(slot - 1).record() : new byte[0]);
			break;
		case 0x0206:
			lockKey = text(data, 0, 14, StandardCharsets.UTF_8);
			reply(0x12, 0x06, flag(true));
			break;
		case 0x0411:
			User added = add(text(data, 1, 13, GB2312));
			reply(0x14, 0x11, new byte[] {(byte) (added == null ? 0 : added.number)});
			break;
		case 0x0510:
			if (id == ALL)
				users.clear();
			reply(0x15, 0x10, flag(id == ALL || users.remove(id) != null));
			break;
		case 0x0240:
			if (user != null) {
				user.start = time(data, 2);
				user.end = time(data, 6);
			}
			reply(0x12, 0x40, flag(user != null));
			break;
		case 0x0112:
			byte[] info = new byte[14];
			if (user != null) {
				info[0] = (byte) id;
				byte[] text = user.name.getBytes(GB2312);
				System.arraycopy(text, 0, info, 1, Math.min(9, text.length));
				info[11] = (byte) user.cards.size();
				Integer next = users.higherKey(id);
				info[13] = (byte) (next == null ? 0 : next);
			}
			reply(0x11, 0x12, info);
			break;
		case 0x0140:
			byte[] period = new byte[14];
			period[0] = (byte) id;
			if (user != null && user.start != null) {
				period[1] = (byte) 0x80;
				System.arraycopy(seconds(user.start), 0, period, 2, 4);
				System.arraycopy(seconds(user.end), 0, period, 6, 4);
			}
			reply(0x11, 0x40, period);
			break;
		case 0x0260:
			if (id == ADMIN)
				adminPass = Arrays.copyOfRange(data, 2, 14);
			else if (user != null)
				user.pass = Arrays.copyOfRange(data, 2, 14);
			reply(0x12, 0x60, flag(id == ADMIN || user != null));
			break;
		case 0x0222:
			if (user != null)
				user.openPass = new StringBuilder(text(data, 1, 13, StandardCharsets.UTF_8)).reverse().toString();
			reply(0x12, 0x22, flag(user != null));
			break;
		case 0x0420:
			if (user == null) {
				error(0x04, 2);
				break;
			}
			cardUser = id;
			reply(0x14, 0x50, new byte[] {6});
			break;
		case 0x0520:
			if (user != null)
				user.cards.clear();
			reply(0x15, 0x20, flag(user != null));
			break;
		}
	}

	void error(int cmd, int code) {
		reply(cmd + 0x10, 0xFF, new byte[] {(byte) code});
	}

	static byte[] flag(boolean done) {
		return new byte[] {(byte) (done ? 1 : 0)};
	}

	// Text in data[from..from+max) up to the first 0.
	static String text(byte[] data, int from, int max, Charset charset) {
		int end = from;
		while (end < Math.min(data.length, from + max) && data[end] != 0)
			end++;
		return new String(data, from, end - from, charset);
	}

	static Date time(byte[] data, int at) {
		return new Date(EPOCH.getTime() + (ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(at) & 0xFFFFFFFFL) * 1000);
	}

	static byte[] seconds(Date time) {
		return LannomexProtocolOperate.GetTimeByte(EPOCH, time);
	}
}
