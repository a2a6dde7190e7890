/*
 * Shares an invitation message, optionally with a cover bitmap, through the clipboard, an e-mail
 * chooser, a generic send chooser, SMS, or directly to WhatsApp. Each public method builds its own
 * clipboard entry or ACTION_SEND intent. It returns true when the hand-off did not throw and shows
 * a toast on some outcomes. A cover image is attached by writing it as a PNG into an app-private
 * directory and exposing it through a FileProvider content URI, so the authority string used here
 * must match the provider declared for the app.
 */
package invite;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import br.com.briverio.condomino.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;

import app.util.SmsSender;

public abstract class InviteSharer {

    private static void attachBitmap(Context context, Intent emailIntent, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        Uri imageUri = FileProvider.getUriForFile(context, "com.example.invites.fileprovider", saveBitmapToTempFile(context, bitmap));
        emailIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        emailIntent.setType("image/*");
    }

    /**
     * Writes the bitmap as a full-quality PNG into a new file under files/convites, creating the
     * directory if needed. Returns that file, or null if creating or writing it throws.
     */
    private static File saveBitmapToTempFile(Context context, Bitmap bitmap) {

        File shareFile;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        byte[] bitmapdata = bytes.toByteArray();

        FileOutputStream fileOutputStream;
        try {
            final File inviteDirectory = new File(context.getFilesDir() + File.separator + "convites");
            inviteDirectory.mkdirs();
            // createTempFile inserts a generated part between the image prefix and the .png suffix
            // and always creates a file that did not exist before, so repeated shares do not
            // overwrite one another.
            shareFile = File.createTempFile("image",".png", inviteDirectory);
            fileOutputStream =  new FileOutputStream(shareFile);
            fileOutputStream.write(bitmapdata);
            fileOutputStream.close();
            return shareFile;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }

    // URI detection is disabled: this always reports false.
    private static boolean isUri(String text) {
        boolean hasUri = false;

        return hasUri;
    }

    /**
     * Puts an HTML clip labelled Convite on the clipboard, with the plain message as its text
     * form, and shows a toast on success. Returns false if setting the clip throws.
     */
    public static boolean copyInviteToClipboard(Context context, String message, String htmlMessage, Bitmap cover) {

        ClipboardManager cb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        StringBuilder html = new StringBuilder();
        String encodedImages = null;

        // java.util.Base64 exists only from API 26 (O), so on older devices the cover is left out
        // and only htmlMessage is copied.
        if (cover != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            cover.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] byteArrayImages = baos.toByteArray();
            encodedImages = Base64.getEncoder().encodeToString(byteArrayImages);
            // The PNG is embedded inline as an img element whose src is a base64 PNG data URI,
            // placed before htmlMessage in the same HTML string.
            html.append("<img src=\"data:image/png;base64,").append(encodedImages).append("\">");
        }

        html.append(htmlMessage);

        ClipData clipData = ClipData.newHtmlText("Convite", message, html.toString());
        try {
            cb.setPrimaryClip(clipData);
            Toast.makeText(context, "Convite copiado!", Toast.LENGTH_SHORT).show();
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Opens a chooser for a send intent addressed to a single recipient, with the HTML body
     * converted to styled text. Returns false and shows a toast when no activity can handle it.
     */
    public static boolean sendEmail(Context context, String email, String subject, String body, Bitmap cover) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        attachBitmap(context, emailIntent, cover);
        // This is set after attachBitmap, so the final type is text/html even when a cover is
        // attached.
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, " " + subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        try {
            context.startActivity(Intent.createChooser(emailIntent, "Enviar e-mail..."));
            return true;
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, "Não foi possível enviar a mensagem. Não existe nenhum aplicativo de e-mail instalado.", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Opens a generic send chooser with the plain message and the optional cover. Returns false
     * with a toast when no handler exists.
     */
    public static boolean sendMessage(Context context, String message, Bitmap cover) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        attachBitmap(context, sendIntent, cover);
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            context.startActivity(Intent.createChooser(sendIntent, "Enviar convite..."));
            return true;
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, "Não foi possível enviar a mensagem. Não existe nenhum aplicativo compatível instalado.", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Delegates to SmsSender and always returns true, so the result never reports a failure there.
     */
    public static boolean sendSms(Context context, String phone, String text) {
        SmsSender.sendSms(context, phone, text);
        return true;
    }

    public static boolean sendWhatsApp(Context context, String phoneNumber, String url, String message, Bitmap cover) {

        Intent intent;
        // isUri always returns false, so the plain-text branch is always taken.
        if (isUri(url)) {
            final Uri uri = Uri.parse(url);
            intent = new Intent(Intent.ACTION_SEND, uri);
        } else {
            // A SEND carrying data matches no type-only share filter, so only the type is set.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
        }
        // Restricting the intent to this package means startActivity throws when WhatsApp is
        // absent, and the catch below turns that into a toast and false.
        intent.setPackage("com.whatsapp");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invite_send_to_title));
        intent.putExtra(Intent.EXTRA_TEXT, message);

        attachBitmap(context, intent, cover);

        // NEW_TASK allows the start from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "WhatsApp não instalado ou não detectado.", Toast.LENGTH_LONG).show();
            return false;
        }

    }

}
