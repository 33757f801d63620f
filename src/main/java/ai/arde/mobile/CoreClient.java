/*
 * Sends authenticated JSON and binary requests to a core service, either through a relay client or
 * over HTTPS pinned to a certificate fingerprint. When a relay profile also names a direct
 * endpoint, a probe of that endpoint's health runs in the background, and a successful probe
 * installs a token-bearing direct client in lan. request, binary and ReadScope.get ask
 * chooseApiRoute whether to use that client, and record a LAN failure before falling back to the
 * primary route. Route state (lanPolicy, activeProbe, lan, closed) is guarded by routeLock, whose
 * notifyAll wakes waiters in chooseApiRoute. A 401 latches authenticatedRejection, after which
 * every call fails fast, and close() tears down probes, scopes, transfers, the relay and open
 * connections.
 */
package ai.arde.mobile;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

final class CoreClient {
	/**
	 * Process-wide flag set by localNetwork; while false, maybeProbe starts nothing and
	 * chooseApiRoute returns -1, so all traffic takes the primary route.
	 */
	private static volatile boolean localNetworkAvailable=true;

	private final String baseUrl;
	private final String fingerprint;
	private final String token;
	private final SSLContext ssl;
	private final SSLSocketFactory readSockets;
	private final RelayClient relay;
	private final ResponseCoding coding;
	private final ConnectProfile relayProfile;
	private final int connectTimeout;
	private final int readTimeout;
	/**
	 * Connections opened by open() and not yet finished; close() disconnects whatever remains
	 * here, which aborts requests running on other threads.
	 */
	private final Set<HttpsURLConnection> active=ConcurrentHashMap.newKeySet();
	private final Object routeLock=new Object();
	private final Set<ReadScope> readScopes=ConcurrentHashMap.newKeySet();
	/**
	 * Direct clients handed out by openLanUpdate and not yet returned through finishLanUpdate, so
	 * close() can close them too.
	 */
	private final Set<CoreClient> updateTransfers=ConcurrentHashMap.newKeySet();
	/**
	 * Set only by the relay constructor when a direct endpoint exists and directRoutes is true;
	 * when it is null, lanPath is always false and no LAN route is ever chosen.
	 */
	private DirectRoutePolicy lanPolicy;
	private ScheduledThreadPoolExecutor probes;
	/**
	 * Installed by probeLan only while it is still null, and never cleared except by closing it in
	 * close().
	 */
	private volatile CoreClient lan;
	/**
	 * The probe currently in flight; networkChanged and close() close it, which cuts its health
	 * check short.
	 */
	private volatile CoreClient activeProbe;
	/**
	 * Overall budget handed to SocketDeadline for direct JSON requests, in addition to the
	 * per-socket connect and read timeouts.
	 */
	private long requestDeadlineMs=45_000;
	/**
	 * Latched by rejectIfAuthenticated on a 401; from then on available() throws a new HttpFailure
	 * with the same status and code.
	 */
	private volatile HttpFailure authenticatedRejection;
	/**
	 * Cleared when the relay answers checked-text with 404 route_unavailable, after which
	 * useCheckedText always returns false.
	 */
	private volatile boolean checkedTextSupported=true;
	private volatile boolean closed;

	CoreClient(ConnectProfile profile, String token) {
		this(profile, token, true);
	}

	private CoreClient(ConnectProfile profile, String token, boolean directRoutes) {
		this(profile, token, directRoutes, new ResponseCoding());
	}

	/**
	 * Relay mode: fingerprint, ssl and readSockets stay null, and requestPrimary, binaryPrimary
	 * and downloadAndroidApk branch to the relay before they reach open().
	 */
	private CoreClient(ConnectProfile profile, String token, boolean directRoutes, ResponseCoding coding) {
		connectTimeout=8_000;
		readTimeout=12_000;
		baseUrl=profile.relayUrl;
		fingerprint=null;
		this.token=token;
		ssl=null;
		readSockets=null;
		this.coding=coding;
		relay=new RelayClient(profile, coding);
		relayProfile=profile;
		// Scope copies pass directRoutes=false, and profiles without a direct endpoint stop here,
		// so neither gets a policy or a probe executor.
		if(!directRoutes||profile.direct==null) return;
		lanPolicy=new DirectRoutePolicy();
		probes=new ScheduledThreadPoolExecutor(2, r -> {
			Thread thread=new Thread(r, "arde-lan-probe");
			thread.setDaemon(true);
			return thread;
		});
		// Cancelled killer tasks leave the queue at once instead of waiting out their 1500 ms
		// delay.
		probes.setRemoveOnCancelPolicy(true);
		// Starts the first probe immediately, so a LAN route may be ready before the first
		// request.
		maybeProbe();
	}

	/**
	 * Copies a direct client's endpoint, pin and socket factories without repeating TLS setup;
	 * ReadScope uses it so a scope owns connections it can close without closing the shared lan
	 * client.
	 */
	private CoreClient(CoreClient source) {
		connectTimeout=source.connectTimeout;
		readTimeout=source.readTimeout;
		relay=null;
		relayProfile=null;
		coding=null;
		baseUrl=source.baseUrl;
		fingerprint=source.fingerprint;
		token=source.token;
		ssl=source.ssl;
		readSockets=source.readSockets;
	}

	CoreClient(String baseUrl, String fingerprint, String token) throws Exception {
		this(baseUrl, fingerprint, token, null, 8_000, 12_000);
	}

	/**
	 * The 1 s connect timeout makes an unreachable LAN address fail quickly, and passing address
	 * makes the trust check require a matching IP SAN.
	 */
	private CoreClient(DirectEndpoint endpoint, String token) throws Exception {
		this(endpoint.baseUrl, endpoint.certSha256, token, endpoint.address, 1_000, 12_000);
	}

	/**
	 * Builds a TLS context whose only trust manager is the pin; readSockets caches one factory,
	 * which open() uses for GET requests.
	 */
	private CoreClient(String baseUrl, String fingerprint, String token, String address, int connectTimeout, int readTimeout) throws Exception {
		this.connectTimeout=connectTimeout;
		this.readTimeout=readTimeout;
		relay=null;
		relayProfile=null;
		this.baseUrl=ProtocolRules.endpoint(baseUrl);
		this.fingerprint=ProtocolRules.fingerprint(fingerprint);
		this.token=token;
		ssl=SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[]{pinnedTrust(this.fingerprint, address)}, null);
		readSockets=ssl.getSocketFactory();
		coding=null;
	}

	/**
	 * Only chain[0] is examined: it must be within its validity period, must carry address as an
	 * IP SAN when address is given, and the SHA-256 of its DER encoding, written as lowercase hex,
	 * must equal expected byte for byte.
	 */
	private static X509TrustManager pinnedTrust(String expected, String address) {
		return new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				throw new CertificateException("Client certificate authentication is unsupported");
			}
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				if(chain==null||chain.length==0) throw new CertificateException("Missing server certificate");
				chain[0].checkValidity();
				if(address!=null) DirectEndpoint.requireIpSan(chain[0], address);
				try{
					byte[] digest=MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
					StringBuilder builder=new StringBuilder();
					// Masking with 0xff makes a byte of -1 format as "ff" rather than a
					// sign-extended value, which gives 64 lowercase hex characters.
					for(byte value:digest) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
					if(!MessageDigest.isEqual(builder.toString().getBytes(StandardCharsets.US_ASCII), expected.getBytes(StandardCharsets.US_ASCII)))
						throw new CertificateException("Certificate fingerprint mismatch");
				}catch(CertificateException failure){
					throw failure;
				}catch(Exception failure){
					throw new CertificateException(failure);
				}
			}
			public X509Certificate[] getAcceptedIssuers(){return new X509Certificate[0];}
		};
	}

	/**
	 * Registering under routeLock means a concurrent close() either finds the scope in readScopes
	 * or the scope is created already closed, in which case its first get throws.
	 */
	ReadScope readScope() {
		synchronized(routeLock){
			ReadScope scope=new ReadScope();
			if(closed) scope.close();
			else readScopes.add(scope);
			return scope;
		}
	}

	/**
	 * Groups reads so they can be cancelled together: it creates its own primary and direct
	 * clients on first use, and closing the scope closes only those, leaving the parent usable.
	 */
	final class ReadScope implements AutoCloseable {
		private CoreClient primaryTransfer, directTransfer;
		private boolean cancelled;

		/**
		 * Throws after cancellation, then applies the parent's closed, interrupt and 401-latch
		 * checks.
		 */
		private synchronized void check() throws Exception {
			if(cancelled) throw new InterruptedIOException("Read cancelled");
			available();
		}

		private synchronized CoreClient openRead(boolean direct) throws Exception {
			check();
			if(direct){
				CoreClient current=lan;
				// Copies the probed lan client when one exists; otherwise it builds a fresh direct
				// client from the profile.
				if(directTransfer==null) directTransfer=current!=null?new CoreClient(current):new CoreClient(relayProfile.direct, token);
				return directTransfer;
			}
			if(primaryTransfer==null){
				// Dedicated primary client for this scope; relay copies skip LAN probing.
				primaryTransfer=relayProfile!=null?new CoreClient(relayProfile, token, false, coding):new CoreClient(CoreClient.this);
			}
			return primaryTransfer;
		}

		/**
		 * Tries the direct copy first when a route is chosen and lan exists, then the primary
		 * copy. The check() after each response discards results that arrive after a cancel.
		 */
		Response get(String path) throws Exception {
			ProtocolRules.apiPath(path);
			check();
			maybeProbe();
			long route=chooseApiRoute(path);
			if(route>=0&&lan!=null){
				CoreClient transfer=openRead(true);
				try{Response response=transfer.get(path); check(); return response;}
				catch(Exception e){
					// Any Authenticated failure is rethrown here, so an HTTP error from the LAN
					// never falls back; only transport errors reach the failed() record.
					rejectIfAuthenticated(e);
					check();
					lanPolicy.failed(route, now());
				}
			}
			CoreClient transfer=openRead(false);
			try{Response response=transfer.get(path); check(); return response;}
			catch(Exception e){rejectIfAuthenticated(e); throw e;}
		}

		@Override
		public synchronized void close() {
			cancelled=true;
			if(directTransfer!=null) directTransfer.close();
			if(primaryTransfer!=null) primaryTransfer.close();
			readScopes.remove(this);
		}
	}

	/**
	 * True only for relay clients still believed to support checked text, and only when the thread
	 * path would not go direct. chooseApiRoute may block up to 250 ms first.
	 */
	boolean useCheckedText(String threadId) throws Exception {
		if(relay==null||!checkedTextSupported) return false;
		available();
		maybeProbe();
		return chooseApiRoute("/v1/threads/"+threadId)<0;
	}

	/**
	 * binding must be JSON array text, because new JSONArray throws otherwise. This request always
	 * goes to the primary route, never the LAN.
	 */
	Response sendCheckedText(String threadId, String text, String binding, String actionKey) throws Exception {
		available();
		JSONObject body=new JSONObject().put("text", text).put("binding", new JSONArray(binding));
		try{
			Response response=requestPrimary("POST", "/v1/threads/"+threadId+"/checked-text", body, actionKey);
			alive();
			return response;
		}catch(HttpFailure failure){
			// Marks checked text unsupported for this client's lifetime and signals the caller
			// with a distinct exception type.
			if(failure.status==404&&"route_unavailable".equals(failure.code)){
				checkedTextSupported=false;
				throw new CheckedTextUnavailable();
			}
			rejectIfAuthenticated(failure);
			throw failure;
		}
	}

	/**
	 * Direct clients, and paths routed to the LAN, read the thread itself. Relay clients ask
	 * .../send-check[/actionKey] and fall back to the plain thread read when the relay reports
	 * route_unavailable.
	 */
	Response sendCheck(String threadId, String actionKey) throws Exception {
		String path="/v1/threads/"+threadId;
		if(relay==null) return get(path);
		available();
		maybeProbe();
		if(chooseApiRoute(path)>=0) return get(path);
		try{
			Response response=requestPrimary("GET", path+"/send-check"+(actionKey==null?"":"/"+actionKey), null, null);
			alive();
			return response;
		}catch(HttpFailure failure){
			if(failure.status==404&&"route_unavailable".equals(failure.code)) return get(path);
			rejectIfAuthenticated(failure);
			throw failure;
		}
	}

	Response get(String path) throws Exception {return request("GET", path, null, null);}

	/**
	 * Route state is torn down under the lock, and notifyAll releases callers waiting in
	 * chooseApiRoute. Scopes, transfers, the relay and raw connections are closed afterwards,
	 * outside the lock.
	 */
	void close() {
		synchronized(routeLock){
			closed=true;
			if(lanPolicy!=null) lanPolicy.close();
			routeLock.notifyAll();
			if(probes!=null) probes.shutdownNow();
			if(activeProbe!=null) activeProbe.close();
			if(lan!=null) lan.close();
		}
		for(ReadScope scope:readScopes) scope.close();
		readScopes.clear();
		for(CoreClient transfer:updateTransfers) transfer.close();
		updateTransfers.clear();
		if(relay!=null) relay.close();
		for(HttpsURLConnection connection:active) connection.disconnect();
		active.clear();
	}

	/**
	 * Checks only closed and interrupt; available() adds the 401 latch.
	 */
	private void alive() throws Exception {
		if(closed) throw new IllegalStateException("Connection closed");
		if(Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Request cancelled");
	}

	private void available() throws Exception {
		alive();
		if(authenticatedRejection!=null) throw new HttpFailure(authenticatedRejection.status, authenticatedRejection.code);
	}

	private static long now(){return SystemClock.elapsedRealtime();}
	/**
	 * For example, "/v1/threads/7" may go direct, but "/v1/events", "/v1/events/x" and "/pair"
	 * never do.
	 */
	private boolean lanPath(String path) {
		return lanPolicy!=null&&path.startsWith("/v1/")&&!"/v1/events".equals(path)&&!path.startsWith("/v1/events/");
	}

	/**
	 * Any Authenticated failure is rethrown so callers skip their fallback, but only status 401 is
	 * latched.
	 */
	private void rejectIfAuthenticated(Exception failure) throws Exception {
		if(failure instanceof RequestFailure.Authenticated authenticated){
			if(authenticated.status==401) authenticatedRejection=new HttpFailure(authenticated.status, authenticated.code);
			throw failure;
		}
	}

	static void localNetwork(boolean available){localNetworkAvailable=available;}

	/**
	 * Closing the running probe makes its health() throw, so probeLan reports that generation as
	 * failed; then a new probe is requested.
	 */
	void networkChanged() {
		if(lanPolicy==null||closed) return;
		synchronized(routeLock){
			lanPolicy.networkChanged();
			if(activeProbe!=null) activeProbe.close();
			routeLock.notifyAll();
		}
		maybeProbe();
	}

	/**
	 * A negative generation means the policy declines to start a probe. If the executor rejects
	 * the task after shutdownNow, the generation is finished as failed so no waiter expects it.
	 */
	private void maybeProbe() {
		if(lanPolicy==null||closed||!localNetworkAvailable||authenticatedRejection!=null) return;
		long generation=lanPolicy.beginProbe(now());
		if(generation<0) return;
		try{
			probes.execute(() -> probeLan(generation));
		}catch(RejectedExecutionException ignored){
			lanPolicy.finishProbe(generation, false, now());
		}
	}

	/**
	 * Waits at most 250 ms, in total across wake-ups, while the policy says a pending probe is
	 * worth waiting for; a probe's notifyAll ends the wait early. Returns a route id of 0 or more
	 * to go direct, or a negative value for primary.
	 */
	private long chooseApiRoute(String path) throws InterruptedException {
		if(!lanPath(path)||!localNetworkAvailable) return -1;
		synchronized(routeLock){
			long deadline=now()+250;
			while(lanPolicy.worthWaiting()){
				long wait=deadline-now();
				if(wait<=0) break;
				routeLock.wait(wait);
			}
			return lanPolicy.chooseDirect(now());
		}
	}

	/**
	 * Each path through this method calls finishProbe exactly once and closes the probe client;
	 * the token-bearing client is either installed or closed.
	 */
	private void probeLan(long generation) {
		AtomicBoolean timedOut=new AtomicBoolean();
		long started=now();
		CoreClient probe=null;
		boolean ready=false;
		ScheduledFuture<?> killer=null;
		CoreClient next=null;
		try{
			probe=new CoreClient(relayProfile.direct, null);
			boolean stopped;
			// Registering under the lock means close() either sees activeProbe and closes it, or
			// this thread sees closed.
			synchronized(routeLock){
				stopped=closed;
				if(!stopped) activeProbe=probe;
			}
			if(stopped){
				synchronized(routeLock){
					if(activeProbe==probe) activeProbe=null;
					lanPolicy.finishProbe(generation, false, now());
					routeLock.notifyAll();
				}
				probe.close();
				return;
			}
			CoreClient timedOutProbe=probe;
			// After 1500 ms the killer closes the probe, which disconnects its connection so
			// health() fails; timedOut records why.
			killer=probes.schedule(() -> {timedOut.set(true); timedOutProbe.close();}, 1500, TimeUnit.MILLISECONDS);
			// The elapsed-time check rejects a slow success even if the killer has not fired yet.
			ready=probe.health()&&!timedOut.get()&&now()-started<1500;
			if(ready) next=new CoreClient(relayProfile.direct, token);
		}catch(Exception ignored){
			if(killer!=null) killer.cancel(false);
			synchronized(routeLock){
				if(activeProbe==probe) activeProbe=null;
				lanPolicy.finishProbe(generation, false, now());
				routeLock.notifyAll();
			}
			if(probe!=null) probe.close();
			return;
		}catch(Throwable failure){
			if(killer!=null) killer.cancel(false);
			synchronized(routeLock){
				if(activeProbe==probe) activeProbe=null;
				lanPolicy.finishProbe(generation, ready&&!timedOut.get()&&!closed, now());
				routeLock.notifyAll();
			}
			if(probe!=null) probe.close();
			throw failure;
		}
		if(killer!=null) killer.cancel(false);
		CoreClient discard=null;
		synchronized(routeLock){
			if(activeProbe==probe) activeProbe=null;
			// Installs next only when finishProbe accepts this generation's success and no lan
			// exists yet; otherwise next is closed after the lock is released.
			if(lanPolicy.finishProbe(generation, ready&&!timedOut.get()&&!closed, now())&&next!=null&&lan==null) lan=next;
			else discard=next;
			routeLock.notifyAll();
		}
		probe.close();
		if(discard!=null) discard.close();
	}

	/**
	 * Uses 750 ms connect and read timeouts and needs status 200, a JSON content type, and a body
	 * of at most 8192 bytes whose "ready" is the boolean true; the string "true" fails.
	 */
	private boolean health() throws Exception {
		HttpsURLConnection connection=open("GET", "/health");
		connection.setConnectTimeout(750);
		connection.setReadTimeout(750);
		try{
			if(connection.getResponseCode()!=200) return false;
			String contentType=connection.getContentType();
			if(contentType==null||!contentType.toLowerCase(Locale.ROOT).startsWith("application/json")) return false;
			return Boolean.TRUE.equals(new JSONObject(readBounded(connection.getInputStream(), 8192)).opt("ready"));
		}finally{
			active.remove(connection);
			connection.disconnect();
		}
	}

	Response mutate(String method, String path, JSONObject body, String key) throws Exception {
		// Requires 36 characters of hex digits and hyphens, the shape that actionKey() produces; a
		// null key throws NullPointerException from matches.
		if(!key.matches("[0-9a-fA-F-]{36}")) throw new IllegalArgumentException("Missing action key");
		return request(method, path, body, key);
	}

	Response request(String method, String path, JSONObject body, String key) throws Exception {
		// /pair is exempt from the API path check, and because lanPath rejects it, it always goes
		// to the primary route.
		if(!"/pair".equals(path)) ProtocolRules.apiPath(path);
		available();
		maybeProbe();
		long route=chooseApiRoute(path);
		// Reads the volatile field once, so the null check and the call use the same client.
		CoreClient lan=this.lan;
		if(route>=0&&lan!=null){
			try{Response response=lan.request(method, path, body, key); alive(); return response;}
			catch(Exception failure){
				rejectIfAuthenticated(failure);
				lanPolicy.failed(route, now());
				alive();
				// Only GET requests fall back to the primary route after a LAN failure.
				if(!"GET".equals(method)) throw failure;
				available();
			}
		}
		available();
		try{Response response=requestPrimary(method, path, body, key); alive(); return response;}
		catch(Exception failure){rejectIfAuthenticated(failure); throw failure;}
	}

	/**
	 * Relay results need the exact content type "application/json", with no parameters, and at
	 * most 3,000,000 bytes. A non-2xx status becomes HttpFailure with error.code, or http_error.
	 */
	private Response requestPrimary(String method, String path, JSONObject body, String key) throws Exception {
		if(!"/pair".equals(path)) ProtocolRules.apiPath(path);
		// Relay clients get the Android update manifest from UpdateClient, wrapped with status
		// 200.
		if(relay!=null&&"GET".equals(method)&&"/updates/android".equals(path)){
			return new Response(200, new UpdateClient(relayProfile).manifest());
		}
		if(relay!=null){
			RelayClient.Result result=relay.send(method, path, token, body, key);
			if(result.status==401) throw new HttpFailure(401, "unauthorized");
			if(!"application/json".equals(result.contentType)) throw new IllegalArgumentException("Invalid response type");
			if(result.bytes.length>3_000_000) throw new IllegalArgumentException("Response too large");
			JSONObject json=new JSONObject(new String(result.bytes, StandardCharsets.UTF_8));
			if(result.status<200||result.status>=300) throw new HttpFailure(result.status, json.optJSONObject("error")!=null?json.getJSONObject("error").optString("code", "http_error"):"http_error");
			return new Response(result.status, json);
		}
		HttpsURLConnection connection=open(method, path);
		if(token!=null) connection.setRequestProperty("Authorization", "Bearer "+token);
		if(key!=null) connection.setRequestProperty("Idempotency-Key", key);
		// Any failure inside passes through deadline.failure, which decides the exception thrown;
		// finally always unregisters and disconnects the connection.
		try(SocketDeadline deadline=new SocketDeadline(connection, requestDeadlineMs)){
			try{
				if(body!=null){
					byte[] bytes=body.toString().getBytes(StandardCharsets.UTF_8);
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					connection.setFixedLengthStreamingMode(bytes.length);
					try(OutputStream output=connection.getOutputStream()){output.write(bytes);}
				}
				int status=connection.getResponseCode();
				if(status<200||status>=300) throw directFailure(status, connection);
				JSONObject json=new JSONObject(readBounded(connection.getInputStream(), 3_000_000));
				deadline.check();
				return new Response(status, json);
			}catch(Exception failure){
				throw deadline.failure(failure);
			}
		}finally{
			active.remove(connection);
			connection.disconnect();
		}
	}

	/**
	 * Unlike request, this falls back to the primary route after any non-authenticated LAN
	 * failure, since it only ever issues GET.
	 */
	byte[] binary(String path, int maxBytes) throws Exception {
		ProtocolRules.apiPath(path);
		available();
		maybeProbe();
		long route=chooseApiRoute(path);
		CoreClient lan=this.lan;
		if(route>=0&&lan!=null){
			try{byte[] bytes=lan.binary(path, maxBytes); alive(); return bytes;}
			catch(Exception failure){rejectIfAuthenticated(failure);lanPolicy.failed(route, now()); available();}
		}
		try{byte[] bytes=binaryPrimary(path, maxBytes); alive(); return bytes;}
		catch(Exception failure){rejectIfAuthenticated(failure); throw failure;}
	}

	private byte[] binaryPrimary(String path, int maxBytes) throws Exception {
		ProtocolRules.apiPath(path);
		if(relay!=null){
			RelayClient.Result result=relay.send("GET", path, token, null, null);
			if(result.status==401) throw new HttpFailure(401, "unauthorized");
			if(result.status<200||result.status>=300){
				JSONObject error=new JSONObject(new String(result.bytes, StandardCharsets.UTF_8));
				throw new HttpFailure(result.status, error.optJSONObject("error")!=null?error.getJSONObject("error").optString("code", "http_error"):"http_error");
			}
			// Relay artifacts need this exact type with no parameters, and more than maxBytes
			// bytes are rejected.
			if(!"application/octet-stream".equals(result.contentType)||result.bytes.length>maxBytes)
				throw new IllegalArgumentException("Invalid artifact response");
			return result.bytes;
		}
		HttpsURLConnection connection=open("GET", path);
		connection.setRequestProperty("Authorization", "Bearer "+token);
		connection.setRequestProperty("Accept", "application/octet-stream");
		try{
			int status=connection.getResponseCode();
			if(status<200||status>=300) throw directFailure(status, connection);
			String contentType=connection.getContentType();
			// Direct responses compare only the part before ';', ignoring case, so
			// "Application/Octet-Stream; x=1" passes.
			if(contentType==null||!"application/octet-stream".equals(contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT)))
				throw new IllegalArgumentException("Invalid artifact response type");
			return readBoundedBytes(connection.getInputStream(), maxBytes);
		}finally{
			active.remove(connection);
			connection.disconnect();
		}
	}

	/**
	 * Consults chooseDirect without the 250 ms wait; always false for clients without a policy.
	 */
	boolean lanUpdateReady() throws Exception {
		available();
		maybeProbe();
		return lanPolicy!=null&&lanPolicy.chooseDirect(now())>=0&&lan!=null;
	}

	// Transfers opened here are tracked so that close() also closes them.
	CoreClient openLanUpdate() throws Exception {
		// Holding routeLock keeps close() from running between the readiness check and
		// registration, so close() always sees and closes the transfer.
		synchronized(routeLock){
			if(!lanUpdateReady()) return null;
			CoreClient transfer=new CoreClient(relayProfile.direct, token);
			updateTransfers.add(transfer);
			return transfer;
		}
	}

	/**
	 * Unregisters the transfer before closing it, so close() does not close it a second time.
	 */
	void finishLanUpdate(CoreClient transfer) {
		updateTransfers.remove(transfer);
		transfer.close();
	}

	void checkUpdateActive() throws Exception {available();}

	/**
	 * A 401 latches and throws. Otherwise the current direct route is marked failed, and the
	 * method returns normally unless the client is closed, interrupted or latched, so the caller
	 * can fall back.
	 */
	void failedLanUpdate(Exception failure) throws Exception {
		if(RequestFailure.authenticatedStatus(failure)==401) rejectIfAuthenticated(failure);
		if(lanPolicy!=null){
			long route=lanPolicy.chooseDirect(now());
			if(route>=0) lanPolicy.failed(route, now());
		}
		available();
	}

	interface DownloadProgress {void received(long bytes);}

	void downloadAndroidApk(String path, File destination, long expectedBytes, String expectedSha256, DownloadProgress progress) throws Exception {
		// Accepts 1 to MAX_APK_BYTES bytes (100 MiB); the path is validated against the normalized
		// digest before any request.
		if(expectedBytes<=0||expectedBytes>UpdatePolicy.MAX_APK_BYTES) throw new IllegalArgumentException("Invalid APK size");
		ProtocolRules.updateDownloadPath(UpdatePolicy.digest(expectedSha256), path);
		if(relay!=null){new UpdateClient(relayProfile).download(path, destination, expectedBytes, expectedSha256, progress); return;}
		HttpsURLConnection connection=open("GET", path);
		// A 3 s read timeout bounds each blocking read, not the whole download.
		connection.setReadTimeout(3000);
		connection.setRequestProperty("Authorization", "Bearer "+token);
		connection.setRequestProperty("Accept", "application/octet-stream");
		try{
			int status=connection.getResponseCode();
			if(status<200||status>=300) throw directFailure(status, connection);
			String type=connection.getContentType();
			// Accepts either octet-stream or the APK MIME type, ignoring parameters and case.
			if(type==null||!("application/octet-stream".equals(type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT))||"application/vnd.android.package-archive".equals(type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT))))
				throw new IllegalArgumentException("Invalid APK response type");
			// An unknown length reads as -1 and passes here; the exact size is enforced after
			// streaming.
			if(connection.getContentLengthLong()>expectedBytes) throw new IllegalStateException("APK size mismatch");
			byte[] buffer=new byte[65536];
			long total=0;
			MessageDigest digest=MessageDigest.getInstance("SHA-256");
			try(InputStream input=connection.getInputStream(); FileOutputStream output=new FileOutputStream(destination)){
				int count;
				while((count=input.read(buffer))!=-1){
					// Checking on every chunk lets close() or an interrupt stop the download
					// between reads.
					alive();
					total+=count;
					if(total>expectedBytes) throw new IllegalStateException("APK size mismatch");
					output.write(buffer, 0, count);
					digest.update(buffer, 0, count);
					if(progress!=null) progress.received(total);
				}
				// Forces the written bytes to storage before the size and hash checks.
				output.getFD().sync();
			}
			alive();
			if(total!=expectedBytes) throw new IllegalStateException("APK size mismatch");
			StringBuilder actual=new StringBuilder(64);
			for(byte item:digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", item&255));
			if(!MessageDigest.isEqual(actual.toString().getBytes(StandardCharsets.US_ASCII), UpdatePolicy.digest(expectedSha256).getBytes(StandardCharsets.US_ASCII)))
				throw new IllegalStateException("APK SHA-256 mismatch");
		}finally{
			active.remove(connection);
			connection.disconnect();
		}
	}

	/**
	 * A 401 skips the body. Other statuses read up to 64,000 bytes of the error stream for
	 * error.code; a missing stream or unparsable body leaves http_error.
	 */
	private static HttpFailure directFailure(int status, HttpsURLConnection connection) {
		if(status==401) return new HttpFailure(401, "unauthorized");
		String code="http_error";
		try{JSONObject error=new JSONObject(readBounded(connection.getErrorStream(), 64_000)).optJSONObject("error"); if(error!=null) code=error.optString("code","http_error");}
		catch(Exception ignored){}
		return new HttpFailure(status, code);
	}

	/**
	 * closed is checked again after the connection is registered, which catches a close() whose
	 * disconnect loop ran before the add. Redirects are not followed, so a 3xx fails the callers'
	 * 2xx check.
	 */
	private HttpsURLConnection open(String method, String path) throws Exception {
		if(closed) throw new IllegalStateException("Connection closed");
		HttpsURLConnection connection=(HttpsURLConnection)new URL(baseUrl+path).openConnection();
		active.add(connection);
		if(closed){active.remove(connection); connection.disconnect(); throw new IllegalStateException("Connection closed");}
		connection.setSSLSocketFactory("GET".equals(method)?readSockets:ssl.getSocketFactory());
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept", "application/json");
		return connection;
	}

	/**
	 * A null stream yields "{}", so callers parse an empty object instead of failing.
	 */
	private static String readBounded(InputStream stream, int limit) throws Exception {
		if(stream==null) return "{}";
		return new String(readBoundedBytes(stream, limit), StandardCharsets.UTF_8);
	}

	/**
	 * Exactly limit bytes are allowed; with limit 8192, a 8193rd byte throws. The stream is always
	 * closed.
	 */
	static byte[] readBoundedBytes(InputStream stream, int limit) throws Exception {
		if(stream==null) return new byte[0];
		try(InputStream input=stream; ByteArrayOutputStream output=new ByteArrayOutputStream()){
			byte[] buffer=new byte[8192];
			int count;
			while((count=input.read(buffer))>=0){
				if(output.size()+count>limit) throw new IllegalStateException("Response too large");
				output.write(buffer, 0, count);
			}
			return output.toByteArray();
		}
	}

	/**
	 * Carries status and code as a RequestFailure.Authenticated, so rejectIfAuthenticated treats
	 * it as an authenticated failure and latches it on 401.
	 */
	final static class HttpFailure extends RequestFailure.Authenticated {
		HttpFailure(int status, String code) {super(status, code);}
	}

	static final class CheckedTextUnavailable extends Exception {}

	/**
	 * A random UUID string of 36 characters, which passes mutate's key pattern.
	 */
	static String actionKey() {return UUID.randomUUID().toString();}

	static final class Response {
		final int status;
		final JSONObject body;
		Response(int status, JSONObject body) {this.status=status; this.body=body;}
	}
}
