/*
 * Wraps an ordered array of PKCS#12 safe bags as an ASN.1 object. getInstance or the sequence
 * constructor parses each element into a SafeBag, and toASN1Primitive writes the bags back, in the
 * same order, as a BER sequence.
 */
package cfca.rsa.signature;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.pkcs.SafeBag;

public class SafeContents implements ASN1Encodable{
	private SafeBag[] safeBag;
	public static SafeContents getInstance(Object obj){
		// Null passes through as null, and an existing instance is returned as is.
		if((obj==null) || (obj instanceof SafeContents)){
			return (SafeContents)obj;
		}else if(obj instanceof ASN1Sequence){			
			return new SafeContents((ASN1Sequence)obj);
		}else
		{
			throw new IllegalArgumentException("unknown object in factory "+obj.getClass().getName());
		}
	}
	
	
	
	public SafeContents(SafeBag[] _safeBag) {
		this.safeBag = _safeBag;
	}
	
	public SafeContents(ASN1Sequence seq) {
		// The array length equals the element count, so an empty sequence gives an empty array.
		safeBag = new SafeBag[seq.size()];
		for(int i = 0 ; i < safeBag.length;i++){
			safeBag[i] = SafeBag.getInstance(seq.getObjectAt(i));
		}
	}
	public SafeBag[] getSafeBag(){
		return this.safeBag;
	}
	@Override
	public ASN1Primitive toASN1Primitive() {
		 
		ASN1EncodableVector v= new ASN1EncodableVector();
		for(int i = 0 ; i < safeBag.length;i++){
			v.add(safeBag[i]);			
		}
		return new BERSequence(v);
	}
	
}
