/*
 * Stand-in for the host's file service: files kept under a local root folder, by their storage
 * path. delete moves the file to a backup folder and returns the backup path; restoreFiles copies
 * backups back.
 */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.fileservice.recycle.RestoreParam;
import kd.bos.fileservice.recycle.RestoreResult;

public class FileService {
    private final Path root;

    public FileService(Path root) {
        this.root = root;
    }

    public Path getRoot() {
        return root;
    }

    private Path file(String path) {
        String relative = path.replace('\\', '/');
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        Path file = root.resolve(relative).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("path outside the file service: " + path);
        }
        return file;
    }

    public String upload(String path, InputStream in) {
        try {
            Path file = file(path);
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String upload(String path, byte[] data) {
        return upload(path, new ByteArrayInputStream(data));
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String path) {
        return path != null && Files.isRegularFile(file(path));
    }

    public String delete(String path) {
        try {
            String backupPath = "/recycle/" + UUID.randomUUID().toString().replace("-", "") + (path.startsWith("/") ? "" : "/") + path;
            Path backup = file(backupPath);
            Files.createDirectories(backup.getParent());
            Files.move(file(path), backup, StandardCopyOption.REPLACE_EXISTING);
            return backupPath;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<RestoreResult> restoreFiles(List<RestoreParam> params) {
        List<RestoreResult> results = new ArrayList<>();
        for (RestoreParam p : params) {
            try {
                Path target = file(p.getPath());
                Files.createDirectories(target.getParent());
                Files.copy(file(p.getBackupPath()), target, StandardCopyOption.REPLACE_EXISTING);
                results.add(new RestoreResult(true, "", p.getPath(), p.getPath()));
            } catch (IOException | RuntimeException e) {
                results.add(new RestoreResult(false, String.valueOf(e.getMessage()), p.getPath(), null));
            }
        }
        return results;
    }
}
