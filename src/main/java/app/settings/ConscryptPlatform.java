/*
 * Plugs Conscrypt into OkHttp's Platform hooks. createIfAvailable returns an instance only when
 * the Conscrypt class loads and reports itself available, and null otherwise. Sockets and socket
 * factories that Conscrypt recognizes are configured through its own API; any others are passed to
 * the base Platform. SSL contexts come from a fresh Conscrypt provider with its trust manager,
 * preferring TLSv1.3.
 */
package app.settings;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Protocol;
import okhttp3.internal.platform.Platform;

import org.conscrypt.Conscrypt;

public class ConscryptPlatform extends Platform
{
	private ConscryptPlatform() {}
	
	public static ConscryptPlatform createIfAvailable() {
		try {	
			// Class.forName guards against Conscrypt missing from the classpath, so
			// Conscrypt.isAvailable below only runs once the class can load.
			Class.forName("org.conscrypt.Conscrypt");
		}
		catch(ClassNotFoundException e) {
			return null;
		}
		
		if(!Conscrypt.isAvailable()) {
			return null;
		}
		
		return new ConscryptPlatform();
	}
	
	private Provider buildTrustProvider() {
		return Conscrypt.newProviderBuilder().provideTrustManager().build();
	}
	
	@Override
	public void configureSslSocketFactory(SSLSocketFactory sslSocketFactory) {
		if(Conscrypt.isConscrypt(sslSocketFactory))
			Conscrypt.setUseEngineSocket(sslSocketFactory, true);
	}
	@Override
	public void configureTlsExtensions(SSLSocket sslSocket, String hostName, List<Protocol> protocols) throws IOException {
		if(Conscrypt.isConscrypt(sslSocket)) {
			// Session tickets and the SNI hostname are set only when a host name is given, while
			// ALPN names are applied in either case.
			if(hostName != null) {
				Conscrypt.setUseSessionTickets(sslSocket, true);
				Conscrypt.setHostname(sslSocket, hostName);
			}

			Conscrypt.setApplicationProtocols(sslSocket, alpnProtocolNames(protocols).toArray(new String[0]));
		}
		else {
			super.configureTlsExtensions(sslSocket, hostName, protocols);
		}
	}
	@Override
	public SSLContext getSSLContext() {
		try {
			return SSLContext.getInstance("TLSv1.3", buildTrustProvider());
		}
		catch(NoSuchAlgorithmException e1) {
			// Falls back to generic TLS when TLSv1.3 is not offered; if both lookups fail, the
			// first exception becomes the cause.
			try {
				return SSLContext.getInstance("TLS", buildTrustProvider());
			}
			catch(NoSuchAlgorithmException e2) {
				throw new IllegalStateException("No TLS provider", e1);
			}
		}
	}
	
	@Nullable
	@Override
	public String getSelectedProtocol(SSLSocket sslSocket) {
		if(Conscrypt.isConscrypt(sslSocket))
			return Conscrypt.getApplicationProtocol(sslSocket);
		else
			return super.getSelectedProtocol(sslSocket);
	}
}
