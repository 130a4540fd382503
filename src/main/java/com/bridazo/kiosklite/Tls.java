/*
 * Wraps the platform's default SSL socket factory so that each socket it creates also has TLS 1.1,
 * 1.2 and 1.3 enabled where the device supports them. factory() builds one wrapper lazily and
 * returns that same instance on later calls. Each createSocket overload delegates and then passes
 * the socket through enable(), while cipher suite queries go straight to the delegate.
 */
package com.bridazo.kiosklite;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 기본 SSLSocketFactory를 감싸, 소켓을 만들 때 기기가 지원하는 TLS 1.1·1.2·1.3을
 * 사용 프로토콜에 추가로 켜 주는 팩토리입니다.
 * 호출부에서 SDK_INT < 21일 때만 적용합니다.
 */
public final class Tls {

    private static SSLSocketFactory cached;

    private Tls() {}

    /**
     * synchronized so that concurrent first calls build only one wrapper.
     */
    public static synchronized SSLSocketFactory factory() {
        if (cached == null) {
            // The default factory is captured once, when the wrapper is created.
            cached = new Tls12Factory(HttpsURLConnection.getDefaultSSLSocketFactory());
        }
        return cached;
    }

    private static final class Tls12Factory extends SSLSocketFactory {

        private final SSLSocketFactory delegate;

        Tls12Factory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        /**
         * Keeps the protocols already enabled and appends any of TLSv1.1, TLSv1.2 or TLSv1.3 that
         * the socket reports as supported. Unsupported names are never added. A socket that isn't
         * an SSLSocket is returned unchanged.
         */
        private Socket enable(Socket socket) {
            if (socket instanceof SSLSocket) {
                SSLSocket ssl = (SSLSocket) socket;
                List<String> wanted = new ArrayList<>(Arrays.asList(ssl.getEnabledProtocols()));
                for (String p : ssl.getSupportedProtocols()) {
                    if ((p.equals("TLSv1.2") || p.equals("TLSv1.3") || p.equals("TLSv1.1"))
                            && !wanted.contains(p)) {
                        wanted.add(p);
                    }
                }
                ssl.setEnabledProtocols(wanted.toArray(new String[0]));
            }
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        /**
         * Layered form, used when TLS is started over an existing connected socket.
         */
        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose)
                throws IOException {
            return enable(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enable(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                throws IOException {
            return enable(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enable(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                                   int localPort) throws IOException {
            return enable(delegate.createSocket(address, port, localAddress, localPort));
        }
    }
}
