/*
 * Groups integer error codes in blocks: the round values 1000, 2000, 2100, 2200 and 8000 name a
 * category, and the numbers just above each one name a specific failure within it. BleWifiBox
 * pairs a category code with a specific code when it builds a BleError for broadcast, and it
 * returns some specific codes directly from WriteBoxSetup.
 */
package com.lannomex.bluetooth.blehomelibrary;

/**
 * Holds only int constants and is used through static references.
 */
public class ErrorConst {

    //type device
    public static final  int ERROR_TYPE_DEIVCE    =     1000;
    //Device error//
    public static final  int ERROR_DEVICE_GATT_NULL    =     1001;
    /**
     * Broadcast when the RX service or a needed characteristic is missing; 1003 is used both for
     * the TX characteristic in enableTXNotification and for the RX characteristic in
     * writeRXCharacteristic.
     */
    public static final  int ERROR_DEVICE_RXSERVICE_NULL    =     1002;
    public static final  int ERROR_DEVICE_RXCHAR_NULL    =     1003;
    /**
     * 1004 and 1005 are returned as the int result of WriteBoxSetup rather than broadcast; 0 there
     * means the sequence started, and BleConnect uses -2, which lies outside this table.
     */
    public static final  int ERROR_DEVICE_NOCONNECT    =     1004;
    public static final  int ERROR_DEVICE_ISUSED    =     1005;
    public static final  int ERROR_DEVICE_UNAUTHORIZED    =     1006;
    public static final  int ERROR_DEVICE_CONNECTTIMEOUT    =     1007;
    public static final  int ERROR_DEVICE_AUTHERLEN    =     1008;


    //type lock
    public static final  int ERROR_TYPE_LOCK    =     2000;

    //type lock
    public static final  int ERROR_LOCK_USER_LOGIN_FAIL    =     2001;
    public static final  int ERROR_LOCK_USER_PASS_FAIL    =     2002;
    public static final  int ERROR_LOCK_APARTKEY_VERIFY_FAIL    =     2003;
    public static final  int ERROR_LOCK_USER_DELETE_FAIL    =     2004;
    public static final  int ERROR_LOCK_RENAME_FAIL    =     2005;
    public static final  int ERROR_LOCK_LOCKKEYSET_FAIL    =     2006;


    public static final  int ERROR_LOCK_LOCKKEYVERIFY_FAIL    =     2007;

    public static final  int ERROR_LOCK__FAIL    =     2008;


    public static final  int ERROR_LOCK_USER_ADD_FAIL    =     2009;

    public static final  int ERROR_LOCK_USER_LIMITEDSET_FAIL    =     2010;

    public static final  int ERROR_LOCK_OPENPASSSET_FAIL    =     2011;
    public static final  int ERROR_LOCK_CLEARCARD_FAIL    =     2012;

    public static final  int ERROR_LOCK_ADDCARD_REGISTERED    =     2013;
    public static final  int ERROR_LOCK_CARD_REGISTERFAIL    =     2014;

    public static final  int ERROR_LOCK_USER_NOTFIND    =     2015;


    public static final  int ERROR_LOCK_OETHER    =     2020;

    //type devcmd error
    public static final  int ERROR_TYPE_DEVCMDERROR    =     2100;

    public static final  int ERROR_DEVCMD_NOINDENTIFY    =     2101;
    public static final  int ERROR_DEVCMD_PARMERROR    =     2102;
    public static final  int ERROR_DEVCMD_USERLOGINFAIL    =     2103;
    public static final  int ERROR_DEVCMD_USEROPERREFUSE    =     2104;
    public static final  int ERROR_DEVCMD_USEREXPIRED    =     2105;


    //type ele devcmd error
    public static final  int ERROR_TYPE_ELEERROR    =     2200;

    public static final  int ERROR_ELEDEVCMD_INSERTLOCK    =     2201;
    public static final  int ERROR_ELEDEVCMD_NOAUTHER    =     2202;





    //type no know
    public static final  int ERROR_TYPE_NOKNOW    =     8000;


}
