/*
 * Signs a UTF-8 route string with one or more RSA sender keys as PKCS#7 SignedData, then wraps
 * that in PKCS#7 EnvelopedData under a fresh AES key that is RSA-encrypted separately for each
 * receiver certificate. decode runs the reverse path: it finds a receiver key matching a recipient
 * entry, decrypts the signed bytes, verifies the signatures, validates each signer chain against
 * the given sender certificates, and requires all accepted signing times to agree. encode reads
 * the route and signingTime fields, while decode overwrites both from the token. Both public
 * methods wrap any failure in RoutingTokenException carrying only the original exception's text.
 */
package com.sun.ssgd.routingtoken;

import com.sun.ssgd.routingtoken.pkcs7.JEncryptedContentInfo;
import com.sun.ssgd.routingtoken.pkcs7.JEnvelopedData;
import com.sun.ssgd.routingtoken.pkcs7.JPKCS7;
import com.sun.ssgd.routingtoken.pkcs7.JRecipientInfo;
import com.sun.ssgd.routingtoken.pkcs7.JSignedData;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.ParsingException;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.KnownOIDs;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/**
 * The <code>RoutingToken</code> class signs a <i>route</i> with one or more
 * sender keys and envelopes it for one or more receivers as PKCS#7 data,
 * and decodes and verifies such tokens. The <i>route</i> is any string
 * which is to be included in the signed token.
 */
public class RoutingToken {
    /**
     * The same charset turns the route into signed bytes and, in verify, turns the signed content
     * back into the route, so both ends must agree.
     */
    private final static String ROUTE_ENCODING = "UTF-8";
    private String route;
    /**
     * Used as the signing-time attribute when encoding; decode resets it to null and rebuilds it
     * from the accepted signers.
     */
    private Date signingTime;

    public RoutingToken(String route) {
        this.route = route;
        // Defaults to the moment of construction, and that moment is embedded in every signer's
        // attributes.
        this.signingTime = new Date();
    }
    
    /**
     * An explicit issue time lets a caller sign with a chosen time instead of the current one.
     */
    public RoutingToken(String route, Date issueTime) {
        this.route = route;
        this.signingTime = issueTime;
    }
    
    @Override
    public String toString() {
        return "RoutingToken[" + route + "," + signingTime + "]";
    }
    
    /**
     * route and signingTime stay null until decode fills them; calling encode first fails at
     * route.getBytes and surfaces as RoutingTokenException.
     */
    public RoutingToken() {        
    }
    
    public String getRoute() {
        return this.route;
    }
    
    public Date getSigningTime() {
        return this.signingTime;
    }

    /**
     * Signing comes before enveloping, so the signatures and sender certificates end up inside the
     * encryption where only a receiver can read them.
     */
    public byte[] encode(KeyStore.PrivateKeyEntry[] senders, X509Certificate[] receivers) 
            throws RoutingTokenException {
        try {
            byte[] signedData = signSHA1withRSA(senders);
            byte[] envelopedData = envelopeWithAESandRSA(signedData, receivers);
            return envelopedData;
        }
        catch (Exception e) {
            throw new RoutingTokenException(e.toString());
        }
    }

    /**
     * Reverses encode: it decrypts with a matching receiver key, then verifies using the senders
     * as trust anchors. It returns the certificates of accepted signers and replaces route and
     * signingTime as a side effect.
     */
    public X509Certificate[] decode(byte[] token, X509Certificate[] senders, KeyStore.PrivateKeyEntry[] receivers) 
            throws RoutingTokenException {
        try {
            byte[] signedData = unenvelopeWithAESandRSA(token, receivers);
            return verifySHA1withRSA(signedData, senders);
        }
        catch (Exception e) {
            throw new RoutingTokenException(e.toString());
        }        
    }
    
    private byte[] signSHA1withRSA(KeyStore.PrivateKeyEntry[] senders) 
            throws Exception {
                
        // These bytes are both the SignedData content and the input to the shared message digest.
        byte[] data = route.getBytes(ROUTE_ENCODING);
        
        String MESSAGE_DIGEST_ALG = "SHA1";
        String SIGNATURE_ALG = "SHA1withRSA";
        // The digest and encryption OIDs are written into every SignerInfo, while
        // COMBINED_ALG_OIDS becomes the SignedData's algorithm list.
        ObjectIdentifier MESSAGE_DIGEST_OID = AlgorithmId.SHA_oid;
        ObjectIdentifier DIGEST_ENC_OID = AlgorithmId.RSAEncryption_oid;
        AlgorithmId[] COMBINED_ALG_OIDS = {
            new AlgorithmId(ObjectIdentifier.of(KnownOIDs.SHA1withRSA))
        };
                        
        ContentInfo content = new ContentInfo(data);        
        MessageDigest digest = MessageDigest.getInstance(MESSAGE_DIGEST_ALG);
        // The content is the same for every sender, so the digest is computed once and reused in
        // each signer's attributes.
        byte[] digestData = digest.digest(data);

        AlgorithmId[] algids = COMBINED_ALG_OIDS;
        Vector<X509Certificate> vX509 = new Vector<X509Certificate>();
        Vector<SignerInfo> vSignerInfos = new Vector<SignerInfo>();

        int i = 0;
        // Builds one SignerInfo and records one certificate per sender, in sender order.
        while (i < senders.length) {
            // get the next cert and pk
            Certificate cert = senders[i].getCertificate();
            // Assumes an X.509 sender certificate; any other type throws ClassCastException, which
            // encode wraps.
            X509Certificate x509 = (X509Certificate) cert;
            vX509.add(x509);

            // create the type, digest, and time attributes
            PKCS9Attribute p9type = new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID);
            // The message-digest attribute binds the route to the signature, because the signature
            // covers these attributes and not the route bytes directly.
            PKCS9Attribute p9digest = new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, digestData);
            PKCS9Attribute p9time = new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, signingTime);

            // use these attributes
            PKCS9Attribute[] p9array = {p9type, p9digest, p9time};
            PKCS9Attributes p9attrs = new PKCS9Attributes(p9array);
            // This DER encoding of the authenticated attributes is exactly what each signature is
            // computed over.
            byte[] attrData = p9attrs.getDerEncoding();

            // calculate the signature
            Signature signature = Signature.getInstance(SIGNATURE_ALG);
            signature.initSign(senders[i].getPrivateKey());
            signature.update(attrData);
            byte[] encDigestData = signature.sign();

            // get the issuer name
            String dn = x509.getIssuerDN().toString();
            // The issuer name and serial number identify the signer's certificate; verify uses the
            // same pair to look it up with getCertificate(serial, issuer).
            X500Name issuerName = new X500Name(dn);
            BigInteger serial = x509.getSerialNumber();

            // SignerInfo algorithm parameters
            AlgorithmId sha1alg = new AlgorithmId(MESSAGE_DIGEST_OID);
            AlgorithmId rsaAlg = new AlgorithmId(DIGEST_ENC_OID);

            // construct and save the SignerInfo
            SignerInfo signerInfo = new SignerInfo(issuerName, serial, sha1alg, p9attrs, rsaAlg, encDigestData, null);
            vSignerInfos.add(signerInfo);
            i++;
        }

        SignerInfo[] signerInfos = vSignerInfos.toArray(new SignerInfo[0]);
        X509Certificate[] x509s = vX509.toArray(new X509Certificate[0]);

        // The sender certificates are embedded so that verify can build each signer's chain from
        // the token alone.
        JSignedData signedData = new JSignedData(algids, content, x509s, signerInfos);
        JPKCS7 jpkcs7 = new JPKCS7(signedData);

        DerOutputStream dos = new DerOutputStream();
        jpkcs7.encode(dos);
        
        return dos.toByteArray();        
    }    
    
    private X509Certificate[] verifySHA1withRSA(byte[] data, X509Certificate[] trusts) 
            throws Exception {
        
        DerInputStream dis = new DerInputStream(data);
        JPKCS7 pkcs7 = new JPKCS7(dis);
        
        JSignedData signedData = pkcs7.getSignedData();
        // A token holding some other PKCS#7 content type parses but yields no SignedData.
        if (signedData == null) {
            throw new ParsingException("Not a PKCS#7 SignedData message");
        }

        // signers whose signatures verify
        SignerInfo[] verifiedSigners = signedData.verify();
        // A null result means no signature in the token checked out against its attributes.
        if (verifiedSigners == null) {
            throw new RoutingTokenException("Can't verify with any signature");
        }

        // trusted certificates for certificate path validation
        HashSet<TrustAnchor> trustedCerts = new HashSet<TrustAnchor>();
        // Each supplied sender certificate becomes a trust anchor. An empty array makes the
        // PKIXParameters constructor throw, and decode wraps that failure.
        for (X509Certificate trust : trusts) {
            trustedCerts.add(new TrustAnchor(trust, null));
        }
        PKIXParameters certPathParams = new PKIXParameters(trustedCerts);
        // Revocation checking is off, so chain validation needs no CRL or OCSP access.
        certPathParams.setRevocationEnabled(false);
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        CertPathValidator validator = CertPathValidator.getInstance(CertPathValidator.getDefaultType());

        // iterate for each verified signer
        Vector<X509Certificate> vAccepted = new Vector<X509Certificate>();
        boolean certificateExpired = false;
        boolean certificateNotYetValid = false;
        // Cleared so that the first accepted signer sets the time and later signers are compared
        // against it. If a later step throws, signingTime stays null or holds a partial value
        // while route keeps its old value.
        signingTime = null;    
        
        for (SignerInfo signer : verifiedSigners) {

            // get the issuer
            X500Name issuer = signer.getIssuerName();
            BigInteger serial = signer.getCertificateSerialNumber();

            // first do the certificate path validation
            try {
                // The chain comes from the certificates embedded in the token. Any failure skips
                // this signer, and the expiry flags only choose the final error message.
                ArrayList<X509Certificate> chain = signedData.getCertificateChain(signer);
                CertPath certPath = certFactory.generateCertPath(chain);
                validator.validate(certPath, certPathParams);
            } catch (Exception e) {

                // note the error if was expired, this is just for better error message
                if (e instanceof CertPathValidatorException) {
                    CertPathValidatorException cpve = (CertPathValidatorException) e;
                    Throwable t = cpve.getCause();

                    if (t instanceof CertificateExpiredException) {
                        certificateExpired = true;
                        // Skips the signer exactly as the continue below does; the only difference
                        // is which flag is set.
                        continue;
                    }

                    if (t instanceof CertificateNotYetValidException) {
                        certificateNotYetValid = true;
                    }
                }

                continue;
            }

            // so long as there is a certificate, need to check the signing time
            X509Certificate x509 = signedData.getCertificate(serial, issuer);
            // A signer with no embedded certificate, no authenticated attributes or no
            // signing-time attribute is skipped without an error.
            if (x509 != null) {
                PKCS9Attributes p9s = signer.getAuthenticatedAttributes();
                if (p9s != null) {

                    PKCS9Attribute p9time = p9s.getAttribute(PKCS9Attribute.SIGNING_TIME_OID);
                    if (p9time != null) {                                   
                        Date date = (Date) p9time.getValue();

                        // all the same time
                        if (signingTime == null) {
                            // For example, two validly signed signers whose times differ by one
                            // second reject the whole token here, even though either signer alone
                            // would be accepted.
                            signingTime = date;
                        } // must not be able to verify otherwise
                        else if (!date.equals(signingTime)) {
                            throw new RoutingTokenException(
                                    "Multiple valid signatures with different signing times: "
                                    + signingTime + ", " + date);
                        }               

                        // this is an acceptable signer
                        vAccepted.add(x509);
                    }
                }
            }
        }

        // if no accepted signers 
        if (vAccepted.isEmpty() && certificateExpired) {
            // Expiry is checked first, so when both an expired and a not-yet-valid signer were
            // seen, the expired message is reported.
            throw new RoutingTokenException("Trusted signing certificate expired");
        }
        if (vAccepted.isEmpty() && certificateNotYetValid) {
            throw new RoutingTokenException("Trusted signing certificate not yet valid");
        }
        if (vAccepted.isEmpty()) {
            throw new RoutingTokenException("No trusted signature found");
        }
        
        // existing route unmarshalled 
        byte[] routeData = pkcs7.getSignedData().getContentBytes();
        // The route is replaced only after at least one signer has been accepted.
        route = new String(routeData, Charset.forName(ROUTE_ENCODING));
                
        // otherwise valid and return the valid signers
        X509Certificate[] validSigners = vAccepted.toArray(new X509Certificate[0]);
        return validSigners;
    }    
   

    /**
     * Generates a new AES-128 key on each call, encrypts the content once with it, and then
     * encrypts that key separately for every recipient.
     */
    private static byte[] envelopeWithAESandRSA(byte[] data, X509Certificate[] recipients) 
            throws GeneralSecurityException, IOException {
                
        // algorithms and sizes
        final String AES128_ECB_OID_STRING = "2.16.840.1.101.3.4.1.1";
        final String ENCRYPT_DATA_ALG = "AES";
        final int ENCRYPT_DATA_KEY_SIZE = 128;
        final String ENCRYPT_KEY_ALG = "RSA/ECB/PKCS1Padding";
        
        // generate an AES128 bit key for actual message bits encryption
        KeyGenerator kgen = KeyGenerator.getInstance(ENCRYPT_DATA_ALG);
        kgen.init(ENCRYPT_DATA_KEY_SIZE);
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();

        // encrypt the data using AES byte key
        SecretKeySpec skeySpec = new SecretKeySpec(raw, ENCRYPT_DATA_ALG);
        // "AES" with no mode resolves to the provider's default transformation. unenvelope builds
        // the same AlgorithmId the same way, so both sides must resolve it identically.
        Cipher cipher = Cipher.getInstance(ENCRYPT_DATA_ALG);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encData = cipher.doFinal(data);

        // create the algorithm id
        ObjectIdentifier oidAES128 = ObjectIdentifier.of(AES128_ECB_OID_STRING);
        // The AlgorithmId carries whatever parameters the cipher reports, and unenvelope compares
        // against one rebuilt the same way.
        AlgorithmId encAlgId = new AlgorithmId(oidAES128, cipher.getParameters());
        JEncryptedContentInfo encContent = new JEncryptedContentInfo(ContentInfo.DATA_OID, encAlgId, encData);

        // now we need to encrypt the data encrypting bits with the recipient's public key
        Vector<JRecipientInfo> vRecpt = new Vector<JRecipientInfo>();
        // With an empty recipients array, the envelope has no recipient entries and decode can
        // only fail with "No recipient available".
        for (X509Certificate x509 : recipients) {

            // our p-key encryption
            Cipher rsa = Cipher.getInstance(ENCRYPT_KEY_ALG);
            rsa.init(Cipher.ENCRYPT_MODE, x509);

            // encrypt the raw AES key data
            byte[] encAesKeyData = rsa.doFinal(raw);

            // create the (issuer-name, serial-number) pair
            String dn = x509.getIssuerX500Principal().getName();
            // The issuer and serial let the receiver find which of its private keys can open this
            // entry.
            X500Name issuer = new X500Name(dn);

            // add the RSA encrypted AES key to the recipient list
            AlgorithmId keyAlgId = new AlgorithmId(AlgorithmId.RSAEncryption_oid);
            JRecipientInfo rcpt = new JRecipientInfo(issuer, x509.getSerialNumber(), keyAlgId, encAesKeyData);
            vRecpt.add(rcpt);
        }
        JRecipientInfo[] rcpts = vRecpt.toArray(new JRecipientInfo[0]);

        // create the final data structure
        JEnvelopedData envData = new JEnvelopedData(rcpts, encContent);
        JPKCS7 pkcs7 = new JPKCS7(envData);
        DerOutputStream dos = new DerOutputStream();
        // Returns the DER encoding of the complete EnvelopedData, which is the finished token.
        pkcs7.encode(dos);
        
        return dos.toByteArray();
    }
    
    private static byte[] unenvelopeWithAESandRSA(byte[] data, 
            KeyStore.PrivateKeyEntry[] recipients) 
            throws IOException, ParsingException, GeneralSecurityException, RoutingTokenException {
                
        // algorithms and sizes
        final String AES128_ECB_OID_STRING = "2.16.840.1.101.3.4.1.1";
        final String DECRYPT_DATA_ALG = "AES";
        final int DECRYPT_DATA_KEY_SIZE = 128;
        final String DECRYPT_KEY_ALG = "RSA/ECB/PKCS1Padding";
        
        // create the DER input stream        
        DerInputStream dis = new DerInputStream(data);
        JPKCS7 pkcs7 = new JPKCS7(dis);
        JEnvelopedData envData = pkcs7.getEnvelopedData();
        // Rejects tokens whose outer PKCS#7 type is not EnvelopedData before any key work starts.
        if (envData == null) {
            throw new ParsingException("Not PKCS#7 enveloped data");
        }

        KeyStore.PrivateKeyEntry pkeDecrypt = null;
        JRecipientInfo rcptDecrypt = null;
        
        JRecipientInfo[] rcpts = envData.getRecipientInfos();
        // The first recipient entry, in token order, that matches any supplied key wins; within
        // that entry, the first matching key is used.
        for (JRecipientInfo rcpt : rcpts) {
            X500Name issuer = rcpt.getIssuer();
            BigInteger serial = rcpt.getSerialNumber();

            // check if have the KeyStore.Entry for the recipient
            for (KeyStore.PrivateKeyEntry pke : recipients) {
                Certificate cert = pke.getCertificate();
                X509Certificate x509 = (X509Certificate) cert;
                // Matching compares the certificate's issuer name, reparsed into an X500Name the
                // same way envelope built it, together with the serial number.
                String certDN = x509.getIssuerX500Principal().getName();
                X500Name certIssuer = new X500Name(certDN);
                BigInteger certSerial = x509.getSerialNumber();

                // have found the matching recipient
                if ((issuer.equals(certIssuer)) && (serial.equals(certSerial))) {
                    pkeDecrypt = pke;
                    break;
                }
            }

            // if a decrypting recipient was found we are finished
            if (pkeDecrypt != null) {
                rcptDecrypt = rcpt;
                break;
            }
        }

        // if cannot decrypt also done
        if (pkeDecrypt == null) {
            throw new RoutingTokenException("No recipient available to decrypt token");
        }
        
        PrivateKey privateKey = pkeDecrypt.getPrivateKey();

        // decrypt the aes encryption key 
        if (!rcptDecrypt.getKeyEncryptionAlgId().equals(AlgorithmId.RSAEncryption_oid)) {
            throw new ParsingException("Wrong key encryption algorithm");
        }

        // decrypt the raw AES key data
        byte[] encAesKeyData = rcptDecrypt.getEncryptedKey();
        Cipher rsa = Cipher.getInstance(DECRYPT_KEY_ALG);
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        // If the key does not fit this entry, decryption fails here with a padding error, which
        // decode wraps.
        byte[] aesKeyData = rsa.doFinal(encAesKeyData);

        // create the decryption cipher for the AES content
        SecretKeySpec skeySpec = new SecretKeySpec(aesKeyData, DECRYPT_DATA_ALG);
        Cipher cipher = Cipher.getInstance(DECRYPT_DATA_ALG);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        // confirm encrypted content type data and algorithm 
        JEncryptedContentInfo encContent = envData.getEncryptedContentInfo();
        // The content type must be Data, as written by envelope.
        if (!encContent.getContentType().equals(ContentInfo.DATA_OID)) {
            throw new ParsingException("Content type OID isn't Data");
        }
        ObjectIdentifier oidAES128 = ObjectIdentifier.of(AES128_ECB_OID_STRING);
        // The expected id is rebuilt the same way as in envelope, so equals compares both the OID
        // and the cipher's parameters.
        AlgorithmId encAlgId = new AlgorithmId(oidAES128, cipher.getParameters());
        if (!encContent.getEncryptionAlgId().equals(encAlgId)) {
            throw new ParsingException("Wrong content encryption algorithm");
        }

        // decrypt the message
        byte[] encMsg = encContent.getEncryptedContent();
        // The decrypted bytes are the DER SignedData, which decode passes to verifySHA1withRSA.
        byte[] msg = cipher.doFinal(encMsg);
        
        return msg;
    }    
}
