/*
 * Converts strings to and from upper-case hex ciphertext with DES in ECB mode with PKCS5 padding.
 * Both directions derive the key through genSecretKey, so the same key string must be used for
 * encrypt and decrypt. Plaintext bytes use the platform default charset on both sides.
 */
package com.eltavan.wasu;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Utils {
	private static final String DES = "DES";  
    private static final String PADDING = "0";  
    private static final String CIPHER_DESC = "DES/ECB/PKCS5Padding";    
    /** 
     * Decrypts a hex string with DES; returns null on failure.
     */  
    public static String decrypt(String message, String strkey) {  
    	String rlt;
    	try
    	{
	    	// An odd-length string drops its last char, for example "0A1" gives one byte 0x0A. A
	    	// non-hex pair throws NumberFormatException, which the catch below turns into null.
	    	byte[] bytesrc=hex2byte(message);
	        Cipher cipher = Cipher.getInstance(CIPHER_DESC);  
	        SecretKey key = genSecretKey(strkey);  
	       
	        cipher.init(Cipher.DECRYPT_MODE, key);   
	        bytesrc = cipher.doFinal(bytesrc);  
	   
	        rlt=new String(bytesrc);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		rlt=null;
    	}
    	return rlt;
    }  
    
    /** 
     * Encrypts with DES into an upper-case hex string; returns null on failure.
     */  
    public static String encrypt(String message,String strkey) {  
      String rlt=null;
    	try
    	{
        Cipher cipher = Cipher.getInstance(CIPHER_DESC);  
        SecretKey key = genSecretKey(strkey);        
        cipher.init(Cipher.ENCRYPT_MODE, key);  
        byte[] bytesrc = cipher.doFinal(message.getBytes());  
  
       
        rlt=byte2hex(bytesrc);
    	}
    	catch (Exception e)
    	{
    		
    	}
    	return rlt;
    }  
  
    private static SecretKey genSecretKey(String secretKey) throws Exception {  
    	// pad the key to a multiple of 8 characters
    	int len=secretKey.length();
    	if (secretKey.length()%8!=0)
    	{
    		// Rounds up to the next multiple of 8, for example length 10 gives (10/8+1)*8 = 16,
    		// and length 8 stays 8.
    		len=(secretKey.length()/8+1)*8;
    	}
    	
    	String s=EncrypteDecrypteDES.rightPad(secretKey,len,PADDING);
        // DESKeySpec reads only the first 8 bytes, so key chars after the eighth have no effect on
        // the cipher.
        DESKeySpec dks = new DESKeySpec(s.getBytes());  
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES);  
        return keyFactory.generateSecret(dks);  
    }  
    

    public static String byte2hex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		String tmp = "";
		for (int n = 0; n < b.length; n++) {
			// Masking with 0xFF maps signed bytes into 0..255, for example -1 becomes "ff".
			// Padding to 2 turns 0x05 into "05", so each byte always yields exactly two chars.
			tmp = EncrypteDecrypteDES.leftPad(Integer.toHexString(b[n] & 0xFF), 2, "0");
			sb.append(tmp);
		}
		return sb.toString().toUpperCase();
	}
	

	public static byte[] hex2byte(String hex) {
		int length = hex.length();
		byte[] byteDll = new byte[length / 2];

		for (int i = 0; i < length / 2; i++) {
			String d = "" + hex.charAt(i * 2) + hex.charAt(i * 2 + 1);
			byteDll[i] = (byte) Integer.parseInt(d, 16);			
		}
		return byteDll;
	}


}
