package com.callevo.electriccloset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.callevo.electriccloset.datatype.DataLock;
import com.callevo.electriccloset.netaccess.CallWebService;
import com.callevo.electriccloset.sqlitedb.DBManager;
import com.callevo.electriccloset.sqlitedb.SendCloudData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;

//The key devices screen (list, delete), 设置, and the upload queue sent by CloudService
@RunWith(RobolectricTestRunner.class)
public class DeviceAndQueueTest {
	private static final String URL = "http://service.example:8888/MainService.asmx";
	private static final String NS = "http://tempuri.org/";
	private AppDriver app;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
	}

	@After
	public void stop() {
		app.stop();
	}

	private ListView deviceList() {
		ListView list = app.main.get().findViewById(R.id.listbluedevice);
		AppDriver.waitUntil(() -> list.getAdapter() != null);
		return list;
	}

	private void queue(String servicename, String serviceparm) {
		new DBManager(app.main.get()).add(new SendCloudData(servicename, serviceparm));
	}

	@Test
	public void devicesShowAndOneIsDeletedAfterConfirming() throws Exception {
		app.signInAndOpen("zhangsan", "蓝牙设备");
		ListView list = deviceList();
		assertEquals(1, list.getAdapter().getCount());
		View card = list.getAdapter().getView(0, null, list);
		String text = AppDriver.screenText(card);
		assertTrue(text, text.contains("张三钥匙\n机器码: C8:FD:19:3A:5B:01\n创建时间:2017-02-20 09:00:00"));
		assertEquals("C8:FD:19:3A:5B:01", GlobalData.loginuser.getDevicearray());

		card.findViewById(R.id.btn_del_device).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(AppDriver.screenText(confirm.getWindow().getDecorView()).contains("确认删除该蓝牙钥匙设备"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitUntil(() -> AppDriver.screenText(app.main.get()).contains("删除成功"));
		ListView shown = app.main.get().findViewById(R.id.listbluedevice);
		assertEquals(0, shown.getAdapter().getCount());
		assertEquals(View.VISIBLE, shown.getEmptyView().getVisibility());
		assertTrue(AppDriver.screenText(app.main.get()).contains("没有配入的钥匙!"));
		assertEquals("", GlobalData.loginuser.getDevicearray());

		//the service no longer lists it: the screen opened again shows the empty list
		app.main.get().getSupportFragmentManager().popBackStackImmediate();
		app.openMenu("蓝牙设备");
		assertEquals(0, deviceList().getAdapter().getCount());
		assertEquals(0, GlobalData.devicelist.size());
	}

	@Test
	public void deviceListNetworkErrorGivesItsMessage() {
		//the device list cannot be fetched: the user is told
		app.signIn("zhangsan", "123456");
		app.service.stop();
		app.openMenu("蓝牙设备");
		AppDriver.waitUntil(() -> AppDriver.screenText(app.main.get()).contains("网络获取数据失败,请重新刷新列表"));
	}

	@Test
	public void settingsShowTheUserAndTheQueuedRecords() {
		//two records the service does not take (unknown locks) stay queued whenever the timer runs
		queue("WebInitLock", "lockid=L9998");
		queue("WebInitLock", "lockid=L9999");
		app.signInAndOpen("lisi", "设置");
		String text = AppDriver.screenText(app.main.get().findViewById(R.id.fragment_container));
		assertTrue(text, text.contains("用户名:lisi\n用户姓名:李四\n班组:城东供电所/运维一班\n角色:manager\n"));
		assertTrue(text, text.contains("待上传记录:2条"));
	}

	@Test
	public void queuedRecordsAreSentOldestFirstDeletedOnOneElseCounted() throws Exception {
		app.signIn("lisi", "123456");
		queue("WebInitLock", "lockid=L0004");
		queue("WebInitLock", "lockid=L9999");
		//the timer sends one record each 10 s, after 3 s: the first is taken, the second is tried once
		AppDriver.waitUntil(() -> {
			List<SendCloudData> rows = app.cloud.getsendata();
			return rows.size() == 1 && rows.get(0).repeatcount > 0;
		});
		List<SendCloudData> rows = app.cloud.getsendata();
		assertEquals("lockid=L9999", rows.get(0).serviceparm);
		assertEquals(1, rows.get(0).repeatcount);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("groupid", 5L);
		SoapObject locks = CallWebService.CallWebService(URL, NS, "GetLockListForGroup", params);
		DataLock initialised = new DataLock((SoapObject) locks.getProperty(1));
		assertEquals("L0004", initialised.getLockid());
		assertEquals("正常", initialised.getState());
	}

	@Test
	public void aRecordThatCannotBeSentIsCountedSoTheQueueGoesOn() {
		//a log upload of a user without department: its pair "departid=" has no value, so no call is made
		queue("UploadLogNew", "username=张三,mac=C8:FD:19:3A:5B:01,departid=,logzip=H4sIAAAAAAAAAAMAAAAAAAAAAAA%3D");
		AppDriver.waitUntil(() -> app.cloud.getsendata().get(0).repeatcount > 0);
		assertEquals(1, app.cloud.getSendCount());
	}

	@Test
	public void aRecordTheServiceNeverGotStaysQueued() {
		//(a lock already in use: the record left queued changes nothing if sent later)
		app.service.stop();
		queue("WebInitLock", "lockid=L0003");
		AppDriver.waitUntil(() -> app.cloud.getsendata().get(0).repeatcount > 0);
		assertEquals(1, app.cloud.getSendCount());
	}
}
