/*
 * Implements the server side of a routing handshake on each accepted sub-channel, then hands the
 * channel to a single registered listener with a connector address taken from the token. Each
 * connection moves through three asynchronous ops in order: ReadRoutingTokenOp parses a
 * little-endian header and token, ValidateRoutingTokenOp decodes and admits the token on the
 * executor, and RoutingTokenResponseOp writes a status reply. Each op's completion callback starts
 * the next step. The channel is closed after any failure, and only after the reply has been
 * written. The keys, certificates, timeout, buffer size and permitted routes the ops rely on are
 * all loaded by initialize, which must run before any channel is accepted.
 */
package async.channel.router;

import async.AsyncOp;
import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.channel.AsyncListenOp;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;
import async.channel.util.AsyncInsertChannel;
import async.channel.util.AsyncTimeoutReadOp;
import async.dispatch.AsyncDispatcher;

import com.sun.ssgd.routingtoken.RoutingToken;
import com.sun.ssgd.routingtoken.RoutingTokenException;
import com.sun.ssgd.routingtoken.RoutingTokenGateway;
import com.sun.ssgd.routingtoken.RoutingTokenGatewayException;

import common.KeyStoreFactory;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import proxy.TokenMapping;

/**
 * Implementation of the routing gateway protocol.
 *
 * Reads the routing token and when the token has been validated,
 * adds a connector address to the channel properties and passes
 * the channel to the next stage.
 *
 */
public class AsyncRouterChannelService extends AsyncConcurrentSubChannelService {
    /**
     * Reads the routing header and token from a freshly accepted channel within the configured
     * timeout and buffer size; a negative status after completion makes onRoutingTokenReadComplete
     * reply ERROR and close the channel.
     */
    protected class ReadRoutingTokenOp extends AsyncTimeoutReadOp {
	protected RoutingProtocol.RequestHeader requestHeader = null;
	protected RoutingProtocol.RequestToken requestToken = null;

	public ReadRoutingTokenOp(AsyncChannel channel) {
	    // Reads the outer dispatcher, tokenReadTimeout and tokenReadBufferSize at construction, so
	    // ops built before initialize would get a null dispatcher and the default limits.
	    super(null, dispatcher, tokenReadTimeout, channel, tokenReadBufferSize);
	}

	@Override
	protected void parseBuffer(ByteBuffer buffer) {
	    // A negative status means the underlying read already failed, so the op cancels itself
	    // instead of parsing a partial buffer.
	    if(status() < 0) {
		log.log(Level.WARNING, "Failed to parse buffer for {0} : {1}", new Object[]{channel, status()});
		this.cancel();
		return;
	    }

	    try {
		readHeader(buffer);
		readToken(buffer);

		// Bytes past the token belong to the next protocol stage; wrapping replaces this op's
		// channel so those bytes are handed back with it rather than dropped.
		if(buffer.hasRemaining()) {
		    log.log(Level.FINEST, "Inserting {0} bytes back into channel {1}", new Object[]{buffer, channel});
		    channel = new AsyncInsertChannel(executor(), channel, buffer);
		}
	    } catch(RoutingProtocol.RouteProtocolException rpe) {
		log.log(Level.WARNING, "Failed to read token for {0} : {1}", new Object[]{channel, rpe});
		// Only protocol errors are turned into status -1 here; a BufferUnderflowException thrown
		// by readHeader or readToken is not caught in this method.
		status(-1);
	    }
	}

	protected void readHeader(ByteBuffer buffer)
		throws RoutingProtocol.RouteProtocolException {
	    // The header needs at least 8 bytes before RequestHeader.read is called; it supplies the
	    // length that readToken checks next.
	    if(buffer.remaining() < RoutingProtocol.REQUEST_HEADER_SIZE)
		throw new BufferUnderflowException();

	    buffer.order(ByteOrder.LITTLE_ENDIAN);
	    requestHeader = new RoutingProtocol.RequestHeader();
	    requestHeader.read(buffer);
	}

	protected void readToken(ByteBuffer buffer)
		throws RoutingProtocol.RouteProtocolException {
	    // Must run after readHeader, since the declared length comes from requestHeader; for
	    // example a header declaring 100 with only 60 bytes remaining throws underflow instead of
	    // reading a short token.
	    if(buffer.remaining() < requestHeader.length())
		throw new BufferUnderflowException();

	    buffer.order(ByteOrder.LITTLE_ENDIAN);
	    requestToken = new RoutingProtocol.RequestToken();
	    requestToken.read(requestHeader.length(), buffer);
	}

	public RoutingProtocol.RequestToken getToken() {
	    return requestToken;
	}
    }

    /**
     * Decodes the token read by ReadRoutingTokenOp using the configured sender certificates and
     * recipient keys, checks it against the gateway, and completes with 0 only when both steps
     * succeed.
     */
    protected class ValidateRoutingTokenOp extends AsyncOp implements Runnable {
	private final ReadRoutingTokenOp readTokenOp;
	private RoutingToken token = null;

	public ValidateRoutingTokenOp(ReadRoutingTokenOp readTokenOp) {
	    this.readTokenOp = readTokenOp;
	}

	@Override
	public void start() {
	    // Runs the decode and admission check on the service executor rather than on the thread
	    // that finished the read.
	    executor().execute(this);
	}

	public void run() {
	    RoutingProtocol.RequestToken requestToken = readTokenOp.getToken();
	    X509Certificate[] senders = null;
	    try {
		token = new RoutingToken();
		// Decoding returns the certificates of the signers, which admission then uses together
		// with the decoded token.
		senders = token.decode(requestToken.token(),
				       senderSigningCerts,
				       receiverDecryptionKeys);
	    } catch(RoutingTokenException rte) {
		log.log(Level.WARNING,
			"Failed to decode token: {0}",
			rte.toString());
		complete(-1);
		return;
	    }

	    // A decode that returns no signers completes with -8, kept apart from the -1 used for
	    // decode and admission failures; onRoutingTokenValidateComplete maps every non-zero status
	    // to INVALID_TOKEN.
	    if(token == null || senders == null) {
		log.log(Level.WARNING,
			"Cannot validate token with {0} and {1}",
			new Object[]{token, senders});
		complete(-8);
		return;
	    }

	    // The digest is taken before admission so both the success path and the failure logging
	    // can use it.
	    String tokenDigest = requestToken.getTokenDigest();

	    try {
		validateToken(token, senders);
		log.log(Level.FINE, "Validated token {0}", token);

		// Pass the token id down the input pipeline.
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("TOKEN", tokenDigest);
		// Success passes the digest as TOKEN in the channel input's additional info, so later
		// stages can identify the token used for this connection.
		readTokenOp.getChannel().input().setAdditionalInfo( info );
		complete(0);
	    } catch( RoutingTokenGatewayException rtge ) {
		log.log(Level.WARNING, "Failed to validate token: {0}", rtge.toString());

		// After a failed admission, a mapping already present for this digest means the token was
		// used for an earlier connection; it only adds a log entry, and the status stays -1.
		Date timeSupplied = TokenMapping.getInstance().getMapping( tokenDigest );
		if ( timeSupplied != null ) {
		    log.log( Level.WARNING, "The token {0} was used for another connection at {1}", new Object[]{tokenDigest, timeSupplied});
		}

		complete(-1);
	    }
	}

	@Override
	public Executor executor() {
	    return AsyncRouterChannelService.this.executor();
	}

	@Override
	public void cancel() {
	    // Cancelling completes with -2, which onProtocolResponseComplete treats like any other
	    // failure and closes the channel.
	    complete(-2);
	}

	public RoutingToken getToken() {
	    return token;
	}

	public ReadRoutingTokenOp getReadTokenOp() {
	    return readTokenOp;
	}

	public AsyncChannel getChannel() {
	    return readTokenOp.getChannel();
	}
    }

    /**
     * Writes a fixed 8-byte routing response carrying one status to the channel output, then runs
     * the caller's completion.
     */
    protected class RoutingTokenResponseOp extends AsyncWriteOp {
	private final AsyncWritableByteChannel channel;
	private final RoutingProtocol.Status protocolStatus;

	RoutingTokenResponseOp(AsyncWritableByteChannel channel, RoutingProtocol.Status status, Runnable completion) {
	    // The 8-byte buffer is the whole response, so Response.write must fit within it.
	    super(completion, ByteBuffer.allocate(RoutingProtocol.RESPONSE_SIZE));
	    this.channel = channel;
	    this.protocolStatus = status;
	}

	public void start() {
	    RoutingProtocol.Response response =
		new RoutingProtocol.Response(this.protocolStatus);

	    // The write op captures buffer() now but is started only after the buffer has been filled
	    // below.
	    AsyncOp writeOp =
		channel.write(new Runnable() {
		    public void run() { onWriteResponseComplete(); }
		}, buffer());

	    buffer().order(ByteOrder.LITTLE_ENDIAN);
	    try {
		// Filling a duplicate leaves buffer() at position 0 with limit 8, so the write sends all 8
		// bytes instead of the empty remainder left after a put.
		ByteBuffer dupe = buffer().duplicate().order(ByteOrder.LITTLE_ENDIAN);
		response.write(dupe);
		writeOp.start();
	    } catch( RoutingProtocol.RouteProtocolException e )  {
		log.log(Level.WARNING, "{0}", e.toString());
		// When encoding fails, the write is never started and the op completes with -1 directly.
		complete(-1);
	    }
	}

	private synchronized void onWriteResponseComplete() {
	    // Completes with the current status, so a cancel that arrives before the write finishes is
	    // passed on as -2.
	    complete(status());
	}

	@Override
	public void cancel() {
	    // Only records -2; the op still completes through the write callback.
	    status(-2);
	}

	public Executor executor() {
	    return AsyncRouterChannelService.this.executor();
	}
    }

    private static final Logger log =
	    Logger.getLogger( AsyncRouterChannelService.class.getName() );

    /**
     * Initial issue tolerance for the gateway; the issueTolerance configuration element replaces
     * it.
     */
    private static final int TOKEN_ISSUE_TOLERANCE = 15;
    /**
     * Defaults for the token read op, replaced by the timeout and maxTokenSize configuration
     * elements.
     */
    private static final long DEFAULT_TOKENREAD_TIMEOUT = 30000L;
    private static final int DEFAULT_TOKENREAD_BUFFERSIZE = 8192;

    /**
     * Holds the admission rules: the issue tolerance plus the permitted routes for each sender
     * subject, all added in initialize.
     */
    private final RoutingTokenGateway gateway =
	    new RoutingTokenGateway( TOKEN_ISSUE_TOLERANCE );

    /**
     * These three fields stay null until initialize succeeds; the read and validate ops rely on
     * all of them.
     */
    private KeyStore.PrivateKeyEntry[]     receiverDecryptionKeys;
    private X509Certificate[]              senderSigningCerts;
    private AsyncDispatcher                dispatcher;

    private long tokenReadTimeout = DEFAULT_TOKENREAD_TIMEOUT;
    private int tokenReadBufferSize = DEFAULT_TOKENREAD_BUFFERSIZE;
    
    // Only support a single listener at a time.
    protected AsyncConcurrentSubChannelService.ListenOp listener = null;

    public AsyncRouterChannelService( Runnable completion ) {
	super(completion);
    }

    /**
     * Throws when the gateway refuses admission; ValidateRoutingTokenOp turns that into status -1.
     */
    public void validateToken( RoutingToken token, X509Certificate[] senders )
	    throws RoutingTokenGatewayException {
	gateway.checkAdmission( token, senders );
    }

    @Override
    protected synchronized boolean startListener(AsyncConcurrentSubChannelService.ListenOp listener) {
	// A second listener is refused while one is held, so every validated channel goes to a single
	// listener.
	if(this.listener != null) return false;

	log.log(Level.FINEST, "Started listening on binding {0}", listener.binding());

	this.listener = listener;
	return true;
    }

    @Override
    protected synchronized boolean cancelListener(AsyncConcurrentSubChannelService.ListenOp listener) {
	// Clears whatever listener is held; returns false only when none is held.
	if(this.listener == null) return false;
	this.listener = null;
	return true;
    }
    
    @Override
    protected boolean subChannelAccepted(AsyncChannel ac) {
	// Each accepted sub-channel starts its own read op; validation and the reply follow from its
	// completion, and the method always reports acceptance.
	final ReadRoutingTokenOp readTokenOp = new ReadRoutingTokenOp(ac);
	readTokenOp.completion(new Runnable() {
	    public void run() { onRoutingTokenReadComplete(readTokenOp); }
	});

	readTokenOp.start();
	return true;
    }

    protected void onRoutingTokenReadComplete(ReadRoutingTokenOp op) {
	log.log(Level.FINEST,
		"Token read complete for {0} : status {1}",
		new Object[]{op.getChannel(), op.status()});

	// A failed read still gets an ERROR reply, and the channel is closed only from that reply's
	// completion.
	if(op.status() < 0) {
	    log.log(Level.WARNING, "Failed to read routing token from {0}", op.getChannel());
	    final ReadRoutingTokenOp readTokenOp = op;
	    sendProtocolResponse(op.getChannel(),
				 RoutingProtocol.Status.ERROR, new Runnable() {
		public void run() {
		    log.log(Level.FINE, "Closing channel from failed read {0}", readTokenOp.getChannel());
		    closeChannel(readTokenOp.getChannel());
		}
	    });
	    return;
	}

	// A successful read is chained straight into validation, and the validate op keeps the read op
	// so it can reach the token and channel.
	final ValidateRoutingTokenOp validateTokenOp = new ValidateRoutingTokenOp(op);
	validateTokenOp.completion(new Runnable() {
	    public void run() { onRoutingTokenValidateComplete(validateTokenOp); }
	});

	validateTokenOp.start();
    }

    protected void onRoutingTokenValidateComplete(ValidateRoutingTokenOp op) {
	log.log(Level.FINEST,
		"Token validation complete for {0} : status {1}",
		new Object[]{op.getChannel(), op.status()});

	// Only status 0 yields CONNECTED; -1, -2 and -8 all yield INVALID_TOKEN.
	RoutingProtocol.Status rpStatus =
	    op.status() == 0 ?
	    RoutingProtocol.Status.CONNECTED :
	    RoutingProtocol.Status.INVALID_TOKEN;

	final ValidateRoutingTokenOp validateTokenOp = op;
	sendProtocolResponse(op.getChannel(), rpStatus, new Runnable() {
	    public void run() { onProtocolResponseComplete(validateTokenOp); }
	});
    }

    protected void sendProtocolResponse(AsyncChannel channel,
					RoutingProtocol.Status status,
					Runnable completion) {
	// Writes to the channel's output side; the completion runs once the response op completes,
	// whatever its status.
	new RoutingTokenResponseOp(channel.output(), status, completion).start();
    }

    private void onProtocolResponseComplete(ValidateRoutingTokenOp op) {
	log.log(Level.FINEST,
		"Routing protocol complete for {0} : status {1}",
		new Object[]{op.getChannel(), op.status()});
	// Checks the validation status rather than the write status, so a rejected token is closed
	// here after its INVALID_TOKEN reply has been sent.
	if(op.status() != 0 || op.getToken() == null) {
	    log.log(Level.WARNING,
		    "Invalid token {0} for connection {1}",
		    new Object[]{op.getToken(), op.getChannel()});
	    closeChannel(op.getChannel());
	    return;
	}

	// A valid token with no listener registered at this point still leads to a closed channel.
	AsyncConcurrentSubChannelService.ListenOp listener = this.listener;
	if(listener == null) { // Nobody there. Bad luck. Close channel.
	    log.log(Level.WARNING, "No listener to accept {0}", op.getChannel());
	    closeChannel(op.getChannel());
	    return;
	}

	// Create channel properties and pass pending channel along.
	Vector<String[]> properties = new Vector<String[]>();
	// Properties are filled before pendingAccepted so the listener receives the connector address
	// together with the channel.
	onRoutingComplete(op, properties);
	listener.pendingAccepted(op.getChannel(), properties);
    }

    /**
     * Adds the route decoded from the token as connector.address; an overriding method can add
     * more entries to the same list.
     */
    protected void onRoutingComplete(ValidateRoutingTokenOp op, Vector<String[]> properties) {
	log.log(Level.FINEST,
		"Adding route {0} to {1}",
		new Object[]{op.getToken().getRoute(), op.getChannel()});
	// Routing token resolved address of subsequent channels.
	properties.add(new String[]{"connector.address", op.getToken().getRoute()});
    }

    protected void closeChannel( AsyncChannel channel ) {
	try {
	    // Close failures are only logged, so callers carry on as if the channel were closed.
	    channel.close();
	    log.log(Level.FINE, "Closed channel {0}", channel);
	} catch( IOException ioe ) {
	    log.log(Level.WARNING, "Failed to close channel {0} : {1}", new Object[]{channel, ioe});
	}
    }

    public AsyncListenOp listen(Runnable completion, String binding) {
	// Only builds the listen op; registration happens through startListener.
	return new AsyncConcurrentSubChannelService.ListenOp(completion, binding);
    }

    @Override
    public void initialize( org.w3c.dom.Element element,
			    Map<String,Object> idMap )
	    throws XMLConfigurationException
    {
	// Reads the dispatcher, limits, keystore, sender certificates, recipient keys and permitted
	// routes in that order, and throws XMLConfigurationException at the first missing or invalid
	// item.
	super.initialize( element, idMap );

	final String KEYSTORE_TYPE = "JKS";

	final String TAG_TIMEOUT = "timeout";
	final String TAG_ISSUETOLERANCE = "issueTolerance";
	final String TAG_KEYSTORE = "keystore";
	final String ATTR_FILE = "file";
	final String ATTR_PASSWORD = "password";
	final String TAG_SIGNATURE = "signature";
	final String TAG_RECIPIENT = "recipient";
	final String TAG_PERMITTEDROUTE = "permittedRoute";
	final String ATTR_SUBJECT = "subject";
	final String TAG_ROUTE = "route";
	final String ATTR_ENTRY = "entry";
	final String TAG_MAXTOKENSIZE = "maxTokenSize";

	// The dispatcher is taken from the shared id map under _dispatcher rather than from this
	// element.
	dispatcher = (AsyncDispatcher)idMap.get("_dispatcher");
	if( dispatcher == null ) {
	    throw new XMLConfigurationException(
		"Internal error: Can't find dispatcher. What have you done?",
		element );
	}

	String timeout = XMLConfigurationUtils.getUniqueElementText(
	    element, TAG_TIMEOUT );

	if ( timeout != null ) {
	    try {
		// Stored unchecked and passed to every later ReadRoutingTokenOp as its timeout.
		tokenReadTimeout = Long.parseLong(timeout);
	    } catch( NumberFormatException e ) {
		log.log(Level.INFO, "Parse failure, timeout: {0}", timeout);
		throw new XMLConfigurationException(
		    "Invalid timeout value: " +
			    timeout, element );
	    }
	}

	String maxTokenSize = XMLConfigurationUtils.getUniqueElementText(
	    element, TAG_MAXTOKENSIZE );

	if ( maxTokenSize != null ) {
	    try {
		// Becomes the read buffer size, so a header plus token larger than this cannot be read.
		tokenReadBufferSize = Integer.parseInt(maxTokenSize);
	    } catch ( NumberFormatException nfe ) {
		log.log(Level.INFO, "Invalid maxTokenSize value: {0}", maxTokenSize );
		throw new XMLConfigurationException(
		    "Invalid maxTokenSize value: " +
			    maxTokenSize, element );
	    }
	}

	String issueTolerance = XMLConfigurationUtils.getUniqueElementText(
		element, TAG_ISSUETOLERANCE );

	if(issueTolerance != null) {
	    try {
		int t = Integer.parseInt(issueTolerance);
		// Replaces the tolerance the gateway was constructed with.
		gateway.setIssueTolerance(t);
	    } catch( NumberFormatException e ) {
		log.log(Level.INFO, "Parse failure, tolerance: {0}", issueTolerance);
		throw new XMLConfigurationException(
		    "Invalid tolerance value: " +
			    issueTolerance, element );
	    }
	}

	Element keyStore = XMLConfigurationUtils.getUniqueElement(
	    element, TAG_KEYSTORE );

	if ( keyStore == null ) {
	    throw new XMLConfigurationException(
		"Missing keystore element", element );
	}

	// The file attribute is required here even though the keystore itself is opened by
	// KeyStoreFactory from the same element.
	String keyStoreFile = keyStore.getAttribute(ATTR_FILE);
	if ( keyStoreFile.equals("") ) {
	    throw new XMLConfigurationException(
		"Keystore has missing file attribute", keyStore );
	}

	// The keystore password from the factory is reused later to open private key entries when no
	// recipient elements are given.
	KeyStoreFactory jksFactory = new KeyStoreFactory(keyStore, idMap);
	KeyStore keystore = jksFactory.initializeKeyStore();
	char[] keystorePass = jksFactory.getKeyStorePass();


	// Construct the sender verification certificate list.

	NodeList signatures =
		keyStore.getElementsByTagName(TAG_SIGNATURE);
	ArrayList<X509Certificate> x509s =
		new ArrayList<X509Certificate>();

	// With no signature children, every trusted certificate entry in the keystore becomes a sender
	// certificate; key entries are skipped.
	if ( signatures.getLength() == 0 ) {
	    // If no <signature> elements are specified, then by default all of
	    // the certificates in the keystore are enumerated.

	    Enumeration<String> aliases;
	    try {
		aliases = keystore.aliases();
	    } catch ( KeyStoreException kse ) {
		log.log(Level.WARNING, "Failed to get keystore aliases : {0}", kse);
		throw new XMLConfigurationException(
		    "Failed to obtain keystore alias list for signatures:\n" + kse,
		    keyStore );
	    }
	    
	    while ( aliases.hasMoreElements() ) {
		String alias = aliases.nextElement();
		try {
		    if ( keystore.isCertificateEntry(alias) ) {
			// Trusted certificate entries are read with null protection since they carry no
			// password.
			KeyStore.Entry entry = keystore.getEntry(alias, null);
			KeyStore.TrustedCertificateEntry tce = (KeyStore.TrustedCertificateEntry)entry;
			Certificate cert = tce.getTrustedCertificate();
			X509Certificate x509 = (X509Certificate)cert;
			x509s.add( x509 );
		    }
		} catch ( KeyStoreException kse ) {
		    log.log(Level.WARNING, "Certificate keystore failure: {0}", kse);
		    throw new XMLConfigurationException(
			"Can't load trusted signature certificate: " + alias, keyStore);
		} catch ( NoSuchAlgorithmException nsae ) {
		    log.log(Level.WARNING, "Cannot find algorithm for keystore entry {0} : {1}", new Object[] {alias, nsae});
		    throw new XMLConfigurationException(
			"Can't find algorithm for trusted signature certificate: " + alias, keyStore);
		} catch ( UnrecoverableEntryException uee ) {
		    log.log(Level.WARNING, "Cannot recover corrupt keystore entry {0} : {1}", new Object[] {alias, uee});
		    throw new XMLConfigurationException(
			"Cannot recover corrupt trusted signature certificate: " + alias, keyStore);
		}
	    }
	} else {
	    // If <signature> elements are specified, then they are all expected
	    // to be valid certificate entries.
	    for ( int i = 0; i < signatures.getLength(); ++i ) {
		// Each named signature entry is loaded directly, and any keystore failure aborts
		// configuration.
		Element signature = (Element)(signatures.item(i));
		String entryName = signature.getAttribute(ATTR_ENTRY);
		if ( entryName.equals("") ) {
		    throw new XMLConfigurationException(
			"Signature elment has missing entry attribute", signature );
		}
		try {
		    KeyStore.Entry entry = keystore.getEntry(entryName, null);
		    KeyStore.TrustedCertificateEntry tce = (KeyStore.TrustedCertificateEntry)entry;
		    Certificate cert = tce.getTrustedCertificate();
		    X509Certificate x509 = (X509Certificate)cert;
		    x509s.add( x509 );
		} catch ( KeyStoreException kse ) {
		    log.log(Level.WARNING, "Keystore failure while loading entry {0} : {1}", new Object[] {entryName, kse});
		    throw new XMLConfigurationException(
			"Failed to load keystore entry for specified signature certificate " + signature, keyStore);
		} catch ( NoSuchAlgorithmException nsae ) {
		    log.log(Level.WARNING, "Cannot find algorithm for signature {0} : {1}", new Object[] {entryName, nsae});
		    throw new XMLConfigurationException(
			"Can't find algorithm for specified trusted signature certificate " + signature, keyStore);
		} catch ( UnrecoverableEntryException uee ) {
		    log.log(Level.WARNING, "Cannot recover corrupt keystore entry {0} : {1}", new Object[] {entryName, uee});
		    throw new XMLConfigurationException(
			"Can't recover corrupt entry for specified trusted signature certificate " + signature, keyStore);
		}
	    }
	}

	// Since the verfication certificate list will automatically be
	// initialized, enumerating the keystore above, if it is empty, we
	// cannot assume it is a missing keystore config.
	if ( x509s.isEmpty() )
	    throw new XMLConfigurationException(
		"No trusted signatures found in keystore. " +
		"Use the \"gateway server add\" command to add a trusted server.",
	    keyStore );
	
	// Sender certificates must be non-empty by this point, whichever way they were gathered.
	senderSigningCerts = x509s.toArray(new X509Certificate[0]);

	// Construct the receiver decryption key list.
	NodeList recipients = keyStore.getElementsByTagName(TAG_RECIPIENT);
	ArrayList<KeyStore.PrivateKeyEntry> pkes =
		new ArrayList<KeyStore.PrivateKeyEntry>();

	// With no recipient children, every key entry readable with the keystore password is
	// collected, and entries that fail to load are only logged.
	if ( recipients.getLength() == 0 ) {
	    // If no <recipient> elements are specified, then by default all of
	    // the key entries in the keystore are enumerated.

	    Enumeration<String> aliases;
	    try {
		aliases = keystore.aliases();
	    } catch (KeyStoreException e) {
		log.log(Level.INFO, "Alias failure: {0}", e.toString());
		 throw new XMLConfigurationException(
		     "Failed to obtain keystore alias list for recipients:\n"
			     + e, keyStore);
	    }

	    while(aliases.hasMoreElements()) {
		String alias = aliases.nextElement();
		try {
		    if(keystore.isKeyEntry(alias)) {
			// Uses the keystore password, so a key entry protected by a different password lands
			// in the catches below and is skipped.
			KeyStore.Entry entry =
				keystore.getEntry(alias,
				new KeyStore.PasswordProtection(keystorePass));
			KeyStore.PrivateKeyEntry pke =
				(KeyStore.PrivateKeyEntry)entry;
			pkes.add(pke);
		    }
		} catch(KeyStoreException e) {
		    log.log(Level.CONFIG, "Load keystore failed for recipient private key {0} : {1}", new Object[] {alias, e.toString()});
		} catch (NoSuchAlgorithmException e) {
		    log.log(Level.CONFIG, "No such algorithm for recipient private key {0} : {1}", new Object[] {alias, e.toString()});
		} catch (UnrecoverableEntryException e) {
		    log.log(Level.CONFIG, "Cannot recover corrupt entry for recipient private key {0} : {1}", new Object[] {alias, e.toString()});
		}
	    }
	} else {
	    // If <recipient> elements are specified, then they are all expected
	    // to be valid key entries.
	    for ( int i = 0; i < recipients.getLength(); ++i ) {
		Element recipient = (Element)(recipients.item(i));
		String entryName = recipient.getAttribute(ATTR_ENTRY);
		if ( entryName.equals("") ) {
		    throw new XMLConfigurationException(
			"Recipient elment has missing entry attribute", recipient );
		}		
		// An explicit recipient needs its own password, since the keystore password is not used on
		// this path.
		String entryPassword = recipient.getAttribute(ATTR_PASSWORD);
		if ( entryPassword.equals("") ) {
		    throw new XMLConfigurationException(
			"Recipient elment has missing password attribute", recipient );
		}
		try {
		    KeyStore.Entry entry = keystore.getEntry(entryName, 
			new KeyStore.PasswordProtection(entryPassword.toCharArray()));
		    if ( entry == null ) {
			// A missing entry is sent to the catch below, which also receives a ClassCastException
			// when the entry is not a private key entry.
			throw new Exception();
		    }
		    KeyStore.PrivateKeyEntry pke =
			    (KeyStore.PrivateKeyEntry)entry;
		    pkes.add(pke);
		} catch ( Exception e ) {
		    log.log(Level.INFO, "Key failure: {0}", e.toString());
		    throw new XMLConfigurationException(
			"Failed to load keystore entry for recipient private key '"
				+ entryName + "'", keyStore);
		}
	    }
	}

	// Since the decryption key list will automatically be
	// initialized, enumerating the keystore above, if it is empty, we
	// cannot assume it is a missing keystore config.
	if ( pkes.isEmpty() )
	    throw new XMLConfigurationException(
		"No gateway decryption key found in keystore", keyStore );

	receiverDecryptionKeys = pkes.toArray(new KeyStore.PrivateKeyEntry[0]);

	// Permitted routes are optional; having none only produces a warning.
	boolean bFoundRoute = false;
	
	NodeList permits =
			element.getElementsByTagName(TAG_PERMITTEDROUTE);
	// Searches every descendant of the service element, and each route under a permit is added for
	// that permit's subject.
	for ( int i = 0; i < permits.getLength(); ++i ) {
	    Element permit = (Element)(permits.item(i));
	    String subject = permit.getAttribute(ATTR_SUBJECT);
	    if ( subject.equals("") ) {
		throw new XMLConfigurationException(
			"permittedRoute element has missing subject attribute",
			permit );
	    }
	    String[] routes = XMLConfigurationUtils.getElementTexts(
		permit, TAG_ROUTE );

	    // A permit with no route texts is skipped without error.
	    if ( routes == null )
		continue;

	    for ( String r : routes ) {
		gateway.addPermittedRouteForSenderCertId(
		    subject, r );
		bFoundRoute = true;
	    }
	}
	
	// Without routes the service still starts, and only a warning is logged.
	if ( !bFoundRoute ) {
	    log.log(Level.WARNING,"Route service {0} has no permitted routes",element.getAttribute("id"));
	}
    }

    @Override
    public String toString() {
	// Names the inner service, appends the listener binding when a listener with a binding is
	// held, and ends with the Router marker.
	return subService + (listener != null && listener.binding() != null ? ":" + listener.binding() : "") + " <- Router";
    }
}
