/*
 * Lists the subject names of the certificates the platform's default trust managers accept.
 * Nothing here sets isrgMissing; that cached answer is left to callers holding the class lock.
 */
package app.hotupdate;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** 进程内缓存：系统信任库是否缺少 ISRG Root X1（由 HotUpdatePlugin 在此类的锁内读写）。 */
final class TrustRootCache {
    /** null until the first check. */
    static Boolean isrgMissing;

    private TrustRootCache() {
    }

    /** 系统信任的根证书主题名；读取失败时返回 null。 */
    static List<String> systemRootNames() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store, so the
            // names are the system's roots.
            factory.init((KeyStore) null);
            List<String> names = new ArrayList<>();
            for (TrustManager manager : factory.getTrustManagers()) {
                if (!(manager instanceof X509TrustManager)) continue;
                for (X509Certificate cert : ((X509TrustManager) manager).getAcceptedIssuers()) {
                    names.add(cert.getSubjectX500Principal().getName());
                }
            }
            return names;
        } catch (Exception e) {
            return null;
        }
    }
}
