/*
 * Stand-in for the web sites that the app reads, which can't be reached here: the rank page
 * http://www.pm25.in/rank, the AQI forecast pages of products.weather.com.cn and their images on
 * pi.weather.com.cn. It is an HTTP proxy on 127.0.0.1 (JDK only): point the JVM's http.proxyHost
 * and http.proxyPort at it and the app's URLs stay as they are. Pages are built on each request
 * from DATA_DIR: cities.txt (one city a line: city, AQI, primary pollutant (may be empty), PM2.5,
 * PM10, CO, NO2, O3, O3_8h, SO2) and the .jpg forecast images. Anything else is 404.
 *
 * Run alone: java stubs/SiteStandIn.java PORT DATA_DIR
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

public final class SiteStandIn {
    static final String FORECAST_PAGE = "/product/Index/index/procode/JC_DM_AQIINDEX_";
    static final String IMAGE_PATH = "/i/product/pic/l/";

    public static void main(String[] args) throws IOException {
        final File dataDir = new File(args[1]);
        HttpServer server = start(Integer.parseInt(args[0]), exchange -> serve(exchange, dataDir));
        System.out.println("stand-in proxy on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts a server on 127.0.0.1 (port 0: a free one) that hands every request to the handler. */
    public static HttpServer start(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void serve(HttpExchange exchange, File dataDir) throws IOException {
        try {
            route(exchange, dataDir);
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void route(HttpExchange exchange, File dataDir) throws IOException {
        String host = exchange.getRequestURI().getHost();
        String path = exchange.getRequestURI().getPath();
        File image = new File(dataDir, path.substring(path.lastIndexOf('/') + 1));
        if ("www.pm25.in".equals(host) && "/rank".equals(path)) {
            send(exchange, 200, "text/html; charset=utf-8", rankPage(new File(dataDir, "cities.txt")).getBytes(StandardCharsets.UTF_8));
        } else if ("products.weather.com.cn".equals(host) && path.matches(FORECAST_PAGE + "(6|9|24)")) {
            StringBuilder page = new StringBuilder("<html><body>");
            for (File file : images(dataDir)) {
                // Every request for 6, 9 or 24 gets the same list of all the .jpg files in the
                // data folder.
                page.append("<img src=\"http://pi.weather.com.cn" + IMAGE_PATH + file.getName() + "\">");
            }
            send(exchange, 200, "text/html; charset=utf-8", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
        } else if ("pi.weather.com.cn".equals(host) && path.equals(IMAGE_PATH + image.getName())
                && Arrays.asList(images(dataDir)).contains(image)) {
            send(exchange, 200, "image/jpeg", Files.readAllBytes(image.toPath()));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static File[] images(File dataDir) {
        File[] images = dataDir.listFiles((dir, name) -> name.endsWith(".jpg"));
        Arrays.sort(images);
        return images;
    }

    /** A header row, then the cities ranked by AQI from the lowest, 12 cells each. */
    static String rankPage(File cityFile) throws IOException {
        List<String[]> cities = new ArrayList<>();
        for (String line : Files.readAllLines(cityFile.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                cities.add(line.split(",", -1));
            }
        }
        cities.sort(Comparator.comparingDouble(city -> Double.parseDouble(city[1].trim())));
        // The time shown is cities.txt's last-modified time rather than the site's publishing
        // time.
        StringBuilder page = new StringBuilder("<html><body><p>数据更新时间：")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(cityFile.lastModified())))
                .append("</p><table><tr><th>排名</th><th>城市</th><th>AQI</th><th>空气质量</th><th>首要污染物</th>"
                        + "<th>PM2.5</th><th>PM10</th><th>CO</th><th>NO2</th><th>O3</th><th>O3_8h</th><th>SO2</th></tr>");
        for (int i = 0; i < cities.size(); i++) {
            String[] city = cities.get(i);
            page.append("<tr><td>").append(i + 1).append("</td><td><a href=\"/").append(city[0].trim()).append("\">")
                    .append(city[0].trim()).append("</a></td><td>").append(city[1].trim()).append("</td><td>")
                    .append(quality(Double.parseDouble(city[1].trim()))).append("</td>");
            for (int j = 2; j < 10; j++) {
                page.append("<td>").append(city[j].trim()).append("</td>");
            }
            page.append("</tr>");
        }
        return page.append("</table></body></html>").toString();
    }

    static String quality(double aqi) {
        if (aqi <= 50) return "优";
        if (aqi <= 100) return "良";
        if (aqi <= 150) return "轻度污染";
        if (aqi <= 200) return "中度污染";
        if (aqi <= 300) return "重度污染";
        return "严重污染";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
