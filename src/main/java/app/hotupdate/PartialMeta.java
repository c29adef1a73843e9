package app.hotupdate;

/** download.zip.partial 的内容：续传所属的版本、包的 sha256 与 ETag。 */
final class PartialMeta {
    final String version;
    final String sha256;
    /** "" when none. */
    final String etag;

    PartialMeta(String version, String sha256, String etag) {
        this.version = version;
        this.sha256 = sha256;
        this.etag = etag;
    }
}
