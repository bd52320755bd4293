/*
 * One entry of the update manifest: the version number and name, the APK's file name, its
 * SHA-256 and the SHA-256 of the signing certificate, both as lower-case hex.
 */
package app.api;

public final class UpdateInfo {
    public final int versionCode;
    public final String versionName;
    public final String fileName;
    public final String sha256;
    public final String certificateHash;

    public UpdateInfo(int versionCode, String versionName, String fileName, String sha256, String certificateHash) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.fileName = fileName;
        this.sha256 = sha256;
        this.certificateHash = certificateHash;
    }
}
