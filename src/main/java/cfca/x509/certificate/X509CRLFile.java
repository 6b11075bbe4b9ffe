/*
 * Checks certificate serial numbers against a CRL file on disk, holding the whole list in memory
 * only when asked. The constructor checks the file's outer DER length against its size and parses
 * its structure once. isRevoke and loadAllRecordsToMemory then reopen the file and walk the
 * revoked-certificate list in 64K windows, starting at the offsets that parse recorded. Once
 * caching succeeds, caches and cachesFinished let isRevoke answer from a set instead of
 * rescanning. hash reopens the file to digest the region described by contextTag.
 */
package cfca.x509.certificate;

import cfca.sm2rsa.common.PKIException;
import org.bouncycastle.crypto.Digest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.HashSet;

public final class X509CRLFile extends X509CRLBase{
	/**
	 * Upper bound on the CRL file size: 1677721600 bytes is 1600 × 1024 × 1024.
	 */
	final int maxCrlFileSize = 1677721600;
	final int BUFFER_SIZE = 1024*64;//64K
	final File crlFile;
	/**
	 * Set to true only after every record has been loaded into caches, and isRevoke uses the set
	 * only when this is true.
	 */
	boolean cachesFinished = false;
	final HashSet caches = new HashSet();
	
	/**
	 * Construct CRL from file
	 * @param crlFilePath
	 * @param enableCacheCRL load all revoked records into memory
	 * @throws PKIException	check failed.
	 */
	public X509CRLFile(final String crlFilePath,boolean enableCacheCRL) throws PKIException{
		if(crlFilePath == null){
			throw new PKIException("Required parameter crlFilePath");
		}
		this.hashValue = null;
		
		this.crlFile = new File(crlFilePath);
		if(!crlFile.exists()) {
			throw new PKIException("Required parameter crlFilePath -->"+crlFile);
		}
		
		RandomAccessFile randomFile = null;
		try{
			randomFile = new RandomAccessFile(crlFile,"r");
			final long fileLength = randomFile.length();
			if(fileLength > maxCrlFileSize){
				throw new PKIException("CrlFile verify failure with file too large --> "+fileLength);
			}
			// Files shorter than 80 bytes are rejected before any header is parsed from the
			// buffer.
			final int MIN_BUFFER_LENGTH = 80;
			if(randomFile.length() < MIN_BUFFER_LENGTH){
				throw new PKIException("CrlFile too small(fileLength<"+MIN_BUFFER_LENGTH+") --> "+randomFile);
			}
			
			final byte[] buffer = new byte[MIN_BUFFER_LENGTH];
			int remain = buffer.length;
			int offset = 0;
			int length = 0;
			// RandomAccessFile.read may return fewer bytes than requested, so reading repeats
			// until the 80-byte buffer is full or the file ends.
			while((length = randomFile.read(buffer,offset,(buffer.length-offset))) > 0){
				offset += length;
				remain -= length;
				if(offset == buffer.length || remain <= 0){
					break;
				}
			}
			// The outer element's declared total length must equal the file size, so a file with
			// extra or missing bytes fails here. Parsing then starts just past that outer header.
			final CRLLengths crlLengths = CRLLengths.buildLengthsFrom(buffer,0,48);
			if(crlLengths.asn1Length != fileLength){
				throw new PKIException("CrlFile verify failure when invalid asn1Length --> "+crlLengths.asn1Length);
			}
			final int position = crlLengths.headLength;
			crlStructure = new CRLStructure(randomFile,position,fileLength,null);
			
			if(enableCacheCRL){
				cachesFinished = loadAllRecordsToMemory();
			}
		}catch(FileNotFoundException e){
			throw new PKIException("CrlFile verify failure with file not exists --> "+crlFile,e);
		}catch(PKIException e){
			throw e;
		}catch(Exception e){
			throw new PKIException("CrlFile verify failure --> "+crlFile,e);
		}catch(Throwable e){
			throw new PKIException("CrlFile verify failure --> "+crlFile+": "+e.getMessage());
		}finally{
			if(randomFile != null){
				try{
					randomFile.close();
				}catch(Exception e){
					throw new PKIException("CrlFile verify failure when calc hashValue",e);
				}
				randomFile = null;
			}
		}
	}
	
	/**
	 * check certificate is revoke
	 * @param serialNumber
	 * @return true if the serial number is revoked
	 * @throws PKIException
	 */
	public final boolean isRevoke(final BigInteger serialNumber) throws PKIException{
		// A null serial, or a CRL with no revoked-certificates element, is treated as not revoked.
		if(serialNumber == null || crlStructure.isNoneCertTag()){
			return false;
		}
		if(cachesFinished){
			// The set is keyed on the serial's two's-complement bytes, the same form the file scan
			// below compares against.
			return caches.contains(new CRLRecord(serialNumber.toByteArray()));
		}

		final byte[] certsn = serialNumber.toByteArray();
		boolean isRevoke = false;

		RandomAccessFile randomFile = null;
		try{
			randomFile = new RandomAccessFile(crlFile,"r");
			
			byte[] encoding = null;
			int position = crlStructure.context.certsTag.begin;
			int remain = crlStructure.context.certsTag.length;
			CRLLengths lengths = null;
			CRLFindResult findResults = null;
			int expectLength = this.BUFFER_SIZE;
			int offset = 0;
			
			// Reads up to 64K from position on each pass. findBlock reports how many bytes it
			// consumed, so the next window starts right after them. With 100000 bytes remaining,
			// the first window asks for 65536 bytes, and later windows shrink to whatever is still
			// left. The loop stops early on a match.
			while(remain > 0 && !isRevoke){
				if(remain < expectLength){
					expectLength = remain;
				}
				
				encoding = crlStructure.valueFrom(randomFile,position,expectLength,null);
				offset = 0;
				// Only the first window begins at the list's own tag and length, and that header
				// is skipped before records are searched.
				if(position == crlStructure.context.certsTag.begin){
					lengths = CRLLengths.buildLengthsFrom(encoding,0,0);
					offset += lengths.headLength;
				}
				
				findResults = CRLFindResult.findBlock(encoding,offset,encoding.length,certsn);
				isRevoke = findResults.isRevoke;
				
				remain -= findResults.offset;
				position += findResults.offset;
			}
		}catch(Exception e){
			throw new PKIException("CrlFile verify failure with file too large --> "+crlFile,e);
		}finally{
			if(randomFile != null){
				try{
					randomFile.close();
				}catch(Exception e){
					throw new PKIException("CrlFile verify failure when calc hashValue",e);
				}
				randomFile = null;
			}
		}
		
		return isRevoke;
	}
	
	/**
	 * Returns false without reading when the cache is already filled or there are no revoked
	 * entries. Otherwise it returns true once the whole list is in caches, and any read error
	 * surfaces as a PKIException.
	 */
	final boolean loadAllRecordsToMemory() throws PKIException{
		boolean success = false;
		if(cachesFinished || crlStructure.isNoneCertTag()){
			return success;
		}
		
		RandomAccessFile randomFile = null;
		try{
			randomFile = new RandomAccessFile(crlFile,"r");
			
			byte[] encoding = null;
			int position = crlStructure.context.certsTag.begin;
			int remain = crlStructure.context.certsTag.length;
			int expectLength = this.BUFFER_SIZE;
			int offset = 0;
			CRLLengths lengths = null;
			while(remain > 0){
				if(remain < expectLength){
					expectLength = remain;
				}
				
				encoding = crlStructure.valueFrom(randomFile,position,expectLength,null);
				offset = 0;
				if(position == crlStructure.context.certsTag.begin){
					lengths = CRLLengths.buildLengthsFrom(encoding,0,0);
					offset += lengths.headLength;
				}
				
				// loadBlock adds each record in the window to caches and returns how far it got,
				// and position and remain advance by that amount.
				offset = CRLFindResult.loadBlock(encoding,offset,encoding.length,caches);
				remain -= offset;
				position += offset;
			}
			
			success = true;
		}catch(Exception e){
			throw new PKIException("CrlFile verify failure with file too large --> "+crlFile,e);
		}finally{
			// On failure the partly filled set is emptied and cachesFinished stays false, so
			// isRevoke falls back to scanning the file.
			if(success){
				cachesFinished = true;
			}else{
				caches.clear();
			}
			if(randomFile != null){
				try{
					randomFile.close();
				}catch(Exception e){
					throw new PKIException("CrlFile verify failure when calc hashValue",e);
				}
				randomFile = null;
			}
		}
		
		return success;
	}
		
	public String toString(){
		final StringBuffer builder = new StringBuffer();
		builder.append("X509CRLFile [");
		if(crlStructure != null){
			crlStructure.dump(builder);
		}
		builder.append("]");
		return builder.toString();
	}

	public final byte[] hash(Digest hashEngine) throws PKIException{
		byte[] hashValue = null;
		RandomAccessFile randomFile = null;
		try{
			randomFile = new RandomAccessFile(crlFile,"r");
			// Digests exactly contextTag.length bytes starting at contextTag.begin, at most 64K
			// per read. doFinal writes the result and resets the engine, per the BouncyCastle
			// Digest contract.
			randomFile.seek(crlStructure.contextTag.begin);
			final byte[] buffer = new byte[BUFFER_SIZE];
			int remain = crlStructure.contextTag.length;
			
			int length = (buffer.length < remain)?buffer.length:remain;
			while((length = randomFile.read(buffer,0,length)) > 0){
				hashEngine.update(buffer,0,length);
				remain -= length;
				if(remain <= 0){
					break;
				}else if(remain > buffer.length){
					length = buffer.length;
				}else{
					length = remain;
				}
			}
			
			hashValue = new byte[hashEngine.getDigestSize()];
			hashEngine.doFinal(hashValue, 0);
		}catch(IOException e){
			throw new PKIException("CrlFile verify failure when calc hashValue",e);
		}finally{
			if(randomFile != null){
				try{
					randomFile.close();
				}catch(Exception e){
					throw new PKIException("CrlFile verify failure when calc hashValue",e);
				}
				randomFile = null;
			}
		}
		return hashValue;
	}
}
