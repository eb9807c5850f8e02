/*
 * Converts one RecipientInfo to and from DER. Implementing DerEncoder lets JEnvelopedData pass an
 * array of these to putOrderedSetOf, which calls derEncode on each. The package-private
 * constructor reads back the same SEQUENCE, so the field order in the two must stay in step.
 */
package com.sun.ssgd.routingtoken.pkcs7;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

import sun.security.util.DerEncoder;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/**
 * PKCS#7 (RFC 2315) RecipientInfo: version 0, the recipient certificate's
 * issuer and serial number, the key encryption algorithm and the
 * encrypted content encryption key.
 */
public class JRecipientInfo implements DerEncoder {
    private final X500Name issuer;
    private final BigInteger serialNumber;
    private final AlgorithmId keyEncryptionAlgId;
    private final byte[] encryptedKey;

    public JRecipientInfo(X500Name issuer, BigInteger serialNumber,
            AlgorithmId keyEncryptionAlgId, byte[] encryptedKey) {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
        this.keyEncryptionAlgId = keyEncryptionAlgId;
        this.encryptedKey = encryptedKey;
    }

    JRecipientInfo(DerValue value) throws IOException {
        DerInputStream in = value.toDerInputStream();
        // The version is skipped, as in JEnvelopedData; derEncode writes 0.
        in.getBigInteger();
        // IssuerAndSerialNumber is a nested SEQUENCE: element 0 is the issuer name and element 1
        // is the serial number.
        DerValue[] issuerAndSerial = in.getSequence(2);
        issuer = new X500Name(issuerAndSerial[0]);
        serialNumber = issuerAndSerial[1].getBigInteger();
        keyEncryptionAlgId = AlgorithmId.parse(in.getDerValue());
        encryptedKey = in.getOctetString();
    }

    @Override
    public void derEncode(OutputStream out) throws IOException {
        // The issuer and serial are encoded into their own stream first, so they can be wrapped in
        // the inner SEQUENCE below.
        DerOutputStream issuerAndSerial = new DerOutputStream();
        issuer.encode(issuerAndSerial);
        issuerAndSerial.putInteger(serialNumber);
        DerOutputStream seq = new DerOutputStream();
        seq.putInteger(0);
        seq.write(DerValue.tag_Sequence, issuerAndSerial);
        keyEncryptionAlgId.encode(seq);
        seq.putOctetString(encryptedKey);
        // The outer SEQUENCE is built in a DerOutputStream and copied out as bytes, since out may
        // be any OutputStream.
        DerOutputStream der = new DerOutputStream();
        der.write(DerValue.tag_Sequence, seq);
        out.write(der.toByteArray());
    }

    public X500Name getIssuer() {
        return issuer;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public AlgorithmId getKeyEncryptionAlgId() {
        return keyEncryptionAlgId;
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }
}
