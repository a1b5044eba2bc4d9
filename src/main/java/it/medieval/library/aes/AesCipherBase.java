package it.medieval.library.aes;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CTRModeCipher;

/** Shared functionalities between encrypter and decrypter. */
class AesCipherBase {

// *************************************************************************************************
// * STATE VARIABLES
// *************************************************************************************************

	/** Key encryption length in bits. */
	public final int				  keyBits;

	/** Key encryption length in bytes. */
	public final int				  keyBytes;

	/** Key bytes for encryption. */
	protected byte[]				  encryptionKey;

	/** Key bytes for authentication. */
	protected byte[]				  authKey;

	/** AES key material instance. */
	protected CipherParameters keyMaterial;

	/** Counter-mode AES block cipher. */
	protected CTRModeCipher   			  cipher;

	/** HMac used to authenticate the encrypted data. */
	protected HMac                      hmac;

	/** Block size of the counter-mode cipher. */
	protected int					  blockSize;
	
	/** Binary counter used for block-by-block data encryption and decription. */
	private byte[]					  counterBlock;

	/** Password verifier. */
	protected byte[]				  passwordVerifier;

	/** Salt value used to derivate keys from password. */
	protected byte[]				  salt;

// *************************************************************************************************
// * CONSTRUCTORS AND PROTECTED METHODS
// *************************************************************************************************

	/** Public constructor. */
    public AesCipherBase(int keyBits) {
    	// Initialize encryption state
    	this.keyBits = keyBits;
        // The unsigned shift divides by 8: 128 gives 16, 192 gives 24, 256 gives 32. Any remainder
        // bits are dropped.
        this.keyBytes = keyBits >>> 3;
    }

    /**
     * Must run before nextCounterBlock, which otherwise dereferences null. Both initialize methods
     * call it last.
     */
    protected final void initCounter() {
        // Reset the 16-byte binary counter needed for the counter mode to work.
        counterBlock = new byte[16];
    }
    
	/**
	 * Increments before returning, so the first block has byte 0 set to 1. Byte 0 is the least
	 * significant. The same array is returned each time, so use it before the next call.
	 */
	protected final byte[] nextCounterBlock() {
        // Increment the little-endian counter, carrying into the next byte on overflow.
        for (int i = 0; ++counterBlock[i] == 0; i++) {
        }
        return counterBlock;
	}

}
