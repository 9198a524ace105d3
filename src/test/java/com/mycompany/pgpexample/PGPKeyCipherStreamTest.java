package com.mycompany.pgpexample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PGPKeyCipherStream called as a library.
 */
public class PGPKeyCipherStreamTest {

    private static final byte[] text = "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8);

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File alicePub;
    private static File alicePrv;
    private static File bobPub;
    private static File bobPrv;

    @BeforeClass
    public static void generateKeys() throws Exception {
        alicePub = new File(tmp.getRoot(), "alice.pub.asc");
        alicePrv = new File(tmp.getRoot(), "alice.prv.asc");
        bobPub = new File(tmp.getRoot(), "bob.pub");
        bobPrv = new File(tmp.getRoot(), "bob.prv");
        PGPKeyCipherStream.generateKeys("alice@example.org", "alice-pass", true, alicePub, alicePrv);
        PGPKeyCipherStream.generateKeys("bob@example.org", "bob-pass", false, bobPub, bobPrv);
    }

    private static PGPKeyCipherStream open(File pub, File prv) throws Exception {
        return new PGPKeyCipherStream(pub == null ? null : new FileInputStream(pub),
                prv == null ? null : new FileInputStream(prv));
    }

    private static byte[] encrypt(PGPKeyCipherStream cs, String identity, boolean withIntegrityCheck) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cs.encrypt(identity, withIntegrityCheck, new ByteArrayInputStream(text), out);
        return out.toByteArray();
    }

    private static byte[] decrypt(PGPKeyCipherStream cs, String pass, byte[] message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cs.decrypt(pass, new ByteArrayInputStream(message), out);
        return out.toByteArray();
    }

    private static PGPPublicKey publicKey(File pub) throws Exception {
        PGPPublicKeyRingCollection rings = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(new FileInputStream(pub)));
        return ((PGPPublicKeyRing) rings.getKeyRings().next()).getPublicKey();
    }

    @Test
    public void integrityProtectedRoundTrip() throws Exception {
        PGPKeyCipherStream cs = open(alicePub, alicePrv);
        byte[] message = encrypt(cs, "alice@example.org", true);
        assertNotEquals(new String(text, StandardCharsets.UTF_8), new String(message, StandardCharsets.UTF_8));
        assertArrayEquals(text, decrypt(cs, "alice-pass", message));
    }

    @Test
    public void binaryKeysReadBackAndExistingTargetsRefused() throws Exception {
        assertNotEquals('-', new FileInputStream(bobPub).read());
        PGPKeyCipherStream cs = open(bobPub, bobPrv);
        assertArrayEquals(text, decrypt(cs, "bob-pass", encrypt(cs, "bob@example.org", false)));

        File fresh = new File(tmp.getRoot(), "fresh");
        assertThrows(IllegalArgumentException.class,
                () -> PGPKeyCipherStream.generateKeys("x", "y", false, bobPub, fresh));
        assertThrows(IllegalArgumentException.class,
                () -> PGPKeyCipherStream.generateKeys("x", "y", false, fresh, bobPrv));
        assertFalse(fresh.exists());
    }

    @Test
    public void wrongPassUnknownIdentityOrNoKeysFail() throws Exception {
        PGPKeyCipherStream cs = open(alicePub, alicePrv);
        byte[] message = encrypt(cs, "alice@example.org", false);
        assertThrows(PGPException.class, () -> decrypt(cs, "wrong-pass", message));
        assertThrows(InvalidKeyException.class, () -> encrypt(cs, "nobody@example.org", false));
        assertThrows(IllegalArgumentException.class, () -> new PGPKeyCipherStream(null, null));
    }

    @Test
    public void decryptTriesEveryRecipient() throws Exception {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        PGPEncryptedDataGenerator encrDataGen = new PGPEncryptedDataGenerator(PGPEncryptedData.CAST5, true,
                new SecureRandom(), PGPKeyCipherStream.bouncyCastleProviderName);
        encrDataGen.addMethod(publicKey(alicePub));
        encrDataGen.addMethod(publicKey(bobPub));
        OutputStream encrypted = encrDataGen.open(message, new byte[1 << 16]);
        OutputStream compressed = new PGPCompressedDataGenerator(PGPCompressedData.ZIP).open(encrypted);
        OutputStream literal = new PGPLiteralDataGenerator().open(compressed, PGPLiteralData.BINARY, "stream", new Date(),
                new byte[1 << 16]);
        literal.write(text);
        literal.close();
        compressed.close();
        encrypted.close();

        PGPKeyCipherStream bob = open(null, bobPrv);
        assertArrayEquals(text, decrypt(bob, "bob-pass", message.toByteArray()));

        byte[] forAliceOnly = encrypt(open(alicePub, null), "alice@example.org", true);
        assertThrows(IllegalArgumentException.class, () -> decrypt(bob, "bob-pass", forAliceOnly));
    }
}
