/*
 * Packs an apartment key, a user name, building and floor ranges and a start and end time into a
 * 44-byte frame, with a one-byte additive checksum. The frame is then masked with bytes from
 * SecurityEncode.PrngEncptyControl and returned as Base64 text.
 */
package com.lannomex.bluetooth.blehomelibrary;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

import java.security.SecureRandom;
import java.util.Date;

import sun.misc.BASE64Encoder;

public class AccessDoorControl {
    /**
     * Any exception, such as a null apartKey, userName or date, makes the method return null
     * instead of throwing.
     */
    public static String GetQRCodeString(String apartKey,String userName,Date StartTime,Date EndTime,byte StartBuildingKey,byte EndBuildingKey,byte StartFloorKey,byte EndFloorKey)
    {
        String retval = "";
        try {
            byte[] SendFrame = new byte[44];
            SendFrame[0]= 0x00;
            SendFrame[1]= 0x00;
            SendFrame[2]= 0x26; //LEN NAME
            SendFrame[3]= 0x1C; //TOTAL LENGTH
            // The trimmed key is copied from offset 4 and the name from offset 17. getBytes uses
            // the platform default charset, so the byte count can differ from the character count.
            byte[] apartkeybyte = apartKey.trim().getBytes();
            System.arraycopy(apartkeybyte, 0, SendFrame, 4, apartkeybyte.length);
            SendFrame[16] = 0x29; //LEN USER NAME
            byte[] userbytes = userName.getBytes();
            System.arraycopy(userbytes, 0, SendFrame, 17, userbytes.length);
            SendFrame[26] = 0x34; //Start Building Key
            SendFrame[27] = StartBuildingKey;
            SendFrame[28] = EndBuildingKey;
            SendFrame[29] = StartFloorKey;
            SendFrame[30] = EndFloorKey;
            SendFrame[31] = 0x44; //DATE
            // Only the first four bytes from GetAnlcokTime are copied, here and for the end time
            // at offset 37.
            System.arraycopy(SecurityEncode.GetAnlcokTime(StartTime), 0, SendFrame, 32, 4);
            SendFrame[36] = 0x54; //LEN DATE
            System.arraycopy(SecurityEncode.GetAnlcokTime(EndTime), 0, SendFrame, 37, 4);
            SendFrame[41]= (byte)0xF1; //XOR
            int i= 0;
            byte crcbyte = 0x00;
            // Sums bytes 2 through 40 into a byte, so the total wraps modulo 256: a sum of 300 is
            // stored as 44. Bytes 0 and 1 are still zero at this point.
            for (i = 2; i < 41; i++)
                crcbyte += SendFrame[i];
            SendFrame[42]= crcbyte; //checksum
            SendFrame[43]= 0x00; //PADDING
            //ready for encryt
            byte[] randombyte = new byte[4];
            SecureRandom random = new SecureRandom();
            random.nextBytes(randombyte);
            // The random bytes are written after the checksum, so they change from call to call
            // without affecting it. They still reach PrngEncptyControl as part of the frame.
            SendFrame[0] = randombyte[0];
            SendFrame[1] = randombyte[1];
            byte[] qrdataencpty = SecurityEncode.PrngEncptyControl(SendFrame);
            // Starting at index 2 leaves the two random bytes unmasked. If the returned array is
            // longer than 44, the loop throws and the method returns null.
            for (i = 2; i < qrdataencpty.length; i++)
                SendFrame[i]= (byte)(SendFrame[i] ^ qrdataencpty[i]);

            BASE64Encoder base64en = new BASE64Encoder();
            retval = base64en.encode(SendFrame);
        }catch (Exception e){
            retval = null;
        }
        return retval;
    }
}
