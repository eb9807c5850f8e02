/*
 * Converts an EnvelopedData to and from DER and hands each RecipientInfo and the
 * EncryptedContentInfo to their own classes. JPKCS7 parses it from a ContentInfo's content and
 * wraps the output of encode in one.
 */
package com.sun.ssgd.routingtoken.pkcs7;

import java.io.IOException;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

/**
 * PKCS#7 (RFC 2315) EnvelopedData: version 0, a SET OF RecipientInfo and
 * an EncryptedContentInfo.
 */
public class JEnvelopedData {
    private final JRecipientInfo[] recipientInfos;
    private final JEncryptedContentInfo encryptedContentInfo;

    public JEnvelopedData(JRecipientInfo[] recipientInfos, JEncryptedContentInfo encryptedContentInfo) {
        this.recipientInfos = recipientInfos;
        this.encryptedContentInfo = encryptedContentInfo;
    }

    JEnvelopedData(DerValue value) throws IOException {
        DerInputStream in = value.toDerInputStream();
        // The version is read and dropped, so any value parses, while encode always writes 0.
        in.getBigInteger();
        DerValue[] set = in.getSet(1);
        recipientInfos = new JRecipientInfo[set.length];
        for (int i = 0; i < set.length; i++) {
            recipientInfos[i] = new JRecipientInfo(set[i]);
        }
        encryptedContentInfo = new JEncryptedContentInfo(in.getDerValue());
    }

    void encode(DerOutputStream out) throws IOException {
        DerOutputStream seq = new DerOutputStream();
        seq.putInteger(0);
        // putOrderedSetOf writes the recipients sorted by their DER encodings, so a parsed array
        // may come back in a different order than the one given to the constructor.
        seq.putOrderedSetOf(DerValue.tag_Set, recipientInfos);
        encryptedContentInfo.encode(seq);
        out.write(DerValue.tag_Sequence, seq);
    }

    public JRecipientInfo[] getRecipientInfos() {
        return recipientInfos;
    }

    public JEncryptedContentInfo getEncryptedContentInfo() {
        return encryptedContentInfo;
    }
}
