package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Stand-in for the two outside servers the widget talks to: the realtime departures page
 * (Constants.BASE_DATA_URL + stop code) and the stop list CSV (Constants.CSV_URL). It listens on
 * 127.0.0.1 at the port and paths of the system properties metlink.realtime.url and
 * metlink.csv.url, and builds every answer from the data files of its folder, read on each request:
 * departures.csv (stop,service,destination,time), notices.csv (stop,kind,text; kind notice or
 * closure) and stops.csv (the stop list, served as it is with its modification time as
 * Last-Modified).
 */
public class StandInServer {

    private final File mDataDir;
    private HttpServer mServer;

    public StandInServer(File dataDir) {
        mDataDir = dataDir;
    }

    public void start() throws IOException {
        URI realtime = URI.create(System.getProperty("metlink.realtime.url"));
        URI csv = URI.create(System.getProperty("metlink.csv.url"));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", realtime.getPort()), 0);
        mServer.createContext(realtime.getPath(), exchange -> {
            String stop = exchange.getRequestURI().getPath().substring(realtime.getPath().length());
            send(exchange, page(stop).getBytes(StandardCharsets.ISO_8859_1), "text/html");
        });
        mServer.createContext(csv.getPath(), exchange -> {
            File stops = new File(mDataDir, "stops.csv");
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(Instant.ofEpochMilli(stops.lastModified()).atOffset(ZoneOffset.UTC)));
            send(exchange, Files.readAllBytes(stops.toPath()), "text/csv");
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The departures page of one stop, laid out as the realtime site's table and notices. */
    private String page(String stop) throws IOException {
        StringBuilder notices = new StringBuilder();
        boolean closure = false;
        for (String[] row : rows("notices.csv", stop)) {
            closure |= row[1].equals("closure");
            notices.append("<p>").append(escape(row[2])).append("</p>");
        }
        StringBuilder html = new StringBuilder("<html><body>");
        if (notices.length() > 0) {
            html.append("<div id=\"rt-notices\"").append(closure ? " class=\"notices-closures\">" : ">")
                    .append(notices).append("</div>");
        }
        html.append("<table>");
        for (String[] row : rows("departures.csv", stop)) {
            html.append("<tr><td class=\"service\">").append(escape(row[1]))
                    .append("</td><td class=\"destination\">").append(escape(row[2]))
                    .append("</td><td class=\"time\">").append(escape(row[3])).append("</td></tr>");
        }
        return html.append("</table></body></html>").toString();
    }

    /** The rows of a data file (its header line skipped) whose first field is the stop. */
    private List<String[]> rows(String fileName, String stop) throws IOException {
        List<String> lines = Files.readAllLines(new File(mDataDir, fileName).toPath(), StandardCharsets.UTF_8);
        return lines.stream().skip(1).map(line -> line.split(",", 4))
                .filter(fields -> fields[0].equals(stop)).toList();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
