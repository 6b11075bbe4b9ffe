/*
 * Signs the same message with an SM2 key fifty million times and checks each signature for short R
 * or S values. Each Base64 signature is decoded, and its first 64 bytes are read as a 32-byte R
 * followed by a 32-byte S. A static counter numbers the reported cases.
 */
package cfca.test;

import cfca.util.Base64;
import cfca.util.KeyUtil;
import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;

import java.security.PrivateKey;

public class RSTest 
{
	private static int number = 1;

	public static void main(String[] args) throws Exception 
	{
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
		SignatureUtil2 util = new SignatureUtil2();
		
		PrivateKey priKey = KeyUtil.getPrivateKeyFromSM2("./TestData/sm2pfx.SM2","1");
		
		for(int i=0; i<50000000; i++)
		{
			byte[] sign = util.p1SignMessage("SM3withSM2",  "hello".getBytes("UTF-8"), priKey, session);
			calRealBytes(sign, i);
		}
		
	}

	// Reports signatures whose R or S component has leading zero bytes
	private static void calRealBytes(byte[] sign, double index) throws Exception
	{
		byte[] rsBytes= Base64.decode(sign);
		// Each value stays 32 when its half is all zeros. Example: R bytes 0, 0, 0 and then a
		// nonzero byte at index 3 give r = 32 - 3 = 29, which meets the report threshold of three
		// or more leading zero bytes.
		int r=32, s=32;
		
		for (int i=0;i<32;i++){
			if (rsBytes[i]!=0) 
			{
				r=32-i; 
				break;
			}
		}
		for (int i=32;i<64;i++)
			if (rsBytes[i]!=0) 
			{
				s=64-i; 
				break;
			}
		
		if(r <= 29 || s <= 29)
		{
			System.out.println("No."+number++ + " :R= " + r + " S= " + s + " "+ number/index);
		}
	}
	
	
}
