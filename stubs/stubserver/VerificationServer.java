// Stand-in for the verification server, which can't be had here: a small in-memory HTTP server on
// 127.0.0.1 that answers the endpoints the SDK calls, with ids, tokens, document fields and the
// liveness decision computed from each request and the stored state. Reading text off a document
// (OCR) and judging liveness are stand-ins: a document gets the fields it was sent with plus its
// picture sizes, and a video is alive when it is an MP4/3GP container.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

public final class VerificationServer {

    private static final class Identity {
        final String id = newId();
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Document> documents = new ArrayList<>();
        String docToken;
        String videoToken;
        byte[] selfie;
        final List<byte[]> videos = new ArrayList<>();
    }

    private static final class Document {
        final String id = newId();
        final Identity identity;
        String type;
        String country;
        String region;
        final List<String> sides = new ArrayList<>();
        final List<byte[]> pictures = new ArrayList<>();
        final List<String> sizes = new ArrayList<>();
        /** Values the user corrected through PATCH documents/{id}, by field id. */
        final Map<String, String> corrected = new HashMap<>();

        Document(Identity pIdentity) {
            identity = pIdentity;
        }
    }

    /** A request body split into text fields and file parts (parts that carry a filename). */
    private static final class Form {
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        Object json;
    }

    /** An answer other than 200: {"message": ...} plus, for a retake, the new upload link. */
    private static final class Refusal extends Exception {
        final int code;
        final Map<String, Object> body;

        Refusal(int pCode, String pMessage, Map<String, Object> pLinks) {
            super(pMessage);
            code = pCode;
            body = obj("message", pMessage);
            if (pLinks != null) body.put("_links", pLinks);
        }

        Refusal(int pCode, String pMessage) {
            this(pCode, pMessage, null);
        }
    }

    private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("[;\\s]filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
    private final byte[] mMerchant;
    private final byte[] mCountries;
    private final Map<String, Identity> mIdentities = new HashMap<>();
    private final Map<String, Document> mDocuments = new HashMap<>();

    private VerificationServer(HttpServer pServer, byte[] pMerchant, byte[] pCountries) {
        mServer = pServer;
        mMerchant = pMerchant;
        mCountries = pCountries;
    }

    /** Binds 127.0.0.1 only; port 0 takes any free port. */
    public static VerificationServer start(int port, File merchantJson, File countriesJson) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        final VerificationServer server = new VerificationServer(http, readData(merchantJson), readData(countriesJson));
        http.createContext("/", server::handle);
        http.setExecutor(server.mExecutor);
        http.start();
        return server;
    }

    public String publicUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/v1/";
    }

    public String privateUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/v1/";
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: VerificationServer PORT merchant.json countries.json");
            System.exit(2);
        }
        VerificationServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("public URL:  " + server.publicUrl());
        System.out.println("private URL: " + server.privateUrl());
    }

    // <editor-fold desc="Read-only views for tests">
    public synchronized Map<String, String> identityFields(String identityId) {
        Identity identity = mIdentities.get(identityId);
        return identity == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(identity.fields));
    }

    public synchronized int documentCount(String identityId) {
        Identity identity = mIdentities.get(identityId);
        return identity == null ? 0 : identity.documents.size();
    }

    public synchronized boolean hasSelfie(String identityId) {
        Identity identity = mIdentities.get(identityId);
        return identity != null && identity.selfie != null;
    }

    public synchronized int videoCount(String identityId) {
        Identity identity = mIdentities.get(identityId);
        return identity == null ? 0 : identity.videos.size();
    }

    public synchronized Map<String, String> correctedFields(String documentId) {
        Document document = mDocuments.get(documentId);
        return document == null ? null : Collections.unmodifiableMap(new HashMap<>(document.corrected));
    }
    // </editor-fold>

    private void handle(HttpExchange pExchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            answer = answer(pExchange);
        } catch (Refusal r) {
            code = r.code;
            answer = r.body;
        } catch (RuntimeException e) {
            code = 500;
            answer = obj("message", String.valueOf(e));
        }
        byte[] out = answer instanceof byte[] ? (byte[]) answer : Json.write(answer).getBytes(StandardCharsets.UTF_8);
        pExchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        pExchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = pExchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object answer(HttpExchange pExchange) throws IOException, Refusal {
        // The JDK server undoes the chunked transfer coding, so this is the plain body.
        byte[] body = readAll(pExchange.getRequestBody());
        String auth = pExchange.getRequestHeaders().getFirst("Authorization");
        // The scheme must be spelled "Bearer" with one space, so "bearer x" gets 401, even though
        // HTTP auth schemes are case-insensitive. Any non-empty token is accepted.
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            throw new Refusal(401, "Missing bearer token");
        }
        String method = pExchange.getRequestMethod();
        String path = pExchange.getRequestURI().getPath();
        if (method.equals("GET") && path.equals("/api/v1/merchants/me")) return mMerchant;
        if (!path.startsWith("/v1/")) throw new Refusal(404, "Not found: " + path);

        String[] parts = path.substring(4).split("/");
        String route = method + " " + path.substring(4).replaceFirst("^(identities|documents)/[^/]+", "$1/{id}");
        Form form = form(pExchange.getRequestHeaders().getFirst("Content-Type"), body);
        String token = form.fields.containsKey("token") ? form.fields.get("token")
                : query(pExchange.getRequestURI().getRawQuery()).get("token");

        synchronized (this) {
            switch (route) {
                case "GET countries":
                    return mCountries;
                case "POST identities":
                    return createIdentity(form);
                case "POST identities/{id}/documents":
                    return submitDocument(identity(parts[1]), form, token);
                case "PUT documents/{id}":
                    return addPicture(document(parts[1]), form, token);
                case "PATCH documents/{id}":
                    return correctFields(document(parts[1]), form.json);
                case "PUT identities/{id}/selfie-photo":
                case "POST identities/{id}/faces":
                    return storeSelfie(identity(parts[1]), form);
                case "POST identities/{id}/selfie-video":
                    return uploadVideo(identity(parts[1]), form, token);
                default:
                    throw new Refusal(404, "Not found: " + method + " " + path);
            }
        }
    }

    // <editor-fold desc="Endpoints">
    private Object createIdentity(Form pForm) throws Refusal {
        // Older forms of the request send a photo or a video with it.
        byte[] photo = pForm.files.containsKey("photo") ? pForm.files.get("photo") : pForm.files.get("picture");
        byte[] video = pForm.files.get("video");
        for (byte[] file : pForm.files.values()) {
            if (file.length == 0) throw new Refusal(400, "Empty upload");
        }
        if (photo != null && decode(photo) == null) throw new Refusal(400, "Face not detected");

        Identity identity = new Identity();
        identity.fields.putAll(pForm.fields);
        identity.selfie = photo;
        if (video != null) identity.videos.add(video);
        mIdentities.put(identity.id, identity);
        return obj("id", identity.id,
                "_links", obj("upload-document", link(newDocLink(identity)),
                        "upload-video", link(newVideoLink(identity))));
    }

    private Object submitDocument(Identity pIdentity, Form pForm, String pToken) throws Refusal {
        checkToken(pToken, pIdentity.docToken);
        String type = pForm.fields.get("type");
        if (type == null || type.isEmpty()) throw new Refusal(400, "Document type missing");
        BufferedImage image = readablePicture(pIdentity, pForm);

        Document document = new Document(pIdentity);
        document.type = type;
        document.country = pForm.fields.get("country");
        document.region = pForm.fields.get("region");
        addSide(document, pForm, "front", image);
        pIdentity.documents.add(document);
        mDocuments.put(document.id, document);
        return documentJson(document);
    }

    private Object addPicture(Document pDocument, Form pForm, String pToken) throws Refusal {
        checkToken(pToken, pDocument.identity.docToken);
        BufferedImage image = readablePicture(pDocument.identity, pForm);
        if (pForm.fields.containsKey("type")) pDocument.type = pForm.fields.get("type");
        addSide(pDocument, pForm, "back", image);
        return documentJson(pDocument);
    }

    /** Body {"fields": [{"id": ..., "value": ...}]}: values the user typed over the read ones. */
    private Object correctFields(Document pDocument, Object pJson) throws Refusal {
        Object fields = pJson instanceof Map ? ((Map<?, ?>) pJson).get("fields") : null;
        if (!(fields instanceof List)) throw new Refusal(400, "Fields missing");
        Map<String, String> corrected = new HashMap<>();
        List<Map<String, Object>> known = fields(pDocument);
        for (Object field : (List<?>) fields) {
            Object id = field instanceof Map ? ((Map<?, ?>) field).get("id") : null;
            Object value = field instanceof Map ? ((Map<?, ?>) field).get("value") : null;
            boolean isKnown = false;
            for (Map<String, Object> k : known) isKnown |= k.get("id").equals(id);
            if (!isKnown || !(value instanceof String)) throw new Refusal(400, "Unknown field " + id);
            corrected.put((String) id, (String) value);
        }
        pDocument.corrected.putAll(corrected);
        return documentJson(pDocument);
    }

    private Object storeSelfie(Identity pIdentity, Form pForm) throws Refusal {
        byte[] photo = pForm.files.get("photo");
        if (photo == null || photo.length == 0) throw new Refusal(400, "Photo missing");
        if (decode(photo) == null) throw new Refusal(400, "Face not detected");
        pIdentity.selfie = photo;
        for (Map.Entry<String, String> field : pForm.fields.entrySet()) {
            if (field.getKey().startsWith("metadata[")) pIdentity.fields.put(field.getKey(), field.getValue());
        }
        return obj("id", pIdentity.id, "selfie", "stored");
    }

    private Object uploadVideo(Identity pIdentity, Form pForm, String pToken) throws Refusal {
        checkToken(pToken, pIdentity.videoToken);
        byte[] video = pForm.files.get("video");
        if (video == null || video.length == 0) {
            throw new Refusal(400, "Video missing", obj("upload-video", link(newVideoLink(pIdentity))));
        }
        pIdentity.videos.add(video);
        // Liveness stand-in: an MP4/3GP container (bytes 4..7 are "ftyp") counts as alive.
        boolean alive = video.length >= 8 && new String(video, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp");
        if (alive) {
            return obj("_links", obj("self", link(privateUrl() + "identities/" + pIdentity.id + "/selfie-video")));
        }
        return obj("_links", obj("upload-video", link(newVideoLink(pIdentity))));
    }
    // </editor-fold>

    // <editor-fold desc="Helpers">
    private Identity identity(String pId) throws Refusal {
        Identity identity = mIdentities.get(pId);
        if (identity == null) throw new Refusal(404, "Identity not found");
        return identity;
    }

    private Document document(String pId) throws Refusal {
        Document document = mDocuments.get(pId);
        if (document == null) throw new Refusal(404, "Document not found");
        return document;
    }

    private static void checkToken(String pGiven, String pCurrent) throws Refusal {
        if (pGiven != null && !pGiven.equals(pCurrent)) throw new Refusal(403, "Token not valid");
    }

    /** The decoded picture part; a missing or empty one is refused, an undecodable one is retaken. */
    private BufferedImage readablePicture(Identity pIdentity, Form pForm) throws Refusal {
        byte[] picture = pForm.files.get("picture");
        if (picture == null || picture.length == 0) throw new Refusal(400, "Picture missing");
        BufferedImage image = decode(picture);
        if (image == null) {
            throw new Refusal(400, "Document not readable", obj("upload-document", link(newDocLink(pIdentity))));
        }
        return image;
    }

    private static void addSide(Document pDocument, Form pForm, String pDefaultSide, BufferedImage pImage) {
        String side = pForm.fields.get("side");
        pDocument.sides.add(side == null || side.isEmpty() ? pDefaultSide : side);
        pDocument.pictures.add(pForm.files.get("picture"));
        pDocument.sizes.add(pImage.getWidth() + "x" + pImage.getHeight());
    }

    private Map<String, Object> documentJson(Document pDocument) {
        return obj("id", pDocument.id,
                "status", "ready",
                "type", pDocument.type,
                "fields", fields(pDocument),
                "_links", obj("pictures", link(privateUrl() + "documents/" + pDocument.id + "/pictures"),
                        "upload-document", link(newDocLink(pDocument.identity))));
    }

    /**
     * OCR stand-in: nothing is read off the picture but its size, so the document number is left
     * for the user to type (required, empty until corrected).
     */
    private static List<Map<String, Object>> fields(Document pDocument) {
        List<Map<String, Object>> fields = new ArrayList<>();
        fields.add(field("type", "Document type", pDocument.type, false));
        if (pDocument.country != null) fields.add(field("country", "Country", pDocument.country, false));
        if (pDocument.region != null) fields.add(field("region", "Region", pDocument.region, false));
        for (int i = 0; i < pDocument.sides.size(); i++) {
            String side = pDocument.sides.get(i);
            fields.add(field(side + "-image-size", "Image size (" + side + ")", pDocument.sizes.get(i), false));
        }
        fields.add(field("documentNumber", "Document number", "", true));
        for (Map<String, Object> field : fields) {
            String corrected = pDocument.corrected.get((String) field.get("id"));
            if (corrected != null) field.put("value", corrected);
        }
        return fields;
    }

    private static Map<String, Object> field(String pId, String pLabel, String pValue, boolean pRequired) {
        return obj("id", pId, "label", pLabel, "value", pValue, "required", pRequired);
    }

    /** Issues a new document token; only the latest one is accepted. */
    private String newDocLink(Identity pIdentity) {
        pIdentity.docToken = newId();
        return privateUrl() + "identities/" + pIdentity.id + "/documents?token=" + pIdentity.docToken;
    }

    /** Issues a new video token; only the latest one is accepted. */
    private String newVideoLink(Identity pIdentity) {
        pIdentity.videoToken = newId();
        return privateUrl() + "identities/" + pIdentity.id + "/selfie-video?token=" + pIdentity.videoToken;
    }

    private static Map<String, Object> link(String pHref) {
        return obj("href", pHref);
    }

    private static Map<String, Object> obj(Object... pKeysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pKeysAndValues.length; i += 2) map.put((String) pKeysAndValues[i], pKeysAndValues[i + 1]);
        return map;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static BufferedImage decode(byte[] pBytes) {
        try {
            // The JDK's ImageIO decodes only a few common formats, such as JPEG, PNG, GIF and BMP.
            // Any other format, and any bytes it cannot read, give null and count as unreadable.
            return ImageIO.read(new ByteArrayInputStream(pBytes));
        } catch (IOException e) {
            return null;
        }
    }

    /** Data files may open with "//" comment lines; the rest is served as is. */
    private static byte[] readData(File pFile) throws IOException {
        String text = new String(Files.readAllBytes(pFile.toPath()), StandardCharsets.UTF_8);
        return text.replaceFirst("^(\\s*//[^\n]*\n)*\\s*", "").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream pIn) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = pIn.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String pRawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (pRawQuery == null) return query;
        for (String pair : pRawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    /** Splits a multipart/form-data body byte by byte, or reads a JSON body. */
    private static Form form(String pContentType, byte[] pBody) throws Refusal {
        Form form = new Form();
        int b = pContentType == null ? -1 : pContentType.indexOf("boundary=");
        // The media type and "boundary=" are matched case-sensitively, though MIME types are
        // case-insensitive, so a differently cased multipart body is parsed as JSON instead.
        if (pContentType != null && pContentType.startsWith("multipart/form-data") && b >= 0) {
            String boundary = pContentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(pBody, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < pBody.length && pBody[start] == '-' && pBody[start + 1] == '-') return form;
                int headerEnd = indexOf(pBody, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int end = headerEnd < 0 ? -1 : indexOf(pBody, nextDelimiter, headerEnd + 4);
                if (end < 0) break;
                String headers = new String(pBody, start, headerEnd - start, StandardCharsets.ISO_8859_1);
                // Only quoted name="..." and filename="..." parameters are found, though
                // Content-Disposition also allows an unquoted token. A part that carries only
                // filename* is kept as a text field.
                Matcher name = NAME.matcher(headers);
                Matcher filename = FILENAME.matcher(headers);
                byte[] content = Arrays.copyOfRange(pBody, headerEnd + 4, end);
                if (!name.find()) break;
                if (filename.find()) form.files.put(name.group(1), content);
                else form.fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                pos = end + 2;
            }
            throw new Refusal(400, "Malformed multipart body");
        }
        if (pBody.length > 0) {
            try {
                form.json = Json.parse(new String(pBody, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new Refusal(400, "Body is not JSON");
            }
        }
        return form;
    }

    private static int indexOf(byte[] pHaystack, byte[] pNeedle, int pFrom) {
        outer:
        for (int i = Math.max(pFrom, 0); i <= pHaystack.length - pNeedle.length; i++) {
            for (int j = 0; j < pNeedle.length; j++) {
                if (pHaystack[i + j] != pNeedle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
    // </editor-fold>
}
