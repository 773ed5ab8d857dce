/*
 * Runs as either a one-shot command-line tool or the point-of-sale desktop app, depending on the
 * first argument. Only args[0] is checked, case-insensitively, against four switches:
 * --reset-admin, --generate-keypair, --generate-license and --license-manager. Each of the first
 * three prints its result to standard output and returns, so no window opens. --license-manager
 * launches LicenseManagerApp. No arguments, or an unrecognised first argument, launches
 * BelvaVexApplication.
 */
package com.belvavex;

import com.belvavex.config.AppConfig;
import com.belvavex.exceptions.AppException;
import com.belvavex.services.LicenseService;
import com.belvavex.services.MaintenanceService;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;

import javafx.application.Application;

public final class App {
    private App() {
    }

    public static void main(String[] args) {
        // Any further arguments are ignored here. The credentials printed afterwards are the
        // AppConfig constants, not values read back from the reset.
        if (args.length > 0 && "--reset-admin".equalsIgnoreCase(args[0])) {
            new MaintenanceService().resetInitialAdmin();
            System.out.println("Administrador reseteado.");
            System.out.println("Usuario: " + AppConfig.INITIAL_ADMIN_USERNAME);
            System.out.println("Contrasena: " + AppConfig.INITIAL_ADMIN_PASSWORD);
            return;
        }
        // Genera el par Ed25519 para firmar/verificar licencias.
        if (args.length > 0 && "--generate-keypair".equalsIgnoreCase(args[0])) {
            // The printed labels treat pair[0] as the public key and pair[1] as the private key,
            // so this depends on the order of the array returned by generateKeyPair.
            String[] pair = LicenseService.generateKeyPair();
            System.out.println("Nuevo par de claves Ed25519 para licencias FULL.");
            System.out.println();
            System.out.println("Clave PUBLICA (pegala en LICENSE_PUBLIC_KEY_B64 dentro de LicenseService.java y recompila):");
            System.out.println(pair[0]);
            System.out.println();
            System.out.println("Clave PRIVADA (NUNCA la incluyas en el codigo ni la distribuyas; guardala en un lugar seguro,");
            System.out.println("por ejemplo un gestor de contrasenas, y ponla en la variable de entorno BELVAVEX_LICENSE_PRIVATE_KEY");
            System.out.println("cada vez que vayas a ejecutar --generate-license):");
            System.out.println(pair[1]);
            return;
        }
        // Genera un .lic a partir del Id. de instalación que muestra la app del cliente.
        if (args.length > 0 && "--generate-license".equalsIgnoreCase(args[0])) {
            // Both installId (args[1]) and the customer name (args[2]) are required. The expiry
            // argument args[3] is optional and defaults to NUNCA.
            if (args.length < 3) {
                System.out.println("Uso: --generate-license <installId> <nombreCliente> [expira yyyy-MM-dd|NUNCA]");
                return;
            }
            String installId = args[1];
            String customerName = args[2];
            // La fecha se acepta sin ceros a la izquierda y se normaliza a yyyy-MM-dd.
            String expiresInput = args.length > 3 ? args[3] : "NUNCA";
            String expires;
            if ("NUNCA".equalsIgnoreCase(expiresInput)) {
                expires = "NUNCA";
            } else {
                try {
                    // The pattern yyyy-M-d accepts one- or two-digit months and days. For example,
                    // 2026-7-8 and 2026-07-08 both become 2026-07-08. NUNCA in any letter case is
                    // stored as uppercase NUNCA.
                    DateTimeFormatter lenient = new DateTimeFormatterBuilder()
                            .appendPattern("yyyy-M-d").toFormatter();
                    expires = LocalDate.parse(expiresInput, lenient).format(DateTimeFormatter.ISO_LOCAL_DATE);
                } catch (Exception e) {
                    System.out.println("Fecha invalida: '" + expiresInput + "'. Usa el formato yyyy-MM-dd (ejemplo: 2026-07-28) o NUNCA.");
                    return;
                }
            }
            String certificate;
            try {
                certificate = new LicenseService().generateCertificate("FULL", installId, customerName, expires);
            } catch (AppException e) {
                // A missing or malformed private key is answered with its message, not a trace.
                System.out.println(e.getMessage());
                return;
            }
            System.out.println("Contenido del archivo .lic (guardalo en un archivo de texto tal cual, sin agregar saltos de linea):");
            System.out.println(certificate);
            // Registro local de licencias emitidas (licensing/licencias-emitidas.csv).
            try {
                // The record is written only after the certificate has been printed. A
                // RuntimeException here just prints a warning, and the license already shown
                // remains valid output.
                new LicenseService().recordIssuedLicense(installId, customerName, expires);
                System.out.println("Registrado en licensing/licencias-emitidas.csv (llevalo contigo, no se distribuye con la app).");
            } catch (RuntimeException e) {
                System.out.println("Aviso: no se pudo actualizar el registro de licencias emitidas (" + e.getMessage() + ").");
            }
            return;
        }
        // Abre el gestor de licencias.
        if (args.length > 0 && "--license-manager".equalsIgnoreCase(args[0])) {
            Application.launch(LicenseManagerApp.class, args);
            return;
        }
        // This is the default path, covering an empty args array as well as unknown switches.
        Application.launch(BelvaVexApplication.class, args);
    }
}
