package com.mycompany.pgpexample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The two entry points as a user runs them: PGPKeyCipherStream.main with -gen, -enc, -dec, and App.main.
 */
public class CommandLineTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static String pub;
    private static String prv;
    private static String genPrinted;

    @BeforeClass
    public static void generateKeys() {
        pub = path("pub.asc");
        prv = path("prv.asc");
        genPrinted = run("-gen", "-id", "alice@example.org", "-pass", "secret", "-pub", pub, "-prv", prv);
    }

    private static String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII);
    }

    /** Everything that main prints on System.out and System.err. */
    private static String printed(Runnable main) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buf, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            main.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    private static String run(String... args) {
        return printed(() -> PGPKeyCipherStream.main(args));
    }

    @Test
    public void genWritesArmouredKeysAndReadsThemBack() throws Exception {
        assertTrue(genPrinted, genPrinted.contains("Found pub key using user ID alice@example.org"));
        assertTrue(genPrinted, genPrinted.contains("Found prv key using key ID "));
        assertTrue(read(pub).startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----"));
        assertTrue(read(prv).startsWith("-----BEGIN PGP PRIVATE KEY BLOCK-----"));
        assertEquals(2048, new PGPPublicKeyRing(PGPUtil.getDecoderStream(new FileInputStream(pub))).getPublicKey().getBitStrength());
    }

    @Test
    public void encThenDecGivesBackTheSameBytes() throws Exception {
        File in = tmp.newFile("msg.txt");
        Files.write(in.toPath(), "line one\nline two\r\nthird line\n".getBytes(StandardCharsets.UTF_8));
        String enc = path("msg.pgp");
        String dec = path("back.txt");

        run("-enc", "-id", "alice@example.org", "-pub", pub, "-in", in.getPath(), "-out", enc);
        run("-dec", "-pass", "secret", "-prv", prv, "-in", enc, "-out", dec);

        assertFalse(read(enc).contains("line two"));
        Object packets = new PGPObjectFactory(new FileInputStream(enc)).nextObject();
        assertTrue(((PGPEncryptedData) ((PGPEncryptedDataList) packets).get(0)).isIntegrityProtected());
        assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(Paths.get(dec)));
    }

    @Test
    public void missingOptionOrExistingOutputIsRefused() throws Exception {
        String out = path("refused.pgp");
        String printed = run("-enc", "-pub", pub, "-in", pub, "-out", out);
        assertTrue(printed, printed.startsWith("Missing user ID string or public key file name"));
        assertTrue(printed, printed.contains("Usage for PGPKeyCipherStream:"));
        assertFalse(new File(out).exists());

        String before = read(prv);
        printed = run("-enc", "-id", "alice@example.org", "-pub", pub, "-in", pub, "-out", prv);
        assertTrue(printed, printed.contains("Stopping because out file exists: " + prv));
        assertEquals(before, read(prv));
    }

    @Test
    public void appPrintsHelloWorld() {
        assertEquals("Hello World!", printed(() -> App.main(new String[0])).trim());
    }
}
