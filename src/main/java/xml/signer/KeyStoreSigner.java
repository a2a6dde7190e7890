package xml.signer;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Signs XML documents with the resident's personal certificate. The certificate is a PKCS#12 file
 * named after the CPF digits under the app's files/certificados folder, protected by the same
 * digits.
 */
public class KeyStoreSigner {
    private final Context context;
    private KeyStore keyStore;
    private String alias;

    public KeyStoreSigner(Context context) {
        this.context = context;
    }

    private static String digits(String cpf) {
        return cpf.replaceAll("\\D", "");
    }

    private File keyStoreFile(String cpf) {
        return new File(new File(context.getFilesDir(), "certificados"), digits(cpf) + ".p12");
    }

    /**
     * Loads the certificate of this CPF. False when there is none or it can't be opened.
     */
    public boolean loadKeyStoreCheck(String cpf) {
        File file = keyStoreFile(cpf);
        if (!file.exists()) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, digits(cpf).toCharArray());
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                String candidate = aliases.nextElement();
                if (store.isKeyEntry(candidate)) {
                    keyStore = store;
                    alias = candidate;
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the XML with an enveloped signature of the element named elementTag, whose Id
     * attribute is set to referenceId.
     */
    public String signXml(String cpf, String xml, String referenceId, String elementTag) throws Exception {
        if (keyStore == null && !loadKeyStoreCheck(cpf)) {
            throw new IllegalStateException("Certificado não encontrado para o CPF informado");
        }
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, digits(cpf).toCharArray());
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element element = (Element) doc.getElementsByTagName(elementTag).item(0);
        element.setAttribute("Id", referenceId);
        element.setIdAttribute("Id", true);

        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        Reference reference = factory.newReference("#" + referenceId,
                factory.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
                null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
                Collections.singletonList(reference));
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
                keyInfoFactory.newX509Data(Collections.singletonList(certificate))));
        factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(key, element));

        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }
}
