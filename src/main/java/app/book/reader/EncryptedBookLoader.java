/*
 * Opens a book archive from a file path and then serves its entries as text, bitmaps, raw streams
 * or sizes. open chooses the route: a non-empty password goes through openEncrypted, which derives
 * a key, finds the trailing marker, decrypts the bytes before it and wraps the plaintext in a
 * BookArchive, while an empty password opens the file directly. Both routes set archive and
 * entries, which every lookup reads, so open must succeed before findEntry, readText, loadBitmap,
 * openStream or getSize return anything. Failures are printed or reported to Crashlytics rather
 * than thrown, so callers check isOpen.
 */
package app.book.reader;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import archive.ArchiveReader;
import archive.BookArchive;
import archiveio.ResourceStream;
import archivemodel.BookEntry;

//opens book archives, either encrypted (with a trailing marker) or plain
@Instrumented
public class EncryptedBookLoader {
    /**
     * Hex-encoded salt for the PBKDF2 derivation in deriveKey; being static, it is the same for
     * every book.
     */
    static String saltHex 		= "68756D68616E68696E64757374616E69";
	
	static String kdfAlgorithm 	= "PBKDF2WithHmacSHA1";
   
	/**
	 * Null until an open succeeds; isOpen and openStream test it.
	 */
	private BookArchive archive;
	/**
	 * Entry list copied out of the archive at open time; findEntry and findEntryBySuffix scan it
	 * in order.
	 */
	private List<BookEntry> entries;
	/**
	 * Marker that ends the encrypted region; the decimal offset of that region's start follows it
	 * directly, up to end of file.
	 */
	private String magic 		= "OPCPLT_V001";
	/**
	 * Hex-encoded IV for the CBC decryption in openEncrypted.
	 */
	private String ivHex 		= "68756D68616E68696E64757374616E69";

	@SuppressWarnings("unused")
	public EncryptedBookLoader()							 { archive   = null; }

	/**
	 * Example layout: ciphertext at bytes 100..999, marker at 1000..1010, text "100" at
	 * 1011..1013, file length 1014. The scan starts at 1014-11=1003 and matches at 1000, leaving
	 * pos at 999. posMagic is then 1011, "100" parses to size 100, and 999-100+1=900 bytes are
	 * read from offset 100.
	 */
	private void openEncrypted(String aBookName, String password) 
	{
		RandomAccessFile raf 	= null;
		try 
	    {
			Key secretKey 			= deriveKey(password);
			raf 	= new RandomAccessFile(aBookName, "r");//file pointer..
			// Start at the last position where a full marker still fits, so matchesMagic never
			// reads past the end.
			long pos = raf.length() - magic.getBytes().length;
			
			//scan backwards for the marker; the text after it is the offset of the encrypted data
			while(true) 
			{
				// The post-decrement leaves pos one byte before the marker once it matches; the
				// arithmetic below depends on that. With no marker, pos goes negative, seek
				// throws, and the outer catch reports it.
				raf.seek(pos--);
				if(matchesMagic(raf)) 
				{
					break;
				}
			}
			
			long posMagic 			= pos + magic.getBytes().length + 1;
			byte[] tmpByteArr 		= new byte[(int) ( raf.length() - posMagic )];
			raf.seek(posMagic);
			raf.readFully(tmpByteArr);
			
			// Non-digit text after the marker throws NumberFormatException into the outer catch.
			long size 				= Long.parseLong(new String(tmpByteArr));
			byte[] encrypted 		= new byte[(int) (pos - size) + 1];
			raf.seek(size);
			raf.readFully(encrypted);
			raf.close();
			
			byte[] decrypted = null;
			
			try
			{
				Cipher cipher 			= Cipher.getInstance("AES/CBC/PKCS5Padding");
			
				cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(hexToBytes(ivHex)));

				// If anything in this block throws, the fallback below runs with the same
				// ciphertext.
				decrypted 			= cipher.doFinal(encrypted);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				
				Cipher cipher = Cipher.getInstance("AES");
				// The raw password bytes are the key here, so init only succeeds when the password
				// is 16, 24 or 32 bytes long; otherwise the exception reaches the outer catch.
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(password.getBytes(), "AES"));
				decrypted = cipher.doFinal(encrypted);
			}

			ByteArrayInputStream bis 	= new ByteArrayInputStream(decrypted);
			ArchiveReader rdr 			= new ArchiveReader(bis);
			// The reader is built on an in-memory stream, so its length is passed in before
			// BookArchive reads the entry list.
			rdr.setLength(decrypted.length);
			archive 				= new BookArchive(rdr, new File(aBookName));
			entries 					= archive.getEntries(); 
	    }
		catch (Exception e) 
	    {
			FirebaseCrashlytics.getInstance().recordException(new Throwable("Reason for Book open failed: " + e));
			e.printStackTrace();
	    }
		finally
		{
			// Covers exits where an exception skipped the close inside the try.
			if(null != raf)
			{
				try { raf.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
	}

	/**
	 * PBKDF2 with 1000 iterations and a 128-bit output, so the AES key is 16 bytes whatever the
	 * password length.
	 */
	private static Key deriveKey(String password) throws NoSuchAlgorithmException, InvalidKeySpecException 
	{
		SecretKeyFactory f 		= SecretKeyFactory.getInstance(kdfAlgorithm);
		KeySpec ks 				= new PBEKeySpec(password.toCharArray(), hexToBytes(saltHex), 1000, 128);
		SecretKey s 			= f.generateSecret(ks);
		return new SecretKeySpec(s.getEncoded(), "AES");
	}
	
	/**
	 * Malformed hex comes out as the unchecked IllegalStateException, so callers need no
	 * DecoderException handling.
	 */
	private static byte[] hexToBytes(String str) 
	{
		try 
		{
			return Hex.decodeHex(str.toCharArray());
		} 
		catch (DecoderException e) 
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads marker-length bytes from the current position, which advances it, decodes them with
	 * the platform charset and compares them to magic ignoring case.
	 */
	private boolean matchesMagic(RandomAccessFile raf) throws IOException 
	{
		int n = magic.getBytes().length;
		byte[] tmp=new byte[n];
		raf.readFully(tmp, 0, n);
		String s = new String(tmp); 
		return s.equalsIgnoreCase(magic);
	}

	/**
	 * Only drops the archive reference, so isOpen turns false; entries keeps the last list.
	 */
	public void close() 
	{ 
		if(null != archive)
		{	
			try 
			{
				archive 	= null;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses suffix matching, so a requested path with extra leading folders still finds the entry.
	 * Returns null when the lookup, stream or decode fails.
	 */
	public Bitmap loadBitmap(String f) 
	{
		Bitmap bitmap 				= null;
		InputStream s           = null;
		try
		{
			BookEntry javaEntry     = findEntryBySuffix(f);
			s           = archive.openEntry(javaEntry);
		    bitmap           = BitmapFactoryInstrumentation.decodeStream(s);
		    s.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(null != s)
			{
				try { s.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}

	    return bitmap;
	}
	
	/**
	 * Decodes the entry as UTF-8 and returns whatever text was read before any error, or an empty
	 * string.
	 */
	public String readText(String f) 
	{
		StringBuffer sb = new StringBuffer();
		InputStream s = null;
		try
		{
			BookEntry javaEntry = findEntry(f);
			s = archive.openEntry(javaEntry);
			
		    int size = (int) javaEntry.getSize();
			Reader reader = new InputStreamReader(s, "UTF-8");
			// A zero-length buffer would make read return 0 forever and never -1, so a zero-size
			// entry gets a one-char buffer.
			char []c = new char[size == 0 ? 1 : size];
		
			while(true)
			{
				int len = reader.read(c);
				
				if(-1 == len)
				{
					break;
				}
				
				sb.append(c, 0, len);
			}
			
			s.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(new Throwable("Reason for Book open failed: " + e));
		}
		finally
		{
			if(null != s)
			{
				try { s.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		
		return  sb.toString();
	}

	/**
	 * Percent-decodes the name first, so "ch%201.html" matches an entry named "ch 1.html". Returns
	 * the first exact match, or null when nothing matches or nothing has been opened.
	 */
	public BookEntry findEntry(String zfilename) 
	{
	    String filename = Uri.decode(zfilename);
	    
		BookEntry javaEntry = null;
		Boolean found = false;
		
		try
		{
			for(int i = 0; i< entries.size(); i++)
			{
				javaEntry = entries.get(i);
				if(javaEntry.getName().equals(filename))
				{
					found = true;
					break;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	    
	    // javaEntry still holds the last entry examined when nothing matched, so the flag decides
	    // the result.
	    return (found ? javaEntry : null);
	}

	public InputStream openStream(String f) 
	{
		// replace is non-overlapping and left to right: "a//b" becomes "a/b", but "a///b" becomes
		// "a//b".
		if(f.contains("//"))
		{
			f = f.replace("//", "/");
		}
		ResourceStream result = null;
		try
		{
			BookEntry javaEntry = findEntry(f);
			// Returns null when no book is open.
			if(null != archive)
			{
				result = archive.openEntry(javaEntry);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	    return result;
	}

	public int getSize(String f) 
	{
	    BookEntry e = findEntry(f);
	    // Missing entries give 0; a long size is truncated to int.
	    return (e != null ? (int)e.getSize() : 0);
	}

	/**
	 * Matches when the requested path ends with an entry name, and the first entry in list order
	 * wins. "OEBPS/img/cover.jpg" matches "img/cover.jpg" or "cover.jpg", and a short name such as
	 * "a.png" also matches "data.png".
	 */
	public BookEntry findEntryBySuffix(String zfilename) 
	{
	    String filename = Uri.decode(zfilename);
	    
	    BookEntry javaEntry = null;
	    Boolean found = false;
	    		
	    int i = 0;
	    
	    try
	    {
		    for(i =0; i< entries.size(); i++)
		    {
		    	javaEntry = entries.get(i);
		        if (filename.endsWith(javaEntry.getName()))	
		        {
		        	found = true;
		        	break;
		        }
		    }
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	   
	    return (found ? javaEntry : null);
	}

	public Boolean isOpen() {
		return (null != archive);
	}

	public void open(String aBookName, String aBookPwd) {
		
		// aBookPwd must not be null; equals would throw before anything opens.
		if(!aBookPwd.equals(""))
		{
			openEncrypted(aBookName, aBookPwd);
		}
		else //no password: open as a plain archive
		{
			try 
			{
				if(null != archive)
				{
					archive 		= null;
				}
			    // If this throws, archive stays null while entries keeps any earlier list.
			    archive 			= new BookArchive(aBookName);
			    entries 			= archive.getEntries(); //load entries now for later lookups
			} 
			catch (Exception e) 
			{
				FirebaseCrashlytics.getInstance().recordException(new Throwable("Reason for Book open failed: " + e));
				e.printStackTrace();
			}
		}
	}
	
}
