package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.PKIException;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.util.encoders.Hex;

import java.security.PublicKey;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * certificate verify class
 */
public final class X509CertVerifier {
	
	private static Hashtable trustCerts = new Hashtable();

	/**
	 * update cert to memory
	 * @param trustCertPath cert path
	 * @throws PKIException
	 */
	public static void updateTrustCertsMap(String trustCertPath) throws PKIException{
		try {
			updateTrustCertsMap(new X509Cert(trustCertPath));
		}catch(PKIException e){
			throw e;
		}catch(Exception e){
			throw new PKIException("CertVerifier update failure",e);
		}
	}
	
	/**
	 * update cert to memory
	 * @param trustCert X509Cert
	 * @throws PKIException
	 */
	public static void updateTrustCertsMap(X509Cert trustCert) throws PKIException{
		if(isValid(trustCert)){
			try{
				synchronized(trustCerts){
					trustCerts.put(trustCert.getSubject(), trustCert.getPublicKey());
					if(trustCert.getSubjectKeyIdentifier() != null){
						try{
							String id = Hex.toHexString(trustCert.getSubjectKeyIdentifier().getKeyIdentifier());
							trustCerts.put(id,trustCert.getPublicKey());
						}catch(Exception e){}
					}
				}
			}catch(PKIException e){
				throw e;
			}catch(Exception e){
				throw new PKIException("CertVerifier update failure",e);
			}
		}
	}
	
	/**
	 * SM2 or RSA cert
	 * @param trustCert
	 * @return true if the cert is SM2-signed or has an RSA key, otherwise false
	 */
	private static boolean isValid(X509Cert trustCert){
		String signAlgorithmId = "1.2.156.10197.1.501";
		String keyTypeAlgorithmId = "1.2.840.113549.1.1.1";
		boolean isValid = false;
		if(trustCert != null){
			isValid = signAlgorithmId.equals(trustCert.getCertStructure().getSignatureAlgorithm().getAlgorithm().getId())
					|| keyTypeAlgorithmId.equals(trustCert.cert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId());
		}
	
		return isValid;
	}
	
	/**
	 * update cert array to memory
	 * @param trustCerts
	 * @throws PKIException
	 */
	public static void updateTrustCertsMap(X509Cert[] trustCerts) throws PKIException {
		if(trustCerts != null){
			for(int i=0;i< trustCerts.length;i++){
				updateTrustCertsMap(trustCerts[i]);
			}
		}
	}
	
	/**
	 * clear the memory cert
	 */
	public static void clearTrustCertsMap(){
		synchronized(trustCerts){
			trustCerts.clear();
		}
	}
	
	/**
	 * verify cert signature
	 * @param cert
	 * @return true if the signature verifies against the trusted issuer key
	 * @throws PKIException
	 */
	public static boolean validateCertSign(X509Cert cert) throws PKIException {
		
		if(cert == null){
			throw new PKIException("null not allowed for parameter@cert");
		}

		PublicKey pubKey = null;
		if(cert.getAuthorityKeyIdentifier() != null){
			try{
				String id = Hex.toHexString(cert.getAuthorityKeyIdentifier().getKeyIdentifier());
				pubKey = (PublicKey)trustCerts.get(id);
			}catch(Exception e){
			}
		}
		
		if(pubKey == null){
			pubKey = (PublicKey) trustCerts.get(cert.getIssuer());
		}
		if(pubKey == null){
			throw new PKIException("can not get the user issuer's cert");
		}
		
		return cert.verify(pubKey);
	}
	
	/**
	 * verify cert expire date
	 * @param cert
	 * @return true within validity period, false not yet valid or expired
	 */
	public static boolean verifyCertDate(X509Cert cert) {
		
		if(cert == null){
			throw new SecurityException("null not allowed for parameter@cert");
		}
		
		Date current = new Date();
		boolean okay = true;
		if(current.before(cert.getNotBefore()) || current.after(cert.getNotAfter())){
			okay = false;
		}
		
		return okay;
	}
	
	/**
	 * verify cert by crl
	 * @param cert X509Cert
	 * @param crlPath crl path
	 * @return true valid false invalid
	 * @throws PKIException
	 */
	public static boolean verifyCertByCRLOutLine(X509Cert cert, String crlPath) throws PKIException {
		if(cert == null){
			throw new PKIException("Required parameter cert");
		}

		X509CRLFile crlFile = new X509CRLFile(crlPath,false);
		boolean isValid = false;
		if(crlFile.isRevoke(cert.getSerialNumber())){
			isValid = false;
		}else{
			isValid = true;
		}
		
		return isValid;
	}
	
	/**
	 * get cert crl point name ,return ldap url
	 * @param cert X509Cert
	 * @return ldap url
	 * @throws PKIException
	 */
	public static String getCRLPointName(X509Cert cert) throws PKIException {
		
		//判断证书中是否存在CRL目录信息
		CRLDistPoint crlDistExt = cert.getCRLDistributionPoints();
		
		if(crlDistExt == null || crlDistExt.getDistributionPoints() == null){
			throw new PKIException("850904", "用户证书中没有CRL颁发点信息");
		}

		int crlDistCount = crlDistExt.getDistributionPoints().length;
		
		String crl = null;
		
		for(int i=0; i<crlDistCount; i++){
			DistributionPoint crlName = crlDistExt.getDistributionPoints()[i];
			
			String crlPointName = crlName.getDistributionPoint().toString();
			if(crlPointName.indexOf("ldap://") != -1){
				crl = crlPointName;
			}
		}
		
		if(crl == null){
			throw new PKIException("850904", "用户证书中没有CRL的目录信息");
		}
		return crl;
	}
	
	/**
	 * verify cert by ldap
	 * @param cert X509Cert
	 * @return true valid false invalid
	 * @throws PKIException
	 */
	public static boolean verifyCertByLDAP(X509Cert cert) throws PKIException {
		
		String crlPointName = getCRLPointName(cert);
		
		if(crlPointName == null){
			throw new PKIException("850904", "用户证书中没有CRL颁发点信息");
		}

		int ldapIndex = crlPointName.indexOf("ldap://");
		
		crlPointName = crlPointName.substring(ldapIndex + 7, crlPointName.length());
		
		ldapIndex = crlPointName.indexOf(":");
		if(ldapIndex == -1 || ldapIndex > crlPointName.indexOf("/")){
			// no port in the URL: LDAP's default port
			crlPointName = crlPointName.replaceFirst("/", ":389/");
			ldapIndex = crlPointName.indexOf(":");
		}
	
		String ip = crlPointName.substring(0, ldapIndex);	

		crlPointName = crlPointName.substring(ldapIndex + 1, crlPointName.length());
	
		ldapIndex = crlPointName.indexOf("/");

		String port = crlPointName.substring(0, ldapIndex);
		
		crlPointName = crlPointName.substring(ldapIndex + 1, crlPointName.length());
		
		ldapIndex = crlPointName.indexOf("?");
		
		String dn = crlPointName.substring(0, ldapIndex);
		
		String cn = crlPointName.substring(crlPointName.indexOf("=")+1, crlPointName.indexOf(","));
		
		X509CRL x509Crl = null;
		
		try{
			x509Crl = downloadCRL(ip, port, dn, cn);
			
		}catch(Exception ex){
			throw new PKIException("850905", "从目录服务器下载CRL失败", ex);
		}
		
		if(x509Crl != null){
			// the CRL counts only when its issuer's trusted key verifies its signature
			PublicKey issuerKey = (PublicKey) trustCerts.get(cert.getIssuer());
			if(issuerKey == null || !x509Crl.verify(issuerKey)){
				throw new PKIException("850905", "CRL签名验证失败");
			}
			return !x509Crl.isRevoke(cert.getSerialNumber());
		}

		throw new PKIException("850905", "从目录服务器下载CRL失败");

	}
		
	/**
	 * download crl from ldap
	 * @param ip ldap server ip
	 * @param port ldap server port
	 * @param dn X500 DN
	 * @param cn common name of the CRL distribution point
	 * @return X509CRL
	 * @throws Exception
	 */
	private static X509CRL downloadCRL(String ip, String port,
			String dn, String cn) throws Exception {
		
		DirContext ctx = null;
		
		Hashtable env = new Hashtable(); 

		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + ip + ":" + port);
		env.put( "java.naming.ldap.attributes.binary", "certificateRevocationList");//编码方式
		
		try {
			ctx = new InitialDirContext(env);
		} catch (NamingException e) {
			throw e;
		}
		
		SearchControls tConstraints = new SearchControls();
		tConstraints.setSearchScope(SearchControls.SUBTREE_SCOPE);//search the whole subtree
    	   
    	NamingEnumeration tResults = null;  //查询返回集
	
		String filter = "(&(objectclass=cRLDistributionPoint)(cn=" + escapeFilterValue(cn) + "))";  //检索过滤器
	
		String[] attrs = { "certificateRevocationList;binary"  };

		X509CRL crl = null;
		
		try{
			tResults = ctx.search(dn, filter, attrs, tConstraints);
	
			if( tResults != null && tResults.hasMore() ){

				while ( tResults.hasMore()) {	
		            
					//取搜索结果
				    SearchResult tSearchRel = (SearchResult) tResults.next();
	
		            Attributes allAttrs = tSearchRel.getAttributes();
		            
		            Attribute attCRL = allAttrs.get("certificateRevocationList;binary");
		            
		            byte[] bCRL = (byte[])attCRL.get(0);
        
		            crl = new X509CRL(bCRL);
		            
		            bCRL=null;
		            
		            attCRL=null;

		         }//while

			}
			
			ctx.close();
			
		} catch (Exception ex){

			throw ex;

		}catch (Throwable e) {

			throw new Exception(e);

		}
		return crl;
	}

	/**
	 * escape special characters of an LDAP filter value (RFC 4515)
	 */
	private static String escapeFilterValue(String value) {
		StringBuffer escaped = new StringBuffer();
		for(int i=0; i<value.length(); i++){
			char c = value.charAt(i);
			switch(c){
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

}
