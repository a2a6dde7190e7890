/*
 * Parses a reply body with JsonWrapper and saves each message through AccessDataSource, creating
 * or updating it by uuid. Only the messages that were saved successfully go on to photo download.
 * That download runs on a new thread, and the wrapped callback is called on that thread after it,
 * with the original body and tag.
 */
package ekey.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.model.AccessDataSource;
import app.model.Message;
import app.remote.FileCallback;
import app.util.JsonWrapper;

/**
 * Stores the messages of a notifications reply ("itens") or a single message reply ("item"). Each
 * message is filed under the authorizer uuid that comes back as the tag, its photo is fetched off
 * the main thread, and then the callback, if any, is told.
 */
public class MessageResponseHandler implements FileCallback {
    private Context context;
    private AccessDataSource store;
    private String cid;
    private FileCallback callback;

    public MessageResponseHandler(Context context, AccessDataSource store, String cid, FileCallback callback) {
        this.context = context;
        this.store = store;
        this.cid = cid;
        this.callback = callback;
    }

    /**
     * Reusing the record found by uuid updates an existing message instead of duplicating it; a
     * failed save leaves the message out of the photo list.
     */
    private void saveMessage(JsonWrapper record, String tag, List<Message> saved) {
        Message message = store.findMessageByUuid(record.getString("mensagem_pessoa_id"));
        if (message == null) {
            message = new Message(store, null);
        }
        message.loadFromRecord(record);
        message.setCategory(tag);
        // A null cid keeps whatever reference the record loaded.
        if (cid != null) {
            message.setReference(cid);
        }
        if (store.save(message)) {
            saved.add(message);
        }
    }

    @Override
    public void onFileReady(final String body, final String tag) {
        final List<Message> saved = new ArrayList<>();
        // A parse error stops processing partway: messages saved before it still get their photos,
        // and the callback still runs.
        try {
            JsonWrapper root = new JsonWrapper(body);
            if (!RemoteServices.isErrorResponse(root)) {
                // When a reply has both keys, "itens" wins and "item" is ignored. An error reply
                // saves nothing but is still passed to the callback.
                if (root.has("itens")) {
                    JsonWrapper items = root.getArray("itens");
                    for (int i = 0; i < items.length(); i++) {
                        saveMessage(items.getObject(i), tag, saved);
                    }
                } else if (root.has("item")) {
                    saveMessage(root.getObject("item"), tag, saved);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Thread() {
            @Override
            public void run() {
                RemoteServices remote = new RemoteServices(context);
                for (Message message : saved) {
                    remote.downloadMessagePhoto(message, false);
                }
                if (callback != null) {
                    callback.onFileReady(body, tag);
                }
            }
        }.start();
    }

    @Override
    public void onFileError(String error, String tag) {
        if (callback != null) {
            callback.onFileError(error, tag);
        }
    }
}
