/*
 * Copies the database file into a backup folder, either on demand or automatically once the newest
 * automatic copy is old enough, and lists the copies. File names carry a Manual- or Auto- prefix
 * plus a fixed-width timestamp, so name order is also creation order; latestBackup and
 * enforceRetention depend on this. The folder comes from the business settings, with the
 * configured default as fallback. A row goes into the backups table only when a user is logged in.
 */
package com.belvavex.services;

import com.belvavex.config.AppConfig;
import com.belvavex.database.Database;
import com.belvavex.exceptions.AppException;
import com.belvavex.exceptions.DatabaseException;
import com.belvavex.models.BusinessSettings;
import com.belvavex.repositories.SettingsRepository;
import com.belvavex.session.SessionManager;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class BackupService {
    private static final int AUTO_BACKUP_INTERVAL_HOURS = 6;
    private static final int AUTO_BACKUP_RETENTION = 30;

    private final PermissionService permissions = new PermissionService();
    private final AuditService audit = new AuditService();
    private final SettingsRepository settingsRepository = new SettingsRepository();

    public Path createManualBackup() {
        // This runs outside the try, so a permission failure propagates as it is and is not
        // wrapped in DatabaseException.
        permissions.require("backups.manage");
        try {
            Path target = writeBackupFile(resolveBackupDirectory(), "Manual-");
            recordBackup(target, "Respaldo manual");
            audit.log("BACKUP", "Respaldos", "backups", target.getFileName().toString(),
                "Respaldo creado: " + target, "OK");
            return target;
        } catch (Exception e) {
            throw new DatabaseException("No se pudo crear el respaldo.", e);
        }
    }

    /**
     * Crea un respaldo si han pasado mas de {@value #AUTO_BACKUP_INTERVAL_HOURS} horas desde el ultimo
     * respaldo automatico en la carpeta configurada, y conserva solo los mas recientes.
     */
    public void autoBackupIfDue() {
        // Makes no permission check, so it runs whether or not a user is logged in.
        try {
            Path dir = resolveBackupDirectory();
            java.nio.file.Files.createDirectories(dir);
            Optional<Path> last = latestBackup(dir, "Auto-");
            // A backup is due when no Auto- file exists or when the newest one by name was last
            // modified more than six hours ago.
            boolean due = last.isEmpty()
                || java.nio.file.Files.getLastModifiedTime(last.get()).toInstant()
                    .isBefore(Instant.now().minus(AUTO_BACKUP_INTERVAL_HOURS, ChronoUnit.HOURS));
            if (!due) return;
            Path target = writeBackupFile(dir, "Auto-");
            recordBackup(target, "Respaldo automatico");
            // Retention runs after the new file is written, so the new file is part of the count.
            enforceRetention(dir, "Auto-", AUTO_BACKUP_RETENTION);
        } catch (Exception e) {
            // Un respaldo automatico fallido solo se registra, no se propaga.
            com.belvavex.utils.ExceptionHandler.log(e);
        }
    }

    public List<Path> listBackups() {
        permissions.require("backups.manage");
        try {
            Path dir = resolveBackupDirectory();
            java.nio.file.Files.createDirectories(dir);
            try (Stream<Path> stream = java.nio.file.Files.list(dir)) {
                // Lists every .db file in the folder, manual and automatic alike, sorted by path.
                return stream.filter(p -> p.getFileName().toString().endsWith(".db"))
                    .sorted().toList();
            }
        } catch (Exception e) {
            throw new AppException("No se pudieron listar respaldos.", e);
        }
    }

    /* --------------------------- internals --------------------------- */

    private Path resolveBackupDirectory() {
        BusinessSettings settings = settingsRepository.get();
        // A null or blank setting falls back to the default backups directory.
        if (settings.backupPath() != null && !settings.backupPath().isBlank()) {
            return Path.of(settings.backupPath());
        }
        return AppConfig.backupsDirectory();
    }

    private Path writeBackupFile(Path dir, String prefix) throws java.io.IOException {
        java.nio.file.Files.createDirectories(dir);
        // The zero-padded stamp from year down to second makes name order match time order.
        String stamp = java.time.LocalDateTime.now()
            .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path target = dir.resolve(prefix + stamp + ".db");
        // Files.copy without options throws FileAlreadyExistsException rather than overwrite an
        // existing file, so a second copy with the same prefix in the same second fails.
        java.nio.file.Files.copy(AppConfig.databasePath(), target);
        return target;
    }

    private void recordBackup(Path target, String notes) throws Exception {
        long size = java.nio.file.Files.size(target);
        String folio = "BKP-" + target.getFileName();
        Long userId = SessionManager.currentUser().map(u -> u.id()).orElse(null);
        // With no session user no row is recorded, although the file is already on disk.
        if (userId == null) return;
        try (Connection c = Database.getConnection();
             PreparedStatement ps = c.prepareStatement(
                 "INSERT INTO backups(folio, file_path, size_bytes, created_by, created_at, notes) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, folio);
            ps.setString(2, target.toString());
            ps.setLong(3, size);
            ps.setLong(4, userId);
            ps.setString(5, java.time.LocalDateTime.now().toString());
            ps.setString(6, notes);
            ps.executeUpdate();
        }
    }

    private Optional<Path> latestBackup(Path dir, String prefix) throws java.io.IOException {
        try (Stream<Path> stream = java.nio.file.Files.list(dir)) {
            // Picks the greatest file name, which the timestamp format makes the newest, and is
            // empty when no file has the prefix.
            return stream
                .filter(p -> p.getFileName().toString().startsWith(prefix))
                .max(java.util.Comparator.comparing(p -> p.getFileName().toString()));
        }
    }

    private void enforceRetention(Path dir, String prefix, int keep) throws java.io.IOException {
        try (Stream<Path> stream = java.nio.file.Files.list(dir)) {
            List<Path> files = stream
                .filter(p -> p.getFileName().toString().startsWith(prefix))
                .sorted(java.util.Comparator.comparing(p -> p.getFileName().toString()))
                .toList();
            // Deletes the oldest names first until keep files remain. Example: 32 Auto- files with
            // keep 30 gives excess 2 and removes the two earliest; with keep or fewer files,
            // excess is zero or negative and nothing is deleted.
            int excess = files.size() - keep;
            for (int i = 0; i < excess; i++) {
                java.nio.file.Files.deleteIfExists(files.get(i));
            }
        }
    }
}
