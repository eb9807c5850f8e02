package com.sun.ssgd.routingtoken.pkcs7;

import java.io.IOException;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.ParsingException;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

/**
 * A PKCS#7 (RFC 2315) ContentInfo holding either SignedData or
 * EnvelopedData as its [0] EXPLICIT content.
 */
public class JPKCS7 {
    private JSignedData signedData;
    private JEnvelopedData envelopedData;

    public JPKCS7(JSignedData signedData) {
        this.signedData = signedData;
    }

    public JPKCS7(JEnvelopedData envelopedData) {
        this.envelopedData = envelopedData;
    }

    /**
     * Parses a ContentInfo of type signedData or envelopedData.
     */
    public JPKCS7(DerInputStream in) throws IOException {
        in.mark(Integer.MAX_VALUE);
        ContentInfo info = new ContentInfo(in);
        if (info.getContentType().equals(ContentInfo.SIGNED_DATA_OID)) {
            in.reset();
            signedData = new JSignedData(new PKCS7(in));
        } else if (info.getContentType().equals(ContentInfo.ENVELOPED_DATA_OID)) {
            envelopedData = new JEnvelopedData(info.getContent());
        } else {
            throw new ParsingException("Content type " + info.getContentType() + " not supported");
        }
    }

    public void encode(DerOutputStream out) throws IOException {
        if (signedData != null) {
            signedData.encode(out);
        } else {
            DerOutputStream content = new DerOutputStream();
            envelopedData.encode(content);
            new ContentInfo(ContentInfo.ENVELOPED_DATA_OID,
                    new DerValue(content.toByteArray())).encode(out);
        }
    }

    /**
     * @return the SignedData, or null when the content is EnvelopedData
     */
    public JSignedData getSignedData() {
        return signedData;
    }

    /**
     * @return the EnvelopedData, or null when the content is SignedData
     */
    public JEnvelopedData getEnvelopedData() {
        return envelopedData;
    }
}
