/*
 * Hosts the main screen: it launches a login activity for a result, shows the main fragment, binds
 * a cloud sending service and listens for in-process broadcasts from the Bluetooth closet library.
 * A scan dialog hands back a chosen device, which is stored with its operation name in
 * selectDevice and curSelectType; a progress dialog is shown and bleEleCloset is asked to connect.
 * When a verification-success broadcast arrives, the receiver switches on the operation name to
 * issue the next Bluetooth command. Completion broadcasts end each flow by queuing cloud records
 * through DBManager, posting numbered messages to a fragment's handler, or opening a log fragment.
 * For key posting, a worker thread first asks a web service for the last upload time, and its
 * handler starts the connection.
 */
package com.callevo.electriccloset;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.callevo.electriccloset.appmsg.AppMsg;
import com.callevo.electriccloset.cardui.LockCard;
import com.callevo.electriccloset.cardui.UserCardHeader;
import com.callevo.electriccloset.datatype.DataDevice;
import com.callevo.electriccloset.netaccess.CallWebService;
import com.callevo.electriccloset.netaccess.CloudService;
import com.callevo.electriccloset.sqlitedb.DBManager;
import com.callevo.electriccloset.sqlitedb.SendCloudData;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.BleEleCloset;
import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.blehomelibrary.ErrorConst;
import com.baidu.mapapi.SDKInitializer;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity
	implements BackHandledInterface,ScanDeviceFragment.OnDeviceSelectedListener,
		LockkeyFragment.OnFragmentInteractionListener,DeviceFragment.OnFragmentInteractionListener,
		NavigationView.OnNavigationItemSelectedListener {
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Single progress dialog shared by every Bluetooth and network flow; it is built in onCreate,
	 * so ShowLoadingState and HideLoadingState must not run before that.
	 */
	private ProgressDialog blue_Dialog;
	TextView txtusername;
	TextView txtgroupname;
	/**
	 * Card set by showDeviceScanningDialogInit; the InitLock and EleSetAutherNo branches of the
	 * receiver read its lockitem, so that method has to be called before those flows start.
	 */
	private LockCard optcard=null;
	/**
	 * Operation name passed to BleConnectDevice; the receiver matches the broadcast extra against
	 * the same names ("PostKey", "InitLock", "GetLockLog", "AddDevice").
	 */
	private String curSelectType;
	private BackHandledFragment mBackHandedFragment;
	/**
	 * Handler a fragment registers through setHandler; the receiver and onActivityResult post
	 * codes 1, 2 and DeviceFragment.MESSAGE_ADDDEVICE_VERIFYOK to it.
	 */
	private Handler mFragHandler;
	public BleDeviceItem selectDevice;
    /**
     * Result codes a child activity can return; onActivityResult posts code 2 for RESULT_ADDAPPLY
     * and finishes for RESULT_LOGINCANCELED.
     */
    public final static int RESULT_ADDAPPLY = 10;
    public final static int RESULT_LOGINCANCELED =11;
	public BleEleCloset bleEleCloset;
	/**
	 * Last upload time parsed by handlergz from the web service reply and passed to EleGetEleLog
	 * after a key is written; if parsing fails it keeps its previous value.
	 */
	private Date loglasttime;
	InstallToolNewFragment installtoolFragment;
	LockkeyFragment lockkeyFragment;
	int postkeycount = 0;
	/**
	 * Set once the cloud service binds and cleared to null when it disconnects.
	 */
	public CloudService sendSerivce = null;
	/**
	 * Its log time is the starting point for the GetKeyLog request and is moved forward after a
	 * log upload.
	 */
	public DataDevice curdevice=null;
	/**
	 * Decides whether a RESULT_OK fills the drawer header or is forwarded to the fragment tagged
	 * "LockContent".
	 */
	public boolean islockcontent = false;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only on a finger-down does the keyboard get hidden, and only when the touch falls
		// outside the focused EditText; other actions go to the window first and fall back to
		// onTouchEvent when no view consumes them.
		if(ev.getAction()==MotionEvent.ACTION_DOWN)
		{
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}
	/**
	 * Compares the touch point with the EditText's bounds in window coordinates. Example: a field
	 * at left 10, top 200, width 300, height 50 spans x 10..310 and y 200..250; a touch at (150,
	 * 220) returns false and one at (150, 300) returns true. Strict comparisons treat a touch
	 * exactly on an edge as outside, and a null or non-EditText focus returns false.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = {0, 0};
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				/**
				 * 点击的是输入框区域，保留点击EditText的事件
				 */
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onLockkeyFragmentSetTitle(String titlestr) {
		setTitle(titlestr);
	}

	@Override
	public void onDeviceFragmentSetTitle(String titlestr) {
		setTitle(titlestr);
	}

	@Override
	public void onFragmentInteraction(Uri uri) {

	}


	@Override
	public void onDeviceSelected(BleDeviceItem deviceItem, String selectType) {
		selectDevice = deviceItem;
		curSelectType =selectType;
		if (selectType.trim().equals("PostKey"))
		{
			ShowLoadingState("请求云端数据","正在取数据中,请稍后....");
			ResponseGetLastTimeForMac(deviceItem.getDeviceAddr().trim());
		}
		if (selectType.trim().equals("InitLock"))
		{
			byte[] verifycode=GlobalData.GetVerifyCode();
			ShowLoadingState("蓝牙操作","正在连接锁....");
			bleEleCloset.BleConnectDevice(selectDevice,verifycode,curSelectType);
		}
		if (selectType.trim().equals("GetLockLog"))
		{
			byte[] verifycode=GlobalData.GetVerifyCode();
			ShowLoadingState("蓝牙操作","正在连接锁....");
			bleEleCloset.BleConnectDevice(selectDevice,verifycode,curSelectType);
		}

	}
	/**
	 * Only "AddDevice" is acted on, and only then are selectDevice and curSelectType replaced; any
	 * exception dismisses the dialog and shows an alert containing the exception message.
	 */
	public void DeviceSelectCall(BleDeviceItem deviceItem, String selecttype)
	{
		try{
			if (selecttype.trim().equals("AddDevice"))
			{
				selectDevice = deviceItem;
				curSelectType = selecttype;
				byte[] verifycode=GlobalData.GetVerifyCode();
				ShowLoadingState("请按设备上配钥匙按钮" ,"正在操作中,请稍后....");
				bleEleCloset.BleConnectDevice(selectDevice,verifycode,curSelectType);
			}
		}
		catch (Exception ex)
		{
			HideLoadingState();
			showMessage("错误:" + ex.getMessage(), 1);
		}

	}

	@Override
	public void onDialogCanceled() {
	}

	// 云端发送服务类
	private ServiceConnection sendServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			sendSerivce = ((CloudService.LocalBinder) rawBinder).getService();
			Log.d(TAG, "Senddata onServiceConnected sendSerivce= " + sendSerivce);
		}
		public void onServiceDisconnected(ComponentName classname) {
			sendSerivce = null;
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Library singleton built from the base context; every Bluetooth call in this class goes
		// through it.
		bleEleCloset = BleEleCloset.getInstance(getBaseContext());
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		txtusername=(TextView) navigationView.getHeaderView(0).findViewById(R.id.txtloginusername);
		txtgroupname=(TextView) navigationView.getHeaderView(0).findViewById(R.id.txtlogingroup);

		// The dialog cannot be cancelled by back or an outside touch, so the close button is the
		// user's only way out; that button also disconnects Bluetooth so a pending operation is
		// dropped.
		blue_Dialog = new ProgressDialog(this);
		blue_Dialog.setIcon(R.drawable.bluetooth);
		blue_Dialog.setMessage("正在执行,请等待....");
		blue_Dialog.setIndeterminate(false);
		blue_Dialog.setTitle("蓝牙操作");
		blue_Dialog.setCancelable(false);
		blue_Dialog.setButton(DialogInterface.BUTTON_POSITIVE, "关闭", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						blue_Dialog.dismiss();
						if (bleEleCloset !=null) {
							bleEleCloset.BleDisconnect();
						}
					}
				});
		// Login runs with request code 0 on top of this activity; onActivityResult fills the
		// drawer header on RESULT_OK and finishes on RESULT_LOGINCANCELED.
		Intent intent = new Intent(this,LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, 0);
		showMainFragment();
		//广播消息监听
		LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(EleDeviceChangeReceiver, makeGattUpdateIntentFilter());
		//云端发送服务初始化
		sendservice_init();
		// Initializes the map SDK with the application context rather than the activity.
		SDKInitializer.initialize(getApplicationContext());
	}

	public void showMainFragment()
	{
		// Replaces the container and adds the step to the back stack, so onBackPressed pops back
		// to whatever was there before.
		FragmentTransaction fragmentTransaction =  getSupportFragmentManager().beginTransaction();
		MainFragment frag1 = MainFragment.newInstance();
		fragmentTransaction.replace(R.id.fragment_container, frag1);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	public void ShowLoadingState(final String title, final String content)
	{
		try
		{
			// Posted to the UI thread so receiver code and worker threads can call it; title and
			// message are updated even when the dialog is already showing.
			runOnUiThread(new Runnable() {
				public void run() {
					blue_Dialog.setTitle(title);
					blue_Dialog.setMessage(content);
					if (!blue_Dialog.isShowing())
						blue_Dialog.show();
				}
			});
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	public void HideLoadingState()
	{
		try
		{
			// Also runs on the UI thread, so a hide queued after a show is applied in that order.
			runOnUiThread(new Runnable() {
				public void run() {
					blue_Dialog.dismiss();
				}
			});
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Tears down in reverse of onCreate: global data cleared, receiver unregistered, Bluetooth
		// disconnected and the service binding released.
		GlobalData.ClearGlobalData();
		LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(EleDeviceChangeReceiver);
		if (bleEleCloset !=null) {
			bleEleCloset.BleDisconnect();
		}
		unbindService(sendServiceConnection);
		Log.w(TAG, "Lannomex fininsh");
	}

	@Override
	public void onBackPressed() {
		// The fragment set through setSelectedFragment gets first chance; if it returns true
		// nothing else happens, otherwise the back stack is popped, or the activity finishes when
		// the stack is empty.
		if (mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()) {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				this.finish();
			} else {
				getSupportFragmentManager().popBackStack();
			}
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.nav_edituser) {
		}

		// Any menu item closes the drawer and is reported as handled.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	public void setSelectedFragment(BackHandledFragment selectedFragment) {
		// Fragments register themselves here so onBackPressed can offer them the back key first.
		this.mBackHandedFragment= selectedFragment;
	}

	public void setHandler(Handler handler)
	{
		mFragHandler= handler;
	}
	// 蓝牙锁消息接收
	private final BroadcastReceiver EleDeviceChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String parm = intent.getStringExtra("com.lannomex.EXTRA_DATA");
			Log.w(TAG, "BroadcastReceiverExtra:" + parm);
			SystemClock.sleep(300);
			if(action.equals("com.lannomex.ACTION_ELEDEVICE_VERIFYSYS_SUCCESS"))
			{
				// The extra carries the operation name that was verified, so each case starts the
				// next command of that flow.
				switch (parm.trim())
				{
					case "GetKeyLog":
						bleEleCloset.EleGetEleLog(curdevice.getLogtime());
						break;
					case "GetLockLog":
						ShowLoadingState("已连上蓝牙设备", "正在取锁内日志...");
						// The lock log arrives later as an "EleGetEleLockLog" completion, which
						// opens the log fragment.
						bleEleCloset.EleGetEleLockLog(1,100);
						break;
					case "AddDevice":
						ShowLoadingState("已连上蓝牙设备", "系统验证通过...");
						// The dialog is closed right after being updated, then the fragment is
						// told verification passed and the device is given its scanned name.
						HideLoadingState();
						Message msg = mFragHandler.obtainMessage();
						msg.what = DeviceFragment.MESSAGE_ADDDEVICE_VERIFYOK;
						mFragHandler.sendMessage(msg);
						bleEleCloset.EleSetBlueName(selectDevice.getDeviceName().trim());
						break;
					case "PostKey":
						ShowLoadingState("已连上蓝牙设备", "系统验证通过,写入钥匙...");
						msg = mFragHandler.obtainMessage();
						// Code 1 goes to the fragment while the dialog stays up for the key write.
						msg.what=1;
						mFragHandler.sendMessage(msg);
						break;
					case "InitLock":
						ShowLoadingState("已连上蓝牙设备", "系统验证通过,正在初使化...");
						// Builds the 10-byte init key: bytes 0..3 are the lock code after
						// palm_swap32 and int2Byte, bytes 4..9 are rulecode bytes taken backwards.
						// Example: if long2Byte gives r0..r7, initkey[4..9] becomes r7, r6, r5,
						// r4, r3, r2, and r0 and r1 are dropped.
						byte[] initkey = new byte[10];
						byte[] lockcodebyte =SecurityEncode.int2Byte(SecurityEncode.palm_swap32(optcard.lockitem.getLockcode()));
						System.arraycopy(lockcodebyte, 0, initkey, 0, 4);
						byte[] rulecode =SecurityEncode.long2Byte(optcard.lockitem.getRulecode());
						initkey[4]=rulecode[7];
						initkey[5]=rulecode[6];
						initkey[6]=rulecode[5];
						initkey[7]=rulecode[4];
						initkey[8]=rulecode[3];
						initkey[9]=rulecode[2];
						bleEleCloset.EleInitLock(initkey);
						break;
				}
				Log.w(TAG, "Ele broadcast:" + "com.lannomex.ACTION_ELEDEVICE_VERIFYSYS_SUCCESS");
			}
			else if(action.equals("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED"))
			{
				Log.w(TAG, "bledevice broadcast:" + "com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED" + ":" + parm);
				switch (parm.trim()) {
					// Marks the card in use, recolours its header, refreshes it and queues a
					// "WebInitLock" record with the lock id for the cloud service to send.
					case "EleInitLock":
						HideLoadingState();
						showMessage(optcard.lockitem.getLockname() + " 初使化成功", 0);
						optcard.lockitem.setState("使用");
						((UserCardHeader) optcard.getCardHeader()).headercolor = R.color.info;
						optcard.notifyDataSetChanged();
						DBManager dbManager = new DBManager(MainActivity.this);
						String addstrparm = String.format("lockid=%s", optcard.lockitem.getLockid().trim());
						SendCloudData sdata = new SendCloudData("WebInitLock", addstrparm);
						dbManager.add(sdata);
						break;
					case "ElePutKey":
						// After a key is written, code 2 goes to the fragment and the key log is
						// requested from loglasttime onward.
						Message msg = mFragHandler.obtainMessage();
						msg.what = 2;
						mFragHandler.sendMessage(msg);
						ShowLoadingState("已连上蓝牙设备", "正在取开锁日志,请稍后....");
						bleEleCloset.EleGetEleLog(loglasttime);
						break;
					case "EleSetAutherNo":
						// Reached after the NOAUTHER error path set the authorization number; it
						// builds the same 10-byte init key as the InitLock case and initializes
						// the lock.
						byte[] initkey = new byte[10];
						byte[] lockcodebyte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(optcard.lockitem.getLockcode()));
						System.arraycopy(lockcodebyte, 0, initkey, 0, 4);
						byte[] rulecode = SecurityEncode.long2Byte(optcard.lockitem.getRulecode());
						initkey[4] = rulecode[7];
						initkey[5] = rulecode[6];
						initkey[6] = rulecode[5];
						initkey[7] = rulecode[4];
						initkey[8] = rulecode[3];
						initkey[9] = rulecode[2];
						bleEleCloset.EleInitLock(initkey);
						break;
					case "EleGetEleLog":
						String strlog = intent.getStringExtra("EleGetEleLog");
						// An empty log ends this branch with an info message, so nothing is
						// queued.
						if (strlog.trim().equals(""))
						{
							showMessage("该设备没有开锁日志上传", 0);
							HideLoadingState();
							break;
						}
						String strmac = intent.getStringExtra("DeviceMac").trim();
						String strzip = "";
						try {
							// If compression throws IOException, strzip stays empty and the record
							// is still queued.
							strzip = GlobalData.compress(strlog);
							// 转义上传参数中的特殊字符并去掉换行
							strzip = strzip.replace("+", "%2B");
							strzip = strzip.replace("=", "%3D");
							strzip = strzip.replaceAll("\r|\n", "");
						} catch (IOException ie) {
						}
						dbManager = new DBManager(MainActivity.this);
						// Parameters are comma-separated key=value pairs, e.g.
						// "username=…,mac=…,departid=…,logzip=…", queued under "UploadLogNew".
						addstrparm = String.format("username=%s,mac=%s,departid=%s,logzip=%s",
								GlobalData.loginuser.getRealname().trim()
								, strmac, GlobalData.loginuser.getDepartid().trim(), strzip);
						sdata = new SendCloudData("UploadLogNew", addstrparm);
						dbManager.add(sdata);
						HideLoadingState();
						// Entries are split on '|' and fields on ','; the second field of the
						// first entry becomes curdevice's log time. The count shown is the entry
						// count, e.g. "a|b|c" reports 3.
						String[] strlogarray = strlog.split("\\|");
						String[] firstlog = strlogarray[0].split(",");
						try {
							final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date stopdate = sdf.parse(firstlog[1]);
							//更新日期
							if(curdevice !=null)
							{
								curdevice.setLogtime(stopdate);
							}

						} catch (ParseException tm) {
						}
						showMessage(String.valueOf(strlogarray.length) + "条开锁记录已上传", 0);
						break;
					case "EleGetEleLockLog":
						HideLoadingState();
						strlog =intent.getStringExtra("EleGetEleLockLog");
						Log.w(TAG, "lannomex lock Log:" + strlog);
						// Hands the raw lock log string to a new LocklogFragment and adds it to
						// the back stack.
						FragmentTransaction fragmentTransaction =  getSupportFragmentManager().beginTransaction();
						LocklogFragment locklogFragment = LocklogFragment.newInstance();
						locklogFragment.strlog =strlog;
						fragmentTransaction.replace(R.id.fragment_container, locklogFragment);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
						break;
				}
			}
			else if(action.equals("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT"))
			{
				Log.w(TAG, "bledevice broadcast:" + "com.lannomex.ACTION_DEVICE_OPERATE_PROMPT");
			}
			else if(action.equals("com.lannomex.ACTION_DEVICE_ERROR"))
			{
				// Every error first closes the dialog; a connect timeout and unlisted codes also
				// disconnect Bluetooth.
				HideLoadingState();
				BleError error= intent.getParcelableExtra("com.lannomex.ACTION_DEVICE_ERROR");
				Log.w(TAG,String.format("Error code:%d Error message:%s",error.getErrorCode(),error.getErrorMessage()));
				switch (error.getErrorCode())
				{
					case ErrorConst.ERROR_DEVICE_CONNECTTIMEOUT:
						showMessage("错误:连接设备超时", 1);
						bleEleCloset.BleDisconnect();
						break;
					case ErrorConst.ERROR_ELEDEVCMD_NOAUTHER:
						// Only the "authinit" role may set the authorization number; its
						// completion, "EleSetAutherNo", then initializes the lock.
						if(GlobalData.loginuser.getRole().trim().equals("authinit"))
						{
							bleEleCloset.EleSetAutherNo(GlobalData.GetVerifyCode());
						}
						else
						{
							showMessage("该锁已在其它供电所注册,无权操作", 1);
						}
						break;
					default:
						showMessage("错误:" + error.getErrorMessage(), 1);
						bleEleCloset.BleDisconnect();
						break;
				}
			}
		}
	};
	/**
	 * Actions are registered with LocalBroadcastManager in onCreate, so only broadcasts sent
	 * inside this process arrive.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lannomex.ACTION_DEVICE_CONNECTED");
		intentFilter.addAction("com.lannomex.ACTION_DEVICE_DISCONNECTED");
		intentFilter.addAction("com.lannomex.ACTION_DEVICE_USERLOGIN_SUCCESS");
		intentFilter.addAction("com.lannomex.ACTION_DEVICE_ERROR");
		intentFilter.addAction("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED");
		intentFilter.addAction("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT");
		intentFilter.addAction("com.lannomex.ACTION_ELEDEVICE_VERIFYSYS_SUCCESS");
		return intentFilter;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on resultCode rather than requestCode, so the login (0) and camera (1) results
		// share the RESULT_OK branch.
		switch (resultCode) {
			case Activity.RESULT_OK:
				if(!islockcontent) {
					txtusername.setText(String.format("用户姓名:%s", GlobalData.loginuser.getRealname().trim()));
					txtgroupname.setText(String.format("班组:%s", GlobalData.loginuser.getPathstring()));
				}
				else
				{
					Fragment fragment = getSupportFragmentManager().findFragmentByTag("LockContent");
					if(fragment!=null)
						fragment.onActivityResult(requestCode, resultCode, data);
				}
				break;
			case RESULT_ADDAPPLY:
				Message msg = mFragHandler.obtainMessage();
				msg.what = 2;
				mFragHandler.sendMessage(msg);
				break;
			case RESULT_LOGINCANCELED:
				this.finish();
				break;
		}
	}
	// 呼叫拍照
	public void CallCapture(Uri mOutPutFileUri)
	{
		// Uses request code 1; the camera writes to the given Uri and the RESULT_OK result is
		// forwarded to the "LockContent" fragment when islockcontent is set.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutPutFileUri);
		startActivityForResult(intent, 1);
	}

	public void showMessage(String msg,int status)
	{
		AppMsg appMsg = null;
		CharSequence msgText = msg;
		// Status 0 gives an info message, 1 an alert, and 2 a sticky alert whose remove button is
		// wired to CancelAppMsg.
		switch (status) {
			case 0:
				AppMsg.Style style = AppMsg.STYLE_INFO;
				appMsg = AppMsg.makeText(this, msgText, style);
				break;
			case 1:
				style = AppMsg.STYLE_ALERT;
				appMsg = AppMsg.makeText(this, msgText, style);
				break;
			case 2:
				style = new AppMsg.Style(AppMsg.LENGTH_STICKY, R.color.alert);
				appMsg = AppMsg.makeText(this, msgText, style, R.layout.sticky);
				appMsg.getView().findViewById(R.id.remove_btn).setOnClickListener(new CancelAppMsg(appMsg));
				break;
			default:
				break;
		}
		appMsg.setLayoutGravity(Gravity.BOTTOM);
		appMsg.setAnimation(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		appMsg.show();
	}
	/**
	 * Click listener that cancels the sticky message it was built with.
	 */
	class CancelAppMsg implements View.OnClickListener {
		private final AppMsg mAppMsg;
		CancelAppMsg(AppMsg appMsg) {
			mAppMsg = appMsg;
		}
		public void onClick(View v) {
			mAppMsg.cancel();
		}
	}
	//开启扫描设备
	public void showDeviceScanningDialog(final String selectType) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread and uses the platform fragment manager rather than the
				// support one.
				final ScanDeviceFragment dialog = ScanDeviceFragment.getInstance(MainActivity.this, selectType);
				dialog.show(getFragmentManager(), "scan_fragment");
			}
		});
	}
	public void showDeviceScanningDialogInit(final String selectType,BaseCard sender) {
		// The card is stored before the dialog opens so the later InitLock and EleSetAutherNo
		// branches can read its lock item.
		optcard = (LockCard)sender;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ScanDeviceFragment dialog = ScanDeviceFragment.getInstance(MainActivity.this, selectType);
				dialog.show(getFragmentManager(), "scan_fragment");
			}
		});
	}
	//获取上次上传日志时间，云接口调用
	public void ResponseGetLastTimeForMac(String macaddr)
	{
		// Calls the web service's GetLastTimeForMac with the device MAC on a worker thread; the
		// reply reaches handlergz.
		HttpThread thread = new HttpThread(handlergz);
		HashMap<String, Object> params =new HashMap<String, Object>();
		try {
			params.put("macaddr", macaddr);
		} catch (Exception e){
			e.printStackTrace();
		}
		String url = "http://service.example:8888/MainService.asmx";
		String nameSpace = "http://tempuri.org/";
		String methodName = "GetLastTimeForMac";
		thread.doStart(url, nameSpace,methodName, params);
	}
	/**
	 * Created on the main thread with the activity, so handleMessage runs there. Code 1 parses the
	 * time and connects for "PostKey", even when parsing fails; code 9 reports a network failure.
	 */
	Handler handlergz = new Handler() {
		public void handleMessage(Message m) {
			switch (m.what) {
				case 1:
					String result =m.getData().getString("data");
					final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try
					{
						loglasttime = sdf.parse(result.trim());
					} catch (ParseException tm)
					{

					}
					byte[] verifycode=GlobalData.GetVerifyCode();
					ShowLoadingState("请按设备上配钥匙按钮", "正在操作中,请稍后....");
					bleEleCloset.BleConnectDevice(selectDevice,verifycode,"PostKey");
					break;
				case 9:
					showMessage("网络获取数据失败,请重新刷新列表", 1);
					break;
			}
		}
	};
	/**
	 * One-shot worker: doStart stores the call details and starts the thread, so each request
	 * needs a new instance. Any exception during the call is reported as code 9.
	 */
	public class HttpThread extends Thread {
		private Handler handle = null;
		String url= null;
		String nameSpace=null;
		String methodName=null;
		HashMap<String, Object> params=null;
		public HttpThread(Handler hander) {
			handle = hander;
		}
		public void doStart(String url, String nameSpace, String methodName, HashMap<String, Object> params)
		{
			this.url= url;
			this.nameSpace = nameSpace;
			this.methodName = methodName;
			this.params = params;
			this.start();
		}
		@Override
		public void run() {
			super.run();
			try {
				if(methodName == "GetLastTimeForMac") {
					String result = CallWebService.CallWebServiceObject(url, nameSpace, methodName, params).toString();
					Message message = handle.obtainMessage();
					Bundle b = new Bundle();
					message.what = 1;
					b.putString("data", result.toString());
					message.setData(b);
					handle.sendMessage(message);
				}
			}
			catch (Exception e) {
				Message message = handle.obtainMessage();
				message.what = 9;
				handle.sendMessage(message);
			}
		}
	}
    private void sendservice_init()
    {
        // BIND_AUTO_CREATE creates the service if it is not running; the binding is released in
        // onDestroy.
        Intent bindIntent = new Intent(this, CloudService.class);
        bindService(bindIntent, sendServiceConnection, Context.BIND_AUTO_CREATE);
    }
}
