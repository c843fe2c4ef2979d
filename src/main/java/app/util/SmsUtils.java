/*
 * Turns the "pdus" extra of an SMS broadcast intent into one SmsMessage per PDU, in the same
 * order.
 */
package app.util;

import android.content.Intent;
import android.os.Build;
import android.telephony.SmsMessage;

public class SmsUtils {
    public static SmsMessage[] getSmsMessagesFromIntent(Intent intent) {
        Object[] pdusArray = (Object[]) intent.getSerializableExtra("pdus");
        String format = intent.getStringExtra("format");
        SmsMessage[] smsMessages = new SmsMessage[pdusArray.length];
        for (int i = 0; i < smsMessages.length; i++) {
            byte[] pdu = (byte[]) pdusArray[i];
            // From API 23, the intent's "format" extra tells createFromPdu how to decode each PDU.
            // Older versions use the overload without a format.
            if (Build.VERSION.SDK_INT >= 23) {
                smsMessages[i] = SmsMessage.createFromPdu(pdu, format);
            } else {
                smsMessages[i] = SmsMessage.createFromPdu(pdu);
            }
        }
        return smsMessages;
    }
}
