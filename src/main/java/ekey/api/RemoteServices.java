/*
 * Connects the local access database to a remote HTTP API for every account (access record) stored
 * on the device. Most calls build a TreeMap of form fields and pick a base URL, either from a
 * stored access or from the default server. They append a formatted path template and call one of
 * RemoteServer's sync, async, retry or upload helpers. Async callbacks parse the JSON body, treat
 * a "status" of "error" as failure through isErrorResponse, and save models through
 * AccessDataSource. Invite, event and push-receipt uploads can be added to a pending-update queue
 * first and are removed only after a good answer; replayPendingRequest resends queued records
 * without adding them again. The synchronous helpers block their thread, so the class wraps some
 * of them in AsyncTask or Thread.
 */
package ekey.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.briverio.activities.RingtoneActivity;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import app.model.AccessDataSource;
import app.model.AccessRequest;
import app.model.Condomino;
import app.model.DataSourceHolder;
import app.model.Gate;
import app.model.GuestPass;
import app.model.GuestPassPayloadBuilder;
import app.model.Incident;
import app.model.KeyedRecord;
import app.model.NetworkDevice;
import app.model.Message;
import app.model.SyncItem;
import app.model.TimeSlot;
import app.model.VotingItem;

import app.remote.FileCallback;
import app.remote.RemoteResponse;
import app.remote.RemoteServer;

import app.util.DateTimeUtils;
import app.util.FileUtils;
import app.util.JsonFormatter;
import app.util.JsonWrapper;
import app.util.StringUtils;
import app.util.TextHelper;

/**
 * The only per-instance state is the Context; the database is fetched again through
 * DataSourceHolder on every use and the path templates are constants, so instances can be created
 * freely.
 */
public class RemoteServices {


    /**
     * Has no placeholder: activate appends it directly to the API URL supplied by its caller.
     */
    private final String pathActivate = "activate";
    /**
     * Path templates use positional placeholders, and %1$s is mostly the uuid of a stored access,
     * which names the account on the server. For example, uuid "u1" turns this template into
     * "u1/refresh-auth".
     */
    private final String pathRefreshAuth = "%1$s/refresh-auth";
    /**
     * %2$d needs an int: uuid "u1" with photoNo 2 gives "u1/photo/2".
     */
    private final String pathPhoto = "%1$s/photo/%2$d";
    private final String pathGcmUpdate = "%1$s/gcm/update";
    /**
     * The device id from getDeviceId goes first and the message id second; only confirmGcmMessage
     * fills this template.
     */
    private final String pathGcmMessageReceived = "gcm/%1$s/message-received/%2$s";
    /**
     * Besides being a URL template, this exact string is also used as the name of queued FCM
     * confirmation records, and replayPendingRequest matches on it. Changing the text therefore
     * also changes which stored records are replayed.
     */
    private final String pathFcmMessageReceived = "fcm/message-received/%1$s";

    private final String pathRefresh = "%1$s/refresh";
    private final String pathInvite = "%1$s/invite/%2$s";
    private final String pathInviteUpdate = "%1$s/invite/%2$s/update";
    private final String pathEventUpdate = "%1$s/event/%2$s/update";

    private final String pathRequest = "%1$s/request/%2$s";
    private final String pathRequestUpdate = "%1$s/request/%2$s/update";
    private final String pathMessageReply = "%1$s/message/%2$s/reply";
    private final String pathMessageRead = "%1$s/message/%2$s/read";
    private final String pathVote = "%1$s/votacao/%2$s/item/%3$s/vote";
    private final String pathRequestPhoto = "%1$s/request/%2$s/photo/%3$s";
    private final String pathRequestPhotoPreview = "%1$s/request/%2$s/photo/%3$s/preview";
    /**
     * The since value is part of the template itself. When no earlier request date exists, an
     * empty string is inserted, giving "u1/requests/?since=".
     */
    private final String pathRequests = "%1$s/requests/?since=%2$s";
    private final String pathParkingStatus = "%1$s/parking/status/";
    private final String pathNotifications = "%1$s/notifications";
    private final String pathCameras = "%1$s/cameras";
    private final String pathMessage = "%1$s/message/%2$s";
    private final String pathMessagePhoto = "%1$s/message/%2$s/photo/%3$s";
    private final String pathMessagePhotoPreview = "%1$s/message/%2$s/photo/%3$s/preview";
    private final String pathVotings = "%1$s/votings";
    private final String pathOccurrences = "%1$s/ocorrencias";
    private final String pathOccurrence = "%1$s/ocorrencia/%2$s";
    private final String pathOccurrenceUpdate = "%1$s/ocorrencia/%2$s/update";
    private final String pathOccurrenceAttachment = "%1$s/ocorrencia/%2$s/attachment";

    /**
     * Both placeholders are strings; callers format it with Locale.US and pass the access uuid and
     * then the condominium id.
     */
    private final String pathEquipments = "%1$s/condominio/%2$s/equipamentos";
    /**
     * %3$d is the numeric equipment id passed as sid to sendDoorAction.
     */
    private final String pathEquipmentAction = "%1$s/condominio/%2$s/equipamento/%3$d/acao";

    /**
     * Name of the queued record for GCM receipt confirmations; confirmGcmMessage writes it and
     * replayPendingRequest dispatches on it.
     */
    private final static String ACTION_GCM_RECEIVED_CONFIRM = "gcm_received_confirm";
    private Context context;

    public RemoteServices(Context context){
        this.context = context;
    }

    /**
     * Not cached; each call asks the holder for the shared data source tied to this context.
     */
    private AccessDataSource getDatabase(){
        return DataSourceHolder.getInstance(this.context);
    }

    /**
     * Gives a per-install id kept under GCM_DEVICE_ID in the default shared preferences. The first
     * call creates a random UUID and stores it with apply. apply writes to disk later, but the
     * in-memory preferences already hold the value, so later calls return the same id.
     */
    private String getDeviceId(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String id = prefs.getString("GCM_DEVICE_ID", null);
        if(id == null){
            id = UUID.randomUUID().toString();
            prefs.edit().putString("GCM_DEVICE_ID", id).apply();
        }
        return id;
    }

    /**
     * Reads an integer from a parsed map: Number values are narrowed with intValue and other
     * values are parsed from their text. For example, "12" gives 12 and 12.7 gives 12. A missing
     * key keeps defaultValue. A value that fails to parse, including a null value that becomes the
     * text "null", prints a stack trace and also keeps defaultValue.
     */
    private Integer getIntOrDefault(Map item, String key, Integer defaultValue){
        Integer value = defaultValue;
        if(item.containsKey(key)){
                try {
                    Object strValue = item.get(key);
                    if(key != null) {
                        value = strValue instanceof Number
                                ? ((Number) strValue).intValue()
                                : Integer.parseInt(String.valueOf(strValue));
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
        }
        return value;
    }

    /**
     * Picks the base URL from a condominium id alone; the same fallback rules as resolveBaseUrl
     * apply.
     */
    private String getBaseUrl(String condominiumId){
        return resolveBaseUrl(condominiumId, null);
    }

    /**
     * When condominiumId is blank or has no stored access, the default server URL from
     * RemoteServer is normalised through Condomino.buildApiUrl. Otherwise the stored access
     * supplies its own API URL, so different accounts can point to different servers.
     */
    private String resolveBaseUrl(String condominiumId, String unitId){
        Condomino access = StringUtils.isBlank(condominiumId) ? null : getDatabase().findAccessByUuid(condominiumId);
        if(access == null){
            String url = RemoteServer.getServerUrl(context);
            return Condomino.buildApiUrl(url);
        }else{
            return access.getApiUrl(context);
        }
    }

    private String getServerUrl(String condominioId){
        return RemoteServer.getServerUrl(context);
    }



    /**
     * Sends a read receipt synchronously and returns only the HTTP success flag, without reading
     * the body. It must run off the main thread; markMessageReadAsync does this. The message
     * category is used as the unit-person id in both the body and the path.
     */
    private boolean sendMessageRead(Message message){
        Map<String, String> post = new TreeMap<>();
        post.put("id", message.getUuid());
        // eid is sent only when the message has a reference; otherwise the field is left out of
        // the body entirely.
        if(message.getReference() != null) {
            post.put("eid", message.getReference());
        }
        post.put("unidade_pessoa_id", message.getCategory());
        // The read time comes from the message start date formatted by DateTimeUtils, not from the
        // current clock.
        post.put("dh_leitura", DateTimeUtils.formatDateTime(message.getStartDate()));
        String baseUrl = resolveBaseUrl(message.getCategory(), message.getCondominioId());
        RemoteResponse res = RemoteServer.getSync(baseUrl + String.format(pathMessageRead, message.getCategory(), message.getUuid()), post);
        return res.isSuccess();
    }



    /**
     * Uses the access stored for the given unit. The daily key is issued for the current moment.
     */
    private GuestPass createInvite(String unitId){
        AccessDataSource database = getDatabase();
        // Two lookups: the unit id is first mapped to an access uuid, and that uuid then loads the
        // access record given to issueDailyKey.
        Condomino condomino = database.findAccessByUuid(database.findAccessUuidByUnit(unitId));
        GuestPass guestPass = database.issueDailyKey(condomino, new Date());
        return guestPass;
    }

    /**
     * A null or empty map counts as an error. Otherwise the map is an error only when "status"
     * equals "error" exactly, so {"status":"ok"} or a map with no status is treated as success.
     * Any exception while reading also counts as an error.
     */
    public static boolean isErrorResponse(Map data){
        if(data == null || data.isEmpty()){
            return true;
        }
        try {
            return data.containsKey("status") && "error".equals(data.get("status"));
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Same rule for a JsonWrapper: null is an error, and a wrapper is an error only when its
     * "status" string is "error". A wrapper without a status counts as success, and an exception
     * counts as an error.
     */
    public static boolean isErrorResponse(JsonWrapper jsonMap){
        if(jsonMap == null){
            return true;
        }
        try {
            return jsonMap.has("status") && "error".equals(jsonMap.getString("status"));
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * With confirm true, an "updateEvent" record is queued before the upload. If the request or
     * its answer fails, that record stays and replayPendingRequest calls here again with confirm
     * false, so the queue gets no duplicate. The form body is rebuilt from the locally stored
     * TimeSlot each time, so a replay sends its current state.
     */
    private void updateEvent(String eventId, boolean confirm){
        if(confirm){
            getDatabase().enqueueUpdate("updateEvent", eventId);
        }
        String eid = eventId;
        // The slot is read from the database before sending. Its getLocation value serves as the
        // unit-person id for the base URL, the path and the body.
        TimeSlot timeSlot = getDatabase().findEventByUuid(eid);
        final Map<String, String> params = new TreeMap<>();
        params.put("id", timeSlot.getUuid());
        params.put("evento_id", timeSlot.getUuid());
        // An available slot titled "Party" sends nome "Party" and notificar_portaria "1"; an
        // unavailable slot sends "-" and "0" whatever its title.
        params.put("nome", timeSlot.isAvailable() ? timeSlot.getTitle() : "-");
        params.put("notificar_portaria", timeSlot.isAvailable() ? "1" : "0");
        params.put("dt_realizacao", DateTimeUtils.formatIsoDate(timeSlot.getEventDate()));
        params.put("hr_inicio", timeSlot.getStartTime());
        params.put("hr_fim", timeSlot.getEndTime());
        params.put("local_realizacao", timeSlot.getNote());
        params.put("unidade_pessoa_id", timeSlot.getLocation());

        RemoteServer.getAsync(getBaseUrl(timeSlot.getLocation()) + String.format(pathEventUpdate, timeSlot.getLocation(),
                eid), params, new FileCallback() {
            @Override
            public void onFileReady(String body, String originalName) {
                try {
                    JsonWrapper jsonMap = new JsonWrapper(body);
                    // An error answer returns early and leaves the queued record in place, so the
                    // upload is repeated on the next replay.
                    if(isErrorResponse(jsonMap)){
                        return;
                    }
                    String uuid = jsonMap.getString("id");
                    // The record is dequeued and the slot saved only when the server echoes the
                    // same id; any other id leaves the upload pending.
                    if(timeSlot.getUuid().equals(uuid)) {
                        getDatabase().dequeueUpdate("updateEvent", uuid);
                        getDatabase().save(timeSlot);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Transport failures are ignored here; the queued record, if any, remains for replay.
            @Override
            public void onFileError(String errorMessage, String originalName) {

            }
        });
    }

    /**
     * Tenta fazer download da foto a partir do hash da imagem
     * @param condomino Condômino a ser processado
     * @param photoNo índice da foto
     * @param photoHash hash da imagem
     * @return Thread em execução
     */
    private Thread downloadPhoto(final Condomino condomino, final int photoNo, final String photoHash){
        // An empty hash means there is nothing to fetch for this slot; no thread is started and
        // callers receive null.
        if(TextHelper.isNullOrEmpty(photoHash)){
            return null;
        }
        // The download runs on a plain new thread. refreshAuthorizer starts up to three of these
        // and does not wait for them, so the saves below may finish in any order.
        Thread thread = new Thread(){
            @Override
            public void run() {
                String baseUrl = condomino.getApiUrl(context);
                String path = baseUrl + String.format(pathPhoto, condomino.getUuid(), photoNo);
                // The access keeps the local file path of each photo slot. When the slot is empty,
                // the database builds a new path with a "jpg" extension.
                String fileName = condomino.getValueByKind(photoNo);
                if(TextHelper.isNullOrEmpty(fileName)){
                    fileName = getDatabase().buildImagePath(condomino, photoNo, "jpg");
                }else{
                    File fileExists = new File(fileName);
                    // An existing local file whose MD5 matches the server hash (ignoring case)
                    // makes the thread stop early without downloading.
                    if(fileExists.exists()) {
                        String localFileHash = FileUtils.md5Hex(fileName);
                        if (photoHash.equalsIgnoreCase(localFileHash)){
                            Log.w("RemoteServices", "Foto do autorizador já atualizada: " + condomino.getUuid() + ", foto: " + photoNo + " hash: " + photoHash);
                            return;
                        }
                    }
                }
                // Only a positive byte count stores the path and saves the access. A failed
                // download leaves the stored record as it was.
                long bytes = RemoteServer.downloadFile(path, fileName, null);
                if(bytes > 0){
                    condomino.setValueByKind(photoNo, fileName);
                    boolean updated = getDatabase().save(condomino);
                    if(!updated){
                        Log.w("RemoteServices", "Falha ao tentar salvar a foto do autorizador: " + condomino.getUuid() +", foto: " + photoNo);
                    }
                }
            }
        };
        thread.start();
        return thread;
    }

    /**
     * Builds a fresh Condomino, not linked to any stored row, from the "data" object. It returns
     * null for an error answer or for any parsing exception.
     */
    private Condomino parseAuthorizer(String response){
        try {
            JsonWrapper responseMap = new JsonWrapper(response);
            if(!isErrorResponse(responseMap)){
                Condomino condomino = new Condomino(null);
                JsonWrapper dataMap = responseMap.getObject("data");
                condomino.fillFromJson(dataMap);
                return condomino;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void showAccessRequest(String uuid) {
        // Opens the ringing screen for one access request, passing its uuid under the extra
        // "solicitacao_acesso_id".
        Intent intent = new Intent(context, RingtoneActivity.class);
        // The context may not be an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK to start
        // an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("solicitacao_acesso_id", uuid);
        context.startActivity(intent);
    }

    /**
     * With confirm true, an "updateInvite" record is queued first. If no guest pass is stored for
     * the id, the method returns early and a queued record stays. The upload itself is the
     * synchronous issueInvite with a timeout of 45000, so this must run off the main thread, as
     * uploadInviteInBackground does.
     */
    private void updateInvite(String eventId, boolean confirm){
        if(confirm) {
            getDatabase().enqueueUpdate("updateInvite", eventId);
        }
        String eid = eventId;
        GuestPass data = getDatabase().findIssuedKeyByUuid(eid);
        if(data == null){
            return;
        }
        issueInvite(data, 45000);
    }

    /**
     * With confirm true, the receipt is queued under ACTION_GCM_RECEIVED_CONFIRM before sending.
     * Any delivered body dequeues it, without checking its status, while a transport error is only
     * logged and the record waits for replay.
     */
    private void confirmGcmMessage(String messageId, boolean confirm){
        if(confirm){
            getDatabase().enqueueUpdate(ACTION_GCM_RECEIVED_CONFIRM, messageId);
        }
        Map<String, String> params = new TreeMap<>();
        params.put("mid", messageId);
        // The base URL is taken from the first stored access, so at least one access must exist
        // when this runs.
        Condomino access = getDatabase().findFirstAccess();
        final String baseUrl = getBaseUrl(access.getUuid());
        String path = baseUrl + String.format(pathGcmMessageReceived, getDeviceId(), messageId);
        RemoteServer.getAsync(path, params, new FileCallback() {
            @Override
            public void onFileReady(String body, String originalName) {
                getDatabase().dequeueUpdate(ACTION_GCM_RECEIVED_CONFIRM, messageId);
            }

            @Override
            public void onFileError(String errorMessage, String originalName) {
                Log.e("RemoteServices", errorMessage);
            }
        });
    }

    /**
     * Works like confirmGcmMessage, but the queue name is the pathFcmMessageReceived template.
     * When condominiumId is null, as replayPendingRequest passes it, getBaseUrl falls back to the
     * default server URL.
     */
    private void confirmFcmMessage(String condominiumId, String eventId, boolean confirm){
        if(confirm){
            getDatabase().enqueueUpdate(pathFcmMessageReceived, eventId);
        }
        Map<String, String> params = new TreeMap<>();
        params.put("eid", eventId);
        String baseUrl = getBaseUrl(condominiumId);
        String path = baseUrl + String.format(pathFcmMessageReceived, eventId);
        RemoteServer.getAsync(path, params, new FileCallback() {
            @Override
            public void onFileReady(String body, String originalName) {
                // Any delivered body removes the queued record; errors are ignored and leave it
                // for replay.
                getDatabase().dequeueUpdate(pathFcmMessageReceived, eventId);
            }

            @Override
            public void onFileError(String errorMessage, String originalName) {
            }
        });
    }


    /**
     * For each stored access, asks for requests newer than the last one saved for that access.
     * Each access gets its own async call, so the answers arrive and are saved independently of
     * one another.
     */
    public void syncRequests(){
        List<Condomino> accessList = getDatabase().loadAllAccesses();
        for(Condomino access: accessList) {
            String unitId = access.getUuid();
            Date date = getDatabase().findLastRequestDate(unitId);
            Map<String, String> params = new TreeMap<>();
            params.put("id", unitId);
            String baseUrl = access.getApiUrl(context);
            // With no stored date the since value is empty; otherwise it is formatted as
            // yyyy-MM-dd'T'HH:mm:ss.
            String path = baseUrl + String.format(pathRequests, unitId, date == null ? "" :
                            DateTimeUtils.formatWithPattern(date, "yyyy-MM-dd'T'HH:mm:ss")
            );
            RemoteServer.getAsync(path, params, new FileCallback() {
                @Override
                public void onFileReady(String body, String originalName) {
                    JsonWrapper updateData;
                    try {
                        updateData = new JsonWrapper(body);
                        if (isErrorResponse(updateData)) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    // Each entry of "itens" is matched by its "id". An existing request is updated
                    // in place and an unknown one is created, so repeated syncs do not duplicate
                    // rows. Unlike saveRequest, no screen is opened here.
                    JsonWrapper items = updateData.getArray("itens");
                    for (int i = 0; i < items.length(); i++) {
                        JsonWrapper item = items.getObject(i);
                        AccessRequest request = getDatabase().findAccessRequestByUuid(item.getString("id"));
                        if (request == null) {
                            request = new AccessRequest(getDatabase());
                        }
                        request.loadFromJson(item);
                        getDatabase().save(request);
                    }

                }

                @Override
                public void onFileError(String errorMessage, String originalName) {
                    Log.e("RemoteServices", String.valueOf(errorMessage));
                }
            });
        }
    }

    /**
     * Inserts or updates one request by its "id" and then always opens the ringing screen for it.
     * fetchRequestById uses this for a single fetched request; a null item is ignored.
     */
    private void saveRequest(JsonWrapper item){
        if(item == null){
            return;
        }
        String uuid = item.getString("id");
        AccessRequest request = getDatabase().findAccessRequestByUuid(uuid);
        if(request == null){
            request = new AccessRequest(getDatabase());
        }
        request.loadFromJson(item);
        getDatabase().save(request);
        showAccessRequest(request.getUuid());
    }

    /**
     * Calls the status endpoint of every stored access one after another on the calling thread.
     * Each one produces exactly one callback, tagged with its uuid. The return value only says
     * whether any access exists. For example, two accesses with one failure give one onFileReady,
     * one onFileError and true; an empty list gives no callbacks and false.
     */
    public boolean fetchResourcesStatus(FileCallback fileCallback){
        List<Condomino> accessList = getDatabase().loadAllAccesses();
        boolean hasAccess = false;
        int accessCount = 0;
        for(Condomino access: accessList) {
            Map<String, String> params = new TreeMap<>();
            params.put("unidade_id", access.getUnidadeId());
            params.put("autorizador_id", access.getUuid());
            String url = access.getApiUrl(context);
            RemoteResponse res = RemoteServer.getSync(url + String.format("%1$s/resources/status/", access.getUuid()), params);
            accessCount++;
            if (res.isSuccess()) {
                fileCallback.onFileReady(res.body, access.getUuid());
            }else{
                fileCallback.onFileError(res.body, access.getUuid());
            }
        }
        hasAccess = accessCount > 0;
        return hasAccess;
    }

    /**
     * Inactive accesses are skipped. All requests share one callback, and the access uuid is
     * passed as the last argument, which comes back as originalName (refreshAuthorizer relies on
     * the same thing), so the callback can tell the answers apart.
     */
    public void fetchVotings(FileCallback fileCallback){
        List<Condomino> accessList = getDatabase().loadAllAccesses();
        for(Condomino access: accessList){
            if(!access.isActive()){
                continue;
            }
            Map<String, String> params = new TreeMap<>();
            params.put("unidade_id", access.getUnidadeId());
            params.put("autorizador_id", access.getUuid());
            String url = access.getApiUrl(context);
            RemoteServer.getAsyncWithCallback(url + String.format(pathVotings, access.getUuid()), params, fileCallback, access.getUuid());
        }
    }

    /**
     * Runs sendMessageRead in an AsyncTask; the empty string argument is not read and the Boolean
     * result is discarded.
     */
    public void markMessageReadAsync(final Message notification){
        AsyncTask<String, Void, Boolean> asyncTask = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strings) {
                return sendMessageRead(notification);
            }
        };
        asyncTask.execute("");
    }

    /**
     * Dispatches a queued record by its name, with the record code as the entity id. Each branch
     * passes confirm false so the resend does not queue a second copy. Names that match no branch
     * are ignored.
     */
    public void replayPendingRequest(KeyedRecord rec){
        if("updateInvite".equals(rec.getName())) {
            updateInvite(rec.getCode(), false);
        }else if("updateEvent".equals(rec.getName())) {
            updateEvent(rec.getCode(), false);
        }else if(ACTION_GCM_RECEIVED_CONFIRM.equals(rec.getName())){
            confirmGcmMessage(rec.getCode(), false);
        }else if(pathFcmMessageReceived.equals(rec.getName())){
            confirmFcmMessage(null, rec.getCode(), false);
        }
    }

    /**
     * Synchronous status query against the default server URL. Condominium "c9" and equipment 7
     * give the path "/auto/condominio/c9/equipamento/7", with Locale.US formatting.
     */
    public RemoteResponse getEquipmentStatus(String condominiumId, int equipmentId){
        Map<String, String> params = new TreeMap<>();
        params.put("sid", String.valueOf(equipmentId));
        params.put("condominio_id", condominiumId);
        String url = getServerUrl(condominiumId);
        RemoteResponse res = RemoteServer.getSync(String.format(Locale.US,url + "/auto/condominio/%1$s/equipamento/%2$s", condominiumId, equipmentId), params);
        return res;
    }

    /**
     * Synchronous variant of preloadDevices: it returns the raw response and saves nothing.
     */
    public RemoteResponse fetchCondominiumDevices(Condomino condomino){
        Map<String, String> params = new TreeMap<>();
        params.put("unidade_pessoa_id", condomino.getPessoaId());
        params.put("condominio_id", condomino.getCondominioId());
        String baseUrl = condomino.getApiUrl(context);
        String path = baseUrl + String.format(Locale.US, pathEquipments, condomino.getUuid(), condomino.getCondominioId());
        RemoteResponse res = RemoteServer.getSync(path, params);
        return res;
    }


    /**
     * Fetches the equipment list of one access asynchronously and stores it. Each entry of "itens"
     * becomes a Gate, inserted or updated by "id". Only when the gate saves are its "dispositivos"
     * stored, each linked to the gate through setEquipmentId. An exception stops the remaining
     * entries, but rows already saved are kept.
     */
    public void preloadDevices(final Condomino access){
        Map<String, String> params = new TreeMap<>();
        params.put("unidade_pessoa_id", access.getPessoaId());
        params.put("condominio_id", access.getCondominioId());
        String baseUrl = access.getApiUrl(context);
        String path = baseUrl + String.format(Locale.US, pathEquipments, access.getUuid(), access.getCondominioId());
        RemoteServer.getAsyncWithCallback(path, params, new FileCallback() {
            @Override
            public void onFileReady(String body, String originalName) {
                try {
                    JsonWrapper objRoot = new JsonWrapper(body);
                    if(isErrorResponse(objRoot)){
                        return;
                    }
                    JsonWrapper items = objRoot.getArray("itens");
                    for (int i = 0; i < items.length(); i++) {
                        JsonWrapper item = items.getObject(i);
                        String code = item.getString("id");
                        Gate gate = getDatabase().findGateByUuid(code);
                        if (gate == null) {
                            gate = new Gate(getDatabase(),item.getString("id"));
                        }
                        gate.loadFromJson(item);
                        // If the gate fails to save, its devices are skipped, which keeps devices
                        // from pointing at a gate that is not stored.
                        if(getDatabase().save(gate)) {
                            JsonWrapper devices = item.getArray("dispositivos");
                            for (int j = 0; j < devices.length(); j++) {
                                JsonWrapper device = devices.getObject(j);
                                String deviceUuid = device.getString("id");
                                NetworkDevice networkDevice = getDatabase().findDeviceByUuid(deviceUuid);
                                if (networkDevice == null) {
                                    networkDevice = new NetworkDevice(getDatabase(),device.getString("id"));
                                }
                                networkDevice.loadFromRecord(device);
                                networkDevice.setEquipmentId(gate.getUuid());
                                getDatabase().save(networkDevice);
                            }
                        }
                    }
                }catch (Exception ex){
                    Log.w("RemoteServices", "Preload de dispositivos falhou.", ex);
                }
            }

            @Override
            public void onFileError(String errorMessage, String originalName) {
                Log.e("RemoteServices", String.valueOf(errorMessage));
            }
        }, access.getUuid());
    }

    /**
     * Fetches one request on an AsyncTask and inserts or updates it from the "item" object. Unlike
     * fetchRequestById, it opens no screen; onPostExecute is empty, so the save result is not
     * used.
     */
    public void fetchRequestAsync(final String condominioId, final String requestId){
        AsyncTask<String, Void, Boolean> asyncTask = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strings) {
                Map<String, String> post = new TreeMap<>();
                post.put("id", requestId);
                RemoteResponse res = RemoteServer.getSync(getBaseUrl(condominioId) + String.format(pathRequest, condominioId, requestId), post);
                if (res != null && res.isSuccess()) {
                    try {
                        JsonWrapper notificationMap = new JsonWrapper(res.body).getObject("item");
                        AccessRequest request = getDatabase().findAccessRequestByUuid(requestId);
                        if(request == null){
                            request = new AccessRequest(getDatabase());
                        }
                        request.loadFromJson(notificationMap);
                        boolean saved = getDatabase().save(request);
                        return saved;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
            }
        };
        asyncTask.execute("");
    }

    /**
     * Async fetch of one request. A valid answer goes through saveRequest, which saves the request
     * and opens the ringing screen; error answers or unparsable bodies return without saving.
     */
    public void fetchRequestById(final String condominiumId, final String requestId){
        Map<String, String> params = new TreeMap<>();
        params.put("id", requestId);
        RemoteServer.getAsync(getBaseUrl(condominiumId) + String.format(pathRequest, condominiumId, requestId), params, new FileCallback() {
            @Override
            public void onFileReady(String body, String originalName) {
                JsonWrapper data;
                try {
                    data = new JsonWrapper(body);
                    if (isErrorResponse(data)) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                JsonWrapper item = data.getObject("item");
                saveRequest(item);
            }

            @Override
            public void onFileError(String errorMessage, String originalName) {
                Log.e("RemoteServices", errorMessage == null ? "" : errorMessage);
            }
        });
    }

    /**
     * Synchronous download that always asks for photo "1". For example, unit "u1", request "r5"
     * and preview true give "u1/request/r5/photo/1/preview". It returns the byte count reported by
     * downloadFile.
     */
    public long downloadRequestPhoto(String unitId, String requestId, String localName, boolean preview){
        String url = getBaseUrl(unitId);
        url += String.format(preview ? pathRequestPhotoPreview : pathRequestPhoto, unitId, requestId, "1");
        long size = RemoteServer.downloadFile(url, localName, null);
        return size;
    }

    /**
     * Sends the access uuid and PIN, and its uuid is passed as the tag that comes back as
     * originalName. A stored access with that uuid is updated in place from "data"; otherwise a
     * new one is parsed from the body. After a successful save, the three photo slots are compared
     * with the "pessoa" hashes and downloaded on separate threads. The outer callback is always
     * notified.
     */
    public void refreshAuthorizer(final Condomino condomino, final FileCallback callback){
        Map<String, String> post = new TreeMap<>();
        post.put("id", condomino.getUuid());
        post.put("pin", condomino.getPin());
        RemoteServer.getAsyncWithCallback(condomino.getApiUrl(context) + String.format(pathRefreshAuth, condomino.getUuid()), post, new FileCallback() {
            @Override
            public void onFileReady(String body, String originalName) {
                AccessDataSource dataSource = getDatabase();
                // originalName is the uuid passed as the last argument of this call, so the lookup
                // finds the access being refreshed unless it was deleted while the request ran.
                Condomino item = dataSource.findAccessByUuid(originalName);
                if(item == null){
                    item = parseAuthorizer(body);
                }
                else{
                    try {
                        JsonWrapper response = new JsonWrapper(body);
                        if (!isErrorResponse(response)) {
                            JsonWrapper dataObject = response.getObject("data");
                            item.fillFromJson(dataObject);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(item!=null) {
                    boolean success = dataSource.save(item);
                    if(success){
                        try {
                            // The body is parsed a second time to reach data.pessoa, whose
                            // fotografia, fotografia_auxiliar1 and fotografia_auxiliar2 hashes
                            // feed photo slots 1, 2 and 3.
                            JsonWrapper jsonMap = new JsonWrapper(body);
                            if (!isErrorResponse(jsonMap)) {
                                JsonWrapper data = jsonMap.getObject("data");
                                JsonWrapper map = data.getObject("pessoa");
                                downloadPhoto(item, 1, map.getString("fotografia"));
                                downloadPhoto(item, 2, map.getString("fotografia_auxiliar1"));
                                downloadPhoto(item, 3, map.getString("fotografia_auxiliar2"));
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
                if(callback != null){
                    callback.onFileReady(body, originalName);
                }
            }

            @Override
            public void onFileError(String errorMessage, String originalName) {
                Log.e("RemoteServices", String.valueOf(errorMessage));
                Map<String, String> error = new TreeMap<>();
                if(JsonFormatter.parseToMap(errorMessage, error)){
                    // só desativar quando o servidor responde 404
                    String code = String.valueOf(error.get("code"));
                    // Any other code, or an error body that is not JSON, leaves the stored access
                    // unchanged. A 404 clears its unlimited flag and sets its card number to -1
                    // before saving.
                    if("404".equals(code)){
                        condomino.setUnlimited(false);
                        condomino.setCardNumber(-1);
                        getDatabase().save(condomino);
                        Log.w("RemoteServices", String.format("Falha ao tentar atualizar: %s, em: %s.", condomino.getNome(), condomino.getServidorUrl(context)));
                    }
                }
                if(callback != null){
                    callback.onFileError(errorMessage, originalName);
                }
            }
        }, condomino.getUuid());
    }

    public void refreshAllAuthorizers(){
        refreshAllAuthorizers(null);
    }

    /**
     * Starts one async refresh per stored access, so a given callback fires once for each access,
     * in whatever order the answers arrive.
     */
    public void refreshAllAuthorizers(FileCallback callback){
        for (Condomino item: (List<Condomino>) getDatabase().loadAllAccesses()){
            refreshAuthorizer(item, callback);
        }
    }

    public void denyAccessRequest(Activity activity, String requestId, String message, FileCallback fileCallback){
        // The request must exist locally; its unit id is needed to find the access.
        AccessRequest request = getDatabase().findAccessRequestByUuid(requestId);
        // The access stored for the request's unit, as acceptAccessRequest takes it, is used here
        // as the condominium id for the base URL.
        String condominiumId = getDatabase().findAccessUuidByUnit(request.getUnitId());
        // A denial carries an empty password.
        String password = "";
        updateRequest(condominiumId, requestId, AccessRequest.DENIED, message, password, fileCallback);
    }

    /**
     * Async status change for one request. When any body arrives, the local request is updated
     * with the status, password and message that were sent, not with values from the answer, and
     * then the callback is told. callback is called in both branches, so it must not be null, and
     * the request must exist locally for the save.
     */
    public void updateRequest(final String condominiumId, final String requestId,
                               final String status, final String message, final String password, final FileCallback callback){
        Map<String, String> post = new TreeMap<>();
        post.put("id", requestId);
        post.put("status", status);
        post.put("message", message);
        post.put("password", password);
        RemoteServer.getAsync(getBaseUrl(condominiumId) + String.format(pathRequestUpdate, condominiumId, requestId), post, new FileCallback() {
            @Override
            public void onFileReady(String body, String originalName) {
                AccessDataSource dataSource = getDatabase();
                AccessRequest request = dataSource.findAccessRequestByUuid(requestId);
                request.setSyncStatus(status);
                request.setPassword(password);
                request.setResponseNote(message);
                dataSource.save(request);
                callback.onFileReady(body, originalName);
            }

            @Override
            public void onFileError(String errorMessage, String originalName) {
                callback.onFileError(errorMessage, originalName);
            }
        });
    }

    /**
     * Passes confirm true, so the receipt is queued before sending and can be replayed after a
     * failure.
     */
    public void confirmGcm(String key){
        // armazenar localmente
        confirmGcmMessage(key, true);
    }


    /**
     * Registers the push token, together with the install's device id, with each active access one
     * after another on the calling thread. The result turns false only when an exception is thrown
     * for some access; a non-success response leaves it true.
     */
    public boolean sendGcmTokenToServers(String token){
        boolean success = true;
        for (Condomino item: (List<Condomino>) getDatabase().loadAllAccesses()){
            if(!item.isActive()){
                // conta desativada
                continue;
            }
            Map<String, String> post = new TreeMap<>();
            post.put("token", token);
            post.put("id", item.getUuid());
            post.put("deviceid", getDeviceId());
            try {
                RemoteResponse res = RemoteServer.getSync(item.getApiUrl(context) + String.format(pathGcmUpdate, item.getUuid()), post);
                if (res != null && res.isSuccess()) {
                    JsonWrapper response = new JsonWrapper(res.body);
                    isErrorResponse(response);
                }
            }catch(Exception ex){
                ex.printStackTrace();
                success = false;
            }
        }
        return success;
    }

    /**
     * Sends the token on an AsyncTask, which receives it as tokens[0].
     */
    public void registerGcmTokenAsync(final String token){
        AsyncTask<String, Void, Void> asyncTask = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... tokens) {
                sendGcmTokenToServers(tokens[0]);
                return null;
            }
        };
        asyncTask.execute(token);
    }

    /**
     * Uploads an invite on a new thread, because issueInvite blocks. Confirm is true, so the
     * invite is queued before the attempt.
     */
    public void uploadInviteInBackground(final String uuid){
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Tags this thread's network traffic with the thread id so TrafficStats can
                // attribute the sockets it opens; the id is narrowed to an int.
                TrafficStats.setThreadStatsTag((int)Thread.currentThread().getId());
                updateInvite(uuid, true);
            }
        };
        thread.start();
    }


    /**
     * Inserts or updates a guest pass keyed by the "id" of the JSON object.
     */
    protected void saveInvite(JsonWrapper jsonMap) {
        GuestPass data = getDatabase().findIssuedKeyByUuid(jsonMap.getString("id"));
        if(data == null){
            data = new GuestPass(getDatabase());
        }
        data.loadFromJson(jsonMap);
        getDatabase().save(data);
    }

    /**
     * Synchronously sends the full current guest pass with situacao "Revogada" and the current
     * update time. Only a non-error answer marks the local pass as revoked and saves it, returning
     * the result of that save; any other outcome returns false and leaves the local status
     * unchanged. The pass must exist locally.
     */
    public boolean revokeInvite(String uuid) {
        final GuestPass data = getDatabase().findIssuedKeyByUuid(uuid);
        final Map<String, String> params = new TreeMap<>();
        params.put("dt_validade", DateTimeUtils.formatDateTime(data.getValidUntil()));

        params.put("convidado_nome", data.getGuestName());
        params.put("convidado_documento", data.getGuestDocument());
        params.put("convidado_telefone", data.getGuestPhone());
        params.put("convidado_email", data.getGuestEmail());
        params.put("convidado_veiculo_placa", data.getGuestVehiclePlate());
        params.put("convite_motivo", data.getInviteReason());

        params.put("contador", String.valueOf(data.getCounter()));
        params.put("unidade_pessoa_id", data.getUnitPersonId());
        params.put("senha", data.getDisplayPassword(false));
        params.put("evento_id", data.getEventId());
        params.put("dh_atualizacao", DateTimeUtils.formatDateTime(new Date()));
        params.put("unidade_id", data.getUnitId());
        params.put("lid", data.getUuid());
        params.put("situacao", "Revogada");

        // The unit-person id of the pass picks both the base URL and the first path segment.
        RemoteResponse res = RemoteServer.getSync(getBaseUrl(data.getUnitPersonId())
                + String.format(pathInviteUpdate, data.getUnitPersonId(), uuid), params);
        if(res != null && res.isSuccess()){
            try {
                final JsonWrapper responseMap = new JsonWrapper(res.body);
                if(!isErrorResponse(responseMap)){
                     data.setStatus("Revogada");
                    boolean saved = getDatabase().save(data);
                    return saved;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Posts the payload built by GuestPassPayloadBuilder as escaped JSON with a JSON content type,
     * blocking until the answer or the timeout. On a non-error answer, sid becomes the sync id,
     * the optional pool fields are stored, and the pass is saved. It returns true only when that
     * save succeeds; null data, transport failure or an error answer give false.
     */
    public boolean issueInvite(final GuestPass data, final Integer timeOut){
        boolean success = false;
        if(data != null) {
            Map<String, Object> map = GuestPassPayloadBuilder.buildPayload(data);
            String url = resolveBaseUrl(data.getUnitPersonId(), data.getCachedLabel()) + String.format(pathInviteUpdate,
                    data.getUnitPersonId(), data.getUuid());
            String json = JsonFormatter.toJsonEscaped(map, true);
            Map<String, String> headers = new TreeMap<>();
            headers.put("Content-Type", "application/json");
            RemoteResponse res = RemoteServer.postMultipart(url, json, headers, timeOut);
            if (res.isSuccess()) {
                try {
                    Map root = new TreeMap();
                    if(JsonFormatter.parseToMap(res.body, root)){
                        if(!isErrorResponse(root)){
                            root = (Map)root.get("data");
                            String lid = (String)root.get("lid");
                            String sid = (String)root.get("sid");
                            // pool_index may be a number or a numeric string: 3 or "3" both give
                            // 3. A value that cannot be parsed gives null, and then neither pool
                            // field is changed.
                            Integer poolIndex = root.containsKey("pool_index") ? getIntOrDefault(root, "pool_index", null) : null;
                            String poolValue = root.containsKey("pool_value") ? (String)root.get("pool_value") : null;
                            data.setSyncId(sid);
                            if(poolIndex != null){
                                data.setPoolIndex(poolIndex.intValue());
                                data.setPoolValue(poolValue);
                            }
                            success = getDatabase().save(data);
                            // The queued "updateInvite" record is removed using the lid returned
                            // by the server, so only the record with that id leaves the queue.
                            getDatabase().dequeueUpdate("updateInvite", lid);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }


    public void confirmFcm(final String condominiumId, final String key) {
        // Queues the receipt (confirm true) before the first attempt.
        confirmFcmMessage(condominiumId, key, true);
    }

    /**
     * Calls listener.onStart, then posts the condominium, protocol and PIN. A status "ok" answer
     * with a "server" object is a redirect: the listener finishes, and if the normalised new
     * address differs from apiUrl, the whole activation runs again there, so onStart fires again.
     * For any other body, an authorizer that parses is delivered through onResult; otherwise
     * onError is called.
     */
    public void activate(final String apiUrl, final String condominiumId, final String protocolo,
                         final String chaveAtivacao, final boolean isPhone, final ActivationListener listener){
        final Map<String, String> params = new TreeMap<>();
        params.put("condominio", condominiumId);
        params.put("protocol", protocolo);
        params.put("pin", chaveAtivacao);
        listener.onStart();
        RemoteServer.getAsync(apiUrl + pathActivate, params, new FileCallback() {
            @Override
            public void onFileReady(String response, String originalFileName) {
                Map root = new TreeMap<>();
                if(JsonFormatter.parseToMap(response, root) && "ok".equals(root.get("status"))
                        && root.containsKey("server")){
                    Map server = (Map)root.get("server");
                    String newApiUrl = (String)server.get("condominio_servidor");
                    listener.onFinish();
                    // The recursion stops once the server names the address already in use. In
                    // that case only onFinish is called, with no result or error.
                    if(!Condomino.buildApiUrl(newApiUrl).equals(apiUrl)) {
                        // repetir processo com novo endereço
                        activate(Condomino.buildApiUrl(newApiUrl), condominiumId, protocolo, chaveAtivacao, isPhone, listener);
                    }
                    return;
                }
                Condomino condomino = parseAuthorizer(response);
                if(condomino != null){
                    listener.onFinish();
                    // onFinish is called before onResult, which matches the order in the other
                    // branches.
                    listener.onResult(condomino);
                }else{
                    listener.onError("Autorização não localizada.");
                }
            }

            @Override
            public void onFileError(String error, String originalFileName) {
                // A null error gets a fixed message. Otherwise the "cause" field of a JSON error
                // body replaces it; if parsing fails, the raw text is kept. onFinish always runs
                // before onError.
                if(error == null){
                    error = "Sem resposta do servidor (ER).";
                }else {
                    try {
                        error = new JsonWrapper(error).getString("cause");
                    }catch (Exception ignored){

                    }
                }
                listener.onFinish();
                listener.onError(error);
            }
        });
    }

    public void activateAuthorizer(final String condominiumId, final String protocolo, final String chaveAtivacao, final boolean isPhone,
                                   final ActivationListener listener) {
        // The first argument is null, so resolveBaseUrl checks whether it is blank before looking
        // up a stored access; activate then follows any redirect the server sends.
        String apiUrl = resolveBaseUrl(null, condominiumId);
        activate(apiUrl, condominiumId, protocolo, chaveAtivacao, isPhone, listener);
    }

    /**
     * Synchronous query using the first stored access. It returns the raw body on success and null
     * otherwise; the first access must exist.
     */
    public String getCameras(){
        Condomino access = getDatabase().findFirstAccess();
        Map<String, String> params = new TreeMap<>();
        params.put("unidade_id", access.getUnidadeId());
        params.put("autorizador_id", access.getUuid());
        RemoteResponse res = RemoteServer.getSync(access.getApiUrl(context) + String.format(pathCameras, access.getUuid()), params);

        return res.isSuccess() ? res.body : null;
    }

    /**
     * eid is the unit-person id, which picks the base URL and the first path segment, and lid is
     * the invite id. A non-error answer's "item" object is saved through saveInvite; failures are
     * only logged.
     */
    public void fetchInvite(final String eid, final String lid){
        Map<String, String> post = new TreeMap<>();
        post.put("id", lid);
        RemoteServer.getAsync(getBaseUrl(eid) + String.format(pathInvite, eid, lid), post, new FileCallback() {
            @Override
            public void onFileReady(String body, String originalName) {
                JsonWrapper item;
                try {
                    item = new JsonWrapper(body);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if(isErrorResponse(item)){
                    return;
                }
                JsonWrapper data = item.getObject("item");
                saveInvite(data);
            }

            @Override
            public void onFileError(String errorMessage, String originalName) {
                Log.e("RemoteServices", errorMessage);
            }
        });
    }



    /**
     * eid picks the base URL and path and is also the tag returned as originalName. cid and the
     * caller's callback are handed to MessageResponseHandler, which handles the answer.
     */
    public void fetchMessage(final String eid, final String uuid, final String cid, final FileCallback callback){
        Map<String, String> post = new TreeMap<>();
        post.put("unidade_pessoa_id", eid);
        post.put("id", uuid);
        post.put("eid", cid);
        MessageResponseHandler fileCallback = new MessageResponseHandler(context, getDatabase(), cid, callback);
        RemoteServer.getAsyncWithCallback(getBaseUrl(eid) + String.format(pathMessage, eid, uuid), post, fileCallback, eid);
    }


    /**
     * synchronized makes calls on the same instance run one at a time, so the existence check and
     * the download cannot interleave between two callers. It returns -1 when the local file
     * already exists, otherwise the byte count from downloadFile. Preview and full image share the
     * same local path, so whichever arrives first is kept.
     */
    public synchronized long downloadMessagePhoto(Message item, boolean preview){
        String unitId = item.getCategory();
        String messageId = item.getUuid();
        String photoName = "1";
        String path = item.getPicturePath(context, 1);
        File fileName = new File(path);
        if(fileName.exists()) {
            return -1;
        }
        String url = getBaseUrl(unitId) + String.format(preview ? pathMessagePhotoPreview : pathMessagePhoto, unitId, messageId, photoName);
        return RemoteServer.downloadFile(url, path, null);
    }

    /**
     * One async request per stored access, each with its own MessageResponseHandler that has no
     * cid and no outer callback.
     */
    public void fetchNotifications(){
        List<Condomino> accessList = getDatabase().loadAllAccesses();
        for(Condomino access: accessList){
            Map<String, String> params = new TreeMap<>();
            params.put("unidade_id", access.getUnidadeId());
            params.put("autorizador_id", access.getUuid());
            RemoteServer.getAsyncWithCallback(access.getApiUrl(context) + String.format(pathNotifications, access.getUuid()), params,
                    new MessageResponseHandler(context, getDatabase(), null, null), access.getUuid());
        }
    }

    /**
     * Like fetchVotings but without skipping inactive accesses, and it also sends pessoa_id. The
     * shared callback receives each access uuid as originalName.
     */
    public void fetchOccurrences(final FileCallback callback){
        List<Condomino> accessList = getDatabase().loadAllAccesses();
        for(Condomino access: accessList){
            Map<String, String> params = new TreeMap<>();
            params.put("unidade_id", access.getUnidadeId());
            params.put("autorizador_id", access.getUuid());
            params.put("pessoa_id", access.getPessoaId());
            RemoteServer.getAsyncWithCallback(access.getApiUrl(context) + String.format(pathOccurrences, access.getUuid()), params, callback, access.getUuid());
        }
    }

    /**
     * Uses getAsync with no tag, unlike the other per-access fetches, so the shared callback gets
     * one call per access.
     */
    public void fetchParkingStatus(final FileCallback callback){
        List<Condomino> accessList = getDatabase().loadAllAccesses();
        for(Condomino access: accessList){
            Map<String, String> params = new TreeMap<>();
            params.put("unidade_id", access.getUnidadeId());
            params.put("autorizador_id", access.getUuid());
            RemoteServer.getAsync(access.getApiUrl(context) + String.format(pathParkingStatus, access.getUuid()), params, callback);
        }
    }

    /**
     * Sends a door or equipment command through the retrying helper with 15000 as its limit,
     * blocking the caller. The URL uses the first stored access's uuid and API URL together with
     * the given condominium.
     */
    public RemoteResponse sendDoorAction(String condominioId, int sid, String action, Map parameters,
                                         int sessionId){
        Map<String, String> post = new TreeMap<>();
        post.put("sid", String.valueOf(sid));
        post.put("condominio_id", condominioId);
        post.put("action", action);
        post.put("session_id", String.valueOf(sessionId));
        Condomino access = getDatabase().findFirstAccess();
        String uuid = access.getUuid();
        // Each extra parameter is flattened into a form field: {"delay":"5"} becomes
        // params[delay]=5. Values are cast to String, so a non-string value throws
        // ClassCastException.
        for (Object o: parameters.entrySet()){
            Map.Entry entry = (Map.Entry)o;
            post.put("params[" + entry.getKey()+ "]", (String)entry.getValue());
        }
        // Example: uuid "u1", condominium "c9" and sid 7 give
        // "u1/condominio/c9/equipamento/7/acao".
        String url = access.getApiUrl(context) + String.format(Locale.US, pathEquipmentAction, uuid, condominioId, sid);
        RemoteResponse res = RemoteServer.getWithRetry(url, post, 15000);
        return res;
    }


    /**
     * Synchronous reply that returns only the HTTP success flag. The message category is the
     * unit-person id in the body and the path.
     */
    public boolean replyMessage(Message message, String text){
        Map<String, String> post = new TreeMap<>();
        post.put("id", message.getUuid());
        post.put("unidade_pessoa_id", message.getCategory());
        post.put("resposta", text);
        RemoteResponse res = RemoteServer.getSync(resolveBaseUrl(message.getCategory(), message.getCondominioId()) + String.format(pathMessageReply, message.getCategory(), message.getUuid()), post);
        return res.isSuccess();
    }

    /**
     * Blocking fetch of one occurrence with an empty form body, addressed through the first stored
     * access.
     */
    public RemoteResponse getOccurrenceDetails(Incident item){
        Condomino access = getDatabase().findFirstAccess();
        String uuid = access.getUuid();
        Map<String, String> post = new TreeMap<>();
        String url = access.getApiUrl(context) + String.format(Locale.US, pathOccurrence, uuid, item.getUuid());
        RemoteResponse res = RemoteServer.getWithRetry(url, post, 15000);
        return res;
    }

    /**
     * Blocking upload of an occurrence through the first stored access. The priority is sent as
     * the occurrence type id, both dates use the pattern yyyy-MM-dd HH:mm:ss, and latitude and
     * longitude are sent as the text of their values.
     */
    public RemoteResponse sendOccurrence(Incident item){
        Map<String, String> post = new TreeMap<>();
        post.put("ocorrencia_tipo_id", String.valueOf(item.getPriority()));
        post.put("id", item.getUuid());
        post.put("dh_registro", DateTimeUtils.formatWithPattern(item.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
        post.put("conteudo", item.getContent());
        post.put("situacao", item.getStatus());
        post.put("condominio_id", item.getCondominioId());
        post.put("subcondominio_id", item.getSubcondominioId());
        post.put("torre_id", item.getTowerId());
        post.put("unidade_id", item.getUnitId());
        post.put("recurso_id", item.getResourceId());
        post.put("nomes_envolvidos", item.getInvolvedNames());
        post.put("latitude", String.valueOf(item.getLatitude()));
        post.put("longitude", String.valueOf(item.getLongitude()));
        post.put("dh_ocorrencia", DateTimeUtils.formatWithPattern(item.getOccurrenceDate(), "yyyy-MM-dd HH:mm:ss"));
        Condomino access = getDatabase().findFirstAccess();
        String uuid = access.getUuid();
        RemoteResponse res = RemoteServer.getWithRetry(item.getReceptionDate() == null
                        ? access.getApiUrl(context)+ String.format(Locale.US, pathOccurrenceUpdate, uuid, item.getUuid())
                        : access.getApiUrl(context)+ String.format(Locale.US, pathOccurrenceUpdate, uuid, item.getUuid()),
                post, 15000);
        return res;
    }

    /**
     * Multipart upload of one attachment: the text fields go in post, and the "anexo" entry of
     * params carries item.getName. The timeout is 5 * 60 * 1000 = 300000. On success, the sent
     * date is set on the item only; saving it is left to the caller.
     */
    public RemoteResponse sendOccurrenceAttachment(SyncItem item){
        Map<String, String> post = new TreeMap<>();
        post.put("id", item.getUuid());
        post.put("ocorrencia_id", item.getIdentifier());
        post.put("dh_registro", DateTimeUtils.formatWithPattern(item.getCreatedDate(), "yyyy-MM-dd HH:mm:ss"));
        post.put("descricao", item.getDescription());
        post.put("tipo_mime", item.getCode());
        post.put("latitude", String.valueOf(item.getValue()));
        post.put("longitude", String.valueOf(item.getSecondaryValue()));
        Condomino access = getDatabase().findFirstAccess();
        String uuid = access.getUuid();

        Map<String, String> params = new TreeMap<>();
        params.put("anexo", item.getName());
        RemoteResponse res = RemoteServer.postSync(access.getApiUrl(context)
                        + String.format(Locale.US, pathOccurrenceAttachment, uuid, item.getIdentifier()), post,
                params,
                5 * 60 * 1000);
        if(res.isSuccess()){
            item.setSentDate(new Date());
        }
        return res;
    }

    /**
     * Blocking vote upload with the signed XML passed through unchanged. Unit "u1", vote "v2" and
     * item "i3" give the path "u1/votacao/v2/item/i3/vote". The unit name serves as the
     * unit-person id.
     */
    public RemoteResponse sendVote(VotingItem votacao, String text, String signedXml){
        Map<String, String> post = new TreeMap<>();
        post.put("id", votacao.getUuid());
        post.put("unidade_pessoa_id", votacao.getUnitName());
        post.put("resposta", text);
        post.put("xml_assinado", signedXml);
        RemoteResponse res = RemoteServer.getSync(resolveBaseUrl(votacao.getUnitName(), votacao.getCondominioId()) + String.format(pathVote, votacao.getUnitName(), votacao.getVoteId(), votacao.getUuid()), post);
        return res;
    }

    /**
     * Queues the event and starts the upload. The database reads in updateEvent still happen on
     * the calling thread; only the HTTP call is async.
     */
    public void uploadEvent(String uuid){
        updateEvent(uuid, true);
    }

    /**
     * Accepts a request: if it has no usable password, a new daily key is issued from it and its
     * display password is sent; otherwise the stored password is reused. The request must exist
     * locally, and the unit's access must be stored for createInvite to find it.
     */
    public void acceptAccessRequest(Activity activity, final String requestId, final FileCallback fileCallback) {
        String message = "";
        AccessDataSource dataSource = getDatabase();
        AccessRequest request = dataSource.findAccessRequestByUuid(requestId);
        // getPassword(false) may return the mask "******", which is treated like an empty password
        // and causes a new key to be issued.
        String password = request.getPassword(false);
        if(TextHelper.isNullOrEmpty(password) || "******".equals(password)){
            // The daily key is issued for the access of the request's unit at the current time. The
            // guest details are copied from the request before saving.
            GuestPass guestPass = createInvite(request.getUnitId());
            guestPass.setSendMethod("On-Line");
            guestPass.setGuestName(request.getGuestName());
            guestPass.setGuestPhone(request.getGuestPhone());
            guestPass.setInviteReason(request.getInviteReason());
            guestPass.setGuestVehiclePlate(request.getGuestPlate());
            guestPass.setGuestEmail(request.getGuestEmail());
            guestPass.setGuestDocument(request.getGuestDocument());
            dataSource.save(guestPass);
            password = guestPass.getDisplayPassword(false);
        }
        // The value saved into photoUrl here is passed as the condominium id. It has to be stored
        // before updateRequest is called.
        String url = dataSource.findAccessUuidByUnit(request.getUnitId());
        request.setPhotoUrl(url);
        dataSource.save(request);
        updateRequest(request.getPhotoUrl(), requestId, AccessRequest.AUTHORIZED, message, password, fileCallback);
    }

}
