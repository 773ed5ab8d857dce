/*
 * Tests LicenseService from a fresh home made before each case. generateKeyPair returns base64
 * strings, with the public key at index 0 and the private key at index 1. A certificate is two
 * base64 parts joined by a dot: the signed data, then the signature. Activation is tried with the
 * built-in key, a foreign key, a tampered payload and the matching key. The one-time trial and the
 * ledger of issued licenses are checked in their own cases.
 */
package com.belvavex.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvavex.TestSupport;
import com.belvavex.exceptions.AppException;
import com.belvavex.models.LicenseStatus;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Every key pair here is made at run time and thrown away; none is kept anywhere.
 */
class LicenseServiceTest {
    private final LicenseService service = new LicenseService();
    /**
     * Set before each case to the fresh home, where the license files are written.
     */
    private Path home;

    @BeforeEach
    void setUp() {
        home = TestSupport.freshHome();
    }

    @Test
    void certificateVerifiesWithTheJdkSignatureApi() throws Exception {
        String[] pair = LicenseService.generateKeyPair();
        // Signed with pair[1], the private key; pair[0] is the key that verifies it below.
        String certificate = service.generateCertificate("FULL", "ID-1", "Cliente", "NUNCA", pair[1]);

        // Splits into the base64 signed bytes and the base64 signature.
        String[] parts = certificate.split("\\.");
        // The JDK's own Ed25519 verifier is used here, not LicenseService, and it checks the
        // signature over the decoded first part, not over its base64 text.
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(KeyFactory.getInstance("Ed25519")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pair[0]))));
        verifier.update(Base64.getDecoder().decode(parts[0]));
        assertTrue(verifier.verify(Base64.getDecoder().decode(parts[1])));
    }

    @Test
    void activateRefusesForeignKeysAndTamperedCertificates() throws Exception {
        String[] pair = LicenseService.generateKeyPair();
        String[] other = LicenseService.generateKeyPair();
        // Made for this install's own id, so only the key decides the outcomes below.
        String certificate = service.generateCertificate("FULL", service.installId(), "Cliente", "NUNCA", pair[1]);
        Path file = Files.writeString(home.resolve("cliente.lic"), certificate + "\n");

        // The built-in key is not the one made here, and a certificate is only good for its key.
        assertThrows(AppException.class, () -> service.activate(file));
        // other[0] is a valid public key, but it did not sign this certificate.
        assertThrows(AppException.class, () -> service.activate(file, other[0]));

        String[] parts = certificate.split("\\.");
        String data = new String(Base64.getDecoder().decode(parts[0]), StandardCharsets.UTF_8);
        // Only the payload changes, Cliente to Otro, while the old signature is kept, so the two
        // no longer match.
        String forged = Base64.getEncoder().encodeToString(data.replace("Cliente", "Otro").getBytes(StandardCharsets.UTF_8));
        Path tampered = Files.writeString(home.resolve("alterada.lic"), forged + "." + parts[1]);
        assertThrows(AppException.class, () -> service.activate(tampered, pair[0]));

        // Even when stored through the key parameter, the status checks the built-in key again.
        service.activate(file, pair[0]);
        assertEquals(LicenseStatus.SIN_LICENCIA, service.status().status());
    }

    @Test
    void trialStartsOnceOnly() {
        // From a fresh home, the first start puts the status in PRUEBA.
        service.startTrial();
        assertEquals(LicenseStatus.PRUEBA, service.status().status());
        // A second start is refused even while the trial is running.
        assertThrows(AppException.class, service::startTrial);
    }

    @Test
    void ledgerListsRecordedLicensesWithTheirStatus() {
        // The ledger is written under user.dir, so it is pointed at target/ for this test.
        String userDir = System.getProperty("user.dir");
        // A random folder under target keeps runs apart. The old value is put back in finally so
        // later tests see the real working folder.
        System.setProperty("user.dir", Path.of("target", "license-ledger", UUID.randomUUID().toString()).toAbsolutePath().toString());
        try {
            // A name with quotes and a comma checks that the ledger stores it and reads it back
            // whole.
            service.recordIssuedLicense("ID-1", "Tienda \"La Esquina\", S.A.", LocalDate.now().plusDays(10).toString());
            // Expiries are ISO dates counted from today: ten days ahead gives ACTIVA, yesterday
            // gives VENCIDA, and NUNCA gives PERMANENTE.
            service.recordIssuedLicense("ID-2", "Cliente Dos", LocalDate.now().minusDays(1).toString());
            service.recordIssuedLicense("ID-3", "Cliente Tres", "NUNCA");

            List<LicenseService.IssuedLicense> issued = service.listIssuedLicenses();
            // The list keeps the order in which the licenses were recorded.
            assertEquals(List.of("ID-1", "ID-2", "ID-3"), issued.stream().map(LicenseService.IssuedLicense::installId).toList());
            assertEquals("Tienda \"La Esquina\", S.A.", issued.get(0).customerName());
            assertEquals(List.of("ACTIVA", "VENCIDA", "PERMANENTE"), issued.stream().map(LicenseService.IssuedLicense::status).toList());
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }
}
