package backend;

/*
 * Stand-in for the app's HTTP backend (EMDR and stability service under /multimedia, practice and
 * meditation under /hm, page statistics under /knowledge, and the media hosts), which cannot be had
 * here. It binds 127.0.0.1 only, keeps its state for the run in memory and computes every reply
 * from the request and that state. All content lies in the class-path resource
 * /backend/backend-data.json (stubs/backend/backend-data.json).
 *
 * RULES (they decide every value the app branches on):
 * R0  A request lacking what a rule needs (empty or unknown emdrRecordId, recordId, tool id, upload
 *     id or practiceID; empty patient id, "" or "null"; unknown titleType, titleNo or col; an answer
 *     outside the allowed values; no `file` part; an upload that is not a WAV) gets code "9" and a
 *     msg saying why. Unknown paths: HTTP 404 with code "9".
 * R1  Patients are keyed by the id the app sends; EMDR records, stability records, uploads and
 *     practice ids are issued in sequence ("1", "2", ...), one counter each.
 * EMDR safety questions, /emdr/stability (data "emdrQuestions"):
 * R2  No titleNo: (re)start the record's questions and answer the first one.
 * R3  A choice answer equal to the question's `alarm` value is an alarm: the record's first alarm
 *     gives audioFlag "1" (mediaUrl = that question's relaxation track), its second one
 *     abnormalFinished "1".
 * R4  A blank question is answered by a recording (audioUrlCode etc., no answer), which is stored.
 * R5  The next question is the following one in the data; after the last one the code is "1" with
 *     finishedStr and nextEMDRResult = title "agreement" (audioFlag "1" as in R3, else no audioFlag).
 * /updateEMDRRecord saves the value or recording under `col` and answers the next step's title
 * (titleAudioUrl, titleStr and nextEMDRResult):
 * R6  targetEvent→memory→badPicture→badCognition→goodCognition→goodLevel (implantationLevel once
 *     the installation has begun), goodLevel→emotion→worryLevel→bodyFeel→desenListen (mediaUrl =
 *     bilateral track), endFeel→harvest→abnormal (the closing text).
 * R7  worryLevel "00" or "01" (nothing to process) → abnormalFinished "1".
 * R8  worryReason / goodReason recorded in under 1 s (nothing said) → abnormalFinished "1".
 * R9  /desensitization/choose/answer: the record's 8th set → abnormalFinished "1"; else posted type
 *     NODE: answer "1" → FEEL, "0" → COGNITION; any other type: "1" → FEEL, "0" → NODE.
 * R10 /desensitization (answer "00".."10") extends the series that starts with the saved
 *     worryLevel: ≤ 1 → finishFlag "1" (installation); above the series' first value →
 *     abnormalFinished "1"; not below the value three rounds earlier → "2"; else "0" (type FEEL).
 * R11 /implantation (answer "01".."07") extends the series that starts with the saved goodLevel:
 *     7 → finishFlag "1" (body scan); below the series' first value → abnormalFinished "1"; not
 *     above the value three rounds earlier → "2"; else "0" with finishFlag "0".
 * R12 /near/hasReason, /near/believe: answer "1" → abnormalFinished "0", "0" → "1".
 * R13 /bodyScan: "0" (nothing left) → finishFlag "1"; "1" → another scan; the third "1" →
 *     abnormalFinished "1".
 * R14 /file/analysis stores the WAV (replacing the upload named by urlKey) and reads its length
 *     from the header. Recognition and analysis are plain stand-ins: audioStrResult only states the
 *     length ("" under 1 s), nlpModelResult "stand-in", nlpResult "spoken"/"silent", confidence
 *     "0.50"/"0.00".
 * R15 /stability/patient/{id}/net (data "stabilityQuestions"): no recordId → a new record and its
 *     first question. An answer equal to the question's `alarm` gives audioFlag "1" with the tool
 *     of that category (stabilityId, mediaUrl) and skips the rest of the category; after the last
 *     question the code is "1".
 * R16 Practice counts per patient and week: set by /num, reset to "0" by /clear.
 * R17 Media: GET under /media/, /music/, /practiceMedia/, /emdrMedia/ → a generated 0.75 s 8 kHz
 *     mono 16-bit WAV tone; under /images/ → a generated 32x32 one-colour PNG. Range bytes=N-[M] →
 *     206, N past the end → 416.
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    static final String ERROR = "9";
    static final int MAX_SETS = 8;
    static final List<String> TITLE_TYPES = Arrays.asList("guide", "targetEvent", "memory",
            "badPicture", "emotion", "bodyFeel", "endFeel", "harvest", "badCognition",
            "goodCognition", "goodLevel", "worryLevel", "desenFeel", "desenListen",
            "implantationReason", "desenReason", "desenBelieve", "implantationBelieve",
            "sayReason", "bodyScanListen", "bodyScan", "confirmGoodCognition", "implantationLevel",
            "stabilityLifeAbnormal", "worryLevelAbnormal", "abnormal", "node", "agreement", "implantation");
    /** R6: the step that follows a recorded step. */
    static final Map<String, String> RECORD_NEXT = Map.of("targetEvent", "memory", "memory", "badPicture",
            "badPicture", "badCognition", "emotion", "worryLevel", "bodyFeel", "desenListen",
            "endFeel", "harvest", "harvest", "abnormal");
    static final Pattern STABILITY_NET = Pattern.compile("/multimedia/stability/patient/([^/]*)/net");
    static final Pattern STABILITY_DETAIL = Pattern.compile("/multimedia/stability/([^/]*)/detail");
    static final Pattern PRACTICE = Pattern.compile("/hm/patient/([^/]*)/practice(/clear|/num)?");
    static final Pattern KNOWLEDGE = Pattern.compile(
            "/knowledge/user/([^/]*)/product/([^/]+)/platform/([^/]+)/version/([^/]*)/page/([^/]+)");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Map<String, byte[]> MEDIA = new ConcurrentHashMap<>();
    private static String startedUrl;

    // ---- content (backend-data.json) ----
    static class Option { String text, value; }
    static class Group { String title; List<String> content; }
    static class Tool { String stabilityToolId, title, category, media, image, mediaFee, totalTime; }

    static class Question {
        String titleNo, category, categoryName, questionType, question, alarm, media;
        List<Option> options;
    }

    static class Data {
        List<Question> emdrQuestions, stabilityQuestions;
        List<Tool> stabilityTools;
        List<Group> badCognition, goodCognition;
        Map<String, String> titles, tracks;
        String finishedStr, protocol;
        List<Map<String, String>> meditations;
        List<String> practiceWeeks;
    }

    // ---- state (one run, in memory) ----
    static class Practice { String practiceTitle, practiceNum = "0", practiceID; }
    static class Upload { String id; byte[] wav; double seconds; int takes; }

    static class Patient {
        String id;
        List<String> emdrRecords = new ArrayList<>(), stabilityRecords = new ArrayList<>();
        Map<String, Practice> weeks = new LinkedHashMap<>();
        List<Map<String, Object>> pageVisits = new ArrayList<>();
    }

    static class Emdr {
        String id, patientId;
        Map<String, Object> fields = new LinkedHashMap<>();                  // every saved col
        List<Map<String, Object>> safetyAnswers = new ArrayList<>();
        int alarms, sets;
        List<String> setAnswers = new ArrayList<>(), scans = new ArrayList<>();
        List<Integer> worry = new ArrayList<>(), good = new ArrayList<>();   // rating series
        boolean installation;
    }

    static class Stability {
        String id, patientId, fee;
        int position;
        List<Map<String, Object>> answers = new ArrayList<>();
    }

    static class Req {
        String path, base;
        Map<String, String> p = new LinkedHashMap<>();          // query, form fields, text parts
        Map<String, byte[]> files = new LinkedHashMap<>();      // multipart parts with a filename
    }

    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String msg) {
            super(msg);
        }
    }

    final Data data;
    final Map<String, Patient> patients = new LinkedHashMap<>();
    final Map<String, Emdr> emdrRecords = new LinkedHashMap<>();
    final Map<String, Stability> stabilityRecords = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    int emdrSeq, stabilitySeq, uploadSeq, practiceSeq;

    Backend(Data data) {
        this.data = data;
    }

    // ---- public API ----

    /** Starts once per class loader on a free port, sets "valtaria.server" and returns the URL. */
    public static synchronized String start() {
        if (startedUrl == null) {
            // Started from a daemon thread, so the server's own threads are daemons too and do
            // not keep a test JVM alive.
            FutureTask<HttpServer> task = new FutureTask<>(() -> start(0));
            Thread starter = new Thread(task, "backend-start");
            starter.setDaemon(true);
            starter.start();
            try {
                startedUrl = "http://127.0.0.1:" + task.get().getAddress().getPort();
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in did not start", e);
            }
            System.setProperty("valtaria.server", startedUrl);
        }
        return startedUrl;
    }

    /** Binds 127.0.0.1:port (0 = a free port) with a fresh state. */
    public static HttpServer start(int port) {
        try {
            Backend backend = new Backend(loadData());
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", backend::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-http");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("backend stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** The class-path resource, or the file beside this source when run from the repo root. */
    static Data loadData() throws IOException {
        InputStream in = Backend.class.getResourceAsStream("/backend/backend-data.json");
        try (InputStreamReader reader = new InputStreamReader(
                in != null ? in : new FileInputStream("stubs/backend/backend-data.json"), StandardCharsets.UTF_8)) {
            Data d = GSON.fromJson(reader, Data.class);
            List<Question> qs = d.emdrQuestions;
            check(!isBlankType(qs.get(qs.size() - 1)) && qs.stream().anyMatch(Backend::isBlankType),
                    "emdrQuestions need a blank question that is not the last");
            qs.forEach(q -> check(isBlankType(q) || q.media != null && checkChoice(q), "emdrQuestion " + q.titleNo));
            d.stabilityQuestions.forEach(q -> check(!isBlankType(q) && checkChoice(q)
                    && d.stabilityTools.stream().anyMatch(t -> t.category.equals(q.category)),
                    "stabilityQuestion " + q.titleNo + " (choice, alarm, tool of its category)"));
            check(d.stabilityTools.size() >= 3, "stabilityTools: at least three");
            check(d.badCognition.size() <= 4 && d.goodCognition.size() <= 4, "cognitions: at most four groups");
            check(d.titles.keySet().containsAll(TITLE_TYPES), "titles: missing titleTypes");
            check(d.tracks.keySet().containsAll(List.of("bilateral", "installation", "bodyScan")), "tracks");
            check(d.meditations.size() >= 2, "meditations: at least two");
            check(d.practiceWeeks.equals(List.of("第一周", "第二周", "第三周", "第四周")), "practiceWeeks");
            check(d.protocol != null && d.finishedStr != null, "protocol, finishedStr");
            return d;
        }
    }

    static boolean checkChoice(Question q) {
        return q.options != null && q.options.size() >= 2 && hasOption(q, q.alarm);
    }

    static void check(boolean ok, String msg) {
        if (!ok) {
            throw new IllegalStateException("backend-data.json: " + msg);
        }
    }

    static boolean isBlankType(Question q) {
        return "blank".equals(q.questionType);
    }

    static boolean hasOption(Question q, String value) {
        return value != null && q.options.stream().anyMatch(o -> value.equals(o.value));
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.matches("/(media|music|practiceMedia|emdrMedia|images)/.+")) {
                serveMedia(ex, path);
                return;
            }
            Req req = read(ex);
            Object reply;
            try {
                synchronized (this) {
                    reply = route(req);
                }
            } catch (Fail f) {
                // Replies whose data the app parses as a String or a list get no data on errors.
                boolean noData = path.matches(".*/(protocol|getGoodCognition|stability/list|practice|practice/num)")
                        || path.startsWith("/knowledge/");
                reply = noData ? map("code", ERROR, "msg", f.getMessage())
                        : map("code", ERROR, "msg", f.getMessage(), "data", map());
            }
            if (reply == null) {
                sendJson(ex, 404, map("code", ERROR, "msg", "no such address: " + path));
            } else {
                sendJson(ex, 200, reply);
            }
        } catch (RuntimeException e) {
            sendJson(ex, 500, map("code", ERROR, "msg", "stand-in failure: " + e));
        } finally {
            ex.close();
        }
    }

    static Req read(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        req.base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
        parseForm(ex.getRequestURI().getRawQuery(), req.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") && boundary.find()) {
            parseMultipart(body, boundary.group(1), req);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), req.p);
        }
        return req;
    }

    static void parseForm(String s, Map<String, String> into) {
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (!k.isEmpty()) {
                into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Text parts go to req.p, parts with a filename to req.files (bytes kept as ISO-8859-1 chars). */
    static void parseMultipart(byte[] body, String boundary, Req req) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            String name = split < 0 ? null : headerParam(part.substring(0, split), "name");
            if (name == null) {
                continue;       // preamble and the closing "--"
            }
            String content = part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headerParam(part.substring(0, split), "filename") != null) {
                req.files.put(name, bytes);
            } else {
                req.p.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    static String headerParam(String headers, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static void sendJson(HttpExchange ex, int status, Object reply) throws IOException {
        byte[] bytes = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> ok(Object data) {
        return map("code", "0", "msg", "成功", "data", data);
    }

    static boolean blank(String s) {
        return s == null || s.isEmpty();
    }

    /** R0: a request lacking what a rule needs. */
    static void need(boolean ok, String msg) {
        if (!ok) {
            throw new Fail(msg);
        }
    }

    Object route(Req q) {
        String path = q.path;
        switch (path) {
            case "/multimedia/emdr/add": return emdrAdd(q);
            case "/multimedia/emdr/title/str": return titleStr(q);
            case "/multimedia/emdr/stability": return emdrStability(q);
            case "/multimedia/emdr/protocol": return ok(data.protocol);
            case "/multimedia/file/analysis": return analysis(q);
            case "/multimedia/updateEMDRRecord": return update(q);
            case "/multimedia/cognition/list":
                emdr(q);
                return ok(map("BadCognition", data.badCognition, "GoodCognition", data.goodCognition));
            case "/multimedia/desensitization/choose/answer": return chooseAnswer(q);
            case "/multimedia/desensitization": return desensitization(q);
            case "/multimedia/near/hasReason": return near(q, "hasReason");
            case "/multimedia/near/believe": return near(q, "believe");
            case "/multimedia/implantation": return implantation(q);
            case "/multimedia/bodyScan": return bodyScan(q);
            case "/multimedia/getGoodCognition": {
                Object v = emdr(q).fields.get("goodCognition");
                need(v != null, "no goodCognition saved for this record");
                return ok(v);
            }
            case "/multimedia/stability/list": {
                List<Object> list = new ArrayList<>();
                data.stabilityTools.forEach(t -> list.add(tool(q, t)));
                return ok(list);
            }
            case "/hm/meditation/list": return ok(data.meditations);
            default:
                break;
        }
        Matcher m = STABILITY_NET.matcher(path);
        if (m.matches()) {
            return stabilityNet(q, patient(m.group(1)));
        }
        m = STABILITY_DETAIL.matcher(path);
        if (m.matches()) {
            String id = m.group(1);
            return ok(tool(q, data.stabilityTools.stream().filter(t -> t.stabilityToolId.equals(id))
                    .findFirst().orElseThrow(() -> new Fail("unknown stability tool " + id))));
        }
        m = PRACTICE.matcher(path);
        if (m.matches()) {
            return practice(q, patient(m.group(1)), m.group(2));
        }
        m = KNOWLEDGE.matcher(path);
        if (m.matches()) {
            Patient patient = patient(m.group(1));
            Map<String, Object> visit = map("product", m.group(2), "platform", m.group(3),
                    "version", m.group(4), "page", m.group(5));
            visit.putAll(q.p);
            patient.pageVisits.add(visit);
            return map("code", "0", "msg", "recorded visit " + patient.pageVisits.size());
        }
        return null;
    }

    // ---- lookups and shapes ----

    Patient patient(String id) {
        need(!blank(id) && !"null".equals(id), "patient id is empty");
        return patients.computeIfAbsent(id, k -> {
            Patient p = new Patient();
            p.id = k;
            for (String week : data.practiceWeeks) {
                Practice practice = new Practice();
                practice.practiceTitle = week;
                practice.practiceID = String.valueOf(++practiceSeq);
                p.weeks.put(week, practice);
            }
            return p;
        });
    }

    Emdr emdr(Req q) {
        String id = q.p.get("emdrRecordId");
        need(!blank(id), "emdrRecordId is missing");
        need(emdrRecords.containsKey(id), "unknown emdrRecordId " + id);
        return emdrRecords.get(id);
    }

    Upload upload(String id) {
        need(!blank(id), "audioUrlCode is missing");
        need(uploads.containsKey(id), "unknown audioUrlCode " + id);
        return uploads.get(id);
    }

    Tool toolOf(String category) {
        return data.stabilityTools.stream().filter(t -> t.category.equals(category)).findFirst().orElseThrow();
    }

    static String yesNo(String answer) {
        need("1".equals(answer) || "0".equals(answer), "answer must be \"1\" or \"0\"");
        return answer;
    }

    static int level(String value, int min, int max) {
        int v = value != null && value.trim().matches("\\d{1,3}") ? Integer.parseInt(value.trim()) : -1;
        need(v >= min && v <= max, "value must be a rating from " + min + " to " + max);
        return v;
    }

    static String media(Req q, String dir, String name) {
        return name == null ? null : q.base + "/" + dir + "/" + name;
    }

    String track(Req q, String key) {
        return media(q, "media", data.tracks.get(key));
    }

    /** A step's prompt: text from the data (cognitions filled in) and its audio address. */
    Map<String, Object> title(Req q, String type, Emdr r) {
        String text = data.titles.get(type);
        for (String col : new String[] {"goodCognition", "badCognition"}) {
            Object v = r == null ? null : r.fields.get(col);
            text = text.replace("{" + col + "}", v == null ? "" : v.toString());
        }
        return map("titleAudioUrl", media(q, "media", "title-" + type + ".mp3"), "titleStr", text);
    }

    Map<String, Object> question(Req q, Question src) {
        return map("question", src.question, "questionType", src.questionType, "titleNo", src.titleNo,
                "category", src.category, "titleAudioUrl", media(q, "media", "question-" + src.titleNo + ".mp3"),
                "mediaUrl", media(q, "media", src.media), "options", src.options == null ? List.of() : src.options);
    }

    Map<String, Object> tool(Req q, Tool t) {
        return map("stabilityToolId", t.stabilityToolId, "title", t.title, "category", t.category,
                "mediaUrl", media(q, "media", t.media), "backImageUrl", media(q, "images", t.image),
                "mediaFee", t.mediaFee, "totalTime", t.totalTime);
    }

    /** The usual EMDR step reply: flags, the audio to play and the next step's prompt. */
    Map<String, Object> step(Req q, Emdr r, String abnormal, String finish, String track, String next) {
        return map("emdrRecordId", r.id, "abnormalFinished", abnormal, "finishFlag", finish,
                "mediaUrl", track(q, track), "nextEMDRResult", title(q, next, r));
    }

    // ---- EMDR ----

    Object emdrAdd(Req q) {
        Patient patient = patient(q.p.get("patientid"));
        Emdr r = new Emdr();
        r.id = String.valueOf(++emdrSeq);
        r.patientId = patient.id;
        emdrRecords.put(r.id, r);
        patient.emdrRecords.add(r.id);
        return ok(map("emdrRecordId", r.id));
    }

    Object titleStr(Req q) {
        String type = q.p.get("titleType");
        need(type != null && data.titles.containsKey(type), "unknown titleType " + type);
        Emdr r = blank(q.p.get("emdrRecordId")) ? null : emdr(q);
        Map<String, Object> d = title(q, type, r);
        d.put("emdrRecordId", r == null ? null : r.id);
        return ok(d);
    }

    Object emdrStability(Req q) {
        Emdr r = emdr(q);
        List<Question> qs = data.emdrQuestions;
        String titleNo = q.p.get("titleNo");
        if (blank(titleNo)) {                                                   // R2
            r.safetyAnswers.clear();
            r.alarms = 0;
            return ok(map("stabilityJsonPo", question(q, qs.get(0)), "mediaUrl", media(q, "media", qs.get(0).media),
                    "audioFlag", "0", "abnormalFinished", "0"));
        }
        Question asked = qs.stream().filter(x -> x.titleNo.equals(titleNo)).findFirst()
                .orElseThrow(() -> new Fail("unknown titleNo " + titleNo));
        int i = qs.indexOf(asked);
        String answer = q.p.get("answer");
        Map<String, Object> saved = map("titleNo", titleNo, "title", q.p.get("title"));
        if (isBlankType(asked)) {                                               // R4
            need(answer == null, "question " + titleNo + " is answered by a recording");
            saved.putAll(recording(q));
        } else {
            need(hasOption(asked, answer), "answer to question " + titleNo + " must be one of its option values");
            saved.put("answer", answer);
        }
        r.safetyAnswers.add(saved);
        boolean alarm = !isBlankType(asked) && answer.equals(asked.alarm);
        Question next = i + 1 < qs.size() ? qs.get(i + 1) : null;
        Map<String, Object> d = map("abnormalFinished", "0", "audioFlag", alarm ? "1" : "0", "category", asked.category,
                "mediaUrl", media(q, "media", alarm || next == null ? asked.media : next.media));
        if (alarm && ++r.alarms > 1) {                                          // R3
            d.put("abnormalFinished", "1");
            d.put("audioFlag", "0");
            d.put("nextEMDRResult", title(q, "endFeel", r));
            return ok(d);
        }
        if (next != null) {
            d.put("stabilityJsonPo", question(q, next));
            return ok(d);
        }
        d.put("finishedStr", data.finishedStr);                                 // R5
        d.put("nextEMDRResult", title(q, "agreement", r));
        d.remove("audioFlag", "0");
        return map("code", "1", "msg", "安全评估完成", "data", d);
    }

    /** The recording fields the app posts after /file/analysis; the upload must exist. */
    Map<String, Object> recording(Req q) {
        Upload u = upload(q.p.get("audioUrlCode"));
        return map("audioUrlCode", u.id, "seconds", u.seconds, "audioStrResult", q.p.get("audioStrResult"),
                "nlpModelResult", q.p.get("nlpModelResult"), "nlpResult", q.p.get("nlpResult"),
                "confidence", q.p.get("confidence"));
    }

    Object analysis(Req q) {                                                    // R14
        byte[] file = q.files.get("file");
        need(file != null, "no file part in the upload");
        double seconds = wavSeconds(file);
        need(seconds >= 0, "the uploaded file is not a WAV recording");
        String key = q.p.get("urlKey");
        need(blank(key) || uploads.containsKey(key), "unknown urlKey " + key);
        Upload u = blank(key) ? new Upload() : uploads.get(key);
        if (u.id == null) {
            u.id = String.valueOf(++uploadSeq);
            uploads.put(u.id, u);
        }
        u.wav = file;
        u.seconds = seconds;
        u.takes++;
        boolean spoken = seconds >= 1.0;
        return ok(map("audioUrlCode", u.id, "urlKey", u.id,
                "audioStrResult", spoken ? String.format(Locale.ROOT, "（%.1f秒的录音）", seconds) : "",
                "nlpModelResult", "stand-in", "nlpResult", spoken ? "spoken" : "silent",
                "confidence", spoken ? "0.50" : "0.00"));
    }

    /** Length in seconds from the RIFF header (data size / byte rate), -1 if not a WAV. */
    static double wavSeconds(byte[] b) {
        if (b.length < 12 || !ascii(b, 0, "RIFF") || !ascii(b, 8, "WAVE")) {
            return -1;
        }
        ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        long byteRate = 0;
        long dataSize = -1;
        for (long off = 12; off + 8 <= b.length; ) {
            long size = buf.getInt((int) off + 4) & 0xffffffffL;
            if (ascii(b, (int) off, "fmt ") && off + 20 <= b.length) {
                byteRate = buf.getInt((int) off + 16) & 0xffffffffL;
            } else if (ascii(b, (int) off, "data")) {
                dataSize = Math.min(size, b.length - off - 8);
            }
            off += 8 + size + (size & 1);
        }
        return byteRate <= 0 || dataSize < 0 ? -1 : (double) dataSize / byteRate;
    }

    static boolean ascii(byte[] b, int off, String s) {
        return off + 4 <= b.length && new String(b, off, 4, StandardCharsets.ISO_8859_1).equals(s);
    }

    Object update(Req q) {
        Emdr r = emdr(q);
        String col = q.p.get("col") == null ? "" : q.p.get("col");
        String abnormal = "0";
        String track = "bilateral";
        String next;
        switch (col) {
            case "targetEvent": case "memory": case "badPicture": case "emotion":
            case "bodyFeel": case "endFeel": case "harvest":                   // R6
                r.fields.put(col, recording(q));
                next = RECORD_NEXT.get(col);
                break;
            case "badCognition": case "goodCognition": {
                String v = q.p.get("value");
                List<Group> groups = col.equals("badCognition") ? data.badCognition : data.goodCognition;
                need(v != null && groups.stream().anyMatch(g -> g.content.contains(v)),
                        "value is not one of the " + col + " labels");
                r.fields.put(col, v);
                next = col.equals("badCognition") ? "goodCognition" : r.installation ? "implantationLevel" : "goodLevel";
                break;
            }
            case "goodLevel": case "worryLevel": {                             // a series starts
                boolean good = col.equals("goodLevel");
                int v = level(q.p.get("value"), good ? 1 : 0, good ? 7 : 10);
                List<Integer> series = good ? r.good : r.worry;
                series.clear();
                series.add(v);
                r.fields.put(col, q.p.get("value"));
                abnormal = !good && v <= 1 ? "1" : "0";                         // R7
                next = good ? "emotion" : v <= 1 ? "endFeel" : "bodyFeel";
                break;
            }
            case "worryReason": case "goodReason": {                           // R8
                Map<String, Object> rec = recording(q);
                r.fields.put(col, rec);
                boolean silent = (Double) rec.get("seconds") < 1.0;
                abnormal = silent ? "1" : "0";
                track = col.equals("worryReason") ? "installation" : "bodyScan";
                next = silent ? "endFeel" : col.equals("worryReason") ? "desenBelieve" : "implantationBelieve";
                break;
            }
            default:
                throw new Fail("unknown col " + col);
        }
        Map<String, Object> d = step(q, r, abnormal, null, track, next);
        d.putAll(title(q, next, r));
        return ok(d);
    }

    Object chooseAnswer(Req q) {                                                // R9
        Emdr r = emdr(q);
        String answer = yesNo(q.p.get("answer"));
        String type = q.p.get("desensitizationType");
        r.setAnswers.add(type + ":" + answer);
        if (++r.sets >= MAX_SETS) {
            return ok(step(q, r, "1", null, "bilateral", "endFeel"));
        }
        String nextType = answer.equals("1") ? "FEEL" : "NODE".equals(type) ? "COGNITION" : "NODE";
        Map<String, Object> d = step(q, r, "0", null, "bilateral",
                nextType.equals("FEEL") ? "desenFeel" : nextType.equals("NODE") ? "node" : "worryLevel");
        d.put("desensitizationType", nextType);
        d.put("urlKey", "");
        return ok(d);
    }

    Object desensitization(Req q) {                                             // R10
        Emdr r = emdr(q);
        int v = level(q.p.get("answer"), 0, 10);
        r.worry.add(v);
        int n = r.worry.size() - 1;
        Map<String, Object> d;
        if (v <= 1) {
            r.installation = true;
            d = step(q, r, "0", "1", "bilateral", "confirmGoodCognition");
        } else if (v > r.worry.get(0)) {
            d = step(q, r, "1", "0", "bilateral", "endFeel");
        } else if (n >= 3 && v >= r.worry.get(n - 3)) {
            d = step(q, r, "2", "0", "installation", "desenReason");
        } else {
            d = step(q, r, "0", "0", "bilateral", "desenFeel");
        }
        d.put("desensitizationType", "FEEL");
        return ok(d);
    }

    Object implantation(Req q) {                                                // R11
        Emdr r = emdr(q);
        int v = level(q.p.get("answer"), 1, 7);
        r.installation = true;
        r.good.add(v);
        int n = r.good.size() - 1;
        if (v == 7) {
            return ok(step(q, r, "0", "1", "bodyScan", "bodyScanListen"));
        } else if (v < r.good.get(0)) {
            return ok(step(q, r, "1", "0", "installation", "endFeel"));
        } else if (n >= 3 && v <= r.good.get(n - 3)) {
            return ok(step(q, r, "2", "0", "bodyScan", "implantationReason"));
        }
        return ok(step(q, r, "0", "0", "installation", "implantation"));
    }

    Object near(Req q, String question) {                                       // R12
        Emdr r = emdr(q);
        String answer = yesNo(q.p.get("answer"));
        r.fields.put(question, answer);
        return ok(step(q, r, answer.equals("1") ? "0" : "1", null, "bodyScan", answer.equals("0") ? "endFeel"
                : question.equals("hasReason") ? "sayReason" : "bodyScanListen"));
    }

    Object bodyScan(Req q) {                                                    // R13
        Emdr r = emdr(q);
        String answer = yesNo(q.p.get("answer"));
        r.scans.add(answer);
        if (answer.equals("0")) {
            return ok(step(q, r, "0", "1", "installation", "implantation"));
        } else if (r.scans.stream().filter("1"::equals).count() >= 3) {
            return ok(step(q, r, "1", "0", "bodyScan", "endFeel"));
        }
        return ok(step(q, r, "0", "0", "bodyScan", "bodyScanListen"));
    }

    // ---- stability questionnaire ----

    Object stabilityNet(Req q, Patient patient) {                               // R15
        List<Question> qs = data.stabilityQuestions;
        String recordId = q.p.get("recordId");
        if (blank(recordId)) {
            need(!q.p.containsKey("answer"), "recordId is missing");
            Stability s = new Stability();
            s.id = String.valueOf(++stabilitySeq);
            s.patientId = patient.id;
            s.fee = q.p.getOrDefault("fee", "0");
            stabilityRecords.put(s.id, s);
            patient.stabilityRecords.add(s.id);
            return ok(stabilityData(q, s, qs.get(0), toolOf(qs.get(0).category), false));
        }
        Stability s = stabilityRecords.get(recordId);
        need(s != null && s.patientId.equals(patient.id), "unknown recordId " + recordId + " for patient " + patient.id);
        need(s.position < qs.size(), "the questionnaire of record " + recordId + " is finished");
        Question asked = qs.get(s.position);
        String answer = q.p.get("answer");
        need(hasOption(asked, answer), "answer must be one of the option values of question " + asked.titleNo);
        s.answers.add(map("titleNo", asked.titleNo, "category", asked.category, "answer", answer,
                "doneQuestionListStr", q.p.get("doneQuestionListStr")));
        boolean alarm = answer.equals(asked.alarm);
        int next = s.position + 1;
        while (alarm && next < qs.size() && qs.get(next).category.equals(asked.category)) {
            next++;
        }
        s.position = next;
        Question shown = next < qs.size() ? qs.get(next) : null;
        Tool tool = toolOf(alarm || shown == null ? asked.category : shown.category);
        Map<String, Object> d = stabilityData(q, s, shown == null ? asked : shown, tool, alarm);
        if (shown == null) {
            d.remove("stabilityJsonPo");
            return map("code", "1", "msg", "问卷完成", "data", d);
        }
        return ok(d);
    }

    Map<String, Object> stabilityData(Req q, Stability s, Question shown, Tool tool, boolean audio) {
        return map("audioFlag", audio ? "1" : "0", "stabilityJsonPo", question(q, shown),
                "category", shown.category, "categoryName", shown.categoryName, "recordId", s.id,
                "stabilityId", tool.stabilityToolId, "mediaUrl", media(q, "media", tool.media), "fee", s.fee);
    }

    // ---- practice ----

    Object practice(Req q, Patient patient, String action) {
        if ("/clear".equals(action)) {
            patient.weeks.values().forEach(w -> w.practiceNum = "0");
            return ok(map());
        }
        if ("/num".equals(action)) {
            String id = q.p.get("practiceID");
            Practice week = patient.weeks.values().stream().filter(w -> w.practiceID.equals(id)).findFirst()
                    .orElseThrow(() -> new Fail(blank(id) ? "practiceID is missing" : "unknown practiceID " + id));
            week.practiceNum = String.valueOf(level(q.p.get("practiceNum"), 0, 999));
        }
        // /num answers the whole list too: the app parses every practice reply with a list as data.
        return ok(new ArrayList<>(patient.weeks.values()));
    }

    // ---- media ----

    static void serveMedia(HttpExchange ex, String path) throws IOException {
        boolean image = path.startsWith("/images/");
        String name = path.substring(path.indexOf('/', 1) + 1);
        byte[] body = MEDIA.computeIfAbsent(path, k -> image ? png(name) : wav(name));
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", image ? "image/png" : "audio/wav");
        h.set("Accept-Ranges", "bytes");
        int from = 0;
        int to = body.length - 1;
        int status = 200;
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (range.matches()) {
            long start = Long.parseLong(range.group(1));
            long last = range.group(2).isEmpty() ? to : Math.min(Long.parseLong(range.group(2)), to);
            if (start > last) {
                h.set("Content-Range", "bytes */" + body.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            from = (int) start;
            to = (int) last;
            status = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        ex.sendResponseHeaders(status, to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, from, to - from + 1);
        }
    }

    /** 0.75 s of a sine tone, 8 kHz mono 16-bit; the pitch depends on the name. */
    static byte[] wav(String name) {
        int rate = 8000;
        int samples = rate * 3 / 4;
        double freq = 330 + Math.floorMod(name.hashCode(), 8) * 55;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            double fade = Math.min(1.0, Math.min(i, samples - i) / 400.0);
            b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 8000 * fade));
        }
        return b.array();
    }

    /** A 32x32 PNG of one colour; the colour depends on the name. */
    static byte[] png(String name) {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), 0x304050 + (name.hashCode() & 0x7f7f7f));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
