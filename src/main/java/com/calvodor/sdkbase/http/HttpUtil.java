/*
 * Builds Apache HttpClient instances with one timeout for both connecting and reading. Their https
 * connections go through the nested socket factory, which opens a plain socket, wraps it in TLS
 * from the platform's default SSLContext, turns on host-name checking and finishes the handshake
 * before the client uses it. closeHttpEntity lets callers drain a response body.
 */
package com.calvodor.sdkbase.http;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class HttpUtil {

    /**
     * A client that gives up after the given seconds, for http and for https (through the
     * platform's default TLS context, checking the server's name).
     */
    public static HttpClient getHttpClient(int seconds) {
        // Seconds become milliseconds, so 30 gives 30000 for both timeouts. In HttpClient, 0 means
        // no timeout, and the int product overflows above 2147483 seconds.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(seconds * 1000)
                .setSocketTimeout(seconds * 1000).build();
        return HttpClients.custom().setDefaultRequestConfig(config)
                .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSocketFactory()).build()))
                .build();
    }

    public static void closeHttpEntity(HttpEntity entity) {
        // Reads any remaining content and closes the stream, swallowing IOException. A null entity
        // is accepted.
        EntityUtils.consumeQuietly(entity);
    }

    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                // Binding has to come before connect, since a connected socket cannot be rebound.
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, is passed on so that TLS can check it
            // against the certificate.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            try {
                // autoClose true makes closing the TLS socket also close the plain socket under
                // it.
                SSLSocket tls = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(socket, target, port, true);
                SSLParameters parameters = tls.getSSLParameters();
                // Turns on the JSSE HTTPS host-name check, so the handshake fails when the
                // certificate does not match target.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(parameters);
                tls.startHandshake();
                return tls;
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
    }
}
