// Stand-in for the academy server and the two SMS gateways (servers that can't be had here), on
// this machine. It answers the academy's login actions from its data file and records each message
// the gateways are given. Start it by hand with: StubServer <port> <data file>; tests start it
// in-process. The app is pointed at it by the system property api.base.url.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubServer {

    public final HttpServer server;
    public final JSONArray academies;
    // Each message a gateway was given: {number, text}
    public final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    public StubServer(int port, File dataFile) throws IOException, JSONException {
        academies = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("academies");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/API/EDU_APPS/STUDENT/student_data_go.php", exchange -> {
            try {
                answer(exchange, 200, academyAction(readForm(exchange)).toString());
            } catch (JSONException e) {
                answer(exchange, 500, e.getMessage());
            }
        });
        server.createContext("/api/sendhttp.php", exchange -> gateway(exchange, "mobiles", "message"));
        server.createContext("/app/smsapi/index.php", exchange -> gateway(exchange, "contacts", "msg"));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private JSONObject academyAction(Map<String, String> form) throws JSONException {
        JSONObject academy = null;
        for (int i = 0; i < academies.length(); i++) {
            JSONObject candidate = academies.getJSONObject(i);
            if (candidate.getJSONObject("academy").getString("user_code").equals(form.get("academy"))) {
                academy = candidate;
            }
        }
        if (academy == null) {
            return refusal("No academy is registered with the code " + form.get("academy"));
        }
        String action = String.valueOf(form.get("action"));
        switch (action) {
            case "login_student_otp":
                return person(academy, "student", "student_mobile", mobile(form.get("mobile")), null, null,
                        "No student is registered with this mobile number");
            case "login_student":
                return person(academy, "student", "student_id", form.get("student_id"), "student_dob",
                        form.get("student_dob"), "Student ID or date of birth is wrong");
            case "login_teacher":
                return person(academy, "teacher", "staff_mobile", mobile(form.get("mobile")), null, null,
                        "No teacher is registered with this mobile number");
            default:
                return refusal("Unknown action " + action);
        }
    }

    // The first person of the kind whose fields match, with the academy's details
    private JSONObject person(JSONObject academy, String kind, String field, String value, String field2,
                              String value2, String notFound) throws JSONException {
        JSONArray people = academy.optJSONArray(kind + "s");
        for (int i = 0; people != null && i < people.length(); i++) {
            JSONObject person = people.getJSONObject(i);
            String stored = person.optString(field);
            if (field.endsWith("mobile")) {
                stored = mobile(stored);
            }
            if (stored.equals(value) && (field2 == null || person.optString(field2).equals(value2))) {
                return new JSONObject()
                        .put("response", true)
                        .put("message", "Login successful")
                        .put("academy", new JSONArray().put(academy.getJSONObject("academy")))
                        .put(kind, new JSONArray().put(person));
            }
        }
        return refusal(notFound);
    }

    private static JSONObject refusal(String message) throws JSONException {
        return new JSONObject().put("response", false).put("message", message);
    }

    // A mobile typed as +91XXXXXXXXXX matches the stored 10 digits
    private static String mobile(String number) {
        String digits = String.valueOf(number).replace(" ", "");
        return digits.startsWith("+91") ? digits.substring(3) : digits;
    }

    private void gateway(HttpExchange exchange, String numberParameter, String textParameter) throws IOException {
        exchange.getRequestBody().readAllBytes();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        String number = query.get(numberParameter), text = query.get(textParameter);
        if (number == null || number.isEmpty() || text == null || text.isEmpty()) {
            answer(exchange, 400, "Missing " + numberParameter + " or " + textParameter);
            return;
        }
        messages.add(new String[]{number, text});
        System.out.println("SMS to " + number + ": " + text);
        answer(exchange, 200, UUID.randomUUID().toString().replace("-", ""));
    }

    // The fields of a multipart/form-data body
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = new HashMap<>();
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return form;
        }
        for (String part : body.split("--" + contentType.substring(at + "boundary=".length()))) {
            int nameAt = part.indexOf("name=\"");
            int valueAt = part.indexOf("\r\n\r\n");
            if (nameAt < 0 || valueAt < 0) {
                continue;
            }
            String value = part.substring(valueAt + 4);
            form.put(part.substring(nameAt + 6, part.indexOf('"', nameAt + 6)),
                    value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer stubServer = new StubServer(Integer.parseInt(args[0]), new File(args[1]));
        stubServer.start();
        System.out.println("Stub server on http://127.0.0.1:" + stubServer.getPort());
    }
}
