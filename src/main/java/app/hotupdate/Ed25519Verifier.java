/*
 * Checks Ed25519 signatures with BigInteger arithmetic on extended coordinates X, Y, Z, T, where x
 * = X/Z, y = Y/Z and T = XY/Z. verifySignature decodes the public key A and the R half of the
 * signature into points, reads s, and hashes R, A and the message with SHA-512 into k. It accepts
 * when [s]B equals R + [k]A. scalarMultiply and addPoints do the group work, and recoverX rebuilds
 * x from a compressed y. No method writes into a point array it is given, so the shared
 * identityPoint and basePoint stay intact.
 */
package app.hotupdate;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** RFC 8032 Ed25519 的最小纯 Java 校验实现。 */
public abstract class Ed25519Verifier {
    public static final BigInteger fieldPrime = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    public static final BigInteger groupOrder =
            BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
    public static final BigInteger two = BigInteger.valueOf(2);
    /**
     * d = −121665/121666 mod p; the division is done by multiplying with 121666^(p−2), the Fermat
     * inverse.
     */
    public static final BigInteger curveD = BigInteger.valueOf(-121665)
            .multiply(BigInteger.valueOf(121666).modPow(fieldPrime.subtract(two), fieldPrime))
            .mod(fieldPrime);
    public static final BigInteger curveTwoD = curveD.multiply(two).mod(fieldPrime);
    /**
     * 2^((p−1)/4) mod p squares to −1; recoverX uses it when its first root candidate is off by
     * that factor.
     */
    public static final BigInteger sqrtMinusOne = two.modPow(
            fieldPrime.subtract(BigInteger.ONE).shiftRight(2), fieldPrime);
    public static final BigInteger[] identityPoint = {
            BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO
    };
    /**
     * Static fields initialise in textual order, and createBasePoint needs curveD and sqrtMinusOne
     * through recoverX, so this line must stay below them.
     */
    public static final BigInteger[] basePoint = createBasePoint();

    public static boolean verifySignature(byte[] publicKey, byte[] message, byte[] signature) {
        // Requires a 32-byte key and a 64-byte signature laid out as R then s; other sizes fail
        // before any decoding.
        if (publicKey == null || publicKey.length != 32 || signature.length != 64
                || message == null) {
            return false;
        }
        BigInteger[] publicPoint = decodePoint(publicKey);
        if (publicPoint == null) {
            return false;
        }

        byte[] encodedR = new byte[32];
        byte[] encodedS = new byte[32];
        System.arraycopy(signature, 0, encodedR, 0, 32);
        System.arraycopy(signature, 32, encodedS, 0, 32);
        BigInteger[] r = decodePoint(encodedR);
        if (r == null) return false;
        BigInteger s = decodeScalar(encodedS);
        // Rejecting s ≥ L leaves one accepted encoding per signature, instead of also allowing s +
        // L.
        if (s.compareTo(groupOrder) >= 0) return false;

        BigInteger hram;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update(encodedR);
            digest.update(publicKey);
            digest.update(message);
            // The 64-byte digest is read little-endian and reduced modulo the group order to give
            // k.
            hram = decodeScalar(digest.digest()).mod(groupOrder);
        } catch (NoSuchAlgorithmException e) {
            return false;
        }

        BigInteger[] left = scalarMultiply(s, basePoint);
        BigInteger[] right = addPoints(r, scalarMultiply(hram, publicPoint));

        // 在射影坐标下比较 [s]B 与 R + [k]A：X/Z 与 Y/Z 分别相等。
        BigInteger xDiff = left[0].multiply(right[2]).subtract(right[0].multiply(left[2]));
        BigInteger yDiff = left[1].multiply(right[2]).subtract(right[1].multiply(left[2]));
        // The differences may be negative, so mod brings them into 0..p−1 before the zero test.
        return xDiff.mod(fieldPrime).signum() == 0 && yDiff.mod(fieldPrime).signum() == 0;
    }

    // 这些点公式简写同 RFC 8032。

    public static BigInteger recoverX(BigInteger y, int signBit) {
        // A y at or above p is a non-canonical encoding and is refused.
        if (y.compareTo(fieldPrime) >= 0) return null;
        BigInteger ySquared = y.multiply(y);
        BigInteger numerator = ySquared.subtract(BigInteger.ONE);
        // Inverts d·y²+1 by raising it to p−2, so xSquared = (y²−1)/(d·y²+1) mod p.
        BigInteger denominator = curveD.multiply(ySquared).add(BigInteger.ONE)
                .modPow(fieldPrime.subtract(two), fieldPrime);
        BigInteger xSquared = numerator.multiply(denominator).mod(fieldPrime);
        // x = 0 has no negative form, so a set sign bit with it is invalid.
        if (xSquared.signum() == 0) return signBit == 0 ? BigInteger.ZERO : null;

        BigInteger exponent = fieldPrime.add(BigInteger.valueOf(3)).shiftRight(3);
        // Since p ≡ 5 mod 8, this power squares to either x² or −x²; the second case is fixed by
        // multiplying with sqrtMinusOne, and if neither squares back, y is not on the curve.
        BigInteger x = xSquared.modPow(exponent, fieldPrime);
        if (x.multiply(x).subtract(xSquared).mod(fieldPrime).signum() != 0) {
            x = x.multiply(sqrtMinusOne).mod(fieldPrime);
        }
        if (x.multiply(x).subtract(xSquared).mod(fieldPrime).signum() != 0) return null;
        // Chooses between x and p − x so that the parity of x equals the sign bit.
        if (x.testBit(0) != (signBit == 1)) x = fieldPrime.subtract(x);
        return x;
    }

    public static BigInteger[] decodePoint(byte[] encoded) {
        // Works on a copy, so clearing the sign bit leaves the caller's bytes unchanged.
        byte[] compressed = encoded.clone();
        int signBit = (compressed[31] >> 7) & 1;
        compressed[31] = (byte) (compressed[31] & 0x7f);
        BigInteger y = decodeScalar(compressed);
        BigInteger x = recoverX(y, signBit);
        if (x == null) return null;
        return new BigInteger[]{x, y, BigInteger.ONE, x.multiply(y).mod(fieldPrime)};
    }

    private static BigInteger[] createBasePoint() {
        // y = 4/5 mod p, taking the even x.
        BigInteger y = BigInteger.valueOf(4)
                .multiply(BigInteger.valueOf(5).modPow(fieldPrime.subtract(two), fieldPrime))
                .mod(fieldPrime);
        BigInteger x = recoverX(y, 0);
        return new BigInteger[]{x, y, BigInteger.ONE, x.multiply(y).mod(fieldPrime)};
    }

    public static BigInteger decodeScalar(byte[] encoded) {
        // Bytes {0x01, 0x02} become 0x0201 = 513; signum 1 keeps the value non-negative.
        byte[] littleEndian = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            littleEndian[i] = encoded[encoded.length - 1 - i];
        }
        return new BigInteger(1, littleEndian);
    }

    public static BigInteger[] scalarMultiply(BigInteger scalar, BigInteger[] point) {
        BigInteger[] result = identityPoint;
        BigInteger[] addend = point;
        // Right-to-left double-and-add. For 5 (binary 101), P is added at bit 0, 2P is skipped at
        // bit 1 and 4P is added at bit 2, giving 5P. A zero scalar returns identityPoint itself.
        for (int i = 0; i < scalar.bitLength(); i++) {
            if (scalar.testBit(i)) result = addPoints(result, addend);
            addend = addPoints(addend, addend);
        }
        return result;
    }

    public static BigInteger[] addPoints(BigInteger[] p, BigInteger[] q) {
        // Unified addition with the 2d constant: the same formula also doubles a point, which
        // scalarMultiply relies on when it adds addend to itself.
        BigInteger a = p[1].subtract(p[0]).multiply(q[1].subtract(q[0])).mod(fieldPrime);
        BigInteger b = p[1].add(p[0]).multiply(q[1].add(q[0])).mod(fieldPrime);
        BigInteger c = p[3].multiply(curveTwoD).multiply(q[3]).mod(fieldPrime);
        BigInteger d = p[2].multiply(two).multiply(q[2]).mod(fieldPrime);
        BigInteger e = b.subtract(a);
        BigInteger f = d.subtract(c);
        BigInteger g = d.add(c);
        BigInteger h = b.add(a);
        return new BigInteger[]{
                e.multiply(f).mod(fieldPrime),
                g.multiply(h).mod(fieldPrime),
                f.multiply(g).mod(fieldPrime),
                e.multiply(h).mod(fieldPrime)
        };
    }
}
