package com.belvavex.services;

import com.belvavex.config.AppConfig;
import com.belvavex.exceptions.AppException;
import com.belvavex.models.LicenseInfo;
import com.belvavex.models.LicenseStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Ed25519-signed license certificates, the trial period and the vendor's ledger of issued
 * licenses.
 */
public class LicenseService {
    /**
     * Public key (X.509, Base64) that every certificate is checked against. It ships empty: the
     * vendor pastes the key printed by --generate-keypair here. While it is empty no certificate
     * is accepted.
     */
    public static final String LICENSE_PUBLIC_KEY_B64 = "";

    private static final String ALGORITHM = "Ed25519";
    private static final String PRIVATE_KEY_ENV = "BELVAVEX_LICENSE_PRIVATE_KEY";
    private static final String NEVER = "NUNCA";
    /**
     * Not part of the Base64 alphabet, so it can only appear between the data and the signature.
     */
    private static final String SEPARATOR = ".";
    private static final String TRIAL_PREFIX = "PRUEBA|";
    private static final int TRIAL_DAYS = 30;
    private static final String INVALID_CERTIFICATE = "El archivo de licencia no es valido o fue modificado.";

    /**
     * One row of the issued-licenses ledger. The status is computed when the ledger is read, not
     * stored.
     */
    public record IssuedLicense(String issuedAt, String installId, String customerName, String expiresOn, String status) {
    }

    /**
     * The signed fields of a certificate; expiresOn is null for NUNCA.
     */
    private record Certificate(String installId, String customerName, LocalDate expiresOn) {
    }

    /**
     * Returns the public key first and the private key second, as Base64 of their X.509 and PKCS#8
     * encodings. These are the forms verify and generateCertificate decode.
     */
    public static String[] generateKeyPair() {
        try {
            KeyPair pair = KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair();
            Base64.Encoder encoder = Base64.getEncoder();
            return new String[] {
                encoder.encodeToString(pair.getPublic().getEncoded()),
                encoder.encodeToString(pair.getPrivate().getEncoded())
            };
        } catch (GeneralSecurityException e) {
            throw new AppException("No se pudo generar el par de claves.", e);
        }
    }

    public String generateCertificate(String edition, String installId, String customerName, String expires) {
        // The value is trimmed before use, so a line break left by pasting does not break the
        // Base64 decoding.
        String privateKeyB64 = System.getenv(PRIVATE_KEY_ENV);
        if (privateKeyB64 == null || privateKeyB64.isBlank()) {
            throw new AppException("No hay clave privada: pon la clave privada de licencias en la variable de entorno "
                + PRIVATE_KEY_ENV + " y vuelve a ejecutar el comando.");
        }
        return generateCertificate(edition, installId, customerName, expires, privateKeyB64.trim());
    }

    /**
     * The customer name goes last in the signed data, so it may contain any character, line
     * breaks included.
     */
    public String generateCertificate(String edition, String installId, String customerName, String expires, String privateKeyB64) {
        // The field order must match verify. verify splits into at most four parts, so the name
        // keeps its line breaks.
        byte[] data = String.join("\n", edition, installId, expires, customerName).getBytes(StandardCharsets.UTF_8);
        try {
            Signature signer = Signature.getInstance(ALGORITHM);
            signer.initSign(KeyFactory.getInstance(ALGORITHM)
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKeyB64))));
            signer.update(data);
            Base64.Encoder encoder = Base64.getEncoder();
            // The exact signed bytes travel Base64-encoded before the separator, and verify checks
            // the signature against those same bytes.
            return encoder.encodeToString(data) + SEPARATOR + encoder.encodeToString(signer.sign());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new AppException("La clave privada de licencias no es valida.", e);
        }
    }

    /**
     * Made on first use and kept afterwards; a UUID has no spaces, so it works on a command line
     * and as a file name.
     */
    public String installId() {
        Path path = AppConfig.installIdPath();
        try {
            // An existing file is returned as read, with only surrounding whitespace trimmed.
            if (Files.exists(path)) {
                return Files.readString(path).trim();
            }
            // Upper-cased. The comparison with a certificate's installId is case-sensitive, so the
            // id must be issued exactly as shown.
            String id = UUID.randomUUID().toString().toUpperCase();
            write(path, id);
            return id;
        } catch (IOException e) {
            throw new AppException("No se pudo obtener el Id. de instalacion.", e);
        }
    }

    public void activate(Path file) {
        activate(file, LICENSE_PUBLIC_KEY_B64);
    }

    /**
     * Takes the key as a parameter only so tests can check a certificate against a key made at
     * run time; status() checks the stored certificate against the built-in key again, so a
     * certificate stored this way with any other key is still refused.
     */
    void activate(Path file, String publicKeyB64) {
        String content;
        try {
            // Trimmed so that a trailing line break in the file does not end up inside the
            // signature part.
            content = Files.readString(file).trim();
        } catch (IOException e) {
            throw new AppException("No se pudo leer el archivo de licencia.", e);
        }
        // The checks run in order: signature, install id, expiry. Only a certificate that passes
        // all three is written, and it replaces any trial file.
        Certificate certificate = verify(content, publicKeyB64);
        if (!certificate.installId().equals(installId())) {
            throw new AppException("Esta licencia es para otra instalacion (Id. " + certificate.installId() + ").");
        }
        if (expired(certificate.expiresOn())) {
            throw new AppException("Esta licencia vencio el " + certificate.expiresOn() + ".");
        }
        try {
            // The trimmed text is stored, which is the same form status() reads back and verifies.
            write(AppConfig.licensePath(), content);
        } catch (IOException e) {
            throw new AppException("No se pudo guardar la licencia.", e);
        }
    }

    /**
     * Any existing license file, a trial or a certificate, means the trial was already used.
     */
    public void startTrial() {
        Path path = AppConfig.licensePath();
        if (Files.exists(path)) {
            throw new AppException("El periodo de prueba ya se uso en esta instalacion. Carga un archivo de licencia para continuar.");
        }
        try {
            // Only the start day is stored. status() derives the end from TRIAL_DAYS.
            write(path, TRIAL_PREFIX + LocalDate.now());
        } catch (IOException e) {
            throw new AppException("No se pudo iniciar el periodo de prueba.", e);
        }
    }

    public LicenseInfo status() {
        try {
            Path path = AppConfig.licensePath();
            if (!Files.exists(path)) {
                return new LicenseInfo(LicenseStatus.SIN_LICENCIA, null, null);
            }
            String content = Files.readString(path).trim();
            if (content.startsWith(TRIAL_PREFIX)) {
                LocalDate start = LocalDate.parse(content.substring(TRIAL_PREFIX.length()));
                // A start in the future is not a trial this program wrote.
                if (start.isAfter(LocalDate.now())) {
                    return new LicenseInfo(LicenseStatus.SIN_LICENCIA, null, null);
                }
                // expiresOn is the last day of the trial, counting the start as day one.
                LocalDate end = start.plusDays(TRIAL_DAYS - 1);
                // With a start on the 1st of a 31-day month, the 30th still shows PRUEBA and the
                // 31st shows VENCIDA.
                return new LicenseInfo(expired(end) ? LicenseStatus.VENCIDA : LicenseStatus.PRUEBA, null, end);
            }
            // The stored certificate is verified again on every call, so a file edited after
            // activation reads as SIN_LICENCIA.
            Certificate certificate = verify(content, LICENSE_PUBLIC_KEY_B64);
            // A certificate copied from another installation reports SIN_LICENCIA rather than
            // throwing.
            if (!certificate.installId().equals(installId())) {
                return new LicenseInfo(LicenseStatus.SIN_LICENCIA, null, null);
            }
            return new LicenseInfo(expired(certificate.expiresOn()) ? LicenseStatus.VENCIDA : LicenseStatus.ACTIVA,
                certificate.customerName(), certificate.expiresOn());
        } catch (Exception e) {
            return new LicenseInfo(LicenseStatus.SIN_LICENCIA, null, null);
        }
    }

    public void recordIssuedLicense(String installId, String customerName, String expires) {
        Path ledger = ledgerPath();
        // Every value is quoted and inner quotes are doubled, so parseCsv reads back names with
        // commas, quotes or line breaks.
        String row = Stream.of(LocalDate.now().toString(), installId, customerName, expires)
            .map(v -> "\"" + v.replace("\"", "\"\"") + "\"")
            .collect(Collectors.joining(",")) + System.lineSeparator();
        try {
            Files.createDirectories(ledger.getParent());
            // CREATE with APPEND adds one row per call and never rewrites earlier rows.
            Files.writeString(ledger, row, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new AppException("No se pudo escribir el registro de licencias emitidas.", e);
        }
    }

    public List<IssuedLicense> listIssuedLicenses() {
        Path ledger = ledgerPath();
        if (!Files.exists(ledger)) {
            return List.of();
        }
        String content;
        try {
            content = Files.readString(ledger);
        } catch (IOException e) {
            throw new AppException("No se pudo leer el registro de licencias emitidas.", e);
        }
        List<IssuedLicense> result = new ArrayList<>();
        for (List<String> row : parseCsv(content)) {
            // Blank lines left by hand edits have fewer fields and are skipped.
            if (row.size() < 4) {
                continue;
            }
            String expires = row.get(3);
            // The status is computed against today, so the same row moves from ACTIVA to VENCIDA
            // once its date has passed.
            String status = NEVER.equals(expires) ? "PERMANENTE" : expired(LocalDate.parse(expires)) ? "VENCIDA" : "ACTIVA";
            result.add(new IssuedLicense(row.get(0), row.get(1), row.get(2), expires, status));
        }
        return result;
    }

    /* --------------------------- internals --------------------------- */

    /**
     * Checks the signature and reads the signed fields, or throws AppException with the message
     * the activation screen shows.
     */
    private static Certificate verify(String certificate, String publicKeyB64) {
        if (publicKeyB64.isEmpty()) {
            throw new AppException("Esta copia del programa no tiene configurada la clave publica de licencias, "
                + "por eso no puede validar ninguna licencia. Solicita a tu proveedor una version con la clave configurada.");
        }
        PublicKey key;
        try {
            key = KeyFactory.getInstance(ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyB64)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new AppException("La clave publica de licencias de esta copia del programa no es valida.", e);
        }
        // A limit of -1 keeps a trailing empty part. A certificate ending in the separator
        // therefore splits into two parts and fails on its empty signature. More than one
        // separator is rejected.
        String[] parts = certificate.split("\\.", -1);
        if (parts.length != 2) {
            throw new AppException(INVALID_CERTIFICATE);
        }
        try {
            byte[] data = Base64.getDecoder().decode(parts[0]);
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(key);
            verifier.update(data);
            if (!verifier.verify(Base64.getDecoder().decode(parts[1]))) {
                throw new AppException(INVALID_CERTIFICATE);
            }
            // A limit of 4 leaves any further line breaks inside the fourth field, the customer
            // name.
            String[] fields = new String(data, StandardCharsets.UTF_8).split("\n", 4);
            if (fields.length != 4) {
                throw new AppException(INVALID_CERTIFICATE);
            }
            LocalDate expiresOn = NEVER.equals(fields[2]) ? null : LocalDate.parse(fields[2]);
            // fields[0] is the edition, which is signed but not checked.
            return new Certificate(fields[1], fields[3], expiresOn);
        } catch (GeneralSecurityException | IllegalArgumentException | DateTimeParseException e) {
            throw new AppException(INVALID_CERTIFICATE, e);
        }
    }

    /**
     * The expiry day itself still counts; null (NUNCA) never expires.
     */
    private static boolean expired(LocalDate expiresOn) {
        return expiresOn != null && LocalDate.now().isAfter(expiresOn);
    }

    private static void write(Path path, String content) throws IOException {
        // Parent folders are created on every write, so the first trial or activation works in a
        // fresh data folder.
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
    }

    /**
     * Resolved from user.dir explicitly: the ledger stays with the vendor, in the folder the
     * command runs from.
     */
    private static Path ledgerPath() {
        return Path.of(System.getProperty("user.dir"), "licensing", "licencias-emitidas.csv");
    }

    /**
     * Quoted fields may hold commas, doubled quotes and line breaks.
     */
    private static List<List<String>> parseCsv(String content) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < content.length() && content.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                // A quote outside a quoted field opens one even in mid-field. Text after the
                // closing quote is added to the same field.
                quoted = true;
            } else if (c == ',') {
                row.add(field.toString());
                field.setLength(0);
            } else if (c == '\n') {
                row.add(field.toString());
                field.setLength(0);
                rows.add(row);
                row = new ArrayList<>();
            } else if (c != '\r') {
                field.append(c);
            }
        }
        // A last row without a line break at the end.
        if (field.length() > 0 || !row.isEmpty()) {
            row.add(field.toString());
            rows.add(row);
        }
        return rows;
    }
}
