/*
 * Keeps one shared JCrypto that maps device-name strings to Session objects in a table. initialize
 * first checks the license resource, then builds the matching Session for a supported name.
 * openSession looks that entry up, and finalize releases the device's native or provider state and
 * drops the entry. A device must be initialized before openSession will return its session.
 */
package cfca.util.cipher.lib;

import cfca.sadk.util.license.LicenseUtil;
import cfca.sm2rsa.common.PKIException;

import cryptokit.jni.JNIInit;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * 设备管理类，提供各种CFCA支持的加密设备的初始化，打开会话等操作<br/>
 * <p>
 * 支持的加密设备包括JSOFT_LIB，JHARD_LIB，JNISOFT_LIB. <br/>
 *
 */
public class JCrypto {
	/**
	 * Loaded from the classpath root by checkLicense; a missing resource fails with 850007.
	 */
	public static final String LICENSE_FILE = "sadklicense.dat";
	
	public static final String JSOFT_LIB = "JSOFT_LIB";
	public static final String JNI_LIB = "JNISOFT_LIB";
	public static final String JHARD_LIB = "JHARD_LIB";
	
	/**
	 * JCrypto实例
	 */
	private static JCrypto jCrypto = null;
	
	/**
	 * Holds at most one entry per device name, and each value is cast to Session by openSession.
	 */
	private Hashtable htable = new Hashtable();
	
	private JCrypto () {
	}
	
	/**
	 * 获取JCrypto实例
	 * 
	 * @return JCrypto类
	 */
	public static synchronized JCrypto getInstance() {
		// Created lazily under the class lock, so every caller shares the same table of devices.
		if(jCrypto == null) {
			jCrypto = new JCrypto();
			return jCrypto;
		}else{
			return jCrypto;
		}
	}
		
	
	/**
	 * Returns the stored instance itself, so repeated calls for one device give the same Session.
	 */
	public Session openSession(String deviceName) throws PKIException{
		Session session = (Session)htable.get(deviceName);
		if(session == null){
			throw new PKIException("850002", "加密会话未进行初始化 " + deviceName);
		}
		return session;
	}

	
	/**
	 * 初始化指定加密设备。<br/>
	 * @param deviceName
	 *            加密设备名
	 * @param param
	 *            特定加密设备的初始化参数，如果没有，则为null<br/>
	 *            在JHARD_LIB情况下，传递字符串参数<br/>
	 * @return 初始化成功或者已经成功初始化，则返回true
	 * @throws Exception 初始化失败
	 */
	public boolean initialize(String deviceName, Object param) throws Exception {
		// The license is checked on every call, even when the device is already initialized.
		checkLicense();
		try {
			// A repeated initialize keeps the existing entry and ignores the new param.
			if (htable.containsKey(deviceName)) {
				// 已经存在，忽略
				return true;
			}
			if(deviceName.equals(JSOFT_LIB)) {
				htable.put(deviceName, new BCSoftLib());
			}else if(deviceName.equals(JHARD_LIB)) {
				// The param must be a String; any other type causes a ClassCastException, reported
				// as 850000.
				htable.put(deviceName, new HardLib((String) param));
			}else if(deviceName.equals(JNI_LIB)) {
				// OpenSSL is initialized through JNI before the JNI session object is built.
				JNIInit.initOpenSSL();
				htable.put(deviceName, new JNISoftLib());
			}else{
				// an unknown device name is reported as 850000
				throw new Exception("不支持的加密设备");
			}
			return true;
		}catch (Exception ex) {
			throw new PKIException("850000", "初始化加密设备失败 " + deviceName, ex);
		}
	}
	
	/**
	 * Probation licenses need an unexpired endDate. Full licenses need a hostIP matching this
	 * machine, and an endDate is checked only if present.
	 */
	private void checkLicense() throws Exception{
		LicenseUtil licenseUtil = new LicenseUtil();
		InputStream fs = null;
		try{
			fs = getClass().getClassLoader().getResourceAsStream(LICENSE_FILE);
			if (fs == null) {
				throw new PKIException("850007", "读取license文件失败");
			}
			licenseUtil.verifyLicense(fs);
			String endDate = licenseUtil.getCustomerProp().getProperty("endDate");
			String hostIP = licenseUtil.getHardinfoProp().getProperty("hostIP");
			boolean isProbation = licenseUtil.isProbation();
			fs.close();
			if (isProbation) {
				if (endDate == null) {
					throw new PKIException("850005", "试用版license中有效期不能为空");
				}
				checkEndDate(endDate);
			}else{
				if (endDate != null) {
					checkEndDate(endDate);
				}
				if (hostIP == null) {
					throw new PKIException("850006", "正式版license中主机IP不能为空");
				}
				checkIPv4(hostIP);
			}
		}catch (PKIException ex) {
			// Each PKIException from the checks, whatever its code, is re-thrown as 850007 with
			// the inner message appended.
			throw new PKIException("850007", "读取license文件失败 " + ex.getMessage(), ex);
		}finally{
			try{
				if(fs!=null) {fs.close();}
			}catch(Exception ee) {}
		}
	}
	
	private void checkIPv4(String licenseHostIP) throws PKIException{
		try {
			// Only the single address that getLocalHost reports is compared, after trimming both
			// strings.
			InetAddress inetAdd = InetAddress.getLocalHost();
			String hostIP = inetAdd.getHostAddress();;
			if (!hostIP.trim().equals(licenseHostIP.trim())) {
				throw new PKIException("850003", "检查license中的IP限制失败,主机IP为:"+hostIP+",licenseIP为:"+licenseHostIP);
			}
		}catch (Exception ex) {
			if (ex instanceof PKIException) {
				throw (PKIException)ex;
			}
			throw new PKIException("850003", "检查license中的IP限制失败:"+ex.getMessage());
		}
	}
	
	private void checkEndDate(String endDate) throws PKIException{
		try {
			// An endDate such as yyyy-MM-dd becomes midnight at the start of that day in local
			// time, so the license ends when that day begins.
			endDate +=" 00:00:00";
			long licenseEndDate = formateLocalTime(endDate);
			Date sysDate = new Date();
			long sysLong = sysDate.getTime();
			if (sysLong > licenseEndDate) {
				throw new PKIException("850004", "使用期限已经超过license限制:license最近拷贝日期为" + endDate);
			}
		}catch (Exception ex) {
			if (ex instanceof PKIException) {
				throw (PKIException)ex;
			}
			// A parse failure of endDate is also reported as 850004.
			throw new PKIException("850004", "使用期限已经超过license限制:"+ex.getMessage());
		}
	}
	
	/**
	 * 将时间字符串解析为毫秒数。<br/>
	 * 
	 * @param localTime
	 *            时间字符串
	 * @return long型的时间表示
	 * @throws ParseException 解析异常
	 */
	public long formateLocalTime(String localTime) throws ParseException{
		// A new formatter is made per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		date = simpleDateFormat.parse(localTime);
		return date.getTime();
	}
	
	/**
	 * 反初始化加密设备。<br/>
	 * 
	 * @param deviceName
	 *            加密设备
	 * @param param
	 *            加密设备反初始化参数 <br/>
	 * @return 卸载成功或者设备未初始化，则返回true
	 * @throws PKIException 卸载异常
	 */
	public boolean finalize(String deviceName, Object param) throws PKIException {
		try {
			if (!htable.containsKey(deviceName)) {
				// 未初始化，忽略
				return true;
			}
			if(deviceName.equals(JNI_LIB)) {
				JNIInit.unInitOpenSSL();
			}else if(deviceName.equals(JHARD_LIB)) {
				HardLib hardlib = (HardLib)htable.get(JHARD_LIB);
				// Unregisters the JCE provider that the hardware session registered under its
				// providerName.
				Security.removeProvider(hardlib.providerName);
			}
			htable.remove(deviceName);
			return true;
		}catch (Exception ex) {
			throw new PKIException("850001", "卸载加密设备失败 " + deviceName, ex);
		}
	}
}
