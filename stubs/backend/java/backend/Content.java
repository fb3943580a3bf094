// Stand-in for the shop's content server www.shop.example (http): the news and promotion lists
// filtered by date, their detail pages, the shops, the client-day cities and client days, and one
// placeholder image for every image URL. Answers are built from news.tsv, promo.tsv, shops.tsv,
// clientcities.txt, clientdays.tsv and placeholder.png in the data directory.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.*;
import java.time.LocalDate;
import java.time.format.*;
import java.util.*;

final class Content {
    private static final String SITE = "http://www.shop.example";
    private static final String JSON = "application/json; charset=utf-8";
    private static final Locale RU = new Locale("ru");

    private final List<String[]> news, promo, shops, cities, days;
    private final byte[] png;

    Content(Path dir) throws IOException {
        news = Backend.rows(dir, "news.tsv");
        promo = Backend.rows(dir, "promo.tsv");
        shops = Backend.rows(dir, "shops.tsv");
        cities = Backend.rows(dir, "clientcities.txt");
        days = Backend.rows(dir, "clientdays.tsv");
        png = Files.readAllBytes(dir.resolve("placeholder.png"));
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Backend.query(ex);
        switch (path) {
            case "/mobile/news": items(ex, news, q); return;
            case "/mobile/promo": items(ex, promo, q); return;
            case "/mobile/shops": shops(ex); return;
            case "/mobile/client-days/cities": cities(ex); return;
            case "/mobile/client-days/promo": days(ex); return;
            default:
        }
        if (path.startsWith("/img/")) {
            Backend.send(ex, 200, "image/png", png);
            return;
        }
        detail(ex, path, q);
    }

    // Item columns: 0 id, 1 day, 2 region, 3 images, 4 path, 5 title, 6 subtitle, 7 text.
    // date=D gives the items from D on; datefrom=F&dateto=T the items from F to T; no date, all.
    private void items(HttpExchange ex, List<String[]> table, Map<String, String> q) throws IOException {
        LocalDate from = LocalDate.MIN, to = LocalDate.MAX;
        try {
            if (q.containsKey("date")) from = LocalDate.parse(q.get("date"));
            if (q.containsKey("datefrom")) from = LocalDate.parse(q.get("datefrom"));
            if (q.containsKey("dateto")) to = LocalDate.parse(q.get("dateto"));
        } catch (RuntimeException e) {
            Backend.send(ex, 400, "text/plain; charset=utf-8", "bad date");
            return;
        }
        List<String> nodes = new ArrayList<>();
        for (String[] r : table) {
            LocalDate d = Backend.day(r[1]);
            if (d.isBefore(from) || d.isAfter(to)) continue;
            String kind = table == news ? "news" : "promo";
            String small = r[3].contains("s") ? SITE + "/img/" + kind + r[0] + "-small.png" : "";
            String big = r[3].contains("b") ? SITE + "/img/" + kind + r[0] + "-big.png" : "";
            String fid = small.isEmpty() && big.isEmpty() ? "" : String.valueOf(1000 + Integer.parseInt(r[0]));
            nodes.add("{\"node\":{\"title\":" + Backend.js(r[5])
                    + ",\"field_news_subtitle_value\":" + Backend.js(r[6])
                    + ",\"path\":" + Backend.js(SITE + r[4])
                    + ",\"field_news_thumb_fid\":" + Backend.js(fid)
                    + ",\"field_news_image_fid\":" + Backend.js(fid)
                    + ",\"field_news_image_fid_1\":" + Backend.js(small)
                    + ",\"field_news_image_fid_2\":" + Backend.js(big)
                    + ",\"tid\":" + Backend.js(r[2])
                    + ",\"field_news_date_value\":" + Backend.js(d.getDayOfWeek().getDisplayName(TextStyle.FULL, RU) + ", " + d)
                    + "}}");
        }
        Backend.send(ex, 200, JSON, "{\"nodes\":[" + String.join(",", nodes) + "]}");
    }

    // The page at an item's path: an HTML fragment with mobile=2, the whole page without it (as a
    // browser gets it), and a whole error page while Backend.setDetailError(true).
    private void detail(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        StringBuilder rest = new StringBuilder();
        for (Map.Entry<String, String> p : q.entrySet()) {
            if (!p.getKey().equals("mobile")) rest.append(rest.length() == 0 ? "?" : "&").append(p.getKey()).append('=').append(p.getValue());
        }
        String wanted = path + rest;
        String[] item = null;
        for (List<String[]> t : List.of(news, promo)) {
            for (String[] r : t) if (r[4].equals(wanted)) item = r;
        }
        if (item == null) {
            Backend.send(ex, 404, "text/html; charset=utf-8", "<html><head><title>404</title></head><body>Not found</body></html>");
            return;
        }
        String html = "text/html; charset=utf-8";
        if (Backend.detailError) {
            Backend.send(ex, 200, html, "<html><head><title>Ошибка</title></head><body><h1>Сайт временно недоступен</h1></body></html>");
            return;
        }
        String img = item[3].equals("-") ? "" : "<div id=\"main-image\"><img src=\"/img/" + (news.contains(item) ? "news" : "promo")
                + item[0] + "-big.png\" style=\"width: 95%; margin: 0 auto\" alt=\"\"/></div>";
        String fragment = "<h1>" + Backend.html(item[5]) + "</h1>" + img + "<div class=\"textContent\"><p><b>"
                + Backend.html(item[6]) + "</b></p><p>" + Backend.html(item[7])
                + "</p><p><a href=\"/shops\">Адреса магазинов</a></p></div>";
        if (!"2".equals(q.get("mobile"))) {
            fragment = "<html><head><meta charset=\"utf-8\"/><title>" + Backend.html(item[5]) + "</title></head><body>" + fragment + "</body></html>";
        }
        Backend.send(ex, 200, html, fragment);
    }

    // Shop columns: 0 id, 1 city, 2 name, 3 street, 4 building, 5 phone, 6 site, 7 email,
    // 8 timetable, 9 subway, 10 latitude, 11 longitude.
    private void shops(HttpExchange ex) throws IOException {
        String[] keys = {"city", "street", "building", "phone", "site", "email", "timetable", "subway"};
        int[] cols = {1, 3, 4, 5, 6, 7, 8, 9};
        List<String> out = new ArrayList<>();
        for (String[] r : shops) {
            StringBuilder c = new StringBuilder();
            for (int i = 0; i < keys.length; i++) c.append(Backend.js(keys[i])).append(':').append(Backend.js(r[cols[i]])).append(',');
            out.add("{\"id\":" + Integer.parseInt(r[0]) + ",\"name\":" + Backend.js(r[2]) + ",\"contacts\":{" + c
                    + "\"coordinates\":{\"latitude\":" + Backend.js(r[10]) + ",\"longitude\":" + Backend.js(r[11]) + "}}}");
        }
        Backend.send(ex, 200, JSON, "{\"shops\":[" + String.join(",", out) + "]}");
    }

    private void cities(HttpExchange ex) throws IOException {
        List<String> out = new ArrayList<>();
        for (String[] r : cities) out.add(r[0].equals("-") ? "{\"node\":{}}" : "{\"node\":{\"name\":" + Backend.js(r[0]) + "}}");
        Backend.send(ex, 200, JSON, "{\"nodes\":[" + String.join(",", out) + "]}");
    }

    // Client-day columns: 0 city, 1 day, 2 address, 3 brand, 4 discount. Every city, every date
    // (only the past ones while Backend.setClientDaysPast(true)).
    private void days(HttpExchange ex) throws IOException {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        List<String> out = new ArrayList<>();
        for (String[] r : days) {
            if (Backend.clientDaysPast && !Backend.day(r[1]).isBefore(LocalDate.now())) continue;
            out.add("{\"node\":{\"Город\":" + Backend.js(r[0]) + ",\"Адрес\":" + Backend.js(r[2]) + ",\"Марка\":"
                    + Backend.js(r[3]) + ",\"Скидка\":" + Backend.js(r[4]) + ",\"Дата\":" + Backend.js(Backend.day(r[1]).format(f)) + "}}");
        }
        Backend.send(ex, 200, JSON, "{\"nodes\":[" + String.join(",", out) + "]}");
    }
}
