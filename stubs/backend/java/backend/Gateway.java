// Stand-in for the loyalty SOAP gateway soap-gateway.example (https, Basic auth): card balance
// (getBalance), gold card totals (getAccum), whether a gold card may be registered (goldCardIsValid),
// registration with a confirmation code "sent by SMS" (putClient) and its confirmation (verifyCode),
// over the card table cards.tsv. Answers are SOAP envelopes with unprefixed elements.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.*;
import java.util.*;
import java.util.regex.*;

final class Gateway {
    /** The gateway's own account setting, equal to the app's app_server_login / app_server_pass. */
    private static final String LOGIN = "mobileapp", PASS = "gatewaypass";
    private static final String AUTH = "Basic " + Base64.getEncoder().encodeToString((LOGIN + ":" + PASS).getBytes(StandardCharsets.UTF_8));
    private static final String SIEBEL = "/csp/services/goldcards.Site2Siebel.cls";
    private static final String NAME = "^[-А-Яа-яЁё]+$";

    /** number -> {blocked N/Y/P, last sale offset or "-", accumulated total, balances "type=amount;..."} */
    private final Map<String, String[]> cards = new HashMap<>();
    private final Map<String, String> pending = new HashMap<>(), sms = new HashMap<>();
    private final Map<String, String> clients = new HashMap<>();
    private final Random random = new Random();

    Gateway(Path dir) throws IOException {
        for (String[] r : Backend.rows(dir, "cards.tsv")) cards.put(r[0], new String[] {r[1], r[2], r[3], r[4]});
    }

    synchronized String smsCode(String number) {
        return sms.get(full(number));
    }

    /** A short gold number (up to 8 digits) becomes the full one, as the app's getNumberGold does. */
    private static String full(String number) {
        String n = number == null ? "" : number.trim();
        return n.matches("\\d{1,8}") ? String.valueOf(99900000000L + Long.parseLong(n)) : n;
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        if (!AUTH.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"gateway\"");
            Backend.send(ex, 401, "text/plain; charset=utf-8", "unauthorized");
            return;
        }
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Backend.query(ex);
        String m = q.getOrDefault("soap_method", "");
        boolean post = ex.getRequestMethod().equals("POST");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        if (path.equals("/csp/services/loyalty.SoapService.cls") && m.equals("getBalance")) {
            answer = balance(q.getOrDefault("cardNumber", ""));
        } else if (path.equals("/csp/services/web.DiscountCard.cls") && m.equals("getAccum")) {
            answer = accum(q.getOrDefault("card", ""));
        } else if (path.equals(SIEBEL) && m.equals("goldCardIsValid")) {
            answer = result(m, valid(q.getOrDefault("CardNumber", "")));
        } else if (path.equals(SIEBEL) && m.equals("putClient") && post) {
            if (Backend.registrationDropped) return; // serve() then closes the exchange before any answer
            answer = result(m, putClient(body));
        } else if (path.equals(SIEBEL) && m.equals("verifyCode") && post) {
            answer = result(m, verifyCode(body));
        } else {
            Backend.send(ex, 404, "text/plain; charset=utf-8", "no such method");
            return;
        }
        Backend.send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                + "<" + m + "Response xmlns=\"http://lanvera.ru/ens\">" + answer + "</" + m + "Response>"
                + "</SOAP-ENV:Body></SOAP-ENV:Envelope>");
    }

    private static String el(String tag, String text) {
        return "<" + tag + ">" + Backend.xml(text) + "</" + tag + ">";
    }

    private static String status(String code, String description) {
        return "<status>" + el("code", code) + el("description", description) + "</status>";
    }

    private static String result(String method, String[] codeAndText) {
        return "<" + method + "Result>" + el("code", codeAndText[0]) + el("description", codeAndText[1]) + "</" + method + "Result>";
    }

    private static String lastSale(String[] c) {
        return c[1].equals("-") ? "" : Backend.day(c[1]).toString();
    }

    private String balance(String number) {
        String[] c = cards.get(number);
        if (c == null) return "<getBalanceResult>" + status("1", "Карта " + number + " не найдена") + "</getBalanceResult>";
        StringBuilder items = new StringBuilder();
        for (String b : c[3].split(";")) {
            if (b.contains("=")) items.append("<Item>").append(el("programmType", b.substring(0, b.indexOf('='))))
                    .append(el("balance", b.substring(b.indexOf('=') + 1))).append("</Item>");
        }
        return "<getBalanceResult>" + status("0", "OK") + el("cardBlocked", c[0]) + el("lastSale", lastSale(c))
                + "<loyalty>" + items + "</loyalty></getBalanceResult>";
    }

    private String accum(String number) {
        String[] c = cards.get(number);
        if (c == null) return "<getAccumResult>" + status("1", "Карта " + number + " не найдена") + "</getAccumResult>";
        return "<getAccumResult>" + status("0", "OK") + "<info>" + el("cardBlocked", c[0]) + el("lastSale", lastSale(c))
                + el("accumTotal", c[2]) + "</info></getAccumResult>";
    }

    /** Codes as the app's card_error_code_NNN name them: 0 may be registered (a gold card in state P). */
    private String[] valid(String number) {
        String[] c = cards.get(number);
        if (c == null) return new String[] {"100", "Карта не найдена"};
        if (!number.matches("999\\d{8}")) return new String[] {"104", "Карта не золотая"};
        if (c[0].equals("Y")) return new String[] {"102", "Карта заблокирована"};
        if (!c[0].equals("P")) return new String[] {"101", "Карта уже зарегистрирована"};
        if (pending.containsKey(number)) return new String[] {"106", "Карта ожидает активации"};
        return new String[] {"0", "Карту можно зарегистрировать"};
    }

    private String[] putClient(String body) {
        String card = tag(body, "goldCard");
        String[] v = valid(card);
        if (!v[0].equals("0")) return v;
        String[][] checks = {
            {"lastName", NAME, "201", "Не указана фамилия"}, {"firstName", NAME, "202", "Не указано имя"},
            {"middleName", "^$|" + NAME, "203", "Неверное отчество"},
            {"birthDate", "^\\d{4}-\\d{2}-\\d{2}T00:00:00$", "204", "Неверная дата рождения"},
            {"phone", "^7\\d{10}$", "205", "Неверный телефон"}, {"City", "^.+$", "207", "Не указан город"},
            {"PostalCode", "^$|^\\d{6}$", "210", "Неверный индекс"}, {"sex", "^male$|^female$", "211", "Не указан пол"},
            {"email", "^$|^[^@\\s]+@[^@\\s]+$", "2", "Неверный e-mail"}, {"confirmBy", "^sms$", "2", "Подтверждение возможно только по SMS"}};
        for (String[] c : checks) {
            if (!tag(body, c[0]).matches(c[1])) return new String[] {c[2], c[3]};
        }
        int age;
        try {
            age = Period.between(LocalDate.parse(tag(body, "birthDate").substring(0, 10)), LocalDate.now()).getYears();
        } catch (DateTimeException e) {
            age = -1;
        }
        if (age < 10 || age > 80) return new String[] {"204", "Неверная дата рождения"};
        String code = String.format("%04d", random.nextInt(10000));
        pending.put(card, code);
        sms.put(card, code);
        clients.put(card, tag(body, "lastName") + " " + tag(body, "firstName") + ", " + tag(body, "City") + ", +" + tag(body, "phone"));
        return new String[] {"0", "Код подтверждения отправлен по SMS на номер +" + tag(body, "phone")};
    }

    private String[] verifyCode(String body) {
        String card = tag(body, "cardNumber");
        String code = pending.get(card);
        if (code == null) return new String[] {"2", "Для карты " + card + " нет заявки на регистрацию"};
        if (!code.equals(tag(body, "code"))) return new String[] {"1", "Неверный код подтверждения"};
        pending.remove(card);
        cards.get(card)[0] = "N";
        return new String[] {"0", "Карта активирована"};
    }

    /** Text of the first element with this local name (any prefix), unescaped; "" if none. */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) return "";
        Matcher e = Pattern.compile("&#(\\d+);").matcher(m.group(1).trim());
        StringBuilder b = new StringBuilder();
        while (e.find()) e.appendReplacement(b, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(e.group(1)))));
        e.appendTail(b);
        return b.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
