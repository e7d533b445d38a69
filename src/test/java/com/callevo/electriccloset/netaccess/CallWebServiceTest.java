/*
 * Calls CallWebService against a MainService on port 8888, seeded from a file, and checks that
 * DataUser, DataGroup, DataLock and DataApply read the returned SoapObjects. Each test starts its
 * own service in startService(), and stopService() stops it, freeing the port for the next test. A
 * test that stops the service itself sets the field to null, so it is not stopped twice.
 */
package com.callevo.electriccloset.netaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.callevo.electriccloset.datatype.DataApply;
import com.callevo.electriccloset.datatype.DataGroup;
import com.callevo.electriccloset.datatype.DataLock;
import com.callevo.electriccloset.datatype.DataUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ConnectException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import standin.MainService;

//CallWebService and the data classes against the MainService stand-in (stubs/service-seed.txt)
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CallWebServiceTest {
	private static final String URL = "http://service.example:8888/MainService.asmx";
	private static final String NS = "http://tempuri.org/";
	/**
	 * Null once a test has stopped the service itself.
	 */
	private MainService service;

	@Before
	public void startService() throws Exception {
		service = MainService.start(8888, Paths.get("stubs/service-seed.txt"));
	}

	@After
	public void stopService() {
		if (service != null)
			service.stop();
	}

	/**
	 * Pairs alternating name and value arguments; an odd count throws
	 * ArrayIndexOutOfBoundsException at the last name, and a non-String name throws
	 * ClassCastException.
	 */
	private static HashMap<String, Object> params(Object... kv) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			params.put((String) kv[i], kv[i + 1]);
		return params;
	}

	@Test
	public void groupListAndLockListOfTheUsersDepartment() throws Exception {
		// The signed-in user's department id is trimmed before it becomes the next request's
		// parameter.
		DataUser user = new DataUser(CallWebService.CallWebService(URL, NS, "GetUserForLogin",
				params("username", "zhangsan", "password", "123456")));
		assertEquals(1, user.getUserid());
		assertEquals("C8:FD:19:3A:5B:01", user.getDevicearray());

		SoapObject groups = CallWebService.CallWebService(URL, NS, "GetGroupListForDepart",
				params("departid", user.getDepartid().trim()));
		// Six groups: the first has parent 0 and an empty remark, and the fourth has parent 2; its
		// id then selects the locks.
		assertEquals(6, groups.getPropertyCount());
		DataGroup root = new DataGroup((SoapObject) groups.getProperty(0));
		assertEquals("城东供电所", root.getName());
		assertEquals(0, root.getGroupup());
		assertEquals("", root.getRemarke());
		DataGroup leaf = new DataGroup((SoapObject) groups.getProperty(3));
		assertEquals(2, leaf.getGroupup());

		SoapObject locks = CallWebService.CallWebService(URL, NS, "GetLockListForGroup",
				params("groupid", leaf.getGroupid()));
		assertEquals(2, locks.getPropertyCount());
		DataLock lock = new DataLock((SoapObject) locks.getProperty(0));
		assertEquals("东一路1号开关房", lock.getLockname());
		assertEquals(10001, lock.getLockcode());
		assertEquals(leaf.getGroupid(), lock.getGroupid());
		assertEquals("", lock.getRemark());
		// Creation time is checked only to the minute through the pattern.
		assertEquals("2017-02-10 09:00", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(lock.getCreatetime()));
	}

	@Test
	public void addedApplicationIsListedWithItsDates() throws Exception {
		Object result = CallWebService.CallWebServiceObject(URL, NS, "AddApply",
				params("userid", 1, "dt1", "2030-05-01 08:00:00", "dt2", "2030-05-03 18:30:00", "locklist", "10003"));
		// The plain-object call is read through toString and must answer "1".
		assertEquals("1", result.toString());

		SoapObject list = CallWebService.CallWebService(URL, NS, "GetApplyListWaitForUser", params("userid", 1));
		DataApply apply = null;
		// The list may hold earlier applications, so the one for lock 10003 is found by scanning;
		// the last match wins.
		for (int i = 0; i < list.getPropertyCount(); i++) {
			DataApply item = new DataApply((SoapObject) list.getProperty(i));
			if (item.getLockcode() == 10003)
				apply = item;
		}
		assertNotNull(apply);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Start and end must come back exactly as sent, to the second.
		assertEquals("2030-05-01 08:00:00", sdf.format(apply.getStart()));
		assertEquals("2030-05-03 18:30:00", sdf.format(apply.getEnd()));
		assertNotNull(apply.getApplytime());
		assertEquals("待审", apply.getState());
		assertEquals("", apply.getContent());
		assertEquals("城东供电所/东区/东二路配电房/东二路1号配电房", apply.getPathstring());
	}

	/**
	 * With nothing listening, CallWebServiceObject must throw ConnectException rather than return.
	 */
	@Test(expected = ConnectException.class)
	public void unreachableServiceRaisesAnError() throws Exception {
		service.stop();
		// Null keeps stopService() from stopping it a second time.
		service = null;
		CallWebService.CallWebServiceObject(URL, NS, "GetLastTimeForMac", params("macaddr", "C8:FD:19:3A:5B:01"));
	}
}
