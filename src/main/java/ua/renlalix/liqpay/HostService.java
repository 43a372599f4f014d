/*
 * Emulates a contactless payment card over NFC by matching each command APDU to a builder that
 * returns a BER-TLV body. Most commands are matched by their CLA and INS bytes; one fixed select
 * command is matched by all its bytes. processCommandApdu always returns null, and sendResponse
 * appends the 90 00 status word and sends the body with sendResponseApdu, which lets the
 * cryptogram step answer later from a worker thread. Read-record data comes from App.staticData
 * and cryptogram values come from ApiConnector. START is broadcast on every command, END after the
 * cryptogram answer, and ERROR with a message when data is missing or the request fails.
 */
package ua.renlalix.liqpay;

import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import ua.renlalix.liqpay.model.StaticData;
import ua.renlalix.liqpay.tools.ApiConnector;

public final class HostService extends HostApduService {
	
	/**
	 * Matched byte for byte: a 5-byte header, 14 data bytes identical to DF, and a trailing zero,
	 * 20 bytes in all.
	 */
	private static final byte[] APDU_2PAY_SYS = new byte[]{0, (byte)0xA4, 4, 0, 14, 0x32, 0x50, 0x41, 0x59, 0x2E, 0x53, 0x59, 0x53, 0x2E, 0x44, 0x44, 0x46, 0x30, 0x31, 0 };
	
	/**
	 * Set on each command and read when logging the answer delay, so for the cryptogram step the
	 * logged delay includes the server round trip.
	 */
	private long mStartMillis;
	
	private final byte[] ADF = new byte[]{(byte)0xA0, 0x00, 0x00, 0x00, 0x04, 0x10, 0x10};
	
	public final byte[] DF = new byte[]{0x32, 0x50, 0x41, 0x59, 0x2E, 0x53, 0x59, 0x53, 0x2E, 0x44, 0x44, 0x46, 0x30, 0x31};
	
	public final byte[] AFL = new byte[]{0x10, 0x01, 0x01, 0x00};
	public final byte[] AIP = new byte[]{0x00, 0x00};
	
	
	@Override
	public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
		
		sendBroadcast(new Intent("ua.renlalix.liqpay.START"));
		
		mStartMillis = System.currentTimeMillis();
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < commandApdu.length; i++) {
			sb.append(String.format("%02X ", commandApdu[i]));
		}
		Log.i("HostService", "Receive: " + sb.toString());
		
		final byte[] resp;
		
		
		// The full select match is tried before the length check, and any other select command (00
		// A4) gets the fixed processAidOnly answer whatever it names.
		if(is2PaySysDdf(commandApdu)) {
			resp = process2PaySys();
		} else if(commandApdu.length < 4) {
			resp = null;
		} else {
			byte cla = commandApdu[0];
			byte ins = commandApdu[1];
			if(cla == (byte)0x00 && ins == (byte)0xA4) {
				resp = processAidOnly();
			} else if(cla == (byte)0x80 && ins == (byte)0xA8) {
				resp = processGPO();
			} else if(cla == (byte)0x00 && ins == (byte)0xB2) {
				resp = processReadRecord();
			} else if(cla == (byte)0x80 && ins == (byte)0x2A) {
				resp = processComputeCryptogram(commandApdu);
			} else {
				resp = null;
			}
		}
		
		if(resp == null) {
			Log.i("HostService", "Send answer: null");
			long delay = System.currentTimeMillis() - mStartMillis;
			Log.i("HostService", "Delay: " + delay);
		} else {
			sendResponse(resp, false);
		}
		
		// Always null: answers have already gone out through sendResponse or are sent later by the
		// cryptogram thread.
		return null;
	}
	
	private void sendResponse(byte[] resp, boolean finish) {
		final byte[] respWithStatus = new byte[resp.length + 2];
		for (int i = 0; i < resp.length; i++) {
			respWithStatus[i] = resp[i];
		}
		respWithStatus[resp.length] = (byte)0x90;
		respWithStatus[resp.length + 1] = (byte)0x00;
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < respWithStatus.length; i++) {
			sb.append(String.format("%02X ", respWithStatus[i]));
		}
		Log.i("HostService", "Send answer: " + sb.toString());
		
		long delay = System.currentTimeMillis() - mStartMillis;
		Log.i("HostService", "Delay: " + delay);
		
		sendResponseApdu(respWithStatus);
		
		// Only the cryptogram answer passes finish=true, so END tells HceInitActivity the exchange
		// is over.
		if(finish)
			sendBroadcast(new Intent("ua.renlalix.liqpay.END"));
	}
	
	private static boolean is2PaySysDdf(byte[] b) {
		return eqBytes(b, APDU_2PAY_SYS);
	}
	
	private static boolean eqBytes(byte[] one, byte[] two) {
		boolean result = false;
		if(one.length == two.length) {
			result = true;
			for (int i = 0; i < one.length; i++) {
				if(one[i] != two[i]) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	private byte[] process2PaySys() {
		
		// With the 7-byte ADF this is 19 bytes, and each length byte counts the bytes after it: A5
		// holds 17, BF0C holds 14, 61 holds 12 and 4F holds the 7 ADF bytes, followed by 87 01 01.
		byte[] FCI_TEMPLATE = new byte[12 + ADF.length];
		
		FCI_TEMPLATE[0] = (byte)0xA5;
		
		FCI_TEMPLATE[1] = (byte)(10 + ADF.length);
		FCI_TEMPLATE[2] = (byte)0xBF;
		FCI_TEMPLATE[3] = (byte)0x0C;
		FCI_TEMPLATE[4] = (byte)(7 + ADF.length);
		FCI_TEMPLATE[5] = (byte)0x61;
		FCI_TEMPLATE[6] = (byte)(5 + ADF.length);
		FCI_TEMPLATE[7] = (byte)0x4F;
		FCI_TEMPLATE[8] = (byte)ADF.length;
		
		for (int i = 0; i < ADF.length; i++) {
			FCI_TEMPLATE[9 + i] = ADF[i];
		}
		
		FCI_TEMPLATE[9 + ADF.length] = (byte)0x87;
		FCI_TEMPLATE[9 + ADF.length + 1] = (byte)0x01;
		FCI_TEMPLATE[9 + ADF.length + 2] = (byte)0x01;
		
		
		// Outer 6F wrapper: 4 + 14 + 19 = 37 bytes, so buf[1] is 35.
		byte[] buf = new byte[4 + DF.length + FCI_TEMPLATE.length];
		buf[0] = (byte)0x6F;
		buf[1] = (byte)(2 + DF.length + FCI_TEMPLATE.length);
		buf[2] = (byte)0x84;
		buf[3] = (byte)DF.length;
		for (int i = 0; i < DF.length; i++) {
			buf[4 + i] = DF[i];
		}
		
		for (int i = 0; i < FCI_TEMPLATE.length; i++) {
			buf[4 + DF.length + i] = FCI_TEMPLATE[i];
		}
		
		return buf;
	}
	
	private byte[] processAidOnly() {
		// Fixed answer: the 6F length 0x20 covers the 32 bytes after it, and the 7 bytes after 84
		// 07 are the same as ADF.
		return new byte[]{0x6F, 0x20, (byte)0x84, 0x07, (byte)0xA0, 0x00, 0x00, 0x00, 0x04, 0x10, 0x10, (byte)0xA5, 0x15, (byte)0x50, 0x0A, 0x4D, 0x41, 0x53, 0x54, 0x45, 0x52, 0x43, 0x41, 0x52, 0x44, 0x5F, 0x2D, 0x06, 0x75, 0x6B, 0x72, 0x75, 0x65, 0x6E};
	}
	
	private byte[] processGPO() {
		// Tag 77 holds 10 bytes: tag 82 with the 2-byte AIP at indices 4..5, and tag 94 with the
		// 4-byte AFL at 8..11.
		final byte[] buf = new byte[12];
		buf[0] = 0x77;
		buf[1] = 0x0A;
		buf[2] = (byte)0x82;
		buf[3] = 0x02;
		for (int i = 0; i < AIP.length; i++) {
			buf[4 + i] = AIP[i];
		}
		buf[6] = (byte)0x94;
		buf[7] = 0x04;
		for (int i = 0; i < AFL.length; i++) {
			buf[8 + i] = AFL[i];
		}
		return buf;
	}
	
	private byte[] processReadRecord() {
		StaticData sd = App.staticData;
		byte[] buf = new byte[0];
		// Without static data an ERROR broadcast goes out and the empty array is still returned,
		// so the reader gets only 90 00.
		if(sd == null) {
			Intent i = new Intent("ua.renlalix.liqpay.ERROR");
			i.putExtra(NFCReceiver.ERR_MSG, "Данные карты не получены, войдите в приложение повторно");
			sendBroadcast(i);
		} else {
			// record template; track 1 and track 2 placeholders are overwritten below
			buf = new byte[]{0x70, 0x00,
					(byte)0x9F, 0x6C, 0x02, 0x00, 0x01,
					(byte)0x9F, 0x62, 0x06, 0x00, 0x00, 0x00, 0x00, sd.pcvc3[0], sd.pcvc3[1],
					(byte)0x9F, 0x63, 0x06, 0x00, 0x00, 0x00, 0x00, sd.punatc[0], sd.punatc[1],
					0x56, 0x34, 0x42,
					0x09, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08,
					0x5E, 0x20, 0x2F, 0x5E,
					0x08, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08,
					0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
					0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
					(byte)0x9F, 0x64, 0x01, sd.natc,
					(byte)0x9F, 0x65, 0x02, sd.pcvc3[0], sd.pcvc3[1],
					(byte)0x9F, 0x66, 0x02, sd.punatc[0], sd.punatc[1],
					(byte)0x9F, 0x6B, 0x13,
					0x54, 0x57, 0x08, 0x22, 0x00, 0x64, 0x75, 0x71, (byte)0xD1, 0x60, 0x31, 0x26, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0F,
					(byte)0x9F, 0x67, 0x01, sd.natc};
			
			// Track 1
			for (int i = 0; i < sd.track1.length; i++) {
				// The value of tag 56 spans indices 27..78, so track1 stays inside it only if it
				// has at most 51 bytes.
				buf[28 + i] = sd.track1[i];
			}
			
			// Track 2
			for (int i = 0; i < 19; i++) {
				// Exactly 19 track2 bytes fill the 9F6B value at indices 96..114, so track2 must
				// hold at least 19 bytes.
				buf[96 + i] = sd.track2[i];
			}
			
			// The template is 119 bytes, so the 70 length becomes 117.
			buf[1] = (byte)(buf.length - 2);
		}
		return buf;
	}
	
	private byte[] processComputeCryptogram(final byte[] cmd) {
		// Needs the 5-byte header plus at least 4 data bytes.
		if(cmd.length < 9) {
			return null;
		}
		// Bytes 5..8 become 8 hex digits; for example 12 34 AB 0C gives "1234AB0C", since
		// Formatter prints a Byte as unsigned for %X.
		final String unpredictableNumber = String.format("%02X%02X%02X%02X", cmd[5], cmd[6], cmd[7], cmd[8]);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ApiConnector.getNfcDynamicData(getApplicationContext(), unpredictableNumber, new ApiConnector.NfcDynamicDataCallback() {
						@Override
						public void onReceiveData(int pcvc3, int pcvc4, int atc) {
							
							// Tag 77 holds three 2-byte fields, 9F61 pcvc4, 9F60 pcvc3 and 9F36
							// atc, each written as its low 16 bits big-endian; for example atc 300
							// (0x012C) gives 01 2C.
							final byte[] buf = new byte[17];
							
							buf[0] = 0x77;
							buf[1] = (byte)(buf.length - 2);
							
							buf[2] = (byte)0x9F;
							buf[3] = 0x61;
							buf[4] = 0x02;
							buf[5] = (byte)((pcvc4 >> 8) & 0xFF);
							buf[6] = (byte)(pcvc4 & 0xFF);
							
							buf[7] = (byte)0x9F;
							buf[8] = 0x60;
							buf[9] = 0x02;
							buf[10] = (byte)((pcvc3 >> 8) & 0xFF);
							buf[11] = (byte)(pcvc3 & 0xFF);
							
							buf[12] = (byte)0x9F;
							buf[13] = 0x36;
							buf[14] = 0x02;
							buf[15] = (byte)((atc >> 8) & 0xFF);
							buf[16] = (byte)(atc & 0xFF);
							
							sendResponse(buf, true);
						}
						
						@Override
						public void onError(Exception e) {
							e.printStackTrace();
							// On failure no answer is sent for this command; only the ERROR
							// broadcast with a message goes out.
							Intent i = new Intent("ua.renlalix.liqpay.ERROR");
							i.putExtra(NFCReceiver.ERR_MSG, "Ошибка при выполнении транзикции. Обратитесь в отделение вашего банка.");
							sendBroadcast(i);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					Intent i = new Intent("ua.renlalix.liqpay.ERROR");
					i.putExtra(NFCReceiver.ERR_MSG, "Ошибка при выполнении транзикции. Обратитесь в отделение вашего банка.");
					sendBroadcast(i);
				}
			}
		}).start();
		return null;
	}
	
	
	@Override
	public void onDeactivated(int reason) {
		Log.i("HostService", "onDeactivated() reason: " + reason);
	}
	
}
