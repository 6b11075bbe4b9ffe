/*
 * Turns a verified license into fields. initLicenseParser clears earlier state, lets LicensePKCS
 * verify and load the properties, then reads SN and PROBATION and sorts keys by prefix into
 * hardware, customer and error maps, with the prefix removed. The getters return the internal
 * collections, so a later verifyLicense call changes what earlier callers hold.
 */
package cfca.sadk.util.license;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LicenseUtil {
	public static final String PROP_SN = "SN";
	public static final String PROP_PROBATION = "PROBATION";

	// 保存错误信息
	protected Map errors = new HashMap();
	// 储存附加信息
	private Properties customerProp = new Properties();
	// 保存硬件信息
	private Properties hardinfoProp = new Properties();
	// 储存序列号
	private String sn;
	// 标识是否为试用版
	private boolean isProbation;

	/**
	 * 获取附加信息
	 * 
	 */
	public Properties getCustomerProp() {
		return customerProp;
	}

	/**
	 * 获取序列号
	 * 
	 */
	public String getSn() {
		return sn;
	}

	public void verifyLicense(InputStream in) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, CertificateException,
			SignatureException, IOException {
		initLicenseParser(in);
	}

	// 解析License
	private void initLicenseParser(InputStream in) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, CertificateException,
			SignatureException, IOException {
		// Clearing first keeps a second call from mixing in values from the previous license;
		// isProbation is not cleared here but is always reassigned below.
		reset();

		Properties prop = new Properties();

		LicensePKCS.loadLicenseFromInputStream(prop, in);

		// 遍历所有属性
		Enumeration enumera = prop.keys();

		// 获取序列号
		sn = prop.getProperty(PROP_SN, "");

		// 是否为试用版
		String probation = prop.getProperty(PROP_PROBATION, "false");
		// Boolean.valueOf yields true only for "true" in any case; any other value, or a missing
		// key, yields false.
		isProbation = Boolean.valueOf(probation);

		while (enumera.hasMoreElements()) {
			// 获取属性名
			String propertyName = (String) enumera.nextElement();
			// 保存附件的硬件信息
			if (propertyName.startsWith("HARDINFO_")) {
				// substring(9) drops the 9-character "HARDINFO_", so HARDINFO_MAC is stored as
				// MAC.
				hardinfoProp.put(propertyName.substring(9), prop.get(propertyName));
			}
			// 保存其它附加信息
			if (propertyName.startsWith("VALID_")) {
				customerProp.put(propertyName.substring(6), prop.get(propertyName));
			}
			// 保存错误信息
			if (propertyName.startsWith("ERROR_")) {
				// Errors keep String values from getProperty, while the other two maps take raw
				// values from get.
				errors.put(propertyName.substring(6), prop.getProperty(propertyName));
			}
		}

	}

	private void reset() {
		sn = "";
		hardinfoProp.clear();
		customerProp.clear();
		errors.clear();
	}

	/**
	 * 获取License中的硬件信息
	 * 
	 */
	public Properties getHardinfoProp() {
		return hardinfoProp;
	}

	/**
	 * getErrors
	 */
	public Map getErrors() {
		return errors;
	}

	/**
	 * 是否为试用版 true 是 false 否
	 */
	public boolean isProbation() {
		return isProbation;
	}

}
