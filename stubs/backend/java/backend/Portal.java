// Stand-in for the address autocomplete of the shop's portal www.shop-portal.example (http), used by
// the card registration form: localities whose name starts with the typed letters, and the streets
// of a locality by prefix with their postal index, from cities.tsv and streets.tsv.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Path;
import java.util.*;

final class Portal {
    private static final String CITY = "/activation/locality/autocomplete1/";
    private static final String STREET = "/activation/street/autocomplete/";

    private final List<String[]> cities, streets;

    Portal(Path dir) throws IOException {
        cities = Backend.rows(dir, "cities.tsv");
        streets = Backend.rows(dir, "streets.tsv");
    }

    void handle(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawPath();
        List<String> out = new ArrayList<>();
        if (raw.startsWith(CITY) && raw.length() > CITY.length()) {
            // {"loc|г|<id>|<region>|||<city>": "<shown name>"}: the app reads parts 2, 3 and 6.
            String letters = Backend.decode(raw.substring(CITY.length())).toLowerCase();
            for (String[] c : cities) {
                if (c[2].toLowerCase().startsWith(letters)) {
                    out.add(Backend.js("loc|г|" + c[0] + "|" + c[1] + "|||" + c[2]) + ":" + Backend.js(c[3]));
                }
            }
        } else if (raw.startsWith(STREET) && raw.indexOf('/', STREET.length()) > STREET.length()) {
            // {"<city id>-<n>|<postal index>": "<street>"}
            String[] p = raw.substring(STREET.length()).split("/");
            String letters = Backend.decode(p[0]).toLowerCase();
            String city = p.length > 1 ? Backend.decode(p[1]) : "";
            int n = 0;
            for (String[] s : streets) {
                n++;
                if (s[0].equals(city) && s[1].toLowerCase().startsWith(letters)) {
                    out.add(Backend.js(city + "-" + n + "|" + s[2]) + ":" + Backend.js(s[1]));
                }
            }
        } else {
            Backend.send(ex, 404, "text/plain; charset=utf-8", "not found");
            return;
        }
        Backend.send(ex, 200, "application/json; charset=utf-8", "{" + String.join(",", out) + "}");
    }
}
