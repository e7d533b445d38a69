/*
 * Holds one queued call: row id, method name, comma-separated key=value parameters and
 * failed-attempt count.
 */
package com.callevo.electriccloset.sqlitedb;

public class SendCloudData {
   
	public int id;
	public String servicename ;
	public String serviceparm ;
	public int repeatcount;
	
	public SendCloudData()
	{
		
	}
	
	public SendCloudData(String name,String parm)
	{
		id=-1;
		repeatcount=0;
		servicename=name.trim();
		serviceparm=parm.trim();
	}
	
}
