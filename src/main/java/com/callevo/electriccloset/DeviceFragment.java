/*
 * Shows the logged-in user's Bluetooth key devices as a card list and lets the user add a device,
 * delete one or pull its unlock log. On start it asks a SOAP web service for the user's devices on
 * a background HttpThread, which posts the parsed list to handlergz on the UI side, where the
 * shared GlobalData.devicelist and the cards are rebuilt. Adding runs in two stages: the dialog's
 * save button stores the pending device in curdevice and asks MainActivity to check it over
 * Bluetooth, and handlerdevice, handed to MainActivity in onAttach, reacts to
 * MESSAGE_ADDDEVICE_VERIFYOK by registering curdevice with the service. Each card's delete button
 * goes through the card's own HttpThread and handlercloud, and every successful change also
 * rewrites the user's comma-joined address string.
 */
package com.callevo.electriccloset;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.callevo.electriccloset.cardui.SuggestedCardHeader;
import com.callevo.electriccloset.customerdialog.CustomDialog;
import com.callevo.electriccloset.datatype.DataDevice;
import com.callevo.electriccloset.netaccess.CallWebService;
import com.lannomex.bluetooth.blehomelibrary.BleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.BleEleCloset;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.CardThumbnail;
import it.gmariotti.cardslib.library.view.CardListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class DeviceFragment extends BackHandledFragment {
	  /**
	   * Set in onAttach by casting the host activity, so the host must be a MainActivity as well
	   * as an OnFragmentInteractionListener.
	   */
	  private MainActivity mActivity;

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;
	private Button btnadd;
	private OnFragmentInteractionListener mListener;
	 /**
	  * Rebuilt from scratch from GlobalData.devicelist after every list change, and wrapped in a
	  * newly created CardArrayAdapter each time.
	  */
	 ArrayList<Card> cards = new ArrayList<Card>();
	 CardArrayAdapter mCardArrayAdapter;
	 /**
	  * First bound in InitView; the handlers look it up again through the activity before setting
	  * a new adapter.
	  */
	 CardListView listView =null;
	/**
	 * The first back press pops the back stack and sets this flag; any later press returns false
	 * so the host handles it.
	 */
	private boolean hadIntercept;
	
	/**
	 * Device waiting to be added: created by the dialog's save button, read when verification
	 * succeeds and when the service returns its id, then reset to null.
	 */
	private DataDevice curdevice =null; 
	public final static int MESSAGE_ADDDEVICE_VERIFYOK = 5;
	 /**
	  * Receives messages from MainActivity through setHandler; on a successful check it sends the
	  * pending device's name, address and the user's id, with an empty remark, to the service.
	  */
	 Handler handlerdevice = new  Handler() {
	        @Override
	        public void handleMessage(Message m) {
	        	 switch (m.what) {
	             case MESSAGE_ADDDEVICE_VERIFYOK: {
	            		// 发服务器
	            	    ResponseAddDevice(curdevice.getDevicename(),curdevice.getDeviceaddr(),GlobalData.loginuser.getUserid(),"");
	             }
	        }
	        }
	 };
	 
	 /**
	  * Receives HttpThread results for list loading and adding: 1 carries the parsed device list
	  * in obj, 2 carries the new device id under "data", and 9 signals any failure during the
	  * call.
	  */
	 Handler handlergz = new  Handler() {
	        @Override
	        public void handleMessage(Message m) {
				Bundle b =null;
				 switch (m.what) {
	             case 1: {
	            	 // The shared list is replaced before the activity check, so global data stays
	            	 // current even when the fragment has no activity and the card rebuild is
	            	 // skipped.
	            	 GlobalData.devicelist.clear();
	            	 GlobalData.devicelist.addAll((ArrayList<DataDevice>) m.obj);
	            	 if (getActivity() == null)
	            		 break;
	            	 cards.clear();
		 				for (DataDevice tempdata : GlobalData.devicelist){
		 					SuggestedCard tempcard = new SuggestedCard(getActivity(), tempdata);
		 					cards.add(tempcard);
		 				}
	 					if (cards != null){
	 						mCardArrayAdapter = new CardArrayAdapter(getActivity(), cards);
		 						if (listView != null) {
		 							listView.setAdapter(mCardArrayAdapter);
		 						}
	 					
						}
	            	 
	            	 break;
	             }
	             case 2: {
					   b = m.getData();
						String addid = b.getString("data");
						// The id returned by the service and the current time complete curdevice
						// before it is appended to the shared list.
						curdevice.setDeviceid(addid);
						curdevice.setCreatetime(new Date());
						GlobalData.devicelist.add(curdevice);
 
						if (getActivity() != null) {
	 	 				cards.clear();
	 	 				for (DataDevice tempdata : GlobalData.devicelist){
	 	 					SuggestedCard tempcard = new SuggestedCard(getActivity(), tempdata);
	 	 					cards.add(tempcard);
	 	 				}
	  					mCardArrayAdapter = new CardArrayAdapter(getActivity(), cards);
	  					// Found again through the activity rather than by reusing the field, so
	  					// the adapter reaches the list currently on screen.
	  					listView = (CardListView) getActivity().findViewById(R.id.listbluedevice);
		 						if (listView != null) {
		 							listView.setAdapter(mCardArrayAdapter);
		 						} 
						}
		 						
		 						// Joins the trimmed addresses with commas and adds no comma after
		 						// the last; for addresses "A1 " and "B2" the result is "A1,B2",
		 						// and an empty list gives "".
		 						String devicearray = "";
		 						for (int i=0;i<GlobalData.devicelist.size();i++){
		 							if (i == GlobalData.devicelist.size()-1){
		 								devicearray +=  GlobalData.devicelist.get(i).getDeviceaddr().trim();
		 							} else{
		 								devicearray +=  GlobalData.devicelist.get(i).getDeviceaddr().trim() +",";
		 							}
		 						}
		 						GlobalData.loginuser.setDevicearray(devicearray);
		
		 						// Shown only after the shared list and the address string are both
		 						// updated.
		 						mActivity.showMessage("设备添加成功",Toast.LENGTH_SHORT);
		 						// Cleared so a later add cannot reuse this device.
		 						curdevice =null;
				 
	            	 break;
	             }
	             // Sent from HttpThread's catch block, so any exception in a call ends here.
	             case 9:
	            	 mActivity.showMessage("网络获取数据失败,请重新刷新列表",Toast.LENGTH_LONG);
	            	 break;
	        }
	        }
	 };
	 
	
	/**
	 * Stores both strings in the argument bundle, where onCreate reads them back into mParam1 and
	 * mParam2.
	 */
	public static DeviceFragment newInstance(String param1, String param2) {
		DeviceFragment fragment = new DeviceFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Sets no arguments, so onCreate leaves mParam1 and mParam2 null.
	 */
	public static DeviceFragment newInstance() {
		DeviceFragment fragment = new DeviceFragment();
		 
		return fragment;
	}
	
	public DeviceFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	/**
	 * Reloads the device list every time the fragment starts; GlobalData.loginuser must already be
	 * set or getUserid fails.
	 */
	@Override
	public void onStart(){
		super.onStart();
		onSetTitle("蓝牙设备");
		//   获取设备列表
		 ResponseGetDeviceList(GlobalData.loginuser.getUserid());
	}
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// InitView needs the inflated layout to contain the add button and the list view.
		View view = inflater.inflate(R.layout.fragment_device, container, false);
		InitView(view);
		
		 
		return  view;
	}

	 @Override
	  public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	  }
	 
	/**
	 * Throws if the host does not implement the listener; otherwise it also sends handlerdevice to
	 * MainActivity, so Bluetooth check results for adding reach this fragment.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
		mActivity = (MainActivity)getActivity();
		mActivity.setHandler(handlerdevice);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	protected boolean onBackPressed() {
		 if (hadIntercept){
		    	return false;
		    }
		getActivity().getSupportFragmentManager().popBackStack();
		hadIntercept = true;
		return true;
	}
	
/**
 * Wires the add button to the add dialog, then fits the list with a hidden "empty" label added to
 * the list's parent, which the list shows only when its adapter holds no cards.
 */
private void  InitView(View view ){
		btnadd =(Button)view.findViewById(R.id.btnDeviceAdd);
		btnadd.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Inflated with no parent and passed to the dialog builder as its content view.
				View vs = LayoutInflater.from(getActivity().getBaseContext()).inflate(R.layout.dialog_inputdevice_layout, null);
	
				final  CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
				builder.setTitle("添加钥匙设备");
				builder.setTitleColor(R.color.colorPrimary);
				builder.setKeyName(GlobalData.loginuser.getUsername());
				builder.setContentView(vs);
				builder.setIcon(R.mipmap.ic_launcher);
				// Turns on the dialog's Bluetooth scan; the cancel button stops it with stopScan.
				builder.setBlescan(true);
				builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						final String name = builder.getKeyName();
						curdevice = new DataDevice();
						curdevice.setDevicename(name);
						// The selected device's trimmed address goes both into curdevice and into
						// the item to check, so the check and the later registration concern the
						// same device.
						curdevice.setDeviceaddr(builder.getSelectDevice().getDeviceAddr().trim());
						BleDeviceItem deviceItem = new BleDeviceItem();
						deviceItem.setDeviceName(name);
						deviceItem.setDeviceAddr(builder.getSelectDevice().getDeviceAddr().trim());
						// Starts the Bluetooth check under the "AddDevice" tag; the fragment then
						// waits for MESSAGE_ADDDEVICE_VERIFYOK on handlerdevice.
						mActivity.DeviceSelectCall(deviceItem,"AddDevice");
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						builder.stopScan();
						dialog.dismiss();
						 
					}
				});
				builder.create().show();
			}
		
	});
			  listView = (CardListView) view.findViewById(R.id.listbluedevice);
		
		TextView emptyView = new TextView(getActivity());
		emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.MATCH_PARENT));
		emptyView.setTextColor(getResources().getColor(R.color.text_lgray));
				emptyView.setText("没有配入的钥匙!");
				emptyView.setVisibility(View.GONE);
				emptyView.setGravity(Gravity.CENTER);
				((ViewGroup) listView.getParent()).addView(emptyView);
				listView.setEmptyView(emptyView);

	}
/**
 * Forwards the title to the host listener, and does nothing after onDetach has cleared it.
 */
public void onSetTitle(String titlestr){
	if (mListener != null) {
		mListener.onDeviceFragmentSetTitle(titlestr);
	}
	}
	
/**
 * This interface must be implemented by activities that contain this
 * fragment to allow an interaction in this fragment to be communicated
 * to the activity and potentially other fragments contained in that
 * activity.
 */
public interface OnFragmentInteractionListener {
		public void onDeviceFragmentSetTitle(String titlestr);
	}

/**
 * Runs the Bluetooth connection off the UI thread with a fresh verify code and the "GetKeyLog"
 * tag; mActivity.bleEleCloset must be assigned before start.
 */
public class MyThread extends Thread {
	 	private BleDeviceItem deviceItem;
	 	public  MyThread (BleDeviceItem deviceItem)
	 	{
	 		this.deviceItem = deviceItem;
	 	}
	    @Override
	    public void run() {
		    mActivity.bleEleCloset.BleConnectDevice(deviceItem,GlobalData.GetVerifyCode(),"GetKeyLog");
					 
	    }
	}
	 
/**
 * Single-use worker: doStart stores the request and calls start, so each call needs a new
 * instance, as a Thread cannot be started twice.
 */
public class HttpThread extends Thread {
	private Handler handle = null;
	String url = null;
	String nameSpace = null;
	String methodName = null;
	HashMap<String, Object> params = null;

	public HttpThread(Handler hander) {
		this.handle = hander;
	}

	public void doStart(String url, String nameSpace, String methodName,
			HashMap<String, Object> params) {
		this.url = url;
		this.nameSpace = nameSpace;
		this.methodName = methodName;
		this.params = params;
		this.start();
	}

	@Override
	public void run() {

		super.run();
		try {
			// The method name selects how the reply is handled; for adding, the reply's string
			// form is sent as message 2 under "data".
			if (methodName == "AddDeviceNew") {
				 
				Object tempobj = CallWebService.CallWebServiceObject(this.url,
						this.nameSpace, this.methodName,
						this.params);
			 
				// A null reply makes toString throw, which the catch block turns into message 9.
				String result = tempobj.toString();
				Message message = handle.obtainMessage();
				Bundle b = new Bundle();
				message.what = 2;
				b.putString("data", result.toString());
				message.setData(b);
				handle.sendMessage(message);
			} else if(methodName == "GetDeviceListForUser") {
				 
				// For the list call, each property of the returned SoapObject is one device record
				// whose fields are child properties.
				SoapObject result = CallWebService.CallWebService(
						this.url, this.nameSpace, this.methodName,
						this.params);
				ArrayList<DataDevice> typelisttemp = new ArrayList<DataDevice>();
				String tempdata = null;
				// A null or empty reply still sends an empty list as message 1, which empties the
				// shared device list.
				if ((result != null)&&(result.getPropertyCount()>0)){
				for (int i = 0; i < result
						.getPropertyCount(); i++) {
					SoapObject item = (SoapObject) result.getProperty(i);
					DataDevice data = new DataDevice();
					PropertyInfo propertyInfo = new PropertyInfo();
					 
					String tempobj;
					
					
					for (int j = 0; j < item
							.getPropertyCount(); j++) {
						 
						// Fills propertyInfo with the name of field j, and the value is then read
						// by that trimmed name.
						item.getPropertyInfo(j, propertyInfo);
						tempdata = propertyInfo.getName();
						tempobj = item.getProperty(
								tempdata.trim()).toString();
						// ksoap2 shows an empty element as "anyType{}", so it becomes an empty
						// string before reaching the setters.
						if (tempobj.equals("anyType{}"))
							tempobj = "";
		
						
				 										
		// Field names not listed here are ignored. An empty or non-numeric userId makes parseInt
		// throw, so the whole list fails with message 9.
		switch (tempdata){		
		case "deviceId":
				data.setDeviceid(tempobj);
				break;
		case "deviceName":	
				data.setDevicename(tempobj);
				break;
		case "deviceAddr":
				data.setDeviceaddr(tempobj);
				break;
		case "userId":
				data.setUserid(Integer.parseInt(tempobj));
				break;
		case "initDeviceTime":
				data.setInitdevicetime(GlobalData.PreaseDate(
						tempobj));
				break;
		case "initLockTime":
				data.setInitlocktime(GlobalData.PreaseDate(
						tempobj));
				break;
		case "createUser":
				data.setCreateuser(tempobj);
				break;
		case "createTime":	

				data.setCreatetime(GlobalData.PreaseDate(
						tempobj));
				break;
		case "remark":
				data.setRemark(tempobj);
				break;
		case "logTime":
				data.setLogtime(GlobalData.PreaseDate(
						tempobj));
				break;
		 
		 
		}
		
	 
			 

					}
					typelisttemp.add(data);

				} 
				}
				// Sent only after every record has parsed, so the handler gets the whole list or
				// nothing.
				Message message = handle.obtainMessage();

				message.what = 1;
				message.obj = typelisttemp;

				handle.sendMessage(message);

			}
		} catch (Exception ex) {
			// A single failure code covers network, parsing and null-reply errors alike.
			Message message = handle.obtainMessage();
			message.what = 9;
			handle.sendMessage(message);
 		}
	}

}
// 增加设备
public void  ResponseAddDevice(String name,String addr,int userid,String remark){
	// Results go to handlergz, which answers with message 2 or 9.
	HttpThread thread = new HttpThread(handlergz);

	String url = "http://service.example:8888/MainService.asmx";
	String nameSpace = "http://tempuri.org/";
	String methodName = "AddDeviceNew";
	// 把参数名及参数值成对的放到HashMap里作为参数传入
	// 这样可以多传几个参数进去
	HashMap<String, Object> params = new HashMap<String, Object>();
	// If building the parameters throws, for example on a null department id, the trace is printed
	// and the request is still sent with the parameters already added.
	try {
		// 增加设备
		params.put("name",name);
		params.put("address", addr);
		params.put("userid", Integer.toString(userid));
		params.put("departid", GlobalData.loginuser.getDepartid().trim());
		params.put("remark", remark);
	} catch (Exception ex) {

		ex.printStackTrace();
	}
	thread.doStart(url, nameSpace, methodName, params);
}

// 请求设备列表
public void ResponseGetDeviceList(int userid) {
	// The user id is sent as an int here, unlike the string id sent when adding.
	HttpThread thread = new HttpThread(handlergz);
	String url = "http://service.example:8888/MainService.asmx";
	String nameSpace = "http://tempuri.org/";
	String methodName = "GetDeviceListForUser";
	// 把参数名及参数值成对的放到HashMap里作为参数传入
	// 这样可以多传几个参数进去
	HashMap<String, Object> params = new HashMap<String, Object>();
	try {
		params.put("userid", userid);
	} catch (Exception ex) {

		ex.printStackTrace();
	}
	thread.doStart(url, nameSpace, methodName, params);
}

/**
 * One card per device; as an inner class it uses the fragment's mActivity and the shared list, and
 * each card has its own delete thread and handler.
 */
public class SuggestedCard extends Card {
	 
	 
    Context context;
    public DataDevice device =null;
public SuggestedCard(Context context, DataDevice device) {
  this(context, R.layout.carddemo_suggested_inner_content,device);
}

public SuggestedCard(Context context, int innerLayout,DataDevice device) {
  super(context, innerLayout);
 
  this.device = device;
  this.context = context;
  init();
}

/**
 * Init card
 */
private void init() {
	// The header shows the trimmed device name, so the device must have a name when the card is
	// built.
	SuggestedCardHeader header = new SuggestedCardHeader(getContext(),device.getDevicename().trim());
	addCardHeader(header);
}

/**
 * This method can be used when you need to update data
 * (ie. when refresh a card)
 */
@Override
public void setupInnerViewElements(ViewGroup parent, View view) {

  //Retrieve elemnts
  if (view != null) {
 
  TextView txtmac= (TextView) view.findViewById(R.id.txtDeviceMacaddr);
  TextView createtime = (TextView)view.findViewById(R.id.txtDeviceCreatetime);
  
  ImageButton btnDelDevice = (ImageButton) view.findViewById(R.id.btn_del_device);
  // Asks for confirmation; only the positive button sends the delete request for this card's
  // device.
  btnDelDevice.setOnClickListener(new View.OnClickListener(){
  public void onClick(View v){
	  
	AlertDialog.Builder builder = new AlertDialog.Builder(context);  
	builder.setMessage("确认删除该蓝牙钥匙设备");  
	builder.setTitle("提示");
	builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {  
		@Override  
		public void onClick(DialogInterface dialog, int which) {  
			ResponseDelDevice();
		}  
	});  
	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
		@Override  
		public void onClick(DialogInterface dialog, int which) {  
			dialog.dismiss();  
		}  
	});  
	builder.create().show();
  }
});
  
  
  ImageButton btnGetLog = (ImageButton) view.findViewById(R.id.btn_upload_log);
  btnGetLog.setOnClickListener(new View.OnClickListener(){
	  public void onClick(View v){
  
				// Shows the loading state first, as the device's button must be pressed before the
				// log can be read.
				mActivity.ShowLoadingState("请按设备上配钥匙按钮","正在取开锁日志,请稍后....");
			 	BleDeviceItem deviceItem = new BleDeviceItem();
				deviceItem.setDeviceAddr(device.getDeviceaddr().trim());
				// Assigns the Bluetooth helper and this card's device on the activity before the
				// thread starts, since MyThread reads bleEleCloset from mActivity.
				mActivity.bleEleCloset = BleEleCloset.getInstance(mActivity.getBaseContext());
				mActivity.curdevice = device;

		  // The connection runs on its own thread so the click handler returns at once.
		  Thread thread = new MyThread(deviceItem);
		  thread.start();
	  }
  });
				
  //Init txtDevice
  if (device != null){
  if (txtmac != null)
	  txtmac.setText("机器码: "+device.getDeviceaddr().trim());
  if (createtime != null){
	  // Formats the creation time as date plus 24-hour time with seconds.
	  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	 String str = sdf.format(device.getCreatetime());

	  createtime.setText("创建时间:"+str);
  }
  }
  }
}

/**
 * Deletes the device held by this card and sends the reply to this card's handlercloud.
 */
public void ResponseDelDevice() {
	HttpThread thread = new HttpThread(handlercloud);
	String url = "http://service.example:8888/MainService.asmx";
	String nameSpace = "http://tempuri.org/";
	String methodName = "DelDevice";
	// 把参数名及参数值成对的放到HashMap里作为参数传入
	// 这样可以多传几个参数进去
	HashMap<String, Object> params = new HashMap<String, Object>();
	try {
		params.put("deviceid", device.getDeviceid().trim());
	} catch (Exception ex) {

		ex.printStackTrace();
	}
	thread.doStart(url, nameSpace, methodName, params);
}
/**
 * The card's own worker; it acts only for "DelDevice", sending the trimmed reply as message 1,
 * while any other method name finishes without sending a message.
 */
public class HttpThread extends Thread {
	private Handler handle = null;
	String url = null;
	String nameSpace = null;
	String methodName = null;
	HashMap<String, Object> params = null;

	public HttpThread(Handler hander) {
		this.handle = hander;
	}

	public void doStart(String url, String nameSpace, String methodName,
			HashMap<String, Object> params) {
		this.url = url;
		this.nameSpace = nameSpace;
		this.methodName = methodName;
		this.params = params;
		this.start();
	}

	@Override
	public void run() {

		super.run();
		try {
			if (methodName == "DelDevice") {
				 
				Object tempobj = CallWebService.CallWebServiceObject(this.url,
						this.nameSpace, this.methodName,
						this.params);
			 
				String result = tempobj.toString().trim();
				Bundle b = new Bundle();
				Message message = handle.obtainMessage();
				message.what = 1;
				b.putString("data", result);
				message.setData(b);
				handle.sendMessage(message);
			}  
		} catch (Exception ex) {
			Message message = handle.obtainMessage();
			message.what = 9;
			handle.sendMessage(message);
		}
	}

}
	/**
	 * Created per card, so the reply is matched to the card's device without any lookup.
	 */
	Handler handlercloud = new  Handler() {
		@Override
		public void handleMessage(Message m) {
			Bundle b =null;
			String result =null;
			 switch (m.what) {
		 
		             case 1: {
		       			   b = m.getData();
		        			result = b.getString("data");
				       // Only the reply "1" counts as success; any other reply leaves the list
				       // unchanged and shows no message.
				       if(result.trim().equals("1")){
						// Removes the first entry equal to this card's device from the shared
						// list, then rebuilds the cards as for adding.
						GlobalData.devicelist.remove(device);
						if (getActivity() != null) {
	            	 	cards.clear();
		 				for (DataDevice tempdata : GlobalData.devicelist){
		 					SuggestedCard tempcard = new SuggestedCard(getActivity(), tempdata);
		 					cards.add(tempcard);
		 				}
	  					mCardArrayAdapter = new CardArrayAdapter(getActivity(), cards);
	  					listView = (CardListView) getActivity().findViewById(R.id.listbluedevice);
		 						if (listView != null) {
		 							listView.setAdapter(mCardArrayAdapter);
		 						} 
						}
		 				
		 				// Rewrites the comma-joined address string so it no longer includes the
		 				// deleted device.
		 				String devicearray = "";
		 						for (int i=0;i<GlobalData.devicelist.size();i++){
		 							if (i == GlobalData.devicelist.size()-1){
		 								devicearray +=  GlobalData.devicelist.get(i).getDeviceaddr().trim();
		 							} else{
		 								devicearray +=  GlobalData.devicelist.get(i).getDeviceaddr().trim() +",";
		 							}
		 						}
		 						GlobalData.loginuser.setDevicearray(devicearray);
		
							   ((MainActivity)context).showMessage("删除成功",Toast.LENGTH_SHORT);
				       	}
 						break;
		             }
		             // The card's context is cast to MainActivity, so cards must be built with
		             // that activity, as the handlers do with getActivity().
		             case 9:
		            	 ((MainActivity)context).showMessage("网络获取数据失败,请重新刷新列表",Toast.LENGTH_LONG);
		            	 break;
		             
		        } 
		  }
	};
	
	
}

/**
 * Card thumbnail
 */
class SuggestedCardThumb extends CardThumbnail {
/**
 * Thumbnail for a card.
 */
public SuggestedCardThumb(Context context) {
  super(context);
}

@Override
public void setupInnerViewElements(ViewGroup parent, View viewImage) {
  //Setup thumbnail element
  if (viewImage != null) {

    // Sizes the thumbnail to 100 density-independent pixels, so at density 2.0 each side becomes
    // 200 pixels; without display metrics it falls back to 200 raw pixels.
    if ((parent != null)&&(parent.getResources() != null)){
      DisplayMetrics metrics = parent.getResources().getDisplayMetrics();
      if (metrics != null){
      viewImage.getLayoutParams().width = (int) (100 * metrics.density);
      viewImage.getLayoutParams().height = (int) (100 * metrics.density);
      }else{
          viewImage.getLayoutParams().width = 200;
          viewImage.getLayoutParams().height = 200;
      }
    }
  }
}

}
}
