package it.medieval.library.aes;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import it.medieval.library.exception.WrongPasswordException;

import java.util.Arrays;

/** Decryption for AES. */
public final class AesDecrypter extends AesCipherBase {

// *************************************************************************************************
// * CONSTRUCTORS
// *************************************************************************************************

	/** Public constructor. */
    public AesDecrypter(int keyBits) {
        // keyBits must match the value the encrypter used, or the derived keys and verifier will
        // differ.
        super(keyBits);
    }

// *************************************************************************************************
// * PUBLIC ACCESS METHODS
// *************************************************************************************************

	public final void initialize(String password, byte[] saltBytes, byte[] verifier) throws WrongPasswordException {
        // Store the input salt value, we need it to rebuild keys, then compute the required keys 
        // for the selected AES process, since we need to compute the needed sequence of bytes to
        // create the encryption key and the authentication key from a password ...
		salt = saltBytes;

        // `saltBytes` is kept by reference as the salt and must be the encrypter's salt. getBytes() uses
        // the platform default charset, so both sides need the same one for non-ASCII passwords.
        byte[]			passwordBytes = password.getBytes();
        PBEParametersGenerator	generator = new PKCS5S2ParametersGenerator();
        
        generator.init(passwordBytes, salt, 1000);
        // This is the same derivation as the encrypter, so identical password, salt and keyBits
        // give identical keys.
        keyMaterial = generator.generateDerivedParameters((keyBits << 1) + 16);
        
        // Extract the bytes to be used as encryption key, authentication key and password
        // verification code. Both keys are keyBytes long, the verification code two bytes.
        byte[] bytes = ((KeyParameter) keyMaterial).getKey();
      
        encryptionKey = new byte[keyBytes]; 
        System.arraycopy(bytes, 0, encryptionKey, 0, keyBytes);
        
        authKey = new byte[keyBytes]; 
        System.arraycopy(bytes, keyBytes, authKey, 0, keyBytes);
        
        passwordVerifier = new byte[2];
        System.arraycopy(bytes, keyBytes << 1, passwordVerifier, 0, 2);
        
        // Check the password and throw an exception if not valid... 
        if (!Arrays.equals(passwordVerifier, verifier)) {
        	// This throws before any cipher state is built. A null verifier never matches here,
        	// because passwordVerifier is never null at this point.
        	throw new WrongPasswordException("ZipReader->initAESDecryption) Given password is not valid!");
        }
        
        // Derive again from the same password and salt, this time only the encryption key
        // used by the counter-mode encryption of the internal block-cipher (AES).
        generator.init(passwordBytes, salt, 1000);
        // This replaces keyMaterial, so the slicing above must come first.
        keyMaterial = generator.generateDerivedParameters(keyBits);
        
        // Create the HMac used to authenticate the encrypted data with the authentication key.
        hmac = new HMac(new SHA1Digest());
        hmac.init(new KeyParameter(authKey));
        
        // Create the counter-mode block cipher; it is reinitialized for each data block.
        cipher = SICBlockCipher.newInstance(AESEngine.newInstance());
        blockSize = cipher.getBlockSize();
        
        // Reset the binary counter needed for the counter mode to work.
        initCounter();
    }
	
	/**
	 * The counter restarts at the same value as in the encrypter. Chunks of blockSize bytes each
	 * consume one counter value, so calls must split the data at the same points as the encrypt
	 * calls did.
	 */
	public final void decrypt(byte[] buffer, int length) {
        // Decode data, we need to decrypt data by block!
        int offset = 0;
        int size = 0;
            
        while (length > 0) {
            // Build the cipher parameters from the encryption key and the next counter value.
        	// The linear counter is updated before each operation.
            ParametersWithIV params = new ParametersWithIV(keyMaterial, nextCounterBlock());
            
            // Extract the needed amount of bytes to decrypt! The encrypted bytes are authenticated
            // first, then the AES cipher, reinitialized for each data block, decrypts them.
            size = (length >= blockSize) ? blockSize : length;
            // hmac.update runs over the input bytes before the in-place transform. This mirrors the
            // encrypter, where it ran over the output.
            cipher.init(false, params);

            hmac.update(buffer, offset, size);
            cipher.processBytes(buffer, offset, size, buffer, offset);
            
            // Decrement the bytes we have decoded right now, and then advance through our data!
            offset += size;
            length -= size;
        }

	}

	/**
	 * Gives the first 10 bytes, matching what AesEncrypter.getAuthCode produced for the same
	 * bytes.
	 */
	public final byte[] getAuthCode() {
        byte[] bytes = new byte[hmac.getMacSize()];
        byte[] temp;
        
        hmac.doFinal(bytes, 0);
        
        temp = new byte[10];
        System.arraycopy(bytes, 0, temp, 0, temp.length);
        return temp;
	}

}
