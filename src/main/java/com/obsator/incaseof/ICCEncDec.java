/*
 * Encrypts and decrypts strings and byte arrays with AES, building the key from a Base64 string
 * resource on every call. Each method creates a fresh Cipher with the bare "AES" transformation,
 * so the provider's default mode and padding apply, and data only round-trips when both sides use
 * the same transformation and key. Failures are printed and reported as a null return, never
 * thrown.
 */
package com.obsator.incaseof;

import android.content.Context;
import android.util.Base64;

import com.obsator.incaseofcrisis.R;

import java.io.IOException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class ICCEncDec
{
	private static final String ALGORITHM = "AES";
    /**
     * The context is used only to read the key resource.
     */
    private Context context;
    
    public ICCEncDec(Context ctx)
    {
    	context = ctx;
    }
	
    // builds the AES key from the Base64-encoded string resource
    private SecretKey myKey() throws Exception
    {
    	String encodedKey = context.getResources().getString(R.string.tacoTaco);
		// The decoded bytes pass through a UTF-8 String and back, so the key equals the decoded
		// bytes only when they form valid UTF-8. The result must be 16, 24 or 32 bytes long, or
		// cipher init throws InvalidKeyException.
		byte[] decodedKey = Base64.decode(encodedKey, Base64.NO_WRAP);
		String keyText = new String(decodedKey, "UTF-8");
		byte[] keyBytes = keyText.getBytes("UTF-8");
		SecretKeySpec key = new SecretKeySpec(keyBytes,ALGORITHM);
    	return key;
    }
    
    public byte[] encryptF(String textToEncrypt)
    {
        // Stays null if any step throws, so callers must check for null before using the result.
        byte[] rv = null;
		try
    	{

	    	Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, myKey());
	
	    	// The text is encoded as UTF-8 before encryption.
	    	rv = cipher.doFinal(textToEncrypt.getBytes("utf-8"));
    	}
    	catch(IllegalStateException e)
    	{
    		e.printStackTrace();
    	}
    	catch(IllegalArgumentException e)
    	{
    		e.printStackTrace();
    	}
    	catch (IllegalBlockSizeException e)
    	{
    		e.printStackTrace();
    	}
    	catch (BadPaddingException e)
    	{
    		e.printStackTrace();
    	}
		catch (ShortBufferException e) 
		{
			e.printStackTrace();
		} 
		catch (InvalidKeyException e) 
		{
			e.printStackTrace();
		} 
		catch (NoSuchPaddingException e) 
		{
			e.printStackTrace();
		}
 		catch(IOException e)
 		{
 			e.printStackTrace();
 		}
		catch(RuntimeException e)
    	{
    		e.printStackTrace();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
        return rv;
    }
    
    public byte[] encryptBlob(byte[] blob)
    {
        // Stays null on any failure, the same as encryptF.
        byte[] rv = null;
		try
    	{
	    	Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, myKey());
	
	    	rv = cipher.doFinal(blob);
    	}
    	catch(IllegalStateException e)
    	{
    		e.printStackTrace();
    	}
    	catch(IllegalArgumentException e)
    	{
    		e.printStackTrace();
    	}
    	catch (IllegalBlockSizeException e)
    	{
    		e.printStackTrace();
    	}
    	catch (BadPaddingException e)
    	{
    		e.printStackTrace();
    	}
		catch (ShortBufferException e) 
		{
			e.printStackTrace();
		} 
		catch (InvalidKeyException e) 
		{
			e.printStackTrace();
		} 
		catch (NoSuchPaddingException e) 
		{
			e.printStackTrace();
		}
 		catch(IOException e)
 		{
 			e.printStackTrace();
 		}
		catch(RuntimeException e)
    	{
    		e.printStackTrace();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
        return rv;
    }

	public String decryptF(byte[] encryptionBytes)
	{
		String decryptedString;
		try
		{
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, myKey());
	
			byte[] decryptedBytes = cipher.doFinal(encryptionBytes);
	
			// Decodes with the platform default charset, which is UTF-8 on Android and so matches
			// the encoding used in encryptF.
			decryptedString = new String(decryptedBytes);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A wrong key, bad padding or corrupted input all end here and give null.
			decryptedString = null;
		}
	
		return decryptedString;
	}

   public byte[] decryptBlob(byte[] encryptionBytes)
    {
    	byte[] rv;
		try
		{
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, myKey());
	
			// The inverse of encryptBlob: it returns the raw bytes, or null on any failure.
			rv = cipher.doFinal(encryptionBytes);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			rv = null;
		}
	
		return rv;
    }
}
