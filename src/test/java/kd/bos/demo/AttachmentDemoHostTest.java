/*
 * Runs AttachmentDemoHost.main on one existing and one missing file while capturing standard
 * output. It checks that the missing file is reported, that the panel's addAttachment call and an
 * attachment count of 1 are printed, and that the stored path printed for note.txt exists in the
 * file service.
 */
package kd.bos.demo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;

class AttachmentDemoHostTest {

    @Test
    void startUploadsSavesAndReportsMissingFiles(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("note.txt"), "start me".getBytes(StandardCharsets.UTF_8));
        RequestContext context = RequestContext.get();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is swapped in and then restored in finally, and main runs on a copy of the
        // request context so that any changes it makes stay out of later tests.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            RequestContext.set(context.copy());
            AttachmentDemoHost.main(new String[]{file.toString(), dir.resolve("absent.pdf").toString()});
        } finally {
            System.setOut(out);
            RequestContext.set(context);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text.contains("missing file: " + dir.resolve("absent.pdf")), text);
        assertTrue(text.contains("attachmentpanel.addAttachment"), text);
        assertTrue(text.contains("Attachment count field: 1"), text);
        // The stored path is taken as everything after the marker, trimmed, so that line has to
        // come last in the output.
        String stored = text.substring(text.indexOf("note.txt -> ") + "note.txt -> ".length()).trim();
        assertTrue(FileServiceFactory.getAttachmentFileService().exists(stored), stored);
    }
}
