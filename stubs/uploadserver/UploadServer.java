/*
 * Stand-in for the app's upload server (the scripts under http://<host>/uploadx/ that no registry
 * serves). Not part of the app's build. Run it with
 *
 *     java stubs/uploadserver/UploadServer.java [port] [folder]
 *
 * (defaults: port 80, folder server/run/upload). It listens on the loopback address and answers
 * whatever host name was asked (the app's *.example names reach it through server/hosts):
 *
 *   POST /uploadx/uploadimage.php       stores the multipart file part in folder/upload/
 *   POST /uploadx/uploadaudio.php       stores it in folder/uploadaudio/
 *   POST /uploadx/avaterUploadRoom.php  stores it in folder/avaterRoom/
 *
 * and answers with the stored file's name, the reference the app then sends in its message;
 * "error" with status 400 when the request holds no file part. It serves the stored files back:
 *
 *   GET /uploadx/upload/NAME, /uploadx/uploadaudio/NAME, /uploadx/avaterRoom/NAME and
 *   /upload/avaterRoom/NAME   (404 when there is no such file)
 *
 * Names are kept byte for byte (read and written as ISO-8859-1), so the name in a download URL
 * matches the file name the app sent.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class UploadServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File root = new File(args.length > 1 ? args[1] : "server/run/upload");
        File images = new File(root, "upload");
        File audio = new File(root, "uploadaudio");
        File roomAvatars = new File(root, "avaterRoom");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/uploadx/uploadimage.php", upload(images));
        server.createContext("/uploadx/uploadaudio.php", upload(audio));
        server.createContext("/uploadx/avaterUploadRoom.php", upload(roomAvatars));
        server.createContext("/uploadx/upload/", download(images));
        server.createContext("/uploadx/uploadaudio/", download(audio));
        server.createContext("/uploadx/avaterRoom/", download(roomAvatars));
        server.createContext("/upload/avaterRoom/", download(roomAvatars));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Upload server on " + server.getAddress() + ", files in " + root.getAbsolutePath());
    }

    private static HttpHandler upload(final File folder) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                String[] file = contentType == null || !contentType.contains("boundary=") ? null
                        : filePart(body, contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""));
                if (!"POST".equals(exchange.getRequestMethod()) || file == null) {
                    answer(exchange, 400, "error");
                    return;
                }
                folder.mkdirs();
                Files.write(new File(folder, file[0]).toPath(), file[1].getBytes(StandardCharsets.ISO_8859_1));
                answer(exchange, 200, file[0]);
            }
        };
    }

    /**
     * The first part of a multipart body that carries a file: its file name without any folder,
     * and its content. Null when there is none.
     */
    private static String[] filePart(String body, String boundary) {
        String delimiter = "--" + boundary;
        int start = body.indexOf(delimiter);
        while (start >= 0 && !body.startsWith("--", start + delimiter.length())) {
            int partStart = body.indexOf("\r\n", start) + 2;
            int end = body.indexOf("\r\n" + delimiter, partStart);
            int headersEnd = body.indexOf("\r\n\r\n", partStart);
            if (end < 0 || headersEnd < 0 || headersEnd > end)
                return null;
            String headers = body.substring(partStart, headersEnd);
            int name = headers.indexOf("filename=\"");
            if (name >= 0) {
                String fileName = headers.substring(name + 10, headers.indexOf('"', name + 10));
                fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                if (fileName.isEmpty())
                    return null;
                return new String[]{fileName, body.substring(headersEnd + 4, end)};
            }
            start = end + 2;
        }
        return null;
    }

    private static HttpHandler download(final File folder) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getRawPath().substring(exchange.getHttpContext().getPath().length());
                File file = new File(folder, name);
                if (!"GET".equals(exchange.getRequestMethod()) || name.contains("/") || !file.isFile()) {
                    answer(exchange, 404, "error");
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
                OutputStream out = exchange.getResponseBody();
                Files.copy(file.toPath(), out);
                out.close();
                log(exchange, 200);
            }
        };
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
        log(exchange, status);
    }

    private static void log(HttpExchange exchange, int status) {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI().getRawPath() + " " + status);
    }
}
