/*
 * Derives short codes from the app's package name and its signing certificates. getSignatureHashes
 * reads the signatures through the wrapped context and passes each one to computeHash. computeHash
 * takes the SHA-256 of "packageName signature", keeps 9 bytes and Base64-encodes them into 11
 * characters. Failures are logged, and the caller gets a shorter or empty list rather than an
 * exception.
 */
package app.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Computes short hashes of the app's package name and signing signatures.
 */

public class SignatureHasher extends ContextWrapper {

    public static final String TAG = "SignatureHasher";

    /**
     * Constructs an {@link android.content.ContextWrapper} that simply delegates all calls
     * to its parent context.
     *
     * @param base Context to delegate calls
     */
    public SignatureHasher(Context base) {
        super(base);
    }

    /**
     * Compute hash played with base64 encoding.
     *
     * @param packageName used in hash computing.
     * @param signature used in hash computing.
     * @return base64 hashed string. For example - {@code Hi56ui4UgL6}.
     */
    private static String computeHash(String packageName, String signature) {
        String appInfo = packageName + " " + signature;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
            byte[] hashSignature = messageDigest.digest();
            // Keeps 9 of the 32 digest bytes. Base64 without padding turns 9 bytes into exactly 12
            // characters (9 / 3 × 4), and the substring below keeps the first 11 of them.
            hashSignature = Arrays.copyOfRange(hashSignature, 0, 9);
            String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_WRAP | Base64.NO_PADDING);
            base64Hash = base64Hash.substring(0, 11);
            // Logs the package name and resulting hash at debug level on every call.
            Log.d(TAG, String.format("pkg: %s -- hash: %s", packageName, base64Hash));
            return base64Hash;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "hash:NoSuchAlgorithm", e);
        }
        // Reached only when SHA-256 is unavailable; getSignatureHashes skips the null.
        return null;
    }

    /**
     * @return hash for application including all signatures.
     */
    public ArrayList<String> getSignatureHashes() {
        ArrayList<String> appCodes = new ArrayList<>();

        try {
            String packageName = this.getPackageName();
            // One hash is produced per entry in the signatures array, in array order, so an app
            // with several signers yields several codes.
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            for (Signature signature : signatures) {
                String hash = computeHash(packageName, signature.toCharsString());
                if (hash != null) {
                    appCodes.add(hash);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails, the list is returned empty. Callers that index into
            // it must expect zero entries.
            Log.e(TAG, "Unable to find package to obtain hash.", e);
        }
        return appCodes;
    }
}
