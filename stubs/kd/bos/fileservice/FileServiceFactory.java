/*
 * Stand-in for the host's file-service factory. Files live under the folder named by the system
 * property "kd.fileservice.root" (default: "kd-fileservice" in the temp dir), one subfolder for
 * attachments and one for images.
 */
package kd.bos.fileservice;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FileServiceFactory {
    private static FileService attachment;
    private static FileService image;

    private static Path root() {
        return Paths.get(System.getProperty("kd.fileservice.root",
                Paths.get(System.getProperty("java.io.tmpdir"), "kd-fileservice").toString())).toAbsolutePath().normalize();
    }

    public static synchronized FileService getAttachmentFileService() {
        if (attachment == null || !attachment.getRoot().startsWith(root())) {
            attachment = new FileService(root().resolve("attachment"));
        }
        return attachment;
    }

    public static synchronized FileService getImageFileService() {
        if (image == null || !image.getRoot().startsWith(root())) {
            image = new FileService(root().resolve("image"));
        }
        return image;
    }
}
