package com.Belrario.dirchihaja;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A file served over HTTP on this machine (127.0.0.1), for the downloads that the tests start. */
final class Served {
    private Served() {
    }

    /** Serves body with the content type at a URL of its own, and returns the URL. */
    static String file(String name, String contentType, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/" + name, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** An audio file's bytes ending with an ID3v1 tag of these fields. */
    static byte[] tagged(String title, String artist, String album, String year, String comment, int genre) {
        byte[] audio = new byte[1000 + 128];
        byte[] tag = ("TAG" + pad(title, 30) + pad(artist, 30) + pad(album, 30) + pad(year, 4) + pad(comment, 30))
                .getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tag, 0, audio, 1000, tag.length);
        audio[audio.length - 1] = (byte) genre;
        return audio;
    }

    private static String pad(String value, int length) {
        StringBuilder padded = new StringBuilder(value);
        while (padded.length() < length) padded.append('\0');
        return padded.toString();
    }
}
