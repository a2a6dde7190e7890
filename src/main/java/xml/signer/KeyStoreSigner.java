/*
 * Loads a resident's PKCS#12 keystore, chosen by CPF, and uses its key to produce an enveloped
 * XML-DSig signature. loadKeyStoreCheck keeps the key, the certificate and the CPF string in
 * fields, so a later call with an equal CPF string skips the file. signXml calls it first and then
 * uses those fields: it parses the input, re-roots the parsed root under a new wrapper element,
 * signs the element named by referenceId with RSA-SHA256 over a SHA-256 digest, and serializes the
 * whole result.
 */
package xml.signer;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Signs XML documents (XML-DSig, RSA-SHA256) with the personal certificate of a resident. Each
 * certificate is a PKCS#12 keystore in the app's files, "certificados/<cpf digits>.p12",
 * protected with those CPF digits.
 */
public class KeyStoreSigner {
    private final Context context;
    /**
     * Set by loadKeyStoreCheck from the first key entry found, and null until a load succeeds.
     */
    private PrivateKey privateKey;
    private X509Certificate certificate;
    /**
     * Holds the CPF exactly as passed, not its digits, so "123.456.789-00" followed by
     * "12345678900" opens the same file twice.
     */
    private String loadedCpf;

    public KeyStoreSigner(Context context) {
        this.context = context;
    }

    /**
     * Drops every non-digit: "123.456.789-00" gives "12345678900". The result is both the file
     * name and the keystore password.
     */
    private static String digits(String cpf) {
        return cpf.replaceAll("\\D", "");
    }

    private File getKeyStoreFile(String cpf) {
        return new File(new File(context.getFilesDir(), "certificados"), digits(cpf) + ".p12");
    }

    /**
     * Loads the keystore of this CPF and keeps its first private key and certificate. False when
     * there is none or it cannot be opened.
     */
    public boolean loadKeyStoreCheck(String cpf) {
        // A null cpf throws NullPointerException here. A cache hit returns true without checking
        // that the file still exists.
        if (cpf.equals(loadedCpf)) {
            return true;
        }
        File file = getKeyStoreFile(cpf);
        // With no file, the previously loaded key, certificate and CPF stay as they were.
        if (!file.isFile()) {
            return false;
        }
        // The same digits unlock the keystore and, at the getKey call below, the key entry itself.
        char[] password = digits(cpf).toCharArray();
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            // Aliases are taken in the keystore's own order, and the first key entry wins.
            // Certificate-only entries are skipped. With no key entry, the loop ends and the
            // method returns false.
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    privateKey = (PrivateKey) keyStore.getKey(alias, password);
                    certificate = (X509Certificate) keyStore.getCertificate(alias);
                    loadedCpf = cpf;
                    return true;
                }
            }
        } catch (Exception e) {
            // A wrong password, a corrupt file or a failed cast is printed and reported as false,
            // not thrown.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Wraps the document's root element in an elementTag element and adds, beside the root, an
     * enveloped signature of the element whose Id is referenceId. Returns the signed XML.
     */
    public String signXml(String cpf, String xml, String referenceId, String elementTag) throws Exception {
        // Needed because the signing steps below read the privateKey and certificate fields that
        // this call fills.
        if (!loadKeyStoreCheck(cpf)) {
            throw new IllegalStateException("Certificado não encontrado para o CPF informado.");
        }
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets getNamespaceURI report the root's namespace, so the wrapper is
        // created in that same namespace.
        builderFactory.setNamespaceAware(true);
        Document source = builderFactory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        // A fresh document holds the result. For example, a root <a Id="r1"> with elementTag "env"
        // becomes <env><a Id="r1">…</a><Signature/></env>.
        Document document = builderFactory.newDocumentBuilder().newDocument();
        Element wrapper = document.createElementNS(source.getDocumentElement().getNamespaceURI(), elementTag);
        document.appendChild(wrapper);
        Element signed = (Element) document.importNode(source.getDocumentElement(), true);
        wrapper.appendChild(signed);
        // Declares Id as an ID attribute, so the "#" + referenceId URI can be resolved by ID. Only
        // the imported root gets this declaration.
        signed.setIdAttribute("Id", true);

        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        // Order matters. The enveloped transform first removes the Signature element from the
        // digested content, and inclusive canonicalization then runs on what remains.
        List<Transform> transforms = Arrays.asList(
                factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                factory.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
        Reference reference = factory.newReference("#" + referenceId,
                factory.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                Collections.singletonList(reference));
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        // Only the signer's certificate goes into KeyInfo; no chain is added.
        X509Data x509Data = keyInfoFactory.newX509Data(Collections.singletonList(certificate));
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(x509Data));

        XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo);
        // With wrapper as the parent, the Signature element is appended as wrapper's last child,
        // after the signed root.
        signature.sign(new DOMSignContext(privateKey, wrapper));

        StringWriter out = new StringWriter();
        // Serializes the whole wrapped document with a default Transformer, so the output starts
        // at the wrapper element.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }
}
