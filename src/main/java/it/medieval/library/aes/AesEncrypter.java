package it.medieval.library.aes;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.security.SecureRandom;
import java.util.Random;

/** Encryption for AES. */
public final class AesEncrypter extends AesCipherBase {

// *************************************************************************************************
// * STATE VARIABLES
// *************************************************************************************************

	/** Random value source for salt generation. */
	private final Random				  random = new SecureRandom();

// *************************************************************************************************
// * CONSTRUCTORS
// *************************************************************************************************

	/** Public constructor. */
    public AesEncrypter(int keyBits) {
        // keyBytes is derived from keyBits in the base class, so keyBits should be a multiple of 8
        // (128, 192 or 256).
        super(keyBits);
    }

// *************************************************************************************************
// * PUBLIC ACCESS METHODS
// *************************************************************************************************

	public final void initialize(String password) {
        // Get the required random salt to initialize the internal ciphers!
		salt = new byte[keyBytes >>> 1];
        // The salt is half a key long, e.g. 16 bytes for a 256-bit key or 8 for a 128-bit key. A
        // fresh salt is drawn on every call, so getSalt must be read after initialize.
        random.nextBytes(salt);
        
        // Compute the required keys for the selected AES process, we compute the needed sequence
        // of bytes to create the encryption key and the authentication key from a password.
        byte[]			passwordBytes = password.getBytes();
        PBEParametersGenerator	generator = new PKCS5S2ParametersGenerator();
        
        generator.init(passwordBytes, salt, 1000);
        // The request is (keyBits * 2) + 16, e.g. 528 for a 256-bit key. The slicing below reads 2
        // * keyBytes + 2 bytes of the result, 66 for a 256-bit key.
        keyMaterial = generator.generateDerivedParameters((keyBits << 1) + 16);
        
        // Extract the bytes to be used as encryption key, authentication key and password
        // verification code. Both keys are keyBytes long, the verification code two bytes.
        byte[] bytes = ((KeyParameter) keyMaterial).getKey();
      
        // The layout is the encryption key at [0, keyBytes), the auth key at [keyBytes, 2 *
        // keyBytes), then 2 verifier bytes. The decrypter slices the same way, so both sides must
        // stay in step.
        encryptionKey = new byte[keyBytes]; 
        System.arraycopy(bytes, 0, encryptionKey, 0, keyBytes);
        
        authKey = new byte[keyBytes]; 
        System.arraycopy(bytes, keyBytes, authKey, 0, keyBytes);
        
        passwordVerifier = new byte[2];
        System.arraycopy(bytes, keyBytes << 1, passwordVerifier, 0, 2);

        // Derive again from the same password and salt, this time only the encryption key
        // used by the counter-mode encryption of the internal block-cipher (AES).
        generator.init(passwordBytes, salt, 1000);
        // This replaces keyMaterial, so the slicing above has to happen first. encrypt builds its
        // per-chunk parameters from this second result.
        keyMaterial = generator.generateDerivedParameters(keyBits);
        
        // Create the HMac used to authenticate the encrypted data with the authentication key.
        hmac = new HMac(new SHA1Digest());
        // The object in `hmac` is keyed with authKey here, and getAuthCode reads its final
        // value.
        hmac.init(new KeyParameter(authKey));
        
        // Create the counter-mode block cipher; it is reinitialized for each data block.
        cipher = SICBlockCipher.newInstance(AESEngine.newInstance());
        // blockSize is the chunk length encrypt works in; only the final chunk of a call may be
        // shorter.
        blockSize = cipher.getBlockSize();
        
        // Reset the binary counter needed for the counter mode to work.
        initCounter();
	}
	
	/**
	 * Works in place from offset 0, and a length of zero or less does nothing. Each chunk consumes
	 * one counter value, so calls must follow the data order, and decryption must split the data
	 * at the same points.
	 */
	public final void encrypt(byte[] buffer, int length) {
        // Encrypt data, we need to encrypt data by block!
        int offset = 0;
        int size = 0;
            
        while (length > 0) {
            // Build the cipher parameters from the encryption key and the next counter value.
        	// The linear counter is updated before each operation.
            ParametersWithIV params = new ParametersWithIV(keyMaterial, nextCounterBlock());
            
            // Extract the needed amount of bytes to encrypt! We do reset the AES cipher by
            // reinitializing it for each data block, then authenticate the encrypted bytes.
            size = (length >= blockSize) ? blockSize : length;
            // Order matters: the in-place transform runs before hmac.update, so hmac.update sees the
            // transformed bytes. The decrypter reverses this order so both sides feed hmac.update the
            // same bytes.
            cipher.init(true, params);
            cipher.processBytes(buffer, offset, size, buffer, offset);

            hmac.update(buffer, offset, size);
            
            // Decrement the bytes we have encoded right now, and then advance through our data!
            offset += size;
            length -= size;
        }
	}

	/**
	 * Returns the internal array itself, and null before initialize.
	 */
	public final byte[] getSalt() {
		return salt;
	}

	public final byte[] getPasswordVerifier() {
		return passwordVerifier;
	}

	public final byte[] getAuthCode() {
        // Only the first 10 bytes are returned, so hmac.getMacSize() must report at least 10. Call this
        // after all data has been encrypted.
        byte[] bytes = new byte[hmac.getMacSize()];
        byte[] temp;
        
        hmac.doFinal(bytes, 0);
        
        temp = new byte[10];
        System.arraycopy(bytes, 0, temp, 0, temp.length);
        return temp;
	}

}
