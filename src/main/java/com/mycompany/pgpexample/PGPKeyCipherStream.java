/*
 * Encrypts and decrypts streams with OpenPGP public-key encryption through the BouncyCastle
 * library, generates RSA key pairs, and offers a command-line front end. The constructor loads
 * public and/or secret key ring collections into two fields. encrypt needs the public collection
 * and decrypt needs the secret one, so an instance built from only one stream supports only the
 * matching operation. Encryption nests three generator streams (encrypted, then compressed, then
 * literal data), and decryption unwraps the same layers in reverse order. main parses options,
 * checks the files, and dispatches to generateKeys followed by a read-back check, or to the
 * file-based encrypt or decrypt helpers.
 */
package com.mycompany.pgpexample;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPUtil;

public class PGPKeyCipherStream {

    /**
     * Provider name passed to every BouncyCastle call that takes one; the constructor and
     * generateKeys register the provider under this name when it is absent.
     */
    public static final String bouncyCastleProviderName = "BC";
    /**
     * RSA modulus length in bits used by generateKeys.
     */
    public static final int asymmetricKeySize = 2048;

    /**
     * Set only when the constructor receives a public key stream and null otherwise, which makes
     * encrypt throw.
     */
    private PGPPublicKeyRingCollection pgpPublicKeyRingCollection;
    /**
     * Set only when the constructor receives a secret key stream and null otherwise, which makes
     * decrypt throw.
     */
    private PGPSecretKeyRingCollection pgpSecretKeyRingCollection;

    /**
     * Create a key cipher stream object, which can be used to encrypt and decrypt data. The encryption is done using asymmetric keys that
     * are read from the provided InputStreams.
     */
    public PGPKeyCipherStream(
            InputStream publicKeyStream,
            InputStream secretKeyStream)
            throws IOException, PGPException
    {
        // At least one stream is required; leaving one null gives an instance that can only
        // encrypt or only decrypt.
        if (publicKeyStream == null && secretKeyStream == null) {
            throw new IllegalArgumentException("No key stream(s) provided");
        }
        // Adds the provider only when none is registered under the name, so repeated construction
        // in one JVM registers it once and later lookups by name resolve.
        if (Security.getProvider(bouncyCastleProviderName) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        if (publicKeyStream != null) {
            // The decoder stream accepts both ASCII-armored and binary key data, so files written
            // by generateKeys with either asAscii setting can be read.
            publicKeyStream = PGPUtil.getDecoderStream(publicKeyStream);
            pgpPublicKeyRingCollection = new PGPPublicKeyRingCollection(publicKeyStream);
        }
        if (secretKeyStream != null) {
            // The secret rings are parsed whole here; the pass phrase is only needed later, when a
            // key is unlocked.
            secretKeyStream = PGPUtil.getDecoderStream(secretKeyStream);
            pgpSecretKeyRingCollection = new PGPSecretKeyRingCollection(secretKeyStream);
        }
    }

    /**
     * Return the PGP public key associated with the given identity.
     * Iterates through the keyrings and the keys on those keyrings until it finds one with the given ID.
     */
    private PGPPublicKey getPublicKey(String identity) {
        // Stays null until a match is found; both loop conditions test it, so the search stops at
        // the first encryption-capable key whose user ID matches.
        PGPPublicKey publicKey = null;

        Iterator rIt = pgpPublicKeyRingCollection.getKeyRings();
        while (publicKey == null && rIt.hasNext()) {
            PGPPublicKeyRing kRing = (PGPPublicKeyRing) rIt.next();
            Iterator kIt = kRing.getPublicKeys();
            while (publicKey == null && kIt.hasNext()) {
                PGPPublicKey k = (PGPPublicKey) kIt.next();

                // Is this a suitable encryption key?
                if (!k.isEncryptionKey()) {
                    continue;
                }

                // Does this key have the requested identity?
                for (Iterator idIter = k.getUserIDs(); idIter.hasNext();) {
                    // User IDs are compared as whole strings, exactly and case-sensitively.
                    Object id = idIter.next();
                    if (identity.equals(id)) {
                        publicKey = k;
                    }
                }
            }
        }
        // Null when no ring holds a matching encryption key; encrypt turns that into an
        // InvalidKeyException.
        return publicKey;
    }

    /**
     * Return the PGP private key associated with the given key id.
     */
    private PGPPrivateKey getPrivateKey(long keyID, String pass) throws PGPException, NoSuchProviderException {
        // Looks the key up by its 64-bit key ID across all loaded secret rings.
        PGPSecretKey pgpSecKey = pgpSecretKeyRingCollection.getSecretKey(keyID);

        if (pgpSecKey == null) {
            // Returning null lets decrypt move on to the next recipient entry of the message.
            return null;
        }

        // Unlocks the private part with the pass phrase, which must be non-null because
        // toCharArray is called on it.
        return pgpSecKey.extractPrivateKey(pass.toCharArray(), bouncyCastleProviderName);
    }

    /**
     * Encrypt cleartext in input stream, and write resulting ciphertext to output stream.
     * The identity string must match a key that has been read from the public key stream.
     */
    public void encrypt(String identity,
            boolean withIntegrityCheck,
            InputStream in,
            OutputStream out) throws IOException, InvalidKeyException, NoSuchProviderException, PGPException
    {
        // Guards instances built without a public key stream.
        if (pgpPublicKeyRingCollection == null) {
            throw new NullPointerException("No public key ring is available for encryption");
        }

        PGPPublicKey publicKey = getPublicKey(identity);
        if (publicKey == null) {
            throw new InvalidKeyException("No public key found for identity " + identity);
        }

        // 64 KiB copy buffer (1 << 16 = 65536 bytes).
        byte[] buf = new byte[1 << 16];

        // Session data is encrypted with CAST5; withIntegrityCheck adds a modification-detection
        // packet that decrypt later checks through verify.
        PGPEncryptedDataGenerator encrDataGen = new PGPEncryptedDataGenerator(PGPEncryptedData.CAST5,
                withIntegrityCheck,
                new SecureRandom(),
                bouncyCastleProviderName);
        // The recipient's public key is the only method added, so only its matching secret key can
        // recover the session key.
        encrDataGen.addMethod(publicKey);
        // Passing a buffer makes the generator write partial-length packets, so the total
        // plaintext length need not be known in advance.
        OutputStream encryptedOutputStream = encrDataGen.open(out, new byte[1 << 16]);

        // Compression sits inside the encryption layer, so data is compressed before it is
        // encrypted.
        PGPCompressedDataGenerator comprDataGen = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
        OutputStream compressedEncryptedOutputStream = comprDataGen.open(encryptedOutputStream);

        PGPLiteralDataGenerator lData = new PGPLiteralDataGenerator();
        // The literal data packet is the innermost layer; its header holds the fixed name "stream"
        // and the current time, and decrypt reads neither.
        OutputStream pgpOutputStream = lData.open(compressedEncryptedOutputStream, PGPLiteralData.BINARY, "stream", new Date(), new byte[1 << 16]);

        int len;
        // Copies until the input is exhausted, when read returns -1.
        while ((len = in.read(buf)) > 0) {
            pgpOutputStream.write(buf, 0, len);
        }
        // Closes from innermost to outermost: each close finishes its own packet, and the outer
        // layers must still be open to take those final bytes.
        pgpOutputStream.close();

        compressedEncryptedOutputStream.close();
        encryptedOutputStream.close();
    }

    /**
     * Decrypt an encrypted cleartext in input stream, and write contents to output stream.
     * The pass phrase is needed in order to access a secret key read earlier.
     */
    public void decrypt(String pass,
            InputStream in,
            OutputStream out) throws IOException, InvalidKeyException, NoSuchProviderException, PGPException
    {
        // Guards instances built without a secret key stream.
        if (pgpSecretKeyRingCollection == null) {
            throw new NullPointerException("No secret key ring is available for decryption");
        }

        // Accepts armored or binary ciphertext.
        InputStream decodedInputStream = PGPUtil.getDecoderStream(in);

        PGPObjectFactory pgpF = new PGPObjectFactory(decodedInputStream);
        PGPEncryptedDataList enc;
        Object o = pgpF.nextObject();
        // the first object may be a PGP marker packet
        if (o instanceof PGPEncryptedDataList) {
            enc = (PGPEncryptedDataList) o;
        } else {
            // After a marker packet the very next object must be the encrypted data list, or the
            // cast throws ClassCastException.
            enc = (PGPEncryptedDataList) pgpF.nextObject();
        }

        // One entry per recipient key the message was encrypted to.
        Iterator it = enc.getEncryptedDataObjects();
        PGPPublicKeyEncryptedData pbe = null;

        // Find the secret key and matching public key that can decrypt this message.
        PGPPrivateKey privateKey = null;
        // Tries the entries in order and stops at the first whose key ID is found in the loaded
        // secret rings.
        while (privateKey == null && it.hasNext()) {
            pbe = (PGPPublicKeyEncryptedData) it.next();
            privateKey = getPrivateKey(pbe.getKeyID(), pass);
        }

        if (privateKey == null) {
            // The message reports the key ID of the last entry tried.
            throw new IllegalArgumentException("Failed to find private key with ID " + pbe.getKeyID());
        }

        // Recovers the session key with the private key and returns the decrypted packet stream.
        InputStream clearStream = pbe.getDataStream(privateKey, bouncyCastleProviderName);
        PGPObjectFactory plainFact = new PGPObjectFactory(clearStream);

        // The message must carry a compression layer directly inside the encryption, as encrypt
        // produces.
        PGPCompressedData cData = (PGPCompressedData) plainFact.nextObject();
        InputStream compressedStream = new BufferedInputStream(cData.getDataStream());

        PGPObjectFactory pgpFact = new PGPObjectFactory(compressedStream);
        Object streamData = pgpFact.nextObject();

        // Only a literal data packet is accepted inside the compression layer; any other packet
        // type ends in a PGPException.
        if (streamData instanceof PGPLiteralData) {
            PGPLiteralData ld = (PGPLiteralData) streamData;

            InputStream uncStream = ld.getInputStream();

            byte[] buf = new byte[1 << 16];
            int len;

            while ((len = uncStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            uncStream.close();
        } else {
            throw new PGPException("input is not PGPLiteralData - type unknown.");
        }

        // The inner streams are closed here while the caller's out stream is left for the caller
        // to close.
        compressedStream.close();
        clearStream.close();

        // verify can only run after the data stream has been read to its end, so the check comes
        // after all plaintext has been written to out; messages sent without a check skip it.
        if (pbe.isIntegrityProtected()) {
            if (!pbe.verify()) {
                throw new PGPException("message failed integrity check");
            }
        }
    }

    /**
     * Generate public/private key pair and write them to files.
     * Refuses to overwrite existing files.
     */
    public static void generateKeys(String identity,
            String passPhrase,
            boolean asAscii,
            File publicKeyTarget,
            File secretKeyTarget)
            throws IllegalArgumentException, IOException, NoSuchAlgorithmException, NoSuchProviderException, PGPException
    {
        // Both targets are checked before any key is generated, so nothing is written when either
        // already exists.
        if (publicKeyTarget.exists()) {
            throw new IllegalArgumentException("File exists: " + publicKeyTarget.getPath());
        }
        if (secretKeyTarget.exists()) {
            throw new IllegalArgumentException("File exists: " + secretKeyTarget.getPath());
        }
        // Registers the provider here too, because this static method can run before any instance
        // is constructed.
        if (Security.getProvider(bouncyCastleProviderName) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }

        // The RSA key pair is generated through the BouncyCastle provider by name.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", bouncyCastleProviderName);
        kpg.initialize(asymmetricKeySize);
        KeyPair kp = kpg.generateKeyPair();
        // Wraps the pair as a self-certified PGP secret key whose user ID is the identity; the
        // private part is protected with CAST5 under the pass phrase, and the two nulls supply no
        // hashed or unhashed signature subpackets.
        PGPSecretKey pgpSecretKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION,
                PGPPublicKey.RSA_GENERAL,
                kp.getPublic(),
                kp.getPrivate(),
                new Date(),
                identity,
                SymmetricKeyAlgorithmTags.CAST5,
                passPhrase.toCharArray(),
                null,
                null,
                new SecureRandom(),
                bouncyCastleProviderName);
        // This public key carries the user ID certification made above, so getPublicKey can later
        // find it by identity.
        PGPPublicKey pgpPublicKey = pgpSecretKey.getPublicKey();
        FileOutputStream pubFos = new FileOutputStream(publicKeyTarget);
        FileOutputStream secFos = new FileOutputStream(secretKeyTarget);
        // With asAscii each file gets its own armor wrapper, and closing that wrapper writes the
        // armor trailer; the file streams are closed afterwards.
        OutputStream outputStream = asAscii ? new ArmoredOutputStream(pubFos) : pubFos;
        pgpPublicKey.encode(outputStream);
        outputStream.close();
        outputStream = asAscii ? new ArmoredOutputStream(secFos) : secFos;
        pgpSecretKey.encode(outputStream);
        outputStream.close();
        pubFos.close();
        secFos.close();
    }

    // ==========================================================================
    //  TEST SUPPORT
    // ==========================================================================
    /**
     * Do one keygen test.
     */
    private static void genAndTest(
            String identity,
            String pass,
            File pub,
            File secret)
            throws Exception
    {
        System.out.println("Generating key pair, may take a few seconds..");
        // Always writes armored key files.
        PGPKeyCipherStream.generateKeys(identity, pass, true, pub, secret);
        System.out.println("Wrote public key to file " + pub.getPath());
        System.out.println("Wrote secret key to file " + secret.getPath());

        System.out.println("Reading generated keys back from files");
        FileInputStream pubFis = new FileInputStream(pub);
        FileInputStream secFis = new FileInputStream(secret);
        // The file streams can be closed right after construction because the key ring collections
        // have been parsed in the constructor.
        PGPKeyCipherStream cs = new PGPKeyCipherStream(pubFis, secFis);
        pubFis.close();
        secFis.close();

        // Round-trip check: the public key must be found by user ID, and its key ID must then
        // locate a secret key that the pass phrase unlocks.
        PGPPublicKey pubKey = cs.getPublicKey(identity);
        if (pubKey == null) {
            System.err.println("Failed to find pub key by user ID " + identity);
        } else {
            System.out.println("Found pub key using user ID " + identity);
        }

        long keyId = pubKey.getKeyID();
        PGPPrivateKey prvKey = cs.getPrivateKey(keyId, pass);
        if (prvKey == null) {
            System.err.println("Failed to find prv key by key ID " + keyId);
        } else {
            System.out.println("Found prv key using key ID " + keyId);
        }
    }

    /**
     * Encrypt a file.
     */
    private static void encryptFile(
            File pub,
            String id,
            File in,
            File out)
            throws Exception
    {
        System.out.println("Loading public key from file " + pub.getPath());
        FileInputStream pubInStrm = new FileInputStream(pub);
        // Public-key-only instance, enough for encrypt.
        PGPKeyCipherStream cs = new PGPKeyCipherStream(pubInStrm, null);
        pubInStrm.close();

        System.out.println("Reading cleartext from " + in.getPath());
        FileInputStream fileInStrm = new FileInputStream(in);
        FileOutputStream fileOutStrm = new FileOutputStream(out);

        // Always requests an integrity check, so decrypt will run verify on this output.
        cs.encrypt(id, true, fileInStrm, fileOutStrm);
        fileInStrm.close();
        fileOutStrm.close();

        System.out.println("Wrote ciphertext to " + out.getPath());
    }

    /**
     * Decrypt a file.
     */
    private static void decryptFile(
            File sec,
            String pass,
            File in,
            File out)
            throws Exception
    {
        System.out.println("Loading secret key from file " + sec.getPath());
        FileInputStream secInStrm = new FileInputStream(sec);
        // Secret-key-only instance, enough for decrypt.
        PGPKeyCipherStream cs = new PGPKeyCipherStream(null, secInStrm);
        secInStrm.close();

        System.out.println("Reading ciphertext from " + in.getPath());
        FileInputStream fileInStrm = new FileInputStream(in);
        FileOutputStream fileOutStrm = new FileOutputStream(out);

        // The pass phrase is only used inside decrypt, when the matching secret key is unlocked.
        cs.decrypt(pass, fileInStrm, fileOutStrm);
        fileInStrm.close();
        fileOutStrm.close();

        System.out.println("Wrote cleartext to " + out.getPath());
    }

    // ==========================================================================
    //  COMMAND LINE
    // ==========================================================================
    // Command words.
    private static String generateAction = "-gen";
    /**
     * Command words are matched exactly against whole arguments.
     */
    private static String encryptAction = "-enc";
    private static String decryptAction = "-dec";

    /**
     * Print an optional message and information about command line arguments.
     */
    private static void usage(String msg) {
        // A null message prints only the usage lines.
        if (msg != null) {
            System.err.println(msg);
        }

        System.err.println("Usage for PGPKeyCipherStream:");
        System.err.println("  Generate: " + generateAction
                + " -id user-id-string -pass pass-phrase"
                + " -pub public-key-file -prv private-key-file");
        System.err.println("  Encrypt:  " + encryptAction
                + " -id user-id-string"
                + " -pub public-key-file"
                + " -in in-file -out out-file");
        System.err.println("  Decrypt:  " + decryptAction
                + " -pass pass-phrase"
                + " -prv private-key-file"
                + " -in in-file -out out-file");
    }

    /**
     * Main program when invoked from command line.
     */
    public static void main(String[] args) {
        // Needs at least two arguments and a leading dash on the first; the action word itself may
        // appear anywhere in the list.
        if (args.length < 2 || args[0].charAt(0) != '-') {
            usage("Unexpected arguments");
            return;
        }

        String action = null;
        String userId = null;
        String passPhrase = null;
        String publicKeyFileName = null;
        String privateKeyFileName = null;
        String inputFileName = null;
        String outputFileName = null;

        // Process the arguments. A little relaxed: misused options are reported but parsing goes on.
        for (int i = 0; i < args.length; i++) {
            // Any of the three action words may appear once; a second one stops with usage.
            if (generateAction.equals(args[i])
                    || encryptAction.equals(args[i])
                    || decryptAction.equals(args[i]))
            {
                if (action != null) {
                    usage("Unexpected repeated argument: " + args[i]);
                    return;
                } else {
                    action = args[i];
                }
            } else if ("-id".equals(args[i])) {
                // Takes the next argument as the value and skips over it. For example "-id a -id
                // b" keeps "a": the second "-id" prints usage without advancing, then "b" reaches
                // the final else branch and stops.
                if (userId == null && i + 1 != args.length) {
                    userId = args[++i];
                } else {
                    usage("Unexpected use of -id option");
                }
            } else if ("-pass".equals(args[i])) {
                // Same pattern as -id: the first value is kept and a trailing or repeated option
                // prints usage.
                if (passPhrase == null && i + 1 != args.length) {
                    passPhrase = args[++i];
                } else {
                    usage("Unexpected use of -pass option");
                }
            } else if ("-pub".equals(args[i])) {
                if (publicKeyFileName == null && i + 1 != args.length) {
                    publicKeyFileName = args[++i];
                } else {
                    usage("Unexpected use of -pub option");
                }
            } else if ("-prv".equals(args[i])) {
                if (privateKeyFileName == null && i + 1 != args.length) {
                    privateKeyFileName = args[++i];
                } else {
                    usage("Unexpected use of -prv option");
                }
            } else if ("-in".equals(args[i])) {
                if (inputFileName == null && i + 1 != args.length) {
                    inputFileName = args[++i];
                } else {
                    usage("Unexpected use of -in option");
                }
            } else if ("-out".equals(args[i])) {
                if (outputFileName == null && i + 1 != args.length) {
                    outputFileName = args[++i];
                } else {
                    usage("Unexpected use of -out option");
                }
            } else {
                // Any unknown word, including a value left over from a misused option, ends
                // parsing.
                usage("Unexpected argument: " + args[i]);
                return;
            }
        }

        // Options given without an action word end here.
        if (action == null) {
            usage("No action specified");
            return;
        }

        // Process the intent.
        try {
            if (generateAction.equals(action)) {
                // In this case we have no inputFileName.
                if (userId == null || passPhrase == null) {
                    usage("Missing user ID string or pass phrase");
                    return;
                }
                if (publicKeyFileName == null || privateKeyFileName == null) {
                    usage("Missing public or private key file name");
                    return;
                }
                File pub = new File(publicKeyFileName);
                File sec = new File(privateKeyFileName);
                // Checked here as well so the user gets a plain message instead of the stack trace
                // that generateKeys's exception would produce.
                if (pub.exists()) {
                    System.err.println("Stopping because public key file exists: " + pub.getPath());
                    return;
                }
                if (sec.exists()) {
                    System.err.println("Stopping because secret key file exists: " + sec.getPath());
                    return;
                }
                // Generates the pair and then reads it back as a check.
                PGPKeyCipherStream.genAndTest(userId, passPhrase, pub, sec);
                return;
            }
            if (encryptAction.equals(action)) {
                if (userId == null || publicKeyFileName == null) {
                    usage("Missing user ID string or public key file name");
                    return;
                }
                if (inputFileName == null || outputFileName == null) {
                    usage("Missing input or output file name");
                    return;
                }
                File pub = new File(publicKeyFileName);
                File in = new File(inputFileName);
                File out = new File(outputFileName);
                // The key file and input file must both exist as regular files.
                if (!pub.exists() || !pub.isFile()) {
                    System.err.println("Not found or not a file: " + pub.getPath());
                    return;
                }
                if (!in.exists() || !in.isFile()) {
                    System.err.println("Not found or not a file: " + in.getPath());
                    return;
                }
                // Never overwrites an existing output file.
                if (out.exists()) {
                    System.err.println("Stopping because out file exists: " + out.getPath());
                    return;
                }
                PGPKeyCipherStream.encryptFile(pub, userId, in, out);
                return;
            }
            if (decryptAction.equals(action)) {
                if (passPhrase == null || privateKeyFileName == null) {
                    usage("Missing pass phrase or secret key file name");
                    return;
                }
                if (inputFileName == null || outputFileName == null) {
                    usage("Missing input or output file name");
                    return;
                }
                File sec = new File(privateKeyFileName);
                File in = new File(inputFileName);
                File out = new File(outputFileName);
                // Same checks as for encryption, applied to the secret key file.
                if (!sec.exists() || !sec.isFile()) {
                    System.err.println("Not found or not a file: " + sec.getPath());
                    return;
                }
                if (!in.exists() || !in.isFile()) {
                    System.err.println("Not found or not a file: " + in.getPath());
                    return;
                }
                if (out.exists()) {
                    System.err.println("Stopping because out file exists: " + out.getPath());
                    return;
                }
                PGPKeyCipherStream.decryptFile(sec, passPhrase, in, out);
                return;
            }
            // Reached only if the parser accepts an action word that has no branch above.
            System.err.println("Programmer error, unknown action: " + action);
        } catch (Exception ex) {
            // Any exception from key or cipher work ends as a printed stack trace, and main then
            // returns normally.
            ex.printStackTrace();
        }
    }
}
