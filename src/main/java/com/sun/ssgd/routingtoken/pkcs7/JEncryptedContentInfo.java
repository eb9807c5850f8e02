/*
 * Holds the encrypted part of an EnvelopedData and converts it to and from DER. The
 * package-private constructor parses the SEQUENCE that encode writes, reading the fields in the
 * same order: content type, algorithm, then the implicitly tagged content. JEnvelopedData calls
 * both of them.
 */
package com.sun.ssgd.routingtoken.pkcs7;

import java.io.IOException;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;

/**
 * PKCS#7 (RFC 2315) EncryptedContentInfo: the content type, the content
 * encryption algorithm and the encrypted content as [0] IMPLICIT OCTET STRING.
 */
public class JEncryptedContentInfo {
    /**
     * Context-specific, primitive, number 0, which createTag turns into the single byte 0x80 that
     * takes the place of the OCTET STRING tag 0x04.
     */
    private static final byte TAG_CONTENT = DerValue.createTag(DerValue.TAG_CONTEXT, false, (byte) 0);
    private final ObjectIdentifier contentType;
    private final AlgorithmId encryptionAlgId;
    private final byte[] encryptedContent;

    public JEncryptedContentInfo(ObjectIdentifier contentType, AlgorithmId encryptionAlgId,
            byte[] encryptedContent) {
        this.contentType = contentType;
        this.encryptionAlgId = encryptionAlgId;
        this.encryptedContent = encryptedContent;
    }

    JEncryptedContentInfo(DerValue value) throws IOException {
        DerInputStream in = value.toDerInputStream();
        contentType = in.getOID();
        encryptionAlgId = AlgorithmId.parse(in.getDerValue());
        DerValue content = in.getDerValue();
        // The [0] tag stands in for OCTET STRING, so the tag is set back before getOctetString,
        // which expects 0x04.
        content.resetTag(DerValue.tag_OctetString);
        encryptedContent = content.getOctetString();
    }

    void encode(DerOutputStream out) throws IOException {
        DerOutputStream content = new DerOutputStream();
        content.putOctetString(encryptedContent);
        DerOutputStream seq = new DerOutputStream();
        seq.putOID(contentType);
        encryptionAlgId.encode(seq);
        // writeImplicit swaps the first byte of the OCTET STRING encoding for TAG_CONTENT and
        // keeps its length and bytes.
        seq.writeImplicit(TAG_CONTENT, content);
        out.write(DerValue.tag_Sequence, seq);
    }

    public ObjectIdentifier getContentType() {
        return contentType;
    }

    public AlgorithmId getEncryptionAlgId() {
        return encryptionAlgId;
    }

    public byte[] getEncryptedContent() {
        return encryptedContent;
    }
}
