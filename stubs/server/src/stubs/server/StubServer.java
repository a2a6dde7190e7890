/*
 * Condominium server stand-in (stubs/server): a small working replacement, JDK only, for the
 * server the app reaches through ekey.api.RemoteServices and app.remote (RemoteServer,
 * MultipartRequest, HttpPostClient). Its starting data is data.json beside this file (loaded as a
 * classpath resource, else from stubs/server/src/stubs/server/); files served for downloads sit in
 * files/ beside it. It keeps that data in memory as state: lists read it, posts change it, tokens,
 * receipts and gate commands are recorded. The gate action goes on to the device stand-in when one
 * is set (setDevice / second argument host:port), see DeviceLink.
 * The app finds it through its own setting: SharedPreferences "SERVIDOR", key "url" = getUrl().
 * Run: java -cp target/stub-server:stubs/server/src stubs.server.StubServer [port] [deviceHost:port]
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    private static final String API = "/api/v1/client/condomino/";
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Object> state;
    private final Map<String, byte[]> files = new HashMap<>();
    private volatile DeviceLink device;
    private int sequence = 0;

    /** A reply: status, content type and body text or bytes. */
    private static final class Reply {
        final int status;
        final String type;
        final Object body;

        Reply(int status, String type, Object body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    @SuppressWarnings("unchecked")
    private StubServer(int port) throws IOException {
        state = (Map<String, Object>) Json.parse(new String(load("data.json"), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts on the given port (0 picks a free one). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The address to store in SharedPreferences "SERVIDOR", key "url". */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Gate commands go to the device stand-in at host:port; a null host records them only. */
    public void setDevice(String host, int port) {
        device = host == null ? null : new DeviceLink(host, port);
    }

    /** Sets one of the condominium's settings, as its administration would (e.g. CONVITES, USE_POOL, S). */
    public void setSetting(String section, String key, String value) {
        synchronized (state) {
            obj(obj(obj(state, "condominio"), "configuracoes"), section).put(key, value);
        }
    }

    /** A copy of one recorded list: tokens, recebimentos, comandos, convites, eventos, votos... */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getRecords(String name) {
        synchronized (state) {
            return (List<Map<String, Object>>) Json.parse(Json.write(list(name)));
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) {
            String[] hostPort = args[1].split(":");
            server.setDevice(hostPort[0], Integer.parseInt(hostPort[1]));
        }
        System.out.println("Servidor substituto em " + server.getUrl()
                + (server.device == null ? "" : ", dispositivo em " + server.device));
    }

    // ------------------------------------------------------------------ transport

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/files/")) {
                Form form = Form.read(exchange.getRequestHeaders().getFirst("Content-Type"), body, null);
                synchronized (state) {
                    reply = serveFile(path.substring(7), form);
                }
            } else if ("GET".equals(exchange.getRequestMethod())) {
                reply = page(path, exchange.getRequestHeaders().getFirst("uid"));
            } else {
                Form form = Form.read(exchange.getRequestHeaders().getFirst("Content-Type"), body,
                        exchange.getRequestURI().getRawQuery());
                synchronized (state) {
                    reply = route(path, form);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, "Erro interno: " + e.getMessage());
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + getPort();
        }
        byte[] bytes;
        if (reply.body instanceof byte[]) {
            bytes = (byte[]) reply.body;
        } else {
            DeviceLink link = device;
            String text = reply.body instanceof String ? (String) reply.body : Json.write(reply.body);
            text = text.replace("{servidor}", "http://" + host)
                    .replace("{host}", host.replaceAll(":\\d+$", ""))
                    .replace("{dispositivo_host}", link == null ? "127.0.0.1" : link.host)
                    .replace("{dispositivo_porta}", link == null ? "50001" : String.valueOf(link.port));
            bytes = text.getBytes(StandardCharsets.UTF_8);
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private static Reply ok(Map<String, Object> body) {
        Map<String, Object> json = map("status", "ok");
        json.putAll(body);
        return new Reply(200, JSON_TYPE, json);
    }

    private static Reply error(int status, String cause) {
        return new Reply(status, JSON_TYPE, map("status", "error", "cause", cause, "code", status));
    }

    private static byte[] load(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            if (in != null) {
                return in.readAllBytes();
            }
        }
        Path path = Paths.get("stubs/server/src/stubs/server", name);
        return Files.exists(path) ? Files.readAllBytes(path) : null;
    }

    private byte[] file(String name) {
        if (name == null || name.contains("..")) {
            return null;
        }
        if (!files.containsKey(name)) {
            try {
                files.put(name, load("files/" + name));
            } catch (IOException e) {
                return null;
            }
        }
        return files.get(name);
    }

    /** A download: 304 when the app's copy (fhash) is current, else the stored bytes. */
    private Reply serveFile(String name, Form form) {
        byte[] bytes = file(name);
        if (bytes == null) {
            return error(404, "Arquivo não encontrado.");
        }
        if (md5(bytes).equalsIgnoreCase(String.valueOf(form.get("fhash")))) {
            return new Reply(304, null, new byte[0]);
        }
        String type = URLConnection.guessContentTypeFromName(name);
        return new Reply(200, type == null ? "application/octet-stream" : type, bytes);
    }

    // ------------------------------------------------------------------ web pages

    private static Reply page(String path, String uid) {
        List<String> s = segments(path);
        String name = null;
        if (path.equals(API + "reservas")) {
            name = "reservas";
        } else if (path.equals(API + "financeiro")) {
            name = "financeiro";
        } else if (path.equals("/api/v1/settings")) {
            name = "settings";
        } else if (path.startsWith("/api/v1/prestacao-contas")) {
            name = "prestacao-contas";
        } else if (path.startsWith("/publico/agenda/checkin")) {
            name = "checkin";
        } else if (path.equals("/auth/mobile-login")) {
            name = "login";
        } else if (path.startsWith(API) && s.size() == 8 && "resource".equals(s.get(5)) && "schedule".equals(s.get(7))) {
            name = "recurso-agenda";
        } else if (path.startsWith(API) && s.size() == 7 && "ocorrencia".equals(s.get(5))) {
            name = "ocorrencia";
        } else if (path.startsWith(API) && s.size() == 7 && "votacao".equals(s.get(5))) {
            name = "votacao";
        } else if (path.startsWith(API) && s.size() == 10 && "votacao".equals(s.get(5)) && "chat".equals(s.get(9))) {
            name = "votacao-item-chat";
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head>"
                + "<body><h1 id=\"page\">%s</h1><p id=\"path\">%s</p><p id=\"uid\">%s</p></body></html>";
        String page = name == null ? "pagina-nao-encontrada" : name;
        return new Reply(name == null ? 404 : 200, "text/html; charset=utf-8",
                String.format(html, page, page, escape(path), escape(uid == null ? "" : uid)));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ API routes

    private Reply route(String path, Form form) {
        List<String> s = segments(path);
        if (s.size() == 5 && "auto".equals(s.get(0)) && "condominio".equals(s.get(1)) && "equipamento".equals(s.get(3))) {
            return equipmentStatus(s.get(2), s.get(4));
        }
        if (!path.startsWith(API)) {
            return error(404, "Endereço desconhecido: " + path);
        }
        List<String> r = s.subList(4, s.size());
        String first = at(r, 0);
        String op = at(r, 1);
        String third = at(r, 3);
        if ("activate".equals(first) && r.size() == 1) {
            return activate(form);
        }
        if ("gcm".equals(first) && "message-received".equals(at(r, 2)) && r.size() == 4) {
            return record("recebimentos", map("tipo", "gcm", "deviceid", op, "mid", form.get("mid"), "dh", now()));
        }
        if ("fcm".equals(first) && "message-received".equals(op) && r.size() == 3) {
            return record("recebimentos", map("tipo", "fcm", "eid", form.get("eid"), "dh", now()));
        }
        if (op == null) {
            return error(404, "Endereço desconhecido: " + path);
        }
        switch (op) {
            case "refresh-auth": return refresh(first, form);
            case "photo": return photo(first, at(r, 2), form);
            case "condominio":
                if ("equipamentos".equals(third)) {
                    return equipments(first, at(r, 2));
                }
                if ("equipamento".equals(third) && "acao".equals(at(r, 5))) {
                    return action(first, at(r, 2), at(r, 4), form);
                }
                break;
            case "resources": return catalog(first, "recursos");
            case "parking": return catalog(first, "estacionamento");
            case "votings": return votings(first);
            case "votacao":
                if ("vote".equals(at(r, 5))) {
                    return vote(first, at(r, 2), at(r, 4), form);
                }
                break;
            case "notifications": return notifications(first);
            case "message": return message(at(r, 2), third, form);
            case "requests": return requests(first, form);
            case "request": return request(first, at(r, 2), third, form);
            case "invite": return "update".equals(third) ? inviteUpdate(first, at(r, 2), form) : invite(at(r, 2));
            case "event":
                if ("update".equals(third)) {
                    return eventUpdate(at(r, 2), form);
                }
                break;
            case "cameras": return cameras(first);
            case "ocorrencias": return occurrences(first);
            case "ocorrencia": return occurrence(first, at(r, 2), third, form);
            case "gcm":
                if ("update".equals(at(r, 2))) {
                    return token(first, form);
                }
                break;
            default:
        }
        return error(404, "Endereço desconhecido: " + path);
    }

    private Reply activate(Form form) {
        Map<String, Object> condominium = obj(state, "condominio");
        if (!String.valueOf(condominium.get("codigo")).equals(form.get("condominio"))) {
            return error(404, "Condomínio não encontrado.");
        }
        Map<String, Object> account = find(list("contas"), "protocolo", form.get("protocol"));
        if (account == null) {
            return error(404, "Protocolo não encontrado.");
        }
        if (!String.valueOf(account.get("pin")).equals(form.get("pin"))) {
            return error(403, "PIN inválido.");
        }
        return ok(map("data", authorizer(account)));
    }

    private Reply refresh(String authorizerId, Form form) {
        Map<String, Object> account = account(authorizerId);
        if (account == null) {
            return error(404, "Autorizador não encontrado.");
        }
        // An account activated online keeps no PIN (fillFromJson sets none), so only a sent PIN is checked.
        if (form.get("pin") != null && !String.valueOf(account.get("pin")).equals(form.get("pin"))) {
            return error(403, "PIN inválido.");
        }
        return ok(map("data", authorizer(account)));
    }

    private Reply photo(String authorizerId, String number, Form form) {
        Map<String, Object> account = account(authorizerId);
        List<Object> photos = account == null ? null : list(account, "fotos");
        int index = number == null || !number.matches("[1-3]") ? -1 : Integer.parseInt(number) - 1;
        if (photos == null || index < 0 || index >= photos.size() || photos.get(index) == null) {
            return error(404, "Foto não encontrada.");
        }
        return serveFile((String) photos.get(index), form);
    }

    private Reply equipments(String authorizerId, String condominiumId) {
        if (account(authorizerId) == null) {
            return error(404, "Autorizador não encontrado.");
        }
        if (!condominiumId.equals(obj(state, "condominio").get("id"))) {
            return error(404, "Condomínio não encontrado.");
        }
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> gate : maps(list("equipamentos"))) {
            items.add(gate(gate));
        }
        return ok(map("itens", items));
    }

    private Reply equipmentStatus(String cuuid, String sid) {
        Map<String, Object> gate = find(list("equipamentos"), "id", cuuid);
        if (gate == null || (!sid.equals(String.valueOf(gate.get("sid"))) && find(list(gate, "dispositivos"), "sid", sid) == null)) {
            return error(404, "Equipamento não encontrado.");
        }
        Map<String, Object> json = gate(gate);
        Map<String, Object> reply = map("id", json.get("id"), "nome", json.get("nome"), "sid", json.get("sid"),
                "condominio_id", json.get("condominio_id"), "condominio_nome", json.get("condominio_nome"),
                "visivel", json.get("visivel"), "equipamento", json);
        return ok(reply);
    }

    private Reply action(String authorizerId, String condominiumId, String sid, Form form) {
        if (account(authorizerId) == null) {
            return error(404, "Autorizador não encontrado.");
        }
        if (device(sid) == null) {
            return error(404, "Equipamento não encontrado.");
        }
        Map<String, String> params = new TreeMap<>();
        for (Map.Entry<String, Object> field : form.fields.entrySet()) {
            if (field.getKey().startsWith("params[") && field.getKey().endsWith("]")) {
                params.put(field.getKey().substring(7, field.getKey().length() - 1), String.valueOf(field.getValue()));
            }
        }
        Map<String, Object> command = map("dh", now(), "autorizador_id", authorizerId, "condominio_id", condominiumId,
                "sid", sid, "action", form.get("action"), "session_id", form.get("session_id"), "params", new LinkedHashMap<>(params));
        list("comandos").add(command);
        Map<String, Object> reply;
        DeviceLink link = device;
        if (link == null) {
            reply = map("success", true, "code", "S21", "message", "Comando registrado.");
        } else {
            Map<String, String> tags = new LinkedHashMap<>();
            tags.put("SI", form.get("session_id"));
            tags.putAll(params);
            try {
                String[] answer = link.send(DeviceLink.encode(form.get("action"), tags)).split("\\|", 3);
                reply = answer.length < 3
                        ? map("success", false, "code", "E99", "message", "Resposta inválida do dispositivo.")
                        : map("success", "1".equals(answer[0]), "code", answer[1], "message", answer[2]);
            } catch (IOException e) {
                reply = map("success", false, "code", "E00", "message", "Dispositivo não respondeu: " + e.getMessage());
            }
        }
        command.put("resposta", reply);
        return ok(map("reply", reply));
    }

    /** Common areas (recursos) or parking (estacionamento), each with the condominium's id and name. */
    private Reply catalog(String authorizerId, String listName) {
        if (account(authorizerId) == null) {
            return error(404, "Autorizador não encontrado.");
        }
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> item : maps(list(listName))) {
            items.add(withCondominium(item));
        }
        return ok(map("itens", items));
    }

    private Reply votings(String authorizerId) {
        Map<String, Object> account = account(authorizerId);
        if (account == null) {
            return error(404, "Autorizador não encontrado.");
        }
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> voting : maps(list("votacoes"))) {
            Map<String, Object> json = withCondominium(voting);
            List<Object> votingItems = new ArrayList<>();
            for (Map<String, Object> item : maps(list(voting, "itens"))) {
                Map<String, Object> itemJson = withCondominium(item);
                itemJson.put("votacao_id", voting.get("votacao_id"));
                itemJson.put("unidade_id", account.get("unidade_id"));
                for (Map<String, Object> vote : maps(list("votos"))) {
                    if (item.get("id").equals(vote.get("id")) && account.get("unidade_id").equals(vote.get("unidade_id"))) {
                        itemJson.put("resposta", vote.get("resposta"));
                        itemJson.put("resposta_dh_envio", vote.get("resposta_dh_envio"));
                    }
                }
                votingItems.add(itemJson);
            }
            json.put("itens", votingItems);
            items.add(json);
        }
        return ok(map("itens", items));
    }

    private Reply vote(String authorizerId, String votingId, String itemId, Form form) {
        Map<String, Object> voting = find(list("votacoes"), "votacao_id", votingId);
        Map<String, Object> item = voting == null ? null : find(list(voting, "itens"), "id", itemId);
        if (item == null) {
            return error(404, "Item de votação não encontrado.");
        }
        String owner = form.get("unidade_pessoa_id") != null ? form.get("unidade_pessoa_id") : authorizerId;
        Map<String, Object> account = account(owner);
        if (account == null) {
            return error(404, "Autorizador não encontrado.");
        }
        if (String.valueOf(voting.get("dh_fechamento")).compareTo(now()) < 0) {
            return error(403, "Votação encerrada.");
        }
        String answer = form.get("resposta");
        if (answer == null || !Arrays.asList(String.valueOf(item.get("respostas_possiveis")).split("\n")).contains(answer)) {
            return error(400, "Resposta inválida para este item.");
        }
        List<Object> votes = list("votos");
        votes.removeIf(v -> itemId.equals(((Map<?, ?>) v).get("id")) && account.get("unidade_id").equals(((Map<?, ?>) v).get("unidade_id")));
        votes.add(map("id", itemId, "votacao_id", votingId, "unidade_id", account.get("unidade_id"), "unidade_pessoa_id", owner,
                "resposta", answer, "xml_assinado", form.get("xml_assinado"), "resposta_dh_envio", now()));
        return ok(map("id", itemId));
    }

    private Reply notifications(String authorizerId) {
        if (account(authorizerId) == null) {
            return error(404, "Autorizador não encontrado.");
        }
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> message : maps(list("mensagens"))) {
            if (authorizerId.equals(message.get("autorizador_id"))) {
                items.add(withCondominium(message));
            }
        }
        return ok(map("itens", items));
    }

    private Reply message(String id, String operation, Form form) {
        Map<String, Object> message = find(list("mensagens"), "mensagem_pessoa_id", id);
        if (message == null) {
            return error(404, "Mensagem não encontrada.");
        }
        if (operation == null) {
            Map<String, Object> json = withCondominium(message);
            return ok(map("item", json, "itens", new ArrayList<>(Arrays.asList(json))));
        }
        switch (operation) {
            case "read":
                message.put("dh_leitura", form.get("dh_leitura") != null ? form.get("dh_leitura") : now());
                return ok(map("id", id));
            case "reply":
                if (form.get("resposta") == null || form.get("resposta").trim().isEmpty()) {
                    return error(400, "Resposta vazia.");
                }
                message.put("resposta", form.get("resposta"));
                message.put("dh_resposta", now());
                return ok(map("id", id));
            case "photo":
                return serveFile((String) message.get("foto"), form);
            default:
                return error(404, "Operação desconhecida.");
        }
    }

    private Reply requests(String authorizerId, Form form) {
        Map<String, Object> account = account(authorizerId);
        if (account == null) {
            return error(404, "Autorizador não encontrado.");
        }
        String since = form.get("since") == null ? "" : form.get("since").replace('T', ' ');
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> request : maps(list("solicitacoes"))) {
            String changed = String.valueOf(request.get("dh_resposta") != null ? request.get("dh_resposta") : request.get("dh_geracao"));
            if (account.get("unidade_id").equals(request.get("unidade_id")) && changed.compareTo(since) > 0) {
                items.add(new LinkedHashMap<>(request));
            }
        }
        return ok(map("itens", items));
    }

    private Reply request(String authorizerId, String id, String operation, Form form) {
        Map<String, Object> request = find(list("solicitacoes"), "id", id);
        if (request == null) {
            return error(404, "Solicitação não encontrada.");
        }
        if (operation == null) {
            return ok(map("item", new LinkedHashMap<>(request)));
        }
        if ("photo".equals(operation)) {
            return serveFile((String) request.get("foto"), form);
        }
        if (!"update".equals(operation)) {
            return error(404, "Operação desconhecida.");
        }
        if (account(authorizerId) == null) {
            return error(404, "Autorizador não encontrado.");
        }
        String status = form.get("status");
        if (!"AUTORIZADA".equals(status) && !"NEGADA".equals(status)) {
            return error(400, "Situação inválida: " + status);
        }
        request.put("situacao", status);
        request.put("senha", form.get("password"));
        request.put("resposta", form.get("message"));
        request.put("dh_resposta", now());
        return ok(map("id", id));
    }

    private Reply inviteUpdate(String authorizerId, String uuid, Form form) {
        Map<String, Object> invite = find(list("convites"), "lid", uuid);
        if (invite == null) {
            invite = map("lid", uuid, "sid", "CV" + (++sequence), "unidade_pessoa_id", authorizerId, "dh_geracao", now());
            list("convites").add(invite);
        }
        for (Map.Entry<String, Object> field : form.fields.entrySet()) {
            if (!"id".equals(field.getKey()) && !"lid".equals(field.getKey())) {
                invite.put(field.getKey(), field.getValue());
            }
        }
        invite.put("id", invite.get("sid"));
        Map<String, Object> data = map("lid", uuid, "sid", invite.get("sid"));
        // With CONVITES.USE_POOL on, each invite takes the next free value of the pool, once.
        if ("S".equals(obj(obj(obj(state, "condominio"), "configuracoes"), "CONVITES").get("USE_POOL"))) {
            if (invite.get("pool_index") == null) {
                int used = (int) maps(list("convites")).stream().filter(i -> i.get("pool_index") != null).count();
                if (used >= list("pool_convites").size()) {
                    return error(409, "Pool de senhas esgotado.");
                }
                invite.put("pool_index", used + 1);
                invite.put("pool_value", list("pool_convites").get(used));
            }
            data.put("pool_index", invite.get("pool_index"));
            data.put("pool_value", invite.get("pool_value"));
        }
        return ok(map("data", data));
    }

    private Reply invite(String lid) {
        Map<String, Object> invite = find(list("convites"), "lid", lid);
        return invite == null ? error(404, "Convite não encontrado.") : ok(map("item", new LinkedHashMap<>(invite)));
    }

    private Reply eventUpdate(String eventId, Form form) {
        String id = form.get("id") != null ? form.get("id") : eventId;
        Map<String, Object> event = find(list("eventos"), "id", id);
        if (event == null) {
            event = map("id", id);
            list("eventos").add(event);
        }
        event.putAll(form.fields);
        event.put("dh_atualizacao", now());
        return ok(map("id", id));
    }

    private Reply cameras(String authorizerId) {
        if (account(authorizerId) == null) {
            return error(404, "Autorizador não encontrado.");
        }
        if (!Boolean.TRUE.equals(obj(obj(state, "condominio"), "parametros").get("cameras_visualizacao_permitir"))) {
            return error(403, "Visualização de câmeras não permitida.");
        }
        return new Reply(200, JSON_TYPE, obj(state, "cameras"));
    }

    private Reply occurrences(String authorizerId) {
        Map<String, Object> account = account(authorizerId);
        if (account == null) {
            return error(404, "Autorizador não encontrado.");
        }
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> occurrence : maps(list("ocorrencias"))) {
            if (account.get("unidade_id").equals(occurrence.get("unidade_id"))) {
                items.add(withCondominium(occurrence));
            }
        }
        return ok(map("itens", items));
    }

    private Reply occurrence(String authorizerId, String id, String operation, Form form) {
        Map<String, Object> occurrence = find(list("ocorrencias"), "ocorrencia_id", id);
        if (operation == null) {
            return occurrence == null ? error(404, "Ocorrência não encontrada.") : ok(map("item", withCondominium(occurrence)));
        }
        if ("update".equals(operation)) {
            Map<String, Object> account = account(authorizerId);
            if (account == null) {
                return error(404, "Autorizador não encontrado.");
            }
            if (form.get("conteudo") == null || form.get("conteudo").trim().isEmpty()) {
                return error(400, "Descreva a ocorrência.");
            }
            if (occurrence == null) {
                occurrence = map("ocorrencia_id", id, "dh_recepcao", now(), "situacao", "Aberta",
                        "protocolo_numero", now().substring(0, 4) + "-" + String.format("%04d", list("ocorrencias").size() + 1),
                        "pessoa_id_reclamante", obj(account, "pessoa").get("id"), "pessoa_id_operador", obj(account, "pessoa").get("id"),
                        "unidade_id", account.get("unidade_id"),
                        "anexos", new ArrayList<>());
                list("ocorrencias").add(occurrence);
            }
            for (String key : new String[]{"conteudo", "situacao", "subcondominio_id", "torre_id", "unidade_id", "recurso_id",
                    "nomes_envolvidos", "latitude", "longitude", "dh_ocorrencia", "dh_registro", "ocorrencia_tipo_id"}) {
                if (form.get(key) != null && !"null".equals(form.get(key))) {
                    occurrence.put(key, form.get(key));
                }
            }
            Map<String, Object> type = find(list("tipos_ocorrencia"), "id", String.valueOf(occurrence.get("ocorrencia_tipo_id")));
            if (type != null) {
                occurrence.put("tipo_ocorrencia_descricao", type.get("descricao"));
            }
            return ok(map("item", withCondominium(occurrence)));
        }
        if (!"attachment".equals(operation)) {
            return error(404, "Operação desconhecida.");
        }
        if (occurrence == null) {
            return error(404, "Ocorrência não encontrada.");
        }
        byte[] bytes = form.files.get("anexo");
        if (bytes == null) {
            return error(400, "Anexo ausente.");
        }
        String name = "anexo-" + form.get("id") + "-" + form.fileNames.get("anexo");
        files.put(name, bytes);
        list(occurrence, "anexos").add(map("id", form.get("id"), "descricao", form.get("descricao"), "tipo_mime", form.get("tipo_mime"),
                "dh_registro", form.get("dh_registro"), "arquivo", "{servidor}/files/" + name, "tamanho", bytes.length));
        return ok(map("id", form.get("id")));
    }

    private Reply token(String authorizerId, Form form) {
        if (account(authorizerId) == null) {
            return error(404, "Autorizador não encontrado.");
        }
        list("tokens").removeIf(t -> authorizerId.equals(((Map<?, ?>) t).get("id"))
                && String.valueOf(form.get("deviceid")).equals(((Map<?, ?>) t).get("deviceid")));
        return record("tokens", map("id", authorizerId, "token", form.get("token"), "deviceid", form.get("deviceid"), "dh", now()));
    }

    private Reply record(String listName, Map<String, Object> entry) {
        list(listName).add(entry);
        return ok(new LinkedHashMap<>());
    }

    // ------------------------------------------------------------------ state helpers

    private Map<String, Object> authorizer(Map<String, Object> account) {
        Map<String, Object> person = new LinkedHashMap<>(obj(account, "pessoa"));
        List<Object> photos = list(account, "fotos");
        String[] photoKeys = {"fotografia", "fotografia_auxiliar1", "fotografia_auxiliar2"};
        for (int i = 0; i < photoKeys.length; i++) {
            byte[] photo = i < photos.size() ? file((String) photos.get(i)) : null;
            person.put(photoKeys[i], photo == null ? null : md5(photo));
        }
        Map<String, Object> unit = find(list("unidades"), "id", (String) account.get("unidade_id"));
        Map<String, Object> tower = find(list("torres"), "id", (String) unit.get("torre_id"));
        return map("unidade_pessoa", obj(account, "unidade_pessoa"), "pessoa", person,
                "unidade", map("id", unit.get("id"), "identificacao", unit.get("identificacao"), "numero", unit.get("numero")),
                "torre", tower, "subcondominio", obj(state, "subcondominio"), "condominio", obj(state, "condominio"));
    }

    private Map<String, Object> gate(Map<String, Object> gate) {
        Map<String, Object> json = withCondominium(gate);
        json.put("condominio_codigo", obj(state, "condominio").get("codigo"));
        List<Object> devices = new ArrayList<>();
        for (Map<String, Object> device : maps(list(gate, "dispositivos"))) {
            Map<String, Object> deviceJson = new LinkedHashMap<>(device);
            deviceJson.put("equipamento_id", gate.get("id"));
            devices.add(deviceJson);
        }
        json.put("dispositivos", devices);
        return json;
    }

    private Map<String, Object> device(String sid) {
        for (Map<String, Object> gate : maps(list("equipamentos"))) {
            Map<String, Object> device = find(list(gate, "dispositivos"), "sid", sid);
            if (device != null) {
                return device;
            }
        }
        return null;
    }

    private Map<String, Object> withCondominium(Map<String, Object> item) {
        Map<String, Object> json = new LinkedHashMap<>(item);
        json.put("condominio_id", obj(state, "condominio").get("id"));
        json.put("condominio_nome", obj(state, "condominio").get("nome"));
        return json;
    }

    private Map<String, Object> account(String authorizerId) {
        for (Map<String, Object> account : maps(list("contas"))) {
            if (obj(account, "unidade_pessoa").get("id").equals(authorizerId)) {
                return account;
            }
        }
        return null;
    }

    private static Map<String, Object> find(List<Object> items, String key, String value) {
        for (Map<String, Object> item : maps(items)) {
            if (value != null && value.equals(String.valueOf(item.get(key)))) {
                return item;
            }
        }
        return null;
    }

    private List<Object> list(String name) {
        return list(state, name);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> map, String name) {
        return (List<Object>) map.computeIfAbsent(name, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(List<Object> items) {
        return new ArrayList<>((List<Map<String, Object>>) (List<?>) items);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Map<String, Object> map, String name) {
        return (Map<String, Object>) map.get(name);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static List<String> segments(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    private static String at(List<String> items, int index) {
        return index < items.size() ? items.get(index) : null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
