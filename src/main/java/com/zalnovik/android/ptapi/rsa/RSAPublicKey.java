package com.zalnovik.android.ptapi.rsa;

import com.zalnovik.android.ptapi.PtException;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 *
 * Public key implementation provided by the PT API (TFM format). Its
 * implementation is based on java.security.interfaces.RSAPublicKey interface
 *
 */
public class RSAPublicKey implements java.security.interfaces.RSAPublicKey, Serializable {
	private static final long serialVersionUID = 199444006445690446L;

	/* public key modulus */
	private BigInteger m_N;
	/* public e */
	private BigInteger m_E;

	/**
	 * Instantiates a new Public key.
	 *
	 * @param key the java.security.interfaces.RSAPublicKey implementation
	 */
	public RSAPublicKey(java.security.interfaces.RSAPublicKey key) {
		this.m_N = key.getModulus();
		this.m_E = key.getPublicExponent();
	}

    /**
     * Instantiates a new Public key.
     *
     * @param key the java.security.interfaces.RSAPrivateCrtKey
     */
    public RSAPublicKey(java.security.interfaces.RSAPrivateCrtKey key) {
        this.m_N = key.getModulus();
        this.m_E = key.getPublicExponent();
    }

	/**
	 * Instantiates a new public key
	 *
	 * @param spec the RSAPublicKeySpec
	 */
	public RSAPublicKey(RSAPublicKeySpec spec) {
		this.m_N = spec.getModulus();
		this.m_E = spec.getPublicExponent();
	}

    /**
     * Instantiates a new Public key.
     *
     *  @param spec the spec
     */
    public RSAPublicKey(RSAPrivateCrtKeySpec spec) {
        this.m_N = spec.getModulus();
        this.m_E = spec.getPublicExponent();
    }

	/**
	 * Instantiates a new Public key.
	 *
	 * @param data the binary array with encoded public key in TFM format
	 * @throws PtException throws exception if the provided data contains different format than TFM
	 */
	public RSAPublicKey(byte[] data) throws PtException {
		// Layout, all little-endian: int signature, short flags, short modulus length in 16-bit
		// words, then one length-prefixed integer per flag bit.
		ByteBuffer wrapped = ByteBuffer.wrap(data);
		wrapped.order(ByteOrder.LITTLE_ENDIAN);

		try {
            if (wrapped.getInt() != 0x00000050)
				throw new PtException(-1100);

			short flags = wrapped.getShort();
			// Both bit 0 (modulus) and bit 1 (exponent) must be set, so the loop below always
			// fills both entries.
			if ((flags & 3) != 3)
				throw new PtException(-1100);

            // modulus length in 16-bit words
            short dataSigLn = wrapped.getShort();

			BigInteger mpi[] = new BigInteger[2];

			for (int mask = 0; mask < 2; mask++) {
				if ((flags & (1 << mask)) == 0)
					continue;
				int len = 0;
				short val = wrapped.getShort();
				// Header word: low 14 bits are the length in 16-bit words, bit 15 is the sign;
				// e.g. 0x0080 gives 256 bytes, positive.
				len = (val & 0x3FFF) * 2;
				int signum = 1;
				if ((val & 0x8000) == 0x8000)
					signum = -1;
				byte[] barr = new byte[len];
				// Bytes arrive least significant first; reversing them gives the big-endian
				// magnitude BigInteger expects.
				for (int i = 0; i < len; i++)
					barr[len - i - 1] = wrapped.get();
				mpi[mask] = new BigInteger(signum, barr);
			}

            // validate against the modulus length
            if (dataSigLn != (((mpi[0].bitLength() + 7) / 8 + 1) / 2))
                throw new PtException(-1100);

			this.m_N = mpi[0];
			this.m_E = mpi[1];
		} catch (IndexOutOfBoundsException | java.nio.BufferUnderflowException e) {
			throw new PtException(-1100);
		}
	}

	@Override
	public byte[] getEncoded() {
		int i, len, sig;
		BigInteger mpi[] = new BigInteger[2];
		mpi[0] = m_N;
		mpi[1] = m_E;

		// Fixed part is 12 bytes; each integer then takes its byte length rounded up to even. For
		// a 2048-bit modulus and exponent 65537: 12 + 256 + 4 = 272.
		len = 4  /* signature */ + 2 /* flags */ + 2 /* modulus length */ + 2 * 2 /* integer headers */;
		for (i = 0; i < 2; i++)
			len += ((mpi[i].bitLength() + 7) / 8 + 1) / 2 * 2;
		ByteBuffer wrapped = ByteBuffer.allocate(len);
		wrapped.order(ByteOrder.LITTLE_ENDIAN);
		wrapped.putInt(0x00000050);
		wrapped.putShort((short) 3);
        // Same word count the decoder checks against: (2048 + 7) / 8 = 256 bytes, (256 + 1) / 2 =
        // 128 words.
        wrapped.putShort((short) (((mpi[0].bitLength() + 7) / 8 + 1) / 2));

		for (i = 0; i < 2; i++) {
			// toByteArray may add a leading zero sign byte, e.g. 257 bytes for a 2048-bit value;
			// only the low len * 2 bytes are written, least significant first and zero padded
			// above. 65537 is written as 01 00 01 00.
			int byteLength = mpi[i].abs().toByteArray().length;
			byte[] barr = mpi[i].abs().toByteArray();
			len = ((mpi[i].bitLength() + 7) / 8 + 1) / 2;
			sig = mpi[i].signum();
			// Negative values are stored as their magnitude with bit 15 set, matching the decoder.
			if (sig < 0)
				len = len | 0x8000;
			wrapped.putShort((short) len);
			for (int index = 0; index < (len & 0x3FFF) * 2; index++)
				wrapped.put((index < byteLength) ? barr[byteLength - index - 1] : (byte) 0x00);
			// Any byte left above the written length must be zero, otherwise the value did not fit
			// its header.
			for (int index = 0; index < barr.length - ((len & 0x3FFF) * 2); index++) {
				if (barr[index] != 0x00)
					throw new Error("Integer is longer then expected.");
			}
		}

		return wrapped.array();
	}

	public int getBitLegth() {
		return m_N.bitLength();
	}


	public RSAPublicKeySpec getKeySpec() {
		return new RSAPublicKeySpec(this.m_N, this.m_E);
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public String getFormat() {
		return "UPEK-TFM";
	}

	@Override
	public BigInteger getModulus() {
		return m_N;
	}

	@Override
	public BigInteger getPublicExponent() {
		return m_E;
	}
}
