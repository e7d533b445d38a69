/*
 * Runs a bound service that drains a SQLite queue of pending web-service calls, one record at a
 * time. onBind opens the DBManager and starts a timer whose ticks post to handler. On each tick,
 * handler takes the first queued record if no call is pending and passes it to ExecuteWebService.
 * That method parses the parameters and starts an HttpThread, which reports success or failure to
 * handlercloudsend. On success the record is deleted; on failure its repeatcount is raised and
 * saved. curData and timerisrun are shared by the two handlers and carry the state from dispatch
 * to result.
 */
package com.callevo.electriccloset.netaccess;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.callevo.electriccloset.sqlitedb.DBManager;
import com.callevo.electriccloset.sqlitedb.SendCloudData;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CloudService extends Service {

	private static final String TAG = CloudService.class.getSimpleName();
	 /**
	  * Returned from onBind so in-process clients can call getService and reach this instance
	  * directly.
	  */
	 private final IBinder mBinder = new LocalBinder();
	 private SendCloudData curData = null;
	 private DBManager dbManager=null;
	 private final Timer timer = new Timer();
	 private TimerTask task;
	 /**
	  * Gates dispatch: true lets the next tick send a record, false while a record's call is
	  * pending; set in onBind and again after every result.
	  */
	 private boolean timerisrun=false;
	 
	 /**
	  * Counts queued records by reading the whole table, so onBind must have created dbManager
	  * first.
	  */
	 public int getSendCount()
	 {
      List<SendCloudData> sendlist=getsendata();
      if (sendlist.equals(null)) {
    	  return 0;
	    }
      return sendlist.size();
	 }
	 
	 public class LocalBinder extends Binder {
			public CloudService getService() {

				return CloudService.this;
			}
		}

	@Override
	public IBinder onBind(Intent intent) {

		// Each tick only posts message 1, so queue work runs on the handler's thread rather than
		// the Timer thread.
		task=new TimerTask() {
			
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		dbManager=new DBManager(this);
		// First tick after 3000 ms, then one every 10000 ms.
		timer.schedule(task, 3000, 10000);
		timerisrun=true;
		return mBinder;
	}
	 

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}


	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
		  if (timerisrun) {
			 List<SendCloudData> sendlist=getsendata();
		      // Only the first row is sent, and clearing the gate before dispatch makes later
		      // ticks skip until handlercloudsend reopens it.
		      if (sendlist.size()>0) {
		    	  timerisrun=false;
		    	  curData=sendlist.get(0);
		    	  ExecuteWebService(curData.servicename,curData.serviceparm);
			}
		   }
		
		super.handleMessage(msg);
		}
   };

   /**
    * Reads every pending row; dbManager is null until onBind has run.
    */
   public List<SendCloudData> getsendata()
   {
	  return  dbManager.query();
   }
   
	Handler handlercloudsend = new Handler() {

		public void handleMessage(Message m) {
			switch (m.what) {
			case 1:// 成功
				// curData is the record taken by handler, so its id identifies the row to remove.
				dbManager.delete(curData);
				Log.w(TAG, String.format("access cloud success name:%s--parm:%s--rep:%d",  curData.servicename,curData.serviceparm,curData.repeatcount));
			    break;
			case 0:// 失败
				// A failed record stays queued with its count raised, for example 2 becomes 3 in
				// the row, and a later tick retries it.
				curData.repeatcount+=1;
				Log.w(TAG, String.format("access cloud fail name:%s--parm:%s--rep:%d",  curData.servicename,curData.serviceparm,curData.repeatcount));
				dbManager.updaterepeatcount(curData);
			    break;
			}
			// Reopening the gate in both cases lets the next tick pick a record again.
			timerisrun=true;
		}

	};


	//没有发出请求时也回报失败,记录计次,定时发送继续
	public void ExecuteWebService(String methodname, String parmstr) {
		// Empty input still reports failure, so the record's count rises and the gate reopens.
		if (methodname.equals("") || parmstr.equals("")) {
			handlercloudsend.sendEmptyMessage(0);
			return;
		}
		// parmstr is a comma list of key=value pairs; for example "a=1,b= 2" yields params {a:"1",
		// b:"2"}.
		String[] arrayparm = parmstr.split(",");
		HttpThread thread = new HttpThread(handlercloudsend);
		HashMap<String, Object> params = new HashMap<String, Object>();
		String url = "http://mis.vendor-cloud.example:8888/MainService.asmx";
		String nameSpace = "http://tempuri.org/";
		String methodName = methodname;
		String[] arrayvalue;

		try {
			for (int i = 0; i < arrayparm.length; i++) {
				arrayvalue = arrayparm[i].split("=");

				// A pair that does not split into exactly two parts, such as "a" or "a=b=c", fails
				// the whole call.
				if (arrayvalue.length != 2) {
					handlercloudsend.sendEmptyMessage(0);
					return;
				}
				// Keys are kept as written; values are trimmed and rebuilt from their
				// default-charset bytes read as UTF-8.
				params.put(arrayvalue[0], new String(arrayvalue[1].trim()
						.getBytes(), "UTF-8"));
			}
			thread.doStart(url, nameSpace, methodName, params);
		} catch (Exception e) {
			handlercloudsend.sendEmptyMessage(0);
		}
	}

	/**
	 * Makes one web-service call off the handler's thread and reports 1 or 0 to the handler it was
	 * given.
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

		/**
		 * Call once per instance, since Thread.start throws if the thread has already been
		 * started.
		 */
		public void doStart(String url, String nameSpace, String methodName,
				HashMap<String, Object> params) {
			this.url = url;
			this.nameSpace = nameSpace;
			this.methodName = methodName;
			this.params = params;
			start();
		}

		public void run() {
			super.run();
			try {

				Object tempobj = CallWebService.CallWebServiceObject(url,
						nameSpace, methodName, this.params);
				String result = tempobj.toString().trim();
				Message message = handle.obtainMessage();

				// Only a trimmed result of exactly "1" counts as success; other text, or an
				// exception such as from a null result, reports 0.
				if (result.equals("1"))
					message.what = 1;
				else
					message.what = 0;

				handle.sendMessage(message);

			} catch (Exception e) {
				Message message = handle.obtainMessage();
				message.what = 0;
				handle.sendMessage(message);

			}
		}
	}
}
