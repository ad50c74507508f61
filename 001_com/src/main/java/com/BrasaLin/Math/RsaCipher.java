/*
 * Implements textbook RSA over BigInteger. The constructor generates two random probable primes,
 * takes their product as the modulus, and finds a public and private exponent that are inverses
 * modulo (p−1)(q−1). It then prints the public exponent and the modulus, each after a label.
 * encrypt and decrypt are each a single modular exponentiation, with the public and the private
 * exponent respectively. The labels come from a static block that unpacks a string table once,
 * when the class loads.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RsaCipher
{

	//	e*d mod [(p-1)(q-1)] = 1
	/**
	 *  Primes p and q each get half of this size in bits
	 * @param modulusSize minimum 32 bits, maximum 2048 bits, randomly generated p and q
	 */
	public RsaCipher(int modulusSize)
	{

		int abortFlag = Guard.abortFlag();
		try
		{
			// The size is clamped before halving: 20 becomes 32, giving two 16-bit primes, and
			// 4096 becomes 2048, giving two 1024-bit primes.
			modulusSize         = java.lang.Math.max(32,        modulusSize);
			modulusSize         = java.lang.Math.min(2048,      modulusSize);
			SecureRandom core   = new SecureRandom();
			// Certainty 100 bounds the chance that each is composite by 2^-100. Each has exactly
			// modulusSize/2 bits, so their product has that many bits times two, or one bit fewer.
			BigInteger p        = new BigInteger(modulusSize/2, 100, core);
			BigInteger q        = new BigInteger(modulusSize/2, 100, core);
			this.modulus        = p.multiply(q);
			p                   = p.subtract(BigInteger.ONE);
			q                   = q.subtract(BigInteger.ONE);
			// e must share no factor with (p−1)(q−1) for modInverse to find an inverse.
			BigInteger toTotient = p.multiply(q);
			this               .publicExponent  = new BigInteger("");
			// The exponent is stepped until its gcd with the totient is 1.
			while (toTotient.gcd(  this.publicExponent).intValue() > 1)
			{
				this           .publicExponent  = this.publicExponent.add(new BigInteger(""));
				if (abortFlag != 0)
				{
					return;
				}
			}
			// modInverse throws ArithmeticException when no inverse exists, and the loop above is
			// what keeps the gcd at 1.
			this               .privateExponent = this.publicExponent.modInverse(toTotient);

			System.    out.println(labels[4] + this.publicExponent.toString());
			System.    out.println(labels[2] + this.modulus.toString());

		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
    }


	/**
	 * These are assigned only in the constructor, so they stay null if it fails before reaching
	 * them.
	 */
	protected BigInteger modulus;
	protected BigInteger privateExponent;
	protected BigInteger publicExponent;
	public BigInteger encrypt(BigInteger clearText)
	{
		// modPow reduces by the modulus, so the result always lies between 0 and the modulus minus
		// one.
		return clearText.modPow(this.publicExponent, this.modulus);
	}

	public BigInteger decrypt(BigInteger cipherText)
	{
		return cipherText.modPow(this.privateExponent, this.modulus);
	}



    private static final String[] labels;

    // Decodes two packed parts; every chunk after the first of a part is preceded by its length
    static
    {
        // The array has five slots; the constructor prints labels[2] and labels[4].
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 4;
        // Starts at -1 because the loop increments before reading, so the first chunk begins at 0.
        // Each later increment steps over the length char that comes before a chunk.
        int position = -1;
        int base = 50;
        boolean secondPart = false;
        while (packedLength > 0)
        {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int key;
                switch (index % 7)
                {
                    case 0:
                        key = 104;
                        break;
                    case 1:
                        key = 15;
                        break;
                    case 2:
                        key = 94;
                        break;
                    case 3:
                        key = 117;
                        break;
                    case 4:
                        key = 44;
                        break;
                    case 5:
                        key = 13;
                        break;
                    default:
                        key = 33;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (base ^ key));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength)
            {
                // The char after a chunk gives the next chunk's length, read as its numeric code.
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPart)
            {
                break;
            }
            // Switches to the second part, with a first chunk of 15 chars and base 69 but the same
            // seven-step key cycle.
            packed = "";
            packedLength = packed.length();
            chunkLength = 15;
            position = -1;
            base = 69;
            secondPart = true;
        }
        labels = decoded;
    }
}
