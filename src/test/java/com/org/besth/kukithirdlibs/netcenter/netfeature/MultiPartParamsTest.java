/*
 * Pins the exact multipart body MultiPartParams builds. Also shows that one unreadable file part
 * empties the whole body, text parts included.
 */
package com.org.besth.kukithirdlibs.netcenter.netfeature;

import static org.junit.Assert.assertEquals;

import com.org.besth.kukithirdlibs.netcenter.netfeature.formupload.MultiPartParams;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MultiPartParamsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bodyHoldsTextThenFilePartsAndItsLength() throws Exception {
        File file = folder.newFile("x.txt");
        Files.write(file.toPath(), "hi".getBytes(StandardCharsets.UTF_8));
        // A one-letter boundary keeps the expected body short. Each part opens with --b, the file
        // part goes out under its new name y.txt, and --b-- closes the form.
        MultiPartParams params = new MultiPartParams().setBoundaryText("b").addTextPart("a", "1")
                .addFilePart("f", new MultiPartParams.MultiFileBody(file).setFileNewFormname("y.txt"));

        String expected = "--b\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"y.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhi\r\n"
                + "--b--\r\n";
        assertEquals(expected, new String(params.formContentBytes(), StandardCharsets.UTF_8));
        // The body is ASCII, so its character count equals the byte count that formContentLength
        // must report.
        assertEquals(expected.length(), params.formContentLength());
    }

    @Test
    public void missingFileGivesAnEmptyBody() {
        MultiPartParams params = new MultiPartParams().addTextPart("a", "1")
                .addFilePart("f", new MultiPartParams.MultiFileBody(new File(folder.getRoot(), "gone.bin")));

        // The text part a is dropped as well, and the reported length agrees at 0.
        assertEquals(0, params.formContentBytes().length);
        assertEquals(0, params.formContentLength());
    }
}
