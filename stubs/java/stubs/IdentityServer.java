/*
 * Dispatches each request by path in handle: paths under files/ return stored bytes, the android
 * collect path answers the fingerprint call, upload stores the multipart part named content, and
 * any other path is treated as a signed service name, with any thrown exception returned as a 500
 * carrying its text. The front-side OCR call creates the session and puts a copy of the card in
 * it. Back OCR and the name update fail without that card, and verification falls back to it. The
 * living, video and front OCR calls record photo names on the session, which face_compare later
 * looks up by session and type.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.Year;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the identity server and the device-fingerprint server, which can't be had here.
 * A JDK HttpServer on 127.0.0.1 and a free port; the tests and the example start it and point
 * Constants at {@link #baseUrl()} and {@link #dfpUrl()}.
 * <p>
 * It keeps the uploaded files, the sessions and the ID cards of stubs/identity-data.json, and
 * computes every answer from the request: "upload" answers plain JSON; the signed services read
 * RequestSigner's signed form, check it with {@link #signingKey} and answer inside an encrypted
 * "payload"; the collector's call is checked by its md5 signature. It can't read pixels, so OCR
 * answers the data file's first card, with the fields that hide_sensitive names masked.
 */
public class IdentityServer {
    /** The key that signs requests; the library's placeholder value. */
    public String signingKey = "PRIVATE_KEY_PLACEHOLDER";
    /** The device-fingerprint app key it accepts. */
    public String dfpAppKey = "DFP_APP_KEY_PLACEHOLDER";

    /** Uploaded files by filename. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Sessions by session id. */
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** The last decoded request of each service, for checks. */
    public final Map<String, JSONObject> lastRequests = new ConcurrentHashMap<>();

    private final JSONObject data;
    private final HttpServer server;
    private final AtomicInteger counter = new AtomicInteger();

    public static class Session {
        public JSONObject card;
        public String portraitPhoto;
        public String livingPhoto;
        public String videoPhoto;
    }

    public IdentityServer() throws Exception {
        try (InputStream in = IdentityServer.class.getResourceAsStream("identity-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String dfpUrl() {
        return baseUrl() + "dfp";
    }

    /** Where GET answers an uploaded file. */
    public String fileUrl(String filename) {
        return baseUrl() + "files/" + filename;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] answer;
        int status = 200;
        List<String> contentTypes = ex.getRequestHeaders().get("Content-Type");
        try {
            if (contentTypes != null && contentTypes.size() > 1) {
                // a request that names its content type twice is malformed
                status = 400;
                answer = new byte[0];
            } else if (path.startsWith("/files/")) {
                answer = files.get(path.substring("/files/".length()));
                if (answer == null) {
                    status = 404;
                    answer = new byte[0];
                }
            } else if (path.endsWith("/collect/platform/android")) {
                answer = collect(new JSONObject(new String(body, StandardCharsets.UTF_8))).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/upload")) {
                answer = upload(ex.getRequestHeaders().getFirst("Content-Type"), body).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                answer = signedService(path.substring(1), new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(answer);
        }
    }

    // ---- answers ----

    private static JSONObject answer(boolean success, String code, String message, JSONObject data) throws Exception {
        JSONObject result = new JSONObject().put("success", success ? "true" : "false")
                .put("errorcode", code).put("message", message);
        JSONObject json = new JSONObject().put("result", result);
        if (data != null) {
            json.put("data", data);
        }
        return json;
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        return answer(true, "000000", "交易成功", data);
    }

    private static JSONObject fail(String code, String message) throws Exception {
        return answer(false, code, message, null);
    }

    // ---- upload: multipart, plain JSON answer ----

    private JSONObject upload(String contentType, byte[] body) throws Exception {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        byte[] file = null;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            if (headers.contains("name=\"content\"")) {
                int from = headersEnd + 4;
                int to = next - 2;
                file = new byte[to - from];
                System.arraycopy(body, from, file, 0, file.length);
            }
            start = next;
        }
        if (file == null || file.length == 0) {
            return fail("400002", "未收到文件");
        }
        String filename = "f" + counter.incrementAndGet() + "_" + md5Hex(file).substring(0, 8) + ".jpg";
        files.put(filename, file);
        return ok(new JSONObject().put("filename", filename));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- signed services ----

    private String signedService(String service, String body) throws Exception {
        JSONObject signed = new JSONObject(body);
        String request = signed.getString("data");
        String keyPair = signed.getString("key");
        String salt = signed.getString("salt");
        String expected = b64(hmac((request + "$" + keyPair + "$" + salt).getBytes(StandardCharsets.UTF_8),
                signingKey.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(signed.getString("signature"))) {
            return fail("100001", "签名校验失败").toString();
        }
        String[] keys = keyPair.split("\\$");
        JSONObject json = new JSONObject(request);
        lastRequests.put(service, json);
        JSONObject result = service(service, json);
        return new JSONObject().put("payload",
                encrypt(result.toString(), unb64(keys[0]), unb64(keys[1]), unb64(salt))).toString();
    }

    /** The answer's payload: base64(hmac(base64(salt)$c, key))$c with c = base64(AES/CTR(text)). */
    public static String encrypt(String text, byte[] hashKey, byte[] aesKey, byte[] salt) throws Exception {
        byte[] iv = new byte[16];
        System.arraycopy(salt, 0, iv, 0, salt.length);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        String c = b64(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        return b64(hmac((b64(salt) + "$" + c).getBytes(StandardCharsets.UTF_8), hashKey)) + "$" + c;
    }

    private JSONObject service(String service, JSONObject request) throws Exception {
        JSONObject header = request.optJSONObject("header");
        String sessionId = header == null ? "" : header.optString("session_id", "");
        JSONObject body = request.optJSONObject("body");
        if (body == null) {
            body = new JSONObject();
        }
        switch (service) {
            case "idcard_front_photo_ocr":
                return ocrFront(sessionId, body);
            case "idcard_back_photo_ocr":
                return ocrBack(sessionId, body);
            case "update_ocr_info":
                return updateOcrInfo(sessionId, body);
            case "idcard_verify":
                return verify(sessionId, body);
            case "living_detection":
                return living(sessionId, body);
            case "face_compare":
                return compare(sessionId, body);
            case "video_auth":
                return videoAuth(sessionId, body);
            case "queryconfig":
                return queryConfig(body);
            default:
                return fail("404000", "未知服务 " + service);
        }
    }

    /** The header's session, or a new one when the header names none. */
    private String session(String sessionId) {
        if (sessionId.isEmpty() || !sessions.containsKey(sessionId)) {
            sessionId = sessionId.isEmpty() ? UUID.randomUUID().toString().replace("-", "") : sessionId;
            sessions.put(sessionId, new Session());
        }
        return sessionId;
    }

    private boolean uploaded(String filename) {
        return filename != null && files.containsKey(filename);
    }

    private JSONObject ocrFront(String sessionId, JSONObject body) throws Exception {
        String front = body.optString("idcard_front_photo", null);
        String portrait = body.optString("idcard_portrait_photo", null);
        if (!uploaded(front) || !uploaded(portrait)) {
            return fail("400001", "图片不存在");
        }
        if (!showsFace(files.get(portrait))) {
            return fail("400005", "未检测到证件人像");
        }
        JSONObject card = data.getJSONArray("cards").getJSONObject(0);
        sessionId = session(sessionId);
        Session session = sessions.get(sessionId);
        session.card = new JSONObject(card.toString());
        session.portraitPhoto = portrait;
        JSONObject out = new JSONObject();
        for (String key : new String[]{"id_name", "id_number", "gender", "nation", "birthday", "address"}) {
            out.put(key, card.getString(key));
        }
        List<String> hidden = Arrays.asList(body.optString("hide_sensitive", "").split(","));
        if (hidden.contains("id_name")) {
            out.put("id_name", mask(card.getString("id_name"), 1, 0));
        }
        if (hidden.contains("id_number")) {
            out.put("id_number", mask(card.getString("id_number"), 4, 4));
        }
        int birthYear = Integer.parseInt(card.getString("birthday").substring(0, 4));
        out.put("age", String.valueOf(Year.now().getValue() - birthYear));
        out.put("idcard_front_photo", front).put("idcard_portrait_photo", portrait).put("session_id", sessionId);
        return ok(out);
    }

    /** The value with all but its first {@code head} and last {@code tail} characters as '*'. */
    private static String mask(String value, int head, int tail) {
        StringBuilder masked = new StringBuilder(value.substring(0, head));
        while (masked.length() < value.length() - tail) {
            masked.append('*');
        }
        return masked.append(value.substring(value.length() - tail)).toString();
    }

    private JSONObject ocrBack(String sessionId, JSONObject body) throws Exception {
        String back = body.optString("idcard_back_photo", null);
        Session session = sessions.get(sessionId);
        if (!uploaded(back)) {
            return fail("400001", "图片不存在");
        }
        if (showsFace(files.get(back))) {
            return fail("410006", "请扫描身份证国徽面");
        }
        if (session == null || session.card == null) {
            return fail("410006", "请先识别身份证人像面");
        }
        String validity = session.card.getString("validity_period");
        String end = validity.substring(validity.indexOf('-') + 1);
        boolean expired = end.matches("\\d{4}\\.\\d{2}\\.\\d{2}")
                && end.replace(".", "").compareTo(LocalDate.now().toString().replace("-", "")) < 0;
        return ok(new JSONObject().put("issuing_authority", session.card.getString("issuing_authority"))
                .put("validity_period", validity).put("validity_period_expired", expired ? "1" : "0")
                .put("idcard_back_photo", back).put("session_id", sessionId));
    }

    private JSONObject updateOcrInfo(String sessionId, JSONObject body) throws Exception {
        Session session = sessions.get(sessionId);
        if (session == null || session.card == null) {
            return fail("900015", "会话不存在");
        }
        session.card.put("id_name", body.getString("id_name"));
        return ok(new JSONObject().put("session_id", sessionId).put("id_name", body.getString("id_name")));
    }

    private JSONObject findCard(String name, String number) throws Exception {
        JSONArray cards = data.getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            if (card.getString("id_name").equals(name) && card.getString("id_number").equalsIgnoreCase(number)) {
                return card;
            }
        }
        return null;
    }

    private JSONObject verify(String sessionId, JSONObject body) throws Exception {
        String name = body.optString("id_name", "");
        String number = body.optString("id_number", "");
        Session session = sessions.get(sessionId);
        if ((name.isEmpty() || number.isEmpty()) && session != null && session.card != null) {
            name = session.card.getString("id_name");
            number = session.card.getString("id_number");
        }
        JSONObject card = findCard(name, number);
        if (card == null) {
            return fail("500001", "姓名与身份证号码不一致");
        }
        sessionId = session(sessionId);
        JSONObject out = new JSONObject().put("verify_status", "1").put("session_id", sessionId);
        if ("1".equals(body.optString("verify_type"))) {
            out.put("grid_photo", b64(gridPhoto(card.getString("id_number"))));
        }
        return ok(out);
    }

    /** The registry photo of a person: a small image whose shade comes from the number. */
    private static byte[] gridPhoto(String number) throws Exception {
        BufferedImage image = new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB);
        int shade = Math.abs(number.hashCode()) % 200 + 30;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 30; x++) {
                image.setRGB(x, y, shade << 16 | shade << 8 | shade);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private JSONObject living(String sessionId, JSONObject body) throws Exception {
        String photo = body.optString("living_photo", null);
        if (!uploaded(photo)) {
            return fail("400001", "活体照片不存在");
        }
        JSONObject actions = new JSONObject(body.optString("action_photo", "{}"));
        for (Iterator<String> it = actions.keys(); it.hasNext(); ) {
            if (!uploaded(actions.getString(it.next()))) {
                return fail("400001", "动作照片不存在");
            }
        }
        sessionId = session(sessionId);
        sessions.get(sessionId).livingPhoto = photo;
        return ok(new JSONObject().put("session_id", sessionId).put("living_photo", photo));
    }

    private JSONObject videoAuth(String sessionId, JSONObject body) throws Exception {
        String photo = body.optString("living_photo", null);
        if (!uploaded(photo)) {
            return fail("400001", "视频人脸照片不存在");
        }
        byte[] video = Base64.getMimeDecoder().decode(body.optString("video", ""));
        if (video.length == 0) {
            return fail("400003", "视频为空");
        }
        sessionId = session(sessionId);
        sessions.get(sessionId).videoPhoto = photo;
        String videoName = "v" + counter.incrementAndGet() + ".mp4";
        files.put(videoName, video);
        return ok(new JSONObject().put("session_id", sessionId).put("result_auth", "1")
                .put("md5_video", md5Hex(video).toLowerCase()).put("url_video", fileUrl(videoName)));
    }

    private JSONObject queryConfig(JSONObject body) throws Exception {
        String value = data.getJSONObject("configs").optString(body.optString("config_key"), null);
        if (value == null) {
            return fail("404001", "无此机型配置");
        }
        return ok(new JSONObject().put("configValue", value));
    }

    // ---- face_compare ----

    private byte[] resolve(String sessionId, JSONObject photo) throws Exception {
        String source = photo.optString("img_file", "");
        switch (photo.optString("img_file_source")) {
            case "0": {
                Session session = sessions.get(source.isEmpty() ? sessionId : source);
                if (session == null) {
                    return null;
                }
                String type = photo.optString("img_file_type");
                String name = "0".equals(type) ? session.portraitPhoto
                        : "1".equals(type) ? session.livingPhoto
                        : "2".equals(type) ? session.videoPhoto : null;
                return name == null ? null : files.get(name);
            }
            case "1": {
                HttpURLConnection conn = (HttpURLConnection) new URL(source).openConnection();
                if (conn.getResponseCode() != 200) {
                    return null;
                }
                try (InputStream in = conn.getInputStream()) {
                    return in.readAllBytes();
                }
            }
            case "2":
                return Base64.getMimeDecoder().decode(source);
            default:
                return null;
        }
    }

    private JSONObject compare(String sessionId, JSONObject body) throws Exception {
        JSONObject photo1 = body.optJSONObject("photo1");
        JSONObject photo2 = body.optJSONObject("photo2");
        if (photo1 == null || photo2 == null) {
            return fail("900006", "缺少比对照片");
        }
        byte[] a = resolve(sessionId, photo1);
        if (a == null) {
            return fail("400001", "photo1 不存在");
        }
        byte[] b = resolve(sessionId, photo2);
        if (b == null) {
            return fail("400001", "photo2 不存在");
        }
        double score = similarity(a, b);
        if (score < 0) {
            return fail("400004", "照片无法解码");
        }
        sessionId = session(sessionId);
        return ok(new JSONObject().put("session_id", sessionId)
                .put("score", String.format(Locale.ROOT, "%.2f", score)));
    }

    /** 0..100 from the mean grey difference of both images sampled 8x8; -1 if one doesn't decode. */
    static double similarity(byte[] a, byte[] b) throws IOException {
        Frames.Grey ga = decode(a);
        Frames.Grey gb = decode(b);
        if (ga == null || gb == null) {
            return -1;
        }
        double diff = 0;
        for (int i = 0; i < 64; i++) {
            int x = i % 8;
            int y = i / 8;
            diff += Math.abs(ga.at(x * ga.width / 8, y * ga.height / 8) - gb.at(x * gb.width / 8, y * gb.height / 8));
        }
        return 100 - diff / 64 * 100 / 255;
    }

    /** A portrait: a face as the face finder stand-in sees it (see Frames). */
    static boolean showsFace(byte[] bytes) throws IOException {
        Frames.Grey grey = decode(bytes);
        return grey != null && grey.face() != null;
    }

    /** The JPEG or PNG as grey, or null if it doesn't decode. */
    private static Frames.Grey decode(byte[] bytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        return Frames.of(w, h, image.getRGB(0, 0, w, h, null, 0, w));
    }

    // ---- device fingerprint ----

    private JSONObject collect(JSONObject head) throws Exception {
        String md5 = head.optString("appkey") + "&" + head.optString("uuid") + "&" + head.optString("data") + "&"
                + head.optString("sdkversion");
        if (head.has("deviceid")) {
            md5 += "&" + head.getString("deviceid");
        }
        if (head.has("accesskey")) {
            md5 += "&" + head.getString("accesskey");
        }
        JSONObject result = new JSONObject();
        if (!dfpAppKey.equals(head.optString("appkey"))) {
            return new JSONObject().put("result", result.put("success", false).put("errorcode", "1001").put("message", "appkey 无效"));
        }
        if (!md5Hex(md5.getBytes(StandardCharsets.UTF_8)).equals(head.optString("signature"))) {
            return new JSONObject().put("result", result.put("success", false).put("errorcode", "1002").put("message", "签名错误"));
        }
        String deviceId = "D" + md5Hex(head.getString("uuid").getBytes(StandardCharsets.UTF_8)).substring(0, 16);
        String accessKey = md5Hex((deviceId + signingKey).getBytes(StandardCharsets.UTF_8)).substring(0, 24);
        return new JSONObject().put("result", result.put("success", true))
                .put("data", new JSONObject().put("deviceid", deviceId).put("accesskey", accessKey));
    }

    // ---- helpers ----

    private static byte[] hmac(byte[] data, byte[] key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] unb64(String text) {
        return Base64.getDecoder().decode(text);
    }

    /** Upper-case hex md5, as the collector signs. */
    static String md5Hex(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
