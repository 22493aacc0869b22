/*
 * Stands in for the native DRM / usage-statistics agent ("mda-jni") behind the natives of
 * com.symerex.client.sys.usagestatics.AndroidUsageStatistics (device code, not rebuilt): a
 * Robolectric shadow answering those natives, registered in robolectric.properties.
 *
 * It creates, and gives the device id, public key and CaSPKI that MobiUsageStatics asks for through
 * getInfo. The device counts as registered once the app has posted that key to the DRM server and
 * handed the server's answer (JSON with a "cert") to register(); the registration is kept per device
 * id for the life of the JVM. It holds no content licence: checkSku and hint answer NO_LICENSE, so
 * content behind a SKU does not play. Natives not written here answer 0 / null (Robolectric's
 * default for the natives of an instrumented class).
 */
package standin.shadows;

import com.symerex.client.sys.usagestatics.AndroidUsageStatistics;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidUsageStatistics.class)
public class ShadowAndroidUsageStatistics {

    /**
     * Answer of checkSku and hint: no licence for the SKU. The agent's 32-bit code comes back
     * sign-extended, a negative long, as LicenseManager reads a failure (any result below 0).
     */
    public static final long NO_LICENSE = (long) (int) 0x80000001;
    /** Answer of register when the server's answer holds no cert. */
    public static final long REGISTRATION_REFUSED = 0x80000002L;

    private static final String CA_SPKI = "standin-ca";

    /** Public key per device id. */
    private static final Map<String, String> PUBLIC_KEYS = new ConcurrentHashMap<String, String>();
    /** The DRM server's cert per registered device id. */
    private static final Map<String, String> CERTS = new ConcurrentHashMap<String, String>();
    private static final AtomicLong LAST_HANDLE = new AtomicLong();

    private String deviceId = "";
    private long handle = 0;

    /**
     * The device id is made from the hardware ids the Java side sends (IMEI, serial and the
     * install's own id), so it stays the same for an install.
     */
    @Implementation
    protected long usageStatsSetDevice(String jsonString) {
        deviceId = UUID.nameUUIDFromBytes(jsonString.getBytes()).toString();
        return 0;
    }

    @Implementation
    protected long usageStatsCreate(String jarPath, String profileID, String appID, String keyFolder,
            String licenseFolder, String defaultlm, boolean useHWDRM) {
        handle = LAST_HANDLE.incrementAndGet();
        return 0;
    }

    @Implementation
    protected long usageStatsGetHandle() {
        return handle;
    }

    /**
     * 1 when the device is registered, 0 when not (no error).
     */
    @Implementation
    protected long usageStatsNotifyEvent() {
        return CERTS.containsKey(deviceId) ? 1 : 0;
    }

    @Implementation
    protected String usageStatsGetRecentEvents(String catName, String entryName) {
        if ("MDA_GetDeviceId".equals(entryName)) {
            return "{\"DeviceId\":" + JSONObject.quote(deviceId) + "}";
        } else if ("MDA_GetPublicKey".equals(entryName)) {
            return "{\"PublicKey\":" + JSONObject.quote(publicKey()) + "}";
        } else if ("MDA_GetCaSPKI".equals(entryName)) {
            return "{\"CaSPKI\":" + JSONObject.quote(CA_SPKI) + "}";
        }
        return null;
    }

    /**
     * regkey is the DRM server's whole answer; its "cert" registers the device.
     */
    @Implementation
    protected long usageStatsUpdate(String regkey) {
        try {
            String cert = new JSONObject(regkey).optString("cert", "");
            if (cert.length() > 0) {
                CERTS.put(deviceId, cert);
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return REGISTRATION_REFUSED;
    }

    @Implementation
    protected long usageStatsCheck(String sku) {
        return NO_LICENSE;
    }

    @Implementation
    protected long usageStatsHint(String appEvent, String sourceId) {
        return NO_LICENSE;
    }

    /**
     * An RSA public key (X.509, Base64) made once per device id.
     */
    private String publicKey() {
        return PUBLIC_KEYS.computeIfAbsent(deviceId, id -> {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                return Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
