package app.hotupdate;

/** download.zip.partial 的内容：续传所属的版本、包的 sha256 与 ETag。 */
final class PartialMeta {
    final String version;
    /** The package's sha256. */
    final String address;
    /** The ETag, "" when none. */
    final String tag;

    PartialMeta(String version, String address, String tag) {
        this.version = version;
        this.address = address;
        this.tag = tag;
    }
}
