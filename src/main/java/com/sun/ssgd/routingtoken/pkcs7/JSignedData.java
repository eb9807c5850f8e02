/*
 * Wraps the JDK's PKCS7 object for SignedData. Every method forwards to it, so parsing, signature
 * checks and certificate lookup follow that class. JPKCS7 builds one by reparsing the whole
 * ContentInfo and writes it back through encode.
 */
package com.sun.ssgd.routingtoken.pkcs7;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerOutputStream;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/**
 * PKCS#7 (RFC 2315) SignedData, held as a <code>sun.security.pkcs.PKCS7</code>.
 */
public class JSignedData {
    private final PKCS7 pkcs7;

    public JSignedData(AlgorithmId[] digestAlgorithmIds, ContentInfo contentInfo,
            X509Certificate[] certificates, SignerInfo[] signerInfos) {
        this(new PKCS7(digestAlgorithmIds, contentInfo, certificates, signerInfos));
    }

    JSignedData(PKCS7 pkcs7) {
        this.pkcs7 = pkcs7;
    }

    /**
     * Writes the whole ContentInfo of type signedData.
     */
    void encode(DerOutputStream out) throws IOException {
        // encodeSignedData writes the ContentInfo header too, which is why JPKCS7 writes it
        // straight to out instead of wrapping it as it does EnvelopedData.
        pkcs7.encodeSignedData(out);
    }

    /**
     * @return the signers whose signatures verify, or null when none does
     */
    public SignerInfo[] verify() throws NoSuchAlgorithmException, SignatureException {
        return pkcs7.verify();
    }

    public ArrayList<X509Certificate> getCertificateChain(SignerInfo signer) throws IOException {
        // The chain is built from the certificates carried in this SignedData, starting at the
        // signer's own.
        return signer.getCertificateChain(pkcs7);
    }

    public X509Certificate getCertificate(BigInteger serial, X500Name issuer) {
        return pkcs7.getCertificate(serial, issuer);
    }

    public byte[] getContentBytes() throws IOException {
        return pkcs7.getContentInfo().getData();
    }
}
